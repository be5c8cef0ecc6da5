package com.jalridex.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 读写 UTF-8 文本文件
 */
public class StrWriteFileUtil {
    private static final String TAG = "StrWriteFileUtil";

    /**
     * The whole file as text; "" when it cannot be read.
     */
    public static String read(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "read failed: " + path, e);
            return "";
        }
    }

    /**
     * Replaces the file's content, creating its folder when missing.
     */
    public static void write(String content, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "write failed: " + path, e);
        }
    }
}
