/*
 * Provides one lazily created, process-wide executor for long-running player work. getInstance
 * uses double-checked locking on a volatile field, so only one pool is built. A SynchronousQueue
 * holds no tasks, so execute hands each task to an idle thread or starts a new one at once.
 */
package com.welnonor.detector.manager;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 播放器的线程池。拉流、解析、音频播放等任务会长时间占用线程，所以没有空闲线程时新建线程，
 * 不排队等待。
 */
public class ThreadPoolManager {

    private static final String TAG = "ThreadPoolManager";
    private static final int KEEP_ALIVE_SECONDS = 60;

    private static volatile ThreadPoolManager sInstance;
    private ThreadPoolExecutor mExecutor;

    public static ThreadPoolManager getInstance() {
        if (sInstance == null) {
            synchronized (ThreadPoolManager.class) {
                if (sInstance == null) {
                    sInstance = new ThreadPoolManager();
                }
            }
        }
        return sInstance;
    }

    private ThreadPoolManager() {
        int corePoolSize = Runtime.getRuntime().availableProcessors() + 1;
        // The core is the CPU count plus one. Core threads stay alive because core timeout is not
        // enabled; threads above the core end after 60 idle seconds.
        mExecutor = new ThreadPoolExecutor(corePoolSize, Integer.MAX_VALUE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable runnable) {
                // Threads are named det-pool-1, det-pool-2 and so on, and they are daemons, so
                // they don't keep the process alive.
                Thread thread = new Thread(runnable, "det-pool-" + mCount.getAndIncrement());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public void execute(Runnable runnable) {
        if (runnable != null) {
            mExecutor.execute(runnable);
        }
    }
}
