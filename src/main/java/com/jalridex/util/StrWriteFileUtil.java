/*
 * Reads and writes whole files as UTF-8 text, logging failures under one tag instead of throwing
 * them. read sizes its buffer from the file length and fills it in one call. write first creates a
 * missing parent folder and then overwrites the file.
 */
package com.jalridex.util;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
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
    File file = new File(path);
    try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
      // The buffer is sized from the length at open time; if the file turns out shorter, readFully
      // throws EOFException (an IOException), so the catch below returns "".
      byte[] bytes = new byte[(int) file.length()];
      in.readFully(bytes);
      return new String(bytes, StandardCharsets.UTF_8);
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
      // The result of mkdirs is not checked; if the folder still cannot be made, the
      // FileOutputStream below throws and the failure is only logged.
      parent.mkdirs();
    }
    try (OutputStream out = new FileOutputStream(file)) {
      out.write(content.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      Log.e(TAG, "write failed: " + path, e);
    }
  }
}
