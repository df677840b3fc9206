/*
 * Drives PlayStreamFragment end to end under Robolectric, checking each feature against the stub
 * stream server started in setUp. The fragment is hosted in BaseActivity with a tid and channel
 * extra. The main looper and the server side are joined by waitFor and status: waitFor idles the
 * looper and polls a condition every 20 ms for up to ten seconds, and status reads the server's
 * JSON status for one stream id. The single test runs its steps in a fixed order, because each
 * step (talk, listen, record, mode, full screen, channel switch) starts from the state the
 * previous one left.
 */
package com.welnonor.secom.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welnonor.detector.utils.DetUtils;
import com.welnonor.secom.MainTabs;
import com.welnonor.secom.R;
import com.welnonor.secom.entity.PlayMenu;
import com.welnonor.secom.frame.base.BaseActivity;
import com.welnonor.stub.server.StubServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The detector camera's live stream, opened as DeviceDetailFragment opens it (tid, channel
 * position), played from the CMS stand-in, with talk, listen, local recording, mode and full screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayStreamFragmentTest {
    /**
     * Base URL returned by StubServer.start(); status builds every query on it.
     */
    private String mServer;

    @Before
    public void setUp() {
        // Started before each test, so the login and the fragment's stream requests have a server
        // to reach.
        mServer = StubServer.start();
        // Granting storage and microphone access up front lets the recording and talk paths pass
        // their permission checks without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        MainTabs.loginAgent("demo", "123456");
    }

    /**
     * Runs the tasks queued on the paused main looper; callbacks posted from worker threads only
     * take effect when this runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each round idles the main looper first, so posted callbacks land before the condition is
     * checked, then sleeps 20 ms. It fails with an AssertionError naming what once more than 10000
     * ms have passed.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that turns true in the
            // last round still passes.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Returns the whole status body as UTF-8 text; callers only search it for JSON fragments such
     * as "viewers":1.
     */
    private String status(String streamId) throws Exception {
        InputStream in = new URL(mServer + "/stream/status?id=" + streamId).openStream();
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Title of the PlayMenu at that grid position, used to see whether a button switched its
     * label.
     */
    private static String menuTitle(GridView menu, int position) {
        return ((PlayMenu) menu.getAdapter().getItem(position)).getTitle();
    }

    @Test
    public void liveStreamWithTalkListenRecordModeAndFullScreen() throws Exception {
        // fragment_name tells BaseActivity which fragment to host; TID and CHANNEL pick the device
        // and its first channel, position 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class)
                .putExtra("fragment_name", PlayStreamFragment.class.getName())
                .putExtra(PlayStreamFragment.TID, "DET-0001")
                .putExtra(PlayStreamFragment.CHANNEL, 0);
        // setup() drives the activity through create, start and resume, so the fragment's view
        // exists when the next line reads it.
        final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        final View root = activity.getCurrentFragment().getView();
        final GridView menu = (GridView) root.findViewById(R.id.gv_play_stream_menu);

        // channel 0 plays its standard-definition stream from the stand-in
        waitFor("onPrepared", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The progress bar going GONE marks the player as prepared.
                return root.findViewById(R.id.pb_play_stream_bar).getVisibility() == View.GONE;
            }
        });
        // Channel position 0 is shown numbered from 1, and its stream id ends in ch1; the channel
        // grid offers two channels.
        assertEquals("通道1", ((TextView) root.findViewById(R.id.tv_play_stream_channel)).getText().toString());
        assertEquals(2, ((GridView) root.findViewById(R.id.gv_play_stream_channel)).getAdapter().getCount());
        // One viewer on the SD stream id shows the fragment really pulled it.
        assertTrue(status("DET-0001-ch1-sd").contains("\"viewers\":1"));

        // talk: /talk/request on the device's session address, then the talk upload
        menu.performItemClick(null, 1, 1);
        // Talk is confirmed on the server first, which sees the talk flag, and then on the menu,
        // whose title the fragment updates afterwards.
        waitFor("talking", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return status("DET-0001-ch1-sd").contains("\"talking\":true");
            }
        });
        waitFor("talk title", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getString(R.string.device_play_talking).equals(menuTitle(menu, 1));
            }
        });

        // listen closes the talk
        menu.performItemClick(null, 2, 2);
        // The listen title changes at once without waiting; the talk closing reaches the server
        // later and is polled.
        assertEquals(activity.getString(R.string.device_play_listening), menuTitle(menu, 2));
        waitFor("talk closed", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return status("DET-0001-ch1-sd").contains("\"talking\":false")
                        && activity.getString(R.string.device_play_talk).equals(menuTitle(menu, 1));
            }
        });

        // local recording into the device's record folder
        TextView record = (TextView) root.findViewById(R.id.tv_play_stream_record);
        record.performClick();
        // The first click starts recording, and the label and record tip change synchronously.
        assertEquals(activity.getString(R.string.hm_play_recording), record.getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_play_stream_record_tip).getVisibility());
        // Sleeping 1.5 s lets the recorder write real data, so the saved file holds more than 200
        // bytes.
        Thread.sleep(1500);
        record.performClick();
        // The second click stops and saves; the toast shows the save-path message and exactly one
        // file sits in the device's record folder.
        assertEquals(activity.getString(R.string.lc_video_record_save_path), ShadowToast.getTextOfLatestToast());
        File[] files = new File(DetUtils.getRecordVideoPath(activity, "DET-0001")).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].length() > 200);

        // mode: the panel lists the channel's streams, picking HD plays it
        root.findViewById(R.id.iv_play_stream_mode).performClick();
        // The mode panel is a PopupWindow; Robolectric's shadow application keeps the latest one
        // shown, which is how the test reaches its list.
        PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView modes = (ListView) panel.getContentView().findViewById(R.id.lv_panel_video_mode);
        // The panel lists three modes; row 1 plays HD, which is confirmed by the HD stream id
        // getting one viewer.
        assertEquals(3, modes.getAdapter().getCount());
        modes.performItemClick(null, 1, 1);
        waitFor("HD stream pulled", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return status("DET-0001-ch1-hd").contains("\"viewers\":1");
            }
        });

        // full screen hides the toolbar and turns landscape; back leaves full screen first
        root.findViewById(R.id.iv_play_stream_full).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.tb_play_stream).getVisibility());
        // The first back press restores the toolbar and portrait orientation instead of closing
        // the screen.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, root.findViewById(R.id.tb_play_stream).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // another channel picked while recording ends and keeps the recording first
        record.performClick();
        // A second recording runs for 1.5 s, then channel position 1 is picked. The switch stops
        // and saves it, so the label returns to its idle text and the folder holds two files.
        Thread.sleep(1500);
        ((GridView) root.findViewById(R.id.gv_play_stream_channel)).performItemClick(null, 1, 1);
        assertEquals(activity.getString(R.string.hm_play_record), record.getText().toString());
        assertEquals(activity.getString(R.string.lc_video_record_save_path), ShadowToast.getTextOfLatestToast());
        assertEquals(2, new File(DetUtils.getRecordVideoPath(activity, "DET-0001")).listFiles().length);
    }
}
