/*
 * Static helpers that read and write typed values in one app-private SharedPreferences file named
 * "MyPref". Each call looks that file up again from the given Context, so every call reaches the
 * same store whichever Context is passed. Writes use apply(), which updates memory at once and
 * writes to disk in the background, so a read right after a save sees the new value.
 */
package com.jalridex.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPre保存基本类型数据
 */
public class PrefUtil {

  private final static String CACHE_NAME = "MyPref";

  private static SharedPreferences getSharedPreferences(Context context) {
    // MODE_PRIVATE limits access to the calling app.
    return context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
  }

  public static void saveString(Context context, String key, String value) {
    SharedPreferences.Editor editor = getSharedPreferences(context).edit();
    editor.putString(key, value);
    editor.apply();
  }

  public static String getString(Context context, String key, String defValue) {
    SharedPreferences sharedPreferences = getSharedPreferences(context);
    // defValue is returned only when the key is absent; a key stored under another type makes the
    // typed getter throw ClassCastException.
    return sharedPreferences.getString(key, defValue);
  }

  public static void saveInt(Context context, String key, int value) {
    SharedPreferences.Editor editor = getSharedPreferences(context).edit();
    editor.putInt(key, value);
    editor.apply();
  }

  public static int getInt(Context context, String key, int defValue) {
    SharedPreferences sharedPreferences = getSharedPreferences(context);
    return sharedPreferences.getInt(key, defValue);
  }

  public static void saveBoolean(Context context, String key, boolean value) {
    SharedPreferences.Editor editor = getSharedPreferences(context).edit();
    editor.putBoolean(key, value);
    editor.apply();
  }

  public static boolean getBoolean(Context context, String key, boolean defValue) {
    SharedPreferences sharedPreferences = getSharedPreferences(context);
    return sharedPreferences.getBoolean(key, defValue);
  }

  public static void removeKey(Context context, String key) {
    SharedPreferences.Editor editor = getSharedPreferences(context).edit();
    editor.remove(key);
    editor.apply();
  }

  public static void clearCache(Context context) {
    SharedPreferences.Editor editor = getSharedPreferences(context).edit();
    // Removes every key in this file, whichever method wrote it.
    editor.clear();
    editor.apply();
  }
}
