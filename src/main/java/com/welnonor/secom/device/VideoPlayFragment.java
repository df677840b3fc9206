/*
 * Plays back one recorded video file from a networked device. On the first resume it reads the
 * device's address, port, credentials and optional P2P server from synced variables, chooses a
 * direct or P2P login, and waits for the surface. surfaceCreated starts the player and calls
 * playBack, which logs in if needed and starts file playback. Login and progress callbacks report
 * through mHandler, which updates the dialog, toasts, play icon and seek bar, while stream data
 * goes straight into the player. A failed login schedules a retry, and m_nVideoStatus and m_bPause
 * decide what each button press does.
 */
package com.welnonor.secom.device;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.welnonor.sdk.ThingsSDK;
import com.welnonor.secom.R;
import com.welnonor.secom.entity.Record;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.usage.UsageManager;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.welnonor.secom.utils.DhNetSdk;
import com.welnonor.secom.utils.DhPlayerSdk;
import com.welnonor.secom.utils.FileUtils;
import com.welnonor.secom.utils.IpUtils;
import com.welnonor.secom.utils.RxTimerUtils;

public class VideoPlayFragment extends BaseFragment implements View.OnTouchListener, View.OnClickListener {
    public static final String RECORD = "record";
    public static final String TID = "tid";
    public static final String CHANNEL = "channel";
    public static final String DEVICE_TYPE = "type";
    /**
     * Port of the P2P server passed to loginByP2P; mPort is the device's own port, sent alongside
     * it.
     */
    private static final int P2P_SERVER_PORT = 8800;
    // 播放器SDK
    private DhPlayerSdk mDhPlayerSDK;
    // 大华SDK
    private DhNetSdk mDhNetSDK;
    @Id(id = R.id.tb_video_play)
    private BaseToolBar mToolbar;
    @Id(id = R.id.sv_video_play)
    private SurfaceView mSurfaceView;
    @Id(id = R.id.sb_video_play)
    private SeekBar mSeekBar;
    @Id(id = R.id.iv_video_play_back, onClick = true, onTouch = true)
    private ImageView mBackIV;
    @Id(id = R.id.iv_video_play_play, onClick = true, onTouch = true)
    private ImageView mPlayIV;
    @Id(id = R.id.iv_video_play_stop, onClick = true, onTouch = true)
    private ImageView mStopIV;
    @Id(id = R.id.iv_video_play_fast, onClick = true, onTouch = true)
    private ImageView mFastIV;
    private Record mRecord;
    /**
     * True when the next press of the play button should pause. onClick passes it to both SDKs and
     * flips it only when the network pause call succeeds, and each successful start sets it back
     * to true.
     */
    private boolean m_bPause = true;
    /**
     * 1 once startPlayBackByFile has succeeded, 0 otherwise. While it is 0 the play button starts
     * a new playback, the stop button does nothing and seek-bar drags are ignored.
     */
    private int m_nVideoStatus;
    private String mTid;
    private int mChannel;
    private String mDeviceType;
    private String mDeviceIp;
    private int mPort;
    private String mUserName;
    private String mPassword;
    private int mRecordFileTotleSize;
    private String mP2PServer;
    /**
     * 201 logs in directly to mDeviceIp and 202 logs in through mP2PServer. initPlay replaces 0
     * using the P2P setting, and playBack only shows the dialog for any other value.
     */
    private int mConnectType;
    /**
     * Message codes that the login and progress callbacks post to mHandler.
     */
    private final int CONNECT_DEV_FAILURE = 10;
    private final int PLAY_VIDEO_FAILURE = 11;
    private final int PLAY_VIDEO_SUCCESS = 12;
    private final int PLAY_POS = 13;
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the fragment; the SDK callbacks post here so that dialogs, toasts and icons change on that
     * thread.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4:
                    hideDialog();
                    // A non-positive arg1 shows the failure text with arg2 appended; a positive
                    // value only closes the dialog.
                    if (msg.arg1 <= 0) {
                        showToast(getString(R.string.device_video_play_failed) + msg.arg2);
                    }
                    break;
                case 6:
                    Bundle bundle = msg.getData();
                    String ip = bundle.getString("ip");
                    String user = bundle.getString("user");
                    String pwd = bundle.getString("pwd");
                    int port = bundle.getInt("port");
                    // Overwrites the connection fields that initDeviceConfig filled, so the next
                    // login uses these values.
                    mDeviceIp = ip;
                    mPort = port;
                    mUserName = user;
                    mPassword = pwd;
                    break;
                case 7:
                    hideDialog();
                    showToast(getString(R.string.device_video_connect_failed));
                    // Same handling as CONNECT_DEV_FAILURE: a toast, then another attempt is
                    // scheduled.
                    tryPlay();
                    break;
                case CONNECT_DEV_FAILURE:
                    hideDialog();
                    // getString throws once the fragment is detached, so the toast is guarded,
                    // while tryPlay still runs.
                    if (isAdded())
                        showToast(getString(R.string.device_video_connect_failed));
                    tryPlay();
                    break;
                case PLAY_VIDEO_FAILURE:
                    hideDialog();
                    // playBack never sets arg1, so it is 0 here and the toast always shows, with
                    // arg2, also 0, appended.
                    if (msg.arg1 <= 0)
                        showToast(getString(R.string.device_video_play_failed) + msg.arg2);
                    break;
                case PLAY_VIDEO_SUCCESS:
                    hideDialog();
                    // A fresh playback is running, so the next play press pauses and the button
                    // shows the pause icon.
                    m_bPause = true;
                    mPlayIV.setImageResource(R.mipmap.icon_video_play_pause);
                    break;
                case PLAY_POS:
                    // arg1 carries the downloaded size from FileDownLoadPosCallBack, on the same
                    // scale as the max it set; -1 stops playback and any other negative value is
                    // ignored.
                    if (msg.arg1 >= 0){
                        mSeekBar.setProgress(msg.arg1);
                    }else if (msg.arg1 == -1){
                        // 播放完毕
                        stopPlayBack();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public VideoPlayFragment() {
    }

    /**
     * Packs the record, tid, channel and device type into the arguments bundle that onCreate reads
     * back; the record goes in as Serializable.
     */
    public static VideoPlayFragment newInstance(Record record, String tid, int channel, String type) {
        VideoPlayFragment videoPlayFragment = new VideoPlayFragment();
        Bundle args = new Bundle();
        args.putSerializable(RECORD, record);
        args.putString(TID, tid);
        args.putInt(CHANNEL, channel);
        args.putString(DEVICE_TYPE, type);
        videoPlayFragment.setArguments(args);
        return videoPlayFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments survive fragment re-creation, which is why the fields are restored from them
        // rather than passed to the constructor.
        if (getArguments() != null) {
            mRecord = (Record) getArguments().getSerializable(RECORD);
            mTid = getArguments().getString(TID);
            mChannel = getArguments().getInt(CHANNEL);
            mDeviceType = getArguments().getString(DEVICE_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_play, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
        setTitle(getString(R.string.device_video_title));
        UsageManager.getInstance().pageUsage(211);
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }

    private void init() {
        setListener();
    }

    private void setListener() {
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int pos = seekBar.getProgress();
                // Drags made while no session is running send nothing. The progress uses the scale
                // set by setMax in the position callback, so it is passed straight to
                // playBackSeek.
                if (m_nVideoStatus == 1) {
                    // set pos
                    mDhNetSDK.playBackSeek(-1, pos);
                    mDhPlayerSDK.resetBuffer();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but initPlay sets up only once. After onPause has stopped
        // playback, it restarts only through surfaceCreated when the surface is created again.
        initPlay();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (MotionEvent.ACTION_DOWN == event.getAction()) {
            ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(v,
                    PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.9f, 1.0f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.9f, 1.0f));
            objectAnimator.setDuration(200);
            objectAnimator.start();
        }
        // Returning false leaves the event unconsumed, so the click listener still fires once the
        // 200 ms shrink-and-restore animation has started.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Unlike play and stop, this is sent even when m_nVideoStatus is 0.
            case R.id.iv_video_play_back:
                // 慢放
                mDhPlayerSDK.playBackSlow();
                mDhNetSDK.playBackSlow();
                break;
            case R.id.iv_video_play_play:
                // With no session, the play button starts one from scratch instead of toggling
                // pause.
                if (m_nVideoStatus == 0) {
                    playBack();
                    return;
                }
                // 播放暂停
                if (mDhNetSDK.playBackPause(m_bPause)) {
                    mDhPlayerSDK.playBackPause(m_bPause);
                    // 暂停图标
                    if (m_bPause) {
                        mPlayIV.setImageResource(R.mipmap.icon_play_control_play);
                    } else {
                        mPlayIV.setImageResource(R.mipmap.icon_video_play_pause);
                    }
                    m_bPause = !m_bPause;
                }
                break;
            case R.id.iv_video_play_stop:
                if (m_nVideoStatus == 0) {
                    return;
                }
                stopPlayBack();
                break;
        }
    }

    /**
     * 初始化播放
     */
    private void initPlay() {
        // The SDK objects and the surface callback are set up once, on the first resume. Playback
        // itself starts from surfaceCreated, once the surface exists.
        if (mDhNetSDK != null) {
            return;
        }
        mDhNetSDK = new DhNetSdk();
        mDhPlayerSDK = new DhPlayerSdk();
        // Any stored non-zero value is kept and overrides the P2P setting.
        mConnectType = FileUtils.getIntPref("video_connect_type");
        // Must run before the choice below, which depends on the mP2PServer it sets.
        initDeviceConfig();
        // 默认用P2P连接设备，未启用P2P时直连
        if (mConnectType == 0) {
            mConnectType = mP2PServer != null ? 202 : 201;
        }
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mLog.e("surfaceCreated()");
                // The player is bound to the surface only here, so the first playBack waits until
                // the surface exists.
                mDhPlayerSDK.initPlayer(false, mSurfaceView);
                mDhPlayerSDK.startPlayer(mSurfaceView);
                playBack();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
    }

    /**
     * 开启重试线程
     */
    private void tryPlay() {
        // Login results can arrive after the fragment has left, so getString is guarded.
        if (isAdded())
            showToast(getString(R.string.device_video_connect_retry));
        // 启动定时器
        RxTimerUtils.interval(1, new RxTimerUtils.IRxNext() {
            @Override
            public void doNext(long number) {
                // 重试三秒后进行视频播放
                if (number > 2) {
                    playBack();
                }
            }
        });
    }

    /**
     * 停止回放
     */
    private void stopPlayBack() {
        // Resets the status, size, bar and icon so the next play press starts a new session;
        // m_bPause is left alone and is set again on the next successful start.
        m_nVideoStatus = 0;
        mRecordFileTotleSize = 0;
        mSeekBar.setProgress(0);
        // 播放暂停图标
        mPlayIV.setImageResource(R.mipmap.icon_play_control_play);
        mDhNetSDK.stopPlayBack();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is cancelled first so a pending retry cannot call playBack during teardown.
        // Network playback is stopped and released before the player that receives its data is
        // stopped and uninitialised.
        RxTimerUtils.cancel();
        stopPlayBack();
        mDhNetSDK.release();
        mDhPlayerSDK.stopPlayer();
        mDhPlayerSDK.unInitPlayer();
        hideDialog();
    }

    /**
     * 注册以及开始回放
     */
    private boolean playBack() {
        // Cancelling the timer here makes each retry one-shot and drops a pending retry when the
        // user starts playback by hand.
        showDialog();
        RxTimerUtils.cancel();
        // A zero handle means no login yet; otherwise the existing login is reused and playback
        // starts at once on this thread.
        if (mDhNetSDK.mLoginHandle == 0) {
            if (mConnectType == 201) {
                mDhNetSDK.login(mDeviceIp, mPort, mUserName, mPassword, new DhNetSdk.LoginResultCallBack() {
                    @Override
                    public void OnLoginResult(final long lResult) {
                        mLog.e("lResult = " + lResult);
                        Message msg = mHandler.obtainMessage();
                        // Direct login treats any non-zero result as success, while the P2P branch
                        // below requires a positive one.
                        if (lResult != 0) {
                            // Playback starts inside the callback, so its outcome reaches the UI
                            // only through the message sent below.
                            if (mDhNetSDK.startPlayBackByFile(mRecord.getInfo(), new FileDownLoadPosCallBack(), new FileDownloadDataCallBack())) {
                                m_nVideoStatus = 1;
                                msg.what = PLAY_VIDEO_SUCCESS;
                            } else {
                                // 操作失败
                                m_nVideoStatus = 0;
                                msg.what = PLAY_VIDEO_FAILURE;
                            }
                        } else {
                            msg.what = CONNECT_DEV_FAILURE;
                        }
                        mHandler.sendMessage(msg);
                    }
                });
            } else if (mConnectType == 202) {
                // The P2P login sends the tid and the device port through the server at
                // P2P_SERVER_PORT; mDeviceIp is not used.
                mDhNetSDK.loginByP2P(mP2PServer, P2P_SERVER_PORT, mTid, mPort, mUserName, mPassword, new DhNetSdk.LoginResultCallBack() {
                    @Override
                    public void OnLoginResult(final long lResult) {
                        Message msg = mHandler.obtainMessage();
                        if (lResult > 0) {
                            if (mDhNetSDK.startPlayBackByFile(mRecord.getInfo(), new FileDownLoadPosCallBack(), new FileDownloadDataCallBack())) {
                                m_nVideoStatus = 1;
                                msg.what = PLAY_VIDEO_SUCCESS;
                            } else {
                                // 操作失败
                                m_nVideoStatus = 0;
                                msg.what = PLAY_VIDEO_FAILURE;
                            }
                        } else {
                            msg.what = CONNECT_DEV_FAILURE;
                        }
                        mHandler.sendMessage(msg);
                    }
                });
            }
        } else {
            // Same start and outcome messages as after a login, so the handler closes the dialog
            // either way.
            boolean result = mDhNetSDK.startPlayBackByFile(mRecord.getInfo(), new FileDownLoadPosCallBack(), new FileDownloadDataCallBack());
            m_nVideoStatus = result ? 1 : 0;
            Message message = mHandler.obtainMessage();
            if (result) {
                message.what = PLAY_VIDEO_SUCCESS;
            } else {
                message.what = PLAY_VIDEO_FAILURE;
            }
            mHandler.sendMessage(message);
        }
        return false;
    }

    /**
     * 初始化设备连接参数
     */
    private void initDeviceConfig() {
        String raddr;
        String deviceIp;
        String upnpport;
        String port;
        String username;
        String pwd;
        // 网段
        long[][] ranges = new long[3][2];
        // Inclusive bounds of the three private IPv4 blocks, held as numbers so an address can be
        // compared with < and >.
        ranges[0][0] = IpUtils.ipToLong("10.0.0.1");
        ranges[0][1] = IpUtils.ipToLong("10.255.255.255");
        ranges[1][0] = IpUtils.ipToLong("172.16.0.0");
        ranges[1][1] = IpUtils.ipToLong("172.31.255.255");
        ranges[2][0] = IpUtils.ipToLong("192.168.0.0");
        ranges[2][1] = IpUtils.ipToLong("192.168.255.255");
        raddr = ThingsSDK.getSyncVar(mTid, "sessions.1.raddr");
        deviceIp = ThingsSDK.getSyncVar(mTid, "sessions.1.runtime.devs.videos.default.access.ip");
        if (raddr.length() > 0 && !raddr.equals("localhost")) {
            // raddr replaces the configured device IP only when it falls outside all three private
            // ranges. Each check counts as outside when the value is below the range's first
            // bound, or above its last.
            if (IpUtils.ipToLong(raddr) < ranges[0][0] || IpUtils.ipToLong(raddr) > ranges[0][1]) {
                if (IpUtils.ipToLong(raddr) < ranges[1][0] || IpUtils.ipToLong(raddr) > ranges[1][1]) {
                    if (IpUtils.ipToLong(raddr) < ranges[2][0] || IpUtils.ipToLong(raddr) > ranges[2][1]) {
                        deviceIp = raddr;
                    }
                }
            }
        }
        mDeviceIp = deviceIp;
        /**
         * 获取端口号
         */
        upnpport = ThingsSDK.getSyncVar(mTid, "sessions.1.runtime.devs.videos.default.access.upnp-port");
        // A usable UPnP port takes priority, otherwise the plain access port is used. If both are
        // empty, mPort keeps its earlier value, which is 0 on first use. A non-numeric value makes
        // parseInt throw NumberFormatException.
        if (upnpport.length() > 0 && !upnpport.equals("0")) {// 当设备绑定上了UPNP则UPNP-PORT不等于0
            port = upnpport;
            mPort = Integer.parseInt(port);
        } else {
            port = ThingsSDK.getSyncVar(mTid, "sessions.1.runtime.devs.videos.default.access.port");
            if (port.length() > 0) {
                mPort = Integer.parseInt(port);
            }
        }
        /**
         * 获取用户名和密码
         */
        username = ThingsSDK.getSyncVar(mTid, "sessions.1.runtime.devs.videos.default.access.user");
        pwd = ThingsSDK.getSyncVar(mTid, "sessions.1.runtime.devs.videos.default.access.pass");
        // Stored as read, and both logins pass them on unchanged.
        mUserName = username;
        mPassword = pwd;
        /**
         * 获取p2p服务IP
         */
        boolean p2PEnable = Boolean.parseBoolean(ThingsSDK.getSyncVar(mTid, "sessions.1.runtime.devs.videos.default.access.p2p.enabled"));
        // parseBoolean is true only for the text "true" in any letter case, so any other value
        // leaves mP2PServer null and initPlay picks direct login.
        if (p2PEnable) {
            mP2PServer = ThingsSDK.getSyncVar(mTid, "sessions.1.runtime.devs.videos.default.access.p2p.server");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops network playback on every pause; the SDK objects stay alive until onDestroy.
        stopPlayBack();
    }

    /**
     * 下载文件返回进度
     */
    private class FileDownLoadPosCallBack implements DhNetSdk.DownLoadPosCallBack {

        @Override
        public void invoke(long iLoginID, int totalSize, int nDownLoadSize) {
            // Each report sets the bar's max to the total, so seek positions and progress share
            // one scale; the current size goes to the handler as PLAY_POS arg1.
            mRecordFileTotleSize = totalSize;
            // 设置进度条
            mSeekBar.setMax(totalSize);
            Message msg = Message.obtain();
            msg.what = PLAY_POS;
            msg.arg1 = nDownLoadSize;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 回调返回视频流
     */
    private class FileDownloadDataCallBack implements DhNetSdk.DownLoadDataCallBack {

        @Override
        public int invoke(long iLoginID, int dataType, byte[] content, int nContentLenth) {
            // Only dataType 0 goes to the player, and its return value is passed back; other types
            // are skipped and answered with 0.
            if (dataType == 0) {
                return mDhPlayerSDK.inputData(content, content.length);
            }
            return 0;
        }
    }

}
