/*
 * Reads screen size and density from the system display metrics, so no Context is needed, and
 * converts dp to pixels.
 */
package com.welnonor.secom.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * 屏幕尺寸工具类：屏幕宽高（px）、dp 转 px
 */
public class DpiUtils {

    public static int getWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * dp 转 px，四舍五入
     */
    public static int dipTopx(int dp) {
        // For example, 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, which the cast turns into 28
        // px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int getStatusBarHeight(Context context) {
        return WindowUtils.getStatusBarHeight(context);
    }
}
