/*
 * Replacement for the Tencent COS Android SDK, which no registry serves: only the members that
 * OSSModule calls. It forms each object's URL from bucket, region and path as the service names them, or, when
 * the setting cos.endpoint (a system property) names a store such as http://127.0.0.1:18080,
 * path style under that store; each request carries the provider's credentials.
 */
package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.common.QCloudClientException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CosXmlService {
    private final CosXmlServiceConfig config;
    private final BasicLifecycleCredentialProvider credentialProvider;

    public CosXmlService(Context context, CosXmlServiceConfig config, BasicLifecycleCredentialProvider credentialProvider) {
        this.config = config;
        this.credentialProvider = credentialProvider;
    }

    public String objectUrl(String bucket, String cosPath) {
        String path = cosPath.startsWith("/") ? cosPath.substring(1) : cosPath;
        String endpoint = System.getProperty("cos.endpoint");
        if (endpoint != null && !endpoint.isEmpty()) {
            return endpoint + "/" + bucket + "/" + path;
        }
        return (config.https ? "https://" : "http://") + bucket + ".cos." + config.region + ".myqcloud.com/" + path;
    }

    /** Opens a signed request for the object. */
    public HttpURLConnection open(String method, String bucket, String cosPath) throws CosXmlClientException {
        try {
            QCloudLifecycleCredentials credentials = credentialProvider.getCredentials();
            URL url = new URL(objectUrl(bucket, cosPath));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(credentials.getSecretKey().getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] signature = mac.doFinal((method + "\n" + url.getPath() + "\n" + credentials.getKeyTime())
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : signature) {
                hex.append(String.format("%02x", b));
            }
            connection.setRequestProperty("Authorization", "q-ak=" + credentials.getSecretId()
                    + "&q-key-time=" + credentials.getKeyTime() + "&q-signature=" + hex);
            connection.setRequestProperty("x-cos-security-token", credentials.getToken());
            return connection;
        } catch (QCloudClientException | IOException | java.security.GeneralSecurityException e) {
            throw new CosXmlClientException(CosXmlClientException.IO_ERROR, e.toString(), e);
        }
    }
}
