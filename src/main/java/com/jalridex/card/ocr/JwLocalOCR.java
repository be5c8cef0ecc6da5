/*
 * Java entry points into the native jwocr library, which the static block loads when the class is
 * first used. Every method is static and native, so all behaviour lives in that library; getImages
 * is the only one that declares JNIException.
 */
package com.jalridex.card.ocr;

import com.jalridex.card.entity.CardImage;
import com.jalridex.card.entity.OcrResult;

public class JwLocalOCR {
    static {
        // If the library cannot be loaded, class initialisation fails and every later use of the
        // class fails with it.
        System.loadLibrary("jwocr");
    }

    public static native ProImage[] getImages(int pageIndex,
                                              float left, float top, float right, float bottom,
                                              float angle, int width, int height, byte[] imgData, boolean needOri)throws JNIException;

    public static native boolean getJpgAlignment(String imgDataSrc, String imgDataDesc,
                                                 float left, float top, float right, float bottom,
                                                 float angle);

    public static native CardImage processImage(int nWidth, int nHeight, int[] imgData);

    public static native OcrResult[] processORC(int mode, int nWidth, int nHeight, byte[] imgData, String cardName, boolean needDebug);

    public static native int startORC(String path);

    public static native void stopORC();
}
