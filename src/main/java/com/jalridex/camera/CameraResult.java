package com.jalridex.camera;

/**
 * One card's shots: the front and, when taken, the back.
 */
public class CameraResult {
    private String front;
    private String back;

    public String getFront() {
        return front;
    }

    public String getBack() {
        return back;
    }

    public void setFront(String front) {
        this.front = front;
    }

    public void setBack(String back) {
        this.back = back;
    }
}
