/*
 * Saves the registration id from a successful register command in the app preferences under
 * MiPushID, so other code can read it later.
 */
package com.welnonor.secom.push.mi;

import android.content.Context;
import android.util.Log;

import com.welnonor.secom.utils.FileUtils;
import com.xiaomi.mipush.sdk.ErrorCode;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

/**
 * 小米推送广播接收器：注册成功后保存 regId，登录完成时由 AppService 上传
 */
public class MiPushMessageReceiver extends PushMessageReceiver {
    private static final String TAG = "MiPushMessageReceiver";

    /** 保存小米推送 regId 的配置项 **/
    public static final String MI_PUSH_ID = "MiPushID";

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        List<String> arguments = message.getCommandArguments();
        Log.d(TAG, "onReceiveRegisterResult() " + message.getCommand() + " " + message.getResultCode());
        // Other commands, failed results and an empty argument list leave any previously saved id
        // untouched. A new id overwrites the old one.
        if (MiPushClient.COMMAND_REGISTER.equals(message.getCommand())
                && message.getResultCode() == ErrorCode.SUCCESS
                && arguments != null && arguments.size() > 0) {
            // The first command argument is taken as the id.
            FileUtils.savePref(MI_PUSH_ID, arguments.get(0));
        }
    }
}
