/*
 * Shows one device's live video for a chosen channel and lets the user switch channels and stream
 * modes, go full screen, take snapshots, record, talk and listen. newInstance stores the device
 * tid and channel index. onCreate reads them back, and init sizes the video area, looks up the
 * device and wires the adapters. onResume then picks the channel and stream, builds the server
 * URL, and either plays at once or waits for the play button. Every call to play() discards the
 * old player and builds a new one. Player callbacks set flags and post message codes to mHandler,
 * and handleMessage does the view work. The playing, talking, listening and recording flags decide
 * which menu actions are allowed.
 */
package com.welnonor.secom.device;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnonor.detector.entity.Info;
import com.welnonor.detector.entity.Node;
import com.welnonor.detector.listener.CaptureListener;
import com.welnonor.detector.listener.OnPlayListener;
import com.welnonor.detector.listener.OnTalkerListener;
import com.welnonor.detector.player.DetPlayer;
import com.welnonor.detector.player.Player;
import com.welnonor.sdk.ThingsSDK;
import com.welnonor.secom.R;
import com.welnonor.secom.entity.PlayMenu;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.service.entity.stream.Stream;
import com.welnonor.secom.frame.service.entity.stream.VideoChannel;
import com.welnonor.secom.frame.service.entity.things.Things;
import com.welnonor.secom.frame.service.request.Request;
import com.welnonor.secom.frame.usage.UsageManager;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.welnonor.secom.frame.widget.VideoModePanel;
import com.welnonor.secom.utils.DpiUtils;
import com.welnonor.secom.utils.FileUtils;
import com.welnonor.secom.utils.ImageUtils;
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.adapter.abs.ViewHolder;
import com.lyx.frame.permission.Permission;
import com.lyx.frame.permission.PermissionManager;

import java.util.ArrayList;
import java.util.List;

public class PlayStreamFragment extends BaseFragment implements OnPlayListener, View.OnClickListener, View.OnTouchListener, OnTalkerListener {

    /**
     * Buffer, progress, cache-complete and complete events are ignored. Live playback only reacts
     * to onPrepared and onError.
     */
    @Override
    public void onBufferUpdate(int i, Node node) {

    }

    @Override
    public void onProgress(int i, Node node) {

    }

    @Override
    public void onCacheComplete() {

    }

    @Override
    public void onComplete() {

    }

    /**
     * Reply body of the talk request sent in talk(). A code of 0 lets the player open talk, and
     * any other code shows the busy toast.
     */
    private class Result {
        private int code;
        private String err;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getErr() {
            return err;
        }

        public void setErr(String err) {
            this.err = err;
        }
    }

    /**
     * Argument keys: newInstance writes them and onCreate reads them.
     */
    public static final String TID = "tid";
    public static final String CHANNEL = "channel";

    /**
     * Message codes for mHandler. Each player callback posts its own code so the UI work runs in
     * handleMessage. The capture code is the delayed automatic snapshot scheduled by
     * requestCapture.
     */
    private static final int capture = 101;
    private static final int onPrepared = 102;
    private static final int onConnect = 103;
    private static final int onTalkError = 104;
    private static final int onError = 105;
    private static final int onCapture = 106;

    /**
     * The onClick and onTouch flags on these bindings match the ids handled in onClick and the
     * press animation in onTouch.
     */
    @Id(id = R.id.tb_play_stream)
    private BaseToolBar mToolBar;
    @Id(id = R.id.tv_play_stream_network)//网络状态
    private TextView mNetworkTV;
    @Id(id = R.id.rl_play_stream, onClick = true)
    private RelativeLayout mRelativeLayout;
    @Id(id = R.id.fl_play_stream)
    private FrameLayout mFrameLayout;
    @Id(id = R.id.pb_play_stream_bar)
    private ProgressBar mProgressBar;
    @Id(id = R.id.iv_play_stream_full, onClick = true, onTouch = true)
    private ImageView mFullScreenIV;
    @Id(id = R.id.iv_play_stream_mode, onClick = true, onTouch = true)
    private ImageView mModeIV;
    @Id(id = R.id.gv_play_stream_channel)
    private GridView mChannelGridView;
    @Id(id = R.id.tv_play_stream_channel)
    private TextView mChannelTV;
    /**
     * Holds the device's video channels. Its convert highlights the row whose position equals
     * mChannelPosition.
     */
    private CommonAdapter<VideoChannel> mChannelAdapter;
    @Id(id = R.id.gv_play_stream_menu)//操作菜单
    private GridView mGridView;
    @Id(id = R.id.ll_play_stream_control_layout)
    private LinearLayout mLinearLayout;
    @Id(id = R.id.tv_play_stream_record, onClick = true, onTouch = true)//录像按钮
    private TextView mRecordTV;
    @Id(id = R.id.tv_play_stream_record_tip)//录像中状态
    private TextView mRecordTipTV;
    @Id(id = R.id.tv_window_detector_play, onClick = true)//播放按钮
    private TextView mPlayTV;

