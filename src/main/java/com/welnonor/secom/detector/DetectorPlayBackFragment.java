/*
 * Plays back the recorded clip for an alarm linkage. searchStreamFid asks the linkage's server for
 * clips tagged with its eid, picks the clip on the matching timeline and channel that contains the
 * alarm time, and stores its fid so playBack can hand it to a player drawing into mFrameLayout.
 * Player callbacks arrive through OnPlayListener and are reposted as Messages to mHandler, which
 * updates the seek bar, time labels, alarm marker and button states. The flags mIsVideo,
 * mIsPlaying, mIsListen, mIsCache and mEnableControl are shared between those callbacks and the
 * click handlers, and they decide which clicks take effect. Across the lifecycle, onStart
 * recreates the player and picks the first linkage, onResume schedules play(), onPause stops
 * playback and onDestroyView releases the player.
 */
package com.welnonor.secom.detector;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welnonor.detector.entity.Error;
import com.welnonor.detector.entity.Info;
import com.welnonor.detector.entity.Node;
import com.welnonor.detector.listener.OnPlayListener;
import com.welnonor.detector.player.DetPlayer;
import com.welnonor.detector.player.Player;
import com.welnonor.detector.view.ISeekBar;
import com.welnonor.secom.R;
import com.welnonor.secom.entity.Stream;
import com.welnonor.secom.entity.tag.Clip;
import com.welnonor.secom.entity.tag.ClipResult;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.network.ApiRequest;
import com.welnonor.secom.frame.service.entity.message.Linkage;
import com.welnonor.secom.frame.view.AlarmLogSelectDialog;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.welnonor.secom.utils.DpiUtils;
import com.welnonor.secom.utils.TimeUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DetectorPlayBackFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener, OnPlayListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Bundle key that newInstance writes the linkage list under and onCreate reads it back from.
     */
    public static final String LIST = "list";

    /**
     * Message codes, one per OnPlayListener callback; each callback posts its code, and
     * handleMessage does the matching view work on the Handler's looper thread.
     */
    private static final int onPrepared     = 20;
    private static final int onBufferUpdate = 21;
    private static final int onProgress     = 22;
    private static final int onComplete     = 23;
    private static final int onCacheComplete= 24;
    private static final int onError        = 25;

    /**
     * All linkages given to the fragment; onStart plays the first one, and more than one makes the
     * channel picker visible.
     */
    private ArrayList<Linkage> mLinkageList;
    /**
     * The linkage being played; searchStreamFid writes the chosen clip's fid into it, and playBack
     * then reads that fid back.
     */
    private Linkage mLinkage;
    /**
     * Created in onStart and released in onStart and onDestroyView; it is null in between, which
     * the null checks below rely on.
     */
    private Player mPlayer;
    /**
     * Node list taken from the player the first time the image browser opens; switchChannel clears
     * it so the next channel fills it again.
     */
    private ArrayList<Node> mCurrentList;
    /**
     * Set from Info in onPrepared; it picks the video or image-set branch in the stop, play, seek
     * and cycle handling.
     */
    private boolean mIsVideo;
    private boolean mIsPlaying;// 当前是否正在播放，播放器可能在播放，也可能暂停
    /**
     * Whether audio is open; the voice button toggles it, and completion of a video clears it.
     */
    private boolean mIsListen;
    /**
     * Becomes true on onCacheComplete; video seeking and key-frame cycling are refused until then.
     */
    private boolean mIsCache;
    /**
     * onClick ignores every button until this is true: onPrepared sets it for image sets,
     * onCacheComplete sets it for either kind, and errors and channel switches clear it.
     */
    private boolean mEnableControl;
    private int mAlarmPosition;// bufferUpdate中记录警报秒在播放条上的位置
    private int mAlarmCount;// 警报秒的数量

    @Id(id = R.id.tb_alarm_log)
    private BaseToolBar mToolbar;
    @Id(id = R.id.fl_alarm_log)
    private FrameLayout mFrameLayout;
    @Id(id = R.id.tv_alarm_log_start)
    private TextView mStartTV;
    @Id(id = R.id.tv_alarm_log_end)
    private TextView mEndTV;
    @Id(id = R.id.sb_alarm_log_progress)
    private ISeekBar mSeekBar;
    @Id(id = R.id.iv_alarm_log_window)
    private ImageView mAlarmWindowIV;
    @Id(id = R.id.btn_alarm_log_stop, onClick = true, onTouch = true)
    private Button mStopBtn;
    @Id(id = R.id.btn_alarm_log_play, onClick = true, onTouch = true)
    private Button mPlayBtn;
    @Id(id = R.id.btn_alarm_log_full, onClick = true, onTouch = true)
    private Button mFullBtn;
    @Id(id = R.id.btn_alarm_log_voice, onClick = true, onTouch = true)
    private Button mVoiceBtn;
    @Id(id = R.id.tv_alarm_log_tip)
    private TextView mTipTV;
    @Id(id = R.id.rl_alarm_log_image, onClick = true, onTouch = true)
    private RelativeLayout mImageLayout;
    @Id(id = R.id.rl_alarm_log_cycle, onClick = true, onTouch = true)
    private RelativeLayout mCycleLayout;
    @Id(id = R.id.rl_alarm_log)
    private RelativeLayout mRelativeLayout;
    /**
     * This label has only the touch flag; init gives it a separate click listener that opens the
     * channel picker.
     */
    @Id(id = R.id.tv_detector_play_back_multi_channel, onTouch = true)
    private TextView mMultiChannelTV;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case onPrepared:// 播放准备
                    hideDialog(); // 隐藏加载动画
                    mTipTV.setText(getString(R.string.alarm_log_tip_caching));
                    // mIsPlaying is set for both kinds, but only image sets get enabled controls
                    // here; video controls wait for onCacheComplete.
                    mIsPlaying = true;
                    if (!mIsVideo) { // 图片集
                        mEnableControl = true;
                        mPlayBtn.setText(getString(R.string.alarm_log_control_pause));
                        setTopDrawable(mPlayBtn, R.drawable.ic_alarm_log_pause_normal);
                        setTopDrawable(mStopBtn, R.drawable.ic_alarm_log_stop_normal);
                        setTopDrawable(mFullBtn, R.drawable.ic_alarm_log_full_normal);
                        mImageLayout.setVisibility(View.VISIBLE);
                        mCycleLayout.setBackgroundResource(R.mipmap.bg_alarm_log_cycle);
                    } else { // 视频
                        // Only video shows the voice toggle, so the audio branch of onClick is
                        // reachable only for video.
                        mVoiceBtn.setVisibility(View.VISIBLE);
                    }
                    break;
                case onBufferUpdate: // 更新缓冲进度和警报秒位置
                    // arg1 is the duration in the same units as progress; for duration 30 the
                    // bar's max becomes 30 and the secondary progress fills the whole bar.
                    int duration = msg.arg1;
                    mSeekBar.setMax(duration);
                    mSeekBar.setSecondaryProgress(duration);

                    Node node = (Node) msg.obj;

                    // A zero alarm position means the node carries no alarm, and then the earlier
                    // marker values are kept.
                    if (node.getAlarmPosition() != 0) { // 捕获警报事件
                        mAlarmPosition = node.getAlarmPosition();
                        mAlarmCount = node.getAlarmCount();
                        // The alarm span is turned into whole percents of the bar: position 12,
                        // count 3 and duration 30 give 12*100/30 = 40 and 15*100/30 = 50.
                        mSeekBar.refreshAlarmProgress(mAlarmPosition * 100 / duration, (mAlarmPosition + mAlarmCount) * 100 / duration);
                    }

                    // 总时长
                    String end = getProgressTime(node.getTimestamp());
                    // The leading slash makes the two labels read as "current/total".
                    mEndTV.setText("/" + end);
                    break;
                case onProgress: // 更新进度条
                    // index从0开始，progress从1开始，所以要+1
                    mSeekBar.setProgress(msg.arg1 + 1);

                    // The alarm position is 1-based like the progress while the index is 0-based,
                    // so the marker shows for indices position-1 up to position-2+count; position
                    // 12 with count 3 shows it at indices 11, 12 and 13.
                    if (msg.arg1 >= (mAlarmPosition - 1) && msg.arg1 < (mAlarmPosition - 1 + mAlarmCount) && mAlarmPosition != 0) {
                        mAlarmWindowIV.setVisibility(View.VISIBLE);
                    } else {
                        mAlarmWindowIV.setVisibility(View.GONE);
                    }
                    Node node1 = (Node) msg.obj;
                    // When the node is null, the start label keeps its previous text.
                    if (node1 != null) {
                        // 当前播放时间
                        String start = getProgressTime(node1.getTimestamp());
                        mStartTV.setText(start);
                    }
                    break;
                // Playback reached the end; for video the audio is closed too, so the voice icon
                // and mIsListen match the player again.
                case onComplete:
                    mPlayBtn.setText(getString(R.string.alarm_log_control_play));
                    setTopDrawable(mPlayBtn, R.drawable.ic_alarm_log_play_normal);
                    if (mIsVideo) {
                        mIsPlaying = false;
                        mIsListen = false;
                        if (mPlayer != null) mPlayer.closeListen();
                        setTopDrawable(mVoiceBtn, R.drawable.ic_alarm_log_voice_gray);
                    } else {
                        mIsPlaying = false;
                    }
                    break;
                case onCacheComplete: // 缓存完成
                    mIsCache = true;
                    // This is where video playback first gets its controls enabled.
                    mEnableControl = true;
                    mTipTV.setText(getString(R.string.alarm_log_tip_cached));
                    mPlayBtn.setText(getString(R.string.alarm_log_control_pause));
                    setTopDrawable(mPlayBtn, R.drawable.ic_alarm_log_pause_normal);
                    setTopDrawable(mStopBtn, R.drawable.ic_alarm_log_stop_normal);
                    setTopDrawable(mFullBtn, R.drawable.ic_alarm_log_full_normal);
                    mCycleLayout.setBackgroundResource(R.mipmap.bg_alarm_log_cycle);
                    break;
                // Every gate is cleared, so clicks are ignored until a new prepare or
                // cache-complete arrives.
                case onError:
                    mIsCache = false;
                    mIsPlaying = false;
                    mEnableControl = false;
                    hideDialog();
                    Error error = (Error) msg.obj;
                    if (error != null) {
                        showToast(error.getCode() + " " + error.getError());
                    }
                    break;
            }
        }
    };

    /**
     * Stores the list in the fragment's arguments, so the system can recreate the fragment with
     * the same linkages.
     */
    public static DetectorPlayBackFragment newInstance(ArrayList<Linkage> list) {
        DetectorPlayBackFragment fragment = new DetectorPlayBackFragment();
        Bundle args = new Bundle();
        args.putSerializable(LIST, list);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the list stays null, onStart leaves mLinkage null, and onResume never
        // starts playback.
        if (getArguments() != null) {
            mLinkageList = (ArrayList<Linkage>) getArguments().getSerializable(LIST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detector_play_back, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.detector_play_back_title));

        init();
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }

    private void init() {
        // 使控件为16:9比例大小
        mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DpiUtils.getWidth() / 16 * 9));

        mSeekBar.setOnSeekBarChangeListener(this);
        mMultiChannelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelDialog();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any earlier player is released first, so each start, including a return from the image
        // browser, works with a fresh player.
        releasePlay();
        initPlayer();
        if (mLinkageList != null) {
            // Each start selects the first linkage again, even when another channel had been
            // picked before.
            if (mLinkageList.size() > 0) mLinkage = mLinkageList.get(0);
            if (mLinkageList.size() > 1) {
                mMultiChannelTV.setVisibility(View.VISIBLE);
                // The tip reads as the prefix, then the linkage count, then the suffix.
                String tip = getString(R.string.detector_play_back_multi_channel_tip_prefix) + mLinkageList.size() + getString(R.string.detector_play_back_multi_channel_tip_suffix);
                mMultiChannelTV.setText(tip);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mLinkage != null) {
            mPlayer.setServer(mLinkage.getServer());
            // play() runs 400 ms later through the frame layout's queue, so it checks isAdded
            // itself in case the fragment was removed in the meantime.
            mFrameLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    play();
                }
            }, 400);
        }
    }

    private void play() {
        if (mLinkage == null || !isAdded()) return;
        // The title is the device name or, failing that, the tid, then three spaces, then the
        // channel name or the channel label followed by the channel number.
        StringBuilder title = new StringBuilder();
        if (!TextUtils.isEmpty(mLinkage.getDeviceName())) {
            title.append(mLinkage.getDeviceName());
        } else {
            title.append(mLinkage.getTid());
        }
        if (!TextUtils.isEmpty(mLinkage.getChannelName())) {
            title.append("   ").append(mLinkage.getChannelName());
        } else {
            title.append("   ").append(getString(R.string.device_play_channel)).append(mLinkage.getCh());
        }
        setTitle(title.toString());
        searchStreamFid();
    }

    private void searchStreamFid() {
        String eid = mLinkage.getEid();
        // An empty eid shows a toast, and no request is sent and no loading dialog appears.
        if (TextUtils.isEmpty(eid)) {
            showToast(getString(R.string.alarm_eid_empty));
            return;
        }

        showDialog(getString(R.string.detector_alarm_log_loading));

        String url = mLinkage.getServer() + "/cms/query-clip-by-tag";
        String token = getUserArguments().getSession();
        try {
            // The eid is URL-encoded so reserved characters can't break the query string; if
            // encoding throws, the raw eid is sent.
            eid = URLEncoder.encode(eid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The request is built and sent by get(); its callbacks show and hide the loading dialog,
        // choose the clip, and report failures.
        new ApiRequest<ClipResult>(url + "?tag-name=eid&tag-value=" + eid + "&token=" + token) {

            @Override
            protected void onStart(int requestId) {
                super.onStart(requestId);
                showDialog();
            }

            @Override
            protected void onSuccess(ClipResult clipResult) {
                super.onSuccess(clipResult);
                // selectClip stays null when nothing matches, and that leads to the not-found
                // toast below.
                Clip selectClip = null;
                String timeStart = "";
                String timeEnd = "";
                if (clipResult != null) {
                    long alarmTime = 0;
                    Map<String, Stream> streamMap = clipResult.getStreams();
                    String selectId = null;
                    if (streamMap != null) {
                        // Chooses the first stream whose timeline equals the tid and whose device
                        // videos value, with "ch" removed, equals the channel number; "ch2"
                        // matches channel 2. If several match, the map's iteration order decides.
                        for (Iterator<String> it = streamMap.keySet().iterator(); it.hasNext(); ) {
                            String streamId = it.next();
                            Stream stream = streamMap.get(streamId);
                            if (stream != null) {
                                if (stream.getTimeline() != null && stream.getTimeline().equals(mLinkage.getTid())) { // 时间线与设备tid一致
                                    // 通道号也一致时选中该stream
                                    if (stream.getMeta() != null && stream.getMeta().getDev() != null) {
                                        String camId = stream.getMeta().getDev().getVideos();
                                        if (camId != null && camId.replace("ch", "").equals(String.valueOf(mLinkage.getCh()))) {
                                            selectId = streamId;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    List<Clip> clips = clipResult.getClips();
                    if (clips != null) { // 只找出包含报警时间戳的clip
                        Clip clip;

                        try {
                            // If the alarm time can't be parsed, alarmTime stays 0, and then only
                            // clips whose converted start is 0 or less can contain it.
                            alarmTime = Long.valueOf(mLinkage.getTimeAlarm());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        // Holds the smallest gap from a clip's start to the alarm found so far; it
                        // is only read once selectClip is set.
                        long diff = 0;

                        for (Iterator<Clip> it = clips.iterator(); it.hasNext(); ) {
                            clip = it.next();
                            if (clip != null && clip.getTrack() != null && clip.getTrack().equals(mLinkage.getTid())) {
                                // When no stream matched, selectId is null, equals(null) is false,
                                // and so no clip gets chosen.
                                if (clip.getStream() != null && clip.getStream().equals(selectId)) {

                                    timeStart = clip.getTs_from();
                                    timeEnd = clip.getTs_to();

                                    if (!TextUtils.isEmpty(timeStart) && !TextUtils.isEmpty(timeEnd)) {
                                        // Both bounds are converted by TimeUtils.UTCToLocal and
                                        // compared with the parsed alarm time, so all three must
                                        // be on the same scale.
                                        long start = TimeUtils.UTCToLocal(timeStart);
                                        long end = TimeUtils.UTCToLocal(timeEnd);

                                        // Clips that don't contain the alarm are skipped; both
                                        // bounds are inclusive, so a clip ending exactly at the
                                        // alarm still counts.
                                        if (start > alarmTime || end < alarmTime) {
                                            continue;
                                        }
                                        // Among containing clips, the one starting closest before
                                        // the alarm wins: with an alarm at 1000 and starts at 400
                                        // and 900, the gaps are 600 and 100, so the second is
                                        // kept. Ties keep the earlier clip because the test is
                                        // strict.
                                        long difference = alarmTime - start;
                                        if (selectClip == null || difference < diff) {
                                            diff = difference;
                                            selectClip = clip;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (selectClip != null) {
                    // The fid is stored on the linkage, because playBack reads it from there.
                    mLinkage.setFid(selectClip.getFid());
                    playBack();
                } else if (isAdded()) {
                    showToast(getString(R.string.device_detail_not_found_linkage));
                }
            }

            @Override
            protected void onFinish(int requestId) {
                // Runs after success or failure, so the loading dialog is hidden in both cases.
                super.onFinish(requestId);
                hideDialog();
            }

            @Override
            protected void onFailed(int requestId, String url, Object response, Exception e, int backoff, long timestamp) {
                super.onFailed(requestId, url, response, e, backoff, timestamp);
                showToast(e.getMessage());
            }
        }.get();
    }

    /**
     * The new player draws into mFrameLayout, uses the session token, and reports to this
     * fragment, whose callbacks feed mHandler.
     */
    private void initPlayer() {
        mPlayer = DetPlayer.newInstance();
        mPlayer.setPlayWindow(mFrameLayout);
        mPlayer.setToken(getUserArguments().getSession());
        mPlayer.setOnPlayListener(this);
    }

    private void showChannelDialog() {
        AlarmLogSelectDialog<Linkage> dialog = new AlarmLogSelectDialog<>(getBase(), mLinkageList);
        dialog.setOnSelectListener(new AlarmLogSelectDialog.OnSelectListener<Linkage>() {
            @Override
            public String showText(Linkage linkage) {
                // List rows use the same title format that play() sets on the toolbar.
                StringBuilder title = new StringBuilder();
                if (TextUtils.isEmpty(linkage.getDeviceName())) {
                    title.append(linkage.getTid());
                } else {
                    title.append(linkage.getDeviceName());
                }
                if (TextUtils.isEmpty(linkage.getChannelName())) {
                    title.append("   ").append(getString(R.string.device_play_channel)).append(linkage.getCh());
                } else {
                    title.append("   ").append(linkage.getChannelName());
                }
                return title.toString();
            }

            @Override
            public void onSelect(AlarmLogSelectDialog dialog, Linkage linkage) {
                dialog.dismiss();
                // Picking the linkage already playing only dismisses the dialog; the check
                // compares references, not contents.
                if (linkage == mLinkage) return;
                mLinkage = linkage;
                switchChannel();
            }
        });
        dialog.show();
    }

    private void switchChannel() {
        // The old playback is stopped before every flag, counter and cached list is reset and the
        // controls are greyed, so the new channel starts as on first load.
        stopPlay();
        mIsVideo = false;
        mIsPlaying = false;
        mIsListen = false;
        mIsCache = false;
        mEnableControl = false;
        mAlarmPosition = 0;
        mAlarmCount = 0;
        mCurrentList = null;
        setTopDrawable(mPlayBtn, R.drawable.ic_alarm_log_pause_gray);
        setTopDrawable(mStopBtn, R.drawable.ic_alarm_log_stop_gray);
        setTopDrawable(mVoiceBtn, R.drawable.ic_alarm_log_voice_gray);
        setTopDrawable(mFullBtn, R.drawable.ic_alarm_log_full_gray);
        mVoiceBtn.setVisibility(View.GONE);
        mImageLayout.setVisibility(View.GONE);
        mCycleLayout.setBackgroundResource(R.mipmap.bg_alarm_log_cycle_gary);
        play();
    }


    private void playBack() {
        if (mPlayer == null) return;
        // Passes the fid, the alarm time parsed as a long, and the linkage's start and duration;
        // after a release the null player makes this do nothing.
        mPlayer.playFile(mLinkage.getFid(), Long.valueOf(mLinkage.getTimeAlarm()), mLinkage.getStart(), mLinkage.getDuration());
    }

    @Override
    public void onPrepared(Info info) {
        // mIsVideo is set here, in the callback itself, before the handler message is processed.
        mIsVideo = info.video;
        Message msg = mHandler.obtainMessage();
        msg.what = onPrepared;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onBufferUpdate(int duration, Node node) {
        // The duration travels in arg1 and the node in obj, for the onBufferUpdate case to read.
        Message msg = mHandler.obtainMessage();
        msg.what = onBufferUpdate;
        msg.arg1 = duration;
        msg.obj = node;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onProgress(int index, Node node) {
        // The 0-based frame index travels in arg1 and its node in obj.
        Message msg = mHandler.obtainMessage();
        msg.what = onProgress;
        msg.arg1 = index;
        msg.obj = node;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onCacheComplete() {
        mHandler.sendEmptyMessage(onCacheComplete);
    }

    @Override
    public void onComplete() {
        mHandler.sendEmptyMessage(onComplete);
    }

    @Override
    public void onError(Error error) {
        // The error is logged right away, before the handler shows it as a toast.
        mLog.e(error.getError());

        Message msg = mHandler.obtainMessage();
        msg.what = onError;
        msg.obj = error;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Video can be sought only after caching completes; image sets can be sought at any time.
        if (mIsVideo && !mIsCache) return;
        int position = seekBar.getProgress();
        mPlayer.seekTo(position);
        // A seek counts as resuming playback, so the flag and the button switch to the pause
        // state.
        mIsPlaying = true;
        mPlayBtn.setText(getString(R.string.alarm_log_control_pause));
        setTopDrawable(mPlayBtn, R.drawable.ic_alarm_log_pause_normal);
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until controls are enabled and a player exists.
        if (mEnableControl && mPlayer != null) {
            switch (v.getId()) {
                case R.id.btn_alarm_log_stop:

                    // For video, stop pauses if needed and rewinds; for an image set it stops the
                    // player instead. Both reset the player with restoration and put the bar back
                    // at 0.
                    if (mIsVideo) {
                        mPlayBtn.setText(getString(R.string.alarm_log_control_play));
                        setTopDrawable(mPlayBtn, R.drawable.ic_alarm_log_play_normal);
                        mAlarmWindowIV.setVisibility(View.GONE);

                        if (mIsPlaying) {
                            mIsPlaying = false;
                            mPlayer.pause();
                        }
                        mPlayer.restoration();
                        mSeekBar.setProgress(0);
                    } else { // 图片集停止
                        mAlarmWindowIV.setVisibility(View.GONE);
                        if (mIsPlaying) {
                            mIsPlaying = false;
                            mPlayBtn.setText(getString(R.string.alarm_log_control_play));
                            setTopDrawable(mPlayBtn, R.drawable.ic_alarm_log_play_normal);
                            mPlayer.stop();
                        }
                        mPlayer.restoration();
                        mSeekBar.setProgress(0);
                    }
                    break;
                case R.id.btn_alarm_log_full: // 样式变全屏
                    switchScreen();
                    break;
                case R.id.btn_alarm_log_voice: // 听声音
                    if (mIsPlaying) { // 播放时才可以开关，暂停时无效
                        if (mIsListen) {
                            mIsListen = false;
                            mPlayer.closeListen();
                            setTopDrawable(mVoiceBtn, R.drawable.ic_alarm_log_voice_gray);
                        } else {
                            mIsListen = true;
                            mPlayer.openListen();
                            setTopDrawable(mVoiceBtn, R.drawable.ic_alarm_log_voice_normal);
                        }
                    }
                    break;
                case R.id.btn_alarm_log_play: // 播放||暂停，如果正在播放点一下变暂停，在暂停点一下变播放
                    if (mIsVideo) {
                        if (mIsPlaying) {
                            mIsPlaying = false;
                            mPlayBtn.setText(getString(R.string.alarm_log_control_play));
                            setTopDrawable(mPlayBtn, R.drawable.ic_alarm_log_play_normal);
                            mPlayer.pause();
                        } else {
                            mIsPlaying = true;
                            mPlayBtn.setText(getString(R.string.alarm_log_control_pause));
                            setTopDrawable(mPlayBtn, R.drawable.ic_alarm_log_pause_normal);

                            // 进度条在结束位置时，从头播放
                            if (mSeekBar.getProgress() == mSeekBar.getMax()) {
                                mPlayer.seekTo(0);
                            } else {
                                // Resuming video seeks to the bar's current position instead of
                                // calling resume.
                                mPlayer.seekTo(mSeekBar.getProgress());
                            }
                        }
                    } else {
                        if (mIsPlaying) {
                            mIsPlaying = false;
                            mPlayBtn.setText(getString(R.string.alarm_log_control_play));
                            setTopDrawable(mPlayBtn, R.drawable.ic_alarm_log_play_normal);
                            mPlayer.pause();
                        } else {
                            mIsPlaying = true;
                            mPlayBtn.setText(getString(R.string.alarm_log_control_pause));
                            setTopDrawable(mPlayBtn, R.drawable.ic_alarm_log_pause_normal);

                            // 进度条在结束位置时，从头播放
                            if (mSeekBar.getProgress() == mSeekBar.getMax()) {
                                mPlayer.seekTo(0);
                            } else {
                                mPlayer.resume();
                            }
                        }
                    }
                    break;
                case R.id.rl_alarm_log_image: // 打开浏览图片界面
                    // Playback is stopped and the button shows play, because opening the browser
                    // stops the player.
                    mIsPlaying = false;
                    mPlayer.stop();
                    mPlayBtn.setText(getString(R.string.alarm_log_control_play));
                    setTopDrawable(mPlayBtn, R.drawable.ic_alarm_log_play_normal);
                    openActivityToBrowseBackImages();
                    break;
                case R.id.rl_alarm_log_cycle: // 按键帧循环播放
                    if ((mIsVideo && !mIsCache) || (!mIsVideo && mAlarmPosition == 0)) { // 视频未缓存完成或图片集没有警报秒时无效
                        showToast(getString(R.string.detector_alarm_log_cycle_play_tip));
                        return;
                    }
                    mIsPlaying = true;
                    mPlayBtn.setText(getString(R.string.alarm_log_control_pause));
                    setTopDrawable(mPlayBtn, R.drawable.ic_alarm_log_pause_normal);
                    // Only reached when a cached video or an image set with alarm seconds is
                    // present, so there is a key-frame range to cycle.
                    mPlayer.cyclePlayKeyFrame();
                    break;
            }
        }
    }

    /**
     * Turns milliseconds into "mm:ss" and drops the fraction of a second; minutes are not capped,
     * so 754000 gives "12:34" and 3725000 gives "62:05".
     */
    private String getProgressTime(long timestamp) {
        int sec = (int) (timestamp / 1000);
        int minutes = sec / 60;
        int seconds = sec - minutes * 60;
        String minute = minutes < 10 ? "0" + minutes : "" + minutes;
        String second = seconds < 10 ? "0" + seconds : "" + seconds;
        return minute + ":" + second;
    }

    /**
     * Whether switchScreen last went into landscape fullscreen; back presses and the full button
     * both read it.
     */
    private boolean mFullScreen = false;

    @Override
    public boolean onBackPressed() {
        // In fullscreen, back only leaves fullscreen and doesn't leave the fragment.
        if (mFullScreen) {
            switchScreen();
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Flips between portrait with the toolbar and a 16:9 player, and landscape fullscreen with the
     * toolbar hidden, where the player is sized with the two DpiUtils dimensions swapped.
     */
    private void switchScreen() {
        if (mFullScreen) {
            WindowManager.LayoutParams attr = getBase().getWindow().getAttributes();
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getBase().getWindow().setAttributes(attr);
            getBase().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mToolbar.setVisibility(View.VISIBLE);
            mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DpiUtils.getWidth() / 16 * 9));
            mFullScreen = false;
        } else {
            WindowManager.LayoutParams attr = getBase().getWindow().getAttributes();
            attr.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getBase().getWindow().setAttributes(attr);
            getBase().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mToolbar.setVisibility(View.GONE);
            mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(DpiUtils.getHeight(), DpiUtils.getWidth()));
            mFullScreen = true;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a rotation while not playing, the player is told to step back with previous().
        if (!mIsPlaying) {
            if (mPlayer != null) mPlayer.previous();
        }
    }

    private void openActivityToBrowseBackImages() {
        if (mCurrentList == null) {
            // The node list is read from the player before stopPlay(). It is filled once per
            // channel, and later opens reuse it.
            if (mPlayer != null) mCurrentList = (ArrayList<Node>) mPlayer.getNodeList();
        }
        stopPlay();

        // The image fragment gets the tid, the alarm timestamp and the node list; the list can be
        // null if no player was present.
        Bundle arguments = new Bundle();
        arguments.putSerializable("tid", mLinkage.getTid());
        arguments.putSerializable("timestamp", mLinkage.getTimeAlarm());
        arguments.putSerializable("list", mCurrentList);
        getBase().switchFragment(DetectorImageFragment.newInstance(arguments), true);
    }

    @Override
    public void onRestart() {
        // Only defers to the base class.
        super.onRestart();
    }


    private void stopPlay() {
        // The flag is cleared even when no player exists; audio is closed before the player stops.
        mIsPlaying = false;
        if (mPlayer != null) {
            mPlayer.closeListen();
            mPlayer.stop();
        }
    }

    private void releasePlay() {
        if (mPlayer != null) {
            // Nulling the field makes every later guarded call skip the player until onStart makes
            // a new one.
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onPause() {
        // Playback stops but the player is kept; onStart releases and recreates it.
        super.onPause();
        stopPlay();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releasePlay();
    }

    private void setTopDrawable(Button button, int resId) {
        // setCompoundDrawables draws a drawable with the bounds it already has, so they are set
        // here to its minimum size.
        Drawable drawable = getResources().getDrawable(resId);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        button.setCompoundDrawables(null, drawable, null, null);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A press briefly shrinks the view to 94% and back over 100 ms; returning false lets the
        // click still reach onClick.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.94f, 1f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1f, 0.94f, 1f);
            ObjectAnimator.ofPropertyValuesHolder(v, scaleX, scaleY).setDuration(100).start();
        }
        return false;
    }
}
