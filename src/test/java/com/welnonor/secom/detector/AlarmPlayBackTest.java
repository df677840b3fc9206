/*
 * Tests playback of the clips linked to an alarm. Each test opens the alarm log and taps a row to
 * bring DetectorPlayBackFragment to the front in the same BaseActivity, then polls the UI while
 * clips load on other threads. setUp switches the JVM default time zone to UTC, starts StubServer
 * and logs in; tearDown closes the screens and restores the zone. pickSecondChannel switches to
 * the image clip through the channel dialog. The snapshot test then follows the image area into
 * DetectorImageFragment and pages through its frames.
 */
package com.welnonor.secom.detector;

import static com.welnonor.secom.detector.DetectorScreens.loginAndBindService;
import static com.welnonor.secom.detector.DetectorScreens.open;
import static com.welnonor.secom.detector.DetectorScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welnonor.detector.view.ISeekBar;
import com.welnonor.secom.R;
import com.welnonor.secom.frame.base.BaseActivity;
import com.welnonor.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

/**
 * An alarm's linked clips, from the alarm log's row (AlarmLogFragment opens
 * DetectorPlayBackFragment), looked up by the alarm's eid on the CMS stand-in and played; the
 * image clip's frames in DetectorImageFragment.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmPlayBackTest {
    /**
     * This holds the zone in force before setUp so tearDown can restore it, since
     * TimeZone.setDefault changes the default for the whole JVM.
     */
    private TimeZone mTimeZone;

    @Before
    public void setUp() {
        // the centre's alarm times and the CMS clip times (UTC) meet in UTC
        mTimeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        StubServer.start();
        loginAndBindService();
    }

    @After
    public void tearDown() {
        DetectorScreens.closeAll();
        TimeZone.setDefault(mTimeZone);
    }

    /** The alarm log, its row at position tapped: the playback screen in front. */
    private static BaseActivity playBackOfRow(int position) {
        BaseActivity activity = open(AlarmLogFragment.class);
        RecyclerView list = activity.findViewById(R.id.rv_alarm_log);
        list.measure(0, 0);
        // measure(0, 0) leaves both sides unspecified. layout then gives the list a 480x800 frame,
        // so view holders exist; before any layout, findViewHolderForAdapterPosition returns null.
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row tap has to replace the log with the playback fragment inside the same activity
        // once the looper has run.
        assertTrue(activity.getCurrentFragment() instanceof DetectorPlayBackFragment);
        return activity;
    }

    private static String text(BaseActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The second linked channel (the image clip) picked in AlarmLogSelectDialog. */
    private static void pickSecondChannel(BaseActivity activity) throws Exception {
        TextView multi = activity.findViewById(R.id.tv_detector_play_back_multi_channel);
        assertEquals(View.VISIBLE, multi.getVisibility());
        assertEquals("共2路联动录像，点击切换", multi.getText().toString());
        multi.performClick();
        // The dialog's list holds one entry per linked channel.
        ListView channels = ShadowDialog.getLatestDialog().findViewById(R.id.lv_alarm_log_select_dialog);
        // A null view with position 1 and id 1 selects the second channel.
        channels.performItemClick(null, 1, 1);
        // The image clip loads off the main thread, so this polls until its area is visible.
        waitFor("the image clip prepared", () -> activity.findViewById(R.id.rl_alarm_log_image).getVisibility() == View.VISIBLE);
    }

    @Test
    public void linkedClipPlaysPausesListensSeeksStopsAndCyclesKeyFrames() throws Exception {
        // Row 0 is the newest alarm in the log.
        BaseActivity activity = playBackOfRow(0);
        Button play = activity.findViewById(R.id.btn_alarm_log_play);
        Button voice = activity.findViewById(R.id.btn_alarm_log_voice);
        ISeekBar seekBar = activity.findViewById(R.id.sb_alarm_log_progress);

        // channel 1: the video clip tagged with the alarm's eid
        waitFor("the video clip cached", () -> "缓存完成".equals(text(activity, R.id.tv_alarm_log_tip)));
        // Once the video clip is cached, the voice button is shown and the seek bar's max is
        // positive, which means the clip's length is known.
        assertEquals(View.VISIBLE, voice.getVisibility());
        assertTrue(seekBar.getMax() > 0);

        // The label names the next action. After the first tap it reads 播放 and after the second
        // 暂停, so each tap toggles between the two.
        play.performClick();
        assertEquals("播放", play.getText().toString());
        play.performClick();
        assertEquals("暂停", play.getText().toString());
        voice.performClick(); // listen while playing

        // The seek to halfway comes before stop, so stop is checked to reset both the label and
        // the progress to 0 from a non-zero position.
        seekBar.setProgress(seekBar.getMax() / 2);
        activity.findViewById(R.id.btn_alarm_log_stop).performClick();
        assertEquals("播放", play.getText().toString());
        assertEquals(0, seekBar.getProgress());

        // channel 2: frames around the alarm; cycling them needs the alarm's frames (else a toast
        // and the label stays)
        pickSecondChannel(activity);
        // After the switch to the image clip, the voice button is hidden.
        assertEquals(View.GONE, voice.getVisibility());
        play.performClick();
        assertEquals("播放", play.getText().toString());
        // With the alarm's frames present, the cycle tap starts playback and turns the label to
        // 暂停. Without them, a toast appears and the label stays at 播放.
        activity.findViewById(R.id.rl_alarm_log_cycle).performClick();
        assertEquals("暂停", play.getText().toString());
    }

    @Test
    public void snapshotFramesArePagedThrough() throws Exception {
        BaseActivity activity = playBackOfRow(0);
        // Channel 1 has to be ready, signalled by the voice button, before the switch, in the same
        // order as the first test.
        waitFor("the video clip prepared", () -> activity.findViewById(R.id.btn_alarm_log_voice).getVisibility() == View.VISIBLE);
        pickSecondChannel(activity);
        waitFor("the image clip cached", () -> "缓存完成".equals(text(activity, R.id.tv_alarm_log_tip)));

        // Tapping the image area puts DetectorImageFragment in front on the same activity.
        activity.findViewById(R.id.rl_alarm_log_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof DetectorImageFragment);

        ViewPager pager = activity.findViewById(R.id.pv_detector_image);
        int count = pager.getAdapter().getCount();
        assertTrue(count > 1);
        assertEquals("DET-0001", text(activity, R.id.tv_detector_image_title));
        // The tip is page/total counted from 1, so page 0 shows 1/count and page 1 shows 2/count.
        assertEquals("1/" + count, text(activity, R.id.tv_detector_image_tip));
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2/" + count, text(activity, R.id.tv_detector_image_tip));
    }

    @Test
    public void alarmsWithoutALinkedClipSaySo() throws Exception {
        // newest first: an alarm whose eid no clip carries, then one without an eid
        AlarmLogTest.pushAlarm("PNL-0001-no-clip", "盗警 防区 2", false);
        // The alarm pushed last becomes row 0. Its eid matches no clip, so the look-up ends in a
        // toast and the voice button never appears.
        BaseActivity activity = playBackOfRow(0);
        waitFor("the clip look-up answered", () -> "未找到报警录像".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.btn_alarm_log_voice).getVisibility());

        // This second alarm has an empty eid but a linkage of its own. On reopening it is row 0,
        // and the screen answers with the toast about the missing event number.
        AlarmLogTest.pushAlarm("", "盗警 防区 3", true);
        playBackOfRow(0);
        waitFor("the missing eid told", () -> "该告警没有事件编号，无法查找录像".equals(ShadowToast.getTextOfLatestToast()));
    }
}
