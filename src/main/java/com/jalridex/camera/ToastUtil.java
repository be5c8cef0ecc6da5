/*
 * Shows short or long toasts built from the application context rather than the caller's context.
 * showMessage posts to a Handler on the main looper, so it can be called from any thread, and
 * keeps the shown toast for cancelToast. makeText only builds a toast; it neither shows nor stores
 * it.
 */
package com.jalridex.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {
    /**
     * Bound to the main looper, so posted Runnables run on the UI thread where toasts must be
     * created and shown.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static int len;
    private static String message;
    private static Toast toast = null;
    private static Toast imageToast = null;
    private static final Object synObj = new Object();

    public static void cancelImageToast() {
        if (imageToast != null) {
            imageToast.cancel();
        }
    }

    public static void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }
    }

    public static Toast makeText(Context context, String text, int duration) {
        return ToastUtil.getToast(context.getApplicationContext(), text, duration);
    }

    public static Toast makeText(Context context, int resource, int duration) {
        Context applicationContext = context.getApplicationContext();
        return makeText(applicationContext, context.getString(resource), duration);
    }

    public static void showMessage(Context context, String msg) {
        showMessage(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
    }

    public static void showMessageLong(Context context, String msg) {
        showMessage(context.getApplicationContext(), msg, Toast.LENGTH_LONG);
    }

    /**
     * Each call creates a new Toast and keeps it in the toast field, so cancelToast can dismiss
     * it.
     */
    public static void showMessage(final Context act, final String msg, final int len) {
        // Creating and showing both happen inside the posted Runnable, so the calling thread never
        // touches the Toast itself.
        handler.post(new Runnable() {
            public void run() {
                synchronized (ToastUtil.synObj) {
                    toast = ToastUtil.getToast(act, msg, len);
                    toast.show();
                }
            }
        });
    }

    private static Toast getToast(Context context, String text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
