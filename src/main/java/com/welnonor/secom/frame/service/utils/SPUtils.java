/*
 * Static helpers that read and write single string or int values in one private preferences file
 * used by the service layer.
 */
package com.welnonor.secom.frame.service.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 服务层的偏好设置（SharedPreferences "things_pref"）。未保存过的字符串读作 ""，整数读作 0。
 */
public class SPUtils {
    private static final String PREF_NAME = "things_pref";

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void savePref(Context context, String key, String value) {
        // apply writes to disk in the background, but a read made right afterwards already sees
        // the new value.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String getPref(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    public static void saveIntPref(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static int getIntPref(Context context, String key) {
        return getPreferences(context).getInt(key, 0);
    }
}
