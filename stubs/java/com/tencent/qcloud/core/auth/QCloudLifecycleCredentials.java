/*
 * Replacement for the Tencent COS Android SDK, which no registry serves: only the members that
 * OSSModule calls. Temporary credentials with a validity window.
 */
package com.tencent.qcloud.core.auth;

public interface QCloudLifecycleCredentials {
    String getSecretId();

    String getSecretKey();

    String getToken();

    /** "start;end" in seconds, the window the credentials are valid in. */
    String getKeyTime();
}
