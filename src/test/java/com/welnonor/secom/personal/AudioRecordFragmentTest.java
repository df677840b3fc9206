/*
 * Drives the audio test screen inside BaseActivity: it picks the 22k rate, starts and stops a
 * recording by clicking the same record label twice, reads the path the screen shows, then plays
 * the file back while counting the bytes the shadow audio track receives. Every wait goes through
 * waitFor, which runs queued main-looper work between checks, so each click's effect is read only
 * after that work has run. The rate is checked twice, once in the file name and once as the
 * playback track's sample rate.
 */
package com.welnonor.secom.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.welnonor.secom.R;
import com.welnonor.secom.frame.base.BaseActivity;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The audio test, opened as PersonalFragment opens it (fragment_name only): record at the
 * chosen sample rate, stop, and play the file back.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordFragmentTest {

    /**
     * Polls the condition for up to 10 seconds and sleeps 20 ms between tries so background
     * threads get real time. On timeout it throws an AssertionError that names what was awaited.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling before each check runs whatever other threads have posted to the main looper,
            // so the views are up to date when the condition reads them.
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

    @Test
    public void recordsAtTheChosenRateAndPlaysItBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class)
                .putExtra("fragment_name", AudioRecordFragment.class.getName());
        // setup() runs the activity through create, start and resume, so the fragment's view
        // exists when getView is called on the next line.
        final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        View root = activity.getCurrentFragment().getView();
        final TextView record = (TextView) root.findViewById(R.id.tv_audio_record);
        final TextView file = (TextView) root.findViewById(R.id.tv_audio_record_file);

        // The rate is chosen before recording starts, so both the file name and the playback rate
        // below should come out as 22050.
        root.findViewById(R.id.rb_audio_record_22k).performClick();
        record.performClick();
        // The label turning into the stop text is the sign that recording has begun; the same
        // label is clicked again to stop it.
        waitFor("recording", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getString(R.string.record_audio_stop_record).equals(record.getText().toString());
            }
        });
        // The recording lasts at least half a second of wall time, and the size check below relies
        // on that.
        Thread.sleep(500);
        record.performClick();
        waitFor("recording stopped", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getString(R.string.record_audio_start_record).equals(record.getText().toString());
            }
        });

        // the file shown holds 16-bit mono PCM at 22050 Hz for about the time recorded
        String[] lines = file.getText().toString().split("\n");
        assertEquals(activity.getString(R.string.record_audio_file_path), lines[0]);
        File pcm = new File(lines[1]);
        assertTrue(pcm.getName().startsWith("22050_"));
        // At 16-bit mono each sample takes 2 bytes, so 22050 × 2 × 4 / 10 = 17640 bytes, about 0.4
        // s of audio, which leaves a margin under the 0.5 s slept.
        assertTrue(pcm.length() >= 22050 * 2 * 4 / 10);

        // audition writes the whole file to the audio track at the rate it was recorded at
        final AtomicLong played = new AtomicLong();
        final AtomicInteger rate = new AtomicInteger();
        // The listener is registered before the audition click so no written chunk is missed; it
        // keeps the track's rate and sums the size of every write.
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
                rate.set(audioTrack.getSampleRate());
                played.addAndGet(audioData.length);
            }
        });
        root.findViewById(R.id.iv_audio_record_audition).performClick();
        final long length = pcm.length();
        // This is an exact equality, so playback that writes fewer or more bytes than the file
        // holds ends in the timeout.
        waitFor("audition played", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return played.get() == length;
            }
        });
        assertEquals(22050, rate.get());
    }
}
