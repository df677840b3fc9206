/*
 * Runs callbacks once after a delay or repeatedly at a fixed period using RxJava. Ticks are
 * delivered on the Android main thread, or on a scheduler the caller supplies. Two static handles
 * are shared by every caller. mDisposable points at the most recent subscription of any kind, and
 * cancel() disposes only that one. mIntervalDisposable makes each new interval stop the previous
 * interval. So if a timer starts after an interval, it takes over mDisposable, and cancel() then
 * stops the timer while the interval keeps running.
 */
package com.welnonor.secom.utils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * Describe: 定时器工具类
 */

public class RxTimerUtils {

    /**
     * Set by every method here in onSubscribe, so it always refers to the subscription started
     * last.
     */
    private static Disposable mDisposable;

    /**
     * Holds the most recently subscribed interval, so a new interval call stops the previous one.
     */
    private static Disposable mIntervalDisposable;

    /**
     * milliseconds毫秒后执行next操作
     *
     * @param milliseconds
     * @param next
     */
    public static void timer(long milliseconds, final IRxNext next) {
        // Observable.timer emits a single 0L after the delay and then completes. observeOn moves
        // that emission to the main thread, so next runs there.
        Observable.timer(milliseconds, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            // Remembers this subscription so that finishing clears the shared handle only if
            // nothing newer has replaced it. Without the check, a finished timer would dispose an
            // interval started after it.
            private Disposable mOwn;

            @Override
            public void onSubscribe(Disposable d) {
                mOwn = d;
                mDisposable = d;
            }

            @Override
            public void onNext(Long aLong) {
                if (null != next) {
                    next.doNext(aLong);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (mDisposable == mOwn) {
                    cancel();
                }
            }

            @Override
            public void onComplete() {
                // Runs right after the single emission. cancel() disposes this same subscription,
                // leaving mDisposable non-null but disposed.
                if (mDisposable == mOwn) {
                    cancel();
                }
            }
        });
    }

    /**
     * 每隔milliseconds秒执行next操作（单位为秒）
     *
     * @param milliseconds
     * @param next
     */
    public static void interval(long milliseconds, final IRxNext next) {
        // The unit is SECONDS despite the parameter name: interval(3, next) fires every 3 seconds,
        // first after 3 seconds, with counts 0, 1, 2 and so on.
        Observable.interval(milliseconds, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Stops the earlier interval so only one runs. This handle is shared with the
                // scheduler overload, so calling either one replaces the other.
                if (mIntervalDisposable != null) {
                    mIntervalDisposable.dispose();
                }
                mIntervalDisposable = d;
                mDisposable = d;
            }

            @Override
            public void onNext(Long aLong) {
                if (null != next) {
                    next.doNext(aLong);
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * This overload uses MILLISECONDS and the caller's scheduler: interval(scheduler, 500, next)
     * fires every 500 ms on that scheduler.
     */
    public static void interval(Scheduler scheduler, long milliseconds, final IRxNext next){
        Observable.interval(milliseconds, TimeUnit.MILLISECONDS).observeOn(scheduler).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                if (mIntervalDisposable != null) {
                    mIntervalDisposable.dispose();
                }
                mIntervalDisposable = d;
                mDisposable = d;
            }

            @Override
            public void onNext(Long aLong) {
                if (null != next) {
                    next.doNext(aLong);
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * 取消订阅
     */
    public static void cancel() {

        // A second call does nothing because the handle is already disposed. Subscriptions that
        // have since been replaced in mDisposable are not reached.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
    }

    /**
     * number is the tick count: always 0 for timer, and 0, 1, 2 and so on for interval.
     */
    public interface IRxNext {
        void doNext(long number);
    }

}
