/*
 * Runs IntercomFragment inside BaseActivity against StubServer and checks the screen and the
 * server side together. setUp starts the server, grants audio recording and logs in; the test then
 * opens the fragment with a device id and polls until the status text, the fragment's private
 * talking flag and the server's talk-stream status all agree. Only after that does it press
 * hands-free, hold, mute and the video switch in that order, since mute only ends an upload that
 * has started. Between checks, waitFor runs the main looper so callbacks posted from other threads
 * reach the views.
 */
package com.welnonor.secom.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.welnonor.secom.MainTabs;
import com.welnonor.secom.R;
import com.welnonor.secom.frame.base.BaseActivity;
import com.welnonor.stub.server.StubServer;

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
import org.robolectric.util.ReflectionHelpers;

/**
 * The intercom with the detector camera, opened as DeviceDetailFragment opens it (TID), on its
 * talk stream of the CMS stand-in: talk starts with hands-free, then hands-free, hold, mute, video.
 */
@RunWith(RobolectricTestRunner.class)
public class IntercomFragmentTest {
    /**
     * Base URL from StubServer.start(), which status() builds its query on.
     */
    private String mServer;

    @Before
    public void setUp() {
        mServer = StubServer.start();
        // Robolectric reports a permission as denied until it is granted this way.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainTabs.loginAgent("demo", "123456");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 10 seconds: each round first runs the main looper so posted callbacks land,
     * then checks, then sleeps 20 ms to let background threads move on; an exception from the
     * condition ends the wait at once.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that turns true on the
            // last round still passes.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Fetches the talk stream's status as text; callers match JSON fragments by substring instead
     * of parsing it.
     */
    private String status() throws Exception {
        InputStream in = new URL(mServer + "/stream/status?id=DET-0001-talk").openStream();
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    @Test
    public void intercomTalksHandsFreeHoldsMutesAndRefusesVideo() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class)
                .putExtra("fragment_name", IntercomFragment.class.getName())
                .putExtra(IntercomFragment.TID, "DET-0001");
        // setup() runs create, start and resume, so the fragment and its view exist when it
        // returns.
        final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        final IntercomFragment fragment = (IntercomFragment) activity.getCurrentFragment();
        View root = fragment.getView();
        final TextView statusTV = (TextView) root.findViewById(R.id.tv_intercom_status);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        assertEquals("仓库探测器", ((TextView) root.findViewById(R.id.tv_intercom_name)).getText().toString());
        // FLAG_FULLSCREEN is one bit of the window's flags, so it is tested by masking.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // the talk stream plays; listen, talk and hands-free start together. The talk counts as
        // talking (what the mute button toggles) once the talker's connect callback has reached
        // the screen, which may be after the stand-in already sees the upload.
        waitFor("talking", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // All four must hold in the same round; status() is called twice, so it makes two
                // requests.
                return activity.getString(R.string.intercom_status_talking).equals(statusTV.getText().toString())
                        && ReflectionHelpers.<Boolean>getField(fragment, "isTalking")
                        && status().contains("\"talking\":true") && status().contains("\"viewers\":1");
            }
        });
        assertTrue(audio.isSpeakerphoneOn());

        TextView handFree = (TextView) root.findViewById(R.id.tv_intercom_hand_free);
        // One click turns hands-free off; gray_66 is the text color checked for the off state.
        handFree.performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(activity.getResources().getColor(R.color.gray_66), handFree.getCurrentTextColor());

        root.findViewById(R.id.tv_intercom_hold).performClick();
        assertEquals(activity.getString(R.string.intercom_status_hold_on), statusTV.getText().toString());

        // mute ends the talk upload
        root.findViewById(R.id.tv_intercom_voice).performClick();
        assertEquals(activity.getString(R.string.intercom_status_voice_on), statusTV.getText().toString());
        // The upload ends asynchronously after the click, so the server's status is polled.
        waitFor("talk upload ended", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return status().contains("\"talking\":false");
            }
        });

        // the intercom is talk only: video is not offered
        root.findViewById(R.id.tv_intercom_switch).performClick();
        assertEquals(activity.getString(R.string.intercom_switch_video_no_support), ShadowToast.getTextOfLatestToast());
    }
}
