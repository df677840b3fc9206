package com.welnonor.secom.frame.network;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 说明：网络请求队列。GsonRequest 在这里的线程池中发送，结果回到主线程。
 * 系统属性 nohttp.base 给出时，请求地址的协议、主机和端口换成它（见 resolve）。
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

    /**
     * The address a request really goes to: unchanged, or with its scheme, host and port replaced
     * by the system property "nohttp.base" (for example http://127.0.0.1:18600), as runs on this
     * machine set it to reach the loopback stand-in server.
     */
    static String resolve(String url) {
        String base = System.getProperty("nohttp.base");
        if (base == null || base.isEmpty() || url == null) {
            return url;
        }
        int scheme = url.indexOf("://");
        if (scheme < 0) {
            return url;
        }
        int path = url.indexOf('/', scheme + 3);
        return base + (path < 0 ? "" : url.substring(path));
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
