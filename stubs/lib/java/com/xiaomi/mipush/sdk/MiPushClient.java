package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Xiaomi push (not here): registration is only recorded, no token ever arrives.
 */
public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    private static String mAppId;

    public static void registerPush(Context context, String appId, String appKey) {
        mAppId = appId;
        Log.d("MiPushClient", "registerPush " + appId);
    }

    public static String getRegisteredAppId() {
        return mAppId;
    }
}
