/*
 * Stand-in for the host runtime's JavaScript callback (io.dcloud.feature.uniapp), which no
 * registry serves: the host implements it for each call.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Answers the call; the callback is spent. */
    void invoke(Object data);

    /** Answers the call and keeps the callback for further answers. */
    void invokeAndKeepAlive(Object data);
}
