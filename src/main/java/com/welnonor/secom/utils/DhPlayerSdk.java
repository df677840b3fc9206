/*
 * Wraps one port of the player library. initPlayer claims a free port, binds the SurfaceView, sets
 * live or file mode and opens a 2 MB stream buffer. startPlayer begins rendering, inputData feeds
 * stream bytes, and the pause, slow, reset and stop calls control playback. unInitPlayer closes
 * the stream and frees the port. While no port is held, each method does nothing, and inputData
 * returns 0.
 */
package com.welnonor.secom.utils;

import android.util.Log;
import android.view.SurfaceView;

import com.company.PlaySDK.IPlaySDK;

/**
 * 大华播放库封装：一个播放端口，接收DhNetSdk回放回调的码流并在SurfaceView上播放
 */
public class DhPlayerSdk {
    private static final String TAG = "DhPlayerSdk";
    // 码流缓冲区大小 2MB
    private static final int STREAM_BUFFER_SIZE = 2 * 1024 * 1024;
    // 码流打开方式：0实时流，1文件流
    private static final int STREAM_MODE_REAL = 0;
    private static final int STREAM_MODE_FILE = 1;

    /**
     * -1 means no port is held; every method checks this before calling the library.
     */
    private int mPort = -1;

    /**
     * 取一个空闲播放端口并打开码流
     *
     * @param realStream true:实时流 false:文件回放流
     * @param surfaceView 播放窗口
     */
    public void initPlayer(boolean realStream, SurfaceView surfaceView) {
        // Calling initPlayer again first releases the current port, so two ports are never held at
        // once.
        if (mPort >= 0) {
            unInitPlayer();
        }
        mPort = IPlaySDK.PLAYGetFreePort();
        IPlaySDK.InitSurface(mPort, surfaceView);
        IPlaySDK.PLAYSetStreamOpenMode(mPort, realStream ? STREAM_MODE_REAL : STREAM_MODE_FILE);
        // A failed open is only logged. The port stays held and is still released by unInitPlayer.
        if (IPlaySDK.PLAYOpenStream(mPort, null, 0, STREAM_BUFFER_SIZE) == 0) {
            Log.d(TAG, "PLAYOpenStream failed, port " + mPort);
        }
    }

    public void startPlayer(SurfaceView surfaceView) {
        if (mPort >= 0 && IPlaySDK.PLAYPlay(mPort, surfaceView) == 0) {
            Log.d(TAG, "PLAYPlay failed, port " + mPort);
        }
    }

    /**
     * 送入码流数据
     *
     * @return 1:成功 0:失败
     */
    public int inputData(byte[] data, int length) {
        if (mPort < 0) {
            return 0;
        }
        return IPlaySDK.PLAYInputData(mPort, data, length);
    }

    public void playBackPause(boolean pause) {
        if (mPort >= 0) {
            IPlaySDK.PLAYPause(mPort, pause ? 1 : 0);
        }
    }

    public void playBackSlow() {
        if (mPort >= 0) {
            IPlaySDK.PLAYSlow(mPort);
        }
    }

    /**
     * 清空播放缓冲，跳转后不再显示跳转前的画面
     */
    public void resetBuffer() {
        if (mPort >= 0) {
            IPlaySDK.PLAYResetBuffer(mPort);
        }
    }

    public void stopPlayer() {
        if (mPort >= 0) {
            IPlaySDK.PLAYStop(mPort);
        }
    }

    /**
     * 关闭码流并释放播放端口
     */
    public void unInitPlayer() {
        // This does not call PLAYStop; stopPlayer is a separate call. Resetting mPort to -1 makes
        // repeated calls harmless.
        if (mPort >= 0) {
            IPlaySDK.PLAYCloseStream(mPort);
            IPlaySDK.PLAYReleasePort(mPort);
            mPort = -1;
        }
    }
}
