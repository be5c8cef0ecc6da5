/*
 * Holds int pixel data with its width, height and sign, returned by the native processImage call.
 */
package com.jalridex.card.entity;

public class CardImage {
        public int[] img;
        public int width;
        public int height;
        public int sign;
    }
