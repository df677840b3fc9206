package com.lyx.frame.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Stand-in for com.lyx.frame.permission.PermissionManager (not published). Minimal: only
 * checkPermission, which asks the framework whether the permission is granted.
 */
public class PermissionManager {
    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
