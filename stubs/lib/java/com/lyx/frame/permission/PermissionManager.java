// Stand-in for the private helper library com.lyx.frame (not served by any registry): asks the
// framework for runtime permissions and hands each result to its Permission. Written from how the
// app calls it.
package com.lyx.frame.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The host (an Activity or a Fragment) forwards onRequestPermissionsResult to
 * onPermissionsResult. Permissions already held are answered at once in apply.
 */
public class PermissionManager {

    private static final int REQUEST_CODE = 0x2f1;

    private Object mHost;
    private List<Permission> mPermissions = new ArrayList<>();
    private List<Permission> mPending = new ArrayList<>();

    /**
     * @param host the Activity or Fragment whose onRequestPermissionsResult receives the answer
     */
    public PermissionManager(Object host) {
        mHost = host;
    }

    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public PermissionManager addPermission(Permission permission) {
        mPermissions.add(permission);
        return this;
    }

    /**
     * @param context the host's context (an Activity, or a Fragment's getContext())
     */
    public void apply(Context context) {
        mPending.clear();
        List<Permission> granted = new ArrayList<>();
        for (Permission permission : mPermissions) {
            if (checkPermission(context, permission.getPermission())) {
                granted.add(permission);
            } else {
                mPending.add(permission);
            }
        }
        for (Permission permission : granted) {
            permission.onApplyResult(true);
        }
        if (mPending.isEmpty()) {
            return;
        }
        String[] names = new String[mPending.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = mPending.get(i).getPermission();
        }
        if (mHost instanceof android.support.v4.app.Fragment) {
            ((android.support.v4.app.Fragment) mHost).requestPermissions(names, REQUEST_CODE);
        } else if (mHost instanceof android.app.Fragment) {
            ((android.app.Fragment) mHost).requestPermissions(names, REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions((Activity) context, names, REQUEST_CODE);
        }
    }

    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || permissions == null || grantResults == null) {
            return;
        }
        List<Permission> pending = new ArrayList<>(mPending);
        mPending.clear();
        for (Permission permission : pending) {
            boolean grant = false;
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (permission.getPermission().equals(permissions[i])) {
                    grant = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    break;
                }
            }
            permission.onApplyResult(grant);
        }
    }

    public void release() {
        mPermissions.clear();
        mPending.clear();
        mHost = null;
    }
}
