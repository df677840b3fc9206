package com.lorreno.opensdk.api;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.welnonor.stub.StandInData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the LeChange open SDK's API entry (the native SDK and the LeChange open cloud are
 * not to be had here). It holds the cloud in memory: the access tokens it accepts, the devices
 * each token may reach, and each channel's card and cloud recordings. The starting state is read
 * from the JSON file named by the system property {@code lc.standin.data}, else from the class
 * path resource {@code lechange-standin.json} (stubs/host/resources).
 *
 * Answers are JSON texts of the form {"code":"0","msg":"...","data":{...}}; a refused request
 * carries the open API's error code (TK1003 token, DV1011 device, DV1007 offline).
 */
public class LCOpenSDK_Api {

    private static final String TAG = "LCOpenSDK_Api";

    public static final String DATA_PROPERTY = "lc.standin.data";
    public static final String DATA_RESOURCE = "lechange-standin.json";

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static String sHost;
    private static JSONObject sData;

    public static void setHost(String host) {
        Log.d(TAG, "setHost " + host);
        sHost = host;
    }

    /**
     * Card recordings of one channel that overlap [beginTime, endTime] ("yyyy-MM-dd HH:mm:ss"),
     * oldest first, cut to queryRange ("1-28": 1-based, both ends included).
     */
    public static String queryLocalRecords(String token, String deviceId, int channelId,
                                           String beginTime, String endTime, String queryRange) {
        return queryRecords(token, deviceId, channelId, beginTime, endTime, queryRange, "localRecords");
    }

    /**
     * Cloud recordings, as {@link #queryLocalRecords}.
     */
    public static String queryCloudRecords(String token, String deviceId, int channelId,
                                           String beginTime, String endTime, String queryRange) {
        return queryRecords(token, deviceId, channelId, beginTime, endTime, queryRange, "cloudRecords");
    }

    private static String queryRecords(String token, String deviceId, int channelId, String beginTime,
                                       String endTime, String queryRange, String kind) {
        Log.d(TAG, sHost + " " + kind + " token=" + token + " deviceId=" + deviceId + " channel=" + channelId
                + " " + beginTime + " - " + endTime + " range=" + queryRange);
        try {
            String refused = checkDevice(token, deviceId);
            if (refused != null) {
                return answer(refused, errorMessage(refused), new JSONObject());
            }
            JSONObject channel = findChannel(deviceId, channelId);
            long begin = parseTime(beginTime);
            long end = parseTime(endTime);
            List<JSONObject> found = new ArrayList<>();
            JSONArray records = channel == null ? null : channel.optJSONArray(kind);
            for (int i = 0; records != null && i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                if (parseTime(record.getString("beginTime")) <= end
                        && parseTime(record.getString("endTime")) >= begin) {
                    found.add(record);
                }
            }
            Collections.sort(found, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return a.optString("beginTime").compareTo(b.optString("beginTime"));
                }
            });
            String[] range = queryRange.split("-");
            int from = Math.max(1, Integer.parseInt(range[0].trim()));
            int to = Math.min(found.size(), Integer.parseInt(range[1].trim()));
            JSONArray list = new JSONArray();
            for (int i = from; i <= to; i++) {
                list.put(found.get(i - 1));
            }
            return answer("0", "操作成功", new JSONObject().put("records", list));
        } catch (JSONException | ParseException | RuntimeException e) {
            Log.d(TAG, "bad request: " + e);
            return "{\"code\":\"OP1009\",\"msg\":\"参数错误\",\"data\":{}}";
        }
    }

    /**
     * (Stand-in wiring, used by its play window too.) Null when the token may reach the device and the device is online, else the error code.
     */
    public static synchronized String checkDevice(String token, String deviceId) throws JSONException {
        JSONArray tokens = data().getJSONArray("tokens");
        JSONObject account = null;
        for (int i = 0; i < tokens.length(); i++) {
            if (tokens.getJSONObject(i).getString("accessToken").equals(token)) {
                account = tokens.getJSONObject(i);
            }
        }
        if (account == null) {
            return "TK1003";
        }
        JSONArray devices = account.getJSONArray("devices");
        boolean bound = false;
        for (int i = 0; i < devices.length(); i++) {
            bound |= devices.getString(i).equals(deviceId);
        }
        JSONObject device = findDevice(deviceId);
        if (!bound || device == null) {
            return "DV1011";
        }
        if (!device.optBoolean("online", true)) {
            return "DV1007";
        }
        return null;
    }

    private static synchronized JSONObject findDevice(String deviceId) throws JSONException {
        JSONArray devices = data().getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("deviceId").equals(deviceId)) {
                return devices.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject findChannel(String deviceId, int channelId) throws JSONException {
        JSONObject device = findDevice(deviceId);
        JSONArray channels = device == null ? null : device.optJSONArray("channels");
        for (int i = 0; channels != null && i < channels.length(); i++) {
            if (channels.getJSONObject(i).getInt("channelId") == channelId) {
                return channels.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * The recording of the device whose field {@code key} ("recordId" of a cloud recording,
     * "recordPath" of a card recording) equals value, on any of its channels.
     */
    public static JSONObject findRecord(String deviceId, String kind, String key, String value) throws JSONException {
        JSONObject device = findDevice(deviceId);
        JSONArray channels = device == null ? null : device.optJSONArray("channels");
        for (int i = 0; channels != null && i < channels.length(); i++) {
            JSONArray records = channels.getJSONObject(i).optJSONArray(kind);
            for (int j = 0; records != null && j < records.length(); j++) {
                if (records.getJSONObject(j).optString(key).equals(value)) {
                    return records.getJSONObject(j);
                }
            }
        }
        return null;
    }

    public static long parseTime(String time) throws ParseException {
        return new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).parse(time).getTime();
    }

    private static String answer(String code, String msg, JSONObject data) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg).put("data", data).toString();
    }

    private static String errorMessage(String code) {
        switch (code) {
            case "TK1003":
                return "非法token";
            case "DV1011":
                return "设备未添加，请先绑定设备";
            case "DV1007":
                return "设备离线";
            default:
                return code;
        }
    }

    private static JSONObject data() throws JSONException {
        if (sData == null) {
            sData = new JSONObject(StandInData.read(DATA_PROPERTY, DATA_RESOURCE));
        }
        return sData;
    }
}
