/*
 * Plays one recorded file from a remote device, chosen by the tid and file name given through
 * newInstance. A fresh player is built in onStart, playback starts in onResume, stops in onPause,
 * and the player is released in onDestroyView or before the next onStart. Player callbacks only
 * pack their data into Messages for mHandler, which updates the seek bar, time labels, speed and
 * play icon. Seeking by slider or alarm list is refused until the player reports its cache
 * complete, which also fills the list of alarm points.
 */
package com.welnonor.secom.detector;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welnonor.detector.entity.Index;
import com.welnonor.detector.entity.Info;
import com.welnonor.detector.entity.Node;
import com.welnonor.detector.listener.OnPlayListener;
import com.welnonor.detector.listener.OnSpeedListener;
import com.welnonor.detector.player.DetPlayer;
import com.welnonor.detector.player.Player;
import com.welnonor.detector.view.ISeekBar;
import com.welnonor.secom.R;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.usage.UsageManager;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.welnonor.secom.utils.DpiUtils;
import com.welnonor.secom.utils.FileUtils;
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.adapter.abs.ViewHolder;
import com.lyx.frame.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 分析仪录像播放
 */
public class DetectorRecordPlayFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener, OnPlayListener, SeekBar.OnSeekBarChangeListener, OnSpeedListener {

    /**
     * Argument key for the tid; newInstance writes it and onCreate reads it back into mTid.
     */
    public static final String TID = "tid";

    public static final String FILE = "file";

    @Id(id = R.id.tb_detector_record_play)
    private BaseToolBar mToolbar;

    @Id(id = R.id.rl_detector_record_play, onClick = true)
    private RelativeLayout mRelativeLayout;

    @Id(id = R.id.fl_detector_record_play)
    private FrameLayout mFrameLayout;

    @Id(id = R.id.rl_detector_record_play_seek)
    private RelativeLayout mSeekRelativeLayout;

    @Id(id = R.id.sb_detector_record_play)
    private ISeekBar mSeekBar;

    @Id(id = R.id.tv_detector_record_play_tip)
    private TextView mTipTV;

    @Id(id = R.id.tv_detector_record_play_speed)
    private TextView mSpeedTV;

    @Id(id = R.id.tv_detector_record_play_start)
    private TextView mStartTimeTV;

    @Id(id = R.id.tv_detector_record_play_end)
    private TextView mEndTimeTV;

    @Id(id = R.id.iv_detector_record_play_voice, onClick = true, onTouch = true)
    private ImageView mVoiceIV;

    @Id(id = R.id.iv_detector_record_play_play, onClick = true, onTouch = true)
    private ImageView mPlayIV;

    @Id(id = R.id.iv_detector_record_play_full, onClick = true, onTouch = true)
    private ImageView mFullIV;

    @Id(id = R.id.lv_detector_record_play)
    private ListView mListView;

    private String mTid;

    private String mFile;

    private Player mPlayer;

    /**
     * Set by onPrepared and the play button, cleared on completion, error or pause; the play
     * button reads it to choose pause or resume.
     */
    private boolean mIsPlaying;

    /**
     * Audio toggle state; starts false, so the first voice tap opens listening.
     */
    private boolean mIsListen;

    private boolean mFullScreen = false;

    /**
     * False until onCacheComplete and reset for each new player; both seek paths refuse to seek
     * while it is false.
     */
    private boolean mIsCacheIndex;

    /**
     * Shared by jump and onStopTrackingTouch for a 3-second throttle; init sets it to now, so a
     * seek within 3 s of opening is refused.
     */
    private long lastClickTime;

    private CommonAdapter<Index> mAdapter;

