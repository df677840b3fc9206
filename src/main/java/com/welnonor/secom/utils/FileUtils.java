/*
 * Reads and writes single values in one private preferences file through the application context,
 * so callers need no Context of their own.
 */
package com.welnonor.secom.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.welnonor.secom.App;

/**
 * 应用的偏好设置存储（SharedPreferences "secom_pref"），以 App 的上下文读写。
 * 未保存过的键：字符串读作 ""，整数读作 0，布尔读作 false。
 */
public class FileUtils {
    private static final String PREF_NAME = "secom_pref";

    private static SharedPreferences getPreferences() {
        return App.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void savePref(String key, String value) {
        // apply writes to disk in the background, but a getPref right after already sees the new
        // value in memory.
        getPreferences().edit().putString(key, value).apply();
    }

    public static String getPref(String key) {
        // A missing key cannot be told apart from a saved empty string.
        return getPreferences().getString(key, "");
    }

    public static void saveIntPref(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static int getIntPref(String key) {
        return getPreferences().getInt(key, 0);
    }

    public static void saveBooleanPref(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static boolean getBooleanPref(String key) {
        return getPreferences().getBoolean(key, false);
    }
}
