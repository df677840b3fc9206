/*
 * Plays a media stream that is either fetched over HTTP or read from a local recording. Bytes go
 * from a reader thread into the CMSParser, which calls back with detected formats, header values
 * and per-block payloads. Live video goes straight to the VideoCodec, and live A-law audio goes
 * into a queue that a worker thread drains. Playback streams are also copied to a cache file and
 * replayed from it by offset through a Node list, while recorded-file frames are queued and
 * released by an Rx interval timer. JPEG streams are drawn onto a second SurfaceView, and the same
 * block callback can also write a recording whose header and index stopRecord fills in. Remote
 * reader loops compare a nanoTime request stamp so that newer requests retire older ones, and the
 * shared mStopReceive and mStopParser flags end the loops and timers.
 */
package com.welnonor.detector.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.welnonor.detector.entity.BufferQueue;
import com.welnonor.detector.entity.Error;
import com.welnonor.detector.entity.Frame;
import com.welnonor.detector.entity.Index;
import com.welnonor.detector.entity.Info;
import com.welnonor.detector.entity.Node;
import com.welnonor.detector.entity.Part;
import com.welnonor.detector.listener.CaptureCallback;
import com.welnonor.detector.listener.CaptureListener;
import com.welnonor.detector.listener.OnCleanListener;
import com.welnonor.detector.listener.OnPlayListener;
import com.welnonor.detector.listener.OnSpeedListener;
import com.welnonor.detector.listener.OnTalkerListener;
import com.welnonor.detector.listener.ParserListener;
import com.welnonor.detector.manager.ThreadPoolManager;
import com.welnonor.detector.parser.CMSParser;
import com.welnonor.detector.parser.Parser;
import com.welnonor.detector.utils.DetUtils;
import com.welnonor.detector.utils.G711Code;
import com.welnonor.detector.view.ISeekBar;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 播放器实现类
 */
public class DetPlayer implements Player, CaptureCallback, ParserListener {

    private static final String TAG = "DetPlayer";
    /**
     * Separator written before each recorded block, before the index part and, with a "--" suffix,
     * at the end of recordings made by startRecord and stopRecord.
     */
    private static final String BOUNDARY = "XHFs29zHSUTjXw";
    /**
     * Above this size requestLocalFileIndex only stores the index's shift and size.
     * seekToLocalRecord then scans the index lines straight from disk instead of using mIndexList.
     */
    private static final int MAX_INDEX = 28748867;       //索引大小超过28748867之后开启分段加载解析
    /**
     * Threshold compared with each audio Part's ZRC field in playAudio; while talking, only parts
     * above it are played.
     */
    private static final int ZRC = 28;

    /**
     * Base of every remote request: the URL is mServer + mURL + query string, and mURL begins with
     * a slash for the remote paths.
     */
    private String mServer;
    private String mStreamId;       //资源ID
    private String mTid;            //设备ID
    private String mToken;
    /**
     * Remote path appended to mServer, or, for local playback, the full file path that
     * RandomAccessFile opens.
     */
    private String mURL;            //请求具体资源URL
    /**
     * Track value the parser reports through onTrack; it is copied into both the placeholder
     * header and the final header of a recording.
     */
    private String mTrack;

    private boolean mEnableCapture; //是否开启视频截图功能

    private FrameLayout mPlayWindow;
    private SurfaceView mVideoSurfaceView;
    private SurfaceView mPictureSurfaceView;
    private OnPlayListener mPlayListener;
    private Parser mParser;
    /**
     * Decoded PCM parts from live audio; onParserBlockData fills it and the schedulePlayAudio
     * thread drains it.
     */
    private BufferQueue<Part> mAudioBufferQueue;
    /**
     * Created only by resetPlayer for recorded-file playback; its size also sets how long the file
     * readers sleep between reads.
     */
    private BufferQueue<Frame> mVideoFrameQueue;        //录像回放视频帧队列
    /**
     * Created lazily once the sample rate is known; initAudioTrack builds a new one only when this
     * is null.
     */
    private AudioTrack mAudioTrack;
    private VideoCodec mVideoCodec;

    /**
     * Handle of the playback timer that is currently active; every schedule method overwrites it
     * in onSubscribe, and stopSchedulePlay disposes only the timer recorded here.
     */
    private Disposable mDisposable;
    /**
     * Handle of the two-second throughput timer that receiveStream starts.
     */
    private Disposable mCalculateBytesDisposable;

    /**
     * Positioned writes let stopRecord seek back to offset 0 and overwrite the placeholder header
     * with its final values.
     */
    private RandomAccessFile mRandomAccessFile;         //录制流用的RandomAccessFile对象
    /**
     * Writer of the playback cache file; initDownloadManager opens it and stopDownloadStream
     * closes it.
     */
    private FileOutputStream mFileOutputStream;
    /**
     * Reader over the same cache file; the video replay timers move it forward by node offsets.
     */
    private FileInputStream mFileInputStream;

    private CaptureListener mCaptureListener;
    private OnSpeedListener mOnSpeedListener;

    //是否是视频流
    private boolean mVideoStream;
    //是否开启听的功能
    private boolean mIsListen;
    //是否准备录像
    private boolean mReadyRecord;
    //是否开始录像
    private boolean mStartRecord;
    //录像开始时间
    private String mStartRecordTime;
    //录像结束时间
    private String mEndRecordTime;
    //录像索引内容
    private StringBuilder mRecordIndexBuilder;
    //是否正在对校正视频帧率
    private boolean mNeedCorrect;
    //校正视频帧率计数器
    private int mCorrectVideoFlag;
    //校正视频帧率开始时间
    private float mCorrectVideoTimestamp;
    //视频帧率
    private int mVideoRate;
    //视频宽度
    private int mVideoWidth;
    //视频高度
    private int mVideoHeight;
    //音频采样率
    private int mAudioRate;

    /**
     * Keys are joined in HashMap order, so parameter order in the URL is not fixed, and adding an
     * existing key replaces its value.
     */
    private Map<String, String> mParamsMap;     //请求参数集

    //是否正在对讲
    private boolean mIsTalking;
    private OnTalkerListener mOnTalkerListener;
    /**
     * Created on the first openIntercomTalk and reused for later sessions until release.
     */
    private Talker mTalker;

    /**
     * Set by capture() with ".jpeg" appended; every capture callback reports this path.
     */
    private String mCaptureFilePath;
    private boolean mIsRequestCapturePicture;           //是否请求截图

    /**
     * Set by stop, pause, network errors, seeks and the end of the image window to make reader
     * loops quit; resetPlayer and the seek workers clear it again.
     */
    private boolean mStopReceive;
    /**
     * Marks the end of parsing; the audio thread exits on it, and the playback timers report
     * completion once their queue or node list is used up.
     */
    private boolean mStopParser;

    /**
     * Bytes read since the last speed tick; the speed timer reads this value and sets it back to
     * zero every two seconds.
     */
    private int mReceiveNumberOfBytes;

    private boolean mIsPlayBackStream;                  //是否是回看的资源
    private boolean mIsPlayRecordFile;                  //是否是播放录像
    private boolean mIsPlayLocalRecordFile;             //是否是本地录像文件
    /**
     * Absolute alarm time in milliseconds. A block whose base plus relative timestamp lies within
     * one second of it counts as an alarm frame.
     */
    private long mAlarmTimestamp;
    private long mScopeTimestamp;                   //开始时间与报警时间的时间区间（毫秒）
    /**
     * Seconds. Sent as the start parameter and multiplied by 1000 to build mScopeTimestamp.
     */
    private int mStartTime;
    private int mDurationTime;
    //图片流的缓存路径
    private String mCachePath;
    //下载文件流的缓存文件路径
    private String mCacheFilePath;
    //当前视频编码类型
    private String mCacheVideoType;
    //存入图片队列的总数量
    private int mTotalCount;
    //报警位置
    private int mAlarmPosition;
    //连续的报警帧数
    private int mAlarmFrameCount;
    //当前播放的位置
    private int mCurrentPlayPosition;
    //已缓存的帧节点列表
    private volatile List<Node> mNodeList;
    //上一次读取的节点偏移位置，用于计算缓存文件中需要跳过的字节数
    private int mPreOffset;
    /**
     * Absolute base from the header's baseline field; block timestamps are relative to it, so the
     * absolute time of a block is mBaseTimestamp + ts.
     */
    private long mBaseTimestamp;            //基准时间
    /**
     * Capped at 4 by detectJpg. It sets the image timer period and the size of the two-second jump
     * in previous and next.
     */
    private int mImageRate;                 //图片帧率
    //当前正在播放的视频帧时间戳
    private volatile String mCurrentVideoFrameTimestamp;
    //首帧时间戳
    private long mFirstFrameTimestamp;
    //定时任务执行间隔
    private long mPeriod;
    //定时任务延后执行时间
    private long mTimerTaskDelay;
    //是否为需要分段查找索引的大文件
    private boolean mLargeFile;
    /**
     * Start of the index part in a large local file, kept so seekToLocalRecord can read the index
     * lines from disk.
     */
    private long mIndexShift;
    private long mIndexSize;
    /**
     * Stamp of the newest request. It is volatile so reader threads see a newer stamp and leave
     * their loops.
     */
    private volatile long mRequestIdentification;
    /**
     * Parsed index entries. parserIndexPart fills it, findSeekIndexShift and markAlarm read it,
     * and it is replaced on every successful index parse.
     */
    private List<Index> mIndexList;

    /**
     * Returns the live list rather than a copy; it is the same list that addNode appends to from
     * the parser thread.
     */
    @Override
    public List<Node> getNodeList() {
        return this.mNodeList;
    }

    /**
     * Synchronized on the player like addNode and getNode, so size reads do not interleave with
     * appends; a missing list counts as empty.
     */
    private synchronized int getNodeListSize() {
        if (mNodeList != null) {
            return mNodeList.size();
        } else {
            return 0;
        }
    }

    /**
     * Drops the node silently when no list exists yet, which is the case until
     * schedulePlayBackVideo or initPicturePlayer creates one.
     */
    private synchronized void addNode(Node node) {
        if (mNodeList != null) {
            mNodeList.add(node);
        }
    }

