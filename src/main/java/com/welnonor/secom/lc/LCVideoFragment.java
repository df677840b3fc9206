/*
 * Plays one video from a path passed in the fragment arguments, using a MediaPlayer drawn onto a
 * SurfaceView, with a seek bar, elapsed and total time labels, and a full-screen toggle. Once the
 * view exists, init sizes the player area, builds and wires the player, then starts asynchronous
 * preparation; onPrepared then starts playback and the progress timer. A java.util.Timer task
 * polls the player every 10 ms, moving the seek bar and handing the elapsed time to a Handler that
 * sets the label text. Dragging the seek bar stops the timer, and releasing it seeks and builds a
 * new one; pausing the fragment also stops it.
 */
package com.welnonor.secom.lc;

import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welnonor.secom.R;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.utils.DpiUtils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class LCVideoFragment extends BaseFragment implements View.OnClickListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener,MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener,
        SeekBar.OnSeekBarChangeListener{

    public static final String PATH = "path";
    /**
     * Set in onPrepared and cleared before release; seeking is only done while it is true, since
     * the player cannot seek before preparation finishes.
     */
    private boolean mIsPrepared = false;
    @Id(id = R.id.pb_more_lc_video)
    private ProgressBar mProgressBar;
    @Id(id = R.id.sb_more_lc_video)
    private SeekBar mTimeProgress;
    @Id(id = R.id.sv_more_lc_video)
    private SurfaceView mSurfaceView;
    @Id(id = R.id.tv_lc_video_start_time)
    private TextView mStartTimeTV;
    @Id(id = R.id.tv_lc_video_end_time)
    private TextView mEndTimeTV;
    @Id(id = R.id.rl_lc_video, onClick = true)
    private RelativeLayout mRelativeLayout;
    @Id(id = R.id.ll_lc_video_menu)
    private LinearLayout mLinearLayout;
    @Id(id = R.id.iv_lc_video_full_screen, onClick = true)
    private ImageView mFullscreenIV;


    private String mFilePath;
    private MediaPlayer mMediaPlayer;

    /**
     * Last position in milliseconds, written by the timer thread and read by the handler to fill
     * the elapsed-time label.
     */
    private int mCurrentPosition;

    //定时器相关
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * The no-argument Handler uses the looper of the thread that creates the fragment, so the
     * label text set by what == 1 is changed there rather than on the Timer thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    mStartTimeTV.setText(intToHourMinute(mCurrentPosition / 1000) + "");
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * True while the current mTimerTask is scheduled; it stops the same task being scheduled
     * twice, which Timer rejects with an exception.
     */
    private boolean mIsSchedule = false;
    private boolean mIsFullScreen = false;
    
    public LCVideoFragment() {
        // Required empty public constructor
    }

    public static LCVideoFragment newInstance(String path) {
        LCVideoFragment fragment = new LCVideoFragment();
        Bundle args = new Bundle();
        args.putString(PATH, path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mFilePath = getArguments().getString(PATH);
            mLog.e("mFilePath = " + mFilePath);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lc_video, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }
    
    private void init() {
        // Keeps a 16:9 box from the width DpiUtils reports, dividing before multiplying: a width
        // of 1080 gives 1080 / 16 = 67, times 9 = 603.
        mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DpiUtils.getWidth() / 16
                * 9));
        setOnListener();
        initPlayer();
    }

    private void setOnListener() {
        mTimeProgress.setOnSeekBarChangeListener(this);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
    }

    /**
     * Preparation is asynchronous, so playback begins in onPrepared, not here; a failed
     * setDataSource shows an error toast and hides the loading spinner.
     */
    private void initPlayer() {
        try {
            mMediaPlayer.setDataSource(mFilePath);
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            showToast(getString(R.string.lc_video_play_error));
            mProgressBar.setVisibility(View.GONE);
        }
    }

    //初始化定时器
    @Override
    public void onStart() {
        super.onStart();
        // Builds a fresh Timer and task without scheduling them; scheduling waits for playVideo or
        // startTimer.
        initTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback is paused but not resumed in any lifecycle method, and the timer is stopped so
        // the poller does not keep running while the fragment is paused.
        if(mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        stopTimer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // init builds a new player each time the view is created, so this one is let go here.
        mIsPrepared = false;
        mMediaPlayer.release();
    }


    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        showToast(getString(R.string.lc_video_play_error));
        // Returning false makes MediaPlayer go on to call onCompletion, which does nothing here.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mIsPrepared = true;
        playVideo();
        // Duration comes in milliseconds and is shown and used as the seek bar maximum in whole
        // seconds, so the seek bar works in seconds.
        mEndTimeTV.setText(intToHourMinute(mp.getDuration() / 1000));
        mTimeProgress.setMax(mp.getDuration() / 1000);
        if(mProgressBar.getVisibility() == View.VISIBLE) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops polling so the timer does not move the thumb while the user drags it.
        stopTimer();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(mIsPrepared) {
            // Progress is in seconds; multiplying by 1000 turns it back into the milliseconds
            // seekTo expects, so 90 seeks to 90000.
            mMediaPlayer.seekTo(seekBar.getProgress() * 1000);
            mMediaPlayer.start();
            startTimer();
        }
    }

    private void playVideo(){
        mMediaPlayer.setDisplay(mSurfaceView.getHolder());
        mMediaPlayer.start();
        //开启定时器
        if(!mIsSchedule) {
            // A cancelled Timer cannot be reused, so stopTimer nulls both fields and a new pair is
            // built here when either is missing.
            if(mTimer == null || mTimerTask == null) {
                initTimer();
            }
            mTimer.schedule(mTimerTask, 0, 10);
            mIsSchedule = true;
        }
        // After the block above has scheduled the task this does nothing, because mIsSchedule is
        // already true.
        startTimer();
    }


    //将int数值转换为占两位的String字符串
    public String intToHourMinute(int time) {
        int h = time / 60;
        int minute = time % 60;

        String minuteString = minute + "";
        String hourString = h + "";

        return (h < 10 ? "0" + hourString : hourString) + ":" + (minute < 10 ? "0" + minuteString : minuteString);
    }

    private void initTimer(){
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                timerRun();
            }
        };
    }

    /**
     * Runs on the Timer thread every 10 ms; it reads the position twice, once in seconds for the
     * seek bar and once in milliseconds for the label.
     */
    private void timerRun(){
        mTimeProgress.setProgress(mMediaPlayer.getCurrentPosition() / 1000);
        mCurrentPosition = mMediaPlayer.getCurrentPosition();
        Message message = new Message();
        message.what = 1;
        mHandler.sendMessage(message);
    }

    private void startTimer(){
        if(!mIsSchedule) {
            if(mTimer == null || mTimerTask == null) {
                initTimer();
            }
            mTimer.schedule(mTimerTask, 0, 10);
            mIsSchedule = true;
        }
    }

    /**
     * Timer.cancel makes the timer unusable, so both references are dropped and mIsSchedule is
     * cleared; the next startTimer then builds a new timer and task.
     */
    private void stopTimer(){
        if(null != mTimer) {
            mTimer.cancel();
            mTimer = null;
        }
        if(null != mTimerTask) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        mIsSchedule = false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_lc_video:
                // Tapping the video area shows or hides the control bar, using INVISIBLE so the
                // layout keeps its space.
                showControlLayout();
                break;
            case R.id.iv_lc_video_full_screen:
                switchScreen();
                break;
        }
    }

    private void showControlLayout() {
        if(mLinearLayout.getVisibility() == View.VISIBLE) {
            mLinearLayout.setVisibility(View.INVISIBLE);
        } else {
            mLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    private void switchScreen() {
        // Leaving full screen clears FLAG_FULLSCREEN, goes back to portrait and restores the 16:9
        // box at the reported screen width.
        if(mIsFullScreen) {
            WindowManager.LayoutParams attr = getBase().getWindow().getAttributes();
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getBase().getWindow().setAttributes(attr);
            getBase().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(DpiUtils.getWidth(), DpiUtils.getWidth()
                    / 16 * 9));
            mIsFullScreen = false;

        } else {
            WindowManager.LayoutParams attr = getBase().getWindow().getAttributes();
            attr.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getBase().getWindow().setAttributes(attr);
            getBase().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // In landscape the reported height and width are passed as the box's width and height,
            // assuming they were read in portrait.
            mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(DpiUtils.getHeight(), DpiUtils.getWidth()));
            mIsFullScreen = true;
        }
    }

    @Override
    public boolean onBackPressed() {
        // A back press while in full screen only leaves full screen and returns true instead of
        // passing the press to the base class.
        if(mIsFullScreen) {
            switchScreen();
            return true;
        }
        return super.onBackPressed();
    }
}
