/*
 * Plays live video from one camera device, looked up by the tid argument, and offers channel
 * switching, PTZ moves, listening, two-way talk, stream quality, snapshots and local recording. On
 * resume it either reuses a cached tree ID or logs in to the server first, then finds the device
 * by serial, logs in to it and starts video on the first channel. Blocking native calls run on a
 * cached thread pool or new threads, and results come back as message codes through send and the
 * XHandler to message, which updates the UI on the main thread. Frames are drawn on a
 * GLSurfaceView that renders only when the native layer requests it. Pause, switch and destroy
 * stop the active streams using snapshots of the current flags and handles.
 */
package com.welnonor.secom.hm;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnonor.secom.App;
import com.welnonor.secom.R;
import com.welnonor.secom.entity.Direction;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.recycler.ViewHolder;
import com.welnonor.secom.frame.recycler.XAdapter;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.service.entity.things.Things;
import com.welnonor.secom.frame.ui.DirectionView;
import com.welnonor.secom.frame.ui.ZoomView;
import com.welnonor.secom.frame.view.TouchTextView;
import com.welnonor.secom.utils.ColorUtils;
import com.welnonor.secom.utils.DpiUtils;
import com.welnonor.secom.utils.FileUtils;
import com.welnonor.secom.utils.ImageUtils;
import com.welnonor.secom.utils.Logger;
import com.welnonor.secom.utils.RxTimerUtils;
import com.syrovan.api.HMCallback;
import com.syrovan.api.HMDefines;
import com.lyx.frame.permission.Permission;
import com.lyx.frame.permission.PermissionManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The fragment is its own click and touch listener: onClick dispatches on view id, and onTouch
 * only plays a press animation.
 */
public class HMPlayFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Bundle key for the device tid; newInstance stores it as a Serializable and onCreate casts it
     * back to String.
     */
    public static final String TID = "tid";
    /**
     * Player container. init and switchScreen size it, and a click on it toggles the control menu.
     */
    @Id(id = R.id.rl_hm_play, onClick = true)
    private RelativeLayout mRelativeLayout;
    @Id(id = R.id.tv_more_hm_mode, onClick = true, onTouch = true)
    private TextView mModeTV;
    @Id(id = R.id.tv_more_hm_listener, onClick = true, onTouch = true)
    private TextView mListenerTV;
    @Id(id = R.id.tv_more_hm_card, onClick = true, onTouch = true)
    private TextView mCardTV;
    @Id(id = R.id.tv_more_hm_local, onClick = true, onTouch = true)
    private TextView mLocalTV;
    @Id(id = R.id.tv_more_hm_record, onClick = true, onTouch = true)
    private TextView mRecordTV;
    @Id(id = R.id.tv_more_hm_capture, onClick = true, onTouch = true)
    private TextView mCaptureTV;
    /**
     * Flagged for touch only: talking is driven by the TouchTextView press/release listener set in
     * setOnClickListener, not by onClick.
     */
    @Id(id = R.id.tv_more_hm_talk, onTouch = true)
    private TouchTextView mTalkTV;

    @Id(id = R.id.iv_more_hm_cloud, onClick = true, onTouch = true)
    private ImageView mCloudIV;

    @Id(id = R.id.iv_more_hm_full_screen, onClick = true, onTouch = true)
    private ImageView mFullscreenIV;

    /**
     * Control menu shown and hidden by showControlLayout.
     */
    @Id(id = R.id.ll_more_hm_menu)
    private LinearLayout mLinearLayout;

    /**
     * PTZ panel that cloud toggles, only while a stream is playing.
     */
    @Id(id = R.id.ll_more_hm_cloud)
    private LinearLayout mCloudLayout;

    /**
     * init gives this view an animation drawable background, and showRecordAnim casts that
     * background, so init must run before any recording starts.
     */
    @Id(id = R.id.iv_more_hm_recording)
    private ImageView mRecordingIV;

    /**
     * Shows the elapsed recording time formatted by showTime; hidden when recording stops.
     */
    @Id(id = R.id.tv_more_hm_recording_time)
    private TextView mRecordingTimeTV;

    /**
     * Session returned by loginEx in openVideo; 0 before a login, -1 when it failed. rePlay and all stream, PTZ,
     * capture and record calls use it, and release logs it out only when it is not 0.
     */
    private int mUserId;

    /**
     * Channel number taken from the adapter item (labels show it plus one), passed to startVideo,
     * PTZ, talk and audio calls. loadDeviceInfo sets it to the first listed channel.
     */
    private int mChannelIndex;

    @Id(id = R.id.rv_more_hm_channel)
    private RecyclerView mRecyclerView;

    @Id(id = R.id.dv_more_hm)
    private DirectionView mDirectionView;

    @Id(id = R.id.zv_more_hm)
    private ZoomView mZoomView;

    /**
     * Server connection from connectServer in gotoLogin; -1 means the connect failed. Device list,
     * user info, transfer info and getTree all use it, and onError disconnects it.
     */
    private int mConnectID;

    /**
     * Device serial from the thing. When empty, no login is tried; it also names the record
     * subfolder and is passed to both video list fragments.
     */
    private String mDeviceSn;
    /**
     * Device node found by serial in the tree; -1 means not found. openVideo returns early while
     * it is still 0.
     */
    private int mDeviceId;

    /**
     * Refreshed after each device login in openVideo; OpenTalk reads its first entry for the talk
     * audio settings.
     */
    private HMDefines.ChannelCapacity[] mChannelCapacity;
    @Id(id = R.id.pb_more_hm_play)
    private ProgressBar mProgressBar;
    @Id(id = R.id.fv_hm_play)
    private GLSurfaceView mGLSurfaceView;

    /**
     * Device record looked up in onCreate; when null, checkTreeIdIsExist loads nothing.
     */
    private Things mThing;
    /**
     * Prefix for channel labels, chosen from the channel_type preference in onCreate.
     */
    private String mChannelTypeName;

    /**
     * Handles returned by the start calls, with -1 for failure. Each is kept until the next start
     * so the matching stop call and releasePlay can use it.
     */
    private int mVideoHandle;
    private int mTalkHandle;
    private int mAudioHandle;
    private int mRecordHandle;

    /**
     * State flags. message sets the sound, talk and record flags on the main thread, while
     * mIsPlaying is written on pool threads in openVideo and rePlay.
     */
    private boolean mIsOpenSound;
    private boolean mIsTalking;
    private boolean mIsPlaying;
    private boolean mIsRecording;

    /**
     * Main-thread handler created in init. send and onRestart create it again if onDestroy has
     * cleared it.
     */
    private Handler mHandler;
    /**
     * Holds channel numbers, one label per item in the horizontal channel list.
     */
    private XAdapter<Integer> mAdapter;
    private boolean isFullScreen;
    /**
     * Root folder for recordings, built the first time localRecord starts one; SAVE_RECORD_SUCCEED
     * shows it in the saved-path toast.
     */
    public String RECORD_PATH;
    /**
     * Created on demand by checkTreeIdIsExist and openVideo. rePlay, localRecord, switchHD, talk
     * and audio submit work without a null check, so one of those two must have run first.
     * onDestroy shuts it down.
     */
    private ExecutorService mCachedThreadPool;
    /**
     * Quality picker created on the first mode click and reused afterwards.
     */
    private VideoTypePanel mVideoTypePanel;
    /**
     * Kept so onRequestPermissionsResult can pass the system result back to the manager that made
     * the request.
     */
    private PermissionManager mPermissionManager;
    private Disposable mDisposable;


    /**
     * 创建播放页面并传入tid
     */
    public static HMPlayFragment newInstance(String tid) {
        HMPlayFragment fragment = new HMPlayFragment();
        Bundle bundle = new Bundle();
        // The tid is stored as a Serializable, which is why onCreate reads it with getSerializable
        // and a String cast.
        bundle.putSerializable(TID, tid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mThing stays null, and every later load step is skipped.
        if (getArguments() != null) {
            String tid = (String) getArguments().getSerializable(TID);
            mThing = ThingsAgent.getInstance().getThingsManager().getThings(tid);
        }
        // The pref picks the label prefix: when false the localized channel string is used, when
        // true the literal "ch", so channel 0 shows as "ch1".
        if (!FileUtils.getBooleanPref("channel_type")) {
            mChannelTypeName = getString(R.string.hm_play_channel);
        } else {
            mChannelTypeName = "ch";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        return inflater.inflate(R.layout.fragment_hm_play, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init needs the inflated views from onCreateView, so it runs here and not in onCreate.
        init();
    }

    private void init() {
        initSurface();
        setAdapter();
        mHandler = new XHandler(this);
        // The animation lives in the background and the image is cleared, so only the animation
        // frames show once showRecordAnim makes the view visible.
        mRecordingIV.setBackgroundResource(R.drawable.anim_hm_record);
        mRecordingIV.setImageDrawable(null);
         /*设置播放器的尺寸*/
        int h;
        // The division runs before the multiply, so the remainder is dropped: a width of 1080
        // gives 1080 / 16 = 67, then 67 * 9 = 603, not 607.5.
        h = DpiUtils.getWidth() / 16 * 9;
        mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));
        setOnClickListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause released every stream, so each resume starts from a clean state with the listen
        // label reset, and then reloads the device.
        mIsPlaying = false;
        mIsTalking = false;
        mIsOpenSound = false;
        isFullScreen = false;
        mIsRecording = false;
        mListenerTV.setText(getString(R.string.hm_play_listen));
        // Pairs with mGLSurfaceView.onPause in onPause and restarts the GL thread.
        mGLSurfaceView.onResume();
        checkTreeIdIsExist();
    }

    /**
     * 初始化 SurfaceView 及其回调
     */
    private void initSurface() {
//        设置OpenGL版本
        mGLSurfaceView.setEGLContextClientVersion(2);
//        设置画笔类
        mGLSurfaceView.setRenderer(new Renderer());
//        设置渲染模式
        mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
//        设置surface回调
        mGLSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The native GL state is torn down with the surface; Renderer.onSurfaceCreated
                // calls gLInit again when a new surface appears.
                App.getHMJniInterface().gLUninit();
            }
        });
