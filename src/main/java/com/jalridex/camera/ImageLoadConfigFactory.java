/*
 * Holds one shared set of Universal Image Loader display options for gallery images: cached in
 * memory and on disk, decoded as RGB_565 with integer subsampling, and delivered through a
 * main-thread handler.
 */
package com.jalridex.camera;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ImageLoadConfigFactory {
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    public static final DisplayImageOptions GALLERY_IMAGE = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).handler(mHandler).bitmapConfig(
            Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

}
