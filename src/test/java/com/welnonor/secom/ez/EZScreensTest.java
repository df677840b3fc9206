/*
 * Exercises the EZVIZ screens through helpers from VideoScreens. openLive logs in, takes the
 * Things record for EZ-0001, and hosts EZPlayFragment with the extras DeviceFragment would pass.
 * The live test checks the delayed snapshot and the talk toggle on menu position 1. The other
 * tests open the cloud list (position 3) and the SD-card list (position 4) and search picked
 * ranges. Each test builds its own activity through openLive, so none relies on another's state.
 */
package com.welnonor.secom.ez;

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
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The EZVIZ camera EZ-0001 of the centre (device C10000001 of the EZVIZ stand-in), opened
 * the way DeviceFragment opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class EZScreensTest {

    /**
     * Returns only after pb_ez_play is GONE, so callers start from a live view that has finished
     * loading.
     */
    private static BaseActivity openLive() {
        Things things = loginAndGetThings("EZ-0001");
        // DeviceFragment's extras for an EZVIZ device
        Intent intent = intentFor(EZPlayFragment.class)
                .putExtra("tid", things.getTid())
                .putExtra("serial", things.getEZDeviceSerial())
                .putExtra("token", things.getAccessToken())
                .putExtra("app_key", things.getAppKey())
                .putExtra("encrypt", things.isEZEncrypt())
                .putExtra("channel", things.getEZChannelIndex());
        BaseActivity activity = open(intent);
        // Waiting on the progress bar rather than a fixed delay keeps the menu taps below from
        // reaching a player still starting.
        waitForView(view(activity.getCurrentFragment(), R.id.pb_ez_play), View.GONE);
        return activity;
    }

    /**
     * The talk cell's title flips with the talk state, so tests read it to confirm the toggle.
     */
    private static String title(GridView menu, int position) {
        return ((PlayMenu) menu.getAdapter().getItem(position)).getTitle();
    }

    /**
     * Waits until the adapter holds exactly rows entries and returns the ListView; any other count
     * keeps waiting until waitFor gives up.
     */
    private static ListView waitForRows(BaseFragment list, final int rows) {
        final ListView listView = (ListView) view(list, R.id.lv_ez_cloud_record_list);
        waitFor(rows + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listView.getAdapter().getCount() == rows;
            }
        });
        return listView;
    }

    /** Live video plays, its snapshot becomes the device's thumbnail, talk goes on and off. */
    @Test
    public void liveVideoPlaysAndTalks() {
        BaseFragment live = openLive().getCurrentFragment();

        // the snapshot a second after the start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("thumbnail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !TextUtils.isEmpty(FileUtils.getPref("EZ-0001thumbnail"));
            }
        });

        GridView menu = (GridView) view(live, R.id.gv_ez_play_menu);
        // The first tap on position 1 opens talk and shows tv_ez_talk. The second tap closes it,
        // and the view becomes INVISIBLE rather than GONE.
        tapItem(menu, 1);
        waitForView(view(live, R.id.tv_ez_talk), View.VISIBLE);
        assertEquals("关闭对讲", title(menu, 1));

        tapItem(menu, 1);
        waitForView(view(live, R.id.tv_ez_talk), View.INVISIBLE);
        assertEquals("对讲", title(menu, 1));
    }

    /** Cloud recordings of an empty day, then of a day with two, one played. */
    @Test
    public void cloudRecordingsAreSearchedAndPlayed() {
        BaseActivity activity = openLive();
        // Position 3 pushes EZVideoListFragment in front, so getCurrentFragment now returns the
        // list.
        tapItem((GridView) view(activity.getCurrentFragment(), R.id.gv_ez_play_menu), 3);
        BaseFragment list = activity.getCurrentFragment();
        assertTrue(list instanceof EZVideoListFragment);

        pickRange(2024, 6, 1, 1);
        VideoScreens.waitForDialogHidden();
        // The first picked range has no recordings, so once the loading dialog hides only the
        // empty view shows.
        assertEquals(View.VISIBLE, view(list, R.id.view_ez_cloud_record_empty).getVisibility());

        // The toolbar's search text opens the picker again; the second range yields two rows and
        // hides the empty view.
        VideoScreens.tapToolbarText(list, "搜索");
        pickRange(2024, 5, 1, 1);
        ListView listView = waitForRows(list, 2);
        assertEquals(View.GONE, view(list, R.id.view_ez_cloud_record_empty).getVisibility());

        // Tapping row 0 pushes EZVideoFragment; the end time is only read after its progress bar
        // hides, when the recording's length is known.
        tapItem(listView, 0);
        BaseFragment video = activity.getCurrentFragment();
        assertTrue(video instanceof EZVideoFragment);
        waitForView(view(video, R.id.pb_more_ez_video), View.GONE);
        assertEquals("01:30", text(video, R.id.tv_ez_video_end_time));
    }

    /** Card branch: the device's SD-card recordings of two days. */
    @Test
    public void cardRecordingsAreSearched() {
        BaseActivity activity = openLive();
        tapItem((GridView) view(activity.getCurrentFragment(), R.id.gv_ez_play_menu), 4);
        BaseFragment list = activity.getCurrentFragment();
        ArrayList<View> title = new ArrayList<>();
        // The SD-card branch is recognised by exactly one toolbar view carrying the card title
        // text.
        list.getToolbar().findViewsWithText(title, "SD卡录像", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, title.size());

        pickRange(2024, 5, 1, 2);
        // Runs the queued search before waitForRows polls for the two rows.
        idle();
        waitForRows(list, 2);
    }
}
