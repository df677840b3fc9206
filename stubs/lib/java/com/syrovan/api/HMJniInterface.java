/*
 * Answers each call from session state kept in per-instance maps, keyed by ids that all come from
 * one counter starting at 1; the JSON data is cached in a static field after its first successful
 * parse, and init turns a JSONException there into IllegalStateException. Calls must follow a
 * chain: connectServer, then getDeviceList before getTree, then findDeviceBySn for a serial of
 * that tree (a serial keeps its first node id), then loginEx, then the channel calls with the user
 * id. localCapture and startLocalRecord need a video open for that user, and startLocalPlayback
 * needs a file that stopLocalRecord has completed.
 */
package com.syrovan.api;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.welnonor.stub.StandInData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the HuaMai SDK's JNI entry (the native library and the HuaMai server are not to be
 * had here; HMDefines and HMCallback are the project's own). It holds the server in memory: the
 * accounts it accepts with the devices of each account's tree, and each device's channels with
 * their capabilities, code streams and card recordings. The starting state is read from the JSON
 * file named by the system property {@code hm.standin.data}, else from the class path resource
 * {@code hm-standin.json} (stubs/host/resources).
 *
 * Every call answers from that state: a connect with a user and password of the data, the tree of
 * that account, a device login, video, audio and talk on a channel that supports them, PTZ, a
 * capture (a plain frame: nothing is decoded), a local recording (a small file of the stand-in's
 * own: device, channel, start and stop time) and its playback, the search and playback of card
 * recordings. Handles are positive; a refused call gives -1 (or null). The render callback is
 * asked for a frame whenever a stream starts; the GL calls draw nothing.
 */
public class HMJniInterface {

    private static final String TAG = "HMJniInterface";

    public static final String DATA_PROPERTY = "hm.standin.data";
    public static final String DATA_RESOURCE = "hm-standin.json";

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static JSONObject sData;

    private int mNextHandle = 1;
    private HMCallback.RenderCallback mRenderCallback;

    /** connect id -> account */
    private final Map<Integer, JSONObject> mConnections = new HashMap<>();
    /** connect id -> whether its device list has been fetched */
    private final Map<Integer, Boolean> mDeviceListLoaded = new HashMap<>();
    /** tree id -> serials of the account's devices */
    private final Map<Integer, List<String>> mTrees = new HashMap<>();
    /** device (node) id -> serial */
    private final Map<Integer, String> mNodes = new HashMap<>();
    /** user id (device login) -> serial */
    private final Map<Integer, String> mUsers = new HashMap<>();
    /** video handle -> {user id, channel} */
    private final Map<Integer, int[]> mVideos = new HashMap<>();
    private final Map<Integer, int[]> mAudios = new HashMap<>();
    private final Map<Integer, int[]> mTalks = new HashMap<>();
    /** local record handle -> the file's content so far */
    private final Map<Integer, JSONObject> mRecords = new HashMap<>();
    private final Map<Integer, String> mRecordPaths = new HashMap<>();
    private final Map<Integer, String> mLocalPlaybacks = new HashMap<>();
    private final Map<Integer, Iterator<JSONObject>> mFinds = new HashMap<>();
    private final Map<Integer, JSONObject> mRemotePlaybacks = new HashMap<>();
    /** "serial/channel" -> last PTZ command */
    private final Map<String, Integer> mPtz = new HashMap<>();

    public void init() {
        try {
            data();
        } catch (JSONException e) {
            throw new IllegalStateException("bad HuaMai stand-in data", e);
        }
        Log.d(TAG, "init");
    }

    // ---------------------------------------------------------------- server

    public synchronized int connectServer(HMDefines.LoginServerInfo info, StringBuilder message) {
        try {
            JSONArray accounts = data().getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                if (account.getString("user").equals(info.user)
                        && account.getString("password").equals(info.password)) {
                    int connectId = nextHandle();
                    mConnections.put(connectId, account);
                    message.append("login ok");
                    Log.d(TAG, "connectServer " + info.user + "@" + info.ip + ":" + info.port + " -> " + connectId);
                    return connectId;
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "bad data " + e);
        }
        message.append("user or password wrong");
        Log.d(TAG, "connectServer refused " + info.user);
        return -1;
    }

