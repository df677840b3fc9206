package com.welnonor.detector.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** G.711 A-law: known code values, encode/decode round trip, and the zero-crossing count decode returns. */
public class G711CodeTest {

    private static short sample(byte[] pcm, int i) {
        return (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
    }

    @Test
    public void decodesKnownCodes() {
        byte[] alaw = {(byte) 0xD5, (byte) 0x55, (byte) 0xAA, (byte) 0x2A};
        byte[] pcm = new byte[8];
        G711Code.decode(alaw, 0, 4, pcm);
        assertEquals(8, sample(pcm, 0));
        assertEquals(-8, sample(pcm, 1));
        assertEquals(32256, sample(pcm, 2));
        assertEquals(-32256, sample(pcm, 3));
    }

    @Test
    public void roundTripsEveryCodeAndASine() {
        // Every A-law code decodes to a value that encodes back to the same code.
        byte[] codes = new byte[256];
        for (int i = 0; i < 256; i++) {
            codes[i] = (byte) i;
        }
        byte[] pcm = new byte[512];
        G711Code.decode(codes, 0, 256, pcm);
        byte[] again = new byte[256];
        assertEquals(256, G711Code.encode(pcm, 0, 512, again));
        for (int i = 0; i < 256; i++) {
            assertEquals("code " + i, codes[i], again[i]);
        }

        // A 1 kHz tone at 8 kHz, half a sample out of phase: 4 positive then 4 negative samples.
        int samples = 160;
        byte[] tone = new byte[samples * 2];
        for (int n = 0; n < samples; n++) {
            short value = (short) Math.round(12000 * Math.sin(2 * Math.PI * 1000 * (n + 0.5) / 8000));
            tone[2 * n] = (byte) value;
            tone[2 * n + 1] = (byte) (value >> 8);
        }
        byte[] alaw = new byte[samples];
        G711Code.encode(tone, 0, tone.length, alaw);
        byte[] decoded = new byte[samples * 2];
        int zeroCrossings = G711Code.decode(alaw, 0, samples, decoded);
        for (int n = 0; n < samples; n++) {
            int original = sample(tone, n);
            int error = Math.abs(original - sample(decoded, n));
            // A-law keeps about 4 bits of mantissa: the error stays within 1/32 of the value (plus 8).
            assertTrue("sample " + n + ": " + original + " vs " + sample(decoded, n), error <= Math.abs(original) / 32 + 8);
        }
        assertEquals(39, zeroCrossings);
    }
}
