package com.videogo.openapi;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the EZVIZ SDK's player of one device channel (the native decoder and renderer are
 * not rebuilt: nothing is drawn on the surface). Each request is checked against the cloud held by
 * EZOpenSDK (token, device, channel, verify code of an encrypted device, the recording) and its
 * outcome is sent to the handler the app sets: 102 live play started, 103 live play failed, 113
 * talk started, 114 talk stopped, 115 talk failed, 205 playback started, 206 playback failed, 201
 * playback reached the end of the recording (a timer over the recording's length, paused and
 * moved by pause, resume and seek). A failure carries its reason as the message's obj.
 */
public class EZPlayer {

    private static final String TAG = "EZPlayer";

    static final int MSG_REALPLAY_SUCCESS = 102;
    static final int MSG_REALPLAY_FAIL = 103;
    static final int MSG_TALK_SUCCESS = 113;
    static final int MSG_TALK_STOP = 114;
    static final int MSG_TALK_FAIL = 115;
    static final int MSG_PLAYBACK_FINISH = 201;
    static final int MSG_PLAYBACK_SUCCESS = 205;
    static final int MSG_PLAYBACK_FAIL = 206;

    private final EZOpenSDK mSdk;
    private final String mDeviceSerial;
    private final int mChannelNo;

    private Handler mHandler;
    private SurfaceHolder mSurfaceHolder;
    private String mVerifyCode;

    private boolean mRealPlaying;
    private boolean mSoundOn;
    private boolean mTalking;
    private boolean mTalkSending;

    /** Playback: the recording's start and length, the offset reached and the wall time it was reached. */
    private boolean mPlayingBack;
    private boolean mPaused;
    private long mRecordStart;
    private long mRecordLength;
    private long mOffset;
    private long mOffsetWallTime;
    private Timer mEndTimer;

    EZPlayer(EZOpenSDK sdk, String deviceSerial, int channelNo) {
        mSdk = sdk;
        mDeviceSerial = deviceSerial;
        mChannelNo = channelNo;
    }

    public synchronized void setHandler(Handler handler) {
        mHandler = handler;
    }

    public synchronized void setSurfaceHold(SurfaceHolder holder) {
        mSurfaceHolder = holder;
    }

    public synchronized void setPlayVerifyCode(String verifyCode) {
        mVerifyCode = verifyCode;
    }

    public synchronized boolean startRealPlay() {
        try {
            checkStream();
        } catch (BaseException e) {
            send(MSG_REALPLAY_FAIL, e.getMessage());
            return false;
        }
        mRealPlaying = true;
        send(MSG_REALPLAY_SUCCESS, null);
        return true;
    }

    public synchronized boolean stopRealPlay() {
        boolean wasPlaying = mRealPlaying;
        mRealPlaying = false;
        mSoundOn = false;
        if (mTalking) {
            stopVoiceTalk();
        }
        return wasPlaying;
    }

    public boolean startPlayback(EZCloudRecordFile file) {
        return startPlayback("cloudRecords", "fileId", file.getFileId());
    }

    public boolean startPlayback(EZDeviceRecordFile file) {
        return startPlayback("cardRecords", "fileName", file.getFileName());
    }

    private synchronized boolean startPlayback(String kind, String key, String value) {
        stopPlayback();
        JSONObject record;
        try {
            checkStream();
            record = mSdk.findRecord(mDeviceSerial, mChannelNo, kind, key, value);
        } catch (BaseException e) {
            send(MSG_PLAYBACK_FAIL, e.getMessage());
            return false;
        }
        mRecordStart = EZOpenSDK.time(record, "startTime");
        mRecordLength = EZOpenSDK.time(record, "stopTime") - mRecordStart;
        mPlayingBack = true;
        mPaused = false;
        moveTo(0);
        send(MSG_PLAYBACK_SUCCESS, null);
        return true;
    }

    public synchronized boolean pausePlayback() {
        if (!mPlayingBack || mPaused) {
            return false;
        }
        mOffset = currentOffset();
        mPaused = true;
        cancelEndTimer();
        return true;
    }

    public synchronized boolean resumePlayback() {
        if (!mPlayingBack || !mPaused) {
            return false;
        }
        mPaused = false;
        moveTo(mOffset);
        return true;
    }

    public synchronized boolean seekPlayback(Calendar time) {
        if (!mPlayingBack) {
            return false;
        }
        long offset = Math.max(0, Math.min(time.getTimeInMillis() - mRecordStart, mRecordLength));
        if (mPaused) {
            mOffset = offset;
        } else {
            moveTo(offset);
        }
        return true;
    }