    public synchronized void disconnectServer(int connectId) {
        mConnections.remove(connectId);
        mDeviceListLoaded.remove(connectId);
    }

    public synchronized int getDeviceList(int connectId) {
        if (!mConnections.containsKey(connectId)) {
            return -1;
        }
        mDeviceListLoaded.put(connectId, true);
        return HMDefines.HMEC_OK;
    }

    public synchronized HMDefines.UserInfo getUserInfo(int connectId) {
        JSONObject account = mConnections.get(connectId);
        if (account == null) {
            return null;
        }
        HMDefines.UserInfo info = new HMDefines.UserInfo();
        info.id = account.optInt("id");
        info.name = account.optString("user");
        info.nickName = account.optString("nickName");
        info.useTransferService = account.optInt("useTransferService");
        return info;
    }

    public synchronized int getTransferInfo(int connectId) {
        return mConnections.containsKey(connectId) ? HMDefines.HMEC_OK : -1;
    }

    /**
     * The account's device tree; 0 before the device list is fetched.
     */
    public synchronized int getTree(int connectId) {
        JSONObject account = mConnections.get(connectId);
        if (account == null || !Boolean.TRUE.equals(mDeviceListLoaded.get(connectId))) {
            return 0;
        }
        List<String> serials = new ArrayList<>();
        JSONArray devices = account.optJSONArray("devices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            serials.add(devices.optString(i));
        }
        int treeId = nextHandle();
        mTrees.put(treeId, serials);
        return treeId;
    }

    public synchronized int findDeviceBySn(int treeId, String sn) {
        List<String> serials = mTrees.get(treeId);
        if (serials == null || !serials.contains(sn)) {
            return -1;
        }
        for (Map.Entry<Integer, String> node : mNodes.entrySet()) {
            if (node.getValue().equals(sn)) {
                return node.getKey();
            }
        }
        int deviceId = nextHandle();
        mNodes.put(deviceId, sn);
        return deviceId;
    }

    // ---------------------------------------------------------------- device

    /**
     * Logs in to an online device of a tree; -1 when the node is unknown or the device offline.
     */
    public synchronized int loginEx(int deviceId, int connectMode) {
        String sn = mNodes.get(deviceId);
        JSONObject device = sn == null ? null : device(sn);
        if (device == null || !device.optBoolean("online", true)) {
            Log.d(TAG, "loginEx refused " + deviceId + " " + sn);
            return -1;
        }
        int userId = nextHandle();
        mUsers.put(userId, sn);
        return userId;
    }

    public synchronized void logout(int userId) {
        mUsers.remove(userId);
    }