    /**
     * Codes for mHandler messages; only their distinctness matters.
     */
    private static final int onPrepared = 20;
    private static final int onProgress = 22;
    private static final int onComplete = 23;
    private static final int onCacheComplete = 24;
    private static final int onError = 25;
    private static final int onSpeed = 26;
    private static final int onOpenListen = 10;
    private static final int onBufferUpdate = 21;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * handleMessage runs there rather than on the thread that made the player callback.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case onPrepared: {
                    hideDialog();
                    mIsPlaying = true;
                    mPlayIV.setImageDrawable(getResources().getDrawable(R.drawable.ic_detector_record_play_pause));
                    Info info = (Info) msg.obj;
                    if (info != null) {
                        // Duration arrives in milliseconds while the seek bar counts seconds, e.g.
                        // 125000 ms gives max 125 and end label "02:05".
                        int duration = (int) info.duration;
                        mSeekBar.setMax(duration / 1000);
                        mEndTimeTV.setText(getProgressTime(duration));
                    }
                    break;
                }
                case onProgress: {
                    // arg1 is treated as seconds: it goes straight to the seconds-based seek bar
                    // and is multiplied by 1000 for the label.
                    mSeekBar.setProgress(msg.arg1);
                    mStartTimeTV.setText(getProgressTime(msg.arg1 * 1000));
                    break;
                }
                case onComplete: {
                    mIsPlaying = false;
                    // Completion may arrive after the fragment has left its activity, when
                    // getResources would throw, so the icon is only changed while attached.
                    if (isAdded()) {
                        mPlayIV.setImageDrawable(getResources().getDrawable(R.drawable.ic_detector_record_play_play));
                    }
                    mSpeedTV.setText("0kb/s");
                    break;
                }
                case onCacheComplete: {
                    // Lets the player mark alarm points on the seek bar, then refreshes the list
                    // from the same player.
                    if (mPlayer != null) {
                        mPlayer.markAlarm(mSeekBar);
                    }
                    updateAlarmIndex();
                    break;
                }
                case onError: {
                    hideDialog();
                    mIsPlaying = false;
                    mPlayIV.setImageDrawable(getBase().getResources().getDrawable(R.drawable.ic_detector_record_play_play));
                    mSpeedTV.setText("0kb/s");
                    // Fully qualified so it does not resolve to java.lang.Error.
                    com.welnonor.detector.entity.Error error = (com.welnonor.detector.entity.Error) msg.obj;
                    if (error != null) {
                        mLog.e(error.getCode() + " - " + error.getError());
                        showToast("[" + error.getCode() + "]" + error.getError());
                    }
                    break;
                }
                case onSpeed: {
                    mSpeedTV.setText(msg.arg1 + "kb/s");
                    break;
                }
                case onOpenListen: {
                    // Clears the audio buffering tip 3 s after listening was switched on.
                    mTipTV.setText(null);
                    break;
                }
            }
        }
    };

    public static DetectorRecordPlayFragment newInstance(String tid, String file) {
        DetectorRecordPlayFragment fragment = new DetectorRecordPlayFragment();
        Bundle args = new Bundle();
        args.putString(TID, tid);
        args.putString(FILE, file);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTid = getArguments().getString(TID);
            mFile = getArguments().getString(FILE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detector_record_play, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.detector_record_play_title));
        init();
        UsageManager.getInstance().pageUsage(210);
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }

    private void init() {
        lastClickTime = System.currentTimeMillis();
        // Sizes the video area to 16:9 of the screen width using integer division, e.g. width 1080
        // gives 1080/16 = 67, times 9 = 603 pixels.
        mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DpiUtils.getWidth() / 16 * 9));
        mSeekBar.setOnSeekBarChangeListener(this);
        setAdapter();
    }

    private void setAdapter() {
        // Row titles number alarms from 1 and show the timestamp string parsed and divided by
        // 1000; the time row parses the alarm timestamp as a long for TimeUtils.
        mAdapter = new CommonAdapter<Index>(getBase(), new ArrayList<>(), R.layout.item_detector_record_alarm_list) {
            @Override
            protected void convert(ViewHolder holder, Index index, int position) {
                holder.setText(R.id.tv_item_detector_record_alarm_list_title,
                        getString(R.string.detector_record_play_prefix) + (position + 1)
                                + getString(R.string.detector_record_play_center)
                                + Integer.valueOf(index.getTimestamp()) / 1000
                                + getString(R.string.detector_record_play_suffix));
                holder.setText(R.id.tv_item_detector_record_alarm_list_time,
                        getString(R.string.detector_record_play_alarm_time) + "：" + TimeUtils.longToDatetime(Long.parseLong(index.getAlarmTimestamp())));
                holder.getView(R.id.tv_item_detector_record_alarm_list_jump).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the row position, which is the adapter item jump reads back.
                        jump(position);
                    }
                });
            }
        };
        mListView.setAdapter(mAdapter);
    }

    /**
     * Seeks to a few seconds before the chosen alarm so its lead-up is visible, after the cache
     * and 3-second throttle checks pass.
     */
    private void jump(int position) {
        if (!mIsCacheIndex) {
            showToast(getString(R.string.detector_record_play_seek_tip));
            return;
        }

        if (System.currentTimeMillis() - lastClickTime < 3000) {
            showToast(getString(R.string.operating_frequency_tip));
            // A refused tap also restarts the window, so repeated taps keep being refused until 3
            // s pass without one.
            lastClickTime = System.currentTimeMillis();
            return;
        }
        lastClickTime = System.currentTimeMillis();

        Index item = mAdapter.getItem(position);
        if (item != null && item.getTimestamp() != null) {
            showDialog(getString(R.string.detector_record_play_seek));
            try {
                // Timestamp is milliseconds; 12000 gives 12 and then 7, while 4000 gives 4 and is
                // not reduced because it is not above 5.
                int index = Integer.valueOf(item.getTimestamp()) / 1000;
                if (index > 5) {
                    index -= 5;
                }
                mPlayer.seekTo(index);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Releasing first means a fragment restarted after onStop never keeps the old player
        // alongside the new one.
        releasePlay();
        initPlayer();
    }

    private void initPlayer() {
        mPlayer = DetPlayer.newInstance();
        // A new player has no cached index yet, so seeking stays blocked until its own
        // onCacheComplete.
        mIsCacheIndex = false;
        mPlayer.setToken(getUserArguments().getSession());
        mPlayer.setPlayWindow(mFrameLayout);
        mPlayer.setTid(mTid);
        mPlayer.setOnPlayListener(this);
        mPlayer.setOnSpeedListener(this);

        String device_ip;
        int device_port;
        if (FileUtils.getBooleanPref("stream_protocol")) {
            device_ip = getUserArguments().getIntranetIP();
            device_port = getUserArguments().getIntranetPort();
        } else {
            device_ip = getUserArguments().getOutIP();
            device_port = getUserArguments().getOutPort();
        }
        String url = "http://" + device_ip + ":" + device_port;
        mPlayer.setServer(url);
    }

    @Override
    public void onResume() {
        super.onResume();
        play();
    }

    private void play() {
        // The dialog is hidden when onPrepared or onError reaches the handler.
        showDialog();
        mPlayer.playFile(mFile);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_detector_record_play_full) {
            switchScreen();
        } else if (v.getId() == R.id.iv_detector_record_play_play) {
            // The flag is flipped before the player call and the icon then shows the action the
            // next tap will take.
            if (mIsPlaying) {
                mIsPlaying = false;
                mPlayer.pause();
                mPlayIV.setImageDrawable(getResources().getDrawable(R.drawable.ic_detector_record_play_play));
            } else {
                mIsPlaying = true;
                mPlayer.resume();
                mPlayIV.setImageDrawable(getResources().getDrawable(R.drawable.ic_detector_record_play_pause));
            }
        } else if (v.getId() == R.id.rl_detector_record_play) {
            // INVISIBLE rather than GONE keeps the control bar's space, so the video area does not
            // shift when it is toggled.
            if (mSeekRelativeLayout.getVisibility() == View.VISIBLE) {
                mSeekRelativeLayout.setVisibility(View.INVISIBLE);
            } else {
                mSeekRelativeLayout.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.iv_detector_record_play_voice) {
            if (mIsListen) {
                mIsListen = false;
                mPlayer.closeListen();
                mVoiceIV.setImageResource(R.drawable.ic_voice_close);
            } else {
                mIsListen = true;
                mPlayer.openListen();
                mVoiceIV.setImageResource(R.drawable.ic_voice_open);
                mTipTV.setText(getString(R.string.detector_record_play_tip_audio_buffering));
                // The tip is cleared after 3 s by a delayed message, whether or not audio has
                // started.
                mHandler.sendEmptyMessageDelayed(onOpenListen, 3000);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first leaves full screen and is consumed; only in portrait does it reach the base
        // handling.
        if (mFullScreen) {
            switchScreen();
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Toggles between portrait with toolbar and a landscape full-screen window by changing
     * FLAG_FULLSCREEN, orientation, toolbar visibility and the video area size.
     */
    private void switchScreen() {
        if (mFullScreen) {
            WindowManager.LayoutParams attrs = getBase().getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getBase().getWindow().setAttributes(attrs);
            getBase().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mToolbar.setVisibility(View.VISIBLE);
            // Restores the same 16:9 height that init sets.
            mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DpiUtils.getWidth() / 16 * 9));
            mFullScreen = false;
        } else {
            WindowManager.LayoutParams attrs = getBase().getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getBase().getWindow().setAttributes(attrs);
            getBase().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mToolbar.setVisibility(View.GONE);
            // Width and height are swapped from the portrait screen size because the orientation
            // is switched to landscape at the same time.
            mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(DpiUtils.getHeight(), DpiUtils.getWidth()));
            mFullScreen = true;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Here the throttle runs before the cache check, so a drag refused for missing cache still
        // restarts the 3-second window.
        if (System.currentTimeMillis() - lastClickTime < 3000) {
            showToast(getString(R.string.operating_frequency_tip));
            lastClickTime = System.currentTimeMillis();
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if (!mIsCacheIndex) {
            showToast(getString(R.string.detector_record_play_seek_tip));
            return;
        }

        showDialog(getString(R.string.detector_record_play_seek));
        // Progress is in seconds, the unit the seek bar max was set in.
        int progress = seekBar.getProgress();
        mPlayer.seekTo(progress);
    }

    @Override
    public void onPrepared(Info info) {
        // Callbacks only forward to mHandler so that all view changes happen on the handler's
        // thread.
        Message msg = mHandler.obtainMessage();
        msg.what = onPrepared;
        msg.obj = info;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onProgress(int position, Node node) {
        Message msg = mHandler.obtainMessage();
        msg.what = onProgress;
        msg.arg1 = position;
        msg.obj = node;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onBufferUpdate(int percent, Node node) {

    }

    @Override
    public void onCacheComplete() {
        // Set directly in the callback, so seeking is allowed as soon as it returns, before the
        // handler has filled the list.
        mIsCacheIndex = true;
        mHandler.sendEmptyMessage(onCacheComplete);
    }

    @Override
    public void onComplete() {
        mHandler.sendEmptyMessage(onComplete);
    }

    @Override
    public void onError(com.welnonor.detector.entity.Error error) {
        Message msg = mHandler.obtainMessage();
        msg.what = onError;
        msg.obj = error;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onSpeed(int speed) {
        Message msg = mHandler.obtainMessage();
        msg.what = onSpeed;
        msg.arg1 = speed;
        mHandler.sendMessage(msg);
    }

    /**
     * 缓存完后更新告警时间点列表
     */
    private void updateAlarmIndex() {
        // Keeps only entries flagged as alarm frames; when the player returns null or an empty
        // list, the rows already shown stay.
        if (mPlayer != null) {
            List<Index> alarmIndexList = mPlayer.getAlarmIndexList();
            if (alarmIndexList != null && alarmIndexList.size() > 0) {
                mAdapter.clear();
                for (Index index : alarmIndexList) {
                    if (index.isAlarmFrame()) {
                        mAdapter.add(index);
                    }
                }
            }
        }
    }

    private String getProgressTime(long m) {
        // Formats milliseconds as mm:ss with minutes uncapped, e.g. 3725000 gives 3725 s, 62 min
        // and 5 s, shown as "62:05".
        int s = (int) (m / 1000);
        int m2 = s / 60;
        int s2 = s - m2 * 60;
        return (m2 < 10 ? "0" + m2 : "" + m2) + ":" + (s2 < 10 ? "0" + s2 : "" + s2);
    }

    private void stopPlay() {
        // Stopping keeps the player object; onResume later calls playFile on it again.
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    private void releasePlay() {
        // Nulling the field makes a second call harmless and marks that no player exists.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopPlay();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releasePlay();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Shrinks the pressed view to 94% and back within 100 ms; returning false leaves the event
        // unconsumed, so the click listener still fires.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            ObjectAnimator.ofPropertyValuesHolder(view,
                    PropertyValuesHolder.ofFloat("scaleX", 1f, 0.94f, 1f),
                    PropertyValuesHolder.ofFloat("scaleY", 1f, 0.94f, 1f))
                    .setDuration(100)
                    .start();
        }
        return false;
    }
}
