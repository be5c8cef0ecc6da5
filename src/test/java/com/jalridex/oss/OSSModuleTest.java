/*
 * Tests OSSModule's COS and OSS uploads and downloads against a new local ObjectStoreServer for
 * each test. setUp points the cos.endpoint system property at that server, so the COS service
 * builds path-style URLs under it, and writes a small backup file to upload; tearDown stops the
 * server and clears the property so it does not leak into other tests. The OSS options pass the
 * server URL as region instead.
 */
package com.jalridex.oss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalridex.TestHost;
import com.jalridex.TestHost.Answer;
import com.jalridex.util.CommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.ObjectStoreServer;

@RunWith(RobolectricTestRunner.class)
public class OSSModuleTest {
    private static final byte[] CONTENT = "cards backup".getBytes(StandardCharsets.UTF_8);
    private ObjectStoreServer store;
    private TestHost host;
    private OSSModule module;
    private File source;

    @Before
    public void setUp() throws Exception {
        store = new ObjectStoreServer(0);
        // Must be set before the module is used, since the COS service reads the property each
        // time it forms an object URL.
        System.setProperty("cos.endpoint", store.url());
        host = new TestHost();
        module = host.module(OSSModule.class);
        source = new File(host.activity.getCacheDir(), "backup.zip");
        Files.write(source.toPath(), CONTENT);
    }

    @After
    public void tearDown() {
        store.stop();
        System.clearProperty("cos.endpoint");
    }

    private JSONObject cosOptions(String cosPath) {
        // startTime and expiredTime become the key time 1797500000;1797600000 that the
        // Authorization header is checked for below.
        return JSON.parseObject("{\"secretId\":\"AKID\",\"secretKey\":\"key\",\"sessionToken\":\"token\",\"expiredTime\":1797600000,"
                + "\"startTime\":1797500000,\"region\":\"ap-guangzhou\",\"bucket\":\"cards-125\",\"cosPath\":\"" + cosPath
                + "\",\"filePath\":\"" + source.getAbsolutePath() + "\"}");
    }

    private JSONObject ossOptions(String cosPath) {
        // region carries the server URL, so OSS requests reach it; the expected accessUrl is that
        // URL switched to https with the bucket as host prefix.
        return JSON.parseObject("{\"secretId\":\"STS.id\",\"secretKey\":\"key\",\"sessionToken\":\"token\",\"region\":\"" + store.url()
                + "\",\"bucket\":\"cards\",\"cosPath\":\"" + cosPath + "\",\"filePath\":\"" + source.getAbsolutePath() + "\",\"uploadType\":0}");
    }

    @Test
    public void cosUploadThenDownloadTheSameBytes() throws Exception {
        Answer upload = new Answer();
        module.startUploadCOS(cosOptions("backup/u1.zip"), upload);
        // With cos.endpoint set, the access URL is path style: endpoint, bucket, then cosPath.
        assertEquals(store.url() + "/cards-125/backup/u1.zip", upload.await().getString("accessUrl"));
        assertArrayEquals(CONTENT, store.get("/cards-125/backup/u1.zip"));
        assertEquals("token", store.header("/cards-125/backup/u1.zip", "x-cos-security-token"));
        assertTrue(store.header("/cards-125/backup/u1.zip", "Authorization").startsWith("q-ak=AKID&q-key-time=1797500000;1797600000"));

        Answer download = new Answer();
        module.startDownloadCOS(cosOptions("backup/u1.zip"), download);
        File file = new File(download.await().getString("url"));
        // Downloads land in a folder named Import.
        assertEquals("Import", file.getParentFile().getName());
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cosFailuresAnswerMinusOne() throws Exception {
        Answer missing = new Answer();
        module.startDownloadCOS(cosOptions("never.zip"), missing);
        assertEquals(-1, missing.await().getIntValue("code"));
        // The COS failure message is the HTTP status and its reason joined by a comma.
        assertEquals("404,Not Found", missing.await().getString("msg"));

        JSONObject noExpiry = cosOptions("backup/u1.zip");
        noExpiry.remove("expiredTime");
        Answer atOnce = new Answer();
        module.startUploadCOS(noExpiry, atOnce);
        // Without expiredTime the upload fails before any request: the answer is already there
        // when startUploadCOS returns.
        assertTrue(atOnce.isDone());
        assertEquals(-1, atOnce.await().getIntValue("code"));
    }

    @Test
    public void ossUploadInlineThenDownload() throws Exception {
        Answer upload = new Answer();
        module.startUploadOSS(ossOptions("backup/u1.zip"), upload);
        JSONObject uploaded = upload.await();
        assertEquals(0, uploaded.getIntValue("code"));
        assertEquals(store.url().replace("http://", "https://cards.") + "/backup/u1.zip", uploaded.getString("accessUrl"));
        assertArrayEquals(CONTENT, store.get("/cards/backup/u1.zip"));
        // uploadType 0 stores the object with Content-Disposition inline.
        assertEquals("inline", store.header("/cards/backup/u1.zip", "Content-Disposition"));

        Answer download = new Answer();
        module.startDownloadOSS(ossOptions("backup/u1.zip"), download);
        String url = download.await().getString("url");
        assertNotNull(url);
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(url).toPath()));

        Answer missing = new Answer();
        module.startDownloadOSS(ossOptions("never.zip"), missing);
        // A missing OSS object gives the fixed msg download fail, not the HTTP status that COS
        // reports.
        assertEquals("download fail", missing.await().getString("msg"));

        // a file stands where the Import folder goes, so the download can't be written
        File importDir = new File(url).getParentFile();
        CommonUtil.deleteDir(importDir, true);
        Files.write(importDir.toPath(), CONTENT);
        Answer unwritable = new Answer();
        module.startDownloadOSS(ossOptions("backup/u1.zip"), unwritable);
        // The write failure is reported as code -1, not thrown.
        assertEquals(-1, unwritable.await().getIntValue("code"));
    }
}
