/*
 * Replacement for the permissions library com.hjq.permissions, which no registry serves. It
 * answers from what the system reports for each permission (Context.checkSelfPermission): all
 * granted, onGranted(all, true); some, onGranted(granted, false); none, onDenied(denied, false).
 */
package com.hjq.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class XXPermissions {
    private final Context context;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    /**
     * Unlike the real XXPermissions, which asks the user for missing permissions, this stub only
     * reads current grants, never prompts, and always passes never as false.
     */
    public void request(OnPermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            (isGranted(context, new String[]{permission}) ? granted : denied).add(permission);
        }
        if (granted.isEmpty()) {
            callback.onDenied(denied, false);
        } else {
            callback.onGranted(granted, denied.isEmpty());
        }
    }

    public static boolean isGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
