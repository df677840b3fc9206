/*
 * Drives the Dahua live and record screens the way a user would, opening each through BaseActivity
 * with a "fragment_name" extra after logging in through MainTabs. open() always logs in before
 * building the activity, and view() always looks inside the activity's current fragment, so
 * lookups follow the screen when one fragment replaces another. The SDK reports results from
 * worker threads that run in real time, so tests poll through waitFor(), which sleeps for real and
 * idles the main looper between checks. Several helpers are static and package-visible, so they
 * are usable without a test instance.
 */
package com.welnonor.secom.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.company.NetSDK.NET_TIME;
import com.welnonor.secom.MainTabs;
import com.welnonor.secom.R;
import com.welnonor.secom.entity.Channel;
import com.welnonor.secom.entity.PlayMenu;
import com.welnonor.secom.frame.base.BaseActivity;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.recycler.XAdapter;
import com.welnonor.secom.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * The Dahua screens opened the way DeviceDetailFragment opens them (BaseActivity with
 * "fragment_name" and its extras), after a login to the centre stand-in (jy-centre.json, Dahua
 * thing dh-cam-0001) against the Dahua stand-in device (dahua-standin.json: 127.0.0.1:37777,
 * admin/cam0001pw, recordings on 2024-05-01/02).
 */
@RunWith(RobolectricTestRunner.class)
public class DahuaVideoTest {
    /**
     * The thing id put in both screens' intents; the channels and recordings each screen shows
     * come from the login under this id.
     */
    static final String TID = "dh-cam-0001";

    /**
     * Runs before every test, so each screen opens with both permissions already granted.
     */
    @Before
    public void setUp() {
        grantPermissions();
    }

    static void grantPermissions() {
        // Grants the permissions on Robolectric's shadow of the application, so the screens'
        // permission checks see them as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    static void idle() {
        // Runs every task already queued on the main looper without advancing its clock, so
        // delayed posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the screen shows what the SDK's worker threads reported. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // the worker threads run in real time, so the wait is counted in real sleeps (10 s)
        idle();
        // The condition is checked before the first sleep, so a condition already true after the
        // first idle returns at once.
        for (int tries = 0; !condition.call(); tries++) {
            // Fails on the 500th false check, after about 500 sleeps of 20 ms each.
            assertTrue("timed out", tries < 500);
            Thread.sleep(20);
            idle();
        }
    }

    private static void login() {
        // Called from open(), so every screen starts with a logged-in agent.
        MainTabs.loginAgent("demo", "123456");
    }

    private static BaseActivity open(Intent intent) {
        login();
        // setup() takes the activity through create, start and resume, so the fragment named in
        // the intent has a view when this returns; the idle then runs what it posted.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** As DeviceDetailFragment's Live: PlayFragment.newInstance(tid, position). */
    static BaseActivity openPlay(int position) {
        // The keys mirror PlayFragment's own extras; position picks which channel plays first.
        return open(new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class)
                .putExtra("fragment_name", PlayFragment.class.getName())
                .putExtra(PlayFragment.TID, TID)
                .putExtra(PlayFragment.INDEX, position));
    }

