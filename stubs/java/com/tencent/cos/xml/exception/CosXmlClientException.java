/*
 * Replacement for the Tencent COS Android SDK, which no registry serves: only the members that
 * OSSModule calls. A client-side failure of a transfer.
 */
package com.tencent.cos.xml.exception;

import com.tencent.qcloud.core.common.QCloudClientException;

public class CosXmlClientException extends QCloudClientException {
    public static final int IO_ERROR = 10001;

    public final int errorCode;

    public CosXmlClientException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