    /**
     * Menu items are dispatched by getId (1 capture, 2 talk, 3 sound), but their titles are
     * rewritten by list index: item 1 holds the talk title and item 2 the listen title. The list
     * order must keep talk at index 1 and listen at index 2.
     */
    private CommonAdapter<PlayMenu> mMenuAdapter;
    private Things mThings;
    private VideoChannel mVideoChannel;
    private Stream mStream;
    private PermissionManager permissionManager;
    private String mChannelTypeName;
    /**
     * Built lazily in switchMode and set back to null after a selection, so the next open fills it
     * from whatever channel is current then.
     */
    private VideoModePanel<Stream> videoModePanel;
    /**
     * Replaced on every play() and released in onDestroy. It is null before the first play.
     */
    private Player mPlayer;
    private String mServer;

    //是否录像
    private boolean mIsRecording;
    //是否播放中
    private boolean mIsPlaying;
    //是否对讲中
    private boolean mIsTalking;
    //是否监听中
    private boolean mIsListening;
    //是否切换网络
    private boolean mSwitchNetwork;
    /**
     * Adapter index of the selected channel. It starts from the CHANNEL argument and is reset to 0
     * by the play button and onRestart.
     */
    private int mChannelPosition;
    /**
     * Flipped only by switchScreen. onBackPressed reads it so back first leaves full screen.
     */
    private boolean isFullScreen = false;
    private String mTid;

