package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.UUID;

/**
 * Stand-in for Xiaomi push (not here): registration is answered as the push service answers it,
 * later on the main looper, with the register command's result and a new registration id, sent to
 * the app's receiver of "com.xiaomi.mipush.RECEIVE_MESSAGE" (its PushMessageReceiver subclass).
 */
public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String KEY_COMMAND = "key_command";
    private static String mAppId;

    public static void registerPush(final Context context, String appId, String appKey) {
        mAppId = appId;
        Log.d("MiPushClient", "registerPush " + appId);
        final String regId = UUID.randomUUID().toString();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(new Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName())
                        .putExtra(KEY_COMMAND, new MiPushCommandMessage(COMMAND_REGISTER, ErrorCode.SUCCESS,
                                Collections.singletonList(regId))));
            }
        });
    }

    public static String getRegisteredAppId() {
        return mAppId;
    }
}
