/*
 * Receives the registration broadcast that carries the push token as bytes and turns it into a
 * string. It passes the token to each registered callback as an "action.updateToken" intent, with
 * an extra of the same name holding the token. The callbacks live in one static list shared by all
 * receiver instances, and every access locks on that list.
 */
package com.welnonor.secom.push.honor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * 华为推送广播接收器：把收到的 token 以 "action.updateToken" 转给已注册的回调
 */
public class HwPushReceiver extends BroadcastReceiver {
    private static final String TAG = "HwPushReceiver";

    /** 华为推送下发 token 的广播 **/
    public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_UPDATE_TOKEN = "action.updateToken";

    private static final List<IPushCallback> mCallbacks = new ArrayList<>();

    public interface IPushCallback {
        void onReceive(Intent intent);
    }

    public static void registerPushCallback(IPushCallback callback) {
        synchronized (mCallbacks) {
            // Registering the same callback twice is ignored, so each callback is notified once
            // per token.
            if (!mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }
    }

    public static void unRegisterPushCallback(IPushCallback callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_TOKEN.equals(intent.getAction())) {
            return;
        }
        String token = null;
        byte[] raw = intent.getByteArrayExtra("device_token");
        // A missing "device_token" extra ends the broadcast with no callback. An empty byte array
        // still gives an empty string, which is forwarded.
        if (raw != null) {
            token = new String(raw);
        }
        if (token == null) {
            return;
        }
        Intent update = new Intent(ACTION_UPDATE_TOKEN);
        Bundle extras = new Bundle();
        // The extra key is the action string itself, so readers fetch the token with
        // ACTION_UPDATE_TOKEN.
        extras.putString(ACTION_UPDATE_TOKEN, token);
        update.putExtras(extras);
        // Callbacks run on the receiver's thread while the list lock is held.
        synchronized (mCallbacks) {
            for (IPushCallback callback : mCallbacks) {
                callback.onReceive(update);
            }
        }
    }
}
