/*
 * Stand-in for the Dahua play SDK (com.company.PlaySDK.IPlaySDK, a native decoder and renderer on a
 * phone): only the members the app calls. It keeps the state of each play port (stream open,
 * playing, paused, sound shared, volume) and takes the data fed to it; it decodes nothing, so no
 * picture or sound comes out and a snapshot fails. Returns are 1 for success and 0 for failure.
 */
package com.company.PlaySDK;

import android.view.SurfaceView;

import java.util.HashMap;
import java.util.Map;

public class IPlaySDK {
    // Ports the app uses for talk audio; PLAYGetFreePort never hands them out.
    private static final int TALK_PORT_FIRST = 99;
    private static final int TALK_PORT_LAST = 100;
    private static final int MAX_VOLUME = 0xffff;

    private static final Map<Integer, Port> sPorts = new HashMap<>();
    private static IPlaySDKCallBack.pCallFunction sAudioRecord;

    private static class Port {
        boolean mOpen;
        boolean mPlaying;
        boolean mPaused;
        boolean mSoundShare;
        boolean mFileMode;
        int mSpeedLevel;
        int mVolume = MAX_VOLUME / 2;
        long mBufferedBytes;
    }

    private static Port port(int nPort) {
        Port port = sPorts.get(nPort);
        if (port == null) {
            port = new Port();
            sPorts.put(nPort, port);
        }
        return port;
    }

    /** Reserves and returns a port that no stream uses. */
    public static synchronized int PLAYGetFreePort() {
        int nPort = 0;
        while (sPorts.containsKey(nPort) || (nPort >= TALK_PORT_FIRST && nPort <= TALK_PORT_LAST)) {
            nPort++;
        }
        port(nPort);
        return nPort;
    }

    public static synchronized int InitSurface(int nPort, SurfaceView surface) {
        port(nPort);
        return 1;
    }

    /** 0 for a live stream, 1 for a file's stream. */
    public static synchronized int PLAYSetStreamOpenMode(int nPort, int nMode) {
        port(nPort).mFileMode = nMode == 1;
        return 1;
    }

    public static synchronized int PLAYOpenStream(int nPort, byte[] pFileHeadBuf, int nSize, int nBufPoolSize) {
        Port port = port(nPort);
        if (port.mOpen) {
            return 0;
        }
        port.mOpen = true;
        port.mBufferedBytes = 0;
        return 1;
    }

    /** Closes the stream; the port stays reserved until PLAYReleasePort. */
    public static synchronized int PLAYCloseStream(int nPort) {
        Port port = sPorts.get(nPort);
        if (port == null) {
            return 0;
        }
        sPorts.put(nPort, new Port());
        return port.mOpen ? 1 : 0;
    }

    /** Frees a port that PLAYGetFreePort reserved. */
    public static synchronized int PLAYReleasePort(int nPort) {
        return sPorts.remove(nPort) != null ? 1 : 0;
    }

    public static synchronized int PLAYPlay(int nPort, SurfaceView surface) {
        Port port = sPorts.get(nPort);
        if (port == null || !port.mOpen) {
            return 0;
        }
        port.mPlaying = true;
        return 1;
    }

    public static synchronized int PLAYStop(int nPort) {
        Port port = sPorts.get(nPort);
        if (port == null || !port.mPlaying) {
            return 0;
        }
        port.mPlaying = false;
        port.mPaused = false;
        return 1;
    }

    public static synchronized int PLAYPause(int nPort, int nPause) {
        Port port = sPorts.get(nPort);
        if (port == null || !port.mPlaying) {
            return 0;
        }
        port.mPaused = nPause != 0;
        return 1;
    }

    /** Each call plays one step slower, down to four steps. */
    public static synchronized int PLAYSlow(int nPort) {
        Port port = sPorts.get(nPort);
        if (port == null || !port.mPlaying || port.mSpeedLevel <= -4) {
            return 0;
        }
        port.mSpeedLevel--;
        return 1;
    }

    /** Drops the data taken but not yet played. */
    public static synchronized int PLAYResetBuffer(int nPort) {
        Port port = sPorts.get(nPort);
        if (port == null || !port.mOpen) {
            return 0;
        }
        port.mBufferedBytes = 0;
        return 1;
    }

    /** Takes stream data into an open port's buffer. */
    public static synchronized int PLAYInputData(int nPort, byte[] pBuf, int nSize) {
        Port port = sPorts.get(nPort);
        if (port == null || !port.mOpen || pBuf == null) {
            return 0;
        }
        port.mBufferedBytes += nSize;
        return 1;
    }

    public static synchronized int PLAYPlaySoundShare(int nPort) {
        Port port = sPorts.get(nPort);
        if (port == null || !port.mOpen) {
            return 0;
        }
        port.mSoundShare = true;
        return 1;
    }

    public static synchronized int PLAYStopSoundShare(int nPort) {
        Port port = sPorts.get(nPort);
        if (port == null || !port.mSoundShare) {
            return 0;
        }
        port.mSoundShare = false;
        return 1;
    }

    public static synchronized int PLAYGetVolume(int nPort) {
        Port port = sPorts.get(nPort);
        return port == null ? 0 : port.mVolume;
    }

    public static synchronized int PLAYSetVolume(int nPort, int nVolume) {
        Port port = sPorts.get(nPort);
        if (port == null) {
            return 0;
        }
        port.mVolume = Math.max(0, Math.min(MAX_VOLUME, nVolume));
        return 1;
    }

    /** Nothing is decoded, so there is no picture to save. */
    public static synchronized int PLAYCatchPicEx(int nPort, String sFileName, int ePicfomat) {
        return 0;
    }

    /** Accepts the microphone callback; there is no microphone here, so it is never called. */
    public static synchronized int PLAYOpenAudioRecord(IPlaySDKCallBack.pCallFunction pProc, int nBitsPerSample,
                                                       int nSamplesPerSec, int nLength, long nUser) {
        if (sAudioRecord != null || pProc == null) {
            return 0;
        }
        sAudioRecord = pProc;
        return 1;
    }

    public static synchronized int PLAYCloseAudioRecord() {
        if (sAudioRecord == null) {
            return 0;
        }
        sAudioRecord = null;
        return 1;
    }
}
