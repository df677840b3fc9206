/*
 * Records raw mono 16-bit PCM from the microphone to a new file and plays the latest file back.
 * startRecord names a file after the sample rate and time, marks it current, and records on the
 * shared pool until stopRecord or a newer path replaces it. startAudition streams the current file
 * to an AudioTrack until the file ends or stopAudition is called. Both loops run on pool threads
 * and report their start and end through RecordListener.
 */
package com.welnonor.detector.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.welnonor.detector.manager.ThreadPoolManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 录音测试：按选定的采样率录制单声道 16 位 PCM 到文件，录完可试听（AudioTrack 播放该文件）。
 * 状态变化通过 RecordListener 回调（在工作线程上）。
 */
public class AudioRecorder {

    private static final String TAG = "AudioRecorder";
    private static final int CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO;
    private static final int CHANNEL_OUT = AudioFormat.CHANNEL_OUT_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    public interface RecordListener {
        void onRecord(boolean isRecord);

        void onAudition(boolean isAudition);
    }

    private Context mContext;
    private RecordListener mRecordListener;
    /**
     * Defaults to 8000 Hz; each start copies the value, so a change affects only recordings and
     * auditions started afterward.
     */
    private int mSampleRateInHz = 8000;
    private String mFileName;
    private volatile boolean mIsRecord;
    private volatile boolean mIsAudition;

    public AudioRecorder(Context context) {
        this.mContext = context;
    }

    public void setRecordListener(RecordListener recordListener) {
        this.mRecordListener = recordListener;
    }

    public void initSampleRateInHz(int sampleRateInHz) {
        this.mSampleRateInHz = sampleRateInHz;
    }

    /**
     * 最近一次录音的文件路径
     */
    public String getFileName() {
        return mFileName;
    }

    public boolean isAudition() {
        return mIsAudition;
    }

    public void startRecord() {
        if (mIsRecord) {
            return;
        }
        // External app storage comes first; if it is unavailable, an audio folder in internal
        // storage is used.
        File dir = mContext.getExternalFilesDir("audio");
        if (dir == null) {
            dir = new File(mContext.getFilesDir(), "audio");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The name holds the sample rate and start time in ms, so the rate needed for playback can
        // be read from the file name.
        final String fileName = new File(dir, mSampleRateInHz + "_" + System.currentTimeMillis() + ".pcm").getAbsolutePath();
        // The path and flag are set together under the lock that record's finally block also
        // takes.
        synchronized (this) {
            mFileName = fileName;
            mIsRecord = true;
        }
        final int sampleRateInHz = mSampleRateInHz;
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                record(fileName, sampleRateInHz);
            }
        });
    }

    private void record(String fileName, int sampleRateInHz) {
        AudioRecord audioRecord = null;
        FileOutputStream fos = null;
        try {
            int bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, CHANNEL_IN, ENCODING);
            if (bufferSize <= 0) {
                // If the size query fails, the fallback is sampleRate / 5 bytes: 1600 at 8000 Hz,
                // which is 100 ms of 16-bit mono.
                bufferSize = sampleRateInHz / 5;
            }
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, CHANNEL_IN, ENCODING, bufferSize);
            audioRecord.startRecording();
            fos = new FileOutputStream(fileName);
            if (mRecordListener != null) {
                mRecordListener.onRecord(true);
            }
            byte[] buffer = new byte[bufferSize];
            long startTime = System.currentTimeMillis();
            long bytes = 0;
            // The path check compares references, so the loop also ends once mFileName holds a
            // different string.
            while (mIsRecord && fileName == mFileName) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read < 0) {
                    break;
                }
                fos.write(buffer, 0, read);
                bytes += read;
                // 按采样时间写入，不超前于实际时间
                long ahead = bytes * 1000 / (sampleRateInHz * 2) - (System.currentTimeMillis() - startTime);
                if (ahead > 0) {
                    Thread.sleep(ahead);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "录音出错", e);
        } finally {
            boolean current;
            synchronized (this) {
                // Only a recording that is still current clears the flag and reports
                // onRecord(false), so an old thread that ends late doesn't disturb a newer
                // recording.
                current = fileName == mFileName;
                if (current) {
                    mIsRecord = false;
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (audioRecord != null) {
                try {
                    // stop can throw if recording never started; release still runs after it.
                    audioRecord.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                audioRecord.release();
            }
            if (current && mRecordListener != null) {
                mRecordListener.onRecord(false);
            }
        }
    }

    public void stopRecord() {
        mIsRecord = false;
    }

    public void startAudition() {
        // Needs a recorded path that exists on disk and no audition already running.
        if (mIsAudition || mFileName == null || !new File(mFileName).exists()) {
            return;
        }
        mIsAudition = true;
        final String fileName = mFileName;
        final int sampleRateInHz = mSampleRateInHz;
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                audition(fileName, sampleRateInHz);
            }
        });
    }

    private void audition(String fileName, int sampleRateInHz) {
        AudioTrack audioTrack = null;
        FileInputStream fis = null;
        try {
            int bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, CHANNEL_OUT, ENCODING);
            if (bufferSize <= 0) {
                bufferSize = sampleRateInHz / 5;
            }
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, CHANNEL_OUT, ENCODING,
                    bufferSize, AudioTrack.MODE_STREAM);
            audioTrack.play();
            fis = new FileInputStream(fileName);
            if (mRecordListener != null) {
                mRecordListener.onAudition(true);
            }
            byte[] buffer = new byte[bufferSize];
            int read;
            // Reads until end of file (read returns -1) or until stopAudition clears the flag;
            // writing in stream mode blocks, which paces the loop to playback speed.
            while (mIsAudition && (read = fis.read(buffer)) > 0) {
                audioTrack.write(buffer, 0, read);
            }
        } catch (Exception e) {
            Log.e(TAG, "试听出错", e);
        } finally {
            // Cleared on every exit so startAudition can run again; onAudition(false) below is
            // sent even when playback never started.
            mIsAudition = false;
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (audioTrack != null) {
                try {
                    audioTrack.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                audioTrack.release();
            }
            if (mRecordListener != null) {
                mRecordListener.onAudition(false);
            }
        }
    }

    public void stopAudition() {
        mIsAudition = false;
    }
}
