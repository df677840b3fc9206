/*
 * Reads the active network from ConnectivityManager to report whether a connection exists and what
 * kind it is. A missing manager or no active network counts as disconnected.
 */
package com.welnonor.secom.utils;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welnonor.secom.App;

/**
 * 网络状态工具
 */
public class NetworkUtils {

    /**
     * 当前网络类型："wifi"、"mobile"、"ethernet"，无连接时为 "none"
     */
    public static String getNetworkState(Application app) {
        NetworkInfo info = getActiveNetworkInfo(app);
        // An active network that is not yet connected also reports "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            default:
                // Any other type returns the platform's own type name unchanged.
                return info.getTypeName();
        }
    }

    /**
     * 是否有可用的网络连接
     */
    public static boolean isNetConnected() {
        // Uses the App context instead of a passed one, so callers need no Context.
        NetworkInfo info = getActiveNetworkInfo(App.getAppContext());
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
