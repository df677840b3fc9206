package com.welnonor.secom.frame.network;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 说明：网络请求队列。GsonRequest 在这里的线程池中发送，结果回到主线程。
 */
public class MyNoHttp {
    /** 同时进行的请求数 **/
    private static final int THREAD_POOL_SIZE = 3;

    private static Application mApp;
    private static ExecutorService mExecutor;
    private static Handler mHandler;
    private static final AtomicInteger mRequestId = new AtomicInteger();

    public static void initialize(Application app) {
        mApp = app;
        if (mExecutor == null) {
            mExecutor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        }
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static Application getApp() {
        return mApp;
    }

    static int nextRequestId() {
        return mRequestId.incrementAndGet();
    }

    static void execute(Runnable task) {
        if (mExecutor == null) {
            mExecutor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        }
        mExecutor.execute(task);
    }

    static void post(Runnable task) {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        mHandler.post(task);
    }
}
