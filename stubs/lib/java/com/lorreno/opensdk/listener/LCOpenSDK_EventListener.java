package com.lorreno.opensdk.listener;

import com.lorreno.common.play.IPlayListener;

/**
 * Stand-in for the LeChange SDK's play window listener: every event does nothing, a screen
 * overrides the ones it wants. LCOpenSDK_PlayWindow hands it the events through
 * com.lorreno.common.play.PlayListenerAdapter.
 */
public class LCOpenSDK_EventListener implements IPlayListener {

    @Override
    public void onPlayerResult(int index, String code, int resultSource) {
    }

    @Override
    public void onResolutionChanged(int index, int width, int height) {
    }

    @Override
    public void onFrameLost(int index) {
    }

    @Override
    public void onPlayBegan(int index) {
    }

    @Override
    public void onRecordStop(int index, int error) {
    }

    @Override
    public void onReceiveData(int index, int type) {
    }

    @Override
    public void onStreamCallback(int index, byte[] buffer, int length) {
    }

    @Override
    public void onPlayFinished(int index) {
    }

    @Override
    public void onFileTime(int index, long curTime, long totalTime) {
    }

    @Override
    public void onPlayerTime(int index, long curTime) {
    }

    @Override
    public void onNetworkDisconnected(int index) {
    }

    @Override
    public void onBadFile(int index) {
    }
}
