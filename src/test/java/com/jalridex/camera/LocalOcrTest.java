/*
 * Checks AppCameraModule.localOCR on files on shared storage. A drawn card yields titled fields in
 * drawing order, a file that is not an image yields a read-failure message, and storage that reads
 * as unmounted yields code -1 with the storage-permission message.
 */
package com.jalridex.camera;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;

import com.alibaba.fastjson.JSONObject;
import com.jalridex.TestHost;
import com.jalridex.TestHost.Answer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LocalOcrTest {

    private static JSONObject ocr(TestHost host, File file) throws Exception {
        JSONObject options = new JSONObject();
        // The file's absolute path is passed under "url", and the helper waits for the module's
        // final answer.
        options.put("url", file.getAbsolutePath());
        Answer answer = new Answer();
        host.module(AppCameraModule.class).localOCR(options, answer);
        return answer.await();
    }

    @Test
    public void readsTheFieldsOfACard() throws Exception {
        TestHost host = new TestHost();
        Bitmap bitmap = Bitmap.createBitmap(900, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(56);
        // Three lines at text size 56, drawn from x 40 with baselines 110 px apart starting at
        // 100, on white; the expected titles name, email and mobile follow this order.
        String[] lines = {"Jane Doe", "jane.doe@example.com", "+86 138 0013 8000"};
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], 40, 100 + i * 110, paint);
        }
        File card = new File(Environment.getExternalStorageDirectory(), "card.png");
        try (FileOutputStream out = new FileOutputStream(card)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        JSONObject answer = ocr(host, card);
        assertEquals(0, answer.getIntValue("code"));
        assertEquals("[{\"title\":\"name\",\"content\":\"Jane Doe\"},{\"title\":\"email\",\"content\":\"jane.doe@example.com\"},"
                + "{\"title\":\"mobile\",\"content\":\"+86 138 0013 8000\"}]", answer.getJSONArray("data").toJSONString());
    }

    @Test
    public void answersMinusOneForANonImageAndForUnmountedStorage() throws Exception {
        TestHost host = new TestHost();
        File text = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        Files.write(text.toPath(), "not an image".getBytes());
        // The file exists but cannot be decoded, so the answer is the image read-failure message.
        assertEquals("图片读取失败", ocr(host, text).getString("msg"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // The same file, once storage reads as unmounted, gets the storage message instead of the
        // read failure.
        JSONObject unmounted = ocr(host, text);
        assertEquals(-1, unmounted.getIntValue("code"));
        assertEquals("未获取到存储权限", unmounted.getString("msg"));
    }
}
