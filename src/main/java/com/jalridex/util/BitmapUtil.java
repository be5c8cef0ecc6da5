/*
 * Turns a camera frame into a Bitmap. The frame's three planes are repacked into one NV21 buffer,
 * YuvImage compresses that to JPEG, and BitmapFactory decodes the JPEG back into pixels.
 */
package com.jalridex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import androidx.camera.core.ImageProxy;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * 相机帧转换
 */
public class BitmapUtil {

  /**
   * A YUV_420_888 camera frame as a Bitmap: its planes are copied pixel by pixel, honouring each
   * plane's row and pixel stride, into NV21, which is then decoded through JPEG.
   */
  public static Bitmap getBitmap(ImageProxy image) {
    int width = image.getWidth();
    int height = image.getHeight();
    ImageProxy.PlaneProxy[] planes = image.getPlanes();
    // NV21 holds full-size luma then half-size interleaved chroma: a 640x480 frame needs 307200 +
    // 153600 = 460800 bytes.
    byte[] nv21 = new byte[width * height * 3 / 2];
    ByteBuffer y = planes[0].getBuffer();
    int yRowStride = planes[0].getRowStride();
    int yPixelStride = planes[0].getPixelStride();
    int pos = 0;
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        // Absolute reads with the strides skip any row padding, so a row stride wider than the
        // width still yields packed rows.
        nv21[pos++] = y.get(row * yRowStride + col * yPixelStride);
      }
    }
    ByteBuffer u = planes[1].getBuffer();
    ByteBuffer v = planes[2].getBuffer();
    int uvRowStride = planes[1].getRowStride();
    // Both chroma planes are read with plane 1's strides, so the code assumes U and V share one
    // layout.
    int uvPixelStride = planes[1].getPixelStride();
    for (int row = 0; row < height / 2; row++) {
      for (int col = 0; col < width / 2; col++) {
        int index = row * uvRowStride + col * uvPixelStride;
        // NV21 stores V before U in each pair.
        nv21[pos++] = v.get(index);
        nv21[pos++] = u.get(index);
      }
    }
    YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The round trip through JPEG at quality 90 is lossy.
    yuvImage.compressToJpeg(new Rect(0, 0, width, height), 90, out);
    byte[] jpeg = out.toByteArray();
    return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
  }
}
