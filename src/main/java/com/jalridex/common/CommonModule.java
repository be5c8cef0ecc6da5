/*
 * Exposes device and app helpers to the uni-app JavaScript side. Each @UniJSMethod reads its
 * arguments from the options JSON, makes one platform call, and answers through the callback with
 * a JSON object holding code and msg plus any method-specific fields. requestPermission answers
 * later, from the permission library's callback; the other methods answer before they return.
 * getDeviceId keeps its state in a file on external storage, and the class holds no state beyond
 * its log tag.
 */
package com.jalridex.common;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalridex.camera.ToastUtil;
import com.jalridex.util.StrWriteFileUtil;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class CommonModule extends UniModule {
    private static final String TAG = "CommonModule";

    @UniJSMethod
    public void getAppInfo(JSONObject options, final UniJSCallback callback) {
        PackageManager pm = mUniSDKInstance.getContext().getPackageManager();
        JSONObject data = new JSONObject();
        try {
            // The package name is fixed as com.jalridex rather than taken from the context, so a
            // build under another application id lands in the catch and answers code -1.
            PackageInfo info = pm.getPackageInfo("com.jalridex", 0);
            data.put("code", 0);
            data.put("msg", "success");
            data.put("versionName", info.versionName);
            data.put("versionCode", info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            data.put("code", -1);
            data.put("msg", "fail");
        }
        callback.invoke(data);
    }

    @UniJSMethod
    public void requestPermission(JSONObject options, UniJSCallback callback) {
        // The options must hold a permission array of Android permission names, which is copied
        // into a String array for the request.
        JSONArray jsonArray = options.getJSONArray("permission");
        final String[] permissions = jsonArray.toArray(new String[0]);
        final JSONObject data = new JSONObject();
        // No reply is sent here. The callback fires from onGranted or onDenied once the user
        // answers, and both fill the same data object.
        XXPermissions.with(mUniSDKInstance.getContext())
                .permission(permissions)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        Log.d(TAG, "onGranted(): " + all);
                        // A partial grant still reaches onGranted, but with all set to false, so
                        // it is reported as a failure: asking for two permissions and getting one
                        // gives code -1.
                        if(all) {
                            data.put("code", 0);
                            data.put("msg", "success");
                        } else {
                            data.put("code", -1);
                            data.put("msg", "fail");
                        }
                        callback.invoke(data);
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        Log.d(TAG, "onDenied()");
                        data.put("code", -1);
                        data.put("msg", "fail");
                        callback.invoke(data);
                    }
                });
    }

    @UniJSMethod
    public void checkAndroidPermission(JSONObject options, final UniJSCallback callback) {
        JSONArray jsonArray = options.getJSONArray("permission");
        String[] permissions = jsonArray.toArray(new String[0]);
        // granted is true only when every listed permission is held. code stays 0 either way, so
        // callers must read granted, not code.
        boolean isGranted = XXPermissions.isGranted(mUniSDKInstance.getContext(), permissions);
        Log.d(TAG, "checkAndroidPermission(): " + isGranted);
        JSONObject data = new JSONObject();
        data.put("code", 0);
        data.put("msg", "success");
        data.put("granted", isGranted);
        callback.invoke(data);
    }

    /**
     * 获取设备唯一标识
     */
    @UniJSMethod
    public void getDeviceId(JSONObject options, final UniJSCallback callback) {
        // Ids live in CardStar/deviceMark under external storage as a comma-separated list, merged
        // with the id the caller cached, so the returned deviceId may hold several ids.
        String cachedDeviceId = options.getString("cachedDeviceId");
        JSONObject data = new JSONObject();
        File fold = new File(Environment.getExternalStorageDirectory(), "CardStar");
        if(!(fold.exists() && fold.isDirectory())) {
            fold.mkdirs();
        }
        File deviceMark = new File(fold ,"deviceMark");
        String deviceId;
        if(deviceMark.exists() && deviceMark.isFile()) {
            deviceId = StrWriteFileUtil.read(deviceMark.getAbsolutePath());
            if(!TextUtils.isEmpty(cachedDeviceId)) {
                // Example: the file holds a,b and cachedDeviceId is c, so deviceId becomes a,b,c;
                // with cachedDeviceId b the list stays a,b.
                String[] deviceIdArray = deviceId.split(",");
                boolean found = false;
                for(String did : deviceIdArray) {
                    if(cachedDeviceId.equals(did)) {
                        found = true;
                        break;
                    }
                }
                if(!found) {
                    deviceId += ("," + cachedDeviceId);
                }
            } else if(TextUtils.isEmpty(deviceId)) {
                // With no cached id the listed ids stay as they are; only an empty file gets a
                // new UUID.
                deviceId = UUID.randomUUID().toString();
            }
            // The file is written back on every call through this branch, even when the list did
            // not change.
            StrWriteFileUtil.write(deviceId, deviceMark.getAbsolutePath());
        } else {
            // With no file, the caller's cached id is stored as the first entry; a random UUID is
            // made only when no cached id is given.
            deviceId =  TextUtils.isEmpty(cachedDeviceId) ? UUID.randomUUID().toString() : cachedDeviceId;
            StrWriteFileUtil.write(deviceId, deviceMark.getAbsolutePath());
        }
        data.put("code", 0);
        data.put("msg", "success");
        data.put("deviceId", deviceId);
        callback.invoke(data);
    }

    @UniJSMethod
    public void getChannel(JSONObject options, final UniJSCallback callback) {
        Log.d(TAG, "getChannel");
        final JSONObject data = new JSONObject();
        String pkgName = mUniSDKInstance.getContext().getPackageName();
        try{
            // If the application has no meta-data bundle, the chained call throws and the catch
            // answers code -1 with master as the channel. A bundle without the UMENG_CHANNEL key
            // gives code 0 with null data.
            String msg = mUniSDKInstance.getContext().getPackageManager()
                    .getApplicationInfo(pkgName, PackageManager.GET_META_DATA)
                    .metaData.getString("UMENG_CHANNEL");
            data.put("code", 0);
            data.put("msg", "success");
            data.put("data", msg);
            Log.d(TAG, "getChannel: " + msg);
        } catch (Exception e) {
            data.put("code", -1);
            data.put("msg", "fail");
            data.put("data", "master");
            Log.w(TAG, "getChannel: failed");
            e.printStackTrace();
        }
        callback.invoke(data);
    }

    @UniJSMethod
    public void toCustomerServiceChat(JSONObject options, final UniJSCallback callback) {
        String appId = options.getString("appId");
        String corpId = options.getString("corpId");
        String url = options.getString("url");
        IWXAPI api = WXAPIFactory.createWXAPI(mUniSDKInstance.getContext(), appId);
        // The installed WeChat must support at least the open-customer-service API level.
        // Otherwise a toast asks the user to install the latest WeChat, and no request is sent.
        if(api.getWXAppSupportAPI() >= Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT) {
            WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
            req.corpId = corpId;
            req.url = url;
            api.sendReq(req);
        } else {
            ToastUtil.showMessage(mUniSDKInstance.getContext(), "当前版本微信不支持拉起客服，请安装最新版微信");
        }
        // The reply is code 0 in every case, including when the toast was shown, so it only means
        // the method ran.
        JSONObject data = new JSONObject();
        data.put("code", 0);
        data.put("msg", "success");
        callback.invoke(data);
    }

}
