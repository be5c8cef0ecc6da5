/*
 * Replacement for the permissions library com.hjq.permissions, which no registry serves: the
 * answer to a permission request.
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** Some or all were granted; all tells which. */
    void onGranted(List<String> permissions, boolean all);

    /** None was granted. */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
