/*
 * Replacement for the Tencent COS Android SDK, which no registry serves: only the members that
 * OSSModule calls. The service answered with an HTTP error; the status is the error code.
 */
package com.tencent.cos.xml.exception;

public class CosXmlServiceException extends Exception {
    private final String errorCode;

    public CosXmlServiceException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
