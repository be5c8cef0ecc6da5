package com.jalridex.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 读写 UTF-8 文本文件
 */
public class StrWriteFileUtil {
  private static final String TAG = "StrWriteFileUtil";

  /**
   * The whole file as text; "" when it cannot be read.
   */
  public static String read(String path) {
    try (InputStream in = new FileInputStream(path)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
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
    try (OutputStream out = new FileOutputStream(file)) {
      out.write(content.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      Log.e(TAG, "write failed: " + path, e);
    }
  }
}
