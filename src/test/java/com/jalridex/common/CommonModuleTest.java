/*
 * Exercises CommonModule under Robolectric by calling its bridge methods reflectively through
 * call, which hands each one parsed JSON options and an Answer callback and returns the JSON the
 * module reports. The tests cover app info and channel values, a device id kept on external
 * storage and merged with a cached id, permission answers that follow what the host grants, and
 * the toast shown when customer-service chat cannot open.
 */
package com.jalridex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalridex.TestHost;
import com.jalridex.TestHost.Answer;
import com.jalridex.util.StrWriteFileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CommonModuleTest {
    private static final String PERMISSIONS = "{\"permission\":[\"android.permission.CAMERA\",\"android.permission.MANAGE_EXTERNAL_STORAGE\"]}";

    /**
     * The lookup uses the (JSONObject, UniJSCallback) signature, so a misspelt name or a method
     * with other parameters fails at run time with NoSuchMethodException, not at compile time.
     */
    private static JSONObject call(CommonModule module, String method, String options) throws Exception {
        Answer answer = new Answer();
        CommonModule.class.getMethod(method, JSONObject.class, io.dcloud.feature.uniapp.bridge.UniJSCallback.class)
                .invoke(module, JSON.parseObject(options), answer);
        return answer.await();
    }

    @Test
    public void appInfoAndChannelComeFromTheManifest() throws Exception {
        CommonModule module = new TestHost().module(CommonModule.class);
        JSONObject info = call(module, "getAppInfo", "{}");
        assertEquals("1.9.8", info.getString("versionName"));
        assertEquals(109080, info.getIntValue("versionCode"));
        assertEquals("yingyongbao32", call(module, "getChannel", "{}").getString("data"));
    }

    @Test
    public void deviceIdIsKeptInAFileOnSharedStorage() throws Exception {
        CommonModule module = new TestHost().module(CommonModule.class);
        String first = call(module, "getDeviceId", "{}").getString("deviceId");
        File mark = new File(Environment.getExternalStorageDirectory(), "CardStar/deviceMark");
        assertEquals(first, StrWriteFileUtil.read(mark.getAbsolutePath()));

        // Once a cachedDeviceId is passed, the id becomes the stored id, a comma, then the cached
        // value; passing the same cached id again, or none, keeps "first,c1", and the file holds
        // that combined string.
        assertEquals(first + ",c1", call(module, "getDeviceId", "{\"cachedDeviceId\":\"c1\"}").getString("deviceId"));
        assertEquals(first + ",c1", call(module, "getDeviceId", "{\"cachedDeviceId\":\"c1\"}").getString("deviceId"));
        assertEquals(first + ",c1", call(module, "getDeviceId", "{}").getString("deviceId"));
        assertEquals(first + ",c1", StrWriteFileUtil.read(mark.getAbsolutePath()));
    }

    @Test
    public void permissionsAnswerFromWhatTheSystemReports() throws Exception {
        TestHost host = new TestHost();
        CommonModule module = host.module(CommonModule.class);
        // With nothing granted, the check gives granted false and the request answers code -1.
        assertFalse(call(module, "checkAndroidPermission", PERMISSIONS).getBooleanValue("granted"));
        assertEquals(-1, call(module, "requestPermission", PERMISSIONS).getIntValue("code"));

        // With only CAMERA granted, the request is partial and still answers -1 with msg fail;
        // code becomes 0 only once both are granted.
        host.grant("android.permission.CAMERA");
        JSONObject some = call(module, "requestPermission", PERMISSIONS);
        assertEquals(-1, some.getIntValue("code"));
        assertEquals("fail", some.getString("msg"));

        host.grant("android.permission.MANAGE_EXTERNAL_STORAGE");
        assertTrue(call(module, "checkAndroidPermission", PERMISSIONS).getBooleanValue("granted"));
        assertEquals(0, call(module, "requestPermission", PERMISSIONS).getIntValue("code"));
    }

    @Test
    public void customerServiceChatWithoutWeChatShowsTheHint() throws Exception {
        CommonModule module = new TestHost().module(CommonModule.class);
        JSONObject answer = call(module, "toCustomerServiceChat", "{\"appId\":\"wx01\",\"corpId\":\"ww01\",\"url\":\"https://example.com/kf\"}");
        assertEquals(0, answer.getIntValue("code"));
        // Gives queued work time to run so the toast can be read; the callback has already
        // answered code 0 although the chat could not open.
        TestHost.idle(10);
        assertEquals("当前版本微信不支持拉起客服，请安装最新版微信", ShadowToast.getTextOfLatestToast());
    }
}
