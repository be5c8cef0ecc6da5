/*
 * Replacement for the Tencent COS Android SDK, which no registry serves: only the members that
 * OSSModule calls. Upload: PUTs the file and reports the object's URL.
 */
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;

public class COSXMLUploadTask extends COSXMLTask {
    private final File source;

    COSXMLUploadTask(CosXmlService service, String bucket, String cosPath, String srcPath) {
        super(service, new CosXmlRequest("PUT", bucket, cosPath));
        this.source = new File(srcPath);
    }

    /**
     * Sends the whole file in one PUT, whereas the SDK's upload task can split large files into a
     * multipart upload.
     */
    @Override
    protected CosXmlResult transfer(HttpURLConnection connection) throws IOException, CosXmlServiceException {
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(source.length());
        try (OutputStream out = connection.getOutputStream()) {
            Files.copy(source.toPath(), out);
        }
        checkStatus(connection);
        COSXMLUploadTaskResult result = new COSXMLUploadTaskResult();
        result.accessUrl = service.objectUrl(request.bucket, request.cosPath);
        return result;
    }

    public static class COSXMLUploadTaskResult extends CosXmlResult {
        public String accessUrl;
    }
}
