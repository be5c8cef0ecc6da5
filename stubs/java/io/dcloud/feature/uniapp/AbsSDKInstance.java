/*
 * Stand-in for the host runtime's SDK instance (io.dcloud.feature.uniapp), which no registry
 * serves: the host hands one to every module; it gives the host's context and takes global events.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public abstract class AbsSDKInstance {
    private final Context context;

    protected AbsSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Sends the event with its parameters to the JavaScript side. */
    public abstract void fireGlobalEventCallback(String eventName, Map<String, Object> params);
}
