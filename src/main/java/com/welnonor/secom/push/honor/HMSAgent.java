/*
 * Checks once whether the push service package is installed and, on request, asks that service for
 * a push token by broadcast. init must run first, because it stores the Application and the
 * availability flag that Push.getToken reads; without it getToken reports AGENT_NOT_INIT. A result
 * of AGENT_SUCCESS from getToken only means the request broadcast was sent. The token itself
 * arrives separately through HwPushReceiver.
 */
package com.welnonor.secom.push.honor;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.welnonor.secom.push.honor.push.handler.GetTokenHandler;

/**
 * 华为推送代理。HMS 推送服务（com.huawei.hwid）不在本机时，init 记下不可用，getToken 以错误码结束，
 * 不会收到 token。
 */
public class HMSAgent {
    private static final String TAG = "HMSAgent";

    /** HMS 服务的包名 **/
    private static final String HMS_PACKAGE = "com.huawei.hwid";

    /** 成功 **/
    public static final int AGENT_SUCCESS = 0;
    /** HMS 服务不可用 **/
    public static final int AGENT_HMS_UNAVAILABLE = -1005;
    /** 未初始化 **/
    public static final int AGENT_NOT_INIT = -1000;

    private static Application mApp;
    private static boolean mHmsAvailable;

    public static boolean init(Application app) {
        mApp = app;
        // Checked only here, so if the package is installed later, getToken keeps reporting
        // AGENT_HMS_UNAVAILABLE until init runs again.
        mHmsAvailable = isHmsInstalled(app);
        Log.d(TAG, "init: HMS available = " + mHmsAvailable);
        return mHmsAvailable;
    }

    private static boolean isHmsInstalled(Application app) {
        try {
            // Any installed version counts; getPackageInfo throws NameNotFoundException when the
            // package is absent.
            app.getPackageManager().getPackageInfo(HMS_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static class Push {
        /**
         * 申请 token。结果码通过 handler 返回；成功时 token 由 HwPushReceiver 以 "action.updateToken" 广播送达。
         */
        public static void getToken(GetTokenHandler handler) {
            int result;
            if (mApp == null) {
                result = AGENT_NOT_INIT;
            } else if (!mHmsAvailable) {
                result = AGENT_HMS_UNAVAILABLE;
            } else {
                Intent intent = new Intent("com.huawei.android.push.intent.REGISTRATION");
                intent.setPackage(HMS_PACKAGE);
                intent.putExtra("package_name", mApp.getPackageName());
                mApp.sendBroadcast(intent);
                result = AGENT_SUCCESS;
            }
            // A null handler is allowed, and the broadcast has already been sent by this point.
            if (handler != null) {
                handler.onResult(result);
            }
        }
    }
}
