/*
 * Keeps one shared instance (getInstance) whose JSON state loads lazily on first use, while
 * initLib records the app key and reports success only when an account in the data carries that
 * key. Every channel-level request first goes through channel(), which checks, in order,
 * initialisation, that the token's account matches the app key, that the account lists the device,
 * that the device is not marked offline (missing counts as online), and that the channel number
 * exists; malformed data surfaces as a BaseException rather than a JSONException. Recording
 * searches keep those overlapping the requested span and sort them by their startTime text. Video
 * levels and PTZ moves live only in memory, keyed by "serial/channelNo".
 */
package com.videogo.openapi;

import android.app.Application;
import android.util.Log;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.welnonor.stub.StandInData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the EZVIZ open SDK (native, with the EZVIZ cloud behind it; neither is to be had
 * here). It holds the cloud in memory: the app keys and access tokens it accepts, the devices
 * each token may reach, and each channel's capabilities and cloud and SD card recordings. The
 * starting state is read from the JSON file named by the system property
 * {@code ezviz.standin.data}, else from the class path resource {@code ezviz-standin.json}
 * (stubs/host/resources). A request whose app key, token, device or channel does not match that
 * state is refused with a BaseException.
 */
public class EZOpenSDK {

    private static final String TAG = "EZOpenSDK";

    public static final String DATA_PROPERTY = "ezviz.standin.data";
    public static final String DATA_RESOURCE = "ezviz-standin.json";

    static final int ERROR_NOT_INITIALISED = 10001;
    static final int ERROR_TOKEN = 10002;
    static final int ERROR_DEVICE = 20002;
    static final int ERROR_OFFLINE = 20007;
    static final int ERROR_CHANNEL = 20014;
    static final int ERROR_NOT_SUPPORTED = 60020;
    static final int ERROR_PARAMETER = 49999;

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static EZOpenSDK sInstance;
    private static String sAppKey;
    private static boolean sP2P;

    private JSONObject mData;
    private String mAccessToken;
    /** Video level of each channel ("serial/channelNo"). */
    private final Map<String, Integer> mVideoLevels = new HashMap<>();
    /** PTZ move in progress on each channel, or absent. */
    private final Map<String, EZConstants.EZPTZCommand> mPtzMoves = new HashMap<>();

    public static boolean initLib(Application application, String appKey, String apiUrl) {
        Log.d(TAG, "initLib appKey=" + appKey);
        sAppKey = appKey;
        try {
            return getInstance().findAccount("appKey", appKey) != null;
        } catch (JSONException e) {
            return false;
        }
    }

    public static void enableP2P(boolean enable) {
        sP2P = enable;
    }

    public static synchronized EZOpenSDK getInstance() {
        if (sInstance == null) {
            sInstance = new EZOpenSDK();
        }
        return sInstance;
    }

    public synchronized void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public synchronized boolean setVideoLevel(String deviceSerial, int channelNo, int videoLevel) throws BaseException {
        channel(deviceSerial, channelNo);
        if (videoLevel < 0 || videoLevel > 3) {
            throw new BaseException("video level " + videoLevel + " not supported", ERROR_PARAMETER);
        }
        mVideoLevels.put(deviceSerial + "/" + channelNo, videoLevel);
        return true;
    }

    public EZPlayer createPlayer(String deviceSerial, int channelNo) {
        return new EZPlayer(this, deviceSerial, channelNo);
    }

    public synchronized boolean controlPTZ(String deviceSerial, int channelNo, EZConstants.EZPTZCommand command,
                                           EZConstants.EZPTZAction action, int speed) throws BaseException {
        JSONObject channel = channel(deviceSerial, channelNo);
        if (!channel.optBoolean("ptz")) {
            throw new BaseException("PTZ not supported by " + deviceSerial + "/" + channelNo, ERROR_NOT_SUPPORTED);
        }
        String key = deviceSerial + "/" + channelNo;
        if (action == EZConstants.EZPTZAction.EZPTZActionSTART) {
            mPtzMoves.put(key, command);
        } else {
            mPtzMoves.remove(key);
        }
        Log.d(TAG, "PTZ " + key + " " + command + " " + action + " speed " + speed);
        return true;
    }

    public List<EZCloudRecordFile> searchRecordFileFromCloud(String deviceSerial, int channelNo,
                                                             Calendar startTime, Calendar endTime) throws BaseException {
        List<EZCloudRecordFile> list = new ArrayList<>();
        for (JSONObject record : findRecords(deviceSerial, channelNo, "cloudRecords", startTime, endTime)) {
            list.add(new EZCloudRecordFile(record.optString("fileId"),
                    time(record, "startTime"), time(record, "stopTime")));
        }
        return list;
    }

