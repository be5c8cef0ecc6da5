/*
 * Replacement for OpenCV's Android helpers (org.opencv.android), which exist only in OpenCV's
 * Android build: the answer to loading OpenCV.
 */
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
