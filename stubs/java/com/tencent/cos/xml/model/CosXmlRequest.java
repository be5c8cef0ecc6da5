/*
 * Replacement for the Tencent COS Android SDK, which no registry serves: only the members that
 * OSSModule calls. One request: method, bucket and object path.
 */
package com.tencent.cos.xml.model;

public class CosXmlRequest {
    public final String method;
    public final String bucket;
    public final String cosPath;

    public CosXmlRequest(String method, String bucket, String cosPath) {
        this.method = method;
        this.bucket = bucket;
        this.cosPath = cosPath;
    }
}
