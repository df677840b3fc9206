/*
 * Exercises the HM camera screens through the VideoScreens helpers: log in, look up the thing with
 * tid HM-0001, open HMPlayFragment in a BaseActivity and wait on its progress bars and labels.
 * From the live screen the tests switch quality through a popup panel, search and play card
 * recordings, make a local recording and play it, and check the empty local list. Storage
 * permissions are granted before each test because local recordings are written under external
 * storage. The waitFor and waitForView helpers poll until a condition holds, since loading
 * finishes asynchronously.
 */
package com.welnonor.secom.hm;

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

import android.Manifest;
import android.app.Instrumentation;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.welnonor.secom.R;
import com.welnonor.secom.VideoScreens;
import com.welnonor.secom.frame.base.BaseActivity;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.service.entity.things.Things;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * The HM camera HM-0001 of the centre (device HM0000000001 of the HM stand-in, server
 * account hm-user-0001), opened the way DeviceFragment opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class HMScreensTest {

    @Before
    public void grantStorage() {
        // Without read and write storage permission the local record folder could not be written
        // or listed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Returns only after the live screen's progress bar has gone invisible, so every test starts
     * with loading finished.
     */
    private static BaseActivity openLive() {
        Things things = loginAndGetThings("HM-0001");
        // DeviceFragment's extras for an HM device
        BaseActivity activity = open(intentFor(HMPlayFragment.class).putExtra("tid", things.getTid()));
        waitForView(view(activity.getCurrentFragment(), R.id.pb_more_hm_play), View.INVISIBLE);
        return activity;
    }

    /** The server login, the channels, live video, and a switch to HD through VideoTypePanel. */
    @Test
    public void liveVideoPlaysAndSwitchesQuality() {
        final BaseFragment live = openLive().getCurrentFragment();
        // The channel list of this camera has two entries.
        assertEquals(2, ((RecyclerView) view(live, R.id.rv_more_hm_channel)).getAdapter().getItemCount());

        view(live, R.id.tv_more_hm_mode).performClick();
        // The mode tap shows a PopupWindow; the latest one the shadow application recorded is the
        // quality panel.
        PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        panel.getContentView().findViewById(R.id.tv_panel_hm_video_hd).performClick();
        // The mode label changes asynchronously after the HD choice, so the test polls until it
        // shows the HD text.
        waitFor("HD", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "高清".equals(text(live, R.id.tv_more_hm_mode));
            }
        });
    }

    /** Card recordings of an empty day, then of a day with two, one played. */
    @Test
    public void cardRecordingsAreSearchedAndPlayed() {
        BaseActivity activity = openLive();
        view(activity.getCurrentFragment(), R.id.tv_more_hm_card).performClick();
        // Idling lets the fragment switch to the card recording list take place.
        idle();
        BaseFragment list = activity.getCurrentFragment();
        assertTrue(list instanceof HMCardVideoListFragment);

        // The first range picked has no recordings, so once the loading dialog hides the empty
        // view is visible.
        pickRange(2024, 7, 1, 1);
        VideoScreens.waitForDialogHidden();
        assertEquals(View.VISIBLE, view(list, R.id.view_hm_cloud_empty).getVisibility());

        // The toolbar search opens the picker again; the second range holds two recordings, loaded
        // asynchronously.
        VideoScreens.tapToolbarText(list, "搜索");
        pickRange(2024, 5, 1, 1);
        final ListView listView = (ListView) view(list, R.id.lv_hm_cloud_record_list);
        waitFor("two recordings", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listView.getAdapter().getCount() == 2;
            }
        });

        // Tapping the first recording opens HMCardVideoFragment, and once its progress bar hides
        // the end time reads 02:00.
        tapItem(listView, 0);
        BaseFragment video = activity.getCurrentFragment();
        assertTrue(video instanceof HMCardVideoFragment);
        waitForView(view(video, R.id.pb_more_hm_cloud_video), View.INVISIBLE);
        assertEquals("02:00", text(video, R.id.tv_hm_cloud_video_end_time));

        // away to another app and back: the video shows again
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing and resuming the activity imitates leaving the app and coming back; after idle
        // the video view must be visible again.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        idle();
        assertEquals(View.VISIBLE, view(video, R.id.fv_hm_video).getVisibility());
    }

    /** A local recording made from the live video, listed and played. */
    @Test
    public void localRecordingIsListedAndPlayed() {
        BaseActivity activity = openLive();
        final BaseFragment live = activity.getCurrentFragment();
        // The first tap starts recording and the label switches to the recording text; the second
        // tap stops it and the label returns.
        view(live, R.id.tv_more_hm_record).performClick();
        waitFor("recording", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "录像中".equals(text(live, R.id.tv_more_hm_record));
            }
        });
        view(live, R.id.tv_more_hm_record).performClick();
        waitFor("saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "录像".equals(text(live, R.id.tv_more_hm_record));
            }
        });

        view(live, R.id.tv_more_hm_local).performClick();
        BaseFragment list = activity.getCurrentFragment();
        assertTrue(list instanceof HMLocalVideoListFragment);
        final ListView listView = (ListView) view(list, R.id.lv_hm_record_list);
        waitFor("one recording", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listView.getAdapter().getCount() == 1;
            }
        });
        // The clip is stored under external storage, then the package name, then hm/record/ and
        // the device id, and exactly one file must be there.
        File folder = new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getPackageName() + "/hm/record/HM0000000001");
        assertEquals(1, folder.listFiles().length);

        tapItem(listView, 0);
        BaseFragment video = activity.getCurrentFragment();
        assertTrue(video instanceof HMLocalVideoFragment);
        waitForView(view(video, R.id.pb_more_hm_video), View.INVISIBLE);
        // The local clip's end time reads 00:00 once its progress bar is hidden.
        assertEquals("00:00", text(video, R.id.tv_hm_video_end_time));
    }

    /** Nothing recorded yet: the list shows its empty view. */
    @Test
    public void noLocalRecordingShowsTheEmptyView() {
        BaseActivity activity = openLive();
        view(activity.getCurrentFragment(), R.id.tv_more_hm_local).performClick();
        BaseFragment list = activity.getCurrentFragment();
        // The loading dialog has to hide before the empty list and its empty view are checked.
        VideoScreens.waitForDialogHidden();
        assertEquals(0, ((ListView) view(list, R.id.lv_hm_record_list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, view(list, R.id.view_hm_record_empty).getVisibility());
    }
}
