/*
 * Takes screenshots from the video stream with its own decoder, which has no Surface. init builds
 * the decoder for the current codec and size, and capture arms a request by storing the target
 * path. The caller feeds every frame through decode, which does nothing until a request is armed.
 * The first image decoded after that is saved as JPEG and reported once through the callback.
 * Every public method synchronizes on the single instance, so requests and frames can come from
 * different threads.
 */
package com.welnonor.detector.player;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.welnonor.detector.listener.CaptureCallback;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 视频截图：另开一个不带 Surface 的 MediaCodec 解码器，请求截图后把送入的帧解码，
 * 取第一帧输出图像（YUV）压缩成 JPEG 保存，结果通过 CaptureCallback 回调。
 */
public class CaptureManager {

    private static final String TAG = "CaptureManager";
    private static final long TIMEOUT_US = 10000;
    /**
     * 请求截图后最多送入的帧数，超过仍没有解出图像则放弃本次截图
     */
    private static final int MAX_QUEUE = 100;
    private static final int JPEG_QUALITY = 90;

    private static volatile CaptureManager sInstance;

    private MediaCodec mMediaCodec;
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private CaptureCallback mCaptureCallback;
    private int mFrameRate;
    private String mCapturePath;
    /**
     * Frames fed since the last capture request; capture and stop reset it.
     */
    private int mQueueCount;
    /**
     * Frame counter used only to give increasing presentation times; init and capture don't reset
     * it.
     */
    private long mFrameIndex;

    public static CaptureManager getInstance() {
        if (sInstance == null) {
            synchronized (CaptureManager.class) {
                if (sInstance == null) {
                    sInstance = new CaptureManager();
                }
            }
        }
        return sInstance;
    }

    private CaptureManager() {
    }

    public synchronized void init(int width, int height, int frameRate, CaptureCallback captureCallback, String mimeType) {
        // A frame rate of zero or below becomes 25, which also keeps the timestamp division in
        // decode away from zero.
        this.mFrameRate = frameRate > 0 ? frameRate : 25;
        this.mCaptureCallback = captureCallback;
        // Any earlier decoder is stopped and released first, so calling init again after a codec
        // change replaces it.
        resetMediaCodec();
        try {
            MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
            mMediaCodec = MediaCodec.createDecoderByType(mimeType);
            mMediaCodec.configure(format, null, null, 0);
            mMediaCodec.start();
        } catch (Exception e) {
            Log.e(TAG, "截图解码器初始化失败：" + mimeType, e);
            // On failure the decoder stays null, and the next armed decode reports onError.
            if (mMediaCodec != null) {
                mMediaCodec.release();
            }
            mMediaCodec = null;
        }
    }

    /**
     * 请求截图，图片保存到 filePath
     */
    public synchronized void capture(String filePath) {
        this.mCapturePath = filePath;
        // Restarting the count gives each request a fresh budget of MAX_QUEUE frames; a new
        // request also replaces an unfinished one.
        this.mQueueCount = 0;
    }

    public synchronized void decode(byte[] data, int length) {
        if (mCapturePath == null) {
            return;
        }
        if (mMediaCodec == null) {
            mCapturePath = null;
            if (mCaptureCallback != null) {
                mCaptureCallback.onError();
            }
            return;
        }
        // The count goes up before decoding, so the 101st frame fed without an image ends the
        // request with onQueueEnough followed by onError.
        mQueueCount++;
        if (mQueueCount > MAX_QUEUE) {
            mCapturePath = null;
            if (mCaptureCallback != null) {
                mCaptureCallback.onQueueEnough();
                mCaptureCallback.onError();
            }
            return;
        }
        try {
            int inputIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_US);
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(inputIndex);
                inputBuffer.clear();
                // Data larger than the input buffer is cut to the buffer's capacity.
                int size = Math.min(length, inputBuffer.capacity());
                inputBuffer.put(data, 0, size);
                // Presentation time is in microseconds: at 25 fps, frame 50 gets 50 * 1000000 / 25
                // = 2000000, which is two seconds.
                mMediaCodec.queueInputBuffer(inputIndex, 0, size, mFrameIndex++ * 1000000 / mFrameRate, 0);
            }
            // Output is drained in a loop; only this first wait uses the timeout, and later ones
            // return at once.
            int outputIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
            while (outputIndex >= 0) {
                // Once a save clears the path, the rest of the buffers in this loop are released
                // without saving, so one request yields at most one file.
                if (mCapturePath != null) {
                    Image image = mMediaCodec.getOutputImage(outputIndex);
                    if (image != null) {
                        boolean success = saveJpeg(image, mCapturePath);
                        image.close();
                        mCapturePath = null;
                        if (mCaptureCallback != null) {
                            mCaptureCallback.onCapture(success);
                        }
                    }
                }
                // Every output buffer goes back to the decoder, saved or not, so the decoder
                // doesn't run out of buffers.
                mMediaCodec.releaseOutputBuffer(outputIndex, false);
                outputIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "截图解码出错", e);
            mCapturePath = null;
            if (mCaptureCallback != null) {
                mCaptureCallback.onError();
            }
        }
    }

    /**
     * YUV_420_888 转 NV21 后压缩为 JPEG
     */
    private boolean saveJpeg(Image image, String filePath) {
        int width = image.getWidth();
        int height = image.getHeight();
        // NV21 is a full Y plane followed by interleaved V and U at a quarter size each, which
        // makes 1.5 bytes per pixel; 640x480 needs 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        copyPlane(planes[0], width, height, nv21, 0, 1);
        // NV21：Y 之后 V、U 交错
        copyPlane(planes[2], width / 2, height / 2, nv21, width * height, 2);
        // U starts one byte after V, and both use step 2, so the two calls fill alternate bytes of
        // the chroma area.
        copyPlane(planes[1], width / 2, height / 2, nv21, width * height + 1, 2);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath);
            YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
            return yuvImage.compressToJpeg(new Rect(0, 0, width, height), JPEG_QUALITY, fos);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads a width-by-height grid using the plane's row and pixel strides and writes it every
     * step bytes from offset, so padded rows and interleaved planes both come out packed.
     */
    private void copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset, int step) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        int position = offset;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                out[position] = buffer.get(row * rowStride + col * pixelStride);
                position += step;
            }
        }
    }

    /**
     * 视频编码类型变化时重建解码器
     */
    public synchronized void resetMediaCodec() {
        if (mMediaCodec != null) {
            try {
                mMediaCodec.stop();
                mMediaCodec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMediaCodec = null;
        }
    }

    public synchronized void stop() {
        mCapturePath = null;
        mQueueCount = 0;
        if (mMediaCodec != null) {
            try {
                // Flush drops the frames queued in the decoder but keeps it configured, so a later
                // capture works without calling init again.
                mMediaCodec.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void release() {
        // After this, init must run before a capture can succeed, and results go nowhere until a
        // new callback is given.
        stop();
        resetMediaCodec();
        mCaptureCallback = null;
    }
}
