package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Xiaomi push's receiver base class (not here): hands a register command's result,
 * delivered by the stand-in's push service (MiPushClient), on to onReceiveRegisterResult, the
 * callback the app overrides.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Object message = intent.getSerializableExtra(MiPushClient.KEY_COMMAND);
        if (message instanceof MiPushCommandMessage
                && MiPushClient.COMMAND_REGISTER.equals(((MiPushCommandMessage) message).getCommand())) {
            onReceiveRegisterResult(context, (MiPushCommandMessage) message);
        }
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
