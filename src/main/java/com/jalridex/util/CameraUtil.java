package com.jalridex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 拍照与相册图片的保存工具
 */
public class CameraUtil {
  private static final String TAG = "CameraUtil";

  /**
   * The app's folder for shots and album copies, created when missing.
   */
  public static File getSavePath(Context context) {
    File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "camera");
    if (!dir.exists()) {
      dir.mkdirs();
    }
    return dir;
  }

  /**
   * Cuts the saved shot to what the full-screen, centre-cropped preview showed: the shot is turned
   * upright by its EXIF orientation, and its centre is kept at the screen's aspect ratio. The cut is
   * written to file as a JPEG; false when the shot cannot be decoded or written.
   */
  public static boolean cutAndSaveFile(Context context, Uri uri, File file) {
    String path = uri != null && uri.getPath() != null ? uri.getPath() : file.getPath();
    Bitmap shot = BitmapFactory.decodeFile(path);
    if (shot == null) {
      return false;
    }
    Matrix matrix = new Matrix();
    try {
      int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL);
      matrix.postRotate(orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
          : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
          : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
    } catch (IOException e) {
      Log.e(TAG, "exif read failed: " + path, e);
    }
    Bitmap upright = Bitmap.createBitmap(shot, 0, 0, shot.getWidth(), shot.getHeight(), matrix, true);
    int[] screen = SystemUtil.getPhoneScreenWH(context);
    int width = Math.min(upright.getWidth(), upright.getHeight() * screen[0] / screen[1]);
    int height = Math.min(upright.getHeight(), upright.getWidth() * screen[1] / screen[0]);
    Bitmap cut = Bitmap.createBitmap(upright, (upright.getWidth() - width) / 2,
        (upright.getHeight() - height) / 2, width, height);
    boolean saved = saveImageFile(cut, file);
    cut.recycle();
    upright.recycle();
    shot.recycle();
    return saved;
  }

  public static boolean saveImageFile(Bitmap bitmap, File file) {
    try (FileOutputStream out = new FileOutputStream(file)) {
      return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    } catch (IOException e) {
      Log.e(TAG, "save failed: " + file, e);
      return false;
    }
  }

  /**
   * A compressed JPEG copy of the image at uri; true on success.
   */
  public static boolean saveImageFile(Uri uri, File file) {
    Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
    if (bitmap == null) {
      return false;
    }
    boolean saved = saveImageFile(bitmap, file);
    bitmap.recycle();
    return saved;
  }

  /**
   * The bitmap's pixels as R, G, B bytes, 3 a pixel, row by row.
   */
  public static byte[] ARGBtoRGB(Bitmap bitmap) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    byte[] rgb = new byte[pixels.length * 3];
    for (int i = 0; i < pixels.length; i++) {
      rgb[i * 3] = (byte) (pixels[i] >> 16);
      rgb[i * 3 + 1] = (byte) (pixels[i] >> 8);
      rgb[i * 3 + 2] = (byte) pixels[i];
    }
    return rgb;
  }
}