    /**
     * Packs the device tid and channel index into the arguments Bundle, which the fragment
     * framework keeps when it re-creates the fragment.
     */
    public static PlayStreamFragment newInstance(String tid, int channel) {
        PlayStreamFragment playStreamFragment = new PlayStreamFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TID, tid);
        bundle.putInt(CHANNEL, channel);
        playStreamFragment.setArguments(bundle);
        return playStreamFragment;
    }

    /**
     * Channel names contain "ch", which every display site replaces with mChannelTypeName.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTid = getArguments().getString(TID);
            mChannelPosition = getArguments().getInt(CHANNEL);
        }

        // When the channel_type preference is true the label stays "ch", so "ch1" is shown as
        // "ch1". Otherwise the localized channel word replaces it.
        if (!FileUtils.getBooleanPref("channel_type")) {
            mChannelTypeName = getString(R.string.device_play_channel);
        } else {
            mChannelTypeName = "ch";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_play_stream, container, false);
        return rootView;
    }

    /**
     * init needs the inflated views and the mTid read in onCreate, so it runs here rather than in
     * onCreate.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
        UsageManager.getInstance().pageUsage(206);
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolBar;
    }

    /**
     * The 16:9 height divides before multiplying, so the result is truncated. For example, width
     * 1080 gives 1080 / 16 = 67, then 67 * 9 = 603.
     */
    private void init() {
        //设置视频view的高宽
        int width = DpiUtils.getWidth();
        int height = width / 16 * 9;
        android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        mRelativeLayout.setLayoutParams(layoutParams);
        // Every later step uses mThings: channels, online checks, network type and listen support.
        mThings = ThingsAgent.getInstance().getThingsManager().getThings(mTid);
        setTitle(mThings.getName());
        setAdapter();
        setOnListener();
    }

    private void setOnListener() {
        //切换通道
        mChannelGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The reference comparison makes a tap on the already selected channel do nothing.
                VideoChannel channel = mChannelAdapter.getItem(position);
                if (mVideoChannel == channel) {
                    return;
                }
                // Clearing mSwitchNetwork gives the new channel its own single retry over the
                // other address. Clearing mIsPlaying blocks menu actions until onPrepared fires
                // again.
                mIsPlaying = false;
                mSwitchNetwork = false;
                mChannelPosition = position;
                mVideoChannel = channel;
                List<Stream> streamList = mVideoChannel.getStreamList();
                // A channel with no streams still becomes selected and highlighted, but it keeps
                // the previous mStream and nothing is played.
                if (streamList != null && streamList.size() > 0) {
                    mStream = streamList.get(0);
                    mChannelTV.setText(channel.getName().replace("ch", mChannelTypeName));
                    // Recording is stopped before play() because play() releases the player that
                    // is writing the recording.
                    if (mIsRecording) {
                        stopRecording();
                    }
                    play();
                }
                mChannelAdapter.notifyDataSetChanged();
            }
        });

        //操作
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ids 1, 2 and 3 map to manual capture, talk and listen. Any other id is ignored.
                PlayMenu menu = mMenuAdapter.getItem(position);
                switch (menu.getId()) {
                    case 1:
                        capture(false);
                        break;
                    case 2:
                        talk();
                        break;
                    case 3:
                        sound();
                        break;
                }
            }
        });
    }

    /**
     * Both adapters start empty. The channel list is filled in loadChannelList, and the menu in
     * onStart.
     */
    private void setAdapter() {
        //通道
        mChannelAdapter = new CommonAdapter<VideoChannel>(getBase(), new ArrayList<VideoChannel>(), R.layout.item_play_stream_channel) {
            @Override
            protected void convert(ViewHolder holder, VideoChannel channel, int position) {
                TextView titleTV = (TextView) holder.getView(R.id.tv_item_play_stream_channel_name);
                titleTV.setText(channel.getName().replace("ch", mChannelTypeName));
                // The highlight follows mChannelPosition. That is why every change to it is
                // followed by notifyDataSetChanged.
                if (mChannelPosition == position) {
                    titleTV.setTextColor(getResources().getColor(R.color.bg_play_video_channel));
                    titleTV.setBackground(getResources().getDrawable(R.drawable.bg_play_video_channel_checked));
                } else {
                    titleTV.setTextColor(getResources().getColor(R.color.gray_a8));
                    titleTV.setBackground(getResources().getDrawable(R.drawable.bg_play_video_channel_normal));
                }
            }
        };
        mChannelGridView.setAdapter(mChannelAdapter);

        //菜单操作
        mMenuAdapter = new CommonAdapter<PlayMenu>(getBase(), new ArrayList<PlayMenu>(), R.layout.item_play_menu) {
            @Override
            protected void convert(ViewHolder holder, PlayMenu playMenu, int position) {
                View view = holder.getConvertView();
                // The item view gets the press animation. Because onTouch returns false, the
                // grid's item click still fires.
                view.setOnTouchListener(PlayStreamFragment.this);
                holder.setImageResource(R.id.iv_item_play_menu, playMenu.getIcon());
                holder.setText(R.id.tv_item_play_menu, playMenu.getTitle());
            }
        };
        mGridView.setAdapter(mMenuAdapter);
    }

    /**
     * The permission request runs on every start. The menu is cleared before refilling so items
     * are not added twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        checkFilePermission();
        mMenuAdapter.clear();
        mMenuAdapter.addAll(PlayMenu.getDetPlayMenuList());
    }

    /**
     * Each resume reloads the channel list and may start playback again. onPause stops the player.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadChannelList();
    }

    /**
     * Old render views are removed before the new player attaches its window to mFrameLayout. The
     * fragment registers itself as both the play listener and the talk listener.
     */
    private void initPlayer() {
        mFrameLayout.removeAllViews();
        mPlayer = DetPlayer.newInstance();
        mPlayer.setPlayWindow(mFrameLayout);
        mPlayer.enableCapture(true);
        mPlayer.setToken(getUserArguments().getSession());
        mPlayer.setOnPlayListener(this);
        mPlayer.setOnTalkerListener(this);
    }

    /**
     * Reads the channel at mChannelPosition, sets mStream to its first stream, builds mServer, and
     * then plays or shows the play button depending on the device's network type.
     */
    private void loadChannelList() {
        List<VideoChannel> videoChannelList = mThings.getVideoChannelList();
        mChannelAdapter.clear();
        mChannelAdapter.addAll(videoChannelList);

        if (mChannelAdapter.getCount() > 0) {
            mVideoChannel = mChannelAdapter.getItem(mChannelPosition);
            if (mVideoChannel != null) {
                if (mVideoChannel.getName() != null) {
                    mChannelTV.setText(mVideoChannel.getName().replace("ch", mChannelTypeName));
                }
                List<Stream> streamList = mVideoChannel.getStreamList();
                if (streamList != null && streamList.size() > 0) {
                    mStream = streamList.get(0);
                }
            }

        }

        // With no stream, mServer is left unset and nothing plays. A stream chosen earlier is
        // kept, so it can still pass this check.
        if (mStream == null) {
            return;
        }
        String ip;
        int port;
        // If stream_protocol is true the intranet address is used, otherwise the outside address.
        // switchNetworkType uses the opposite mapping, which is how the error retry reaches the
        // other address.
        if (FileUtils.getBooleanPref("stream_protocol")) {
            ip = getUserArguments().getIntranetIP();
            port = getUserArguments().getIntranetPort();
        } else {
            ip = getUserArguments().getOutIP();
            port = getUserArguments().getOutPort();
        }
        mServer = "http://" + ip + ":" + port;
        //检查网络类型

        String gprsRssi = ThingsSDK.getSyncVar(mTid, "sessions.1.runtime.flags.gprs-rssi");
        // Ethernet devices play straight away. Otherwise the network label turns red and the play
        // button is shown, so the user starts the stream by hand.
        if (mThings.isEthernet()) {
            play();
        } else {
            mNetworkTV.setTextColor(getResources().getColor(R.color.sample_red));
            mNetworkTV.setText(getString(R.string.detector_play_network_4g) + "(" + gprsRssi + ")");
            mPlayTV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only ethernet devices replay here, and they always restart from channel 0 and its first
     * stream. Other devices wait for the play button again.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        if (!mThings.isEthernet()) {
            return;
        }
        if (mChannelAdapter != null && mChannelAdapter.getCount() > 0) {
            mVideoChannel = mChannelAdapter.getItem(0);
            mChannelPosition = 0;
            mChannelAdapter.notifyDataSetChanged();
            if (mVideoChannel != null) {
                List<Stream> streamList = mVideoChannel.getStreamList();
                if (streamList != null && streamList.size() > 0) {
                    mStream = streamList.get(0);
                }
                mChannelTV.setText(mVideoChannel.getName().replace("ch", mChannelTypeName));
            }
        }
        play();
    }

    /**
     * Stopping and releasing the old player first means only one player renders into mFrameLayout.
     * The new player is created before the offline check.
     */
    private void play() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        initPlayer();

        mPlayer.setServer(mServer);

        // For an offline channel the method returns with a fresh but idle player and the progress
        // bar hidden.
        if (mVideoChannel != null) {
            //判断通道是否离线
            boolean online = mThings.checkChannelOnline(mVideoChannel.getName());
            if (!online) {
                showToast(getString(R.string.play_stream_channel_offline));
                return;
            }
        }

        // The bar stays visible until the onPrepared or onError message hides it.
        mProgressBar.setVisibility(View.VISIBLE);

        // A new player starts without talk or listen, so both flags and their menu titles at index
        // 1 and 2 are reset to match.
        if (mIsTalking) {
            mIsTalking = false;
            mMenuAdapter.getItem(1).setTitle(getString(R.string.device_play_talk));
            mMenuAdapter.notifyDataSetChanged();
        }

        if (mIsListening) {
            mIsListening = false;
            mMenuAdapter.getItem(2).setTitle(getString(R.string.device_play_listener));
            mMenuAdapter.notifyDataSetChanged();
        }

        // Mode 1 shows the fluent icon, 2 the HD icon and 3 the picture icon. Any other mode
        // leaves the icon unchanged.
        switch (mStream.getMode()) {
            case 1:
                mModeIV.setImageResource(R.mipmap.icon_lc_fluent);
                break;
            case 2:
                mModeIV.setImageResource(R.mipmap.icon_lc_hd);
                break;
            case 3:
                mModeIV.setImageResource(R.mipmap.icon_lc_picture);
                break;
        }
        mPlayer.play(mStream.getStreamId());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //全屏
            case R.id.iv_play_stream_full:
                switchScreen();
                break;
            //切换视频模式
            case R.id.iv_play_stream_mode:
                switchMode(v);
                break;
            //切换操作布局显示/隐藏
            case R.id.rl_play_stream:
                controlLayout();
                break;
            //录像
            case R.id.tv_play_stream_record:
                record();
                break;
            // The play button always restarts from channel 0 and its first stream. It plays only
            // if that channel has at least one stream.
            case R.id.tv_window_detector_play:
                mPlayTV.setVisibility(View.GONE);
                mIsPlaying = false;
                mVideoChannel = mChannelAdapter.getItem(0);
                mChannelPosition = 0;
                mChannelAdapter.notifyDataSetChanged();
                List<Stream> streamList = null;
                if (mVideoChannel != null) {
                    streamList = mVideoChannel.getStreamList();
                }
                if (streamList != null && streamList.size() > 0) {
                    mStream = streamList.get(0);
                    mChannelTV.setText(mVideoChannel.getName().replace("ch", mChannelTypeName));
                    play();
                }
                break;
        }
    }

    /**
     * Tapping the video area toggles the control bar between visible and gone.
     */
    private void controlLayout() {
        if (mLinearLayout.getVisibility() == View.VISIBLE) {
            mLinearLayout.setVisibility(View.GONE);
        } else {
            mLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The panel lists every stream of the current channel. Selecting one updates the icon, closes
     * the panel, stops any recording and replays with that stream.
     */
    private void switchMode(View view) {
        if (videoModePanel == null) {
            videoModePanel = new VideoModePanel<>(getBase());
            videoModePanel.addAll(mVideoChannel.getStreamList());
            videoModePanel.setSelectListener(new VideoModePanel.SelectListener<Stream>() {
                @Override
                public void onSelect(Stream stream) {
                    switch (stream.getMode()) {
                        case 1:
                            mModeIV.setImageResource(R.mipmap.icon_lc_fluent);
                            break;
                        case 2:
                            mModeIV.setImageResource(R.mipmap.icon_lc_hd);
                            break;
                        case 3:
                            mModeIV.setImageResource(R.mipmap.icon_lc_picture);
                            break;
                    }
                    videoModePanel.dismiss();
                    videoModePanel = null;
                    mStream = stream;
                    if (mIsRecording) {
                        stopRecording();
                    }
                    play();
                }

                // Unknown modes fall back to the SD title.
                @Override
                public String getTitle(Stream stream) {
                    switch (stream.getMode()) {
                        case 1:
                            return getString(R.string.video_mode_sd);
                        case 2:
                            return getString(R.string.video_mode_hd);
                        case 3:
                            return getString(R.string.video_mode_picture);
                    }
                    return getString(R.string.video_mode_sd);
                }
            });
        }

        // The panel is placed at the button's on-screen position and sized from the button's width
        // and height.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        videoModePanel.showAtLocation(view, location[0], location[1], view.getWidth(), view.getHeight());
    }

    /**
     * mIsPlaying is set at once so menu actions are allowed. View updates go through the handler,
     * and a silent snapshot is scheduled.
     */
    @Override
    public void onPrepared(Info info) {
        mIsPlaying = true;
        mHandler.sendEmptyMessage(onPrepared);
        requestCapture();
    }

    /**
     * mIsPlaying is cleared before posting, so menu actions refuse right away. The error object
     * travels in msg.obj to the handler.
     */
    @Override
    public void onError(com.welnonor.detector.entity.Error error) {
        mIsPlaying = false;
        Message msg = mHandler.obtainMessage();
        msg.what = onError;
        msg.obj = error;
        mHandler.sendMessage(msg);

    }

    /**
     * About 2000 ms after playback starts, capture(true) takes a silent snapshot whose path is
     * stored as the device thumbnail.
     */
    private void requestCapture() {
        mHandler.sendEmptyMessageDelayed(capture, 2000);
    }

    /**
     * auto is true for the scheduled snapshot and false for the menu item. Only manual captures
     * show the not-playing toast and the dialog, which the onCapture message hides.
     */
    private void capture(final boolean auto) {
        if (!mIsPlaying) {
            if (!auto) {
                showToast(getString(R.string.detector_no_play_tip));
            }
            return;
        }
        if (mPlayer == null) {
            return;
        }
        if (!auto) {
            showDialog();
        }
        // Capture is only attempted on Lollipop and later. Older versions get a toast on manual
        // captures only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The file path is the app storage path followed by the current date-time string.
            String filePath = ImageUtils.getStorgePath(getBase().getPackageName()) + ImageUtils.getCurrentDatatime();
            mPlayer.capture(filePath, new CaptureListener() {
                @Override
                public void onCapture(boolean captureSuccess, String path) {
                    // Any non-null path becomes the thumbnail under the key mTid + "thumbnail",
                    // whether the capture was manual or automatic.
                    if (path != null) {
                        FileUtils.savePref(mTid + "thumbnail", path);
                    }
                    Message message = mHandler.obtainMessage();
                    message.what = onCapture;
                    message.obj = path;
                    // arg1 = 1 marks a manual capture and arg2 = 1 a successful one. The handler
                    // shows a toast only when arg1 is 1.
                    if (!auto) {
                        message.arg1 = 1;
                    }
                    if (captureSuccess) {
                        message.arg2 = 1;
                    }
                    mHandler.sendMessage(message);
                }
            });

        } else {
            if (!auto) {
                showToast(getString(R.string.detector_play_not_support_capture_tip));
            }
        }
    }

    /**
     * isTalk reflects whether talk is now open. The handler sets the title of menu item 1 from
     * mIsTalking.
     */
    @Override
    public void onConnect(boolean isTalk) {
        mIsTalking = isTalk;
        mHandler.sendEmptyMessage(onConnect);
    }

    /**
     * The handler shows this error only while the fragment is still added.
     */
    @Override
    public void onTalkError(com.welnonor.detector.entity.Error obj) {
        Message msg = mHandler.obtainMessage();
        msg.obj = obj;
        msg.what = onTalkError;
        mHandler.sendMessage(msg);
    }

    /**
     * Talk requires playback. If the stream's meta carries a talk flag other than "true" it is
     * refused. A missing meta or flag lets it through.
     */
    private void talk() {
        if (!mIsPlaying) {
            showToast(getString(R.string.detector_no_play_tip));
            return;
        }

        if (mStream != null && mStream.getMeta() != null
                && mStream.getMeta().getTalk() != null
                && !mStream.getMeta().getTalk().equals("true")) {
            showToast(getString(R.string.detector_play_enable_talk));
            return;
        }

        if (PermissionManager.checkPermission(getBase(), Manifest.permission.RECORD_AUDIO)) {
            // When talk is already open this only asks the player to close it. The flag and title
            // change later through onConnect.
            if (mIsTalking) {
                mPlayer.closeTalk();
            } else {
                // The listening flag and its menu title are cleared before talk is opened.
                if (mIsListening) {
                    mIsListening = false;
                    mMenuAdapter.getItem(2).setTitle(getString(R.string.device_play_listener));
                    mMenuAdapter.notifyDataSetChanged();
                }

                // The request goes to the session address from the device's synced variables, with
                // the current streamId as a query parameter.
                String server = ThingsSDK.getSyncVar(mTid, "sessions.1.addr");
                String url = "/talk/request" + "?streamId=" + mStream.getStreamId();

                new Request<Result>(server, url) {
                    @Override
                    public void onSuccess(Result result) {
                        super.onSuccess(result);
                        if (result != null) {
                            if (result.getCode() == 0) {
                                if (mPlayer != null) {
                                    mPlayer.openTalk();
                                }
                            }else{
                                showLongToast(getString(R.string.detector_talk_busy));
                            }
                        }
                    }

                    // A failed request still opens talk, so only an explicit non-zero code blocks
                    // it.
                    @Override
                    public void onFailure(int code, String msg) {
                        super.onFailure(code, msg);
                        if (mPlayer != null) {
                            mPlayer.openTalk();
                        }
                    }
                }.send();
            }
        } else {
            // Without the microphone permission a snackbar is shown. Its action has an empty
            // handler, and tapping it only dismisses the bar.
            Snackbar.make(getView(), getString(R.string.device_play_no_permissions_talk),
                    Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.device_play_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    }).show();
        }
    }

    /**
     * Recording requires playback and toggles on each press. Starting it needs
     * READ_EXTERNAL_STORAGE, and the player is given the device tid.
     */
    private void record() {
        if (!mIsPlaying) {
            showToast(getString(R.string.detector_no_play_tip));
            return;
        }
        if (mIsRecording) {
            stopRecording();
        } else {
            if (PermissionManager.checkPermission(getBase(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                mIsRecording = true;
                mRecordTV.setText(getString(R.string.hm_play_recording));
                mRecordTipTV.setVisibility(View.VISIBLE);
                mPlayer.startRecord(mTid);
            } else {
                showToast(getString(R.string.lc_video_no_permissions_to_record));
            }
        }
    }

    /**
     * Ends the recording, which the player finishes into its file, and resets the record button.
     */
    private void stopRecording() {
        // Called from the record toggle, the channel switch and the mode selection. The last two
        // call it just before play() replaces the player.
        mIsRecording = false;
        mPlayer.stopRecord();
        showToast(getString(R.string.lc_video_record_save_path));
        mRecordTV.setText(getString(R.string.hm_play_record));
        mRecordTipTV.setVisibility(View.GONE);
    }

    /**
     * Listen requires playback and device support. Open talk is closed first, and the listen state
     * and the title of item 2 then flip.
     */
    private void sound() {
        if (!mIsPlaying) {
            showToast(getString(R.string.detector_no_play_tip));
            return;
        }

        if (!mThings.ableListen()) {
            showToast(getString(R.string.detector_play_enable_listen));
            return;
        }

        // mIsTalking is not changed here. The onConnect callback reports the closed talk.
        if (mIsTalking) {
            mPlayer.closeTalk();
        }
        if (mIsListening) {
            if (mPlayer != null) {
                mPlayer.closeListen();
            }
            mIsListening = false;
            mMenuAdapter.getItem(2).setTitle(getString(R.string.device_play_listener));
            mMenuAdapter.notifyDataSetChanged();
        } else {
            if (mPlayer != null) {
                mPlayer.openListen();
            }
            mIsListening = true;
            mMenuAdapter.getItem(2).setTitle(getString(R.string.device_play_listening));
            mMenuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Uses the address opposite to loadChannelList. For example, with stream_protocol false the
     * first attempt uses the outside address and this retry uses the intranet address.
     */
    private void switchNetworkType() {
        if (getUserArguments() == null) {
            return;
        }

        String ip;
        int port;
        if (!FileUtils.getBooleanPref("stream_protocol")) {
            ip = getUserArguments().getIntranetIP();
            port = getUserArguments().getIntranetPort();
        } else {
            ip = getUserArguments().getOutIP();
            port = getUserArguments().getOutPort();
        }

        String server = "http://" + ip + ":"
                + port;
        mServer = server;
        play();
    }

    /**
     * A no-argument Handler runs on the looper of the thread that creates the fragment. Every view
     * change caused by a player callback goes through here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case capture:
                    capture(true);
                    break;
                // Playback started, so the dialog and the progress bar are hidden.
                case onPrepared:
                    hideDialog();
                    mProgressBar.setVisibility(View.GONE);
                    break;
                case onConnect:
                    if (mIsTalking) {
                        mMenuAdapter.getItem(1).setTitle(getString(R.string.device_play_talking));
                        mMenuAdapter.notifyDataSetChanged();
                    } else {
                        mMenuAdapter.getItem(1).setTitle(getString(R.string.device_play_talk));
                        mMenuAdapter.notifyDataSetChanged();
                    }
                    break;
                case onTalkError:
                    if (isAdded()) {
                        com.welnonor.detector.entity.Error talkError = (com.welnonor.detector.entity.Error) msg.obj;
                        if (talkError != null) {
                            showToast(talkError.getCode() + " " + talkError.getError());
                        }
                    }
                    break;
                // On error the player is stopped and all three flags cleared. Menu titles are
                // reset only while the fragment has a context.
                case onError:
                    hideDialog();
                    mProgressBar.setVisibility(View.GONE);
                    if (mPlayer != null) {
                        mPlayer.stop();
                    }
                    mIsPlaying = false;
                    mIsTalking = false;
                    mIsListening = false;
                    if (getContext() != null) {
                        mMenuAdapter.getItem(1).setTitle(getString(R.string.device_play_talk));
                        mMenuAdapter.getItem(2).setTitle(getString(R.string.device_play_listener));
                        mMenuAdapter.notifyDataSetChanged();
                    }
                    // 601/602: retry once over the other network address
                    com.welnonor.detector.entity.Error error = (com.welnonor.detector.entity.Error) msg.obj;
                    // For codes 601 and 602, once the retry has been used no toast is shown. Every
                    // other error shows its code and message.
                    if (error != null) {
                        if (error.getCode() == 601 || error.getCode() == 602) {
                            if (!mSwitchNetwork) {
                                mSwitchNetwork = true;
                                switchNetworkType();
                            }
                        } else {
                            showToast(error.getCode() + " " + error.getError());
                        }
                    }
                    break;
                // Only manual captures show a toast: the saved path on success, otherwise the
                // failure message.
                case onCapture:
                    hideDialog();
                    if (msg.arg1 == 1) {
                        if (msg.arg2 == 1) {
                            String path = (String) msg.obj;
                            showToast(getString(R.string.device_play_save_image) + path);
                        } else {
                            showToast(getString(R.string.detector_play_capture_failed));
                        }
                    }
                    break;
            }
        }
    };

    /**
     * The player is only stopped here, not released. The next play() or onDestroy releases it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    /**
     * A new manager is created on each start and asks for storage and microphone access. A denial
     * only shows a toast, and the affected actions check again when used.
     */
    private void checkFilePermission() {
        permissionManager = new PermissionManager(this);
        permissionManager.addPermission(new Permission() {
            @Override
            public String getPermission() {
                return Manifest.permission.READ_EXTERNAL_STORAGE;
            }

            @Override
            public void onApplyResult(boolean isRequested) {
                if (!isRequested) {
                    showToast(getString(R.string.device_play_no_permissions_save_image));
                }
            }
        }).addPermission(new Permission() {
            @Override
            public String getPermission() {
                return Manifest.permission.RECORD_AUDIO;
            }

            @Override
            public void onApplyResult(boolean isRequested) {
                if (!isRequested) {
                    showToast(getString(R.string.device_play_no_permissions_talk));
                }
            }
        }).apply(getBase());
    }

    /**
     * Grant results go to the manager from the last checkFilePermission so it can call each
     * onApplyResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionManager.onPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * While in full screen, back returns to portrait instead of leaving the page.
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
     * Leaving full screen clears FLAG_FULLSCREEN, requests portrait, shows the toolbar and
     * restores the 16:9 height.
     */
    private void switchScreen() {
        if (isFullScreen) {
            mFullScreenIV.setImageDrawable(getResources().getDrawable(R.mipmap.icon_lc_fullscreen));
            //取消全屏设置
            WindowManager.LayoutParams attrs = getBase().getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getBase().getWindow().setAttributes(attrs);
            getBase().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mToolBar.setVisibility(View.VISIBLE);
            //设置视频尺寸
            int width = DpiUtils.getWidth();
            int height = width / 16 * 9;
            android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            mRelativeLayout.setLayoutParams(layoutParams);

            isFullScreen = false;
        } else {
            mFullScreenIV.setImageDrawable(getResources().getDrawable(R.mipmap.icon_lc_smallscreen));

            //设置全屏
            WindowManager.LayoutParams attrs = getBase().getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getBase().getWindow().setAttributes(attrs);
            getBase().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mToolBar.setVisibility(View.GONE);
            //设置视频尺寸
            int width = DpiUtils.getWidth();
            int height = DpiUtils.getHeight();
            android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(height, width);
            mRelativeLayout.setLayoutParams(layoutParams);

            isFullScreen = true;
        }
    }

    /**
     * Each press scales the view to 0.9 and back over 200 ms. Returning false lets click handling
     * continue.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(v,
                    PropertyValuesHolder.ofFloat("scaleX", 1f, 0.9f, 1f),
                    PropertyValuesHolder.ofFloat("scaleY", 1f, 0.9f, 1f));
            animator.setDuration(200);
            animator.start();
        }
        return false;
    }

    /**
     * Drops the manager, and onStart creates a new one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (permissionManager != null) {
            permissionManager = null;
        }
    }

    /**
     * The player is released only here and in play(). Clearing the reference keeps it from being
     * used after release.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
