package com.lyx.curl.crash;

import android.content.Context;
import android.util.Log;

import com.lyx.curl.network.HttpsRequest;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for com.lyx.curl.crash.CrashHandler (not published): installs itself as the default
 * uncaught-exception handler, posts the stack trace to the crash address through HttpsRequest,
 * logs the tip text, then hands the exception on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static CrashHandler mInstance;

    private Context mContext;
    private String mTip;
    private String mUrl;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    /**
     * Set while this thread's exception is being handled: a handler installed after this one (the
     * AMap location SDK installs one) may hand the exception back here.
     */
    private final ThreadLocal<Boolean> mHandling = new ThreadLocal<>();

    public static synchronized CrashHandler getInstance() {
        if (mInstance == null) {
            mInstance = new CrashHandler();
        }
        return mInstance;
    }

    public void init(Context context, String tip, String url) {
        mContext = context;
        mTip = tip;
        mUrl = url;
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (mHandling.get() != null) {
            return;
        }
        mHandling.set(Boolean.TRUE);
        try {
            report(thread, ex);
        } finally {
            mHandling.remove();
        }
    }

    private void report(Thread thread, Throwable ex) {
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        Log.e(TAG, mTip + "\n" + writer);
        if (mUrl != null) {
            new HttpsRequest<Object>(mUrl).addBody(writer.toString()).post();
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
