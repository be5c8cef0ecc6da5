/*
 * Holds one album image's file name, modification time and uploaded flag, with plain getters and
 * setters and no logic of its own.
 */
package com.jalridex.camera;

/**
 * An image of the album grid.
 */
public class GalleryImage {
    private String fileName;
    private long lastModifiedTime;
    /**
     * Starts false for a new instance until setUploaded is called.
     */
    private boolean uploaded;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
