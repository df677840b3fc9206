/*
 * Plays live video from a device channel through the network SDK and the play SDK, and adds PTZ
 * control, two-way talk, listening, snapshots and a full-screen toggle. init fills the channel
 * strip and the menu grid. startPlay is called from onResume, from a channel click and from a
 * quality change; it tears down the previous session with stopPlay, then logs in on a pooled
 * worker thread, opens a real-play stream and pipes its data into a play port. Worker threads do
 * not touch views; they post integer codes through send to mHandler, which updates the progress
 * bar, toasts, menu titles and the mIsPlaying and mIsTalk flags. mCurrentChannel holds the active
 * session, and the PTZ, talk, listen, capture and teardown code all read it; onPause and onSwitch
 * shut down the pool and release the session.
 */
package com.welnonor.secom.device;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.company.NetSDK.CB_fDisConnect;
import com.company.NetSDK.CB_fHaveReConnect;
import com.company.NetSDK.CB_fRealDataCallBackEx;
import com.company.NetSDK.CB_pfAudioDataCallBack;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_DEVICEINFO;
import com.company.NetSDK.NET_PARAM;
import com.company.NetSDK.NET_SPEAK_PARAM;
import com.company.NetSDK.NET_TALK_TRANSFER_PARAM;
import com.company.NetSDK.SDKDEV_TALKDECODE_INFO;
import com.company.PlaySDK.IPlaySDK;
import com.company.PlaySDK.IPlaySDKCallBack;
import com.welnonor.secom.R;
import com.welnonor.secom.entity.Channel;
import com.welnonor.secom.entity.Direction;
import com.welnonor.secom.entity.PlayMenu;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.recycler.ViewHolder;
import com.welnonor.secom.frame.recycler.XAdapter;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.service.entity.things.Things;
import com.welnonor.secom.frame.ui.DirectionView;
import com.welnonor.secom.frame.ui.ZoomView;
import com.welnonor.secom.frame.usage.UsageManager;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.welnonor.secom.utils.ColorUtils;
import com.welnonor.secom.utils.DpiUtils;
import com.welnonor.secom.utils.FileUtils;
import com.welnonor.secom.utils.ImageUtils;
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.permission.Permission;
import com.lyx.frame.permission.PermissionManager;
import com.mm.android.dhproxy.client.DHProxyClient;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlayFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Argument keys for the things id and the starting channel position, written by newInstance
     * and read back in onCreate.
     */
    public static final String TID = "tid";
    public static final String INDEX = "index";

    private String mTid;
    private Things mThings;
    private Channel mCurrentChannel;
    /**
     * Capability value passed to LoginEx. startPlay sets it to 19 once a P2P tunnel port is
     * obtained, and nothing here sets it back to 20, so later logins from this fragment keep 19.
     */
    private int nSpecCap = 20; // special capability
    private int mMode = 3;// 2-HD, 3-fluent
    /**
     * mIsTalk and mIsListen exclude each other: talk() refuses while listening, sound() refuses
     * while talking, and startPlay clears both.
     */
    private boolean mIsTalk = false;// is talking
    private boolean mIsListen = false;// is listener
    /**
     * Set when startPlay begins and cleared only when mHandler receives code 0 or 100; channel
     * clicks are refused while it is true.
     */
    private boolean mIsPlaying;
    /**
     * Handle returned by StartTalkEx. The talk data callback compares against it to drop data from
     * other sessions, and it goes back to 0 only when StopTalkEx succeeds.
     */
    private long mTalkHandle; // Audio talk handle
    /**
     * Limits the connect-type fallback in mHandler's code 100 branch to one switch per fragment
     * instance.
     */
    private boolean mSwitchNetwork;
    private String mChannelTypeName;
    /**
     * Cleared after the first successful automatic snapshot, after which autoCapturePicture stops
     * capturing.
     */
    private boolean mIsFirstVisit = true;// is first view video
    /**
     * Built lazily on the first talk request (8000 Hz, 16-bit, encode type 2) and reused for later
     * talks.
     */
    private SDKDEV_TALKDECODE_INFO mTalkInfo;
    /**
     * Created on the first P2P lookup and reused by later lookups.
     */
    private DHProxyClient mP2pClient;

    /**
     * Channel index of the channel being started; it feeds the channel label and the "*.ch"
     * pattern passed to the playback fragment.
     */
    private int mChannelID;
    private long mLoginID;
    /**
     * Position in mXAdapter of the channel to play on resume or restart; it comes from the
     * arguments and is updated by a channel click.
     */
    private int mChannelPosition;

    @Id(id = R.id.rv_play_channel)
    private RecyclerView mRecyclerView;
    @Id(id = R.id.tb_play)
    private BaseToolBar mToolbar;
    @Id(id = R.id.sv_play, onClick = true)
    private SurfaceView mSurfaceView;
    @Id(id = R.id.rl_player)
    private RelativeLayout mRelativeLayout;
    @Id(id = R.id.zv_play)
    private ZoomView mZoomView;
    @Id(id = R.id.dv_play)
    private DirectionView mDirectionView;
    @Id(id = R.id.gv_play_menu)
    private GridView mGridView;
    @Id(id = R.id.iv_play_cloud, onClick = true, onTouch = true)
    private ImageView mCloudIV;
    @Id(id = R.id.ll_play_cloud)
    private LinearLayout mCloudLayout;
    @Id(id = R.id.iv_play_full, onClick = true, onTouch = true)
    private ImageView mFullScreenIV;
    @Id(id = R.id.iv_play_mode, onClick = true, onTouch = true)
    private ImageView mModeIV;
    @Id(id = R.id.tv_play_channel, onClick = true, onTouch = true)
    private TextView mChannelTV;
    @Id(id = R.id.pb_play_bar)
    private ProgressBar mProgressBar;
    @Id(id = R.id.ll_play_control_layout)
    private LinearLayout mLinearLayout;

    private XAdapter<Channel> mXAdapter;
    private CommonAdapter<PlayMenu> mMenuAdapter;
    /**
     * Read by switchScreen to choose a direction and by onBackPressed to decide whether back only
     * leaves full screen.
     */
    private boolean isFullScreen = false;
    /**
     * Created in onResume or onRestart and shut down and nulled in onPause and onSwitch. startPlay
     * and setTalk queue nothing while it is null, so no work starts while the fragment is paused.
     */
    private ExecutorService mCachedThreadPool;
    private PermissionManager permissionManager;

    /**
     * Packs the things id and the channel position into the fragment arguments, so they are
     * available again in onCreate.
     */
    public static PlayFragment newInstance(String tid, int position) {
        PlayFragment fragment = new PlayFragment();
        Bundle args = new Bundle();
        args.putString(TID, tid);
        args.putInt(INDEX, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mTid stays null, so init finds no things record and returns early.
        if (getArguments() != null) {
            mTid = getArguments().getString(TID);
            mChannelPosition = getArguments().getInt(INDEX);
        }
        // Picks the channel label prefix: the localized resource when the preference is false,
        // otherwise "ch". With "ch" and channel index 3 the label reads "ch3".
        if (!FileUtils.getBooleanPref("channel_type"))
            mChannelTypeName = getString(R.string.device_play_channel);
        else
            mChannelTypeName = "ch";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init runs here, after the layout exists, because it sets layout params, listeners and
        // adapters on views from that layout.
        init();
        UsageManager.getInstance().pageUsage(207);
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }

    /**
     * Looks up the things record by mTid. When none is found it returns before any listener or
     * adapter is set up, leaving mXAdapter and mMenuAdapter null; onResume checks mXAdapter for
     * null for this reason.
     */
    private void init() {
        Things things = ThingsAgent.getInstance().getThingsManager().getThings(mTid);
        mThings = things;
        if (mThings == null) {
            return;
        }

        if (!TextUtils.isEmpty(mThings.getName())) {
            setTitle(mThings.getName());
        } else {
            setTitle(mTid);
        }

        setOnListener();
        setAdapter();

        // The menu entries are always loaded, but channels only when the video ability is granted;
        // with an empty channel list onResume starts no playback.
        mMenuAdapter.addAll(PlayMenu.getDHPlayMenuList());
        if (getUserArguments().getAble().ableVideo) {
            mXAdapter.addAll(mThings.getDHChannelList());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // initNetSdk runs on every start, so SDK init and the disconnect and reconnect callbacks
        // are registered again each time the fragment starts.
        initNetSdk();
        checkFilePermission();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh pool is needed because onPause shuts the previous one down and nulls it, and
        // startPlay does nothing on a worker while the pool is null.
        if (null == mCachedThreadPool) {
            mCachedThreadPool = Executors.newCachedThreadPool();
        }
        if (null != mXAdapter && mXAdapter.getItemCount() > 0) {
            // startPlay sets mChannelID before it returns, so the label set next names the
            // requested channel even though login is still running on the worker.
            startPlay(mXAdapter.getItem(mChannelPosition));
            mChannelTV.setText(mChannelTypeName + mChannelID);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // onSwitch makes the surface invisible, so it is shown again here before playback
        // restarts.
        if (mSurfaceView != null) {
            mSurfaceView.setVisibility(View.VISIBLE);
        }
        if (null == mCachedThreadPool) {
            mCachedThreadPool = Executors.newCachedThreadPool();
        }
        if (mXAdapter.getItemCount() > 0) {
            startPlay(mXAdapter.getItem(mChannelPosition));
            mChannelTV.setText(mChannelTypeName + mChannelID);
        }

    }

    private void initNetSdk() {
        // init SDK
        INetSDK.Init(new DeviceDisConnect());
        // Sets the connect timing (10000 and 6) and network parameters (10000 ms wait, 30000 ms
        // record search) before any login that startPlay makes.
        INetSDK.SetConnectTime(10000, 6);
        INetSDK.SetAutoReconnect(new DeviceReConnect());
        NET_PARAM p = new NET_PARAM();
        p.nWaittime = 10000;
        p.nSearchRecordTime = 30 * 1000;
        INetSDK.SetNetworkParam(p);
    }

    private void setOnListener() {
        // Sizes the player to 16:9 of the screen width using integer division: a width of 1080
        // gives 1080 / 16 = 67, times 9 = 603 pixels.
        mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DpiUtils.getWidth() / 16 * 9));
        // Binds the current channel's play port to the surface again whenever the surface is
        // created or resized, for example after switchScreen rotates the screen; before the first
        // session exists nothing is bound.
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (null != mCurrentChannel) {
                    IPlaySDK.InitSurface(mCurrentChannel.getFreePort(), mSurfaceView);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (null != mCurrentChannel) {
                    IPlaySDK.InitSurface(mCurrentChannel.getFreePort(), mSurfaceView);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dispatches on the PlayMenu id, not on the grid position: 1 captures, 2 talks, 3
                // listens and 5 opens history playback. Any other id is ignored.
                switch (mMenuAdapter.getItem(position).getId()) {
                    case 1: // screenshot, save
                        capturePicture();
                        break;

                    case 2: // talk
                        talk();
                        break;
                    case 3: // listener
                        sound();
                        break;
                    case 5: // record, history playback
                        // Opens VideoFragment for this things id with the pattern "*.ch" plus
                        // mChannelID, for example "*.ch2".
                        getBase().switchFragment(VideoFragment.newInstance(mTid,"*.ch" + mChannelID,""),true);
                        break;
                }
            }
        });

        // Pressing a direction starts a PTZ command with stopTag false, and releasing sends the
        // same command with stopTag true. Up, down, left and right map to commands 0 to 3.
        mDirectionView.setOnDirectionListener(new DirectionView.OnDirectionListener() {
            @Override
            public void OnDirectionChangeDown(Direction mDirection) {
                switch (mDirection) {
                    case up:
                        playDirectionControl(0, false);
                        break;
                    case down:
                        playDirectionControl(1, false);
                        break;
                    case left:
                        playDirectionControl(2, false);
                        break;
                    case rigth:
                        playDirectionControl(3, false);
                        break;
                }
            }

            @Override
            public void OnDirectionChangeUp(Direction mDirection) {
                switch (mDirection) {
                    case up:
                        playDirectionControl(0, true);
                        break;
                    case down:
                        playDirectionControl(1, true);
                        break;
                    case left:
                        playDirectionControl(2, true);
                        break;
                    case rigth:
                        playDirectionControl(3, true);
                        break;
                }
            }
        });

        // Same press and release pattern as the direction pad: click 0 sends command 4 and any
        // other click sends command 5.
        mZoomView.setClickListener(new ZoomView.OnClickListener() {
            @Override
            public void OnClickDown(int click) {
                if (0 == click)
                    playDirectionControl(4, false);
                else
                    playDirectionControl(5, false);
            }

            @Override
            public void OnClickUp(int click) {
                if (0 == click)
                    playDirectionControl(4, true);
                else
                    playDirectionControl(5, true);
            }
        });
    }

    private void setAdapter() {
        // Each channel cell shows the label prefix followed by the channel's index.
        mXAdapter = new XAdapter<Channel>(getBase(), new ArrayList<Channel>(), R.layout.item_hm_play_channel) {
            @Override
            public void convert(ViewHolder holder, Channel channel) {
                TextView channelTV = (TextView) holder.getView(R.id.tv_item_hm_play_channel_name);
                channelTV.setText(ColorUtils.shadeColorText(getBase(), mChannelTypeName + channel.getChannelIndex()));
            }
        };
        mRecyclerView.setAdapter(mXAdapter);
        // The gap of 1 is given in dp; SpaceItemDecoration converts it to pixels.
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(1));
        // A staggered grid with one span in the horizontal direction gives a single row of
        // channels that scrolls sideways.
        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mXAdapter.setOnItemClickListener(new XAdapter.OnItemClickListeners<Channel>() {
            @Override
            public void onItemClick(ViewHolder holder, Channel channel, int position) {

                // While a start is still pending, another channel is refused, so a second login
                // cannot begin before the first reports code 0 or 100.
                if (mIsPlaying) {
                    showToast(getString(R.string.play_request_playing));
                } else {
                    mChannelPosition = position;
                    startPlay(mXAdapter.getItem(position));
                    mChannelTV.setText(mChannelTypeName + channel.getChannelIndex());
                }
            }

            @Override
            public void onItemLongClick(ViewHolder holder, Channel channel, int position) {
            }
        });

        mMenuAdapter = new CommonAdapter<PlayMenu>(getBase(), new ArrayList<PlayMenu>(),
                R.layout.item_play_menu) {
            @Override
            protected void convert(com.lyx.frame.adapter.abs.ViewHolder helper, PlayMenu item, int position) {
                // Every menu cell gets the press-scale animation from onTouch.
                helper.getConvertView().setOnTouchListener(PlayFragment.this);
                helper.setImageResource(R.id.iv_item_play_menu, item.getIcon());
                helper.setText(R.id.tv_item_play_menu, item.getTitle());
            }
        };
        mGridView.setAdapter(mMenuAdapter);
    }

    @Override
    public void onClick(View v) {
        // Only sv_play, iv_play_cloud, iv_play_full and iv_play_mode are handled here; clicks from
        // other views fall through and do nothing.
        switch (v.getId()) {
            case R.id.sv_play:
                controlLayout();
                break;

            case R.id.iv_play_cloud:
                cloud();
                break;

            case R.id.iv_play_full:
                switchScreen();
                break;

            case R.id.iv_play_mode:
                switchVideoQuality();
                break;
        }
    }

    /**
     * Tapping the video shows or hides the control bar.
     */
    private void controlLayout() {
        if (mLinearLayout.getVisibility() == View.VISIBLE) {
            mLinearLayout.setVisibility(View.GONE);
        } else {
            mLinearLayout.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Swaps mMode between 2 and 3 and restarts the current channel, because the stream mode only
     * takes effect when RealPlayEx is called again. Without an active session it only shows a
     * toast.
     */
    private void switchVideoQuality() {
        if (mCurrentChannel == null) {
            showToast(getString(R.string.device_play_device_off_link));
        } else {
            mProgressBar.setVisibility(View.VISIBLE);

            if (mMode == 2) {
                mMode = 3;
                mModeIV.setImageResource(R.mipmap.icon_lc_fluent);
            } else {
                mMode = 2;
                mModeIV.setImageResource(R.mipmap.icon_lc_hd);
            }
            mMenuAdapter.notifyDataSetChanged();
            startPlay(mCurrentChannel);
        }
    }

    /**
     * Shows or hides the PTZ control panel.
     */
    private void cloud() {
        if (mCloudLayout.getVisibility() == View.GONE) {
            mCloudLayout.setVisibility(View.VISIBLE);
        } else {
            mCloudLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the PTZ command with parameter 5 and with the channel index minus one, the same
     * numbering RealPlayEx uses, so channel 1 becomes 0. Without an active session nothing is
     * sent.
     */
    private void playDirectionControl(int command, boolean stopTag) {
        if (null != mCurrentChannel) {
            INetSDK.PTZControl(mCurrentChannel.getLoginID(), mCurrentChannel.getChannelIndex() - 1, command, 5, stopTag);
        }
    }

    /**
     * Requires RECORD_AUDIO; without it a snackbar appears whose action does nothing. While
     * listening it refuses. Otherwise it flips mIsTalk and lets setTalk open or close talk on a
     * worker. The title is reset to device_play_talk here and changes to "talking" only when code
     * 101 arrives.
     */
    private void talk() {
        if (!PermissionManager.checkPermission(getBase(), Manifest.permission.RECORD_AUDIO)) {
            Snackbar.make(getView(), getString(R.string.device_play_no_permissions_talk), Snackbar.LENGTH_LONG).setAction(getString(R.string.device_play_confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            }).show();
            return;
        }
        if (mIsListen) {
            showToast(getString(R.string.device_play_close_listener_tip));
        } else {
            mIsTalk = !mIsTalk;

            mMenuAdapter.getItem(1).setTitle(getBase().getString(R.string.device_play_talk));
            mMenuAdapter.notifyDataSetChanged();
            setTalk();
        }
    }

    /**
     * Refuses while talking. Otherwise it flips mIsListen, sets the listen item's title to match
     * and applies the change at once through setListen on the calling thread.
     */
    private void sound() {
        if (mIsTalk) {
            showToast(getString(R.string.device_play_close_talk_tip));
        } else {
            mIsListen = !mIsListen;
            if (mIsListen)
                mMenuAdapter.getItem(2).setTitle(getBase().getString(R.string.device_play_listening));
            else
                mMenuAdapter.getItem(2).setTitle(getBase().getString(R.string.device_play_listener));
            mMenuAdapter.notifyDataSetChanged();
            setListen();
        }

    }

    /**
     * The main-thread part resets the UI and the flags and tears down the old session. The login
     * and stream setup run on a pool worker, which reports back with code 0 on success or 100 on
     * login failure.
     */
    private void startPlay(final Channel channel) {
        mProgressBar.setVisibility(View.VISIBLE);
        mIsPlaying = true;
        // Starting any channel resets talk and listen, because the session they belonged to is
        // torn down below.
        mIsTalk = false;
        mIsListen = false;
        if (getBase() != null) {
            mMenuAdapter.getItem(1).setTitle(getBase().getString(R.string.device_play_talk));
            mMenuAdapter.getItem(2).setTitle(getBase().getString(R.string.device_play_listener));
            mMenuAdapter.notifyDataSetChanged();
        }
        mChannelID = channel.getChannelIndex();

        // Must run before the new login: stopPlay uses mCurrentChannel, which still points to the
        // previous session until the worker replaces it.
        stopPlay();

        if (mCachedThreadPool != null) {
            mCachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // connect device if needed
                    if (202 == FileUtils.getIntPref("video_connect_type")) {
                        // p2p mode
                        int newport = channel.getPort();
                        // In P2P mode (preference 202) a tunnel port is requested only when the
                        // channel's port is 0 or 37777; any other port is used directly.
                        if (newport == 0 || newport == 37777) {
                            newport = getP2pPort(channel);
                            // When onSwitch's shutdownNow interrupts the lookup, getP2pPort sets
                            // the interrupt flag again before returning 0. The worker then returns
                            // here without logging in or posting a code.
                            if (Thread.currentThread().isInterrupted()) {
                                return;
                            }
                        }
                        // Only a positive tunnel port replaces the address with loopback and the
                        // tunnel port. A result of 0 or -5 leaves the channel's own ip and port,
                        // so login goes direct.
                        if (newport > 0) {
                            mLog.e("P2P连接模式");
                            channel.setIp("127.0.0.1");// run in mobile phone
                            channel.setPort(newport);
                            nSpecCap = 19;
                        }
                    }

                    NET_DEVICEINFO nDeviceInfo = new NET_DEVICEINFO();
                    Integer lError = new Integer(0);

                    // LoginEx returns 0 on failure. Code 100 then shows a toast and starts the
                    // one-time connect-type switch and retry.
                    long loginID = INetSDK.LoginEx(channel.getIp(), channel.getPort(), channel.getUser(),
                            channel.getPassword(), nSpecCap, null, nDeviceInfo, lError);
                    channel.setLoginID(loginID);

                    mLog.e("loginID -- " + loginID);
                    if (0 == loginID) {
                        send(100);
                        return;
                    }

                    // start video
                    int freePort = IPlaySDK.PLAYGetFreePort();
                    // The play port is stored on the channel, so surface callbacks, capture,
                    // listen and stopPlay all address the same port.
                    channel.setFreePort(freePort);

                    IPlaySDK.InitSurface(channel.getFreePort(), mSurfaceView);
                    // Requests the live stream in the current mMode, with the same index-minus-one
                    // channel numbering used for PTZ.
                    long handle = INetSDK.RealPlayEx(channel.getLoginID(), channel.getChannelIndex() - 1, mMode);
                    channel.setRealHandle(handle);

                    // mCurrentChannel is published only after its login id, play port and
                    // real-play handle are set, so other methods never see a channel without them.
                    mCurrentChannel = channel;

                    mLog.e("handle -- " + handle);

                    // Opens the play stream with a 2 * 1024 * 1024 = 2097152-byte buffer. Playback
                    // starts only if the open returned nonzero, but the data callback below is
                    // registered either way.
                    boolean openStream = IPlaySDK.PLAYOpenStream(channel.getFreePort(),
                            null, 0, 2 * 1024 * 1024) != 0;

                    mLog.e("openStream -- " + openStream);

                    if (openStream) {
                        IPlaySDK.PLAYPlay(channel.getFreePort(), mSurfaceView);
                    }
                    // The callback keeps the port number it was built with, so data keeps going to
                    // this port even after mCurrentChannel changes.
                    INetSDK.SetRealDataCallBackEx(channel.getRealHandle(), new DataCallBack(channel.getFreePort()), 1);
                    // Code 0 hides the progress bar, shows the PTZ button and clears mIsPlaying.
                    send(0);
                }
            });

        }
    }

    /**
     * Receives real-play packets on the SDK's callback thread. It first tries the one-time
     * snapshot, then pushes the whole buffer into the play port given at construction.
     */
    private class DataCallBack implements CB_fRealDataCallBackEx {

        private int mPort;

        DataCallBack(int port) {
            mPort = port;
        }

        @Override
        public void invoke(long realHandle, int dataType, byte[] buffer,
                           int param, int user) {
            // capture picture if needed
            autoCapturePicture();

            IPlaySDK.PLAYInputData(mPort, buffer, buffer.length);
        }

    }

    /**
     * Opens a P2P tunnel to the device and returns the local port. It returns 0 when the server is
     * empty, when init fails or when interrupted, and -5 after exhausting its attempts. Each wait
     * phase continues to the next even on timeout, except the last one.
     */
    private int getP2pPort(Channel channel) {

        // The key string is chosen by comparing the channel's P2P server against one specific
        // host; any other server uses the default key.
        String dhKey = "YOUR_DEFAULT_P2P_KEY";
        if(channel != null && channel.getP2pServer() != null
                && channel.getP2pServer().equals("p2p.example")) {
            dhKey = "YOUR_P2P_KEY";
        }

        if (mP2pClient == null) {
            mP2pClient = new DHProxyClient();
        }

        // An empty server name returns 0 before any network call; the client object is still
        // created first.
        if (TextUtils.isEmpty(channel.getP2pServer())) {
            return 0;
        }

        if (!mP2pClient.init(channel.getP2pServer(), 8800, dhKey)) {
            return 0;
        }

        // Waits up to 30 × 100 ms = 3 s for status() to return 3, then continues whether or not it
        // did.
        int count = 30;
        while ((count > 0) && (mP2pClient.status() != 3)) {
            count--;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }

        // Polls query(mTid) up to 50 times at 100 ms, about 5 s, until it returns 1, and continues
        // even if it never does.
        count = 50;
        while (count > 0) {
            if (1 == mP2pClient.query(mTid)) {
                break;
            }
            count--;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }

        // Each outer attempt calls addPort with the previous localPort. A positive port is then
        // polled up to 100 times at 300 ms (30 s): status 1 means connected and status 2 abandons
        // the attempt. After 300 failed attempts it gives up; the worst case is roughly 300 × 30.1
        // s ≈ 9030 s.
        int localPort = 0;
        count = 300;
        boolean connected = false;
        while (!connected) {
            localPort = mP2pClient.addPort(mTid, channel.getPort(), localPort);
            if (localPort > 0) {
                int countT = 100;
                while (countT > 0) {
                    int status = mP2pClient.portStatus(localPort);
                    if (1 == status) {
                        connected = true;
                        break;
                    } else if (2 == status) {
                        break;
                    }
                    countT--;
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return 0;
                    }
                }
            }
            if (connected) {
                break;
            }
            count--;
            if (0 == count) {
                // -5 is not positive, so startPlay falls back to the channel's own address.
                return -5;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }
        return localPort;
    }

    /**
     * Encodes a PCM chunk to G.711A through the SDK into a 102400-byte scratch buffer. It then
     * prefixes an 8-byte header: six fixed bytes, then the encoded length low byte first. For 640
     * encoded bytes, byte 6 is 0x80 and byte 7 is 0x02. Only the low 16 bits of the length are
     * stored.
     */
    private byte[] audioRecord(byte[] pcmData) {
        int nPcmLen = pcmData.length;
        byte[] g711aEncData = new byte[102400];       // 定义存储编码数据的buff
        int nEncLen = INetSDK.g711aEncode(pcmData, g711aEncData, nPcmLen);        // 编码PCMA
        byte[] nAudioData = new byte[nEncLen + 8];
        nAudioData[0] = 0;
        nAudioData[1] = 0;
        nAudioData[2] = 1;
        nAudioData[3] = (byte) 0xf0;
        nAudioData[4] = 14;
        nAudioData[5] = 2;
        nAudioData[6] = (byte) (nEncLen & 0x0ff);
        nAudioData[7] = (byte) (nEncLen >> 8 & 0x0ff);
        // Only the nEncLen encoded bytes follow the header, so the packet is exactly nEncLen + 8
        // bytes long.
        System.arraycopy(g711aEncData, 0, nAudioData, 8, nEncLen);
        return nAudioData;
    }

    /**
     * Posts 401 to show the waiting dialog, then opens or closes talk on a worker according to
     * mIsTalk. Every result comes back as a code, and the handler dismisses the dialog on each
     * code before its switch.
     */
    private void setTalk() {
        send(401);// start or stop talking

        if (mCachedThreadPool != null) {
            mCachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // With no active session the worker posts 404, which clears mIsTalk.
                    if (mCurrentChannel != null) {
                        if (mIsTalk) { // open talking
                            // build talking params
                            if (mTalkInfo == null) {
                                mTalkInfo = new SDKDEV_TALKDECODE_INFO();
                                mTalkInfo.dwSampleRate = 8000;
                                mTalkInfo.encodeType = 2;
                                mTalkInfo.nAudioBit = 16;
                            }

                            // Four SetDeviceMode calls run in a fixed order (2 with mTalkInfo,
                            // then 1, 11 and 7). The first failure posts 404 and stops without
                            // undoing the calls that succeeded.
                            boolean playTalk = INetSDK.SetDeviceMode(mCurrentChannel.getLoginID(),
                                    2, mTalkInfo);

                            if (!playTalk) {
                                send(404);
                                return;
                            }
                            boolean playTalkOpen = INetSDK.SetDeviceMode(mCurrentChannel.getLoginID(),
                                    1, null);
                            if (!playTalkOpen) {
                                send(404);
                                return;
                            }
                            boolean playTalkTransfer = INetSDK.SetDeviceMode(mCurrentChannel.getLoginID(),
                                    11, new NET_TALK_TRANSFER_PARAM());
                            if (!playTalkTransfer) {
                                send(404);
                                return;
                            }
                            boolean playTalkSender = INetSDK.SetDeviceMode(mCurrentChannel.getLoginID(),
                                    7, new NET_SPEAK_PARAM());
                            if (!playTalkSender) {
                                send(404);
                                return;
                            }

                            // Device audio with flag 1 for this talk handle goes to play port 100
                            // when the encode type is 0, after adding 128 to every byte (0x00
                            // becomes 0x80, 0x7F becomes 0xFF); otherwise it goes to port 99
                            // unchanged. mTalkHandle is assigned only when StartTalkEx returns.
                            mTalkHandle = INetSDK.StartTalkEx(mCurrentChannel.getLoginID(),
                                    new CB_pfAudioDataCallBack() {
                                        @Override
                                        public void invoke(long lTalkHandle, byte[] pDataBuf, byte byAudioFlag) {
                                            if (lTalkHandle == mTalkHandle) {
                                                if (1 == byAudioFlag) {
                                                    int type = 99;
                                                    if (mTalkInfo.encodeType == 0) {
                                                        type = 100;
                                                        for (int i = 0; i < pDataBuf.length; i++) {
                                                            pDataBuf[i] = (byte) (pDataBuf[i] + 128);
                                                        }
                                                    }
                                                    IPlaySDK.PLAYInputData(type, pDataBuf, pDataBuf.length);
                                                }
                                            }
                                        }
                                    });
                            // Success needs both a nonzero talk handle and working audio
                            // recording. If recording fails, talk is stopped before 404 is posted.
                            if (0 != mTalkHandle) {// talking prepare success
                                if (startAudioRecord()) {// start Audio recording for talking
                                    send(101);
                                } else {
                                    // stop talking
                                    INetSDK.StopTalkEx(mTalkHandle);
                                    send(404);
                                }
                            } else {
                                send(404);
                            }
                        } else {
                            // stop talking
                            send(409);
                            // The close path posts 409, which has no case in the handler but still
                            // dismisses the dialog. If closing the audio record returned nonzero,
                            // ports 100 and 99 are both stopped, because the port chosen at start
                            // is not stored.
                            boolean audioRecording = IPlaySDK.PLAYCloseAudioRecord() != 0;

                            if (audioRecording) {
                                IPlaySDK.PLAYStop(100);
                                IPlaySDK.PLAYStop(99);
                                IPlaySDK.PLAYStopSoundShare(100);
                                IPlaySDK.PLAYStopSoundShare(99);
                                IPlaySDK.PLAYCloseStream(100);
                                IPlaySDK.PLAYCloseStream(99);
                            }

                            // The handle is cleared only when StopTalkEx succeeds, so a failed
                            // stop leaves it for onPause to stop again.
                            if (0 != mTalkHandle) {
                                if (INetSDK.StopTalkEx(mTalkHandle)) {
                                    mTalkHandle = 0;
                                }
                            }
                        }
                    } else {
                        send(404);
                    }
                }
            });
        }
    }

    /**
     * Starts local playback of device audio on port 100 (encode type 0) or 99 (others) and opens
     * microphone capture; each captured chunk is encoded by audioRecord and sent with
     * TalkSendData. The chunk length follows the encode type and becomes 3840 at 48000 Hz. With
     * the default mTalkInfo (type 2, 8000 Hz) this uses port 99 and 1280.
     */
    private boolean startAudioRecord() {

        boolean openAudioRecording;
        int mediaType = (mTalkInfo.encodeType == 0) ? 100 : 99;
        int recordLen = 320;
        switch (mTalkInfo.encodeType) {
            case 0:
            case 1:
                recordLen = 1024;
                break;
            case 2:
                recordLen = 1280;
                break;
            case 3:
            case 4:
            case 5:
                recordLen = 320;
                break;
            default:
                recordLen = 1024;
                break;
        }

        if (mTalkInfo.dwSampleRate == 48000) {
            recordLen = 3840;
        }

        // Opens the audio stream with a 1 MiB buffer. Only this failure posts 408; later failures
        // just return false, and setTalk then posts 404.
        boolean stream = IPlaySDK.PLAYOpenStream(mediaType, null, 0, 1024 * 1024) != 0;

        if (!stream) {
            send(408);
            return false;
        }

        boolean play = IPlaySDK.PLAYPlay(mediaType, mSurfaceView) != 0;

        // Each later failure closes what the earlier steps opened, in reverse order.
        if (!play) {
            IPlaySDK.PLAYCloseStream(mediaType);
            return false;
        }

        IPlaySDK.PLAYPlaySoundShare(mediaType);

        openAudioRecording = IPlaySDK.PLAYOpenAudioRecord(new IPlaySDKCallBack.pCallFunction() {
            @Override
            public void invoke(byte[] pAudioData, int nSize, long nUser) {
                byte[] bytes;
                try {
                    bytes = audioRecord(pAudioData);
                    INetSDK.TalkSendData(mTalkHandle, bytes);// send audio data to server
                    int recordLen = bytes.length;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, mTalkInfo.nAudioBit, mTalkInfo.dwSampleRate, recordLen, 0) != 0;

        if (!openAudioRecording) {
            IPlaySDK.PLAYStopSoundShare(mediaType);
            IPlaySDK.PLAYStop(mediaType);
            IPlaySDK.PLAYCloseStream(mediaType);
            return false;
        }

        return true;
    }

    /**
     * -1 means no volume has been read yet. The first listen stores the port's current volume;
     * later listens apply that stored value to the current port, which may belong to a different
     * channel.
     */
    private int mVolume = -1;

    /**
     * Runs on the calling thread and acts on the current channel's play port; without a session it
     * does nothing.
     */
    private void setListen() {
        if (mCurrentChannel == null)
            return;
        // Listen
        if (mIsListen) {
            IPlaySDK.PLAYPlaySoundShare(mCurrentChannel.getFreePort());
            if (-1 == mVolume) {
                mVolume = IPlaySDK.PLAYGetVolume(mCurrentChannel.getFreePort());
            } else {
                IPlaySDK.PLAYSetVolume(mCurrentChannel.getFreePort(), mVolume);
            }

        } else {
            IPlaySDK.PLAYStopSoundShare(mCurrentChannel.getFreePort());
        }
    }

    /**
     * Uses the no-argument constructor, so messages run on the looper of the thread that
     * constructs the fragment; send posts to it from the workers.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every code dismisses the dialog first, including 409 and any code without a case.
            hideDialog();

            switch (msg.what) {

                case 0: // start playing
                    hideDialog();
                    mIsPlaying = false;
                    mProgressBar.setVisibility(View.GONE);
                    mCloudIV.setVisibility(View.VISIBLE);
                    break;

                case 100:
                    hideDialog();
                    mIsPlaying = false;
                    mProgressBar.setVisibility(View.GONE);
                    mCloudIV.setVisibility(View.VISIBLE);

                    if (isAdded()) {
                        showToast(getString(R.string.device_play_login_failed));
                    }
                    // Switches the connect-type preference between 202 and 201 once and replays
                    // the same position. For example, if 202 fails, 201 is saved and play
                    // restarts; if that also fails, only the toast shows. The saved preference
                    // persists.
                    if (!mSwitchNetwork) {
                        mSwitchNetwork = true;
                        // connect way 202-P2P. if login failed, change the
                        // way once and restart playing
                        if (FileUtils.getIntPref("video_connect_type") == 202) {
                            FileUtils.saveIntPref("video_connect_type", 201);
                        } else {
                            FileUtils.saveIntPref("video_connect_type", 202);
                        }
                        startPlay(mXAdapter.getItem(mChannelPosition));
                    }
                    break;
                case 404: // open talk failed 
                    if (isAdded()) {
                        showToast(getString(R.string.device_play_talk_open_failed));
                    }
                    mIsTalk = false;
                    break;

                case 408: // open audio stream for talking failed
                    if (isAdded()) {
                        showLongToast(getString(R.string.device_play_talk_open_failed_back));
                    }
                    mIsTalk = false;
                    break;

                case 401:// startTalk
                    if (isAdded()) {
                        showDialog(getString(R.string.device_play_waiting));
                    }
                    break;

                // Only a successful talk start sets the "talking" title.
                case 101:// 开启成功 open talk success
                    if (getBase() != null) {
                        mMenuAdapter.getItem(1).setTitle(getBase().getString(R.string.device_play_talking));
                        mMenuAdapter.notifyDataSetChanged();
                    }
                    break;

                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Posts a bare code to mHandler, so workers and SDK callbacks never update views themselves.
     */
    private void send(int what) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(what);
        }
    }

    /**
     * Registered through INetSDK.Init; it only broadcasts "disconnected_callback" and changes no
     * state in this fragment.
     */
    private class DeviceDisConnect implements CB_fDisConnect {
        @Override
        public void invoke(long lLoginID, String pchDVRIP, int nDVRPort) {
            mLog.e("DeviceDisConnect");
            Intent intent = new Intent();
            intent.setAction("disconnected_callback");
            getBase().sendBroadcast(intent);
        }
    }

    /**
     * Registered through SetAutoReconnect; it only broadcasts "autoconnected_callback".
     */
    private class DeviceReConnect implements CB_fHaveReConnect {
        @Override
        public void invoke(long lLoginID, String pchDVRIP, int nDVRPort) {
            mLog.e("DeviceReConnect重连接");
            Intent intent = new Intent();
            intent.setAction("autoconnected_callback");
            getBase().sendBroadcast(intent);
        }

    }

    /**
     * Gives each channel cell a gap of mSpace pixels on the left, top and bottom, and on the right
     * for every cell but the last. With 4 channels, positions 0 to 2 get a right gap and position
     * 3 gets 0.
     */
    private class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        int mSpace;

        public SpaceItemDecoration(int space) {
            mSpace = DpiUtils.dipTopx(space);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int count = mXAdapter.getItemCount();
            int childId = parent.getChildAdapterPosition(view);

            //设置各个边为间隙宽度
            outRect.left = mSpace;
            outRect.top = mSpace;
            outRect.bottom = mSpace;
            if (childId != count - 1) {
                outRect.right = mSpace;
            } else {
                outRect.right = 0;
            }
        }
    }

    /**
     * Checks storage permission, then saves a snapshot named from the storage path, the current
     * date and time and ".jpeg". On success it stores the path under mTid + "thumbnail" and shows
     * it in a toast. A failed capture or no active session gives no message.
     */
    private void capturePicture() {
        if (!PermissionManager.checkPermission(getBase(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Snackbar.make(getView(), getString(R.string.device_play_no_permissions_save_image), Snackbar.LENGTH_LONG).setAction(getString(R.string.device_play_confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            }).show();
            return;
        }
        if (mCurrentChannel != null) {// save picture into phone
            String imgName = ImageUtils.getStorgePath(getBase().getPackageName())
                    + ImageUtils.getCurrentDatatime() + ".jpeg";
            if (IPlaySDK.PLAYCatchPicEx(mCurrentChannel.getFreePort(), imgName, 1) != 0) {
                FileUtils.savePref(mTid + "thumbnail", imgName);
                showToast(getString(R.string.device_play_save_image) + imgName);
            }
        }
    }

    /**
     * Called from the data callback for every packet until the first capture succeeds. It stores
     * the path under the bare mTid key, separate from the manual thumbnail key, and names the file
     * with the current time in milliseconds. Without permission it returns and tries again on the
     * next packet.
     */
    private void autoCapturePicture() {
        if (mCurrentChannel != null && mIsFirstVisit) {

            // storage permission
            if (!PermissionManager.checkPermission(getBase(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return;
            }

            // save screenshot
            String imgName = ImageUtils.getStorgePath(getBase().getPackageName()) +
                    System.currentTimeMillis() + ".jpeg";
            if (IPlaySDK.PLAYCatchPicEx(mCurrentChannel.getFreePort(), imgName, 1) != 0) {
                mIsFirstVisit = false;
                FileUtils.savePref(mTid, imgName);
            }
        }
    }

    /**
     * In full screen, back only leaves full screen and is reported as consumed.
     */
    @Override
    public boolean onBackPressed() {
        if (isFullScreen) {
            switchScreen();
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Leaving full screen clears the fullscreen flag, requests portrait, shows the toolbar and
     * restores the 16:9 player height. Entering does the reverse with landscape orientation.
     */
    private void switchScreen() {
        if (isFullScreen) {
            WindowManager.LayoutParams attr = getBase().getWindow().getAttributes();
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getBase().getWindow().setAttributes(attr);
            getBase().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            mToolbar.setVisibility(View.VISIBLE);
            mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(DpiUtils.getWidth(), DpiUtils.getWidth() / 16 * 9));

            isFullScreen = false;
        } else {
            WindowManager.LayoutParams attrs = getBase().getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getBase().getWindow().setAttributes(attrs);

            mToolbar.setVisibility(View.GONE);
            getBase().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            // In landscape the player takes DpiUtils.getHeight() as its width and
            // DpiUtils.getWidth() as its height.
            mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(DpiUtils.getHeight(), DpiUtils.getWidth()));

            isFullScreen = true;
        }
    }

    /**
     * Requests storage and microphone permissions on each start; a refused permission only shows a
     * toast. The manager kept here receives the results in onRequestPermissionsResult.
     */
    private void checkFilePermission() {
        (permissionManager = new PermissionManager(this)).addPermission(new Permission() {
            @Override
            public void onApplyResult(boolean result) {
                if (!result) {
                    showToast(getString(R.string.device_play_no_permissions_save_image));
                }
            }

            @Override
            public String getPermission() {
                return Manifest.permission.READ_EXTERNAL_STORAGE;
            }
        }).addPermission(new Permission() {
            @Override
            public void onApplyResult(boolean result) {
                if (!result) {
                    showToast(getString(R.string.device_play_no_permissions_talk));
                }
            }

            @Override
            public String getPermission() {
                return Manifest.permission.RECORD_AUDIO;
            }
        }).apply(getContext());
    }

    /**
     * Forwards permission results to the manager that checkFilePermission created.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionManager.onPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Plays a 200 ms scale pulse (1.0 to 0.9 to 1.0) on press and returns false, so the click
     * listener still fires.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            ObjectAnimator.ofPropertyValuesHolder(view,
                    PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.9f, 1.0f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.9f, 1.0f)).setDuration(200).start();
        }
        return false;
    }

    /**
     * Tears down the play side first (stop, sound share, stream, port), then stops real play and
     * logs out. Exceptions are printed, not rethrown. mCurrentChannel is not cleared, so later
     * teardown calls act on the same ids again.
     */
    private void stopPlay() {
        if (null != mCurrentChannel) {
            try {
                IPlaySDK.PLAYStop(mCurrentChannel.getFreePort());
                IPlaySDK.PLAYStopSoundShare(mCurrentChannel.getFreePort());
                IPlaySDK.PLAYCloseStream(mCurrentChannel.getFreePort());
                IPlaySDK.PLAYReleasePort(mCurrentChannel.getFreePort());
                INetSDK.StopRealPlayEx(mCurrentChannel.getRealHandle());
                INetSDK.Logout(mCurrentChannel.getLoginID());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != permissionManager) {
            permissionManager = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // shutdown lets a running worker finish, unlike the shutdownNow in onSwitch; nulling the
        // pool keeps startPlay and setTalk from queuing new work.
        if (null != mCachedThreadPool && !mCachedThreadPool.isShutdown()) {
            mCachedThreadPool.shutdown();
            mCachedThreadPool = null;
        }

        // Same audio shutdown as the talk close path: both ports 100 and 99, and only if closing
        // the audio record returned nonzero.
        boolean audioRecording = IPlaySDK.PLAYCloseAudioRecord() != 0;
        if (audioRecording) {
            IPlaySDK.PLAYStop(100);
            IPlaySDK.PLAYStop(99);
            IPlaySDK.PLAYStopSoundShare(100);
            IPlaySDK.PLAYStopSoundShare(99);
            IPlaySDK.PLAYCloseStream(100);
            IPlaySDK.PLAYCloseStream(99);
        }

        stopPlay();

        // Extra stops keyed by the talk handle and the login id; any exception is printed and
        // ignored.
        try {
            if (null != mCurrentChannel) {
                IPlaySDK.PLAYCloseAudioRecord();
                INetSDK.RecordStop();
                INetSDK.StopTalkEx(mTalkHandle);
                INetSDK.StopRealPlay(mCurrentChannel.getLoginID());
                INetSDK.StopPlayBack(mCurrentChannel.getLoginID());
                INetSDK.StopSaveRealData(mCurrentChannel.getLoginID());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * shutdownNow interrupts running workers, so a pending P2P lookup returns early and its worker
     * skips login. The surface is hidden, and onRestart shows it again.
     */
    @Override
    public void onSwitch() {
        super.onSwitch();

        if (null != mCachedThreadPool) {
            mCachedThreadPool.shutdownNow();
            mCachedThreadPool = null;
        }

        mSurfaceView.setVisibility(View.INVISIBLE);
        stopPlay();
    }
}
