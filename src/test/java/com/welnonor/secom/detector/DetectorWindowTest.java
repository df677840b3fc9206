package com.welnonor.secom.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.welnonor.sdk.shadows.ShadowThingsSDK;
import com.welnonor.secom.AppService;
import com.welnonor.secom.MainTabs;
import com.welnonor.secom.MainActivity;
import com.welnonor.secom.R;
import com.welnonor.secom.utils.FileUtils;
import com.welnonor.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The centre's alarm with a linkage rule (history message 1: PNL-0001's burglary, linked to
 * DET-0001 channel 1) reaches AppService, which posts it on EventBus when the pref
 * open_detector_flow_window is set; MainActivity opens the pop-up window, which plays the live
 * stream and the alarm clip from the CMS stand-in (clips by tag: the alarm's eid).
 */
@RunWith(RobolectricTestRunner.class)
public class DetectorWindowTest {
    private Application mApp;
    private TimeZone mTimeZone;
    private ActivityController<MainActivity> mMain;

    @Before
    public void setUp() {
        // the centre's alarm times and the CMS clip times in the stand-in data are both UTC
        mTimeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        mApp = RuntimeEnvironment.getApplication();
        Robolectric.buildService(AppService.class).create().startCommand(0, 1);
        MainTabs.loginAgent("demo", "123456");
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        mMain.pause().stop().destroy();
        TimeZone.setDefault(mTimeZone);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pop-up windows shown (the activity's own window aside). */
    private List<View> windows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(mApp.getSystemService(Context.WINDOW_SERVICE));
        List<View> windows = new ArrayList<>();
        for (View view : windowManager.getViews()) {
            if (view.findViewById(R.id.tv_window_detector_title) != null) {
                windows.add(view);
            }
        }
        return windows;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Idles the main looper until the view shows the text (players and requests run on their threads). */
    private static void waitForText(View root, int id, String expected) throws InterruptedException {
        for (int i = 0; i < 200 && !expected.equals(text(root, id)); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(expected, text(root, id));
    }

    @Test
    public void alarmOpensThePopUpWithLiveStreamAndAlarmClip() throws InterruptedException {
        StubServer.start();
        FileUtils.saveBooleanPref("open_detector_flow_window", true);

        ShadowThingsSDK.repost(1);
        idle();

        assertEquals(1, windows().size());
        View root = windows().get(0);
        assertEquals("仓库探测器", text(root, R.id.tv_window_detector_title));
        assertEquals("盗警 防区 1", text(root, R.id.tv_window_detector_content));
        waitForText(root, R.id.tv_real_tip, mApp.getString(R.string.detector_window_real_playing_tip));
        // the alarm clip is found by the alarm's eid and plays: the "finding" tip goes away
        View backTip = root.findViewById(R.id.tv_window_detector_back_tip);
        for (int i = 0; i < 200 && backTip.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(View.GONE, backTip.getVisibility());

        // listen on the live stream, then close
        root.findViewById(R.id.iv_real_listen).performClick();
        assertEquals(mApp.getString(R.string.detector_window_real_listening), text(root, R.id.tv_real_tip));
        root.findViewById(R.id.iv_window_detector_close).performClick();
        assertTrue(windows().isEmpty());
        assertFalse(DetectorWindowManager.getInstance().isDetectorWindowExist());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the images are decoded from files
    public void imagesButtonOpensTheAlarmImagesInMainActivity() throws InterruptedException {
        StubServer.start();
        FileUtils.saveBooleanPref("open_detector_flow_window", true);
        ShadowThingsSDK.repost(1);
        idle();
        View root = windows().get(0);
        // the second linked channel is the snapshot camera: its clip's frames are images
        ((GridView) root.findViewById(R.id.gv_window_detector_channel)).performItemClick(null, 1, 1);
        View backTip = root.findViewById(R.id.tv_window_detector_back_tip);
        assertEquals(View.VISIBLE, backTip.getVisibility());
        for (int i = 0; i < 200 && backTip.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            idle();
        }

        root.findViewById(R.id.iv_back_image).performClick();
        idle();
        assertTrue(windows().isEmpty());
        assertTrue(mMain.get().getCurrentFragment() instanceof DetectorImageFragment);
    }

    @Test
    public void alarmWithThePopUpPrefOffOpensNoWindow() {
        ShadowThingsSDK.repost(1);
        idle();

        assertTrue(windows().isEmpty());
        assertFalse(DetectorWindowManager.getInstance().isDetectorWindowExist());
    }
}
