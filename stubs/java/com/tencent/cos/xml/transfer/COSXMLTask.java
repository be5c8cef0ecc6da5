/*
 * Replacement for the Tencent COS Android SDK, which no registry serves: only the members that
 * OSSModule calls. A transfer runs on its own worker thread, which then calls the listener once it is set.
 */
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.CountDownLatch;

public abstract class COSXMLTask {
    private final CountDownLatch listenerSet = new CountDownLatch(1);
    private volatile CosXmlResultListener listener;
    protected final CosXmlService service;
    protected final CosXmlRequest request;

    COSXMLTask(CosXmlService service, CosXmlRequest request) {
        this.service = service;
        this.request = request;
    }

    void start() {
        new Thread(this::run).start();
    }

    public void setCosXmlResultListener(CosXmlResultListener listener) {
        this.listener = listener;
        listenerSet.countDown();
    }

    private void run() {
        CosXmlResult result = null;
        CosXmlClientException clientException = null;
        CosXmlServiceException serviceException = null;
        try {
            HttpURLConnection connection = service.open(request.method, request.bucket, request.cosPath);
            try {
                result = transfer(connection);
            } finally {
                connection.disconnect();
            }
        } catch (CosXmlClientException e) {
            clientException = e;
        } catch (CosXmlServiceException e) {
            serviceException = e;
        } catch (IOException e) {
            clientException = new CosXmlClientException(CosXmlClientException.IO_ERROR, e.toString(), e);
        }
        try {
            listenerSet.await();
        } catch (InterruptedException e) {
            return;
        }
        if (result != null) {
            listener.onSuccess(request, result);
        } else {
            listener.onFail(request, clientException, serviceException);
        }
    }

    protected abstract CosXmlResult transfer(HttpURLConnection connection) throws IOException, CosXmlServiceException;

    /**
     * Any status of 300 or more becomes a service exception whose error code is the status number
     * and whose message is the status line text, whereas the SDK reads the error code from the XML
     * error body.
     */
    static void checkStatus(HttpURLConnection connection) throws IOException, CosXmlServiceException {
        int status = connection.getResponseCode();
        if (status >= 300) {
            throw new CosXmlServiceException(String.valueOf(status), connection.getResponseMessage());
        }
    }
}
