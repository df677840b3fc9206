package com.lorreno.opensdk.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.lorreno.common.play.PlayListenerAdapter;
import com.lorreno.opensdk.api.LCOpenSDK_Api;
import com.lorreno.opensdk.listener.LCOpenSDK_EventListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the LeChange SDK's play window (the native decoder and renderer are not rebuilt:
 * the window is a plain SurfaceView). Playing a recording checks the token and the recording
 * against the cloud held by LCOpenSDK_Api, then runs a clock of one tick a second over the
 * recording's length: onPlayBegan, onPlayerTime (the recording's time in seconds) each tick,
 * onPlayFinished at the end. Live video (playRtspReal) checks the token and the device the same
 * way and ticks the wall clock until stopRtspReal; snapShot writes a plain grey frame (nothing is
 * decoded). A refused request is reported by onPlayerResult with the error code
 * and result source 99 (the open API). Events go out through
 * com.lorreno.common.play.PlayListenerAdapter, from the window's own thread.
 */
public class LCOpenSDK_PlayWindow {

    private static final String TAG = "LCOpenSDK_PlayWindow";

    /**
     * Result source of errors raised by the open API (token, device, recording).
     */
    private static final int SOURCE_OPEN_API = 99;

    private static final String KIND_CLOUD = "cloudRecords";
    private static final String KIND_LOCAL = "localRecords";
    private static final String KIND_REAL = "real";

    private int mIndex;
    private PlayListenerAdapter mListenerAdapter = new PlayListenerAdapter(0);
    private LCOpenSDK_EventListener mListener;
    private ViewGroup mParent;
    private SurfaceView mSurfaceView;
    private int mStreamCallback;

    private ScheduledExecutorService mClock;
    private String mPlayingKind;
    private long mRecordStartSeconds;
    private long mLengthSeconds;
    private long mPositionSeconds;
    private boolean mPaused;
    private boolean mAudioOn;

