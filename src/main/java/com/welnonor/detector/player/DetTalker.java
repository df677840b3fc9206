/*
 * Sends microphone audio to a stream server as one long chunked HTTP POST. open checks the server
 * and stream id, stamps a new session id and starts push on the shared pool. push takes the shared
 * AudioRecord and writes a CMS header, then one part per read buffer. It stops when close is
 * called or a newer open changes the session, then writes the closing boundary and checks the
 * response. Errors and connect state reach the OnTalkerListener on the pushing thread.
 */
package com.welnonor.detector.player;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.Log;

import com.welnonor.detector.entity.Constant;
import com.welnonor.detector.entity.Error;
import com.welnonor.detector.listener.OnTalkerListener;
import com.welnonor.detector.manager.ThreadPoolManager;
import com.welnonor.detector.utils.G711Code;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * 对讲实现：AudioRecord 采集 8000Hz 单声道 16 位 PCM，G.711 A 律编码，按 CMS 格式
 * （与播放器解析的格式相同）以 HTTP 分块 POST 推送到 server：对讲推到 /talk/&lt;流ID&gt;，
 * 作为数据源时推到 /stream/&lt;流ID&gt;。
 */
public class DetTalker implements Talker {

    private static final String TAG = "DetTalker";
    private static final String BOUNDARY = "TkDt7hQ2mZp4Lw";
    /**
     * The header's track line is track 1, A-law at the configured rate; each part below carries
     * t:1 to match it.
     */
    private static final String TRACK = "id:1,codec:alaw,rate:" + Constant.SAMPLE_RATE_IN_HZ;

    private String mServer;
    private String mToken;
    private OnTalkerListener mOnTalkerListener;
    private boolean mSource;
    private AudioRecord mAudioRecord;
    /**
     * Number of push sessions currently using mAudioRecord; recording stops only when this count
     * reaches zero.
     */
    private int mRecordUsers;
    /**
     * 每次 open 换一个标识，旧的推送线程发现标识变化后结束
     */
    private volatile long mTalkIdentification;
    /**
     * close clears this flag; together with the session id, it decides whether a push loop keeps
     * running.
     */
    private volatile boolean mTalking;

    public static Talker newInstance() {
        return new DetTalker();
    }

    private DetTalker() {
    }

    @Override
    public void init(String server, String token, OnTalkerListener onTalkerListener) {
        this.mServer = server;
        this.mToken = token;
        this.mOnTalkerListener = onTalkerListener;
    }

    @Override
    public void isSource(boolean source) {
        this.mSource = source;
    }

