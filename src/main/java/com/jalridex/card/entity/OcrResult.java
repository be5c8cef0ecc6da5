/*
 * Serializable record of one OCR result: a key, a content string, image bytes or a file path,
 * size, the x0, x1, y0 and y1 values and item image bytes. The native processORC returns an array
 * of these.
 */
package com.jalridex.card.entity;

import java.io.Serializable;

public class OcrResult implements Serializable {

    public int key;
    public String content;
    public byte[] bitMap;
    public String bitmapPath;
    public int oration;
    public int width;
    public int height;
    public int x0;
    public int x1;
    public int y0;
    public int y1;
    public byte[] itemImg;
    public OcrResult(){}
    public OcrResult(int i, String result, byte[] bitMap,String imgFile){
        key = i;
        content = result;
        this.bitMap = bitMap;
        bitmapPath = imgFile;
        this.oration = oration;
        this.width = width;
        this.height = height;
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
    }

    /**
     * Prints only key and content, leaving out both byte arrays.
     */
    @Override
    public String toString() {
        return "OcrResult{" +
                "key=" + key +
                ", content='" + content + '\'' +
                '}';
    }
}