    public void initPlayWindow(Context context, ViewGroup parent, int index) {
        mIndex = index;
        mListenerAdapter = new PlayListenerAdapter(index);
        mListenerAdapter.setPlayListener(mListener);
        mParent = parent;
        mSurfaceView = new SurfaceView(context);
        parent.addView(mSurfaceView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void uninitPlayWindow() {
        stopClock();
        if (mParent != null && mSurfaceView != null) {
            mParent.removeView(mSurfaceView);
        }
        mSurfaceView = null;
        mParent = null;
    }

    public void setWindowListener(LCOpenSDK_EventListener listener) {
        mListener = listener;
        mListenerAdapter.setPlayListener(listener);
    }

    public void setStreamCallback(int enable) {
        mStreamCallback = enable;
    }

    /**
     * Plays the cloud recording recordId of deviceId from offsetTime seconds on.
     */
    public int playCloud(String token, String deviceId, String encryptKey, String recordId,
                         int offsetTime, int timeout) {
        Log.d(TAG, "playCloud " + deviceId + " " + recordId + " offset=" + offsetTime);
        return play(token, deviceId, KIND_CLOUD, "recordId", recordId, offsetTime);
    }

    /**
     * Plays the card recording whose path on the device is fileName.
     */
    public int playRtspPlaybackByFileName(String token, String deviceId, String encryptKey, String fileName) {
        Log.d(TAG, "playRtspPlaybackByFileName " + deviceId + " " + fileName);
        return play(token, deviceId, KIND_LOCAL, "recordPath", fileName, 0);
    }

    /**
     * Plays the live video of channelId of deviceId (bateMode: the stream's definition).
     */
    public synchronized int playRtspReal(String token, String deviceId, String encryptKey, int channelId,
                                         int bateMode) {
        Log.d(TAG, "playRtspReal " + deviceId + " channel " + channelId + " mode " + bateMode);
        stopClock();
        String refused;
        try {
            refused = LCOpenSDK_Api.checkDevice(token, deviceId);
        } catch (JSONException e) {
            refused = "-1";
        }
        if (refused != null) {
            Log.d(TAG, "refused " + refused);
            mListenerAdapter.onPlayerResult(refused, SOURCE_OPEN_API);
            return -1;
        }
        startClock(KIND_REAL, System.currentTimeMillis() / 1000, Long.MAX_VALUE, 0);
        return 0;
    }

    public int stopRtspReal() {
        return stop(KIND_REAL);
    }

    /**
     * Writes the frame on show (a plain grey picture) to filePath as JPEG; -1 when nothing plays.
     */
    public synchronized int snapShot(String filePath) {
        if (mPlayingKind == null) {
            return -1;
        }
        Bitmap bitmap = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        try (OutputStream out = new FileOutputStream(filePath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return 0;
        } catch (IOException e) {
            Log.d(TAG, "snapShot " + filePath + ": " + e);
            return -1;
        } finally {
            bitmap.recycle();
        }
    }

    public int stopCloud() {
        return stop(KIND_CLOUD);
    }

    public int stopRtspPlayback() {
        return stop(KIND_LOCAL);
    }

    public synchronized int pause() {
        mPaused = true;
        return 0;
    }

    public synchronized int resume() {
        mPaused = false;
        return 0;
    }

    /**
     * Moves to the given second of the recording.
     */
    public synchronized int seek(long seconds) {
        if (mPlayingKind == null) {
            return -1;
        }
        mPositionSeconds = Math.max(0, Math.min(seconds, mLengthSeconds));
        return 0;
    }

    public synchronized int playAudio() {
        if (mPlayingKind == null) {
            return 0;
        }
        mAudioOn = true;
        return 1;
    }

    public synchronized int stopAudio() {
        boolean wasOn = mAudioOn;
        mAudioOn = false;
        return wasOn ? 1 : 0;
    }

    private synchronized int play(String token, String deviceId, String kind, String key, String value,
                                  int offsetSeconds) {
        stopClock();
        JSONObject record;
        String refused;
        try {
            refused = LCOpenSDK_Api.checkDevice(token, deviceId);
            record = refused == null ? LCOpenSDK_Api.findRecord(deviceId, kind, key, value) : null;
            if (refused == null && record == null) {
                refused = "-1";
            }
            if (refused != null) {
                Log.d(TAG, "refused " + refused);
                mListenerAdapter.onPlayerResult(refused, SOURCE_OPEN_API);
                return -1;
            }
            long start = LCOpenSDK_Api.parseTime(record.getString("beginTime"));
            long end = LCOpenSDK_Api.parseTime(record.getString("endTime"));
            startClock(kind, start / 1000, (end - start) / 1000, offsetSeconds);
        } catch (JSONException | ParseException e) {
            mListenerAdapter.onPlayerResult("-1", SOURCE_OPEN_API);
            return -1;
        }
        return 0;
    }

    private synchronized void startClock(String kind, long startSeconds, long lengthSeconds, long offsetSeconds) {
        mRecordStartSeconds = startSeconds;
        mLengthSeconds = lengthSeconds;
        mPlayingKind = kind;
        mPaused = false;
        mPositionSeconds = Math.max(0, Math.min(offsetSeconds, mLengthSeconds));
        mClock = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, TAG + "-" + mIndex);
                thread.setDaemon(true);
                return thread;
            }
        });
        final ScheduledExecutorService clock = mClock;
        clock.execute(new Runnable() {
            @Override
            public void run() {
                mListenerAdapter.onPlayBegan();
            }
        });
        clock.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                tick(clock);
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    private void tick(ScheduledExecutorService clock) {
        long time;
        synchronized (this) {
            if (clock != mClock || mPaused) {
                return;
            }
            if (mPositionSeconds > mLengthSeconds) {
                mPlayingKind = null;
                mAudioOn = false;
                mClock = null;
                clock.shutdown();
                time = -1;
            } else {
                time = mRecordStartSeconds + mPositionSeconds;
                mPositionSeconds++;
            }
        }
        if (time < 0) {
            mListenerAdapter.onPlayFinished();
        } else {
            mListenerAdapter.onPlayerTime(time);
        }
    }

    private synchronized int stop(String kind) {
        if (!kind.equals(mPlayingKind)) {
            return -1;
        }
        stopClock();
        return 0;
    }

    private synchronized void stopClock() {
        if (mClock != null) {
            mClock.shutdownNow();
            mClock = null;
        }
        mPlayingKind = null;
        mAudioOn = false;
    }
}
