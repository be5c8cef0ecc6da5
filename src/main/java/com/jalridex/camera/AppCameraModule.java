/*
 * Connects JavaScript calls from the uni-app runtime to native camera, album and on-device OCR
 * code. openCamera and openAlbum store the JS callback in a static field and start a screen for a
 * result. onActivityResult then handles the returned result code: camera URLs are cached in
 * preferences under "CACHE_" plus the invokeId and sent out as a global "cameraResult" event,
 * while album URLs go straight to the stored album callback. JS then calls notifyJSReceived to
 * drop the cache entry, or notifyJSNotReceived to replay it in pieces. localOCR decodes an image
 * file, makes sure the OCR data directory is on external storage, runs the engine and maps result
 * keys to field names.
 */
package com.jalridex.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalridex.card.entity.OcrResult;
import com.jalridex.card.ocr.JwLocalOCR;
import com.jalridex.card.ocr.ProImage;
import com.jalridex.util.CameraUtil;
import com.jalridex.util.CommonUtil;
import com.jalridex.util.PrefUtil;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppCameraModule extends UniModule {
    private static final String TAG = "AppCameraModule";
    /**
     * The launched screens must pass one of these two codes to setResult to count as success;
     * onActivityResult treats any other code as an error and sends it to every pending callback.
     */
    public static final int RESULT_TAKE_PHOTO_SUCCESS = 101;
    public static final int RESULT_SELECT_PHOTO_SUCCESS = 102;

    /**
     * Static fields are shared by every instance of the class, so only one camera request and one
     * album request can be pending; a second openCamera call replaces the earlier callback.
     */
    private static UniJSCallback cameraCallback;
    private static UniJSCallback albumCallback;

    /**
     * Set by openCamera and openAlbum to the instance that most recently opened a screen; being
     * public static, it can be read without a module reference.
     */
    public static AbsSDKInstance globalSdk;

    /**
     * JWOCR_RES_DIR holds the OCR engine's data files, and OCR_ITEM_DIR receives a timestamp-named
     * output file for each localOCR run; both sit under the external storage root.
     */
    String JW_OCR_RES = "jwocr_res";
    String APP_FILES_PATH = "Android"+File.separator+"com.jalridex.card"+File.separator+"files";
    String JWOCR_RES_DIR = Environment.getExternalStorageDirectory() + File.separator + APP_FILES_PATH + File.separator +
            JW_OCR_RES + File.separator;
    String OCR_ITEM_DIR = Environment.getExternalStorageDirectory() + File.separator + APP_FILES_PATH + File.separator +
            ".itempic" + File.separator;

    @UniJSMethod
    public void openCamera(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "openCamera");
        globalSdk=mUniSDKInstance;
        JSONArray prevSelectedUrls = options.getJSONArray("prevSelectedUrls");
        // fastjson's getBooleanValue yields false for a missing key, so both flags are off unless
        // JS sets them.
        boolean takeOne = options.getBooleanValue("takeOne");
        boolean autoCut = options.getBooleanValue("autoCut");
        String invokeId = options.getString("invokeId");
        if (mUniSDKInstance != null) {
            // autoCut picks the second camera activity; the extras below are the same for both.
            Intent intent = new Intent(mUniSDKInstance.getContext(), autoCut ? AppCameraActivityV2.class : AppCameraActivity.class);
            if (prevSelectedUrls != null)
                intent.putExtra("prevSelectedUrls", prevSelectedUrls.toArray(new String[0]));
            if (takeOne)
                intent.putExtra("takeOne", true);
            // The activity hands this id back in its result intent, where it becomes the cache key
            // and is included in the "cameraResult" event.
            intent.putExtra("invokeId", invokeId);
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 0);
        }
        AppCameraModule.cameraCallback = callback;
        Log.d(TAG, "cameraCallback = " + cameraCallback);
    }

    @UniJSMethod
    public void openAlbum(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "openAlbum");
        globalSdk=mUniSDKInstance;
        JSONArray prevSelectedUrls = options.getJSONArray("prevSelectedUrls");
        boolean selectOne = options.getBooleanValue("selectOne");
        if (mUniSDKInstance != null) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), AppAlbumActivity.class);
            // Tells the album screen which selection mode to use.
            intent.putExtra("type", AppAlbumActivity.PIC_CHOOSE_CLOUD);
            if (prevSelectedUrls != null)
                intent.putExtra("prevSelectedUrls", prevSelectedUrls.toArray(new String[0]));
            if (selectOne)
                intent.putExtra("selectOne", true);
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 0);
        }
        AppCameraModule.albumCallback = callback;
        Log.d(TAG, "albumCallback = " + albumCallback);
    }

    @UniJSMethod
    public void notifyJSReceived(JSONObject options, UniJSCallback callback) {
        String invokeId = options.getString("invokeId");
        // JS confirms it received the "cameraResult" event, so the cached URLs are no longer
        // needed.
        PrefUtil.removeKey(mWXSDKInstance.getContext(), "CACHE_" + invokeId);
        callback.invoke("ok");
    }

    @UniJSMethod
    public void notifyJSNotReceived(JSONObject options, UniJSCallback callback) {
        String invokeId = options.getString("invokeId");
        // The cached string is read before the key is removed, so it can be replayed only once.
        String cacheJson = PrefUtil.getString(mWXSDKInstance.getContext(), "CACHE_" + invokeId, null);
        PrefUtil.removeKey(mWXSDKInstance.getContext(), "CACHE_" + invokeId);
        // The cache is split into JSON arrays. Each piece except the last goes through
        // invokeAndKeepAlive, which keeps the callback usable; the last goes through invoke with
        // isLast true. With three pieces, the flags are false, false, true. If there are no
        // pieces, the callback is never invoked.
        List<JSONArray> segments = CommonUtil.splitJsonArray(cacheJson, 20);
        for (int i = 0; i < segments.size(); i++) {
            JSONArray jsonArray = segments.get(i);
            JSONObject data = new JSONObject();
            data.put("json", jsonArray);
            data.put("isLast", i >= segments.size() - 1);
            if (i < segments.size() - 1) {
                callback.invokeAndKeepAlive(data);
            } else {
                callback.invoke(data);
            }
        }
    }

    /**
     * Returns false when the data directory and its "1.version" marker already exist, and then
     * only adds .nomedia. Otherwise it copies the "ocr_data" directory and returns true even if
     * the copy threw, because that exception is caught and logged.
     */
    public boolean initJwOcrResFile(Context context) {
        String ocrDataDir = JWOCR_RES_DIR + "ocr_data" + File.separator;
        String itemFileStr = ocrDataDir + "1.version";
        if (new File(ocrDataDir).exists() && new File(itemFileStr).exists()) {
            Log.d(TAG, "initJwOcrResFile do not need to copyDir:" + ocrDataDir);
            // An empty .nomedia file stops Android's media scanner from indexing the directory's
            // files.
            File file = new File(ocrDataDir, ".nomedia");
            if (!file.exists()) {
                Log.d(TAG, "initJwOcrResFile() create nomedia : " + file);
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        try {
            CommonUtil.copyDir("ocr_data", ocrDataDir, context);
            File file = new File(ocrDataDir, ".nomedia");
            if (!file.exists()) {
                Log.d(TAG, "initJwOcrResFile() create nomedia : " + file);
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "initJwOcrResFile copyDir wrong");
        }
        return true;
    }

    @UniJSMethod
    public void localOCR(JSONObject o, UniJSCallback callback) {
        Log.d(TAG, "localOCR");
        String url = o.getString("url");
        Bitmap im = null;
        try {
            // decodeFile returns null when the file cannot be decoded; that case is answered
            // further down with code -1.
            im = BitmapFactory.decodeFile(url);
            JSONObject object = new JSONObject();
            // When external storage is not mounted, the method answers with code -1 and returns
            // early; the finally block still recycles the bitmap.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                object.put("code", -1);
                object.put("msg", "未获取到存储权限");
                callback.invoke(object);
                return;
            }
            // The return value is ignored; recognition continues whether or not a copy was made.
            initJwOcrResFile(mUniSDKInstance.getContext());
            if (im != null) {
                File ocrDataDir = new File(JWOCR_RES_DIR, "ocr_data");
                if (!ocrDataDir.isDirectory() || !ocrDataDir.exists()) {
                    ocrDataDir.mkdirs();
                }
                // The return value of startORC is passed on to the image as its sign field.
                int nCode = JwLocalOCR.startORC(ocrDataDir.getAbsolutePath() + File.separator);

                ProImage image = new ProImage();
                // The bitmap is converted to an RGB pixel array; its length, width and height are
                // passed to processORC alongside it.
                image.img = CameraUtil.ARGBtoRGB(im);
                image.sign = nCode;
                image.width = im.getWidth();
                image.height = im.getHeight();
                File dir = new File(OCR_ITEM_DIR);
                if (!dir.exists())
                    dir.mkdirs();
                // The output file is named by the current time in milliseconds.
                File picOcr = new File(dir, new Date().getTime() + "");
                OcrResult[] ocrResults = JwLocalOCR.processORC(image.img.length, image.width, image.height, image.img, picOcr.getAbsolutePath(), false);

                Log.d(TAG, "ocr: " + Arrays.toString(ocrResults));
                // field names indexed by OcrResult.key
                String[] titles = new String[]{"nameEn", "name", "title", "phoneCompany", "phoneFax", "mobile", "email",
                        "website", "im", "address", "postcode", "company", "department"};
                JSONArray data = new JSONArray();
                for (OcrResult ocrResult : ocrResults) {
                    // Keys outside 0..12 are dropped, because titles has 13 entries; for example,
                    // key 5 becomes an item titled "mobile".
                    if (ocrResult.key >= 0 && ocrResult.key < 13) {
                        JSONObject item = new JSONObject();
                        item.put("title", titles[ocrResult.key]);
                        item.put("content", ocrResult.content);
                        data.add(item);
                    }
                }
                object.put("code", 0);
                object.put("msg", "success");
                object.put("data", data);
            } else {
                object.put("code", -1);
                object.put("msg", "图片读取失败");
            }
            // One invoke covers both the success path and the decode-failure path.
            callback.invoke(object);
        } catch (Exception e) {
            // Any exception becomes a code -1 reply whose msg is the exception's text.
            e.printStackTrace();
            JSONObject object = new JSONObject();
            object.put("code", -1);
            object.put("msg", e.toString());
            callback.invoke(object);
        } finally {
            // Runs on every exit, including the early return and the exception path, so the native
            // bitmap memory is freed once.
            if (im != null && !im.isRecycled()) {
                im.recycle();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Map<String, Object> map = new HashMap<>();
        map.put("eventName", "AppCameraModule.onActivityResult");
        map.put("resultCode", resultCode);
        // Every result is reported as a "traceEvent" global event before it is handled.
        mUniSDKInstance.fireGlobalEventCallback("traceEvent", map);

        Log.d(TAG, "resultCode = " + resultCode);
        if (resultCode == RESULT_TAKE_PHOTO_SUCCESS) {
            if (cameraCallback != null) {
                Log.d(TAG, "cameraCallback = " + cameraCallback);
                String urls = data.getStringExtra("urls");
                String invokeId = data.getStringExtra("invokeId");
                Map<String, Object> params = new HashMap<>();
                params.put("urls", urls);
                params.put("invokeId", invokeId);
                // The URLs are cached before the event fires, so notifyJSNotReceived can replay
                // them later. The stored camera callback itself is never invoked on success; it is
                // only cleared.
                PrefUtil.saveString(mUniSDKInstance.getContext(), "CACHE_" + invokeId, urls);
                mUniSDKInstance.fireGlobalEventCallback("cameraResult", params);
                cameraCallback = null;
            } else {
                Log.e(TAG, "cameraCallback == null");
                map = new HashMap<>();
                map.put("eventName", "cameraCallback == null");
                map.put("resultCode", resultCode);
                mUniSDKInstance.fireGlobalEventCallback("traceEvent", map);
            }
        } else if (resultCode == RESULT_SELECT_PHOTO_SUCCESS) {
            if (albumCallback != null) {
                Log.d(TAG, "albumCallback = " + albumCallback);
                JSONObject result = new JSONObject();
                JSONArray array = new JSONArray();
                // On success the album screen is expected to supply a "urls" string array;
                // originUrls is passed on as a raw array.
                String[] stringArrayExtra = data.getStringArrayExtra("urls");
                String[] originUrls = data.getStringArrayExtra("originUrls");
                array.addAll(Arrays.asList(stringArrayExtra));
                result.put("code", 0);
                result.put("urls", array);
                result.put("originUrls", originUrls);
                albumCallback.invoke(result);
                albumCallback = null;
            } else {
                Log.e(TAG, "albumCallback == null");
                map = new HashMap<>();
                map.put("eventName", "albumCallback == null");
                map.put("resultCode", resultCode);
                mUniSDKInstance.fireGlobalEventCallback("traceEvent", map);
            }
        } else {
            // Any other result code, such as a cancelled screen, sends code -1 with the code in
            // msg to both pending callbacks and clears both.
            JSONObject result = new JSONObject();
            result.put("code", -1);
            result.put("msg", "错误码：" + resultCode);
            if (cameraCallback != null) {
                cameraCallback.invoke(result);
            }
            if (albumCallback != null) {
                albumCallback.invoke(result);
            }
            cameraCallback = null;
            albumCallback = null;
        }
    }
}
