/*
 * Wraps one MediaCodec decoder that renders straight to a Surface. initialize replaces any earlier
 * decoder, decode pushes one frame in and renders every ready output, stop flushes queued frames,
 * and release frees the decoder. Each method synchronizes on the instance, so frames and lifecycle
 * calls can come from different threads. If setup fails, the decoder stays null and decode returns
 * at once.
 */
package com.welnonor.detector.player;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * 视频解码：MediaCodec 把 H.264/H.265 帧解码并渲染到播放窗口的 Surface。
 * 未初始化或已停止时送入的帧直接丢弃。
 */
public class VideoCodec {

    private static final String TAG = "VideoCodec";
    private static final long TIMEOUT_US = 10000;

    private MediaCodec mMediaCodec;
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private long mFrameIndex;
    private int mFrameRate;

    public VideoCodec() {
    }

    /**
     * @param mimeType video/avc 或 video/hevc
     */
    public synchronized void initialize(Surface surface, int width, int height, int frameRate, String mimeType) {
        release();
        // A frame rate of zero or below becomes 25, keeping the timestamp division away from zero;
        // the counter restarts, so timestamps begin at 0.
        mFrameRate = frameRate > 0 ? frameRate : 25;
        mFrameIndex = 0;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
            mMediaCodec = MediaCodec.createDecoderByType(mimeType);
            mMediaCodec.configure(format, surface, null, 0);
            mMediaCodec.start();
        } catch (Exception e) {
            Log.e(TAG, "视频解码器初始化失败：" + mimeType + " " + width + "x" + height, e);
            release();
        }
    }

    public synchronized void decode(byte[] data, int length) {
        if (mMediaCodec == null || data == null) {
            return;
        }
        try {
            int inputIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_US);
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(inputIndex);
                inputBuffer.clear();
                int size = Math.min(length, inputBuffer.capacity());
                inputBuffer.put(data, 0, size);
                // At 30 fps, frame 3 gets 3 * 1000000 / 30 = 100000 microseconds.
                mMediaCodec.queueInputBuffer(inputIndex, 0, size, mFrameIndex * 1000000 / mFrameRate, 0);
                mFrameIndex++;
            }
            // Output is polled without waiting, so decode doesn't block on it; frames that aren't
            // ready yet are rendered on a later call.
            int outputIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, 0);
            while (outputIndex >= 0) {
                // 渲染到 Surface
                mMediaCodec.releaseOutputBuffer(outputIndex, true);
                outputIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "解码出错", e);
        }
    }

    public synchronized void stop() {
        if (mMediaCodec != null) {
            try {
                mMediaCodec.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void release() {
        if (mMediaCodec != null) {
            try {
                // stop and release sit in separate try blocks, so a failing stop still lets
                // release run.
                mMediaCodec.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mMediaCodec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMediaCodec = null;
        }
    }
}
