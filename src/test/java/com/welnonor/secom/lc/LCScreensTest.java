/*
 * Opens the LeChange screens through the VideoScreens helpers: loginAndGetThings fetches a device
 * record, an intent carries its extras, and open starts BaseActivity hosting the named fragment.
 * Taps move to later screens inside the same activity, so each step reads the new screen through
 * getCurrentFragment. Loading is asynchronous, so the tests wait on a progress view or dialog
 * before reading results. The last test skips the network and feeds MediaPlayer's media info
 * through ShadowMediaPlayer.
 */
package com.welnonor.secom.lc;

import static com.welnonor.secom.VideoScreens.idle;
import static com.welnonor.secom.VideoScreens.intentFor;
import static com.welnonor.secom.VideoScreens.loginAndGetThings;
import static com.welnonor.secom.VideoScreens.open;
import static com.welnonor.secom.VideoScreens.pickRange;
import static com.welnonor.secom.VideoScreens.tapItem;
import static com.welnonor.secom.VideoScreens.text;
import static com.welnonor.secom.VideoScreens.view;
import static com.welnonor.secom.VideoScreens.waitFor;
import static com.welnonor.secom.VideoScreens.waitForView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welnonor.secom.R;
import com.welnonor.secom.VideoScreens;
import com.welnonor.secom.entity.PlayMenu;
import com.welnonor.secom.frame.base.BaseActivity;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.service.entity.things.Things;
import com.welnonor.secom.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The LeChange camera LC-0001 of the centre (device LC1000000001 of the LeChange
 * stand-in), opened the way DeviceFragment opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class LCScreensTest {

    /**
     * The channel list is cast to a raw ArrayList so the Serializable overload of putExtra is
     * chosen, since List itself is not Serializable.
     */
    private static BaseActivity openLive(Things things) {
        // DeviceFragment's extras for a LeChange device
        Intent intent = intentFor(LCPlayFragment.class)
                .putExtra("tid", things.getTid())
                .putExtra("token", things.getAccessToken())
                .putExtra("deviceId", things.getLCDeviceId())
                .putExtra("ability", LCUtils.stringToAbility(things.getLCAbility()))
                .putExtra("channel", (ArrayList) things.getChannelList());
        return open(intent);
    }

    /**
     * Finds a menu entry by its PlayMenu id rather than position, so a change in menu order does
     * not break the tests; returns -1 when the id is absent.
     */
    private static int menuPosition(GridView grid, int id) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((PlayMenu) grid.getAdapter().getItem(i)).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /** Live video plays, the snapshot becomes the device's thumbnail, listening turns on. */
    @Test
    public void liveVideoPlaysAndListens() {
        BaseActivity activity = openLive(loginAndGetThings("LC-0001"));
        BaseFragment live = activity.getCurrentFragment();
        assertTrue(live instanceof LCPlayFragment);

        // The progress bar going to GONE marks the end of loading.
        waitForView(view(live, R.id.pb_lc_play), View.GONE);
        // The pref key is the tid followed by thumbnail; a file length above zero means the
        // snapshot was written.
        assertTrue(new File(FileUtils.getPref("LC-0001thumbnail")).length() > 0);

        GridView menu = (GridView) view(live, R.id.gv_lc_play_menu);
        // the device has CloudStorage, no talk: capture, listen, cloud and card recordings
        assertEquals(4, menu.getAdapter().getCount());
        tapItem(menu, menuPosition(menu, PlayMenu.LISTENER));
        // The position is looked up again after the tap, and the title is read from the adapter's
        // item, not from the drawn tile.
        assertEquals("监听中", ((PlayMenu) menu.getAdapter().getItem(menuPosition(menu, PlayMenu.LISTENER))).getTitle());
    }

    /** Refused: an offline device shows the failure and no picture. */
    @Test
    public void offlineDeviceShowsTheFailure() {
        // Token and channels come from LC-0001, but the device id below is another one, which the
        // test expects to fail to play.
        Things things = loginAndGetThings("LC-0001");
        Intent intent = intentFor(LCPlayFragment.class)
                .putExtra("tid", things.getTid())
                .putExtra("token", things.getAccessToken())
                .putExtra("deviceId", "LC1000000002")
                .putExtra("ability", LCUtils.stringToAbility(things.getLCAbility()))
                .putExtra("channel", (ArrayList) things.getChannelList());
        BaseFragment live = open(intent).getCurrentFragment();

        waitForView(view(live, R.id.pb_lc_play), View.GONE);
        assertEquals("视频播放失败", VideoScreens.latestToast());
        GridView menu = (GridView) view(live, R.id.gv_lc_play_menu);
        // Capture is refused because no video is playing.
        tapItem(menu, menuPosition(menu, PlayMenu.CAPTURE));
        assertEquals("视频未播放，无法抓拍", VideoScreens.latestToast());
    }

    /** Cloud recordings of a day, an empty day, then one recording played. */
    @Test
    public void cloudRecordingsOfADayAreListedAndPlayed() {
        BaseActivity activity = openLive(loginAndGetThings("LC-0001"));
        final BaseFragment live = activity.getCurrentFragment();
        GridView menu = (GridView) view(live, R.id.gv_lc_play_menu);
        tapItem(menu, menuPosition(menu, PlayMenu.CLOUD_VIDEO));

        // The cloud menu entry replaces the live screen in the same activity.
        final BaseFragment list = activity.getCurrentFragment();
        assertTrue(list instanceof LCVideoListFragment);
        final ListView listView = (ListView) view(list, R.id.lv_lc_video);

        // a day with nothing in it: the empty view
        pickRange(2024, 6, 1, 1);
        // The query runs in the background; the hidden dialog marks its answer.
        VideoScreens.waitForDialogHidden();
        assertEquals(0, listView.getAdapter().getCount());
        assertEquals(View.VISIBLE, view(list, R.id.view_lc_record_empty).getVisibility());

        // the search in the toolbar opens the panel again
        VideoScreens.tapToolbarText(list, "搜索");
        pickRange(2024, 5, 1, 1);
        // The list fills asynchronously, so its count is polled.
        waitFor("two cloud recordings", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listView.getAdapter().getCount() == 2;
            }
        });
        assertEquals(View.GONE, view(list, R.id.view_lc_record_empty).getVisibility());
        assertEquals("2024-05-01 08:15:00 - 2024-05-01 08:15:45",
                ((TextView) listView.getAdapter().getView(0, null, listView)
                        .findViewById(R.id.tv_item_lc_video_title)).getText().toString());

        // Tapping the first recording opens its player; 08:15:00 to 08:15:45 is 45 seconds, hence
        // 00:45 as the end time.
        tapItem(listView, 0);
        BaseFragment play = activity.getCurrentFragment();
        assertTrue(play instanceof LCVideoPlayFragment);
        // This screen hides its progress bar with INVISIBLE, not GONE.
        waitForView(view(play, R.id.pb_more_lc_video), View.INVISIBLE);
        assertEquals("00:45", text(play, R.id.tv_lc_video_end_time));
    }

    /** A video file played with MediaPlayer. */
    @Test
    public void localVideoFilePlays() {
        String path = "/sdcard/lc/video.mp4";
        // No file exists at the path; ShadowMediaPlayer answers for that data source with a
        // duration of 65000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(65000, 0));
        BaseFragment video = open(intentFor(LCVideoFragment.class).putExtra("path", path)).getCurrentFragment();
        idle();

        assertEquals(View.GONE, view(video, R.id.pb_more_lc_video).getVisibility());
        // 65000 ms is 65 seconds, shown as 01:05; the seek bar's maximum of 65 shows it counts
        // whole seconds.
        assertEquals("01:05", text(video, R.id.tv_lc_video_end_time));
        assertEquals(65, ((SeekBar) view(video, R.id.sb_more_lc_video)).getMax());
    }
}
