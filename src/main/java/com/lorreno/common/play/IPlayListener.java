package com.lorreno.common.play;

/**
 * Player events, each tagged with the id of the player that raised it. PlayListenerAdapter
 * forwards every event of one player to one listener.
 */
public interface IPlayListener {

    void onPlayerResult(int index, String code, int resultSource);

    void onResolutionChanged(int index, int width, int height);

    void onFrameLost(int index);

    void onPlayBegan(int index);

    void onRecordStop(int index, int error);

    void onReceiveData(int index, int type);

    void onStreamCallback(int index, byte[] buffer, int length);

    void onPlayFinished(int index);

    void onFileTime(int index, long curTime, long totalTime);

    void onPlayerTime(int index, long curTime);

    void onNetworkDisconnected(int index);

    void onBadFile(int index);
}
