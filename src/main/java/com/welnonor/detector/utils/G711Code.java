/*
 * Converts between 16-bit little-endian PCM and A-law bytes, one byte per sample. encode reads
 * byte pairs and passes each sample through linear2alaw. decode expands each byte with alaw2linear
 * and writes the low byte first. It also counts sign changes between neighbouring samples.
 */
package com.welnonor.detector.utils;

/**
 * G.711 A 律编解码。PCM 为 16 位小端字节序的单声道采样，每个 A 律字节对应一个采样（两个 PCM 字节）。
 */
public class G711Code {

    private static final int SIGN_BIT = 0x80;
    private static final int QUANT_MASK = 0x0F;
    private static final int SEG_SHIFT = 4;
    private static final int SEG_MASK = 0x70;
    /**
     * Upper bound of the 13-bit magnitude in each of the eight segments; a magnitude above 0xFFF
     * saturates to the top code.
     */
    private static final int[] SEG_END = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};

    /**
     * 16 位线性 PCM 转 A 律
     */
    private static byte linear2alaw(short pcm) {
        // Drops to 13 bits; for example, PCM 1000 gives 125, which falls in segment 2 because it
        // is above 0x3F and not above 0x7F.
        int value = pcm >> 3;
        int mask;
        if (value >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            // A negative input maps to a non-negative magnitude, for example -1 becomes 0.
            value = -value - 1;
        }
        int seg = 0;
        while (seg < SEG_END.length && value > SEG_END[seg]) {
            seg++;
        }
        if (seg >= 8) {
            return (byte) (0x7F ^ mask);
        }
        int aval = seg << SEG_SHIFT;
        if (seg < 2) {
            aval |= (value >> 1) & QUANT_MASK;
        } else {
            // Worked example: 125 in segment 2 gives aval 0x20 | ((125 >> 2) & 0xF) = 0x2F, and
            // 0x2F ^ 0xD5 = 0xFA.
            aval |= (value >> seg) & QUANT_MASK;
        }
        return (byte) (aval ^ mask);
    }

    /**
     * A 律转 16 位线性 PCM
     */
    private static short alaw2linear(byte alaw) {
        // XOR with 0x55 undoes the encoder's mask, so a set sign bit means positive. Tracing 0xFA:
        // 0xAF, so t = 0xF0 and seg = 2. Then t becomes 0x1F8, shifted left by 1 gives 1008, close
        // to the original 1000.
        int value = (alaw & 0xFF) ^ 0x55;
        int t = (value & QUANT_MASK) << 4;
        int seg = (value & SEG_MASK) >> SEG_SHIFT;
        switch (seg) {
            case 0:
                t += 8;
                break;
            case 1:
                t += 0x108;
                break;
            default:
                t += 0x108;
                t <<= seg - 1;
                break;
        }
        return (short) ((value & SIGN_BIT) != 0 ? t : -t);
    }

    /**
     * 解码 A 律数据：alaw[offset, offset + length) 解成 length 个采样，写入 pcm（至少 length * 2 字节）。
     *
     * @return 解码后采样的过零次数（ZRC），用于区分语音和静音
     */
    public static int decode(byte[] alaw, int offset, int length, byte[] pcm) {
        // Output is always written from pcm[0], whatever offset is.
        int zeroCrossing = 0;
        short previous = 0;
        for (int i = 0; i < length; i++) {
            short sample = alaw2linear(alaw[offset + i]);
            pcm[i * 2] = (byte) (sample & 0xFF);
            pcm[i * 2 + 1] = (byte) ((sample >> 8) & 0xFF);
            // The first sample is skipped because it has no predecessor; zero counts as
            // non-negative.
            if (i > 0 && ((previous < 0) != (sample < 0))) {
                zeroCrossing++;
            }
            previous = sample;
        }
        return zeroCrossing;
    }

    /**
     * 编码 16 位小端 PCM：pcm[offset, offset + length) 共 length / 2 个采样，写入 alaw。
     *
     * @return 写入的 A 律字节数
     */
    public static int encode(byte[] pcm, int offset, int length, byte[] alaw) {
        // With an odd length the last byte is ignored.
        int count = length / 2;
        for (int i = 0; i < count; i++) {
            // The high byte is not masked, so its sign extends into the short and gives the
            // sample's sign.
            short sample = (short) ((pcm[offset + i * 2] & 0xFF) | (pcm[offset + i * 2 + 1] << 8));
            alaw[i] = linear2alaw(sample);
        }
        return count;
    }
}