    @Override
    public void open(final String streamId) {
        if (TextUtils.isEmpty(mServer)) {
            notifyError(new Error(Error.PARAMS_SERVER_EMPTY));
            return;
        }
        if (TextUtils.isEmpty(streamId)) {
            notifyError(new Error(Error.PARAMS_STREAM_EMPTY));
            return;
        }
        // A nanosecond timestamp serves as the session id. Storing it makes a push still running
        // for an earlier open leave its loop at the next check.
        final long identification = mTalkIdentification = System.nanoTime();
        mTalking = true;
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                push(streamId, identification);
            }
        });
    }

    private boolean isCurrent(long identification) {
        // A session is current only if close hasn't run since it began and no later open has
        // replaced its id.
        return mTalking && identification == mTalkIdentification;
    }

    private void push(String streamId, long identification) {
        AudioRecord audioRecord = startAudioRecord();
        if (audioRecord == null) {
            notifyError(Error.audioRecordException());
            return;
        }
        HttpURLConnection connection = null;
        boolean connected = false;
        try {
            // isSource chooses the path: /stream/ when this audio is the stream's own data, /talk/
            // otherwise.
            String path = (mSource ? "/stream/" : "/talk/") + streamId;
            URL url = new URL(mServer + path);
            Log.i(TAG, "Talk url is : " + url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(Constant.CONNECT_TIMEOUT);
            connection.setReadTimeout(Constant.READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("token", mToken);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setDoOutput(true);
            // Chunked mode (0 picks the default chunk size) sends the body as it is written,
            // instead of buffering all of it to learn its length.
            connection.setChunkedStreamingMode(0);
            OutputStream os = connection.getOutputStream();
            long startTime = System.currentTimeMillis();
            // The stream header is the format, boundary, start time in ms and track, ended by a
            // blank line.
            os.write(("format:cms\r\nboundary:" + BOUNDARY + "\r\nts:" + startTime + "\r\ntrack:" + TRACK + "\r\n\r\n").getBytes());
            os.flush();
            // The session counts as connected only once the header has gone out, so
            // onConnect(false) in finally always follows an earlier onConnect(true).
            connected = true;
            if (mOnTalkerListener != null) {
                mOnTalkerListener.onConnect(true);
            }
            // 16-bit PCM takes two bytes per sample, so the PCM buffer is twice the size of the
            // A-law one.
            byte[] pcm = new byte[Constant.AUDIO_SIZE * 2];
            byte[] alaw = new byte[Constant.AUDIO_SIZE];
            long samples = 0;
            while (isCurrent(identification)) {
                int read = audioRecord.read(pcm, 0, pcm.length);
                if (read < 0) {
                    notifyError(Error.audioRecordException());
                    break;
                }
                if (read == 0) {
                    continue;
                }
                int length = G711Code.encode(pcm, 0, read, alaw);
                // A-law uses one byte per sample, so the encoded length counts samples. The part's
                // timestamp is the samples already sent, in ms: at 8000 Hz, after 16000 samples
                // the next part gets ts 2000.
                long ts = samples * 1000 / Constant.SAMPLE_RATE_IN_HZ;
                samples += length;
                StringBuilder builder = new StringBuilder();
                builder.append("--").append(BOUNDARY).append("\r\n");
                builder.append("ts:").append(ts).append("\r\n");
                builder.append("t:1\r\n");
                builder.append("f:a\r\n");
                builder.append("l:").append(length).append("\r\n");
                builder.append("\r\n");
                os.write(builder.toString().getBytes());
                os.write(alaw, 0, length);
                os.write("\r\n".getBytes());
                os.flush();
                // 按采样时间发送，不超前于实际时间
                long ahead = samples * 1000 / Constant.SAMPLE_RATE_IN_HZ - (System.currentTimeMillis() - startTime);
                if (ahead > 0) {
                    Thread.sleep(ahead);
                }
            }
            // The closing boundary goes out, and closing the stream ends the request so the
            // response code can be read.
            os.write(("--" + BOUNDARY + "--").getBytes());
            os.close();
            int code = connection.getResponseCode();
            Log.w(TAG, "对讲结束，响应码：" + code);
            if (code != 200) {
                notifyError(Error.httpError(code));
            }
        } catch (ConnectException e) {
            e.printStackTrace();
            notifyError(Error.connectException());
        } catch (NoRouteToHostException e) {
            e.printStackTrace();
            notifyError(Error.noRouteToHostException());
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            notifyError(Error.socketTimeoutException());
        } catch (IOException e) {
            e.printStackTrace();
            notifyError(Error.iOException());
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit: drops this session's use of the recorder, disconnects, and
            // reports the disconnect only if the header was sent.
            stopAudioRecord(audioRecord);
            if (connection != null) {
                connection.disconnect();
            }
            if (connected && mOnTalkerListener != null) {
                mOnTalkerListener.onConnect(false);
            }
        }
    }

    /**
     * Creates the recorder on first use and reuses it afterward, with a buffer of at least
     * AUDIO_SIZE * 2 bytes. A recorder that fails to initialize is released and null is returned,
     * and push then reports the error.
     */
    private synchronized AudioRecord startAudioRecord() {
        try {
            if (mAudioRecord == null) {
                int minBufferSize = AudioRecord.getMinBufferSize(Constant.SAMPLE_RATE_IN_HZ,
                        Constant.CHANNEL_CONFIG, Constant.AUDIO_FORMAT);
                mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, Constant.SAMPLE_RATE_IN_HZ,
                        Constant.CHANNEL_CONFIG, Constant.AUDIO_FORMAT,
                        Math.max(minBufferSize, Constant.AUDIO_SIZE * 2));
            }
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                mAudioRecord.release();
                mAudioRecord = null;
                return null;
            }
            mAudioRecord.startRecording();
            mRecordUsers++;
            return mAudioRecord;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decrements the user count and stops recording only when no session still uses the recorder;
     * the recorder object is kept for reuse.
     */
    private synchronized void stopAudioRecord(AudioRecord audioRecord) {
        try {
            if (audioRecord != null && --mRecordUsers <= 0
                    && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void notifyError(Error error) {
        if (mOnTalkerListener != null) {
            mOnTalkerListener.onTalkError(error);
        }
    }

    @Override
    public void close() {
        // Only clears the flag; the push thread sees it at its next loop check and does its own
        // cleanup.
        mTalking = false;
    }

    @Override
    public synchronized void release() {
        // Ends any session and frees the recorder; a later open creates a new one through
        // startAudioRecord.
        close();
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }
}
