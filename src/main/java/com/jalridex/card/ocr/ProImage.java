/*
 * Holds byte pixel data with its width, height and sign, returned by the native getImages call.
 */
package com.jalridex.card.ocr;

public class ProImage {
        public byte[] img;
        public int width;
        public int height;
        public int sign;
    }
