/*
 * Small screen helpers that read from the given Context's resources: a status bar colour, the
 * screen size in pixels and dp-to-pixel conversion.
 */
package com.jalridex.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕与状态栏工具
 */
public class SystemUtil {

  /**
   * colorRes is a colour resource id, resolved through the Activity, not a packed colour value.
   */
  public static void setStatusColorResId(Activity activity, int colorRes) {
    activity.getWindow().setStatusBarColor(activity.getColor(colorRes));
  }

  /**
   * Screen width and height in pixels.
   */
  public static int[] getPhoneScreenWH(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    return new int[]{metrics.widthPixels, metrics.heightPixels};
  }

  public static int dip2px(Context context, float dpValue) {
    // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10 dp at density
    // 2.75 is 27.5, plus 0.5 gives 28 px.
    return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
  }
}
