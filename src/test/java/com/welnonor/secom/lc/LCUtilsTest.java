/*
 * Queries LCUtils for local and cloud recordings of device LC1000000001 and checks the lists it
 * hands back. Each query goes through the singleton, which keeps the token and listener set
 * earlier, so later calls in a test reuse them. Listeners store the list in mResult, and
 * awaitResult clears it, then runs the main looper until an answer arrives. The cloud test also
 * shows a wrong token still gets an answer, an empty list.
 */
package com.welnonor.secom.lc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welnonor.secom.lc.entity.RecordInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * LCUtils' record queries against the LeChange stand-in's default data (lechange-standin.json):
 * device LC1000000001, channel 0, token lc-token-0001.
 */
@RunWith(RobolectricTestRunner.class)
public class LCUtilsTest {

    private static final String TOKEN = "lc-token-0001";
    private static final String DEVICE = "LC1000000001";

    /**
     * Written by the listeners on the main looper and read by awaitResult on the test thread.
     */
    private List<RecordInfo> mResult;

    @Test
    public void localRecordsOfARangeAreListedAndAnEmptyRangeGivesNone() throws Exception {
        // initToken and the listener setter return the singleton, so the calls chain into the
        // query.
        LCUtils.getInstance().initToken(TOKEN).setOnLocalRecordListener(new LCUtils.OnLocalRecordListener() {
            @Override
            public void onResult(List<RecordInfo> list) {
                mResult = list;
            }
        }).queryRecordList(0, DEVICE, "2024-05-01 00:00:00", "2024-05-01 23:59:00", 1, 28);
        List<RecordInfo> day = awaitResult();
        assertEquals(2, day.size());
        assertEquals(RecordInfo.RecordType.DeviceLocal, day.get(0).getType());
        // Start and end times are compared as epoch milliseconds parsed by time().
        assertEquals(time("2024-05-01 08:00:00"), day.get(0).getStartTime());
        assertEquals(time("2024-05-01 08:05:00"), day.get(0).getEndTime());
        assertTrue(day.get(1).getRecordPath().contains("09.30.00-09.32.30"));

        // Reuses the token and local listener the singleton kept from the first query.
        LCUtils.getInstance().queryRecordList(0, DEVICE, "2024-05-03 00:00:00", "2024-05-03 23:59:00", 1, 28);
        assertEquals(0, awaitResult().size());
    }

    @Test
    public void cloudRecordsAreListedOnlyWithTheDevicesToken() throws Exception {
        LCUtils.OnCloudRecordListener listener = new LCUtils.OnCloudRecordListener() {
            @Override
            public void onResult(List<RecordInfo> list) {
                mResult = list;
            }
        };
        // awaitResult fails on no answer, so this shows a wrong token still calls back, with an
        // empty list.
        LCUtils.getInstance().initToken("not-a-token").setOnCloudRecordListener(listener)
                .queryCloudRecordList(0, DEVICE, "2024-05-01 00:00:00", "2024-05-01 23:59:00", 1, 28);
        assertEquals(0, awaitResult().size());

        // The narrower time window keeps only one cloud recording.
        LCUtils.getInstance().initToken(TOKEN).setOnCloudRecordListener(listener)
                .queryCloudRecordList(0, DEVICE, "2024-05-01 08:10:00", "2024-05-01 09:00:00", 1, 28);
        List<RecordInfo> list = awaitResult();
        assertEquals(1, list.size());
        assertEquals(RecordInfo.RecordType.PublicCloud, list.get(0).getType());
        assertEquals("LC1000000001-0-20240501081500", list.get(0).getRecordID());
    }

    /** The query answers on its own thread and hands the list on through the main looper. */
    private List<RecordInfo> awaitResult() throws InterruptedException {
        // Cleared first so a result from an earlier query cannot satisfy the wait; 500 rounds of
        // 10 ms give about 5 seconds.
        mResult = null;
        for (int i = 0; i < 500 && mResult == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no answer from LCUtils", mResult);
        return mResult;
    }

    private static long time(String text) throws Exception {
        // Parses in the JVM's default time zone and returns epoch milliseconds.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(text).getTime();
    }
}