//        设置渲染回调
        setRenderCallback();
    }

    /**
     * 加载通道列表，已缓存TreeID时直接加载设备，否则先登录
     */
    private void checkTreeIdIsExist() {
        // The dialog is closed by message, which hides it after every code, or by gotoLogin when
        // the credentials are empty.
        showDialog(getString(R.string.hm_play_loading));
        if (mCachedThreadPool == null) {
            mCachedThreadPool = Executors.newCachedThreadPool();
        }
        if (mThing != null) {
            // Clearing first keeps the channel list from growing by one copy each time the
            // fragment resumes.
            mAdapter.clear();
            mAdapter.addAll(mThing.getChannelList());
            mDeviceSn = mThing.getHuaMaiDeviceSn();
            mLog.i("设备序列号 mDeviceSn = " + mDeviceSn);
            if (!TextUtils.isEmpty(mDeviceSn)) {
                // A nonzero tree ID was saved by an earlier successful gotoLogin, so the server
                // login is skipped and the device lookup starts at once.
                if (mThing.getHuaMaiTreeID() != 0) {
                    /** 如果之前缓存了treeID就不需要login获取了 */
                    mLog.i(" Things 已经缓存了TreeID，直接加载设备信息");
                    loadDeviceInfo();
                } else {
                    // The server login is attempted only when the thing carries runtime access
                    // data with user, password, ip and port.
                    if (mThing.getRuntimeAccess() != null) {
                        gotoLogin(mThing.getRuntimeAccess().getUser(), mThing.getRuntimeAccess().getPass(),
                                mThing.getRuntimeAccess().getIp(), (short) mThing.getRuntimeAccess().getPort());
                    }
                }
            } else {
                // LOGIN_SUCCEED is sent only to hide the progress bar and dialog; the toast that
                // follows reports the failed load.
                send(LOGIN_SUCCEED);
                showToast(getString(R.string.hm_play_load_failed));
            }
        }
    }

    private void gotoLogin(final String user, final String pass, final String ip, final short port) {
        mLog.i(" username = " + user + " ip = " + ip + "  port = " + port);
        // An empty user or password stops before any native call.
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pass)) {
            hideDialog();
            showToast(getString(R.string.hm_play_get_failed));
            return;
        }
        //开始登录
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                HMDefines.LoginServerInfo loginServer = new HMDefines.LoginServerInfo();
                loginServer.ip = ip;
                loginServer.port = port;
                loginServer.user = user;
                loginServer.password = pass;
                loginServer.model = Build.MODEL;
                loginServer.version = Build.VERSION.RELEASE;
                StringBuilder loginMsg = new StringBuilder();

                // connectServer can write a server message into loginMsg; -1 marks a failed
                // connection.
                mConnectID = App.getHMJniInterface().connectServer(loginServer, loginMsg);
                if (mConnectID == -1) {
                    e.onError(new Throwable(getString(R.string.hm_play_login_info_error)));
                    return;
                }

            /*第二布获取设备列表*/
                int state = App.getHMJniInterface().getDeviceList(mConnectID);
                if (state != 0) {

                    e.onError(new Throwable(getString(R.string.hm_play_list_null)));
                    return;
                }
            /*第三步获取用户信息，主要是判断用户信息是否存在，从而判断登录是否成功*/
                HMDefines.UserInfo userInfo = App.getHMJniInterface().getUserInfo(mConnectID);
                if (userInfo == null) {
                    e.onError(new Throwable("userInfo is null"));
                    return;
                } else if (userInfo.useTransferService != 0) {
                    //轮询状态
                    state = App.getHMJniInterface().getTransferInfo(mConnectID);
                    if (state != 0) {
                        e.onError(new Throwable("TransferInfo is not ok"));
                        return;
                    }
                }
                // The emitted empty string carries no data; onNext only marks that every step
                // passed.
                e.onNext("");
                e.onComplete();

            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String value) {

                // Runs on the main thread once login passes. The tree ID is cached on the thing,
                // so the next resume takes the loadDeviceInfo branch directly.
                int treeID = App.getHMJniInterface().getTree(mConnectID);
                mThing.setHuaMaiTreeID(treeID);
                loadDeviceInfo();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                // The same connection is closed for any failing step before LOGIN_FAILED shows the
                // failure toast.
                App.getHMJniInterface().disconnectServer(mConnectID);
                send(LOGIN_FAILED);
            }

            @Override
            public void onComplete() {

            }
        });
    }


    /**
     * 获取设备的信息
     */
    private void loadDeviceInfo() {
        // Searches the cached tree for the device serial. The call runs on the thread that calls
        // loadDeviceInfo, which is the main thread on both paths.
        mDeviceId = App.getHMJniInterface().findDeviceBySn(mThing.getHuaMaiTreeID(), mDeviceSn);
        if (-1 == mDeviceId) {
            mLog.e("获取设备结点失败！");
            // As in checkTreeIdIsExist, LOGIN_SUCCEED only clears the progress bar and dialog
            // before the failure toast.
            send(LOGIN_SUCCEED);
            showToast(getString(R.string.hm_play_load_failed));
            return;
        }
        mLog.i("获取 mDeviceId = " + mDeviceId);
        // Video starts on the first listed channel only when the thing has channels; with an empty
        // list nothing is opened.
        if (mAdapter.getItemCount() > 0) {
            mChannelIndex = mAdapter.getItem(0);
            openVideo();
        }

    }


    private void setAdapter() {
        // Each item is a channel number, and its label is the prefix plus item + 1, so item 2 with
        // prefix "ch" shows "ch3".
        mAdapter = new XAdapter<Integer>(getBase(), new ArrayList<Integer>(), R.layout.item_hm_play_channel) {
            @Override
            public void convert(ViewHolder helper, Integer item) {
                TextView view = (TextView) helper.getView(R.id.tv_item_hm_play_channel_name);
                view.setText(ColorUtils.shadeColorText(getBase(),
                        mChannelTypeName + (item + 1)));
            }
        };
        mRecyclerView.setAdapter(mAdapter);
        // The gap is given in dp and converted to pixels inside SpaceItemDecoration.
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(1));
        // A staggered grid with one span and horizontal orientation lays the channels out as a
        // single sideways-scrolling row.
        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mAdapter.setOnItemClickListener(new XAdapter.OnItemClickListeners<Integer>() {
            @Override
            public void onItemClick(ViewHolder helper, Integer item, int position) {
                // Tapping the channel already shown does nothing. Otherwise openVideo logs out,
                // logs in again and starts the new channel while the progress bar shows.
                if (mChannelIndex != item) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mChannelIndex = item;
                    openVideo();
                }
            }

            @Override
            public void onItemLongClick(ViewHolder helper, Integer item, int position) {

            }
        });
    }

    private void setOnClickListener() {
        // A press opens talk and a release stops it with openSound true, so listening is always
        // requested again one second after talk ends. Both are refused while nothing plays.
        mTalkTV.setTouchListener(new TouchTextView.OnTouchListener() {
            @Override
            public void onTouch(boolean isUp) {
                if (!mIsPlaying) {
                    showToast(getString(R.string.hm_play_no_play_operation_failed));
                    return;
                }
                if (isUp) {
                    stopTalk(true);
                } else {
                    OpenTalk();
                }
            }
        });


        mDirectionView.setOnDirectionListener(new DirectionView.OnDirectionListener() {
            @Override
            public void OnDirectionChangeDown(Direction direction) {

            }

            @Override
            public void OnDirectionChangeUp(Direction direction) {
                // PTZ commands fire on release only: down sends 3, right 4, up 1 and left 2.
                switch (direction) {
                    case down:
                        ptzControl(3);
                        break;
                    case rigth:
                        ptzControl(4);
                        break;
                    case up:
                        ptzControl(1);
                        break;
                    case left:
                        ptzControl(2);
                        break;
                }
            }
        });

        mZoomView.setClickListener(new ZoomView.OnClickListener() {
            @Override
            public void OnClickDown(int zoomInOut) {
            }

            @Override
            public void OnClickUp(int zoomInOut) {
                // zoomInOut 0 sends command 9; any other value sends 10.
                if (zoomInOut == 0) {
                    //放大
                    ptzControl(9);
                } else {
                    //缩小
                    ptzControl(10);
                }
            }
        });
    }

    private void setRenderCallback() {
        // The native layer calls onRequest when a frame is ready. With RENDERMODE_WHEN_DIRTY this
        // is the only trigger for onDrawFrame, and the null check covers calls after onDestroy
        // clears the view.
        App.getHMJniInterface().setRenderCallback(new HMCallback.RenderCallback() {
            @Override
            public void onRequest() {
                if (mGLSurfaceView != null) {
                    mGLSurfaceView.requestRender();
                }
            }
        });
    }

    private class Renderer implements GLSurfaceView.Renderer {

        /**
         * Belongs to the single Renderer made in initSurface, so only the first draw after the
         * renderer is created is skipped, not the first draw of every surface.
         */
        private boolean isFirstIn = true;

        @Override
        public void onSurfaceChanged(GL10 gl10, int width, int height) {
            // Passes the new surface size to the native renderer so frames fit the view.
            App.getHMJniInterface().gLResize(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl10) {
            //跳过第一帧
            if (isFirstIn) {
                isFirstIn = false;
                return;
            }
            App.getHMJniInterface().gLRender();
        }

        @Override
        public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
            // Native GL setup runs on the GL thread each time a surface is created, balancing
            // gLUninit in surfaceDestroyed.
            App.getHMJniInterface().gLInit();
        }
    }

    private void ptzControl(int commandType) {
        // Uses the current session and channel with the last argument fixed at 8. The call runs on
        // the main thread, and any nonzero code shows the failure toast.
        int code = App.getHMJniInterface().ptzControl(mUserId, mChannelIndex, commandType, 8);
        if (code != 0) {
            showToast(getString(R.string.hm_play_operation_failed));
        }
    }

    private void openVideo() {
        if (mCachedThreadPool == null) {
            mCachedThreadPool = Executors.newCachedThreadPool();
        }
        mCachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Clearing the flag first makes talk, capture, record and quality actions refuse
                // to run while the channel switch is in progress.
                mIsPlaying = false;
                // A handle of 0 means no stream was ever started, so stopVideo is skipped.
                if (mVideoHandle != 0) {
                    App.getHMJniInterface().stopVideo(mVideoHandle);
                }
                // No device has been found yet, so neither login nor playback is tried.
                if (mDeviceId == 0) {
                    return;
                }
                // The previous session is closed before a new loginEx, so each channel switch
                // plays on a fresh session; 0 and -1 have no session to close.
                if (mUserId != 0 && mUserId != -1) {
                    App.getHMJniInterface().logout(mUserId);
                }
                mUserId = App.getHMJniInterface().loginEx(mDeviceId, 7);
                if (mUserId == -1) {
                    send(LOGIN_FAILED);
                    return;
                }
                // Capacity and device info are fetched again for each session; OpenTalk relies on
                // the capacity array filled here.
                mChannelCapacity = App.getHMJniInterface().getChannelCapacity(mUserId);
                App.getHMJniInterface().getDeviceInfo(mUserId);

                HMDefines.OpenVideoParam videoParam = new HMDefines.OpenVideoParam();
                videoParam.channel = mChannelIndex;
                // Playback always opens code stream 2, the value switchHD labels as SD.
                videoParam.codeStream = 2;
                videoParam.videoType = 1;
                HMDefines.OpenVideoRes res = new HMDefines.OpenVideoRes();
                mVideoHandle = App.getHMJniInterface().startVideo(mUserId, videoParam, res);
                if (-1 == mVideoHandle) {
                    send(PLAY_FAILED);
                } else {
                    send(LOGIN_SUCCEED);
                    mIsPlaying = true;
                    // A silent capture saves a frame path as the device thumbnail; if no frame
                    // data comes back, the capture is skipped without notice.
                    autoCapturePicture(false);
                }
            }
        });
    }

    /**
     * Shows the surface again and reconnects the render callback, then restarts the stream through
     * rePlay with the session that is already open.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        mLog.e("onRestart()");
        mGLSurfaceView.setVisibility(View.VISIBLE);
        mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        setRenderCallback();
        mIsPlaying = false;
        mIsTalking = false;
        mIsRecording = false;
        mIsOpenSound = false;
        if (mHandler == null) {
            mHandler = new XHandler(this);
        }
        // Flags were reset above, so rePlay starts from a stopped state.
        rePlay();
    }

    /**
     * Restarts video on mChannelIndex with the existing mUserId, without logout or loginEx, using
     * the shared pool.
     */
    private void rePlay() {
        mProgressBar.setVisibility(View.VISIBLE);
        showDialog(getString(R.string.hm_play_loading));
        mCachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                HMDefines.OpenVideoParam videoParam = new HMDefines.OpenVideoParam();
                videoParam.channel = mChannelIndex;
                videoParam.codeStream = 2;
                videoParam.videoType = 1;
                HMDefines.OpenVideoRes res = new HMDefines.OpenVideoRes();
                mVideoHandle = App.getHMJniInterface().startVideo(mUserId, videoParam, res);
                if (-1 == mVideoHandle) {
                    send(PLAY_FAILED);
                } else {
                    send(LOGIN_SUCCEED);
                    mIsPlaying = true;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each clickable view is routed by its id; unknown ids fall through with no action.
        switch (v.getId()) {
            case R.id.iv_more_hm_cloud:
                cloud();
                break;
            case R.id.rl_hm_play:
                showControlLayout();
                break;
            case R.id.tv_more_hm_mode:
                // The quality picker opens only while a stream is playing.
                if (!mIsPlaying) {
                    return;
                }
                if (mVideoTypePanel == null) {
                    mVideoTypePanel = new VideoTypePanel(getBase());
                    mVideoTypePanel.setOnSelectListener(new VideoTypePanel.OnSelectListener() {
                        @Override
                        public void onSelect(int type) {
                            switchHD(type);
                        }
                    });
                }
                // The panel is placed using the clicked view's screen position and size.
                int[] locations = new int[2];
                v.getLocationOnScreen(locations);
                mVideoTypePanel.showAtLocation(v, locations[0], locations[1], v.getWidth(), v.getHeight());
                break;
            case R.id.tv_more_hm_record:
                // Recording first goes through the storage permission request, which calls
                // localRecord when granted.
                checkPermission();
                break;
            case R.id.iv_more_hm_full_screen:
                switchScreen();
                break;
            case R.id.tv_more_hm_capture:
                capture();
                break;
            case R.id.tv_more_hm_listener:
                sound();
                break;
            case R.id.tv_more_hm_card:
                cardVideo();
                break;
            case R.id.tv_more_hm_local:
                localVideo();
                break;
        }

    }

    /**
     * Message codes that worker threads pass to message through send. They are grouped by feature:
     * login and play, quality, sound, capture, talk and record.
     */
    private final static int LOGIN_FAILED = 0x8001;

    private final static int LOGIN_SUCCEED = 0x8003;
    private final static int OPERATION_FAILED = 0x8002;
    private final static int PLAY_FAILED = 0x8004;

    private static final int NOT_SUPPORT_TYPE = 0x8010;
    private static final int SWITCH_SD_SUCCEED = 0x8011;
    private static final int SWITCH_HD_SUCCEED = 0x8012;
    private static final int SWITCH_SSD_SUCCEED = 0x8013;

    private static final int CLOSE_SOUND_SUCCEED = 0x8020;
    private static final int OPEN_SOUND_SUCCEED = 0x8021;
    private static final int REOPEN_SOUND = 0x8022;

    private static final int CAPTURE_NOTICE = 0x8030;

    private static final int CLOSE_TALK_SUCCEED = 0x8040;
    private static final int OPEN_TALK_SUCCEED = 0x8041;

    private static final int SAVE_RECORD_SUCCEED = 0x8050;
    private static final int START_RECORD_FAILED = 0x8051;
    private static final int START_RECORD_SUCCEED = 0x8052;


    /**
     * Runs on the main thread via XHandler and applies each result to views and flags. Every code
     * ends in hideDialog, so any result closes the loading dialog.
     */
    private void message(Message msg) {
        switch (msg.what) {
            case LOGIN_FAILED:
                mProgressBar.setVisibility(View.INVISIBLE);
                showToast(getString(R.string.hm_play_login_failed));
                break;
            case OPERATION_FAILED:
                showToast(getString(R.string.hm_play_operation_failed));
                break;
            case LOGIN_SUCCEED:
                mProgressBar.setVisibility(View.INVISIBLE);
                break;
            case PLAY_FAILED:
                mProgressBar.setVisibility(View.INVISIBLE);
                showToast(getString(R.string.hm_play_play_failed));
                break;

            // Sent one second after talk stops, so listening resumes from the main thread.
            case REOPEN_SOUND:
                startAudio();
                break;
            case OPEN_SOUND_SUCCEED:
                mIsOpenSound = true;
                showToast(getString(R.string.hm_play_listen_open));
                mListenerTV.setText(getString(R.string.hm_play_listening));
                break;
            case CLOSE_SOUND_SUCCEED:
                mIsOpenSound = false;
                showToast(getString(R.string.hm_play_listen_close));
                mListenerTV.setText(getString(R.string.hm_play_listen));
                break;
            case OPEN_TALK_SUCCEED:
                mTalkTV.setText(getString(R.string.hm_play_talking));
                showToast(getString(R.string.hm_play_talking));
                mIsTalking = true;
                break;
            case CLOSE_TALK_SUCCEED:
                mTalkTV.setText(getString(R.string.hm_play_talk_press));
                mIsTalking = false;
                break;

            case SWITCH_SD_SUCCEED:
                mModeTV.setText(getString(R.string.hm_play_sd));
                break;
            case SWITCH_HD_SUCCEED:
                mModeTV.setText(getString(R.string.hm_play_hd));
                break;
            case SWITCH_SSD_SUCCEED:
                mModeTV.setText(getString(R.string.hm_play_ssd));
                break;

            case NOT_SUPPORT_TYPE:
                showToast(getString(R.string.hm_play_not_support_type));
                break;
            case CAPTURE_NOTICE:
                showToast(getString(R.string.hm_play_image_save));
                break;
            // Clears the recording flag, animation and timer, then shows the folder the recording
            // was saved under.
            case SAVE_RECORD_SUCCEED:
                mIsRecording = false;
                showRecordAnim(false);
                startRecordTime(false);
                mRecordTV.setText(getString(R.string.hm_play_record));
                showLongToast(getString(R.string.hm_play_image_save_path) + RECORD_PATH + "/" + mDeviceSn);
                break;
            case START_RECORD_SUCCEED:
                mRecordTV.setText(getString(R.string.hm_play_recording));
                showRecordAnim(true);
                startRecordTime(true);
                mIsRecording = true;
                showToast(getString(R.string.hm_play_record_start));
                break;
            // Resets the record button and indicators when startLocalRecord returned -1.
            case START_RECORD_FAILED:
                mRecordTV.setText(getString(R.string.hm_play_record));
                showToast(getString(R.string.hm_play_operation_failed));
                mIsRecording = false;
                showRecordAnim(false);
                startRecordTime(false);
                break;
        }
        hideDialog();
    }

    /**
     * Queues an empty message with the code. Worker threads use this to hand results to message;
     * the handler is created on demand when null.
     */
    private void send(int type) {
        if (mHandler == null) {
            mHandler = new XHandler(this);
        }
        mHandler.sendEmptyMessage(type);
    }

    /**
     * 显示或隐藏操作面板
     */
    private void showControlLayout() {
        // INVISIBLE rather than GONE keeps the menu's space in the layout while it is hidden.
        if (mLinearLayout.getVisibility() == View.VISIBLE) {
            mLinearLayout.setVisibility(View.INVISIBLE);
        } else {
            mLinearLayout.setVisibility(View.VISIBLE);
        }
    }


    private void checkPermission() {
        // A new manager is made on each click and kept, so the permission result is passed to the
        // manager that asked.
        mPermissionManager = new PermissionManager(this);
        mPermissionManager.addPermission(new Permission() {
            @Override
            public void onApplyResult(boolean isGranted) {
                if (isGranted) {
                    localRecord();
                } else {
                    showToast(getString(R.string.hm_play_no_save_permission_to_record));
                }
            }

            @Override
            public String getPermission() {
                // Recording writes to external storage, so write permission is requested.
                return Manifest.permission.WRITE_EXTERNAL_STORAGE;
            }
        }).apply(getBase());
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results arrive here from the system and are passed on; without this step onApplyResult
        // would never run.
        if (mPermissionManager != null) {
            mPermissionManager.onPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 判断是否只有存储卡的权限
     * 录像并保存
     */
    private void localRecord() {
        // Both starting and stopping need an active stream.
        if (!mIsPlaying) {
            showToast(getString(R.string.hm_play_no_play_record_failed));
            return;
        }
        // Permission is checked again here because localRecord can only run once the request has
        // succeeded.
        if (PermissionManager.checkPermission(getBase(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mCachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // The same action toggles: while recording it stops with the stored handle and
                    // reports success without checking the stop result.
                    if (mIsRecording) {
                        App.getHMJniInterface().stopLocalRecord(mRecordHandle);
                        send(SAVE_RECORD_SUCCEED);
                    } else {
                        try {
                            if (null == RECORD_PATH) {
                                // The root is built once as external storage + "/" + package name
                                // + "/hm/record" and reused for later recordings.
                                RECORD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
                                        + "/" + getBase().getPackageName() + "/hm" + "/" + "record";
                            }
                            // Recordings go under one subfolder per device serial, created when
                            // missing.
                            File file = new File(RECORD_PATH + "/" + mDeviceSn);
                            if (!file.exists()) {
                                file.mkdirs();
                                mLog.e("文件夹创建成功1？  " + file.exists());
                            }
                            mLog.e("文件夹创建成功2？  " + file.exists());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The file name is the current time in milliseconds plus ".hmv", so each
                        // recording gets its own file in the device folder.
                        String path = RECORD_PATH + "/" + mDeviceSn + "/" + System.currentTimeMillis() + ".hmv";
                        mRecordHandle = App.getHMJniInterface().startLocalRecord(mUserId, path);
                        mLog.e("path = " + path);
                        mLog.e("mRecordHandle = " + mRecordHandle);

                        // -1 from startLocalRecord reports failure; any other handle is kept and
                        // shown as a started recording.
                        if (-1 == mRecordHandle) {
                            send(START_RECORD_FAILED);
                        } else {
                            send(START_RECORD_SUCCEED);
                        }
                    }
                }
            });
        } else {
            showToast(getString(R.string.hm_play_no_save_permission_to_record));
        }
    }


    /**
     * 展示或隐藏录制动画
     *
     * @param isShow
     */
    private void showRecordAnim(boolean isShow) {
        // Requires the AnimationDrawable background set in init; starting and stopping the
        // animation follows the visibility change.
        AnimationDrawable animationDrawable = (AnimationDrawable) (mRecordingIV.getBackground());
        if (isShow) {
            mRecordingIV.setVisibility(View.VISIBLE);
            animationDrawable.start();
        } else {
            mRecordingIV.setVisibility(View.GONE);
            animationDrawable.stop();
        }
    }

    /**
     * Rxjava 计时器
     * 开始计时
     * 停止计时
     *
     * @param isChecked
     */
    private void startRecordTime(boolean isChecked) {
        // Starting clears the old text and runs RxTimerUtils.interval with a callback that passes
        // each tick count to showTime; stopping hides the text and cancels the timer.
        if (isChecked) {
            mRecordingTimeTV.setText(null);
            mRecordingTimeTV.setVisibility(View.VISIBLE);
            RxTimerUtils.interval(1, new RxTimerUtils.IRxNext() {

                @Override
                public void doNext(long number) {
                    showTime(number);
                }
            });
        } else {
            mRecordingTimeTV.setVisibility(View.GONE);
            RxTimerUtils.cancel();
        }
    }

    /**
     * 展示时间的格式
     */
    private void showTime(Long l) {
        // The count is read as seconds: 3725 gives hour 1, minute 2 and second 5, shown as
        // "01：02：05". Hours are not wrapped, so they can grow past two digits.
        int minute = (int) (l / 60 % 60);
        int second = (int) (l % 60);
        int hour = (int) (l / 3600);
        String sMin = minute + "";
        String sSec = second + "";
        String sHou = hour + "";
        if (minute < 10) {
            sMin = "0" + minute;
        }
        if (second < 10) {
            sSec = "0" + second;
        }
        if (hour < 10) {
            sHou = "0" + hour;
        }
        // The separators are full-width colons.
        mRecordingTimeTV.setText(sHou + "：" + sMin + "：" + sSec);
    }


    /**
     * 按选择的码流类型切换高清、标清、超清
     *
     * @param type
     */
    private void switchHD(final int type) {
        // Quality changes need a stream already running.
        if (!mIsPlaying) {
            showToast(getString(R.string.hm_play_no_play_switch_failed));
            return;
        }

        showDialog(getString(R.string.hm_play_switching));
        mCachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The current stream is stopped and a new one started on the same session and
                // channel with the chosen code stream.
                App.getHMJniInterface().stopVideo(mVideoHandle);
                final HMDefines.OpenVideoParam videoParam = new HMDefines.OpenVideoParam();
                videoParam.channel = mChannelIndex;
                videoParam.codeStream = type;
                videoParam.videoType = 1;
                HMDefines.OpenVideoRes res = new HMDefines.OpenVideoRes();
                mVideoHandle = App.getHMJniInterface().startVideo(mUserId, videoParam, res);
                // A handle of 0 or -1 is treated as a code stream the device does not support.
                if (mVideoHandle == 0 || -1 == mVideoHandle) {
                    send(NOT_SUPPORT_TYPE);
                } else {
                    // The label follows the type: 2 shows SD, 1 HD and 0 SSD. Any other type sends
                    // no message.
                    switch (type) {
                        case 2:
                            send(SWITCH_SD_SUCCEED);
                            break;
                        case 1:
                            send(SWITCH_HD_SUCCEED);
                            break;
                        case 0:
                            send(SWITCH_SSD_SUCCEED);
                            break;
                    }
                }
            }
        });
    }


    /**
     * 显示或隐藏云台
     */
    private void cloud() {
        // The PTZ panel toggles between VISIBLE and GONE, and only while playing.
        if (mIsPlaying) {
            if (View.GONE == mCloudLayout.getVisibility()) {
                mCloudLayout.setVisibility(View.VISIBLE);
            } else {
                mCloudLayout.setVisibility(View.GONE);
            }
        } else {
            showToast(getString(R.string.hm_play_no_play_cloud_failed));
        }
    }


    /**
     * 判断音频编码类型
     * 开启对讲
     */
    private void OpenTalk() {
        // Listening is stopped before talk opens; stopTalk later asks for it to start again.
        showDialog();
        if (mIsOpenSound) {
            stopAudio();
        }
        mCachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Talk settings come from the first capacity entry, whatever the selected channel.
                // An empty array sends OPERATION_FAILED without a start call.
                if (mChannelCapacity.length > 0) {
                    HMDefines.OpenTalkParam openTalkParam = new HMDefines.OpenTalkParam();
                    openTalkParam.channel = mChannelIndex;
                    openTalkParam.audioEncode = mChannelCapacity[0].audioCodeType;
                    openTalkParam.sample = mChannelCapacity[0].audioSample;
                    openTalkParam.audioChannel = mChannelCapacity[0].audioChannel;
                    mTalkHandle = App.getHMJniInterface().startTalk(mUserId, openTalkParam);
                    // A handle other than -1 marks talk open; message then sets mIsTalking and the
                    // button label.
                    if (-1 != mTalkHandle) {
                        send(OPEN_TALK_SUCCEED);
                    } else {
                        send(OPERATION_FAILED);
                    }
                } else {
                    send(OPERATION_FAILED);
                }
            }
        });
    }

    /**
     * A stop state of 0 resets the talk button. When openSound is true, REOPEN_SOUND follows one
     * second later; a failed stop sends nothing.
     */
    private void stopTalk(final boolean openSound) {
        mCachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                int state = App.getHMJniInterface().stopTalk(mTalkHandle);
                if (state == 0) {
                    send(CLOSE_TALK_SUCCEED);
                    if (openSound) {
                        // mHandler belongs to the main thread, so the delayed Runnable runs there
                        // after 1000 ms, and onDestroy's removeCallbacksAndMessages cancels it if
                        // it is still pending.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                send(REOPEN_SOUND);
                            }
                        }, 1000);
                    }
                }
            }
        });
    }


    /**
     * 播放声音并开启监听
     */
    private void sound() {
        // The same button toggles listening. The dialog opened here is closed on the not-playing
        // path or by the message the audio call sends.
        showDialog();
        if (!mIsPlaying) {
            hideDialog();
            showToast(getString(R.string.hm_play_no_play_listen_failed));
            return;
        }
        if (mIsOpenSound) {
            stopAudio();
        } else {
            startAudio();
        }
    }

    private void startAudio() {
        showDialog();
        mCachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                HMDefines.OpenAudioParam openAudioParam = new HMDefines.OpenAudioParam();
                openAudioParam.channel = mChannelIndex;
                HMDefines.OpenAudioRes openAudioRes = new HMDefines.OpenAudioRes();
                // A handle other than -1 marks listening open; message sets mIsOpenSound and
                // changes the label.
                mAudioHandle = App.getHMJniInterface().startAudio(mUserId, openAudioParam, openAudioRes);
                if (-1 != mAudioHandle) {
                    send(OPEN_SOUND_SUCCEED);
                } else {
                    send(OPERATION_FAILED);
                }
            }
        });
    }

    private void stopAudio() {
        mCachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Stopping uses the last audio handle; a state of 0 means closed, and any other
                // value shows the failure toast.
                int state = App.getHMJniInterface().stopAudio(mAudioHandle);
                if (state == 0) {
                    send(CLOSE_SOUND_SUCCEED);
                } else {
                    send(OPERATION_FAILED);
                }
            }
        });
    }

    /**
     * 横竖屏切换
     */
    private void switchScreen() {
        // Leaving full screen clears FLAG_FULLSCREEN, forces portrait and restores the 16:9 player
        // size worked out as in init.
        if (isFullScreen) {
            WindowManager.LayoutParams attrs = getBase().getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getBase().getWindow().setAttributes(attrs);
            getBase().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            /*设置播放器的尺寸*/
            int w, h;
            w = DpiUtils.getWidth();
            h = DpiUtils.getWidth() / 16 * 9;
            mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(w, h));
            isFullScreen = false;
            mFullscreenIV.setImageResource(R.mipmap.icon_lc_fullscreen);
        } else {
            WindowManager.LayoutParams attrs = getBase().getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getBase().getWindow().setAttributes(attrs);
            getBase().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            /*设置播放器的尺寸*/
            int h;
            // Entering full screen forces landscape and sets the player width from
            // DpiUtils.getHeight() and its height from getWidth(), swapping the two values for the
            // rotated screen.
            h = DpiUtils.getHeight();
            mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(h, DpiUtils.getWidth()));
            isFullScreen = true;
            mFullscreenIV.setImageResource(R.mipmap.icon_lc_smallscreen);
        }

    }

    /**
     * 抓拍图片并保存
     */
    private void capture() {
        // true marks a user capture, which turns on the progress dialog and the saved toast.
        autoCapturePicture(true);
    }

    /**
     * Silent captures from openVideo (isButton false) show no toast when nothing plays; button
     * captures show one.
     */
    private void autoCapturePicture(final boolean isButton) {
        if (!mIsPlaying) {
            if (isButton) {
                showToast(getString(R.string.hm_play_no_play_capture_failed));
            }
            return;
        }
        // Checks read storage permission but does not request it; without it only a toast appears.
        if (PermissionManager.checkPermission(getBase(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if (isButton) {
                showDialog(getString(R.string.hm_play_capturing));
            }
            mCachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // The file name is the current time in milliseconds plus ".jpeg" under the
                    // app's image storage path.
                    String path = ImageUtils.getStorgePath(getBase().getPackageName())
                            + System.currentTimeMillis() + ".jpeg";
                    byte[] buff = App.getHMJniInterface().localCapture(mUserId);
                    if (buff == null) {
                        // No frame data or an undecodable buffer ends the capture without writing
                        // a file or sending a message.
                        return;
                    }
                    Bitmap b = BitmapFactory.decodeByteArray(buff, 0, buff.length);
                    if (b == null) {
                        return;
                    }
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(path);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return;
                    }
                    // The decoded frame is written through Bitmap.compress, then the stream is
                    // flushed and closed and the bitmap recycled.
                    b.compress(Bitmap.CompressFormat.PNG, 80, out);
                    try {
                        out.flush();
                        out.close();
                        b.recycle();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (isButton) {
                        send(CAPTURE_NOTICE);
                    }
                    // The saved path is stored under the tid plus "thumbnail", so each capture,
                    // including the silent one at play start, replaces the device's thumbnail
                    // path.
                    FileUtils.savePref(mThing.getTid() + "thumbnail", path);
                }
            });
        } else {
            showToast(getString(R.string.hm_play_no_save_permission_to_capture));
        }
    }

    /**
     * 存储卡录像
     */
    private void cardVideo() {
        // Opens the storage card recording list for the current device, channel and serial.
        getBase().switchFragment(HMCardVideoListFragment.newInstance(mDeviceId, mChannelIndex, mDeviceSn), true);
    }


    private void localVideo() {
        // Opens the list of local recordings saved under this device serial.
        getBase().switchFragment(HMLocalVideoListFragment.newInstance(mDeviceSn), true);
    }

    @Override
    public boolean onBackPressed() {
        // In full screen, back only leaves full screen and consumes the event.
        if (isFullScreen) {
            switchScreen();
            return true;
        }
        return super.onBackPressed();
    }


    @Override
    public void onSwitch() {
        super.onSwitch();
        mLog.e("onSwitch()");
        // Flags and handles are copied before the fields are reset, so the background thread stops
        // exactly the streams that were active when the switch happened.
        final boolean talking = mIsTalking, recording = mIsRecording, openSound = mIsOpenSound, playing = mIsPlaying;
        final int talkHandle = mTalkHandle, recordHandle = mRecordHandle, audioHandle = mAudioHandle,
                videoHandle = mVideoHandle;
        mListenerTV.setText(getString(R.string.hm_play_listen));
        mRecordTV.setText(getString(R.string.hm_play_record));
        mIsRecording = false;
        showRecordAnim(false);
        startRecordTime(false);
        // The surface is hidden while another fragment is shown; onRestart makes it visible again.
        mGLSurfaceView.setVisibility(View.INVISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                releasePlay(talking, talkHandle, recording, recordHandle, openSound, audioHandle, playing, videoHandle);
            }
        }).start();
    }


    /**
     * 停止所有功能
     */
    private void releasePlay() {
        // Reads the current fields at call time; release uses this from its own thread.
        releasePlay(mIsTalking, mTalkHandle, mIsRecording, mRecordHandle, mIsOpenSound, mAudioHandle,
                mIsPlaying, mVideoHandle);
    }

    /**
     * Stops the streams marked by the given flags, using the given handles.
     */
    private void releasePlay(boolean talking, int talkHandle, boolean recording, int recordHandle,
                             boolean openSound, int audioHandle, boolean playing, int videoHandle) {
        // Talk, recording, audio and video are stopped in that order, each only when its flag says
        // it was active.
        if (talking) {
            App.getHMJniInterface().stopTalk(talkHandle);
        }
        if (recording) {
            App.getHMJniInterface().stopLocalRecord(recordHandle);
        }
        if (openSound) {
            App.getHMJniInterface().stopAudio(audioHandle);
        }
        if (playing) {
            App.getHMJniInterface().stopVideo(videoHandle);
        }
    }

    /**
     * Stops all active streams on a new thread, then logs out of the device session when one
     * exists.
     */
    private void release() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                releasePlay();

                if (mUserId != 0) {
                    App.getHMJniInterface().logout(mUserId);
                }
                Logger.d("HMPlayFragment", "The resource of hm is release completion");
            }
        }).start();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Same snapshot as onSwitch, so the release thread stops what was active at pause time
        // even after onResume resets the flags.
        final boolean talking = mIsTalking, recording = mIsRecording, openSound = mIsOpenSound, playing = mIsPlaying;
        final int talkHandle = mTalkHandle, recordHandle = mRecordHandle, audioHandle = mAudioHandle,
                videoHandle = mVideoHandle;
        mRecordTV.setText(getString(R.string.hm_play_record));
        mIsRecording = false;
        showRecordAnim(false);
        startRecordTime(false);
        // Pauses the GL thread; onResume resumes it.
        mGLSurfaceView.onPause();
        new Thread(new Runnable() {
            @Override
            public void run() {
                releasePlay(talking, talkHandle, recording, recordHandle, openSound, audioHandle, playing, videoHandle);
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // release starts its own thread and reads the fields, so it runs before the surface,
        // handler and pool are cleared below.
        release();
        if (null != mRelativeLayout) {
            mRelativeLayout.setOnClickListener(null);
        }
        if (null != mModeTV) {
            mModeTV.setOnClickListener(null);
            mModeTV.setOnTouchListener(null);
        }
        if (null != mCloudIV) {
            mCloudIV.setOnClickListener(null);
            mCloudIV.setOnTouchListener(null);
        }
        if (null != mRecordTV) {
            mRecordTV.setOnClickListener(null);
            mRecordTV.setOnTouchListener(null);
        }
        if (null != mFullscreenIV) {
            mFullscreenIV.setOnClickListener(null);
            mFullscreenIV.setOnTouchListener(null);
        }
        if (null != mCaptureTV) {
            mCaptureTV.setOnClickListener(null);
            mCaptureTV.setOnTouchListener(null);
        }
        if (null != mTalkTV) {
            mTalkTV.setTouchListener(null);
            mTalkTV.setOnTouchListener(null);
        }
        if (null != mListenerTV) {
            mListenerTV.setOnClickListener(null);
            mListenerTV.setOnTouchListener(null);
        }
        if (null != mCardTV) {
            mCardTV.setOnClickListener(null);
            mCardTV.setOnTouchListener(null);
        }
        if (null != mLocalTV) {
            mLocalTV.setOnClickListener(null);
            mLocalTV.setOnTouchListener(null);
        }
        if (null != mGLSurfaceView) {
            // Clearing the field makes the render callback's null check skip later native render
            // requests.
            mGLSurfaceView.destroyDrawingCache();
            mGLSurfaceView = null;
        }
        if (mHandler != null) {
            // Drops pending results and the delayed REOPEN_SOUND so nothing reaches message after
            // destruction.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (mCachedThreadPool != null) {
            // shutdownNow interrupts running tasks and discards queued ones.
            mCachedThreadPool.shutdownNow();
            mCachedThreadPool = null;
        }
    }


    @Override
    public boolean onTouch(final View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        // On press the view shrinks to 0.94 and back over 100 ms. Returning false lets the click
        // and other touch handling still run.
        if (action == MotionEvent.ACTION_DOWN) {
            PropertyValuesHolder scaleX =
                    PropertyValuesHolder.ofFloat("scaleX", 1f, 0.94f, 1f);
            PropertyValuesHolder scaleY =
                    PropertyValuesHolder.ofFloat("scaleY", 1f, 0.94f, 1f);
            ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY).setDuration(100).start();
        }
        return false;
    }

    /**
     * Holds the fragment weakly, so messages are dropped once it has been collected. The
     * no-argument Handler constructor binds it to the looper of the thread that creates it.
     */
    private class XHandler extends Handler {
        private WeakReference<HMPlayFragment> fragment;

        private XHandler(HMPlayFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragment.get() != null) {
                fragment.get().message(msg);
            }
        }
    }

    /**
     * 设置间隔
     */
    private class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Gap in pixels, converted from dp by DpiUtils.dipTopx.
         */
        int mSpace;

        public SpaceItemDecoration(int space) {
            mSpace = DpiUtils.dipTopx(space);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Every item gets left, top and bottom gaps; all but the last also get a right gap, so
            // the row does not end with extra space.
            int childCount = mAdapter.getItemCount();
            int itemPosition = parent.getChildAdapterPosition(view);
            outRect.left = mSpace;
            outRect.top = mSpace;
            outRect.bottom = mSpace;
            if (itemPosition != childCount - 1) {
                outRect.right = mSpace;
            } else {
                outRect.right = 0;
            }
        }
    }


}