    public List<EZDeviceRecordFile> searchRecordFileFromDevice(String deviceSerial, int channelNo,
                                                               Calendar startTime, Calendar endTime) throws BaseException {
        List<EZDeviceRecordFile> list = new ArrayList<>();
        for (JSONObject record : findRecords(deviceSerial, channelNo, "cardRecords", startTime, endTime)) {
            list.add(new EZDeviceRecordFile(record.optString("fileName"),
                    time(record, "startTime"), time(record, "stopTime")));
        }
        return list;
    }

    /**
     * Recordings of the kind ("cloudRecords", "cardRecords") that overlap [start, end], oldest
     * first.
     */
    private synchronized List<JSONObject> findRecords(String deviceSerial, int channelNo, String kind,
                                                      Calendar start, Calendar end) throws BaseException {
        JSONArray records = channel(deviceSerial, channelNo).optJSONArray(kind);
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; records != null && i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (time(record, "startTime") <= end.getTimeInMillis()
                    && time(record, "stopTime") >= start.getTimeInMillis()) {
                found.add(record);
            }
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return a.optString("startTime").compareTo(b.optString("startTime"));
            }
        });
        Log.d(TAG, kind + " of " + deviceSerial + "/" + channelNo + ": " + found.size());
        return found;
    }

    /**
     * (Stand-in wiring, used by EZPlayer too.) The channel, when the SDK is initialised with a
     * known app key, the access token belongs to that app key and may reach the device, and the
     * device is online.
     */
    synchronized JSONObject channel(String deviceSerial, int channelNo) throws BaseException {
        try {
            if (sAppKey == null) {
                throw new BaseException("SDK not initialised", ERROR_NOT_INITIALISED);
            }
            JSONObject account = findAccount("accessToken", mAccessToken);
            if (account == null || !sAppKey.equals(account.getString("appKey"))) {
                throw new BaseException("access token invalid", ERROR_TOKEN);
            }
            JSONArray serials = account.getJSONArray("devices");
            JSONObject device = null;
            for (int i = 0; i < serials.length(); i++) {
                if (serials.getString(i).equals(deviceSerial)) {
                    device = findDevice(deviceSerial);
                }
            }
            if (device == null) {
                throw new BaseException("device " + deviceSerial + " not found", ERROR_DEVICE);
            }
            if (!device.optBoolean("online", true)) {
                throw new BaseException("device " + deviceSerial + " offline", ERROR_OFFLINE);
            }
            JSONArray channels = device.getJSONArray("channels");
            for (int i = 0; i < channels.length(); i++) {
                if (channels.getJSONObject(i).getInt("channelNo") == channelNo) {
                    return channels.getJSONObject(i);
                }
            }
            throw new BaseException("channel " + channelNo + " not found", ERROR_CHANNEL);
        } catch (JSONException e) {
            throw new BaseException("bad stand-in data: " + e.getMessage(), ERROR_PARAMETER);
        }
    }

    /**
     * (Stand-in wiring, used by EZPlayer.) The level last set for the channel, 0 when none.
     */
    synchronized int videoLevel(String deviceSerial, int channelNo) {
        Integer level = mVideoLevels.get(deviceSerial + "/" + channelNo);
        return level == null ? 0 : level;
    }

    /**
     * (Stand-in wiring, used by EZPlayer.) The device's verify code, empty when its video is not
     * encrypted.
     */
    synchronized String verifyCode(String deviceSerial) {
        try {
            JSONObject device = findDevice(deviceSerial);
            return device == null ? "" : device.optString("verifyCode");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * (Stand-in wiring, used by EZPlayer.) The recording of the kind whose key field equals value.
     */
    synchronized JSONObject findRecord(String deviceSerial, int channelNo, String kind, String key,
                                       String value) throws BaseException {
        JSONArray records = channel(deviceSerial, channelNo).optJSONArray(kind);
        for (int i = 0; records != null && i < records.length(); i++) {
            if (records.optJSONObject(i).optString(key).equals(value)) {
                return records.optJSONObject(i);
            }
        }
        throw new BaseException("record " + value + " not found", ERROR_PARAMETER);
    }

    static long time(JSONObject record, String field) {
        try {
            return new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).parse(record.getString(field)).getTime();
        } catch (JSONException | ParseException e) {
            throw new IllegalStateException("bad time in EZVIZ stand-in data: " + record, e);
        }
    }

    private JSONObject findAccount(String field, String value) throws JSONException {
        JSONArray accounts = data().getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString(field).equals(value)) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject findDevice(String deviceSerial) throws JSONException {
        JSONArray devices = data().getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("serial").equals(deviceSerial)) {
                return devices.getJSONObject(i);
            }
        }
        return null;
    }

    private synchronized JSONObject data() throws JSONException {
        if (mData == null) {
            mData = new JSONObject(StandInData.read(DATA_PROPERTY, DATA_RESOURCE));
        }
        return mData;
    }
}
