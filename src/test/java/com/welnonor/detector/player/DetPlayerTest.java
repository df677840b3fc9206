/*
 * Drives a DetPlayer against the stub server and checks what it reports through OnPlayListener:
 * live playback prepared and then released by stop, an image clip cached, played, completed and
 * cycled over its alarm images, and errors for offline, missing and unreachable streams and a
 * missing server. Callbacks arrive off the test thread, so the recorder's latches and thread-safe
 * lists let the test wait for and read them, while server viewer counts and a scan of thread
 * stacks show when a stream's reader has really gone.
 */
package com.welnonor.detector.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.welnonor.detector.entity.Error;
import com.welnonor.detector.entity.Info;
import com.welnonor.detector.entity.Node;
import com.welnonor.detector.listener.OnPlayListener;
import com.welnonor.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** DetPlayer, against the CMS stand-in, reports what it plays, completes and fails to OnPlayListener. */
@RunWith(RobolectricTestRunner.class)
public class DetPlayerTest {

    /**
     * Each latch counts from 1, so await returns on the first such callback and later calls change
     * nothing; waiting for a second error needs a new Recorder.
     */
    private static class Recorder implements OnPlayListener {
        final CountDownLatch prepared = new CountDownLatch(1);
        final CountDownLatch cached = new CountDownLatch(1);
        final CountDownLatch completed = new CountDownLatch(1);
        final CountDownLatch failed = new CountDownLatch(1);
        /**
         * Copy-on-write lists and volatile fields because the player writes from its own threads
         * while the test reads.
         */
        final List<Node> buffered = new CopyOnWriteArrayList<>();
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        volatile Info info;
        volatile Error error;

        @Override public void onPrepared(Info info) { this.info = info; prepared.countDown(); }
        @Override public void onProgress(int position, Node head) { progress.add(position); }
        @Override public void onBufferUpdate(int percent, Node head) { buffered.add(head); }
        @Override public void onCacheComplete() { cached.countDown(); }
        @Override public void onComplete() { completed.countDown(); }
        @Override public void onError(Error error) { this.error = error; failed.countDown(); }
    }

    private String mServer;
    private Player mPlayer;
    private Recorder mRecorder = new Recorder();

    /**
     * Each test gets a fresh player, given a window, server, token and listener before any play
     * call.
     */
    @Before
    public void setUp() {
        mServer = StubServer.start();
        mPlayer = DetPlayer.newInstance();
        mPlayer.setPlayWindow(new FrameLayout(RuntimeEnvironment.getApplication()));
        mPlayer.setServer(mServer);
        mPlayer.setToken("session-token");
        mPlayer.setOnPlayListener(mRecorder);
    }

    @After
    public void tearDown() {
        mPlayer.stop();
        mPlayer.release();
    }

