/*
 * Runs record queries for one device channel through a single shared instance. Callers chain
 * initToken and a listener setter, then call a query method. Each query captures the token and
 * listener current at that moment, runs the SDK request on a new thread, parses the JSON answer
 * with toRecordList, and posts the list to the main looper. Replacing the token or listener later
 * does not affect a query that is already running.
 */
package com.welnonor.secom.lc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welnonor.secom.entity.lc.DeviceInfo;
import com.welnonor.secom.lc.entity.RecordInfo;
import com.lorreno.opensdk.api.LCOpenSDK_Api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 乐橙工具类：用设备的 token 查询通道的本地（SD卡）录像和云录像，并把能力级字符串转为位标志。
 * Queries run on their own thread; the result list is handed to the listener on the main thread.
 * A refused or failed query hands on an empty list.
 */
public class LCUtils {

    private static final String TAG = "LCUtils";

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Created on first use by getInstance and kept for the life of the process, so its token and
     * listeners carry over from one caller to the next.
     */
    private static LCUtils sInstance;

    private String mToken;
    private OnLocalRecordListener mOnLocalRecordListener;
    private OnCloudRecordListener mOnCloudRecordListener;

    public interface OnLocalRecordListener {
        void onResult(List<RecordInfo> list);
    }

    public interface OnCloudRecordListener {
        void onResult(List<RecordInfo> list);
    }

    /**
     * Synchronized so two threads calling at the same moment cannot create two instances.
     */
    public static synchronized LCUtils getInstance() {
        if (sInstance == null) {
            sInstance = new LCUtils();
        }
        return sInstance;
    }

    /**
     * Returns the same instance so the setup calls can be chained before a query.
     */
    public LCUtils initToken(String token) {
        mToken = token;
        return this;
    }

    public LCUtils setOnLocalRecordListener(OnLocalRecordListener listener) {
        mOnLocalRecordListener = listener;
        return this;
    }

    public LCUtils setOnCloudRecordListener(OnCloudRecordListener listener) {
        mOnCloudRecordListener = listener;
        return this;
    }

    /**
     * 查询设备本地录像
     *
     * @param startTime  "yyyy-MM-dd HH:mm:ss"
     * @param endTime    "yyyy-MM-dd HH:mm:ss"
     * @param beginIndex 第一条的序号（从1开始）
     * @param endIndex   最后一条的序号
     */
    public void queryRecordList(final int channelIndex, final String deviceId, final String startTime,
                                final String endTime, final int beginIndex, final int endIndex) {
        // Copied into locals on the calling thread so the background thread sees the values
        // current at call time.
        final String token = mToken;
        final OnLocalRecordListener listener = mOnLocalRecordListener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String answer = LCOpenSDK_Api.queryLocalRecords(token, deviceId, channelIndex,
                        startTime, endTime, beginIndex + "-" + endIndex);
                final List<RecordInfo> list = toRecordList(answer, RecordInfo.RecordType.DeviceLocal);
                // The result is delivered on the main thread, so listeners can update views
                // directly.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // With no listener registered, the query still runs and its result is
                        // dropped.
                        if (listener != null) {
                            listener.onResult(list);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 查询云录像，参数同 queryRecordList
     */
    public void queryCloudRecordList(final int channelIndex, final String deviceId, final String startTime,
                                     final String endTime, final int beginIndex, final int endIndex) {
        final String token = mToken;
        final OnCloudRecordListener listener = mOnCloudRecordListener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String answer = LCOpenSDK_Api.queryCloudRecords(token, deviceId, channelIndex,
                        startTime, endTime, beginIndex + "-" + endIndex);
                final List<RecordInfo> list = toRecordList(answer, RecordInfo.RecordType.PublicCloud);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onResult(list);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Turns an SDK answer into records. The answer must be a JSON object whose "code" is exactly
     * the string "0" and that has data.records as an array; each record needs parseable beginTime
     * and endTime strings, while recordId and recordPath may be missing and then become null.
     */
    private static List<RecordInfo> toRecordList(String answer, RecordInfo.RecordType type) {
        List<RecordInfo> list = new ArrayList<>();
        try {
            JSONObject result = new JSONObject(answer);
            // getString throws when "code" is missing, so that case ends in the catch and also
            // yields an empty list.
            if (!"0".equals(result.getString("code"))) {
                Log.d(TAG, "query refused: " + result.optString("code") + " " + result.optString("msg"));
                return list;
            }
            JSONArray records = result.getJSONObject("data").getJSONArray("records");
            // A new formatter for each call, because SimpleDateFormat cannot be shared between
            // threads; times are read in the device's default time zone and turned into epoch
            // milliseconds.
            SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                RecordInfo info = new RecordInfo();
                info.setType(type);
                info.setRecordID(record.optString("recordId", null));
                info.setRecordPath(record.optString("recordPath", null));
                info.setStartTime(format.parse(record.getString("beginTime")).getTime());
                info.setEndTime(format.parse(record.getString("endTime")).getTime());
                list.add(info);
            }
        } catch (JSONException | ParseException e) {
            Log.d(TAG, "bad answer: " + answer);
            // A single malformed record empties the whole list, so callers get all records or
            // none.
            list.clear();
        }
        return list;
    }

    // 将能力级字符串转换为位标志：即 entity.lc.DeviceInfo 的转换
    public static int stringToAbility(String abilityS) {
        // Only passes through to DeviceInfo, so callers in this package can convert abilities
        // without importing the entity class.
        return DeviceInfo.stringToAbility(abilityS);
    }
}
