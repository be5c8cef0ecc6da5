/*
 * Replacement for the Tencent COS Android SDK, which no registry serves: only the members that
 * OSSModule calls. Download: GETs the object into the folder and file name given.
 */
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class COSXMLDownloadTask extends COSXMLTask {
    private final File target;

    COSXMLDownloadTask(CosXmlService service, String bucket, String cosPath, File target) {
        super(service, new CosXmlRequest("GET", bucket, cosPath));
        this.target = target;
    }

    @Override
    protected CosXmlResult transfer(HttpURLConnection connection) throws IOException, CosXmlServiceException {
        checkStatus(connection);
        try (InputStream in = connection.getInputStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        COSXMLDownloadTaskResult result = new COSXMLDownloadTaskResult();
        return result;
    }

    public static class COSXMLDownloadTaskResult extends CosXmlResult {
    }
}