    public synchronized boolean stopPlayback() {
        boolean wasPlaying = mPlayingBack;
        mPlayingBack = false;
        mPaused = false;
        mSoundOn = false;
        cancelEndTimer();
        return wasPlaying;
    }

    /**
     * The time the picture shows: the recording's time during playback, now during live play,
     * null when nothing plays.
     */
    public synchronized Calendar getOSDTime() {
        if (!mPlayingBack && !mRealPlaying) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        if (mPlayingBack) {
            calendar.setTimeInMillis(mRecordStart + currentOffset());
        }
        return calendar;
    }

    public synchronized boolean openSound() {
        if (!mRealPlaying && !mPlayingBack) {
            return false;
        }
        mSoundOn = true;
        return true;
    }

    public synchronized boolean closeSound() {
        boolean wasOn = mSoundOn;
        mSoundOn = false;
        return wasOn;
    }

    public synchronized boolean startVoiceTalk() {
        try {
            if (!mRealPlaying) {
                throw new BaseException("talk needs live play", EZOpenSDK.ERROR_PARAMETER);
            }
            if (!mSdk.channel(mDeviceSerial, mChannelNo).optBoolean("talk")) {
                throw new BaseException("talk not supported by " + mDeviceSerial, EZOpenSDK.ERROR_NOT_SUPPORTED);
            }
        } catch (BaseException e) {
            send(MSG_TALK_FAIL, e.getMessage());
            return false;
        }
        mTalking = true;
        mTalkSending = false;
        send(MSG_TALK_SUCCESS, null);
        return true;
    }

    public synchronized boolean stopVoiceTalk() {
        if (!mTalking) {
            return false;
        }
        mTalking = false;
        mTalkSending = false;
        send(MSG_TALK_STOP, null);
        return true;
    }

    /**
     * Half-duplex talk: true lets the phone's voice go to the device.
     */
    public synchronized void setVoiceTalkStatus(boolean sending) {
        if (mTalking) {
            mTalkSending = sending;
            Log.d(TAG, mDeviceSerial + " talk " + (sending ? "sending" : "listening"));
        }
    }

    /**
     * A frame of the picture's size for the channel's video level (a plain grey one: nothing is
     * decoded), null when nothing plays.
     */
    public synchronized Bitmap capturePicture() {
        if (!mRealPlaying && !mPlayingBack) {
            return null;
        }
        boolean hd = mSdk.videoLevel(mDeviceSerial, mChannelNo) >= 2;
        Bitmap bitmap = Bitmap.createBitmap(hd ? 1280 : 640, hd ? 720 : 360, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        return bitmap;
    }

    public synchronized void release() {
        stopRealPlay();
        stopPlayback();
        mHandler = null;
        mSurfaceHolder = null;
    }

    /**
     * The channel must be reachable, and an encrypted device needs its verify code.
     */
    private void checkStream() throws BaseException {
        mSdk.channel(mDeviceSerial, mChannelNo);
        String code = mSdk.verifyCode(mDeviceSerial);
        if (!code.isEmpty() && !code.equals(mVerifyCode)) {
            throw new BaseException("verify code of " + mDeviceSerial + " wrong", EZOpenSDK.ERROR_PARAMETER);
        }
    }

    private long currentOffset() {
        if (mPaused) {
            return mOffset;
        }
        return Math.min(mRecordLength, mOffset + System.currentTimeMillis() - mOffsetWallTime);
    }

    /**
     * Plays on from offset, and sets the timer for the end of the recording.
     */
    private void moveTo(long offset) {
        mOffset = offset;
        mOffsetWallTime = System.currentTimeMillis();
        cancelEndTimer();
        final Timer timer = new Timer(TAG + "-" + mDeviceSerial, true);
        mEndTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (EZPlayer.this) {
                    if (mEndTimer != timer) {
                        return;
                    }
                    mEndTimer = null;
                    mPlayingBack = false;
                    mSoundOn = false;
                    send(MSG_PLAYBACK_FINISH, null);
                }
                timer.cancel();
            }
        }, Math.max(0, mRecordLength - offset));
    }

    private void cancelEndTimer() {
        if (mEndTimer != null) {
            mEndTimer.cancel();
            mEndTimer = null;
        }
    }

    private void send(int what, Object obj) {
        Log.d(TAG, mDeviceSerial + "/" + mChannelNo + " message " + what + (obj == null ? "" : " " + obj));
        if (mHandler != null) {
            Message message = mHandler.obtainMessage(what, obj);
            mHandler.sendMessage(message);
        }
    }
}