    public synchronized HMDefines.ChannelCapacity[] getChannelCapacity(int userId) {
        JSONArray channels = channels(userId);
        HMDefines.ChannelCapacity[] capacities = new HMDefines.ChannelCapacity[channels.length()];
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.optJSONObject(i);
            HMDefines.ChannelCapacity capacity = new HMDefines.ChannelCapacity();
            capacity.channelName = channel.optString("name");
            capacity.videoName = channel.optString("name");
            capacity.videoSupport = 1;
            capacity.ptzSupport = channel.optInt("ptzSupport");
            capacity.talkSupport = channel.optInt("talkSupport");
            capacity.audioSupport = channel.optInt("audioSupport");
            capacity.audioCodeType = channel.optInt("audioCodeType");
            capacity.audioSample = channel.optInt("audioSample");
            capacity.audioChannel = channel.optInt("audioChannel");
            capacities[i] = capacity;
        }
        return capacities;
    }

    public synchronized HMDefines.DeviceInfo getDeviceInfo(int userId) {
        String sn = mUsers.get(userId);
        JSONObject device = sn == null ? null : device(sn);
        if (device == null) {
            return null;
        }
        HMDefines.DeviceInfo info = new HMDefines.DeviceInfo();
        info.sn = sn;
        info.devName = device.optString("name");
        info.devType = device.optString("type");
        info.totalChannel = channels(userId).length();
        for (Map.Entry<Integer, String> node : mNodes.entrySet()) {
            if (node.getValue().equals(sn)) {
                info.deviceId = node.getKey();
            }
        }
        return info;
    }

    public synchronized int startVideo(int userId, HMDefines.OpenVideoParam param, HMDefines.OpenVideoRes res) {
        JSONObject channel = channel(userId, param.channel);
        if (channel == null || !contains(channel.optJSONArray("codeStreams"), param.codeStream)) {
            Log.d(TAG, "startVideo refused " + userId + " ch" + param.channel + " stream " + param.codeStream);
            return -1;
        }
        res.channel = param.channel;
        res.videoEncode = HMDefines.VideoEncode.VIDEO_ENCODE_H264;
        res.fps = 25;
        res.imageWidth = param.codeStream == HMDefines.CodeStream.SEC_STREAM ? 640 : 1920;
        res.imageHeight = param.codeStream == HMDefines.CodeStream.SEC_STREAM ? 360 : 1080;
        res.basetime = System.currentTimeMillis();
        int handle = nextHandle();
        mVideos.put(handle, new int[]{userId, param.channel, res.imageWidth, res.imageHeight});
        requestRender();
        return handle;
    }

    public synchronized void stopVideo(int videoHandle) {
        mVideos.remove(videoHandle);
    }

    public synchronized int startAudio(int userId, HMDefines.OpenAudioParam param, HMDefines.OpenAudioRes res) {
        JSONObject channel = channel(userId, param.channel);
        if (channel == null || channel.optInt("audioSupport") != 1) {
            return -1;
        }
        res.channel = param.channel;
        res.audioEncode = channel.optInt("audioCodeType");
        res.sample = channel.optInt("audioSample");
        res.audioChannel = channel.optInt("audioChannel");
        int handle = nextHandle();
        mAudios.put(handle, new int[]{userId, param.channel});
        return handle;
    }

    public synchronized int stopAudio(int audioHandle) {
        return mAudios.remove(audioHandle) != null ? HMDefines.HMEC_OK : -1;
    }

    public synchronized int startTalk(int userId, HMDefines.OpenTalkParam param) {
        JSONObject channel = channel(userId, param.channel);
        if (channel == null || channel.optInt("talkSupport") != 1
                || param.audioEncode != channel.optInt("audioCodeType")) {
            return -1;
        }
        int handle = nextHandle();
        mTalks.put(handle, new int[]{userId, param.channel});
        return handle;
    }

    public synchronized int stopTalk(int talkHandle) {
        return mTalks.remove(talkHandle) != null ? HMDefines.HMEC_OK : -1;
    }

    /**
     * A command of HMDefines.PtzCommand on a channel that supports PTZ.
     */
    public synchronized int ptzControl(int userId, int channelIndex, int command, int speed) {
        JSONObject channel = channel(userId, channelIndex);
        boolean known = (command >= HMDefines.PtzCommand.PTZACT_UP && command <= HMDefines.PtzCommand.PTZACT_RIGHT)
                || (command >= HMDefines.PtzCommand.PTZACT_FOCUSUP && command <= HMDefines.PtzCommand.PTZACT_LIGHTOFF);
        if (channel == null || channel.optInt("ptzSupport") != 1 || !known) {
            return -1;
        }
        mPtz.put(mUsers.get(userId) + "/" + channelIndex, command);
        Log.d(TAG, "ptz " + mUsers.get(userId) + " ch" + channelIndex + " command " + command + " speed " + speed);
        return HMDefines.HMEC_OK;
    }

    /**
     * A JPEG frame of the user's open video (plain grey: nothing is decoded), null when none is
     * open.
     */
    public synchronized byte[] localCapture(int userId) {
        int[] video = openVideo(userId);
        if (video == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(video[2], video[3], Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- local recording

    /**
     * Records the user's open video into path until stopLocalRecord.
     */
    public synchronized int startLocalRecord(int userId, String path) {
        int[] video = openVideo(userId);
        if (video == null) {
            return -1;
        }
        try {
            JSONObject record = new JSONObject()
                    .put("sn", mUsers.get(userId))
                    .put("channel", video[1])
                    .put("start", System.currentTimeMillis());
            write(path, record);
            int handle = nextHandle();
            mRecords.put(handle, record);
            mRecordPaths.put(handle, path);
            return handle;
        } catch (JSONException | IOException e) {
            Log.d(TAG, "startLocalRecord " + path + ": " + e);
            return -1;
        }
    }

    public synchronized void stopLocalRecord(int recordHandle) {
        JSONObject record = mRecords.remove(recordHandle);
        String path = mRecordPaths.remove(recordHandle);
        if (record == null) {
            return;
        }
        try {
            write(path, record.put("stop", System.currentTimeMillis()));
        } catch (JSONException | IOException e) {
            Log.d(TAG, "stopLocalRecord " + path + ": " + e);
        }
    }

    /**
     * Plays a finished local recording; res.recordLength is its length in milliseconds.
     */
    public synchronized int startLocalPlayback(String path, HMDefines.LocalPlaybackRes res) {
        try (InputStream in = new FileInputStream(path)) {
            JSONObject record = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            if (!record.has("stop")) {
                return -1;
            }
            res.recordLength = (int) (record.getLong("stop") - record.getLong("start"));
            int handle = nextHandle();
            mLocalPlaybacks.put(handle, path);
            requestRender();
            return handle;
        } catch (JSONException | IOException e) {
            Log.d(TAG, "startLocalPlayback " + path + ": " + e);
            return -1;
        }
    }

    public synchronized void stopLocalPlayback(int playbackHandle) {
        mLocalPlaybacks.remove(playbackHandle);
    }

    // ---------------------------------------------------------------- card recordings

    /**
     * Searches the channel's card recordings: searchMode 1 those overlapping
     * [startTime, stopTime], 2 those of the month (of startTime's year); recordType is a mask of
     * HMDefines.RemoteVideoRecordType (0: all).
     */
    public synchronized int OpenFindRemoteFile(int userId, HMDefines.RemoteFindFileParam param) {
        JSONObject channel = channel(userId, param.channel);
        if (channel == null) {
            return -1;
        }
        List<JSONObject> found = new ArrayList<>();
        try {
            JSONArray records = channel.optJSONArray("records");
            for (int i = 0; records != null && i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                if (param.recordType != 0 && (record.optInt("recordType") & param.recordType) == 0) {
                    continue;
                }
                long start = time(record.getString("startTime"));
                long stop = time(record.getString("stopTime"));
                boolean match;
                if (param.searchMode == HMDefines.RemoteFindFileMODE.REMOTE_FIND_FILE_MONTH) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(start);
                    Calendar asked = Calendar.getInstance();
                    asked.setTimeInMillis(time(param.startTime));
                    match = calendar.get(Calendar.YEAR) == asked.get(Calendar.YEAR)
                            && calendar.get(Calendar.MONTH) + 1 == Integer.parseInt(param.month.trim());
                } else {
                    match = start <= time(param.stopTime) && stop >= time(param.startTime);
                }
                if (match) {
                    found.add(record);
                }
            }
        } catch (JSONException | ParseException | RuntimeException e) {
            Log.d(TAG, "OpenFindRemoteFile: " + e);
            return -1;
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return a.optString("startTime").compareTo(b.optString("startTime"));
            }
        });
        int handle = nextHandle();
        mFinds.put(handle, found.iterator());
        return handle;
    }

    /**
     * The next file found, null after the last.
     */
    public synchronized HMDefines.RemoteFileInfo findRemoteNextFile(int findHandle) {
        Iterator<JSONObject> files = mFinds.get(findHandle);
        if (files == null || !files.hasNext()) {
            return null;
        }
        JSONObject record = files.next();
        HMDefines.RemoteFileInfo info = new HMDefines.RemoteFileInfo();
        info.fileName = record.optString("fileName");
        info.recordType = record.optInt("recordType");
        info.startTime = record.optString("startTime");
        info.stopTime = record.optString("stopTime");
        return info;
    }

    public synchronized void CloseFindRemoteFile(int findHandle) {
        mFinds.remove(findHandle);
    }

    /**
     * Plays a card recording of the user's device, by file name (playbackMode 1) or by the time
     * it covers (2); res.continuousTime is its length in seconds.
     */
    public synchronized int startRemotePlayback(int userId, HMDefines.RemotePlaybackParm parm,
                                                HMDefines.RemotePlaybackRes res) {
        JSONObject channel = channel(userId, parm.channel);
        JSONArray records = channel == null ? null : channel.optJSONArray("records");
        try {
            for (int i = 0; records != null && i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                long start = time(record.getString("startTime"));
                long stop = time(record.getString("stopTime"));
                boolean match = parm.playbackMode == HMDefines.RemotePlaybackMode.REMOTE_PLAYBACK_MODE_TIME
                        ? start <= parm.startTime && parm.startTime < stop
                        : record.optString("fileName").equals(parm.fileName);
                if (match) {
                    res.continuousTime = (int) ((stop - start) / 1000);
                    res.videoFormat = HMDefines.VideoEncode.VIDEO_ENCODE_H264;
                    res.videoWidth = 1920;
                    res.videoHeight = 1080;
                    res.videoFps = 25;
                    res.audioFormat = channel.optInt("audioCodeType");
                    res.audioSample = channel.optInt("audioSample");
                    res.audioChannel = channel.optInt("audioChannel");
                    int handle = nextHandle();
                    mRemotePlaybacks.put(handle, record);
                    requestRender();
                    return handle;
                }
            }
        } catch (JSONException | ParseException e) {
            Log.d(TAG, "startRemotePlayback: " + e);
        }
        return -1;
    }

    public synchronized void stopRemotePlayback(int playbackHandle) {
        mRemotePlaybacks.remove(playbackHandle);
    }

    // ---------------------------------------------------------------- rendering

    public synchronized void setRenderCallback(HMCallback.RenderCallback callback) {
        mRenderCallback = callback;
    }

    public void gLInit() {
    }

    public void gLUninit() {
    }

    public void gLResize(int width, int height) {
    }

    public void gLRender() {
    }

    // ---------------------------------------------------------------- state

    private int nextHandle() {
        return mNextHandle++;
    }

    private void requestRender() {
        if (mRenderCallback != null) {
            mRenderCallback.onRequest();
        }
    }

    private int[] openVideo(int userId) {
        for (int[] video : mVideos.values()) {
            if (video[0] == userId) {
                return video;
            }
        }
        return null;
    }

    private JSONArray channels(int userId) {
        String sn = mUsers.get(userId);
        JSONObject device = sn == null ? null : device(sn);
        JSONArray channels = device == null ? null : device.optJSONArray("channels");
        return channels == null ? new JSONArray() : channels;
    }

    private JSONObject channel(int userId, int index) {
        JSONArray channels = channels(userId);
        for (int i = 0; i < channels.length(); i++) {
            if (channels.optJSONObject(i).optInt("index") == index) {
                return channels.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject device(String sn) {
        try {
            JSONArray devices = data().getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                if (devices.getJSONObject(i).getString("sn").equals(sn)) {
                    return devices.getJSONObject(i);
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "bad data " + e);
        }
        return null;
    }

    private static boolean contains(JSONArray values, int value) {
        for (int i = 0; values != null && i < values.length(); i++) {
            if (values.optInt(i, -2) == value) {
                return true;
            }
        }
        return false;
    }

    private static long time(String text) throws ParseException {
        return new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).parse(text).getTime();
    }

    private static void write(String path, JSONObject record) throws IOException {
        File file = new File(path);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(record.toString().getBytes("UTF-8"));
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static synchronized JSONObject data() throws JSONException {
        if (sData == null) {
            sData = new JSONObject(StandInData.read(DATA_PROPERTY, DATA_RESOURCE));
        }
        return sData;
    }
}
