package com.jalridex.camera;

import java.io.File;

/**
 * A folder of the album's folder list; a null dir stands for all images.
 */
public class ImageFolder {
    private String dir;
    private String firstImagePath;
    private String name;
    private int count;
    private boolean selected;

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }

    public void setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
    }

    /**
     * The name set, else the folder's own name.
     */
    public String getName() {
        return name != null || dir == null ? name : new File(dir).getName();
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
