// Stand-in for the private helper library com.lyx.frame (not served by any registry): one
// runtime permission to ask for, with its result callback. Written from how the app calls it.
package com.lyx.frame.permission;

public abstract class Permission {

    /**
     * @return the permission name, e.g. android.permission.CAMERA
     */
    public abstract String getPermission();

    /**
     * @param grantResult whether the permission is held
     */
    public abstract void onApplyResult(boolean grantResult);
}
