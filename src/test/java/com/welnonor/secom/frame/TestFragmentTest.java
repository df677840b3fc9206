/*
 * Drives TestFragment inside BaseActivity by clicking its buttons, and reads its private fields
 * mServer and mStreamId through reflection. The stub server's /stream/status shows what reached
 * the server. The steps must run in order: fetch the stream server address, register a stream,
 * push microphone audio, stop the push. Each later step uses the address or stream id the earlier
 * one left in the fragment.
 */
package com.welnonor.secom.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.welnonor.secom.MainTabs;
import com.welnonor.secom.R;
import com.welnonor.secom.frame.base.BaseActivity;
import com.welnonor.stub.server.StubServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The developer's stream lab (no route opens it; the frame's fragment_name does) against the
 * stand-ins: fetch the stream server from the centre, register a timeline, push audio to it.
 */
@RunWith(RobolectricTestRunner.class)
public class TestFragmentTest {

    /**
     * Idles the main looper before every check so results posted by background work are visible.
     * It fails after 10000 ms and sleeps 20 ms between rounds.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * getDeclaredField only searches TestFragment itself, so a field inherited from a superclass
     * would throw NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = TestFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Takes the server URL as an argument because the test keeps it in a local variable; returns
     * the raw JSON body.
     */
    private static String status(String server, String streamId) throws Exception {
        InputStream in = new URL(server + "/stream/status?id=" + streamId).openStream();
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    @Test
    public void labRegistersATimelineAndPushesAudioToIt() throws Exception {
        // The server, permission and login are set up inside the test, since this class has no
        // @Before.
        final String server = StubServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainTabs.loginAgent("demo", "123456");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class)
                .putExtra("fragment_name", TestFragment.class.getName());
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        final TestFragment lab = (TestFragment) activity.getCurrentFragment();
        View root = lab.getView();
        // The stream id held before registering; registration counts as done once the field
        // differs from it.
        final String firstStream = (String) field(lab, "mStreamId");
        root.findViewById(R.id.stop_push).performClick(); // nothing pushed yet: nothing to stop

        // the stream server from the centre's profile (fs2, the outer-net address)
        root.findViewById(R.id.server).performClick();
        waitFor("stream server", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Done when the fragment's mServer equals the started server's base URL, meaning
                // the profile lookup resolved to this server.
                return server.equals(field(lab, "mServer"));
            }
        });

        root.findViewById(R.id.register).performClick();
        waitFor("registered stream", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !firstStream.equals(field(lab, "mStreamId"));
            }
        });
        final String stream = (String) field(lab, "mStreamId");
        // The leading .* is greedy, so the pattern captures the last "tid" value in the body.
        // Because . does not match line breaks, this only works on a single-line body. A body
        // without tid comes back unchanged and fails the assertion.
        assertEquals("USR-0001", status(server, stream).replaceAll(".*\"tid\":\"([^\"]*)\".*", "$1"));

        // the microphone is pushed as the registered stream's source
        root.findViewById(R.id.push).performClick();
        waitFor("audio pushed", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String status = status(server, stream);
                // Both conditions are needed: a push that sets talking but has sent no bytes keeps
                // the loop waiting.
                return status.contains("\"talking\":true") && !status.contains("\"talkBytes\":0");
            }
        });

        root.findViewById(R.id.stop_push).performClick();
        waitFor("push ended", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Stopping the push must reach the server, where talking turns false for the same
                // stream id.
                return status(server, stream).contains("\"talking\":false");
            }
        });
        // The registered stream carries a new id, not the one the fragment started with.
        assertNotEquals(firstStream, stream);
    }
}
