/*
 * Tests one detector's recordings. A shared helper opens DetectorRecordFragment for DET-0001
 * channel 1, waits for the first query to come back empty, then picks a range in the toolbar's
 * time panel and waits for StubServer's two recordings. Two tests tap a row into
 * DetectorRecordPlayFragment for alarm marks, audio, the jump to an alarm and full screen. The
 * local-clip test copies a resource clip into the device's record folder for LocalRecordFragment
 * to list and play. setUp starts StubServer and logs in before each test, and tearDown closes the
 * screens opened through DetectorScreens.
 */
package com.welnonor.secom.detector;

import static com.welnonor.secom.detector.DetectorScreens.loginAndBindService;
import static com.welnonor.secom.detector.DetectorScreens.open;
import static com.welnonor.secom.detector.DetectorScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.welnonor.detector.utils.DetUtils;
import com.welnonor.secom.R;
import com.welnonor.secom.frame.base.BaseActivity;
import com.welnonor.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * A detector's recordings (DeviceFragment opens DetectorRecordFragment and
 * LocalRecordFragment through BaseActivity with the extras tid, channel and name) on the CMS
 * stand-in's /record/query-by-time-range and /cms/record/download, and the local clips.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectorRecordTest {

    @Before
    public void setUp() {
        StubServer.start();
        loginAndBindService();
    }

    @After
    public void tearDown() {
        DetectorScreens.closeAll();
    }

    private static String text(View root, int id) {
        // root can be a list row, the panel or the window's decor view, and id must name a
        // TextView under it.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** One end of the range picked in DataTimePickDialog, from the panel's start or end field. */
    private static void pick(View panel, int field, int hour, int minute) {
        // Tapping the field opens DataTimePickDialog.
        panel.findViewById(field).performClick();
        // The date picker's root view is used so that both pickers and the confirm button can be
        // reached from one view.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_date_picker).getRootView();
        ((DatePicker) dialog.findViewById(R.id.dialog_date_picker)).updateDate(2024, 4, 1);
        ((TimePicker) dialog.findViewById(R.id.dialog_time_picker)).setHour(hour);
        ((TimePicker) dialog.findViewById(R.id.dialog_time_picker)).setMinute(minute);
        // Both ends get the same day, with updateDate's month counted from 0; only hour and minute
        // differ. Confirm writes the result back into the tapped field.
        dialog.findViewById(R.id.dialog_confirm).performClick();
    }

    private static BaseActivity recordsOf2024May1() throws Exception {
        // This opens the list for device DET-0001, channel 1.
        BaseActivity activity = open(DetectorRecordFragment.class, "tid", "DET-0001", "channel", "1");
        ListView list = activity.findViewById(R.id.lv_detector_record_list);
        // today has no recordings
        waitFor("today's query answered", () -> !ShadowDialog.getLatestDialog().isShowing());
        // The opening query has finished once its loading dialog is gone, and it yields nothing,
        // so the list is empty before any range is picked.
        assertEquals(0, list.getAdapter().getCount());

        ViewGroup toolbar = activity.findViewById(R.id.tb_detector_record_list);
        // The calendar button is found by type rather than id. The loop keeps overwriting
        // calendar, so the last ImageView among the toolbar's children wins.
        ImageView calendar = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageView) {
                calendar = (ImageView) toolbar.getChildAt(i);
            }
        }
        calendar.performClick();
        // The calendar opens a PopupWindow panel, taken as the latest popup the application has
        // shown.
        PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = panel.getContentView();
        // The range runs from 07:00 to 09:00, and the start field then shows the picked value in
        // yyyy-MM-dd HH:mm:ss form.
        pick(content, R.id.tv_panel_record_time_picker_start, 7, 0);
        pick(content, R.id.tv_panel_record_time_picker_end, 9, 0);
        assertEquals("2024-05-01 07:00:00", text(content, R.id.tv_panel_record_time_picker_start));
        content.findViewById(R.id.tv_panel_record_time_picker_confirm).performClick();
        // Confirm sends the range query, which is answered off the main thread, so the count is
        // polled until both recordings are listed.
        waitFor("the range's recordings", () -> list.getAdapter().getCount() == 2);
        return activity;
    }

    @Test
    public void recordingsOfAPickedRangeAreListedNewestFirst() throws Exception {
        BaseActivity activity = recordsOf2024May1();
        ListView list = activity.findViewById(R.id.lv_detector_record_list);
        // Measure and layout create the child rows, and getChildAt(0) is the first visible row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The rows run from latest start to earliest, so 08:00:00 comes before 07:29:55. The size
        // column is given in KB.
        assertEquals("2024-05-01 08:00:00 - 2024-05-01 08:00:10", text(list.getChildAt(0), R.id.tv_item_detector_view_list_title));
        assertEquals("2024-05-01 07:29:55 - 2024-05-01 07:30:05", text(list.getChildAt(1), R.id.tv_item_detector_view_list_title));
        assertTrue(text(list.getChildAt(1), R.id.tv_item_detector_view_list_size).endsWith(" KB"));
    }

    @Test
    public void recordingPlaysWithItsAlarmMarksListenAndFullScreen() throws Exception {
        BaseActivity activity = recordsOf2024May1();
        ListView list = activity.findViewById(R.id.lv_detector_record_list);
        // Tapping row 1, the earlier recording, pushes DetectorRecordPlayFragment onto the same
        // activity.
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof DetectorRecordPlayFragment);
        // The wall-clock time at opening is kept so the sleep before the jump waits only for what
        // is left of 3.1 s. For example, if 1.2 s have passed it sleeps 1.9 s, and Math.max keeps
        // the sleep at 0 once more than 3.1 s have passed.
        long opened = System.currentTimeMillis();

        // the recording's index holds one alarm, at 1 s
        ListView alarms = activity.findViewById(R.id.lv_detector_record_play);
        // The alarm list is filled from the cached recording's index, so one row there means
        // caching has finished. The end label then reads the two-second length.
        waitFor("the recording cached", () -> alarms.getAdapter().getCount() == 1);
        assertEquals("00:02", text(activity.getWindow().getDecorView(), R.id.tv_detector_record_play_end));
        alarms.measure(0, 0);
        alarms.layout(0, 0, 480, 800);
        // Alarms are numbered from 1 and give their offset in whole seconds.
        assertEquals("告警1：第1秒", text(alarms.getChildAt(0), R.id.tv_item_detector_record_alarm_list_title));

        activity.findViewById(R.id.iv_detector_record_play_voice).performClick();
        // The tip changes to the buffering text as soon as the voice icon is tapped.
        assertEquals("音频缓冲中…", text(activity.getWindow().getDecorView(), R.id.tv_detector_record_play_tip));

        // jumping is allowed 3 s after the screen opened
        Thread.sleep(Math.max(0, 3100 - (System.currentTimeMillis() - opened)));
        // Jumping shows a dialog while seeking. It must be showing at once and close when the seek
        // ends, leaving the progress at 1 s or more.
        alarms.getChildAt(0).findViewById(R.id.tv_item_detector_record_alarm_list_jump).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor("the jump to the alarm", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(((SeekBar) activity.findViewById(R.id.sb_detector_record_play)).getProgress() >= 1);

        // Full screen hides the toolbar. The first back press leaves full screen and brings the
        // toolbar back, but the play fragment stays in front.
        activity.findViewById(R.id.iv_detector_record_play_full).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.tb_detector_record_play).getVisibility());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tb_detector_record_play).getVisibility());
        assertTrue(activity.getCurrentFragment() instanceof DetectorRecordPlayFragment);
    }

    @Test
    public void localClipsAreListedAndPlayed() throws Exception {
        // a clip as the live screens record it: <start ms>.cms in the device's record folder
        File folder = new File(DetUtils.getRecordVideoPath(RuntimeEnvironment.getApplication(), "DET-0001"));
        // The clip is named after its start in milliseconds. The try block closes the resource
        // stream, and Files.copy throws if a file of that name is already there.
        try (InputStream in = getClass().getResourceAsStream("/cms/lobby.cms")) {
            Files.copy(in, new File(folder, "1714548595000.cms").toPath());
        }
        BaseActivity activity = open(LocalRecordFragment.class, "tid", "DET-0001", "name", "仓库探测器");
        ListView list = activity.findViewById(R.id.lv_local_record_list);
        // The folder is read off the main thread, so the count is polled until the one clip is
        // listed, after which the empty view must be gone.
        waitFor("the folder read", () -> list.getAdapter().getCount() == 1);
        assertEquals(View.GONE, activity.findViewById(R.id.view_local_record_empty).getVisibility());

        list.performItemClick(null, 0, 0);
        // The end label starts as " / 00:00", so any other text means the clip's length was read
        // after the tap.
        waitFor("the clip played", () -> !" / 00:00".equals(text(activity.getWindow().getDecorView(), R.id.tv_local_record_end)));
        // As on the play screen, full screen hides the toolbar and back restores it.
        activity.findViewById(R.id.iv_local_record_full).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.tb_local_record_list).getVisibility());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tb_local_record_list).getVisibility());

        // a device without clips shows the empty view
        BaseActivity other = open(LocalRecordFragment.class, "tid", "DET-0002", "name", "");
        waitFor("the empty folder read", () -> other.findViewById(R.id.view_local_record_empty).getVisibility() == View.VISIBLE);
    }
}
