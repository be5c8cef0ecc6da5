/*
 * Exposes four JavaScript-callable methods that move one file to or from Tencent COS or Aliyun
 * OSS, using temporary credentials supplied by the caller in an options object. Each method reads
 * its keys from the options JSON and builds a fresh client just for that call. It then starts an
 * asynchronous transfer and returns at once, and the outcome arrives later through the
 * UniJSCallback. Replies are JSON objects whose code is 0 on success and -1 on failure; a
 * successful upload adds an accessUrl and a successful download adds a local file path under url.
 * Downloads are written to an Import folder in the app's external documents directory, named from
 * the current date plus a .zip suffix.
 */
package com.jalridex.oss;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.transfer.COSXMLDownloadTask;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferConfig;
import com.tencent.cos.xml.transfer.TransferManager;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;
import com.tencent.qcloud.core.common.QCloudClientException;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * Methods marked UniJSMethod are callable from the uni-app page, and mUniSDKInstance, inherited
 * from UniModule, supplies the Android Context used for the SDK clients and the storage paths.
 */
public class OSSModule extends UniModule {
    private static final String TAG = "OSSModule";

    // 上传到腾讯云COS
    @UniJSMethod
    public void startUploadCOS(JSONObject options, final UniJSCallback callback) {
        Log.d(TAG, "startUploadCOS");
        // options里面有secretId、secretKey、sessionToken、expiredTime、startTime、region、bucket、cosPath、filePath信息
        try {
            // The values are passed on without checks; any exception thrown while they are used to
            // set up the transfer is caught at the end of the method and reported as code -1 with
            // its text.
            String secretId = options.getString("secretId");
            String secretKey = options.getString("secretKey");
            String sessionToken = options.getString("sessionToken");
            // fastjson returns a null Long for a missing key, and unboxing it into the provider's
            // long parameters throws, which lands in the same catch.
            Long expiredTime = options.getLong("expiredTime");
            Long startTime = options.getLong("startTime");
            String region = options.getString("region");
            String bucket = options.getString("bucket");
            String cosPath = options.getString("cosPath");
            String filePath = options.getString("filePath");
            // 初始化获取临时凭证的类
            MySessionCredentialProvider credentialProvider = new MySessionCredentialProvider(
                    secretId, secretKey, sessionToken, expiredTime, startTime);
            // COS配置
            CosXmlServiceConfig serviceConfig = new CosXmlServiceConfig.Builder()
                    .setRegion(region)
                    .isHttps(true) // 使用HTTPS请求
                    .builder();
            // Service, config and TransferManager are local to this call, so credentials from one
            // call are never reused by another.
            CosXmlService cosXmlService = new CosXmlService(mUniSDKInstance.getContext(), serviceConfig, credentialProvider);
            // 初始化 TransferConfig
            TransferConfig transferConfig = new TransferConfig.Builder().build();
            // 初始化 TransferManager
            TransferManager transferManager = new TransferManager(cosXmlService, transferConfig);
            // 上传对象到腾讯云
            COSXMLUploadTask cosxmlUploadTask = transferManager.upload(bucket, cosPath, filePath, null);
            // The listener is attached after upload() has returned the task, and the method then
            // returns without waiting; only these callbacks report the result.
            cosxmlUploadTask.setCosXmlResultListener(new CosXmlResultListener() {
                @Override
                public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                    // The upload task hands its listener a COSXMLUploadTaskResult, which is where
                    // the accessUrl field lives.
                    COSXMLUploadTask.COSXMLUploadTaskResult cosxmlUploadTaskResult = (COSXMLUploadTask.COSXMLUploadTaskResult) result;
                    Log.d(TAG, "cos upload success：" + filePath);
                    String accessUrl = cosxmlUploadTaskResult.accessUrl;
                    if (callback != null) {
                        JSONObject res = new JSONObject();
                        res.put("code", 0);
                        res.put("msg", "success");
                        res.put("accessUrl", accessUrl);
                        callback.invoke(res);
                    }
                }

                @Override
                public void onFail(CosXmlRequest request, CosXmlClientException clientException, CosXmlServiceException serviceException) {
                    // The failure reply carries only the code; the exception details go to the log
                    // below and are not sent to JavaScript.
                    if (callback != null) {
                        JSONObject res = new JSONObject();
                        res.put("code", -1);
                        callback.invoke(res);
                    }
                    // 打印异常
                    if (clientException != null) {
                        clientException.printStackTrace();
                    } else if (serviceException != null) {
                        serviceException.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            // Only synchronous failures reach here, such as reading options or creating the task;
            // transfer failures arrive later through onFail.
            e.printStackTrace();
            if (callback != null) {
                JSONObject res = new JSONObject();
                res.put("code", -1);
                res.put("msg", e.toString());
                callback.invoke(res);
            }
        }
    }


    /**
     * Static, so it holds no reference to the module; it only keeps the five values it was built
     * with.
     */
    static class MySessionCredentialProvider extends BasicLifecycleCredentialProvider {
        private final String secretId;
        private final String secretKey;
        private final String sessionToken;
        private final long expiredTime;
        private final long startTime;

        /**
         * The constructor takes expiredTime before startTime, while fetchNewCredentials passes
         * startTime first, because SessionQCloudCredentials takes the start time before the
         * expiry.
         */
        public MySessionCredentialProvider(String secretId, String secretKey, String sessionToken, long expiredTime, long startTime) {
            this.secretId = secretId;
            this.secretKey = secretKey;
            this.sessionToken = sessionToken;
            this.expiredTime = expiredTime;
            this.startTime = startTime;
        }

        /**
         * The base class calls this when it needs credentials; it always rebuilds the same fixed
         * values, so this provider cannot extend the validity window given by the caller.
         */
        @Override
        protected QCloudLifecycleCredentials fetchNewCredentials() throws QCloudClientException {
            return new SessionQCloudCredentials(secretId, secretKey, sessionToken, startTime, expiredTime);
        }
    }

    // 从腾讯云COS下载
    @UniJSMethod
    public void startDownloadCOS(JSONObject options, final UniJSCallback callback) {
        Log.d(TAG, "startDownloadCOS");
        // options里面有secretId、secretKey、sessionToken、expiredTime、startTime、region、bucket、cosPath信息
        try {
            String secretId = options.getString("secretId");
            String secretKey = options.getString("secretKey");
            String sessionToken = options.getString("sessionToken");
            Long expiredTime = options.getLong("expiredTime");
            Long startTime = options.getLong("startTime");
            String region = options.getString("region");
            String bucket = options.getString("bucket");
            String cosPath = options.getString("cosPath");
            // 初始化获取临时凭证的类
            MySessionCredentialProvider credentialProvider = new MySessionCredentialProvider(
                    secretId, secretKey, sessionToken, expiredTime, startTime);
            // COS配置
            CosXmlServiceConfig serviceConfig = new CosXmlServiceConfig.Builder()
                    .setRegion(region)
                    .isHttps(true) // 使用HTTPS请求
                    .builder();
            // Same per-call setup as the upload path, with the same credential provider class.
            CosXmlService cosXmlService = new CosXmlService(mUniSDKInstance.getContext(), serviceConfig, credentialProvider);
            // 初始化 TransferConfig
            TransferConfig transferConfig = new TransferConfig.Builder().build();
            // 初始化 TransferManager
            TransferManager transferManager = new TransferManager(cosXmlService, transferConfig);

            mUniSDKInstance.getContext().getExternalCacheDir().toString();
            // The target folder is created with any missing parents when absent; the isDirectory
            // test also covers a plain file that already has that name.
            final File root = new File(mUniSDKInstance.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Import");
            if (!root.exists() || !root.isDirectory()) {
                root.mkdirs();
            }

            // Date.toString gives the current local time as text, and .zip is added whatever the
            // object holds; the name is kept final so the success callback reports the same path
            // that was handed to download().
            final String fileName = new Date().toString() + ".zip";
            // 下载
            COSXMLDownloadTask downloadTask = transferManager.download(mUniSDKInstance.getContext().getApplicationContext(),
                    bucket, cosPath, root.getAbsolutePath(), fileName);

            downloadTask.setCosXmlResultListener(new CosXmlResultListener() {
                @Override
                public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                    if (callback != null) {
                        JSONObject res = new JSONObject();
                        res.put("code", 0);
                        res.put("msg", "success");
                        // The reported path is rebuilt from the same root and fileName given to
                        // download(), not read from the result.
                        res.put("url", new File(root, fileName).getAbsolutePath());
                        callback.invoke(res);
                    }
                }

                @Override
                public void onFail(CosXmlRequest request, CosXmlClientException clientException, CosXmlServiceException serviceException) {
                    if (callback != null) {
                        JSONObject res = new JSONObject();
                        res.put("code", -1);
                        // The message joins the error code and text of whichever exception is
                        // present, client first; if neither is present a fixed message is sent
                        // instead.
                        if (clientException != null) {
                            res.put("msg", clientException.errorCode + "," + clientException.toString());
                        } else if (serviceException != null) {
                            res.put("msg", serviceException.getErrorCode() + "," + serviceException.getMessage());
                        } else {
                            res.put("msg", "\u672a\u77e5\u7684SDK\u4e0a\u4f20\u9519\u8bef");
                        }
                        callback.invoke(res);
                    }
                    // 打印异常
                    if (clientException != null) {
                        clientException.printStackTrace();
                    } else if (serviceException != null) {
                        serviceException.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                JSONObject res = new JSONObject();
                res.put("code", -1);
                res.put("msg", e.toString());
                callback.invoke(res);
            }
        }
    }

    // 上传到阿里云
    @UniJSMethod
    public void startUploadOSS(JSONObject options, final UniJSCallback callback) {
        Log.d(TAG, "startUploadOSS");
        // options里面有secretId、secretKey、sessionToken、region、bucket、cosPath、filePath、uploadType信息
        try {
            // These keys keep the COS names but are used as the OSS access key id, secret and
            // security token.
            String secretId = options.getString("secretId");
            String secretKey = options.getString("secretKey");
            String sessionToken = options.getString("sessionToken");
            // The region key is read as the full OSS endpoint, which is later also used to build
            // the access URL.
            String endpoint = options.getString("region");
            String bucket = options.getString("bucket");
            String cosPath = options.getString("cosPath");
            String filePath = options.getString("filePath");
            // getIntValue gives 0 for a missing key, so leaving uploadType out selects the inline
            // branch below.
            int uploadType = options.getIntValue("uploadType");
            // 初始化获取临时凭证的类
            OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(
                    secretId, secretKey, sessionToken);
            // 创建OSS实体
            OSS oss = new OSSClient(mUniSDKInstance.getContext().getApplicationContext(), endpoint, credentialProvider);
            // 构造上传请求。
            PutObjectRequest put = new PutObjectRequest(bucket, cosPath, Uri.fromFile(new File(filePath)));

            // uploadType为0时以inline方式展示
            if (uploadType == 0) {
                // Content-Disposition inline asks browsers to show the object rather than save it;
                // for any other uploadType no metadata is set here.
                ObjectMetadata metadata = new ObjectMetadata();
                metadata.setContentDisposition("inline");
                put.setMetadata(metadata);
            }


            // 上传到阿里云
            oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest,
                    PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    // filePath, endpoint, bucket and cosPath are read inside this callback, so
                    // they must stay effectively final.
                    Log.d(TAG, "oss upload success：" + filePath);
                    Log.d(TAG, "oss upload etag：" +result.getETag());
                    if (callback != null) {
                        JSONObject res = new JSONObject();
                        String accessUrl = endpoint + "/" + cosPath;
                        if (accessUrl.startsWith("https://")) {
                            accessUrl = accessUrl.replace("https://", "https://" + bucket + ".");
                        } else {
                            accessUrl = accessUrl.replace("http://", "https://" + bucket + ".");
                        }
                        res.put("code", 0);
                        res.put("accessUrl", accessUrl);
                        callback.invoke(res);
                    }
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    // 请求异常
                    if (clientException != null) {
                        // 本地异常如网络异常等
                        clientException.printStackTrace();
                    }
                    // A client-side error is only printed above; the JavaScript callback is
                    // invoked from this service-error branch, with code -1 and no message.
                    if (serviceException != null) {
                        // 服务异常
                        Log.e(TAG, serviceException.getErrorCode());
                        Log.e(TAG, serviceException.getRawMessage());
                        if (callback != null) {
                            JSONObject res = new JSONObject();
                            res.put("code", -1);
                            callback.invoke(res);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Unlike the other catch blocks, this reply carries only the code, without the
            // exception text.
            e.printStackTrace();
            if (callback != null) {
                JSONObject res = new JSONObject();
                res.put("code", -1);
                callback.invoke(res);
            }
        }
    }

    // 从阿里云下载
    @UniJSMethod
    public void startDownloadOSS(JSONObject options, final UniJSCallback callback) {
        Log.d(TAG, "startDownloadOSS");
        // options里面有secretId、secretKey、sessionToken、region、bucket、cosPath信息
        try {
            String secretId = options.getString("secretId");
            String secretKey = options.getString("secretKey");
            String sessionToken = options.getString("sessionToken");
            // As in the upload path, region holds the endpoint passed to OSSClient.
            String region = options.getString("region");
            String bucket = options.getString("bucket");
            String cosPath = options.getString("cosPath");
            // 初始化获取临时凭证的类
            OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(
                    secretId, secretKey, sessionToken);
            // 创建OSS实体
            OSS oss = new OSSClient(mUniSDKInstance.getContext().getApplicationContext(), region, credentialProvider);
            // 构造下载请求。
            GetObjectRequest get = new GetObjectRequest(bucket, cosPath);
            // The object is copied to disk a piece at a time inside the success callback.
            oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    // The size comes from the response's content length.
                    long length = result.getContentLength();
                    Log.d(TAG, "length = " + length );
                    // When the content length is 0 or negative, the whole body below is skipped
                    // and nothing is written.
                    if (length > 0) {
                        int readLength = 0;
                        // The buffer is the smaller of the object size and 64 KiB, so the int cast
                        // cannot overflow; e.g. a 10000-byte object gets a 10000-byte buffer, and
                        // a 200000-byte one gets 65536 bytes and needs at least four reads.
                        byte[] buffer = new byte[(int) Math.min(length, 64 * 1024)];
                        try {
                            // Same Import folder as the COS download, created here inside the
                            // callback rather than before the request.
                            File root = new File(mUniSDKInstance.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Import");
                            if (!root.exists() || !root.isDirectory()) {
                                root.mkdirs();
                            }
                            // Named from the current date plus .zip, like the COS download, so
                            // both providers write into the same folder with the same kind of
                            // name.
                            File file = new File(root, new Date().toString() + ".zip");
                            try (FileOutputStream fos = new FileOutputStream(file)) {
                                // read may return fewer bytes than asked, so the loop goes on until
                                // the whole length is written. A negative count means the stream
                                // ended early, and the loop stops.
                                while (readLength < length) {
                                    // The content stream is fetched from the result on every pass
                                    // and filled into the shared buffer from offset 0.
                                    int count = result.getObjectContent().read(buffer, 0, buffer.length);
                                    if (count < 0) {
                                        break;
                                    }
                                    // Only count bytes are written, so the stale tail of the
                                    // buffer from an earlier, longer read never reaches the file.
                                    fos.write(buffer, 0, count);
                                    readLength += count;
                                }
                            }

                            // This runs after try-with-resources has closed the stream, so the
                            // file is flushed before its path is reported, whether the loop
                            // stopped at the full length or at end of stream.
                            if (callback != null) {
                                JSONObject res = new JSONObject();
                                res.put("code", 0);
                                res.put("msg", "success");
                                res.put("url", file.getAbsolutePath());
                                callback.invoke(res);
                            }

                        } catch (Exception e) {
                            // Covers failures creating the folder or file and any read or write
                            // error, and sends the exception text back with code -1.
                            e.printStackTrace();
                            if (callback != null) {
                                JSONObject res = new JSONObject();
                                res.put("code", -1);
                                res.put("msg", e.toString());
                                callback.invoke(res);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    // The failure reply uses a fixed message; neither exception is inspected or
                    // logged here.
                    if (callback != null) {
                        JSONObject res = new JSONObject();
                        res.put("code", -1);
                        res.put("msg", "download fail");
                        callback.invoke(res);
                    }
                }
            });


        } catch (Exception e) {
            // Only setup failures before asyncGetObject returns reach here; transfer errors are
            // reported through onFailure.
            e.printStackTrace();
            if (callback != null) {
                JSONObject res = new JSONObject();
                res.put("code", -1);
                res.put("msg", e.toString());
                callback.invoke(res);
            }
        }
    }
}
