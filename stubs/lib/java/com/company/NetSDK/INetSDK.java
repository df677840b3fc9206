/*
 * Stand-in for the Dahua network SDK's entry class (com.company.NetSDK.INetSDK, native on a phone):
 * only the members the app calls, answering from the stand-in devices (StandInDevices). A login
 * succeeds when ip, port, user and password match an online device, else it returns 0 and
 * GetLastError tells why. Record search lists the device's recordings that overlap the range.
 * Real play, playback, talk and PTZ are accepted on a valid handle; there is no picture or sound:
 * playback reports its position through the position callback, at the recording's own pace.
 */
package com.company.NetSDK;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class INetSDK {
    // GetLastError values
    private static final int ERROR_NONE = 0;
    private static final int ERROR_NO_DEVICE = 1;
    private static final int ERROR_PASSWORD = 2;
    private static final int ERROR_OFFLINE = 3;
    private static final int ERROR_HANDLE = 4;
    private static final int ERROR_CHANNEL = 5;
    private static final int ERROR_NO_RECORD = 6;
    private static final int ERROR_QUERY_TYPE = 7;
    // QuerySystemInfo type of the function enable list (SDK_DEV_ENABLE_INFO)
    private static final int QUERY_DEV_FUNC_ENABLE = 26;
    // Playback position ticks
    private static final int TICK_MS = 200;

    private static volatile int sLastError = ERROR_NONE;
    private static CB_fDisConnect sDisConnect;
    private static CB_fHaveReConnect sReConnect;
    private static long sNextHandle = 1;

    private static final Map<Long, Session> sSessions = new HashMap<>();
    private static final Map<Long, Long> sRealPlays = new HashMap<>();
    private static final Map<Long, CB_fRealDataCallBackEx> sRealDataCallBacks = new HashMap<>();
    private static final Map<Long, Playback> sPlaybacks = new HashMap<>();
    private static final Map<Long, Long> sTalks = new HashMap<>();

    private static class Session {
        final StandInDevices.Device mDevice;
        final String mIp;
        final int mPort;

        Session(StandInDevices.Device device, String ip, int port) {
            mDevice = device;
            mIp = ip;
            mPort = port;
        }
    }

    /** Nothing native to load here. */
    public static void LoadLibrarys() {
    }

    public static synchronized boolean Init(CB_fDisConnect disConnect) {
        sDisConnect = disConnect;
        return true;
    }

    /** Ends every session and stream and forgets the callbacks. */
    public static synchronized void Cleanup() {
        for (Playback playback : sPlaybacks.values()) {
            playback.mStop = true;
        }
        sPlaybacks.clear();
        sRealPlays.clear();
        sRealDataCallBacks.clear();
        sTalks.clear();
        sSessions.clear();
        sDisConnect = null;
        sReConnect = null;
    }

    /**
     * Both arguments are ignored here, while the Dahua SDK uses them as the connect wait time and
     * the number of tries.
     */
    public static void SetConnectTime(int nWaitTime, int nTryTimes) {
    }

    public static void SetNetworkParam(NET_PARAM pNetParam) {
    }

    public static synchronized void SetAutoReconnect(CB_fHaveReConnect reConnect) {
        sReConnect = reConnect;
    }

    /** Accepted; a device here has no sub-connections of its own to lose. */
    public static void SetSubconnCallBack(CB_fSubDisConnect subDisConnect) {
    }

    public static int GetLastError() {
        return sLastError;
    }

    /** Returns the login handle, or 0 on failure (see GetLastError). */
    public static long LoginEx(String pchDVRIP, int wDVRPort, String pchUserName, String pchPassword,
                               int nSpecCap, Object pCapParam, NET_DEVICEINFO lpDeviceInfo, Integer error) {
        // nSpecCap, pCapParam and error are ignored, and of lpDeviceInfo only nChannelCount is
        // written, whereas the Dahua SDK fills in more of what the device reports; a failed
        // login's reason is read only from GetLastError.
        StandInDevices.Device device = StandInDevices.find(pchDVRIP, wDVRPort);
        if (device == null) {
            return fail(ERROR_NO_DEVICE);
        }
        if (!device.online) {
            return fail(ERROR_OFFLINE);
        }
        if (device.user == null || !device.user.equals(pchUserName)
                || device.password == null || !device.password.equals(pchPassword)) {
            return fail(ERROR_PASSWORD);
        }
        synchronized (INetSDK.class) {
            long handle = sNextHandle++;
            sSessions.put(handle, new Session(device, pchDVRIP, wDVRPort));
            if (lpDeviceInfo != null) {
                lpDeviceInfo.nChannelCount = device.channels;
            }
            sLastError = ERROR_NONE;
            return handle;
        }
    }

    public static synchronized boolean Logout(long lLoginID) {
        if (sSessions.remove(lLoginID) == null) {
            return fail(ERROR_HANDLE) != 0;
        }
        return true;
    }

    /** Returns the real-play handle, or 0. nChannelID counts from 0. */
    public static synchronized long RealPlayEx(long lLoginID, int nChannelID, int rType) {
        Session session = session(lLoginID, nChannelID);
        if (session == null) {
            return 0;
        }
        long handle = sNextHandle++;
        sRealPlays.put(handle, lLoginID);
        return handle;
    }

    /**
     * The callback is only stored and dwFlag is ignored: no stream data ever reaches it here,
     * whereas the Dahua SDK feeds live video through it.
     */
    public static synchronized boolean SetRealDataCallBackEx(long lRealHandle, CB_fRealDataCallBackEx cbRealData, int dwFlag) {
        if (!sRealPlays.containsKey(lRealHandle)) {
            return fail(ERROR_HANDLE) != 0;
        }
        sRealDataCallBacks.put(lRealHandle, cbRealData);
        return true;
    }

    public static synchronized boolean StopRealPlay(long lRealHandle) {
        sRealDataCallBacks.remove(lRealHandle);
        if (sRealPlays.remove(lRealHandle) == null) {
            return fail(ERROR_HANDLE) != 0;
        }
        return true;
    }

    public static boolean StopRealPlayEx(long lRealHandle) {
        return StopRealPlay(lRealHandle);
    }

    /** No local recording of a live stream is ever started here. */
    public static boolean StopSaveRealData(long lRealHandle) {
        return fail(ERROR_HANDLE) != 0;
    }

    /** Talk audio is not recorded here either. */
    public static boolean RecordStop() {
        return false;
    }

    /** Moves the camera: accepted on a valid login and channel. */
    public static synchronized boolean PTZControl(long lLoginID, int nChannelID, int dwPTZCommand, int dwStep, boolean dwStop) {
        // dwPTZCommand, dwStep and dwStop are ignored and only the login and channel are checked,
        // whereas the Dahua SDK sends the command on to the camera.
        return session(lLoginID, nChannelID) != null;
    }

    public static synchronized boolean SetDeviceMode(long lLoginID, int emType, Object pValue) {
        // emType and pValue are ignored, so the call succeeds on any online login whose device has
        // a channel 0, whereas the Dahua SDK sets the given mode on the device.
        return session(lLoginID, 0) != null;
    }

    /** Returns the talk handle, or 0. The device sends no audio back here. */
    public static synchronized long StartTalkEx(long lLoginID, CB_pfAudioDataCallBack pfcb) {
        if (session(lLoginID, 0) == null) {
            return 0;
        }
        long handle = sNextHandle++;
        sTalks.put(handle, lLoginID);
        return handle;
    }

    public static synchronized boolean StopTalkEx(long lTalkHandle) {
        if (sTalks.remove(lTalkHandle) == null) {
            return fail(ERROR_HANDLE) != 0;
        }
        return true;
    }

    /** Returns the bytes sent, or 0 without a talk. */
    public static synchronized long TalkSendData(long lTalkHandle, byte[] pSendBuf) {
        if (!sTalks.containsKey(lTalkHandle) || pSendBuf == null) {
            return fail(ERROR_HANDLE);
        }
        return pSendBuf.length;
    }

    /** G.711 A-law: nLen bytes of 16-bit little-endian PCM into nLen / 2 bytes; returns that count. */
    public static int g711aEncode(byte[] pcm, byte[] out, int nLen) {
        int count = Math.min(nLen / 2, out.length);
        for (int i = 0; i < count; i++) {
            int sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            out[i] = linearToALaw(sample);
        }
        return count;
    }

    private static byte linearToALaw(int sample) {
        int value = sample >> 3;
        int mask;
        if (value >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            value = -value - 1;
        }
        int segment = 0;
        while (segment < 8 && value > (0x1F << segment)) {
            segment++;
        }
        if (segment >= 8) {
            return (byte) (0x7F ^ mask);
        }
        int alaw = segment << 4;
        alaw |= segment < 2 ? (value >> 1) & 0x0F : (value >> segment) & 0x0F;
        return (byte) (alaw ^ mask);
    }

    /**
     * Answers SDK_DEV_ENABLE_INFO (type 26): the stand-in device offers playback speed control.
     */
    public static synchronized boolean QuerySystemInfo(long lLoginID, int nSystemType, Object pSysInfoBuffer, int waittime) {
        if (session(lLoginID, 0) == null) {
            return false;
        }
        // Only type 26 with an SDK_DEV_ENABLE_INFO buffer is answered, and waittime is ignored;
        // every other type fails with error 7 here, whereas the Dahua SDK answers many query
        // types.
        if (nSystemType != QUERY_DEV_FUNC_ENABLE || !(pSysInfoBuffer instanceof SDK_DEV_ENABLE_INFO)) {
            return fail(ERROR_QUERY_TYPE) != 0;
        }
        ((SDK_DEV_ENABLE_INFO) pSysInfoBuffer).IsFucEnable[SDK_DEV_FUNC.EN_PLAYBACK_SPEED_CTRL] = 1;
        return true;
    }

    /**
     * Fills lpRecordFile with the channel's recordings that overlap [tmStart, tmEnd], earliest
     * first, and writes their count into filecount. nRecordFileType 0 means any type.
     */
    public static boolean QueryRecordFile(long lLoginID, int nChannelId, int nRecordFileType, NET_TIME tmStart, NET_TIME tmEnd,
                                          String pchCardid, NET_RECORDFILE_INFO[] lpRecordFile, Integer filecount,
                                          int waittime, boolean bTime) {
        // pchCardid, bTime and waittime are ignored here; the search runs over the loaded device
        // list rather than asking a device, and returns at once.
        List<StandInDevices.Recording> found = new ArrayList<>();
        synchronized (INetSDK.class) {
            Session session = session(lLoginID, nChannelId);
            if (session == null) {
                return false;
            }
            long start = tmStart.toNumber();
            long end = tmEnd.toNumber();
            for (StandInDevices.Recording recording : session.mDevice.recordings) {
                if (recording.ch == nChannelId && (nRecordFileType == 0 || recording.type == nRecordFileType)
                        && StandInDevices.parseTime(recording.start).toNumber() <= end
                        && StandInDevices.parseTime(recording.end).toNumber() >= start) {
                    found.add(recording);
                }
            }
        }
        Collections.sort(found, (a, b) -> Long.compare(StandInDevices.parseTime(a.start).toNumber(),
                StandInDevices.parseTime(b.start).toNumber()));
        int count = Math.min(found.size(), lpRecordFile.length);
        for (int i = 0; i < count; i++) {
            StandInDevices.Recording recording = found.get(i);
            NET_RECORDFILE_INFO info = lpRecordFile[i];
            info.ch = recording.ch;
            info.size = recording.size;
            info.starttime = StandInDevices.parseTime(recording.start);
            info.endtime = StandInDevices.parseTime(recording.end);
            info.nRecordFileType = (byte) recording.type;
        }
        setInteger(filecount, count);
        return true;
    }

    /** Starts playing a recording the device holds; returns the playback handle, or 0. */
    public static long PlayBackByRecordFileEx(long lLoginID, NET_RECORDFILE_INFO lpRecordFile,
                                              CB_fDownLoadPosCallBack cbDownLoadPos, CB_fDataCallBack fDownLoadDataCallBack) {
        // fDownLoadDataCallBack is never called, so no recorded stream data arrives here, whereas
        // the Dahua SDK delivers the data through it; only the position callback runs.
        Playback playback;
        synchronized (INetSDK.class) {
            Session session = session(lLoginID, lpRecordFile.ch);
            if (session == null) {
                return 0;
            }
            StandInDevices.Recording held = null;
            for (StandInDevices.Recording recording : session.mDevice.recordings) {
                if (recording.ch == lpRecordFile.ch
                        && StandInDevices.parseTime(recording.start).toNumber() == lpRecordFile.starttime.toNumber()) {
                    held = recording;
                }
            }
            if (held == null) {
                return fail(ERROR_NO_RECORD);
            }
            long seconds = StandInDevices.parseTime(held.end).toSeconds() - StandInDevices.parseTime(held.start).toSeconds();
            playback = new Playback(sNextHandle++, held.size, Math.max(1, seconds) * 1000, cbDownLoadPos);
            sPlaybacks.put(playback.mHandle, playback);
        }
        Thread thread = new Thread(playback, "INetSDK playback " + playback.mHandle);
        thread.setDaemon(true);
        thread.start();
        return playback.mHandle;
    }

    public static synchronized boolean StopPlayBack(long lPlayHandle) {
        Playback playback = sPlaybacks.remove(lPlayHandle);
        if (playback == null) {
            return fail(ERROR_HANDLE) != 0;
        }
        playback.mStop = true;
        return true;
    }

    public static synchronized boolean PausePlayBack(long lPlayHandle, boolean bPause) {
        Playback playback = playback(lPlayHandle);
        if (playback != null) {
            playback.mPause = bPause;
        }
        return playback != null;
    }

    /** Doubles the pace, up to 8 times. */
    public static synchronized boolean FastPlayBack(long lPlayHandle) {
        Playback playback = playback(lPlayHandle);
        if (playback != null) {
            playback.mSpeed = Math.min(8, playback.mSpeed * 2);
        }
        return playback != null;
    }

    /** Halves the pace, down to an eighth. */
    public static synchronized boolean SlowPlayBack(long lPlayHandle) {
        Playback playback = playback(lPlayHandle);
        if (playback != null) {
            playback.mSpeed = Math.max(0.125, playback.mSpeed / 2);
        }
        return playback != null;
    }

    /** Jumps to nOffsetTime seconds into the recording, or with nOffsetTime -1 to nOffsetByte KB. */
    public static synchronized boolean SeekPlayBack(long lPlayHandle, int nOffsetTime, int nOffsetByte) {
        Playback playback = playback(lPlayHandle);
        if (playback == null) {
            return false;
        }
        double position = nOffsetTime >= 0 ? playback.mTotal * nOffsetTime * 1000.0 / playback.mDurationMs : nOffsetByte;
        playback.mPosition = Math.max(0, Math.min(playback.mTotal, position));
        return true;
    }

    /** A playback: its position moves through the recording's size at the recording's own pace. */
    private static class Playback implements Runnable {
        final long mHandle;
        final int mTotal;
        final long mDurationMs;
        final CB_fDownLoadPosCallBack mPosCallBack;
        volatile double mPosition;
        volatile double mSpeed = 1;
        volatile boolean mPause;
        volatile boolean mStop;

        Playback(long handle, int total, long durationMs, CB_fDownLoadPosCallBack posCallBack) {
            mHandle = handle;
            mTotal = total;
            mDurationMs = durationMs;
            mPosCallBack = posCallBack;
        }

        @Override
        public void run() {
            while (!mStop) {
                try {
                    Thread.sleep(TICK_MS);
                } catch (InterruptedException e) {
                    return;
                }
                if (mStop || mPause) {
                    continue;
                }
                // Progress here is simulated from the recording's size and length: a 3000 KB, 60 s
                // recording at speed 1 gains 3000 * 200 / 60000 = 10 KB per 200 ms tick.
                mPosition = Math.min(mTotal, mPosition + mTotal * TICK_MS * mSpeed / mDurationMs);
                if (mPosCallBack != null) {
                    mPosCallBack.invoke(mHandle, mTotal, (int) mPosition);
                }
                if (mPosition >= mTotal) {
                    synchronized (INetSDK.class) {
                        sPlaybacks.remove(mHandle);
                    }
                    if (mPosCallBack != null && !mStop) {
                        mPosCallBack.invoke(mHandle, mTotal, -1);
                    }
                    return;
                }
            }
        }
    }

    /** Called by StandInDevices when a device goes off the network or comes back. */
    static void deviceOnlineChanged(StandInDevices.Device device, boolean online) {
        List<Long> logins = new ArrayList<>();
        List<Session> sessions = new ArrayList<>();
        CB_fDisConnect disConnect;
        CB_fHaveReConnect reConnect;
        synchronized (INetSDK.class) {
            for (Map.Entry<Long, Session> entry : sSessions.entrySet()) {
                if (entry.getValue().mDevice == device) {
                    logins.add(entry.getKey());
                    sessions.add(entry.getValue());
                }
            }
            disConnect = sDisConnect;
            reConnect = sReConnect;
        }
        for (int i = 0; i < logins.size(); i++) {
            Session session = sessions.get(i);
            if (!online && disConnect != null) {
                disConnect.invoke(logins.get(i), session.mIp, session.mPort);
            } else if (online && reConnect != null) {
                reConnect.invoke(logins.get(i), session.mIp, session.mPort);
            }
        }
    }

    private static Session session(long lLoginID, int channel) {
        Session session = sSessions.get(lLoginID);
        if (session == null) {
            fail(ERROR_HANDLE);
            return null;
        }
        if (!session.mDevice.online) {
            fail(ERROR_OFFLINE);
            return null;
        }
        if (channel < 0 || channel >= session.mDevice.channels) {
            fail(ERROR_CHANNEL);
            return null;
        }
        return session;
    }

    private static Playback playback(long lPlayHandle) {
        Playback playback = sPlaybacks.get(lPlayHandle);
        if (playback == null) {
            fail(ERROR_HANDLE);
        }
        return playback;
    }

    private static long fail(int error) {
        sLastError = error;
        return 0;
    }

    /**
     * The SDK hands counts back in the Integer the caller passes. Only a caller's own instance
     * (new Integer) is written; a shared cached one (from autoboxing) is left alone.
     */
    private static void setInteger(Integer box, int value) {
        if (box == null || box == Integer.valueOf(box.intValue())) {
            return;
        }
        try {
            Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            unsafe.putInt(box, unsafe.objectFieldOffset(Integer.class.getDeclaredField("value")), value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
