/*
 * Returns system bar heights in pixels from the platform's own dimen resource or, when the
 * platform defines none, from a fixed dp value scaled by screen density.
 */
package com.welnonor.secom.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * 窗口工具类：状态栏、导航栏高度
 */
public class WindowUtils {

    /**
     * 状态栏高度（px），取系统的 status_bar_height，没有时按 24dp 计算
     */
    public static int getStatusBarHeight(Context context) {
        return systemDimension(context, "status_bar_height", 24);
    }

    /**
     * 导航栏高度（px），取系统的 navigation_bar_height，没有时按 48dp 计算
     */
    public static int getNavigationHeight(Context context) {
        return systemDimension(context, "navigation_bar_height", 48);
    }

    private static int systemDimension(Context context, String name, int defaultDp) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 when no such resource exists.
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        // Adding 0.5 rounds to nearest: 24 dp at density 1.33 is 31.92, plus 0.5 is 32.42, cast to
        // 32.
        return (int) (defaultDp * resources.getDisplayMetrics().density + 0.5f);
    }
}