    /**
     * Reads the stub server's status text for one stream; tests look in it for "viewers":N to see
     * how many clients pull that stream.
     */
    private static String status(String server, String streamId) throws Exception {
        InputStream in = new URL(server + "/stream/status?id=" + streamId).openStream();
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** How many threads read a stream in a DetPlayer (other tests' players too). */
    private static int receiving() {
        int count = 0;
        // A snapshot of every live thread; the break counts a thread once even if receiveStream
        // appears more than once in its stack.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getMethodName().equals("receiveStream")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    @Test
    public void livePlayIsPreparedAndStopEndsThePull() throws Exception {
        mPlayer.play("det-lobby-ch1-hd");

        assertTrue("onPrepared", mRecorder.prepared.await(10, TimeUnit.SECONDS));
        assertTrue(mRecorder.info.video);
        assertEquals(64, mRecorder.info.width);
        assertEquals(48, mRecorder.info.height);
        assertEquals(10, mRecorder.info.videoRate);
        assertEquals(8000, mRecorder.info.audioRate);
        // The server counts one viewer while the prepared player pulls the stream.
        assertTrue(status(mServer, "det-lobby-ch1-hd").contains("\"viewers\":1"));

        mPlayer.stop();
        long deadline = System.currentTimeMillis() + 5000;
        // The disconnect may reach the server after stop returns, so the count is polled every 50
        // ms for up to 5 s.
        while (!status(mServer, "det-lobby-ch1-hd").contains("\"viewers\":0") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue("the stream is still pulled after stop()", status(mServer, "det-lobby-ch1-hd").contains("\"viewers\":0"));
        // A count still at 1 means onError never ran, so stopping is not reported as a failure.
        assertEquals(1, mRecorder.failed.getCount());
    }

    @Test
    public void alarmClipIsCachedPlayedAndCompleted() throws Exception {
        // Image clip at 4 fps; the alarm is at base + 800 ms, asked for from 1 s before it, 2 s long.
        int readers = receiving();
        // readers, counted just before this call, is the baseline; after completion the thread
        // count must fall back to it.
        mPlayer.playFile("clip-gate-ev1002", 1700000100800L, 1, 2);

        assertTrue("onPrepared", mRecorder.prepared.await(10, TimeUnit.SECONDS));
        assertFalse(mRecorder.info.video);
        assertEquals(4, mRecorder.info.imageRate);
        assertTrue("onCacheComplete", mRecorder.cached.await(10, TimeUnit.SECONDS));
        assertTrue("onComplete", mRecorder.completed.await(10, TimeUnit.SECONDS));
        // the clip's stream has ended, and so has its reader
        long ended = System.currentTimeMillis() + 5000;
        while (receiving() > readers && System.currentTimeMillis() < ended) {
            Thread.sleep(50);
        }
        assertTrue("the clip's reader still runs", receiving() <= readers);

        // At 4 fps images lie 250 ms apart, so 2 s holds 8 of them at 0, 250, up to 1750 ms.
        assertEquals(8, mRecorder.buffered.size());
        Node last = mRecorder.buffered.get(7);
        assertEquals(1750, last.getTimestamp());
        // The base is 800 ms before the alarm time given to playFile: 1700000100800 minus 800.
        assertEquals(1700000100000L, last.getBaseTimestamp());
        // The node's path names a non-empty cached file.
        assertTrue(new File(last.getPath()).length() > 0);
        // Every image lies within 1 s of the alarm (0.8 s before it to 0.95 s after); the image
        // count at the first of them is the alarm position.
        assertEquals(1, last.getAlarmPosition());
        assertEquals(8, last.getAlarmCount());
        // Position 7 is the eighth and last image, so playback reached the end.
        assertTrue(mRecorder.progress.contains(7));
        assertEquals(1, mRecorder.failed.getCount());

        // cycling the alarm images starts at the first of them (node 0) and wraps after the last
        mRecorder.progress.clear();
        mPlayer.cyclePlayKeyFrame();
        long deadline = System.currentTimeMillis() + 10000;
        // Nine updates cover the eight alarm images plus the first repeat.
        while (mRecorder.progress.size() < 9 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 0), mRecorder.progress.subList(0, 9));
    }

    @Test
    public void unreachableOrMissingStreamsReportErrors() throws Exception {
        mPlayer.play("det-gate-ch1-pic"); // offline
        assertTrue("onError", mRecorder.failed.await(10, TimeUnit.SECONDS));
        // The stub answers the offline stream with 503, which arrives as the error code.
        assertEquals(503, mRecorder.error.getCode());

        // A fresh recorder because the previous one's failed latch is already at 0.
        Recorder missing = new Recorder();
        mPlayer.setOnPlayListener(missing);
        mPlayer.play("no-such-stream");
        assertTrue("onError", missing.failed.await(10, TimeUnit.SECONDS));
        assertEquals(404, missing.error.getCode());

        Recorder refused = new Recorder();
        mPlayer.setOnPlayListener(refused);
        // Binding port 0 gets a free port; closing it leaves an address with no listener, so
        // connecting is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        mPlayer.setServer("http://127.0.0.1:" + closed.getLocalPort());
        mPlayer.play("det-lobby-ch1-hd");
        assertTrue("onError", refused.failed.await(10, TimeUnit.SECONDS));
        assertEquals(Error.CONNECTION_REFUSE, refused.error.getCode());
        assertEquals("连接被拒绝", refused.error.getError());

        Recorder noServer = new Recorder();
        Player player = DetPlayer.newInstance();
        player.setPlayWindow(new FrameLayout(RuntimeEnvironment.getApplication()));
        player.setToken("session-token");
        player.setOnPlayListener(noServer);
        player.play("det-lobby-ch1-hd");
        // Checked without awaiting: with no server set, onError has already run by the time play
        // returns.
        assertEquals(Error.PARAMS_SERVER_EMPTY, noServer.error.getCode());
        assertNotNull(noServer.error.getError());
        // prepared still at 1 means onPrepared never ran.
        assertEquals(1, noServer.prepared.getCount());
    }
}
