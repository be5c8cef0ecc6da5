/*
 * Replacement for OpenCV's Android helpers (org.opencv.android), which exist only in OpenCV's
 * Android build: the default answer to loading OpenCV only logs a failure.
 */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected final Context mAppContext;

    public BaseLoaderCallback(Context context) {
        mAppContext = context;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            Log.e("OpenCVLoader", "OpenCV failed to load: " + status);
        }
    }
}
