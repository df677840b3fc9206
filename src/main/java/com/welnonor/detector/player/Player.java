/*
 * Declares what the player offers the app: a window to draw in, server and token settings with
 * extra parameters, listeners, and several ways to start playback. It also covers playback
 * control, cache and alarm queries, screenshots, local recording, listening, talking, and cache
 * size and cleanup.
 */
package com.welnonor.detector.player;

import android.content.Context;
import android.widget.FrameLayout;

import com.welnonor.detector.entity.Index;
import com.welnonor.detector.entity.Node;
import com.welnonor.detector.listener.CaptureListener;
import com.welnonor.detector.listener.OnCleanListener;
import com.welnonor.detector.listener.OnPlayListener;
import com.welnonor.detector.listener.OnSpeedListener;
import com.welnonor.detector.listener.OnTalkerListener;
import com.welnonor.detector.view.ISeekBar;

import java.util.List;

/**
 * 播放器接口：实时流、报警回看、录像文件、本地录像的播放，以及截图、本地录像、监听和对讲。
 */
public interface Player {

    void setPlayWindow(FrameLayout playWindow);

    void setToken(String token);

    void setServer(String server);

    void setTid(String tid);

    void addParam(String key, String value);

    void setOnPlayListener(OnPlayListener onPlayListener);

    void setOnSpeedListener(OnSpeedListener onSpeedListener);

    void setOnTalkerListener(OnTalkerListener onTalkerListener);

    void enableCapture(boolean enable);

    void play(String streamId);

    void play(String streamId, long alarmTimestamp, int startTime, int duration);

    void playFile(String streamId, long alarmTimestamp, int startTime, int duration);

    void playFile(String downloadCode);

    void playRecord(String filePath);

    void pause();

    void resume();

    void seekTo(int position);

    void previous();

    void next();

    void restoration();

    void cyclePlayKeyFrame();

    void stop();

    void release();

    /**
     * Entries are Node objects, either media blocks located in the cache file or picture entries
     * with their alarm position and count.
     */
    List<Node> getNodeList();

    List<Index> getAlarmIndexList();

    void markAlarm(ISeekBar seekBar);

    /**
     * The result comes back through the CaptureListener rather than a return value.
     */
    void capture(String filePath, CaptureListener captureListener);

    void startRecord(String deviceId);

    void stopRecord();

    void openListen();

    void closeListen();

    void openTalk();

    void closeTalk();

    void openIntercomTalk();

    void closeIntercomTalk();

    String getCacheTotalSize(Context context);

    void clean(Context context, OnCleanListener onCleanListener);
}
