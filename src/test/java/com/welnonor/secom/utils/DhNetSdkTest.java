/*
 * Exercises DhNetSdk login (direct and through P2P), record search and playback by file against a
 * device at a local address. The SDK reports results through callbacks on other threads, so the
 * login and search helpers wait up to 10 seconds on a CountDownLatch and pass the results out
 * through a final array or list. Every test logs in on its own DhNetSdk before it searches or
 * plays.
 */
package com.welnonor.secom.utils;


import com.company.NetSDK.NET_RECORDFILE_INFO;
import com.company.NetSDK.NET_TIME;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Dahua login, record search and playback through DhNetSdk, against the stand-in device of
 * stubs/host/resources/dahua-standin.json (127.0.0.1:37777, tid dh-cam-0001, admin/cam0001pw).
 */
@RunWith(RobolectricTestRunner.class)
public class DhNetSdkTest {
    private static final String IP = "127.0.0.1";
    private static final int PORT = 37777;
    private static final String TID = "dh-cam-0001";
    private static final String USER = "admin";
    private static final String PASSWORD = "cam0001pw";

    private static long login(DhNetSdk sdk, boolean p2p, String password) throws InterruptedException {
        final long[] result = {-1};
        final CountDownLatch done = new CountDownLatch(1);
        DhNetSdk.LoginResultCallBack callBack = new DhNetSdk.LoginResultCallBack() {
            @Override
            public void OnLoginResult(long pID) {
                result[0] = pID;
                done.countDown();
            }
        };
        // The call returns 0 when the request was sent. The real handle arrives later in
        // OnLoginResult, where 0 means the login failed.
        long sent = p2p ? sdk.loginByP2P("p2p.example", 8800, TID, PORT, USER, password, callBack)
                : sdk.login(IP, PORT, USER, password, callBack);
        assertEquals(0, sent);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    /**
     * Only year through minute are set, so the seconds keep the NET_TIME default.
     */
    private static NET_TIME time(int year, int month, int day, int hour, int minute) {
        NET_TIME time = new NET_TIME();
        time.dwYear = year;
        time.dwMonth = month;
        time.dwDay = day;
        time.dwHour = hour;
        time.dwMinute = minute;
        return time;
    }

    /**
     * The callback's second argument, named pID, is used as the number of valid entries in info.
     * For example, pID 2 copies info[0] and info[1] and ignores the rest of the array.
     */
    private static List<NET_RECORDFILE_INFO> search(DhNetSdk sdk, int channel, NET_TIME start, NET_TIME end)
            throws InterruptedException {
        final List<NET_RECORDFILE_INFO> found = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        sdk.SearchRecords(channel, start, end, new DhNetSdk.SearchRecordCallBack() {
            @Override
            public void OnSearchResult(NET_RECORDFILE_INFO[] info, int pID) {
                for (int i = 0; i < pID; i++) {
                    found.add(info[i]);
                }
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return found;
    }

    @Test
    public void loginSucceedsOnlyWithTheDevicePassword() throws Exception {
        DhNetSdk direct = new DhNetSdk();
        long handle = login(direct, false, PASSWORD);
        assertNotEquals(0, handle);
        // The handle given to the callback is also stored in mLoginHandle, and a failed login
        // leaves that field at 0.
        assertEquals(handle, direct.mLoginHandle);

        DhNetSdk wrong = new DhNetSdk();
        assertEquals(0, login(wrong, false, "wrong"));
        assertEquals(0, wrong.mLoginHandle);

        // P2P: the device is found by its tid and reached through a local port on 127.0.0.1
        DhNetSdk p2p = new DhNetSdk();
        // P2P login takes the P2P server and port, the device's tid and its port instead of an IP
        // address.
        assertNotEquals(0, login(p2p, true, PASSWORD));
        assertEquals(0, login(new DhNetSdk(), true, "wrong"));
    }

    @Test
    public void searchListsOnlyTheChannelsRecordingsInTheRange() throws Exception {
        DhNetSdk sdk = new DhNetSdk();
        assertNotEquals(0, login(sdk, false, PASSWORD));

        // channel 1 (the SDK's 0), 2024-05-01 07:30 to 11:00
        List<NET_RECORDFILE_INFO> found = search(sdk, 1, time(2024, 5, 1, 7, 30), time(2024, 5, 1, 11, 0));

        // The range selects two records. The first starts after the range start and has size
        // 51200, and its ch is 0.
        assertEquals(2, found.size());
        assertEquals("2024-05-01 08:00:00", found.get(0).starttime.toString());
        assertEquals("2024-05-01 08:30:00", found.get(0).endtime.toString());
        assertEquals(51200, found.get(0).size);
        assertEquals(0, found.get(0).ch);
        // overlaps the end of the range
        assertEquals("2024-05-01 10:45:00", found.get(1).starttime.toString());
    }

    @Test
    public void playbackReportsPositionUntilTheEnd() throws Exception {
        DhNetSdk sdk = new DhNetSdk();
        assertNotEquals(0, login(sdk, false, PASSWORD));
        // The narrow window is used to pick a single recording, and the first match is played.
        NET_RECORDFILE_INFO record = search(sdk, 1, time(2024, 5, 1, 13, 0), time(2024, 5, 1, 13, 5)).get(0);

        final List<Integer> positions = new ArrayList<>();
        final List<Integer> totals = new ArrayList<>();
        final CountDownLatch end = new CountDownLatch(1);
        assertTrue(sdk.startPlayBackByFile(record, new DhNetSdk.DownLoadPosCallBack() {
            @Override
            public void invoke(long lPlayHandle, int dwTotalSize, int dwDownLoadSize) {
                // Every report records the total and downloaded sizes. A downloaded size of -1
                // marks the end and releases the latch.
                totals.add(dwTotalSize);
                positions.add(dwDownLoadSize);
                if (dwDownLoadSize == -1) {
                    end.countDown();
                }
            }
        }, null));
        // jump to the last seconds, as the seek bar does
        assertTrue(sdk.playBackSeek(-1, 20480 - 40));
        assertTrue(end.await(10, TimeUnit.SECONDS));
        // The last report is the -1 end marker, so the one before it must show the whole 20480
        // downloaded.
        assertEquals(Integer.valueOf(20480), positions.get(positions.size() - 2));
        assertEquals(Integer.valueOf(20480), totals.get(0));
    }
}