    /**
     * Returns null for negative or out-of-range indexes instead of throwing, so the timer loops
     * can probe positions without bounds checks of their own.
     */
    private synchronized Node getNode(int index) {
        if (index < 0) {
            return null;
        }
        if (mNodeList != null) {
            if (mNodeList.size() > index) {
                return mNodeList.get(index);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public List<Index> getAlarmIndexList() {
        return this.mIndexList;
    }

    public static Player newInstance() {
        return new DetPlayer();
    }

    private DetPlayer() {
        this.initialize();
    }

    /**
     * Builds the parts that survive between plays: the parameter map, the audio queue, the video
     * codec, and the parser with this player as its listener. initVideoPlayer may later replace
     * the codec when the video format changes.
     */
    private void initialize() {
        mTimerTaskDelay = 100;
        mParamsMap = new HashMap<>();
        mAudioBufferQueue = new BufferQueue<>();

        mVideoCodec = new VideoCodec();

        mParser = new CMSParser();
        mParser.setParserListener(this);
    }

    @Override
    public void setPlayWindow(FrameLayout playWindow) {
        this.mPlayWindow = playWindow;
    }

    @Override
    public void setToken(String token) {
        this.mToken = token;
    }

    @Override
    public void setServer(String server) {
        this.mServer = server;
    }

    @Override
    public void setOnPlayListener(OnPlayListener onPlayListener) {
        this.mPlayListener = onPlayListener;
    }

    @Override
    public void setOnSpeedListener(OnSpeedListener onSpeedListener) {
        this.mOnSpeedListener = onSpeedListener;
    }

    @Override
    public void setTid(String tid) {
        this.mTid = tid;
    }

    /**
     * Parameters accumulate across play calls, so a key such as start from an earlier playback
     * stays in later URLs unless it is overwritten.
     */
    @Override
    public void addParam(String key, String value) {
        mParamsMap.put(key, value);
    }

    @Override
    public void enableCapture(boolean enable) {
        this.mEnableCapture = enable;
    }

    @Override
    public void play(String streamId) {
        this.mStreamId = streamId;
        // Live stream path. No playback flags are set here, so blocks go straight to the decoders.
        this.mURL = "/stream/" + mStreamId;
        checkParamsIsValid();
    }

    @Override
    public void play(String streamId, long alarmTimestamp, int startTime, int duration) {
        this.mStreamId = streamId;
        this.mURL = "/stream/" + mStreamId;
        this.mAlarmTimestamp = alarmTimestamp;
        this.mStartTime = startTime;
        this.mDurationTime = duration;
        this.mIsPlayBackStream = true;
        addParam("start", String.valueOf(mStartTime));
        addParam("duration", String.valueOf(mDurationTime));
        // Start of the window in milliseconds, relative to the alarm. For example, an alarm at
        // 90000 with startTime 30 gives 60000, and dispatchBufferToAlarmPicture keeps images with
        // timestamps within plus or minus this value.
        this.mScopeTimestamp = mAlarmTimestamp - mStartTime * 1000;
        checkParamsIsValid();
    }

    @Override
    public void playFile(String streamId, long alarmTimestamp, int startTime, int duration) {
        this.mStreamId = streamId;
        // Same setup as the timed play above, but it requests the /file/ path.
        this.mURL = "/file/" + mStreamId;
        this.mAlarmTimestamp = alarmTimestamp;
        this.mStartTime = startTime;
        this.mDurationTime = duration;
        this.mIsPlayBackStream = true;
        addParam("start", String.valueOf(mStartTime));
        addParam("duration", String.valueOf(mDurationTime));
        this.mScopeTimestamp = mAlarmTimestamp - mStartTime * 1000;
        checkParamsIsValid();
    }

    @Override
    public void playFile(String downloadCode) {
        // Requests a recorded file download. tid must be set before this call because it is copied
        // into the parameters here.
        this.mURL = "/cms/record/download";
        this.mStreamId = downloadCode;
        this.mIsPlayRecordFile = true;
        addParam("tid", mTid);
        addParam("file", mStreamId);
        checkParamsIsValid();
    }

    @Override
    public void playRecord(String filePath) {
        // Local recording: mURL holds the file path, and the server, stream id and token are never
        // checked on this path.
        this.mURL = filePath;
        this.mIsPlayLocalRecordFile = true;
        checkParamsIsValid();
    }

    private void checkParamsIsValid() {
        //记录请求标识，用于忽略旧的请求
        long identification = mRequestIdentification = System.nanoTime();

        if (mPlayWindow == null) {
            if (mPlayListener != null) {
                mPlayListener.onError(new Error(1014));
            }
            return;
        }
        // The picture surface is added first, so the video surface lies above it in the
        // FrameLayout. detectVideo and detectJpg switch the picture surface's visibility to choose
        // which one is seen.
        if (mPictureSurfaceView == null) {
            mPictureSurfaceView = new SurfaceView(mPlayWindow.getContext());
            mPictureSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            mPlayWindow.addView(mPictureSurfaceView);
        }
        if (mVideoSurfaceView == null) {
            mVideoSurfaceView = new SurfaceView(mPlayWindow.getContext());
            mVideoSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            mPlayWindow.addView(mVideoSurfaceView);
        }
        // Local playback returns here, before the server, stream id and token checks.
        if (mIsPlayLocalRecordFile) {
            requestPlayLocalRecord();
            return;
        }
        // Checks run in a fixed order and report only the first missing value to the listener.
        if (TextUtils.isEmpty(mServer)) {
            if (mPlayListener != null) {
                mPlayListener.onError(new Error(1011));
            }
            return;
        }
        if (TextUtils.isEmpty(mStreamId)) {
            if (mPlayListener != null) {
                mPlayListener.onError(new Error(1012));
            }
            return;
        }
        if (TextUtils.isEmpty(mToken)) {
            if (mPlayListener != null) {
                mPlayListener.onError(new Error(1013));
            }
            return;
        }

        parserRequest(identification);
    }

    private void parserRequest(final long identification) {
        URL url;
        try {
            // A malformed URL is only logged; no error reaches the listener in that case.
            String requestURL = mServer + mURL + getRequestParams();
            Log.i(TAG, "Request stream url is : " + requestURL);
            url = new URL(requestURL);
            requestStream(url, identification);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the query string. For example, {start=30, duration=60} gives ?start=30&duration=60 in
     * map iteration order, with values appended as they are and not URL-encoded. An empty map
     * gives an empty string.
     */
    private String getRequestParams() {
        StringBuilder stringBuilder;
        if (mParamsMap != null && mParamsMap.size() > 0) {
            stringBuilder = new StringBuilder();
            Iterator<String> keySet = mParamsMap.keySet().iterator();
            while (keySet.hasNext()) {
                String key = keySet.next();
                stringBuilder.append(key).append("=").append(mParamsMap.get(key)).append("&");
            }
            // Removes the trailing "&" left by the loop.
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            return "?" + stringBuilder.toString();
        } else {
            return "";
        }
    }

    private void requestStream(final URL url, final long identification) {
        //忽略旧的请求
        if (identification != mRequestIdentification) {
            return;
        }
        // Runs the blocking GET on a pool thread, and on success reads the whole stream on that
        // same thread through readyToReceiveStream.
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) url.openConnection();
                    // 14 s to connect and 10 s between reads; a read stall longer than that ends
                    // receiveStream with a socket timeout error.
                    connection.setConnectTimeout(14 * 1000);
                    connection.setReadTimeout(10 * 1000);
                    connection.setRequestProperty("token", mToken);
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestMethod("GET");
                    connection.connect();
                    // HttpURLConnection throws from getInputStream for error statuses, so most
                    // non-200 answers end in the catch blocks below, which ask for the status code
                    // again.
                    InputStream is = connection.getInputStream();   //获取数据
                    Log.w(TAG, "拉取请求响应码：" + connection.getResponseCode());
                    if (200 == connection.getResponseCode()) {
                        Log.i(TAG, connection.getHeaderFields().toString());
                        //忽略旧的请求
                        if (identification == mRequestIdentification) {
                            readyToReceiveStream(is, identification);
                        }
                    } else {
                        if (mPlayListener != null) {
                            mPlayListener.onError(Error.httpError(connection.getResponseCode()));
                        }
                    }
                    is.close();
                    connection.disconnect();
                } catch (ConnectException e) {
                    e.printStackTrace();
                    mStopReceive = true;
                    if (mPlayListener != null) {
                        try {
                            if (connection != null) {
                                mPlayListener.onError(Error.httpError(connection.getResponseCode()));
                            } else {
                                mPlayListener.onError(Error.connectException());
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            mPlayListener.onError(Error.connectException());
                        }
                    }
                } catch (NoRouteToHostException e) {
                    e.printStackTrace();
                    mStopReceive = true;
                    if (mPlayListener != null) {
                        try {
                            if (connection != null) {
                                mPlayListener.onError(Error.httpError(connection.getResponseCode()));
                            } else {
                                mPlayListener.onError(Error.noRouteToHostException());
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            mPlayListener.onError(Error.noRouteToHostException());
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // Unlike the other failures, a timeout here leaves mStopReceive unchanged.
                    if (mPlayListener != null) {
                        try {
                            if (connection != null) {
                                mPlayListener.onError(Error.httpError(connection.getResponseCode()));
                            } else {
                                mPlayListener.onError(Error.socketTimeoutException());
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            mPlayListener.onError(Error.socketTimeoutException());
                        }
                    }
                } catch (FileNotFoundException e) {
                    mStopReceive = true;
                    if (mPlayListener != null) {
                        try {
                            if (connection != null) {
                                mPlayListener.onError(Error.httpError(connection.getResponseCode()));
                            } else {
                                mPlayListener.onError(Error.fileNotFoundException());
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            mPlayListener.onError(Error.fileNotFoundException());
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mStopReceive = true;
                    if (mPlayListener != null) {
                        try {
                            if (connection != null) {
                                mPlayListener.onError(Error.httpError(connection.getResponseCode()));
                            } else {
                                mPlayListener.onError(Error.iOException());
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            mPlayListener.onError(Error.iOException());
                        }
                    }
                }
            }
        });
    }

    /**
     * Clears per-stream state and parser buffers before the first byte is parsed. Playback streams
     * also open a new cache file here, before receiveStream starts copying into it.
     */
    private void readyToReceiveStream(final InputStream is, final long identification) {
        resetPlayer();
        if (mParser != null) {
            mParser.reset();
        }
        if (mIsPlayBackStream) {
            initDownloadManager();
        }
        receiveStream(is, identification);
    }

    /**
     * Resets per-stream flags so a new stream starts clean. Only file playback gets frame-rate
     * correction and the frame queue, because only those paths release video from a queue.
     */
    private void resetPlayer() {
        Log.w(TAG, "reset player");
        mVideoStream = false;
        mAlarmPosition = 0;
        mAlarmFrameCount = 0;
        mFirstFrameTimestamp = 0;
        mLargeFile = false;
        mIsRequestCapturePicture = false;
        mStopReceive = false;
        mStopParser = false;
        // Also ends intercom mode, so playAudio stops forcing audio through.
        mIntercomTalk = false;

        if (mIsPlayRecordFile || mIsPlayLocalRecordFile) {
            mNeedCorrect = true;
            mCorrectVideoTimestamp = 0;
            mCorrectVideoFlag = 0;
            if (mVideoFrameQueue == null) {
                mVideoFrameQueue = new BufferQueue<>();
            } else {
                mVideoFrameQueue.clear();
            }
        }
    }

    /**
     * Reads whatever is available (at least one byte, waiting for it) and feeds it to the parser;
     * for playback streams it also copies the bytes to the cache file. Exits when stopped, at end
     * of stream, or once a newer request stamp appears.
     */
    private void receiveStream(InputStream is, long identification) {
        // Each call starts a new speed timer; it runs until stopSchedulePlay or the end-of-file
        // branch of schedulePlayFileVideo disposes it.
        scheduleCalculateBytesTimerTask();
        int len = -1;
        try {
            while (true) {
                int available = is.available();
                if (available == -1) {
                    break;
                }
                if (mStopReceive) {
                    break;
                }
                // available() may be 0, so at least one byte is requested, and read then blocks
                // until data arrives or the read timeout fires.
                byte[] bytes = new byte[Math.max(available, 1)];
                len = is.read(bytes);
                if (len > 0) {
                    // Counted before parsing so the speed timer sees every received byte,
                    // including bytes the parser fails on.
                    mReceiveNumberOfBytes += len;
                    if (mParser != null) {
                        try {
                            mParser.parser(bytes);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                    // The cache copy is written after parsing the same chunk, so file offsets grow
                    // in the order the parser saw the bytes.
                    if (mIsPlayBackStream) {
                        downloadStream(bytes);
                    }
                    // Recorded files arrive faster than real time, so the reader sleeps longer as
                    // the frame queue grows: 40 ms above 70 frames, 80 ms above 200, 160 ms above
                    // 300 and 300 ms above 400.
                    if (mIsPlayRecordFile) {
                        int sleep = 0;
                        if (mVideoFrameQueue.size() > 400) {
                            sleep = 300;
                        } else if (mVideoFrameQueue.size() > 300) {
                            sleep = 160;
                        } else if (mVideoFrameQueue.size() > 200) {
                            sleep = 80;
                        } else if (mVideoFrameQueue.size() > 70) {
                            sleep = 40;
                        } else {
                            sleep = 0;
                        }
                        try {
                            Thread.sleep(sleep);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (len == -1) {
                    break;
                }
                // Quits once a seek or a new play has replaced this request's stamp; the newer
                // request has its own reader.
                if (identification != mRequestIdentification) {
                    //忽略旧的请求
                    return;
                }
            }
        } catch (SocketTimeoutException e) {
            // Errors after reading has begun are reported, but the speed timer keeps running until
            // it is stopped elsewhere.
            e.printStackTrace();
            if (mPlayListener != null) {
                mPlayListener.onError(Error.socketTimeoutException());
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (mPlayListener != null) {
                mPlayListener.onError(Error.iOException());
            }
        }
    }

    /**
     * Local counterpart of readyToReceiveStream; it opens no cache file, since the recording
     * itself is read back on a seek.
     */
    private void requestPlayLocalRecord() {
        resetPlayer();
        if (mParser != null) {
            mParser.reset();
        }
        requestLocalStream();
    }

    private void requestLocalStream() {
        // Reads the file in 1 KB chunks on a pool thread. It carries no request stamp, so only
        // mStopReceive ends it early.
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try (RandomAccessFile file = new RandomAccessFile(mURL, "r")) {
                    int len;
                    do {
                        if (mStopReceive) {
                            break;
                        }
                        byte[] bytes = new byte[1024];
                        len = file.read(bytes);
                        if (len > 0) {
                            if (mParser != null) {
                                mParser.parser(bytes);
                            }
                        }
                        // Uses the same queue-based pacing as remote recorded files; the sleep
                        // also runs once after the final read returns -1, before the loop
                        // condition ends it.
                        int sleep = 0;
                        if (mVideoFrameQueue.size() > 400) {
                            sleep = 300;
                        } else if (mVideoFrameQueue.size() > 300) {
                            sleep = 160;
                        } else if (mVideoFrameQueue.size() > 200) {
                            sleep = 80;
                        } else if (mVideoFrameQueue.size() > 70) {
                            sleep = 40;
                        } else {
                            sleep = 0;
                        }
                        Thread.sleep(sleep);
                    } while (-1 != len);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void detectAlaw(int opusrate) {
        mAudioRate = opusrate;
        if (mAudioRate == 0) {
            //未给出采样率时默认使用8000
            mAudioRate = 8000;
        }
        Log.i(TAG, "音频流的采样率：" + mAudioRate);
        initAudioTrack();
        if (!(mIsPlayRecordFile || mIsPlayLocalRecordFile)) {
            schedulePlayAudio();
        }
    }

    @Override
    public void detectH264(int videoRate, int videoWidth, int videoHeight) {
        this.mVideoRate = videoRate;
        this.mVideoWidth = videoWidth;
        this.mVideoHeight = videoHeight;
        // MIME type handed to the codec for H.264; detectH265 passes video/hevc instead.
        detectVideo("video/avc");
    }

    @Override
    public void detectH265(int videoRate, int videoWidth, int videoHeight) {
        this.mVideoRate = videoRate;
        this.mVideoWidth = videoWidth;
        this.mVideoHeight = videoHeight;
        detectVideo("video/hevc");
    }

    /**
     * Runs on the parser's thread, so hiding the picture surface is posted to the view. Playback
     * streams start replaying from the cache file right away, while recorded files start their
     * timer later, after frame-rate correction.
     */
    private void detectVideo(String videoFormat) {
        mVideoStream = true;
        Log.i(TAG, "视频帧率：" + mVideoRate + "   宽高：" + mVideoWidth + " x " + mVideoHeight);
        if (mPictureSurfaceView != null) {
            mPictureSurfaceView.post(new Runnable() {
                @Override
                public void run() {
                    mPictureSurfaceView.setVisibility(View.INVISIBLE);
                }
            });
        }
        initVideoPlayer(videoFormat);
        if (mIsPlayBackStream) {
            schedulePlayBackVideo();
        }
    }

    @Override
    public void detectJpg(int imageRate, int videoWidth, int videoHeight) {
        mVideoStream = false;
        this.mImageRate = imageRate;
        if (mImageRate > 4) {
            mImageRate = 4;
        }
        this.mVideoWidth = videoWidth;
        this.mVideoHeight = videoHeight;
        Log.i(TAG, "图片流的帧率：" + this.mImageRate + "  宽高：" + this.mVideoWidth + " x " + this.mVideoHeight);
        if (mPictureSurfaceView != null) {
            mPictureSurfaceView.post(new Runnable() {
                @Override
                public void run() {
                    mPictureSurfaceView.setVisibility(View.VISIBLE);
                }
            });
        }
        if (mIsPlayBackStream || mIsPlayLocalRecordFile) {
            initPicturePlayer();
        }
    }

    @Override
    public void onTrack(String track) {
        this.mTrack = track;
    }

    @Override
    public void onAfterParserHeader(String ts, String baseline, long duration, long indexShift, long indexSize) {
        if (!TextUtils.isEmpty(baseline)) {
            try {
                mBaseTimestamp = Long.parseLong(baseline);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (mPlayListener != null) {
            mPlayListener.onPrepared(new Info(mVideoStream, mVideoWidth, mVideoHeight, mVideoRate, mAudioRate,
                    mImageRate, duration, indexShift, indexSize));
        }
        //如果是请求录像，解析索引信息值
        if (mIsPlayRecordFile && duration != 0 && indexShift != 0 && indexSize != 0) {
            requestFileIndex(indexShift, indexSize);
        }
        if (mIsPlayLocalRecordFile) {
            if (mPlayListener != null) {
                // Local files report their length in whole seconds as the buffer total; for
                // example, a duration of 125000 gives 125.
                mPlayListener.onBufferUpdate((int) duration / 1000, null);
            }
            if (duration != 0 && indexShift != 0 && indexSize != 0) {
                requestLocalFileIndex(indexShift, indexSize);
            }
        }
    }

    /**
     * Fetches only the index part with an inclusive Range header; for shift 5000 and size 300 it
     * asks for bytes=5000-5299.
     */
    private void requestFileIndex(final long indexShift, final long indexSize) {
        if (indexShift < 0 || indexSize <= 0) {
            return;
        }
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                URL url;
                try {
                    String requestURL = mServer + mURL + getRequestParams();
                    Log.i(TAG, "Request stream url is : " + requestURL);
                    url = new URL(requestURL);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(14 * 1000);
                    connection.setReadTimeout(10 * 1000);
                    connection.setRequestProperty("token", mToken);
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Range", "bytes=" + indexShift + "-" + (indexShift + indexSize - 1));
                    connection.setRequestMethod("GET");
                    connection.connect();
                    InputStream is = connection.getInputStream();   //获取数据
                    if (200 == connection.getResponseCode()) {
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        long received = 0;
                        byte[] bytes;
                        while (true) {
                            int available = is.available();
                            if (available != -1) {
                                bytes = new byte[Math.max(available, 1)];
                                int len = is.read(bytes);
                                if (len > 0) {
                                    // Copies at most the bytes still missing; for example, with
                                    // indexSize 300 and 250 already received, a 100-byte read
                                    // keeps 50 and the loop ends.
                                    int count = (int) Math.min(len, indexSize - received);
                                    outputStream.write(bytes, 0, count);
                                    received += count;
                                }
                                if (len == -1 || received >= indexSize) {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                        String index = new String(outputStream.toByteArray());
                        parserIndexPart(index);
                    }
                    is.close();
                    connection.disconnect();
                } catch (ConnectException e) {
                    e.printStackTrace();
                } catch (NoRouteToHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the index straight from the local file. Above MAX_INDEX it only stores the shift and
     * size, sets mLargeFile and reports the cache as complete at once. A range that runs past the
     * end of the file is ignored without a callback.
     */
    private void requestLocalFileIndex(final long indexShift, final long indexSize) {
        if (indexShift < 0 || indexSize <= 0) {
            return;
        }
        if (indexSize > MAX_INDEX) {
            //大文件需要分段加载解析
            mLargeFile = true;
            mIndexShift = indexShift;
            mIndexSize = indexSize;
            if (mPlayListener != null) {
                mPlayListener.onCacheComplete();
            }
            return;
        }
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                RandomAccessFile file;
                try {
                    file = new RandomAccessFile(mURL, "r");
                    if (indexShift + indexSize > file.length()) {
                        file.close();
                        return;
                    }
                    file.seek(indexShift);
                    byte[] bytes = new byte[(int)indexSize];
                    file.read(bytes);
                    file.close();
                    String start = new String(bytes);
                    parserIndexPart(start);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Takes the text between the first and second blank lines, which holds the index lines after
     * the t:0 and f:index headers that stopRecord writes. Every non-empty line adds an entry,
     * whatever its prefix, and onCacheComplete fires when at least one was added.
     */
    private void parserIndexPart(String indexPart) {
        if (TextUtils.isEmpty(indexPart)) {
            return;
        }
        String[] boundaries = indexPart.split("\r\n\r\n");
        if (boundaries.length > 1) {
            // Split on \n only, so each line keeps its trailing \r, which ends up on its last
            // field.
            String[] indexLines = boundaries[1].trim().split("\n");
            if (mIndexList == null) {
                mIndexList = new ArrayList<>();
            } else {
                mIndexList.clear();
            }
            for (String line : indexLines) {
                if (!TextUtils.isEmpty(line)) {
                    convertIndex(line);
                }
            }
            if (mIndexList.size() > 0) {
                if (mPlayListener != null) {
                    mPlayListener.onCacheComplete();
                }
            }
        }
    }

    /**
     * Lines starting with i are read as prefix:timestamp,start,size, so i:4000,1024,5120 gives
     * frame i, timestamp 4000, start 1024 and size 5120. Lines starting with tag need at least
     * seven comma fields: frame, timestamp, start, size, alarm timestamp, a sixth that is not
     * read, and eid. Any other line, or one with too few fields, is still added as an empty Index.
     */
    private void convertIndex(String r) {
        Index index = new Index();
        if (r.startsWith("i")) {
            String[] data = r.split(":");
            if (data.length >= 2) {
                index.setFrame(data[0]);
                String[] line = data[1].split(",");
                if (line.length >= 3) {
                    index.setTimestamp(line[0]);
                    index.setStart(line[1]);
                    index.setSize(line[2]);
                }
            }
        } else if (r.startsWith("tag")) {
            index.setAlarmFrame(true);
            String[] data = r.split(":");
            if (data.length >= 2) {
                String[] line = data[1].split(",");
                if (line.length >= 7) {
                    index.setFrame(line[0]);
                    index.setTimestamp(line[1]);
                    index.setStart(line[2]);
                    index.setSize(line[3]);
                    index.setAlarmTimestamp(line[4]);
                    index.setEid(line[6]);
                }
            }
        }
        mIndexList.add(index);
    }

    @Override
    public void markAlarm(ISeekBar seekBar) {
        if (mIndexList != null) {
            seekBar.markAlarm(mIndexList);
        }
    }

    @Override
    public void onParserBlockData(String type, String codec, String ts, String format, int length, byte[] data, int find) {
        if (codec == null) return;
        if (codec.equalsIgnoreCase("alaw")) {
            //非回看的情况下
            if (!mIsPlayBackStream) {
                // Live audio is decoded only while listening; otherwise it is dropped here rather
                // than queued.
                if (mIsListen) {
                    //解码型音频输出原始 PCM
                    byte[] bytes = new byte[length * 2];
                    int pcm = G711Code.decode(data, 0, length, bytes);
                    mAudioBufferQueue.add(new Part(pcm, bytes, ts));
                }
            } else {
                // Playback audio is only indexed as a Node; its bytes are read back from the cache
                // file when the replay timer reaches it.
                dispatchBackVideoBlock(false, format, Long.valueOf(ts), length, find);
            }
        } else if (codec.equalsIgnoreCase("h264") || codec.equalsIgnoreCase("h265")) {
            //校验视频帧率
            if (mNeedCorrect) {
                if (format != null && format.equalsIgnoreCase("i")) {
                    float finalTimestamp = 0;
                    try {
                        finalTimestamp = Math.abs(Float.valueOf(ts));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    if (mCorrectVideoFlag > 0) {
                        float diff = finalTimestamp - mCorrectVideoTimestamp;
                        int rate = (int) (mCorrectVideoFlag * 1000 / diff + 1);
                        Log.w(TAG, "[矫正视频帧率] " + diff + "豪秒接收了" + mCorrectVideoFlag + "帧，重新计算帧率为：" + rate + " FPS");
                        // A timestamp above 2^31 falls back to the rate from the header, and
                        // correction still ends.
                        if (finalTimestamp > Math.pow(2, 31)) {
                            rate = mVideoRate;     //时间戳异常，使用默认帧率
                            Log.e(TAG, "时间戳出错! 重新调整帧率为默认值：" + rate + " FPS");
                        }
                        mVideoRate = rate;
                        mNeedCorrect = false;
                        // File playback starts its frame timer only after this measurement, so
                        // mPeriod uses the corrected rate.
                        if (mIsPlayRecordFile || mIsPlayLocalRecordFile) {
                            schedulePlayFileVideo();
                        }
                    }
                    mCorrectVideoFlag = 1;
                    mCorrectVideoTimestamp = finalTimestamp;
                } else {
                    mCorrectVideoFlag++;
                }
            }

            // Recorded files queue frames and let schedulePlayFileVideo release them at the
            // measured rate.
            if (mIsPlayRecordFile || mIsPlayLocalRecordFile) {
                if (mVideoFrameQueue != null) {
                    mVideoFrameQueue.add(new Frame(data, length, ts));
                }
            } else {
                if (!mIsPlayBackStream) {
                    // Remembers the live frame's timestamp so playAudio can compare audio with the
                    // frame now on screen.
                    mCurrentVideoFrameTimestamp = ts;
                    if (mVideoSurfaceView != null) {
                        mVideoCodec.decode(data, length);
                    }
                    // Frames go to CaptureManager only while a capture is pending; onQueueEnough,
                    // onCapture and onError clear the request.
                    if (mEnableCapture && mIsRequestCapturePicture && !mIsPlayBackStream
                            && !mIsPlayRecordFile) {
                        CaptureManager.getInstance().decode(data, length);
                    }
                } else {
                    dispatchBackVideoBlock(true, format, Long.valueOf(ts), length, find);
                }
            }
        } else if (codec.equalsIgnoreCase("jpg")) {
            dispatchBufferToPicture(ts, data);
        }
        if (mReadyRecord && !mStartRecord) {
            if (mVideoStream) {
                if (format != null && format.equals("i")) {
                    mStartRecord = true;
                    mStartRecordTime = ts;
                }
            } else {
                mStartRecord = true;
                mStartRecordTime = ts;
            }
        }
        if (mStartRecord) {
            mEndRecordTime = ts;
            if (format != null && (format.equals("i") || format.equals("jpg"))) {
                long location = 0;
                try {
                    location = mRandomAccessFile.getFilePointer();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mRecordIndexBuilder.append(format).append(":").append(ts).append(",").append(location)
                        .append(",").append(length).append("\r\n");
            }
            StringBuilder builder = new StringBuilder();
            // Each recorded block is a boundary line, then ts, t, f and l header lines, a blank
            // line, the payload and a closing CRLF.
            builder.append("--").append(BOUNDARY).append("\r\n");
            builder.append("ts:").append(ts).append("\r\n");
            builder.append("t:").append(type).append("\r\n");
            builder.append("f:").append(format).append("\r\n");
            builder.append("l:").append(length).append("\r\n");
            builder.append("\r\n");
            byte[] head = builder.toString().getBytes();
            recordStream(head);
            recordStream(data);
            recordStream("\r\n".getBytes());
        }
    }

    @Override
    public void onParserIndex(int find, byte[] bytes) {
    }

    @Override
    public void onEndOfParserStream() {
        mStopParser = true;
        if (mIsPlayBackStream) {
            if (mPlayListener != null) {
                mPlayListener.onCacheComplete();
            }
            stopDownloadStream();
        }
    }

    @Override
    public void onParserError(Error error) {
        // Any parser error ends audio draining and lets the timers complete, as the end of the
        // stream does.
        mStopParser = true;
        if (mPlayListener != null) {
            mPlayListener.onError(error);
        }
    }

    private void parserIFrame(int count, byte[] data) {
        int subLength = 0;
        int startIndexFlag = 0;
        ByteBuffer slice = ByteBuffer.allocate(count);
        byte[] bytes = data;
        for (byte b : bytes) {
            slice.put(b);
            subLength++;
            if (b == 0x00) {
                startIndexFlag++;
            } else if (b == 0x01) {
                if (startIndexFlag == 3 && subLength > 4) {
                    //排除自身0 0 0 1
                    subLength -= 4;
                    byte[] byteSlice = new byte[subLength];
                    ((Buffer) slice).position(0);
                    slice.get(byteSlice, 0, subLength);
                    ((Buffer) slice).position(0 + 4);
                    boolean flag = decodeFrame(byteSlice);
                    if (flag) {
                        break;
                    } else {
                        subLength = 4;
                    }
                }
            } else {
                startIndexFlag = 0;
            }
        }
        ((Buffer) slice).clear();
    }

    private boolean decodeFrame(byte[] byteSlice) {
        int type = byteSlice[4] & 0x1F;
        if (type == 0x02) {
            decodeSPS(byteSlice);
            return true;
        }
        return false;
    }

    private void decodeSPS(byte[] bytes) {
    }

    private void schedulePlayFileVideo() {
        // Releases one queued frame per tick every 1000 / mVideoRate ms; for example, 26 fps gives
        // 38 ms. When parsing has ended and the queue is empty, it reports completion and disposes
        // both timers.
        mPeriod = (long) (1000 / mVideoRate);
        Observable.interval(mTimerTaskDelay, mPeriod, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.io()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                mDisposable = d;
            }

            @Override
            public void onNext(Long number) {
                if (mVideoFrameQueue != null) {
                    if (mStopParser && mVideoFrameQueue.size() == 0) {
                        if (mPlayListener != null) {
                            mPlayListener.onComplete();
                        }
                        if (mCalculateBytesDisposable != null && !mCalculateBytesDisposable.isDisposed()) {
                            mCalculateBytesDisposable.dispose();
                            mCalculateBytesDisposable = null;
                        }
                        if (mDisposable != null && !mDisposable.isDisposed()) {
                            mDisposable.dispose();
                        }
                        return;
                    }
                    Frame frame = mVideoFrameQueue.pop();
                    if (frame != null) {
                        mCurrentVideoFrameTimestamp = frame.timestamp;
                        // Only resetPlayer clears this, so after a seek, progress still counts
                        // from the first frame of the file.
                        if (mFirstFrameTimestamp == 0) {
                            try {
                                mFirstFrameTimestamp = Long.parseLong(frame.timestamp);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }

                        if (mVideoSurfaceView != null) {
                            if (mVideoCodec != null) {
                                mVideoCodec.decode(frame.data, frame.length);
                            }
                        }
                        if (mPlayListener != null) {
                            try {
                                // Progress is in whole seconds since the first frame; for example,
                                // timestamps 1000 and 6500 give 5. mCurrentPlayPosition keeps this
                                // unit, which seekTo and findSeekIndexShift rely on for recorded
                                // files.
                                int timestamp = (int) ((Long.valueOf(frame.timestamp) - mFirstFrameTimestamp) / 1000);
                                mCurrentPlayPosition = timestamp;
                                mPlayListener.onProgress(timestamp, null);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        // Interval ticks are numbered from 0, so audio starts on the second tick,
                        // and only if that tick popped a frame.
                        if (number == 1) {
                            //开始播放音频
                            schedulePlayAudio();
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    private void initDownloadManager() {
        // Each playback gets a new cache file named by the current time with a .cms extension; any
        // previous writer is closed first.
        mCacheFilePath = DetUtils.getReviewVideoCachePath(mPlayWindow.getContext()) + System.currentTimeMillis() + ".cms";
        Log.w(TAG, "Cache File Path: " + mCacheFilePath);
        try {
            if (mFileOutputStream != null) {
                mFileOutputStream.close();
                mFileOutputStream = null;
            }
            mFileOutputStream = new FileOutputStream(mCacheFilePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the received bytes unchanged and in arrival order; the replay timers read blocks back
     * from this file by offset.
     */
    private void downloadStream(byte[] data) {
        try {
            if (mFileOutputStream != null) {
                mFileOutputStream.write(data);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void stopDownloadStream() {
        Log.w(TAG, "stop download stream");
        try {
            if (mFileOutputStream != null) {
                mFileOutputStream.close();
                mFileOutputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void dispatchBackVideoBlock(boolean video, String format, long timestamp, int length, int find) {
        // Stores the block's length and the parser position (find) in a Node, not its bytes. A
        // block within one second of the alarm, but not exactly on it, counts as an alarm frame;
        // for example, an alarm at 100500 with base 100000 and ts 200 is 300 ms away and counts.
        if (Math.abs(mAlarmTimestamp - (mBaseTimestamp + timestamp)) > 0
                && Math.abs(mAlarmTimestamp - (mBaseTimestamp + timestamp)) < 1000) {
            //小于一秒都认为是报警帧
            if (mAlarmPosition == 0) {
                // mTotalCount still holds the size before this node is added, so mAlarmPosition is
                // the 0-based index of the first alarm node; 0 also means none found yet.
                mAlarmPosition = mTotalCount;
            }
            mAlarmFrameCount++;
        }
        Node node = new Node(video, format, mBaseTimestamp, timestamp, length, find);
        addNode(node);
        mTotalCount = getNodeListSize();
        if (mPlayListener != null) {
            // Position and count are copied onto the node now, so listeners see the values as they
            // stood when the node arrived.
            node.setAlarmPosition(mAlarmPosition);
            node.setAlarmCount(mAlarmFrameCount);
            mPlayListener.onBufferUpdate(mTotalCount, node);
        }
    }

    /**
     * True while an intercom session is open; playAudio then plays every part regardless of
     * timing.
     */
    private boolean mIntercomTalk;

    private void schedulePlayBackVideo() {
        // Replays a playback stream from its cache file while the file is still being written.
        // Each tick reads nodes in order, plays audio nodes as they come and returns after the
        // first video node. When it catches up with the parser it waits, and once parsing has
        // ended and every node has been played it completes.
        mPeriod = 1000 / mVideoRate;
        mNodeList = new ArrayList<>();
        mCurrentPlayPosition = 0;
        mPreOffset = -1;
        mTotalCount = 0;
        try {
            mFileInputStream = new FileInputStream(mCacheFilePath);
            byte[] bytes = new byte[3];
            // Consumes the first three bytes of the cache file before any node is read.
            mFileInputStream.read(bytes);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Observable.interval(mTimerTaskDelay, mPeriod, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.io()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                mDisposable = d;
            }

            @Override
            public void onNext(Long aLong) {
                // Completion needs both conditions: every node played and no more coming.
                if (mCurrentPlayPosition == getNodeListSize() && mStopParser) {
                    stopSchedulePlay();
                    if (mPlayListener != null) {
                        mPlayListener.onComplete();
                    }
                    return;
                }
                // The bound is re-read on every pass, so nodes appended during a tick can still be
                // played in that tick.
                for (int i = mCurrentPlayPosition; i < getNodeListSize(); i++) {
                    Node node = getNode(mCurrentPlayPosition);
                    mCurrentPlayPosition++;
                    if (node != null) {
                        int length = node.getLength();
                        byte[] bytes = new byte[length];
                        try {
                            if (mFileInputStream != null) {
                                // The stream stays a fixed distance past mPreOffset. Skipping
                                // offset - length - mPreOffset and then reading length bytes moves
                                // it forward by exactly offset - mPreOffset, so getOffset marks
                                // the end of each block.
                                mFileInputStream.skip(node.getOffset() - length - mPreOffset);
                                mFileInputStream.read(bytes);
                                mPreOffset = node.getOffset();
                                if (mPlayListener != null) {
                                    // In this mode progress is a node index, not seconds.
                                    mPlayListener.onProgress(mCurrentPlayPosition, node);
                                }
                                if (node.isVideo()) {
                                    if (mVideoSurfaceView != null) {
                                        mVideoCodec.decode(bytes, length);
                                    }
                                    // Returning after one video node paces video at one frame per
                                    // tick, while the audio nodes before it are played in the same
                                    // tick.
                                    return;
                                } else {
                                    if (mIsListen) {
                                        //解码型音频输出原始 PCM
                                        byte[] bytePcm = new byte[length * 2];
                                        G711Code.decode(bytes, 0, length, bytePcm);
                                        if (mAudioTrack != null) {
                                            mAudioTrack.write(bytePcm, 0, bytePcm.length);
                                            try {
                                                mAudioTrack.play();
                                            } catch (IllegalStateException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    private void seekToVideo() {
        stopSchedulePlay();
        mPeriod = 1000 / mVideoRate;
        mPreOffset = -1;
        try {
            mFileInputStream = new FileInputStream(mCacheFilePath);
            // Position 0 needs no warm-up.
            if (mCurrentPlayPosition > 0) {
                Node node = getNode(mCurrentPlayPosition);
                if (node != null) {
                    if (!node.getFormat().equalsIgnoreCase("i")) {
                        int lastKeyIndex = -1;
                        for (int i = mCurrentPlayPosition - 1; i >= 0; i--) {
                            Node iNode = getNode(i);
                            if (iNode != null) {
                                if (iNode.getFormat().equalsIgnoreCase("i")) {
                                    lastKeyIndex = i;
                                    break;
                                }
                            }
                        }
                        if (lastKeyIndex >= 0) {
                            for (int i = lastKeyIndex; i < mCurrentPlayPosition; i++) {
                                Node n = getNode(i);
                                if (n != null) {
                                    // Audio nodes in the warm-up range are not read, but the next
                                    // skip covers their bytes, because the skip is measured from
                                    // mPreOffset.
                                    if (n.getFormat().equalsIgnoreCase("i") || n.getFormat().equalsIgnoreCase("p")) {
                                        int length = n.getLength();
                                        byte[] bytes = new byte[length];
                                        try {
                                            if (mFileInputStream != null) {
                                                mFileInputStream.skip(n.getOffset() - length - mPreOffset);
                                                mFileInputStream.read(bytes);
                                                mPreOffset = n.getOffset();
                                                if (mVideoSurfaceView != null) {
                                                    mVideoCodec.decode(bytes, length);
                                                }
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            Observable.interval(mTimerTaskDelay, mPeriod, TimeUnit.MILLISECONDS)
                    .observeOn(Schedulers.io()).subscribe(new Observer<Long>() {
                @Override
                public void onSubscribe(Disposable d) {
                    mDisposable = d;
                }

                @Override
                public void onNext(Long aLong) {
                    if (mCurrentPlayPosition == getNodeListSize() && mStopParser) {
                        stopSchedulePlay();
                        if (mPlayListener != null) {
                            mPlayListener.onComplete();
                        }
                        return;
                    }
                    for (int i = mCurrentPlayPosition; i < getNodeListSize(); i++) {
                        Node node = getNode(mCurrentPlayPosition);
                        mCurrentPlayPosition++;
                        if (node != null) {
                            int length = node.getLength();
                            byte[] bytes = new byte[length];
                            try {
                                if (mFileInputStream != null) {
                                    mFileInputStream.skip(node.getOffset() - length - mPreOffset);
                                    mFileInputStream.read(bytes);
                                    mPreOffset = node.getOffset();
                                    if (mPlayListener != null) {
                                        mPlayListener.onProgress(mCurrentPlayPosition, node);
                                    }
                                    if (node.isVideo()) {
                                        if (mVideoSurfaceView != null) {
                                            mVideoCodec.decode(bytes, length);
                                        }
                                        return;
                                    } else {
                                        if (mIsListen) {
                                            //解码型音频输出原始 PCM
                                            byte[] bytePcm = new byte[length * 2];
                                            G711Code.decode(bytes, 0, length, bytePcm);
                                            if (mAudioTrack != null) {
                                                mAudioTrack.write(bytePcm, 0, bytePcm.length);
                                                mAudioTrack.play();
                                            }
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onComplete() {

                }
            });
        } catch (FileNotFoundException e) {
            // A missing cache file stops the timers and reports an error instead of starting
            // playback.
            e.printStackTrace();
            stopSchedulePlay();
            if (mPlayListener != null) {
                mPlayListener.onError(Error.fileNotFoundException());
            }
        }
    }

    //循环播放报警帧
    private void scheduleCyclePlayVideoTimerTask() {
        // Replays only the alarm frames, from mAlarmPosition up to mAlarmPosition +
        // mAlarmFrameCount - 1, then goes back to the start of that range. The timer runs until
        // another call disposes it and has no completion branch.
        mPeriod = 1000 / mVideoRate;
        mPreOffset = -1;
        mCurrentPlayPosition = mAlarmPosition;
        try {
            mFileInputStream = new FileInputStream(mCacheFilePath);
            Observable.interval(mTimerTaskDelay, mPeriod, TimeUnit.MILLISECONDS)
                    .observeOn(Schedulers.io()).subscribe(new Observer<Long>() {
                @Override
                public void onSubscribe(Disposable d) {
                    mDisposable = d;
                }

                @Override
                public void onNext(Long aLong) {
                    // On wrap the position returns to mAlarmPosition, the reader is moved back by
                    // the last played node's offset plus one, and mPreOffset returns to -1 so the
                    // skip arithmetic starts over.
                    if (mCurrentPlayPosition >= (mAlarmPosition + mAlarmFrameCount)) {
                        Node node = getNode(mCurrentPlayPosition - 1);
                        mCurrentPlayPosition = mAlarmPosition;
                        if (node != null) {
                            long skip = -(node.getOffset() + 1);
                            try {
                                mFileInputStream.skip(skip);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            mPreOffset = -1;
                        }
                    }
                    if (mCurrentPlayPosition == mAlarmPosition) {
                        //回到循环点时，若不是I帧，需要先从前一个I帧开始解码
                        if (mCurrentPlayPosition > 0) {
                            Node node = getNode(mCurrentPlayPosition);
                            if (node != null) {
                                if (!node.getFormat().equalsIgnoreCase("i")) {
                                    int lastKeyIndex = -1;
                                    for (int i = mCurrentPlayPosition - 1; i >= 0; i--) {
                                        Node iNode = getNode(i);
                                        if (iNode != null) {
                                            if (iNode.getFormat().equalsIgnoreCase("i")) {
                                                lastKeyIndex = i;
                                                break;
                                            }
                                        }
                                    }
                                    if (lastKeyIndex >= 0) {
                                        for (int i = lastKeyIndex; i < mCurrentPlayPosition; i++) {
                                            Node n = getNode(i);
                                            if (n != null) {
                                                if (n.getFormat().equalsIgnoreCase("i") || n.getFormat().equalsIgnoreCase("p")) {
                                                    int length = n.getLength();
                                                    byte[] bytes = new byte[length];
                                                    try {
                                                        if (mFileInputStream != null) {
                                                            mFileInputStream.skip(n.getOffset() - length - mPreOffset);
                                                            mFileInputStream.read(bytes);
                                                            mPreOffset = n.getOffset();
                                                            if (mVideoSurfaceView != null) {
                                                                mVideoCodec.decode(bytes, length);
                                                            }
                                                        }
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    for (int i = mCurrentPlayPosition; i < getNodeListSize(); i++) {
                        Node node = getNode(mCurrentPlayPosition);
                        mCurrentPlayPosition++;
                        if (node != null) {
                            int length = node.getLength();
                            byte[] bytes = new byte[length];
                            try {
                                if (mFileInputStream != null) {
                                    mFileInputStream.skip(node.getOffset() - length - mPreOffset);
                                    mFileInputStream.read(bytes);
                                    mPreOffset = node.getOffset();
                                    if (mPlayListener != null) {
                                        mPlayListener.onProgress(mCurrentPlayPosition, node);
                                    }
                                    if (node.isVideo()) {
                                        if (mVideoSurfaceView != null) {
                                            mVideoCodec.decode(bytes, length);
                                        }
                                        return;
                                    } else {
                                        if (mIsListen) {
                                            //解码型音频输出原始 PCM
                                            byte[] bytePcm = new byte[length * 2];
                                            G711Code.decode(bytes, 0, length, bytePcm);
                                            if (mAudioTrack != null) {
                                                mAudioTrack.write(bytePcm, 0, bytePcm.length);
                                                mAudioTrack.play();
                                            }
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onComplete() {

                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            stopSchedulePlay();
            if (mPlayListener != null) {
                mPlayListener.onError(Error.fileNotFoundException());
            }
        }
    }

    private void schedulePlayAudio() {
        // Drains the audio queue on a pool thread until mStopParser is set, checking again as soon
        // as the queue is empty. The queue is re-checked for null on each pass because release
        // clears it.
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                while (!mStopParser) {
                    if (mAudioBufferQueue != null && mAudioBufferQueue.size() > 0) {
                        Part part = mAudioBufferQueue.pop();
                        playAudio(part);
                    }
                    if (mStopParser) {
                        break;
                    }
                }
            }
        });
    }

    /**
     * Decides whether a PCM part is played. For live and recorded streams it compares the part's
     * timestamp with the current video frame. A part plays when it is within 800 ms of that frame
     * but not exactly on it; for example, audio 5300 against video 5000 gives 300 and plays. With
     * no video timestamp yet, diff stays 0.
     */
    private void playAudio(Part part) {
        if (part == null) {
            return;
        }
        int diff = 0;
        if (!mIsPlayBackStream) {
            if (!TextUtils.isEmpty(mCurrentVideoFrameTimestamp) && !TextUtils.isEmpty(part.timestamp)) {
                try {
                    int audioFrameTimestamp = Integer.valueOf(part.timestamp);
                    int videoFrameTimestamp = Integer.valueOf(mCurrentVideoFrameTimestamp);
                    diff = audioFrameTimestamp - videoFrameTimestamp;
                    // For recorded files, audio more than 2 or 3 seconds ahead makes this thread
                    // sleep that long before playing. A video timestamp of "0", as
                    // clearStateForSeekToRecord leaves it, forces diff to 0, so the part is
                    // dropped unless talk or intercom mode is on.
                    if (mIsPlayRecordFile || mIsPlayLocalRecordFile) {
                        //当前视频帧时间戳为0时不做偏移处理
                        if (mCurrentVideoFrameTimestamp.equals("0")) {
                            diff = 0;
                        }

                        try {
                            if (diff > 3000) {
                                //音频比视频大3秒，则延迟3秒播放音频
                                Log.w(TAG, "音频播放速度调整，延迟3秒执行");
                                Thread.sleep(3000);
                            } else if (diff > 2000) {
                                //音频比视频大2秒，则延迟2秒播放音频
                                Log.w(TAG, "音频播放速度调整，延迟2秒执行");
                                Thread.sleep(2000);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    diff = Math.abs(diff);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    diff = 0;
                }
            }
        }
        // A part that fails all three tests is dropped, not requeued.
        if ((mIsTalking && part.ZRC > ZRC) || (diff > 0 && diff < 800) || mIntercomTalk) {
            try {
                if (mAudioTrack != null) {
                    mAudioTrack.write(part.data, 0, part.data.length);
                    mAudioTrack.play();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                initAudioTrack();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sleeps 500 ms on the parser's thread before setting up the codec. When the MIME type differs
     * from the last stream, such as video/avc followed by video/hevc, the old codec and the
     * capture codec are released and a new codec is made; the same type reuses the codec object.
     * Capture is set up only for non-playback streams.
     */
    private void initVideoPlayer(String videoFormat) {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(mCacheVideoType) && !mCacheVideoType.equalsIgnoreCase(videoFormat)) {
            mVideoCodec.release();
            mVideoCodec = null;
            CaptureManager.getInstance().resetMediaCodec();
        }
        mCacheVideoType = videoFormat;
        if (mVideoCodec == null) {
            mVideoCodec = new VideoCodec();
        }
        if (mVideoSurfaceView != null) {
            mVideoCodec.initialize(mVideoSurfaceView.getHolder().getSurface(),
                    mVideoWidth, mVideoHeight, mVideoRate, videoFormat);
        }

        //初始化视频截图功能
        if (mEnableCapture && !mIsPlayBackStream) {
            CaptureManager.getInstance().init(mVideoWidth, mVideoHeight, mVideoRate, this, videoFormat);
        }
    }

    /**
     * 视频截图功能回调
     */
    @Override
    public void onQueueEnough() {
        // Ends the capture request so onParserBlockData stops feeding frames to CaptureManager.
        mIsRequestCapturePicture = false;
    }

    @Override
    public void onCapture(boolean success) {
        Log.w(TAG, "onCapture() " + success);
        // Clears the request before notifying, so a listener may call capture again from its
        // callback.
        mIsRequestCapturePicture = false;
        if (mCaptureListener != null) {
            mCaptureListener.onCapture(success, mCaptureFilePath);
        }
    }

    @Override
    public void onError() {
        mIsRequestCapturePicture = false;
        if (mCaptureListener != null) {
            mCaptureListener.onCapture(false, mCaptureFilePath);
        }
    }

    /**
     * 构建 音频播放器
     */
    private void initAudioTrack() {
        if (mAudioTrack == null) {
            // Minimum buffer for mono 16-bit PCM at mAudioRate, the form the A-law decoding
            // produces at two bytes per sample.
            int minBufferSize = AudioRecord.getMinBufferSize(mAudioRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mAudioRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
        }
    }

    private void initPicturePlayer() {
        // Sets up timer-driven image playback: the period comes from mImageRate (4 per second
        // gives 250 ms), then the cache folder and an empty node list, and seekToPicture starts
        // the timer.
        mPeriod = 1000 / mImageRate;
        mCachePath = DetUtils.getReviewImageCachePath(mPlayWindow.getContext());
        mCurrentPlayPosition = 0;
        mTotalCount = 0;
        mNodeList = new ArrayList<>();
        seekToPicture();
    }

    private void dispatchBufferToPicture(String ts, byte[] data) {
        // Playback and local files cache and index each image, while live images are drawn at
        // once. A pending capture on an image stream is served by writing this JPEG unchanged to
        // the capture path.
        if (mIsPlayBackStream || mIsPlayLocalRecordFile) {
            dispatchBufferToAlarmPicture(ts, data);
        } else {
            dispatchBufferToLivePicture(data);
        }
        if (mEnableCapture && mIsRequestCapturePicture) {
            mIsRequestCapturePicture = false;
            saveImage(mCaptureFilePath, data);
            if (mCaptureListener != null) {
                mCaptureListener.onCapture(true, mCaptureFilePath);
            }
        }
    }

    private void dispatchBufferToLivePicture(byte[] data) {
        stuff(data);
    }

    private void stuff(byte[] data) {
        // Draws one JPEG scaled to the surface's measured size, and only when the surface is
        // valid. If lockCanvas still returns null, nothing is drawn or unlocked. The finally block
        // posts the canvas even when decoding or drawing throws, so the lock is released.
        if (mPictureSurfaceView != null && mPictureSurfaceView.getHolder() != null && mPictureSurfaceView.getHolder().getSurface() != null && mPictureSurfaceView.getHolder().getSurface().isValid()) {
            Canvas canvas = mPictureSurfaceView.getHolder().lockCanvas();
            if (canvas == null) {
                return;
            }
            try {
                if (data != null) {
                    try {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        canvas.drawBitmap(bitmap, null, new Rect(0, 0, mPictureSurfaceView.getMeasuredWidth(), mPictureSurfaceView.getMeasuredHeight()), new Paint());
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                mPictureSurfaceView.getHolder().unlockCanvasAndPost(canvas);
            }
        }
    }

    private void stuff(Bitmap bitmap) {
        // Same as the byte-array version for a decoded bitmap; the bitmap is recycled after
        // drawing, so callers must not use it again.
        if (mPictureSurfaceView != null && mPictureSurfaceView.getHolder() != null && mPictureSurfaceView.getHolder().getSurface() != null && mPictureSurfaceView.getHolder().getSurface().isValid()) {
            Canvas canvas = mPictureSurfaceView.getHolder().lockCanvas();
            if (canvas == null) {
                return;
            }
            try {
                if (bitmap != null) {
                    try {
                        canvas.drawBitmap(bitmap, null, new Rect(0, 0, mPictureSurfaceView.getMeasuredWidth(), mPictureSurfaceView.getMeasuredHeight()), new Paint());
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                mPictureSurfaceView.getHolder().unlockCanvasAndPost(canvas);
            }
        }
    }

    private void dispatchBufferToAlarmPicture(String ts, byte[] data) {
        // Keeps at most 19 characters, the digit count of Long.MAX_VALUE. With mScopeTimestamp
        // 30000, an image at -40000 is dropped and one at 35000 stops receiving and parsing.
        if (ts.length() > 19) {
            ts = ts.substring(0, 19);
        }
        long temp = Long.valueOf(ts);
        if (mIsPlayBackStream && temp < -mScopeTimestamp) {
            return;
        }
        if (mIsPlayBackStream && temp > mScopeTimestamp) {
            mStopReceive = true;
            mStopParser = true;
            return;
        }
        // Each kept image is written as <index>.jpeg in the cache folder, using the node count
        // before adding as its index.
        int size = getNodeListSize();
        cacheImage(size + "", data);
        mTotalCount = size + 1;
        if (Math.abs(mAlarmTimestamp - (mBaseTimestamp + temp)) > 0
                && Math.abs(mAlarmTimestamp - (mBaseTimestamp + temp)) < 1000) {
            //小于一秒都认为是报警帧
            if (mAlarmPosition == 0) {
                // Here mTotalCount already includes this image, so mAlarmPosition is 1-based,
                // unlike the 0-based value the video path stores.
                mAlarmPosition = mTotalCount;
            }
            mAlarmFrameCount++;
        }
        Node node = new Node(mCachePath + size + ".jpeg", size + "",
                mBaseTimestamp, temp, mAlarmPosition, mAlarmFrameCount);
        addNode(node);
        if (mPlayListener != null) {
            mPlayListener.onBufferUpdate(mTotalCount, node);
        }
    }

    @Override
    public void startRecord(String deviceId) {
        String path = DetUtils.getRecordVideoPath(mPlayWindow.getContext(), deviceId) +
                System.currentTimeMillis() + ".cms";
        Log.w(TAG, "record video save path is: " + path);
        try {
            // A recording already open is closed and left without its final header or index.
            if (mRandomAccessFile != null) {
                mRandomAccessFile.close();
                mRandomAccessFile = null;
            }
            mRandomAccessFile = new RandomAccessFile(path, "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (mPlayListener != null) {
                mPlayListener.onError(Error.fileNotFoundException());
            }
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        StringBuilder builder = new StringBuilder();
        builder.append("format:cms").append("\r\n");
        builder.append("boundary:").append(BOUNDARY).append("\r\n");
        builder.append("ts:00000000000000000000").append("\r\n");
        builder.append("track:").append(mTrack).append("\r\n");
        builder.append("duration:00000000000000000000").append("\r\n");
        builder.append("index-shift:00000000000000000000").append("\r\n");
        builder.append("index-size:00000000000000000000").append("\r\n");
        builder.append("\r\n");
        byte[] head = builder.toString().getBytes();
        recordStream(head);
        mRecordIndexBuilder = new StringBuilder();
        mReadyRecord = true;
    }

    /**
     * mReadyRecord is cleared at the start of stopRecord, so a write failing inside stopRecord
     * does not call it again.
     */
    private void recordStream(byte[] data) {
        try {
            if (mRandomAccessFile != null) {
                mRandomAccessFile.write(data);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (mReadyRecord) {
                stopRecord();
            }
        }
    }

    @Override
    public void stopRecord() {
        Log.w(TAG, "stop record stream");
        mReadyRecord = false;
        mStartRecord = false;
        // Nothing to finish: the file was never made, or a failed write has finished it.
        if (mRandomAccessFile == null) {
            return;
        }
        // Position of the index part's boundary line, which requestLocalFileIndex later seeks to.
        long indexShift = 0;
        try {
            indexShift = mRandomAccessFile.getFilePointer();        //存储索引开始
        } catch (IOException e) {
            e.printStackTrace();
        }
        recordStream(("--" + BOUNDARY + "\r\n" + "t:0\r\nf:index\r\n\r\n").getBytes());
        if (mRecordIndexBuilder != null) {
            recordStream(mRecordIndexBuilder.toString().getBytes());
        }
        // Covers the index part's headers and lines but not the closing boundary.
        long indexSize = 0;
        try {
            indexSize = mRandomAccessFile.getFilePointer() - indexShift;    //索引存储定位结束
        } catch (IOException e) {
            e.printStackTrace();
        }
        recordStream(("\r\n--" + BOUNDARY + "--").getBytes());
        // End minus start block timestamp; for example, 4000 and 64000 give 60000. A missing or
        // non-numeric timestamp leaves 0.
        long duration = 0;
        try {
            duration = Long.valueOf(mEndRecordTime) - Long.valueOf(mStartRecordTime);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        StringBuilder builder = new StringBuilder();
        builder.append("format:cms").append("\r\n");
        builder.append("boundary:").append(BOUNDARY).append("\r\n");
        builder.append("ts:").append(makeNumberFormat(mBaseTimestamp)).append("\r\n");
        builder.append("track:").append(mTrack).append("\r\n");
        builder.append("duration:").append(makeNumberFormat(duration)).append("\r\n");
        builder.append("index-shift:").append(makeNumberFormat(indexShift)).append("\r\n");
        builder.append("index-size:").append(makeNumberFormat(indexSize)).append("\r\n");
        builder.append("\r\n");
        byte[] head = builder.toString().getBytes();
        try {
            mRandomAccessFile.seek(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        recordStream(head);
        try {
            if (mRandomAccessFile != null) {
                mRandomAccessFile.close();
                mRandomAccessFile = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Left-pads the absolute value to 20 digits; for example, 60000 becomes 00000000000000060000,
     * the placeholder width. Any long fits, because the largest magnitude has 19 digits.
     */
    private String makeNumberFormat(long number) {
        String string = String.valueOf(Math.abs(number));
        StringBuilder stringBuilder = new StringBuilder(string);
        for (int i = string.length(); i < 20; i++) {
            stringBuilder.insert(0, "0");
        }
        return stringBuilder.toString();
    }

    @Override
    public void openListen() {
        this.mIsListen = true;
        if (mAudioTrack != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mAudioTrack.setVolume(1);
        }
    }

    @Override
    public void closeListen() {
        this.mIsListen = false;
        if (mAudioTrack != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mAudioTrack.setVolume(0);
        }
        if (mAudioBufferQueue != null) {
            mAudioBufferQueue.clear();
        }
    }

    @Override
    public void setOnTalkerListener(OnTalkerListener onTalkerListener) {
        this.mOnTalkerListener = onTalkerListener;
    }

    @Override
    public void openTalk() {
        mIsListen = true;
        openIntercomTalk();
    }

    @Override
    public void openIntercomTalk() {
        this.mIsTalking = true;
        this.mIntercomTalk = true;
        if (mTalker == null) {
            mTalker = DetTalker.newInstance();
            mTalker.init(mServer, mToken, mOnTalkerListener);
        }
        mTalker.open(mStreamId);
    }

    @Override
    public void closeTalk() {
        mIsListen = false;
        closeIntercomTalk();
        this.mIntercomTalk = false;
    }

    @Override
    public void closeIntercomTalk() {
        this.mIsTalking = false;
        if (mTalker != null) {
            mTalker.close();
        }
    }

    /**
     * Errors are only logged, and the caller still adds a Node for the image.
     */
    private void cacheImage(String fileName, byte[] image) {
        try {
            File file = new File(mCachePath + fileName + ".jpeg");
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(image, 0, image.length);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveImage(String filePath, byte[] image) {
        File file = new File(filePath);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(image, 0, image.length);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void capture(String filePath, CaptureListener captureListener) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        if (!mEnableCapture) {
            Log.w(TAG, "can't support capture function!");
            return;
        }
        this.mCaptureListener = captureListener;
        this.mCaptureFilePath = filePath + ".jpeg";
        if (mVideoStream) {
            CaptureManager.getInstance().capture(mCaptureFilePath);
        }
        this.mIsRequestCapturePicture = true;
    }

    private void seekToPicture() {
        // Shows one cached image per tick, starting at mCurrentPlayPosition. Once parsing has
        // ended and every image has been shown, it completes. seekTo and resume restart it without
        // rebuilding the cache.
        Observable.interval(mTimerTaskDelay, mPeriod, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.io()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                mDisposable = d;
            }

            @Override
            public void onNext(Long aLong) {
                if (mCurrentPlayPosition >= mTotalCount && mStopParser) {
                    stopSchedulePlay();
                    if (mPlayListener != null) {
                        mPlayListener.onComplete();
                    }
                    return;
                }
                // When the player catches up with the cache, the position is held at the last
                // image and the tick draws nothing.
                if (mCurrentPlayPosition >= getNodeListSize()) {
                    mCurrentPlayPosition = getNodeListSize() - 1;
                    if (mCurrentPlayPosition < 0) {
                        mCurrentPlayPosition = 0;
                    }
                    return;
                }
                Node node = getNode(mCurrentPlayPosition);
                if (mPlayListener != null) {
                    mPlayListener.onProgress(mCurrentPlayPosition, node);
                }
                if (node != null) {
                    String filePath = mCachePath + node.getFileName() + ".jpeg";
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                    stuff(bitmap);
                }
                mCurrentPlayPosition++;
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    //循环播放报警帧
    // mAlarmPosition counts images from 1 (0 is none), while nodes are indexed from 0.
    private void scheduleCyclePlayImageTimerTask() {
        // Loops over node indexes mAlarmPosition - 1 through mAlarmPosition + mAlarmFrameCount -
        // 2; for example, position 10 with 3 frames loops over 9, 10 and 11.
        mCurrentPlayPosition = mAlarmPosition - 1;
        Observable.interval(mTimerTaskDelay, mPeriod, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.io()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                mDisposable = d;
            }

            @Override
            public void onNext(Long aLong) {
                if (mCurrentPlayPosition >= (mAlarmPosition - 1 + mAlarmFrameCount)) {
                    mCurrentPlayPosition = mAlarmPosition - 1;
                }
                Node node = getNode(mCurrentPlayPosition);

                if (mPlayListener != null) {
                    mPlayListener.onProgress(mCurrentPlayPosition, node);
                }

                if (node != null) {
                    String filePath = mCachePath + node.getFileName() + ".jpeg";
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                    stuff(bitmap);
                }
                mCurrentPlayPosition++;
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Stops the current reader, the audio thread and the frame timer's completion check, and
     * empties both queues before a seek. The video timestamp becomes "0", which makes playAudio
     * drop parts until new frames play.
     */
    private void clearStateForSeekToRecord() {
        mStopReceive = true;
        mStopParser = true;
        mCurrentVideoFrameTimestamp = "0";
        if (mParser != null) {
            mParser.stopParser();
        }
        if (mAudioBufferQueue != null) {
            mAudioBufferQueue.clear();
        }
        if (mVideoFrameQueue != null) {
            mVideoFrameQueue.clear();
        }
    }

    /**
     * Picks the index entry closest to the target, which is the first frame time plus
     * mCurrentPlayPosition seconds, and considers only entries less than 2000 ms away. For
     * example, with first frame 1000 and position 10 the target is 11000; entries at 10000 and
     * 12500 are 1000 and 1500 away, so the start of the entry at 10000 is chosen. With none that
     * close it returns 0, the start of the file.
     */
    private long findSeekIndexShift() {
        long indexShift = 0;    //此默认值为避免没有找到合适的位置
        int diff = 2000;
        if (mIndexList == null) {
            return indexShift;
        }
        for (Index index : mIndexList) {
            int timestamp;
            try {
                timestamp = Math.abs(Integer.valueOf(index.getTimestamp())
                        - (int) mFirstFrameTimestamp - mCurrentPlayPosition * 1000);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                // Entries whose timestamp is missing or not numeric, such as the empty ones
                // convertIndex adds, are skipped.
                continue;
            }
            if (timestamp >= diff) {
                //找到相差最小值索引
                continue;
            }
            try {
                indexShift = Long.parseLong(index.getStart());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            diff = timestamp;
        }
        return indexShift;
    }

    private void seekToRecord() {
        clearStateForSeekToRecord();
        // The fresh stamp makes the old receiveStream loop leave after its next read, and the new
        // request carries the same stamp.
        long currentMaxIdentification = System.nanoTime();
        //记录最新的请求标识，忽略旧的请求
        mRequestIdentification = currentMaxIdentification;
        long indexShift = findSeekIndexShift();
        requestProgressStream(indexShift, currentMaxIdentification);
    }

    private void requestProgressStream(final long indexShift, final long identification) {
        // The one-second wait comes before the stop flags are cleared, giving the old reader and
        // timer that long to see them set. Then the file is requested from the chosen offset with
        // an open-ended Range, the frame timer restarts, and the body is read on this thread.
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mStopReceive = false;
                mStopParser = false;
                if (mParser != null) {
                    mParser.clearCache();
                }
                HttpURLConnection connection = null;
                URL url;
                try {
                    String requestURL = mServer + mURL + getRequestParams();
                    Log.i(TAG, "Request stream url is : " + requestURL);
                    Log.w(TAG, "Range:bytes=" + indexShift + "-");
                    url = new URL(requestURL);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(14 * 1000);
                    connection.setReadTimeout(10 * 1000);
                    connection.setRequestProperty("token", mToken);
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Range", "bytes=" + indexShift + "-");
                    connection.setRequestMethod("GET");
                    connection.connect();
                    InputStream is = connection.getInputStream();   //获取数据
                    if (200 == connection.getResponseCode()) {
                        // onPrepared(null) tells the listener the seek stream is ready; it carries
                        // no Info.
                        if (mPlayListener != null) {
                            mPlayListener.onPrepared(null);
                        }
                        // After the first correction mNeedCorrect stays false, so the frame timer
                        // is started here instead of by frame-rate correction.
                        schedulePlayFileVideo();
                        receiveStream(is, identification);
                    }
                    is.close();
                    connection.disconnect();
                } catch (ConnectException e) {
                    e.printStackTrace();
                } catch (NoRouteToHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void seekToLocalRecord() {
        // Local version of seekToRecord. Small files use mIndexList, and large files scan the
        // index part on disk. The old local reader has no stamp and stops only through
        // mStopReceive, which it checks before each 1 KB read.
        clearStateForSeekToRecord();
        long indexShift = 0;
        if (!mLargeFile) {
            indexShift = findSeekIndexShift();
        }
        final long finalIndexShift = indexShift;
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mStopReceive = false;
                mStopParser = false;
                if (mParser != null) {
                    mParser.clearCache();
                }
                long seekShift = finalIndexShift;
                //大文件需要从文件的索引部分逐行查找跳转位置
                if (mLargeFile) {
                    // The scan starts at mIndexShift, so the first boundary seen is the index
                    // part's own, and the closing boundary, which contains the same text with a
                    // suffix, ends it.
                    RandomAccessFile randomAccessFile = null;
                    String endLabel = null;
                    try {
                        randomAccessFile = new RandomAccessFile(mURL, "r");
                        randomAccessFile.seek(mIndexShift);
                        int diff = 2000;
                        while (true) {
                            String r = randomAccessFile.readLine();
                            if (r.contains("--")) {
                                //第一次遇到边界记录下来，再次遇到时索引读取结束
                                if (endLabel == null) {
                                    endLabel = r;
                                } else {
                                    if (r.contains(endLabel)) {
                                        Log.w(TAG, "大文件查找索引完毕");
                                        randomAccessFile.close();
                                        break;
                                    }
                                }
                            }
                            // Only I-frame and image lines are seek targets, so parsing resumes at
                            // a block that decodes on its own.
                            if (!r.startsWith("i") && !r.startsWith("jpg")) {
                                continue;
                            }
                            int length = r.length();
                            // The substring drops the prefix up to the first colon. Only the
                            // timestamp and offset fields are used, so the character trimmed from
                            // the end falls in the unused length field.
                            String[] line = r.substring(r.indexOf(':') + 1, length - 1).split(",");
                            if (line.length > 2) {
                                int timestamp;
                                try {
                                    // Uses the same closest-within-2000 ms rule as
                                    // findSeekIndexShift. With no match, seekShift stays 0 and the
                                    // file is parsed from its start.
                                    timestamp = Math.abs(Integer.valueOf(line[0])
                                            - (int) mFirstFrameTimestamp - mCurrentPlayPosition * 1000);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    continue;
                                }
                                if (timestamp >= diff) {
                                    //找到相差最小值索引
                                    continue;
                                }
                                try {
                                    seekShift = Long.parseLong(line[1]);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                diff = timestamp;
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                Log.w(TAG, "跳转文件下标:indexShift=" + seekShift);
                if (mPlayListener != null) {
                    mPlayListener.onPrepared(null);
                }
                // The frame timer starts before the reader, and it waits on an empty queue until
                // frames arrive.
                schedulePlayFileVideo();
                try (RandomAccessFile file = new RandomAccessFile(mURL, "r")) {
                    file.seek(seekShift);
                    int len;
                    do {
                        if (mStopReceive) {
                            break;
                        }
                        byte[] bytes = new byte[1024];
                        len = file.read(bytes);
                        if (len > 0) {
                            if (mParser != null) {
                                mParser.parser(bytes);
                            }
                        }
                        int sleep = 0;
                        // Same queue-based pacing as the first read of a local file.
                        if (mVideoFrameQueue.size() > 400) {
                            sleep = 300;
                        } else if (mVideoFrameQueue.size() > 300) {
                            sleep = 160;
                        } else if (mVideoFrameQueue.size() > 200) {
                            sleep = 80;
                        } else if (mVideoFrameQueue.size() > 70) {
                            sleep = 40;
                        } else {
                            sleep = 0;
                        }
                        Thread.sleep(sleep);
                    } while (-1 != len);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void scheduleCalculateBytesTimerTask() {
        // Fires once at once and then every two seconds, reporting KB per second. For example,
        // 409600 bytes gives 409600 / 1024 / 2 = 200.
        Observable.interval(0, 2, TimeUnit.SECONDS)
                .observeOn(Schedulers.newThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                mCalculateBytesDisposable = d;
            }

            @Override
            public void onNext(Long aLong) {
                int bytes = mReceiveNumberOfBytes;
                mReceiveNumberOfBytes = 0;
                int speed = bytes / 1024 / 2;
                if (mOnSpeedListener != null) {
                    mOnSpeedListener.onSpeed(speed);
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void cyclePlayKeyFrame() {
        stopSchedulePlay();
        if (mVideoStream) {
            scheduleCyclePlayVideoTimerTask();
        } else {
            scheduleCyclePlayImageTimerTask();
        }
    }

    @Override
    public void seekTo(int position) {
        //终止播放相关定时任务
        stopSchedulePlay();
        mCurrentPlayPosition = position;
        if (mIsPlayRecordFile) {
            seekToRecord();
        } else if (mIsPlayLocalRecordFile) {
            seekToLocalRecord();
        } else if (mVideoStream) {
            seekToVideo();
        } else {
            seekToPicture();
        }
    }

    @Override
    public void pause() {
        stopSchedulePlay();
        if (mIsPlayRecordFile) {
            mStopReceive = true;
            mStopParser = true;
        }
    }

    @Override
    public void resume() {
        stopSchedulePlay();
        if (mIsPlayRecordFile) {
            seekToRecord();
        } else if (mIsPlayLocalRecordFile) {
            seekToLocalRecord();
        } else if (mVideoStream) {
            seekToVideo();
        } else {
            seekToPicture();
        }
    }

    @Override
    public void previous() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            //播放状态
            if ((mCurrentPlayPosition -= (mImageRate * 2)) < 0) {
                mCurrentPlayPosition = 0;
            }
        } else {
            showPreviousImage();
        }
    }

    @Override
    public void next() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            //播放状态
            if ((mCurrentPlayPosition += (mImageRate * 2)) > mTotalCount) {
                mCurrentPlayPosition = mTotalCount - 1;
            }
        } else {
            showNextImage();
        }
    }

    private void showPreviousImage() {
        mCurrentPlayPosition--;
        if (mCurrentPlayPosition < 0) {
            mCurrentPlayPosition = 0;
        }
        showSpecifiedImage();
    }

    private void showNextImage() {
        mCurrentPlayPosition++;
        if (mCurrentPlayPosition > (mTotalCount - 1)) {
            mCurrentPlayPosition = mTotalCount - 1;
        }
        showSpecifiedImage();
    }

    /**
     * Draws from the cache file named by the node. A position outside the list reports progress
     * with a null node and draws nothing.
     */
    private void showSpecifiedImage() {
        Node node = getNode(mCurrentPlayPosition);
        if (mPlayListener != null) {
            mPlayListener.onProgress(mCurrentPlayPosition, node);
        }
        if (node != null) {
            String filePath = mCachePath + node.getFileName() + ".jpeg";
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            stuff(bitmap);
        }
    }

    /**
     * Disposes the active playback timer and the speed timer and closes the cache reader; the seek
     * and cycle methods reopen the reader afterwards.
     */
    private void stopSchedulePlay() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
            mDisposable = null;
        }
        if (mCalculateBytesDisposable != null && !mCalculateBytesDisposable.isDisposed()) {
            mCalculateBytesDisposable.dispose();
            mCalculateBytesDisposable = null;
        }
        if (mFileInputStream != null) {
            try {
                mFileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mFileInputStream = null;
        }
    }

    @Override
    public void restoration() {
        mCurrentPlayPosition = 0;
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop()");
        mStopReceive = true;
        mStopParser = true;
        this.mIsListen = false;
        if (mStartRecord) {
            stopRecord();
        }
        if (mParser != null) {
            mParser.stop();
        }
        if (mAudioBufferQueue != null) {
            mAudioBufferQueue.clear();
        }
        if (mVideoFrameQueue != null) {
            mVideoFrameQueue.clear();
        }
        if (mTalker != null) {
            mTalker.close();
        }
        if (mVideoCodec != null) {
            mVideoCodec.stop();
        }
        if (mIsPlayBackStream) {
            stopDownloadStream();
        }
        if (mIsPlayBackStream) {
            stopSchedulePlay();
        }
        CaptureManager.getInstance().stop();
    }

    @Override
    public void release() {
        Log.d(TAG, "release()");
        if (mParser != null) {
            mParser.release();
            mParser = null;
        }
        if (mAudioBufferQueue != null) {
            mAudioBufferQueue.clear();
            mAudioBufferQueue = null;
        }
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
        if (mVideoCodec != null) {
            mVideoCodec.release();
            mVideoCodec = null;
        }
        if (mTalker != null) {
            mTalker.release();
            mTalker = null;
        }
        if (mFileInputStream != null) {
            try {
                mFileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mFileInputStream = null;
        }
        CaptureManager.getInstance().release();
    }

    @Override
    public String getCacheTotalSize(Context context) {
        String size = null;
        String cachePath = DetUtils.getReviewCachePath(context);
        File file = new File(cachePath);
        if (file.exists()) {
            size = formatSize(getFolderSize(file));
        } else {
            size = "0kb";
        }
        return size;
    }

    //获取指定文件夹大小
    private long getFolderSize(File f) {
        // listFiles returns null for a folder it cannot read; the exception that follows is caught
        // and the size counted so far is returned.
        long size = 0;
        try {
            File[] files = f.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    size = size + getFolderSize(file);
                } else {
                    size = size + file.length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    //格式化单位
    private String formatSize(long size) {
        // Uses the largest unit of at least one; for example, 1572864 bytes gives 1.50 MB, and
        // anything under 1024 is returned as a plain count such as 900 B.
        DecimalFormat format = new DecimalFormat("0.00");
        if (size / 1073741824 >= 1) {
            return format.format((float) size / 1073741824) + " GB";
        }
        if (size / 1048576 >= 1) {
            return format.format((float) size / 1048576) + " MB";
        }
        if (size / 1024 >= 1) {
            return format.format((float) size / 1024) + " KB";
        }
        return size + " B";
    }

    @Override
    public void clean(final Context context, final OnCleanListener onCleanListener) {
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (onCleanListener != null) {
                    onCleanListener.onStart();
                }
                String cachePath = DetUtils.getReviewCachePath(context);
                File file = new File(cachePath);
                if (!file.exists()) {
                    if (onCleanListener != null) {
                        onCleanListener.onComplete();
                    }
                    return;
                }
                deleteAllFiles(file);
                if (onCleanListener != null) {
                    onCleanListener.onComplete();
                }
            }
        });
    }

    //删除指定目录下文件及目录
    private void deleteAllFiles(File root) {
        // Deletes depth first, emptying each folder before deleting it, and keeps the root folder
        // itself. For a plain file the recursive call finds no children and returns before the
        // file is deleted.
        File files[] = root.listFiles();
        if (files != null)
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteAllFiles(f);
                    try {
                        f.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (f.exists()) {
                        deleteAllFiles(f);
                        try {
                            f.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
    }

}
