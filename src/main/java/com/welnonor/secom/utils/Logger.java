/*
 * Keeps the usual logging call shape, static or per instance, but every method body is empty, so
 * nothing is written. The constructor only stores the tag with the "===>>>" prefix, plus the
 * priority.
 */
package com.welnonor.secom.utils;

/**
 * 打印日志类，不输出日志
 */
public class Logger {
    private static final String prefix = "===>>>";

    private final String mTag;
    private final int mPriority;

    public static void v(String tag, Object msg) {
    }

    public static void d(String tag, Object msg) {
    }

    public static void i(String tag, Object msg) {
    }

    public static void w(String tag, Object msg) {
    }

    public static void e(String tag, Object msg) {
    }

    public Logger(String tag, int priority) {
        mTag = prefix + tag;
        mPriority = priority;
    }

    public void v(Object msg) {
    }

    public void d(Object msg) {
    }

    public void i(Object msg) {
    }

    public void w(Object msg) {
    }

    public void e(Object msg) {
    }
}