    /** As DeviceDetailFragment's Record: VideoFragment.newInstance(tid, "*.ch" + channel, "0"). */
    private static BaseActivity openRecords() {
        // The channel pattern and device type are passed as DeviceDetailFragment's Record passes
        // them.
        return open(new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class)
                .putExtra("fragment_name", VideoFragment.class.getName())
                .putExtra(VideoFragment.TID, TID)
                .putExtra(VideoFragment.CHANNEL, "*.ch1")
                .putExtra(VideoFragment.DEVICE_TYPE, "0"));
    }

    static <T extends View> T view(BaseActivity activity, int id) {
        // The result type is inferred from the caller's variable, so asking for the wrong view
        // type fails with a ClassCastException at the call site.
        return activity.getCurrentFragment().getView().findViewById(id);
    }

    private static int imageRes(ImageView view) {
        // Reads which resource the drawable was built from, so icon states can be compared as
        // resource ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static boolean shows(View view, String text) {
        // Depth-first search of the view tree for a TextView whose whole text equals the given
        // text; partial matches do not count.
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean playing(BaseActivity activity) {
        // The screen counts as playing once its progress bar is gone and the PTZ button is shown.
        return view(activity, R.id.pb_play_bar).getVisibility() == View.GONE
                && view(activity, R.id.iv_play_cloud).getVisibility() == View.VISIBLE;
    }

    private static PlayMenu menu(BaseActivity activity, int position) {
        // Items are read by grid position, so tests that use this depend on the menu order.
        return (PlayMenu) ((GridView) view(activity, R.id.gv_play_menu)).getAdapter().getItem(position);
    }

    private static void clickMenu(BaseActivity activity, int position) {
        GridView grid = view(activity, R.id.gv_play_menu);
        // Clicks with no item view and uses the position as the id too.
        grid.performItemClick(null, position, position);
    }

    /**
     * The adapter's element type is unchecked, so a differently typed adapter would fail only when
     * an item is used.
     */
    @SuppressWarnings("unchecked")
    static Channel channel(BaseActivity activity, int position) {
        RecyclerView list = view(activity, R.id.rv_play_channel);
        return ((XAdapter<Channel>) list.getAdapter()).getItem(position);
    }

    private static boolean dialogShowing() {
        // Only the most recent dialog is checked; an earlier dialog still open does not count, and
        // before any dialog this is null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** Picks a date and time in the picker that the time field opens, as a user would. */
    private static void pickTime(BaseActivity activity, int fieldId, int year, int month, int day, int hour, int minute) {
        view(activity, fieldId).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.dialog_date_picker)).updateDate(year, month - 1, day);
        TimePicker timePicker = dialog.findViewById(R.id.dialog_time_picker);
        timePicker.setHour(hour);
        timePicker.setMinute(minute);
        // Confirming writes both the field's text and its tag, which the search reads later.
        dialog.findViewById(R.id.dialog_confirm).performClick();
        idle();
    }

    @Test
    public void liveVideoPlaysChannelsAndOffersPtzTalkListenQualityAndFullScreen() throws Exception {
        final BaseActivity activity = openPlay(0);
        // Opens channel index 0 and waits for it to play before any other check.
        waitFor(() -> playing(activity));

        RecyclerView channels = view(activity, R.id.rv_play_channel);
        assertEquals(2, channels.getAdapter().getItemCount());
        assertEquals("通道1", ((TextView) view(activity, R.id.tv_play_channel)).getText().toString());
        assertTrue(shows(view(activity, R.id.tb_play), "大华摄像机"));
        // direct login to the device's own address
        assertEquals(37777, channel(activity, 0).getPort());
        // A nonzero login id means the device login succeeded.
        assertNotEquals(0, channel(activity, 0).getLoginID());

        // the second channel of the grid
        channels.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(144, View.MeasureSpec.EXACTLY));
        // Measuring and laying out the list makes RecyclerView bind its view holders; without
        // that, the lookup below would return null.
        channels.layout(0, 0, 1080, 144);
        channels.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> playing(activity));
        assertEquals("通道2", ((TextView) view(activity, R.id.tv_play_channel)).getText().toString());
        // The second channel now has a live stream handle.
        assertNotEquals(0, channel(activity, 1).getRealHandle());

        // main stream (HD) and back to the sub stream
        view(activity, R.id.iv_play_mode).performClick();
        waitFor(() -> playing(activity));
        // The mode icon switches to the HD one only once the main stream is playing again.
        assertEquals(R.mipmap.icon_lc_hd, imageRes(view(activity, R.id.iv_play_mode)));

        // the PTZ pad and zoom
        view(activity, R.id.iv_play_cloud).performClick();
        // The PTZ button shows the pad.
        assertEquals(View.VISIBLE, view(activity, R.id.ll_play_cloud).getVisibility());

        // talk, then listen is refused until talk is off
        assertEquals(PlayMenu.TALKING, menu(activity, 1).getId());
        clickMenu(activity, 1);
        // Talk starts on a worker thread; its menu title changes only after it has started.
        waitFor(() -> "对讲中".equals(menu(activity, 1).getTitle()));
        clickMenu(activity, 2);
        // While talk is on, listen is refused with a toast and not started.
        assertEquals("请先关闭对讲", ShadowToast.getTextOfLatestToast());
        clickMenu(activity, 1);
        // Turning talk off shows a dialog; waiting for it to close means talk has stopped.
        waitFor(() -> !dialogShowing());
        assertEquals("对讲", menu(activity, 1).getTitle());
        clickMenu(activity, 2);
        assertEquals("监听中", menu(activity, 2).getTitle());

        // full screen; back leaves it before it leaves the page
        view(activity, R.id.iv_play_full).performClick();
        // Full screen switches to landscape and hides the toolbar.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.GONE, view(activity, R.id.tb_play).getVisibility());
        // The first back press only leaves full screen: the orientation and toolbar return and the
        // activity stays open.
        activity.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, view(activity, R.id.tb_play).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void liveVideoGoesThroughP2PWhenThePrefSaysSo() throws Exception {
        // Saved before openPlay, so the pref is already set when the screen starts.
        FileUtils.saveIntPref("video_connect_type", 202);
        final BaseActivity activity = openPlay(0);
        waitFor(() -> playing(activity));

        // logged in through the P2P client's local port on loopback
        Channel channel = channel(activity, 0);
        assertEquals("127.0.0.1", channel.getIp());
        assertNotEquals(37777, channel.getPort());
        assertNotEquals(0, channel.getLoginID());
        // No toast means no error was reported on the way.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void recordSearchTurnsTheChosenTimesIntoNetTimeAndListsThatRangeOnly() throws Exception {
        BaseActivity activity = openRecords();
        // today's records are searched first (through P2P, the default); the stand-in has none
        waitFor(() -> !dialogShowing());
        ListView list = view(activity, R.id.lv_video);
        // Rows are counted from the adapter, so an empty result gives zero rows.
        assertEquals(0, list.getAdapter().getCount());

        // a custom search with no times set is refused, and Today searches again after it
        view(activity, R.id.rb_video_right).performClick();
        view(activity, R.id.tv_video_search).performClick();
        // The refusal comes as a toast naming the missing start time.
        assertEquals(activity.getString(R.string.device_video_list_set_start_time), ShadowToast.getTextOfLatestToast());
        view(activity, R.id.rb_video_left).performClick();
        // Today hides the custom range bar and searches again.
        assertEquals(View.GONE, view(activity, R.id.ll_video_bottom).getVisibility());
        // The sleep lets the new search's worker thread finish before its results are idled onto
        // the screen.
        Thread.sleep(200);
        idle();

        view(activity, R.id.rb_video_right).performClick();
        assertEquals(View.VISIBLE, view(activity, R.id.ll_video_bottom).getVisibility());
        // Picks a range within one day, from 8:10 to 12:00.
        pickTime(activity, R.id.tv_video_time_start, 2024, 5, 1, 8, 10);
        pickTime(activity, R.id.tv_video_time_end, 2024, 5, 1, 12, 0);
        TextView start = view(activity, R.id.tv_video_time_start);
        assertEquals("2024-05-01 08:10", start.getText().toString());
        view(activity, R.id.tv_video_search).performClick();
        // Waits until the search results reach the list.
        waitFor(() -> list.getAdapter().getCount() == 2);

        // Each time field's tag keeps the NET_TIME built from the picked values; its string form
        // adds the seconds.
        NET_TIME from = (NET_TIME) start.getTag();
        NET_TIME to = (NET_TIME) ((TextView) view(activity, R.id.tv_video_time_end)).getTag();
        assertEquals("2024-05-01 08:10:00", from.toString());
        assertEquals("2024-05-01 12:00:00", to.toString());
        // channel 1's recordings overlapping 08:10-12:00; not channel 2's 09:00, not 13:00, not 05-02
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        View first = adapter.getView(0, null, list);
        assertEquals("2024-05-01 08:00:00 - 2024-05-01 08:30:00\n50.00MB",
                ((TextView) first.findViewById(R.id.tv_item_video_list_content)).getText().toString());
        // The time column shows the hour of the start: 8:00 gives "8:00", and 10:45 below gives
        // "10:00".
        assertEquals("8:00", ((TextView) first.findViewById(R.id.tv_item_video_list_time)).getText().toString());
        View second = adapter.getView(1, null, list);
        assertTrue(((TextView) second.findViewById(R.id.tv_item_video_list_content)).getText().toString()
                .startsWith("2024-05-01 10:45:00 - 2024-05-01 11:15:00"));
        assertEquals("10:00", ((TextView) second.findViewById(R.id.tv_item_video_list_time)).getText().toString());
    }

    @Test
    public void recordingPlaysPausesAndStops() throws Exception {
        final BaseActivity activity = openRecords();
        waitFor(() -> !dialogShowing());
        view(activity, R.id.rb_video_right).performClick();
        pickTime(activity, R.id.tv_video_time_start, 2024, 5, 1, 0, 0);
        pickTime(activity, R.id.tv_video_time_end, 2024, 5, 1, 23, 59);
        ListView list = view(activity, R.id.lv_video);
        view(activity, R.id.tv_video_search).performClick();
        // The whole-day range lists three rows for this channel.
        waitFor(() -> list.getAdapter().getCount() == 3);

        // a row opens the recording's player; playback starts once its surface exists
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        BaseFragment player = activity.getCurrentFragment();
        assertTrue(player instanceof VideoPlayFragment);
        SurfaceView surface = view(activity, R.id.sv_video_play);
        // Robolectric creates no real surface, so the test calls surfaceCreated on every
        // registered callback; without that, playback never starts.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        final ImageView play = view(activity, R.id.iv_video_play_play);
        final SeekBar seekBar = view(activity, R.id.sb_video_play);
        // Playing shows the pause icon, and the position moves once frames arrive.
        waitFor(() -> imageRes(play) == R.mipmap.icon_video_play_pause && seekBar.getProgress() > 0);
        assertEquals(51200, seekBar.getMax());

        // pause holds the position
        play.performClick();
        assertEquals(R.mipmap.icon_play_control_play, imageRes(play));
        // The first sleep lets updates already in flight land before the paused position is read.
        Thread.sleep(300);
        idle();
        int paused = seekBar.getProgress();
        Thread.sleep(400);
        idle();
        // The position read 400 ms later is unchanged, so pause holds it.
        assertEquals(paused, seekBar.getProgress());

        // stop, then play starts the recording again on the same login
        view(activity, R.id.iv_video_play_stop).performClick();
        // Stop resets the bar to zero.
        assertEquals(0, seekBar.getProgress());
        play.performClick();
        // Play after stop starts the recording again and shows the pause icon.
        waitFor(() -> imageRes(play) == R.mipmap.icon_video_play_pause);
    }
}
