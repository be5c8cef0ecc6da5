package com.jalridex.util;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 通用工具
 */
public class CommonUtil {

  /**
   * A non-empty string of digits only, so it can be read as a Long.
   */
  public static boolean isNumeric(String str) {
    return !TextUtils.isEmpty(str) && str.matches("[0-9]+");
  }

  /**
   * The day of the date, e.g. 2026-12-18.
   */
  public static String formatDate(Date date) {
    return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
  }

  /**
   * Lowercase hex MD5 of the UTF-8 bytes.
   */
  public static String getMD5(String str) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) {
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  public static String joinString(String[] items, String divider) {
    return TextUtils.join(divider, items);
  }

  /**
   * Deletes everything inside dir; with deleteSelf the folder itself goes too.
   */
  public static void deleteDir(File dir, boolean deleteSelf) {
    File[] children = dir.listFiles();
    if (children != null) {
      for (File child : children) {
        if (child.isDirectory()) {
          deleteDir(child, true);
        } else {
          child.delete();
        }
      }
    }
    if (deleteSelf) {
      dir.delete();
    }
  }

  /**
   * Copies the assets folder assetDir, with its sub folders, into destDir.
   */
  public static void copyDir(String assetDir, String destDir, Context context) throws IOException {
    String[] names = context.getAssets().list(assetDir);
    new File(destDir).mkdirs();
    if (names == null) {
      return;
    }
    for (String name : names) {
      String assetPath = assetDir + "/" + name;
      File dest = new File(destDir, name);
      String[] children = context.getAssets().list(assetPath);
      if (children != null && children.length > 0) {
        copyDir(assetPath, dest.getAbsolutePath(), context);
        continue;
      }
      try (InputStream in = context.getAssets().open(assetPath);
           OutputStream out = new FileOutputStream(dest)) {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
        }
      }
    }
  }

  /**
   * Splits a JSON array into arrays of at most size items; nothing (null or blank) gives none.
   */
  public static List<JSONArray> splitJsonArray(String json, int size) {
    List<JSONArray> segments = new ArrayList<>();
    if (TextUtils.isEmpty(json) || TextUtils.isEmpty(json.trim())) {
      return segments;
    }
    JSONArray array = JSONArray.parseArray(json);
    for (int i = 0; i < array.size() || segments.isEmpty(); i += size) {
      JSONArray segment = new JSONArray();
      segment.addAll(array.subList(i, Math.min(i + size, array.size())));
      segments.add(segment);
    }
    return segments;
  }
}
