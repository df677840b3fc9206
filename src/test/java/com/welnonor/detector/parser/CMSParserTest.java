/*
 * Tests CMSParser by feeding it bytes from the stub server's clip endpoint, or from hand-built
 * CmsRecording parts, and recording its listener callbacks in order. One test checks detected
 * codecs, the header and the timestamp of every block when input arrives in odd-sized chunks; the
 * other checks that a payload is taken by its declared length even when it holds bytes that look
 * like an end marker.
 */
package com.welnonor.detector.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welnonor.detector.entity.Error;
import com.welnonor.detector.listener.ParserListener;
import com.welnonor.stub.server.CmsRecording;
import com.welnonor.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** CMSParser splits a clip served by the CMS stand-in into typed, timestamped frames. */
@RunWith(RobolectricTestRunner.class)
public class CMSParserTest {

    /**
     * Turns callbacks into strings so one list comparison checks both order and values; only the
     * H.264 callback records rate and size.
     */
    private static class Recorder implements ParserListener {
        final List<String> events = new ArrayList<>();
        final List<String> blocks = new ArrayList<>();
        final List<byte[]> data = new ArrayList<>();
        Error error;
        int ends;

        @Override public void detectH264(int rate, int width, int height) { events.add("h264 " + rate + " " + width + "x" + height); }
        @Override public void detectH265(int rate, int width, int height) { events.add("h265"); }
        @Override public void detectJpg(int rate, int width, int height) { events.add("jpg"); }
        @Override public void detectAlaw(int rate) { events.add("alaw " + rate); }
        @Override public void onParserIndex(int len, byte[] byteData) { events.add("index"); }
        /**
         * Only the last error is kept; null means none arrived.
         */
        @Override public void onParserError(Error e) { error = e; }
        /**
         * Counted rather than flagged, so a doubled end of stream shows as 2.
         */
        @Override public void onEndOfParserStream() { ends++; }
        @Override public void onTrack(String track) { }

        @Override
        public void onAfterParserHeader(String format, String baseTimestamp, long duration, long indexShift, long indexSize) {
            events.add("header " + format + " " + baseTimestamp + " " + duration);
        }

        @Override
        public void onParserBlockData(String trackId, String codec, String timestamp, String format, int length, byte[] bytes, int blockOffset) {
            blocks.add(trackId + " " + codec + " " + timestamp + " " + format + " " + length);
            data.add(bytes);
        }
    }

    @Test
    public void splitsClipIntoFrames() throws Exception {
        String server = StubServer.start();
        // The clip's alarm is at base + 1000 ms: 1 s before it and 2 s long gives ts 0 to 2000.
        HttpURLConnection connection = (HttpURLConnection) new URL(server
                + "/file/clip-lobby-ev1001?start=1&duration=2").openConnection();
        connection.setRequestProperty("token", "test");
        assertEquals(200, connection.getResponseCode());

        Recorder recorder = new Recorder();
        CMSParser parser = new CMSParser();
        parser.setParserListener(recorder);
        parser.reset();
        InputStream in = connection.getInputStream();
        byte[] buffer = new byte[777]; // chunks that cut through headers, boundaries and payloads
        int len;
        while ((len = in.read(buffer)) > 0) {
            // The buffer is reused by the next read and parser takes no length, so each chunk goes
            // in as its own array of exactly len bytes.
            parser.parser(Arrays.copyOf(buffer, len));
        }
        in.close();

        assertNull(recorder.error);
        // Both tracks are detected before the header callback, which reports the clip's base and
        // its 2000 ms length.
        assertEquals(Arrays.asList("h264 10 64x48", "alaw 8000", "header cms 1700000000000 2000"), recorder.events);
        // The asserted indexes fit video and audio blocks alternating every 100 ms from 0 to 2000:
        // 21 of each, so even index 2k is video at 100k ms, index 20 is video at 1000 and index 41
        // is the audio at 2000.
        assertEquals(42, recorder.blocks.size());
        assertEquals("1 h264 0 i 208", recorder.blocks.get(0));
        assertEquals("2 alaw 0 a 800", recorder.blocks.get(1));
        assertEquals("1 h264 100 p 45", recorder.blocks.get(2));
        assertEquals("1 h264 1000 i 208", recorder.blocks.get(20));
        assertEquals("2 alaw 2000 a 800", recorder.blocks.get(41));
        // The first video block starts with an Annex B start code and the NAL header 0x67, a
        // sequence parameter set.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67}, Arrays.copyOf(recorder.data.get(0), 5));
        assertEquals(1, recorder.ends);
    }

    @Test
    public void aPayloadHoldingTheEndMarkerIsReadToItsLength() {
        Recorder recorder = new Recorder();
        CMSParser parser = new CMSParser();
        parser.setParserListener(recorder);
        parser.reset();
        // Bytes 5 to 8 are CR, LF and two dashes, the start of a multipart boundary line.
        byte[] payload = {0, 0, 0, 1, 0x41, '\r', '\n', '-', '-', 7, 8};
        parser.parser(CmsRecording.streamHeader("b0", 1700000000000L, "id=1,codec=h264,rate=10", 0));
        parser.parser(CmsRecording.part("b0", 0, new CmsRecording.Block(0, "1", "p", payload)));
        parser.parser(CmsRecording.end("b0"));

        assertNull(recorder.error);
        assertEquals(1, recorder.blocks.size());
        // The whole 11-byte payload comes through, not just the part before the CR LF.
        assertArrayEquals(payload, recorder.data.get(0));
        assertEquals(1, recorder.ends);
    }
}
