/*
 * Plays back one recorded video clip in an SDK play window, with a play/pause button, a seek bar,
 * start and end time labels and a full-screen toggle. The record, token and device id arrive as
 * fragment arguments. The window is created in onActivityCreated, playback starts in onResume, is
 * paused and stopped in onPause, and the window is released in onDestroyView. SDK callbacks never
 * touch views themselves: they post what codes 100, 101 and 200 to mHandler, whose handleMessage
 * updates the UI and flags. mIsPlaying, mTouchSeekBar and mCurrentTime are shared by the click
 * handler, the seek bar listener and the handler, and decide whether a tap plays from the start,
 * resumes or pauses.
 */
package com.welnonor.secom.lc;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welnonor.secom.R;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.welnonor.secom.lc.entity.RecordInfo;
import com.welnonor.secom.utils.DpiUtils;
import com.lorreno.opensdk.listener.LCOpenSDK_EventListener;
import com.lorreno.opensdk.media.LCOpenSDK_PlayWindow;

public class LCVideoPlayFragment extends BaseFragment implements View.OnClickListener{
    @Id(id = R.id.tb_lc_video)
    private BaseToolBar mToolbar;
    @Id(id = R.id.fl_lc_video)
    private FrameLayout mFrameLayout;
    /**
     * The three views declared with onClick = true are exactly the ids dispatched in onClick.
     */
    @Id(id = R.id.rl_lc_video,onClick = true)
    private RelativeLayout mRelativeLayout;
    @Id(id = R.id.iv_lc_video_play,onClick = true)
    private ImageView mPlayIV;
    @Id(id = R.id.tv_lc_video_start_time)
    private TextView mStartTimeTV;
    @Id(id = R.id.tv_lc_video_end_time)
    private TextView mEndTimeTV;
    @Id(id = R.id.iv_lc_video_full_screen,onClick = true)
    private ImageView mFullscreenIV;
    @Id(id = R.id.sb_lc_video_progress)
    private SeekBar mTimeSeekBar;
    @Id(id = R.id.ll_lc_video_menu)
    private LinearLayout mLinearLayout;
    @Id(id = R.id.pb_more_lc_video)
    private ProgressBar mProgressBar;

    /**
     * Created in init and released in onDestroyView; every playback call between those goes
     * through this window.
     */
    protected LCOpenSDK_PlayWindow mPlayWindow;

    /**
     * 回放视频数据模型
     */
    private RecordInfo mRecordInfo;

    /**
     * Argument keys: PARAM holds the serialized RecordInfo, PARAM1 the token and PARAM2 the device
     * id, written by newInstance and read back in onCreate.
     */
    public static final String PARAM = "param";
    public static final String PARAM1 = "param1";
    public static final String PARAM2 = "param2";

    /**
     * Record end minus start; the code divides it by 1000 to get the seconds used for the seek bar
     * maximum and the end label.
     */
    private long mRecordLength;
    /**
     * Player time from the first onPlayerTime callback, captured while this is still 0, and
     * subtracted from later times to get elapsed seconds.
     */
    private long mStartTime;
    private String mToken;
    private String mDeviceId;

    private View mRootView;
    private boolean isFullScreen;
    private boolean mIsPlaying;
    /**
     * True while the user drags the seek bar; time updates then leave the bar and start label
     * alone so the thumb is not pulled back under the finger.
     */
    private boolean mTouchSeekBar;

    /**
     * Arguments set here survive fragment recreation, and onCreate reads them with the same keys.
     */
    public static LCVideoPlayFragment newInstance(RecordInfo param,String token,String deviceId) {
        LCVideoPlayFragment fragment = new LCVideoPlayFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM, param);
        args.putString(PARAM1, token);
        args.putString(PARAM2, deviceId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mRecordInfo = (RecordInfo) getArguments().getSerializable(PARAM);
            mToken = getArguments().getString(PARAM1);
            mDeviceId = getArguments().getString(PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_lc_video_play, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }

    /**
     * Runs from onActivityCreated, so mPlayWindow exists before onResume calls resume and play on
     * it.
     */
    private void init() {
        if(mRecordInfo!=null){
            mRecordLength = mRecordInfo.getEndTime()-mRecordInfo.getStartTime();
        }
        // Height is width/16*9 in integer math, so a 1080-pixel-wide screen gives 1080/16 = 67,
        // times 9 = 603 pixels rather than 607.5.
        mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DpiUtils.getWidth()/16*9));
        mPlayWindow = new LCOpenSDK_PlayWindow();
        mPlayWindow.initPlayWindow(getBase(), mFrameLayout, 0);
        setOnListener();
    }

    private void setOnListener() {
        // These callbacks only post messages, and each checks mHandler for null because release
        // clears it in onPause, so events arriving while paused are dropped.
        mPlayWindow.setWindowListener(new LCOpenSDK_EventListener() {
            @Override
            public void onPlayBegan(int i) {
                super.onPlayBegan(i);
                mLog.e("mPlayWindow onPlayBegan:index:" + i);
                if(mHandler != null){
                    mHandler.sendEmptyMessage(101);
                }
            }

            @Override
            public void onPlayerResult(int i, String s, int i1) {
                super.onPlayerResult(i, s, i1);
                mLog.e("onPlayerResult:code:" + s + " resultSource:" + i1);
                if(mHandler == null){
                    return;
                }
                // Result source 99 always stops playback; otherwise which result codes stop it
                // depends on the record type, and codes not listed here are ignored.
                if(i1 == 99){
                    mHandler.sendEmptyMessage(100);
                }else{
                    if(mRecordInfo != null && mRecordInfo.getType() == RecordInfo.RecordType.PublicCloud){
                        if(s.equals("0") || s.equals("11")){
                            mHandler.sendEmptyMessage(100);
                        }else if(s.equals("4")){
                            mHandler.sendEmptyMessage(100);
                        }
                    }else{
                        if(s.equals("1")){
                            mHandler.sendEmptyMessage(100);
                        }else if(s.equals("0") || s.equals("3") || s.equals("7")){
                            mHandler.sendEmptyMessage(100);
                        }
                    }
                }
            }

            @Override
            public void onPlayFinished(int i) {
                super.onPlayFinished(i);
                if(mHandler != null){
                    mHandler.sendEmptyMessage(100);
                }
            }

            @Override
            public void onPlayerTime(int index, long time) {
                super.onPlayerTime(index, time);
                mLog.e("onPlayerTime time = " + time);
                // Example: if the first callback reports 5000, a later time of 5065 shows as 65
                // elapsed seconds, "01:05".
                if(0L == mStartTime){
                    mStartTime = time;
                }
                if(mHandler != null){
                    Message message = mHandler.obtainMessage();
                    message.obj = time;
                    message.what = 200;
                    mHandler.sendMessage(message);
                }
            }
        });
        mTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mLog.v("Changed " + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mTouchSeekBar = true;
                mLog.e("StartTouch " + seekBar.getProgress());
            }

            // A seek is sent only while playing; the loading dialog shown here is hidden again by
            // the code-101 message or by stop.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(mIsPlaying){
                    showDialog();
                    mTouchSeekBar = false;
                    mLog.e("StopTouch " + seekBar.getProgress());
                    // Progress is in elapsed seconds, matching the max set in showEndTime, and is
                    // passed to seek unchanged.
                    mPlayWindow.seek(seekBar.getProgress());
                }
            }
        });
    }

    /**
     * Runs on the looper of the thread that creates the fragment, so view changes requested by SDK
     * callbacks happen there. Code 101 marks playback as started, turns audio on and shows the end
     * time; 100 stops everything; 200 carries the player time in obj.
     */
    protected Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 101:
                    mIsPlaying = true;
                    mPlayIV.setImageResource(R.drawable.ic_play_video_pause);
                    openAudio();
                    hideDialog();
                    mProgressBar.setVisibility(View.INVISIBLE);
                    showEndTime();
                    break;
                case 100:
                    mIsPlaying = false;
                    mPlayIV.setImageResource(R.drawable.ic_play_video_play);
                    stop();
                    break;
                case 200:
                    if(!mTouchSeekBar){
                        showTime((Long) msg.obj);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Keeps the handler instance so onResume can restore mHandler after release has set it to
     * null.
     */
    private final Handler mMainHandler = mHandler;

    @Override
    public void onResume() {
        super.onResume();
        // Restored before play so the callbacks of the new stream reach the UI.
        mHandler = mMainHandler;
        mPlayWindow.resume();
        play();
    }

    /**
     * Stops any current stream first, which also resets the labels, the seek bar and mCurrentTime.
     * It then opens a cloud stream by record id or an RTSP playback by file path, depending on the
     * record type.
     */
    private void play(){
        stop();
        showDialog();
        mPlayWindow.setStreamCallback(1);
        if(mRecordInfo.getType() == RecordInfo.RecordType.PublicCloud) {
            mPlayWindow.playCloud(mToken, mDeviceId, mDeviceId, mRecordInfo.getRecordID(), 0, 86400);
        }else{
            mPlayWindow.playRtspPlaybackByFileName(mToken,mDeviceId,mDeviceId,mRecordInfo.getRecordPath());
        }
    }

    /**
     * Resets both flags and the saved position to zero, so the next play tap restarts from the
     * beginning instead of resuming.
     */
    private void stop(){
        hideDialog();
        closeAudio();
        mCurrentTime = 0L;
        mTimeSeekBar.setProgress(0);
        mStartTimeTV.setText("00:00");
        mPlayIV.setImageResource(R.drawable.ic_play_video_play);
        mIsPlaying = false;
        mTouchSeekBar = false;
        if(mRecordInfo.getType() == RecordInfo.RecordType.PublicCloud) {
            mPlayWindow.stopCloud();
        }else{
            mPlayWindow.stopRtspPlayback();
        }
    }

    /**
     * Saves the seek bar position in seconds so continuePlay can seek back to it; if the pause
     * happened at second 0, the next tap calls play and restarts the stream instead.
     */
    private void pause(){
        mPlayWindow.pause();
        mPlayIV.setImageResource(R.drawable.ic_play_video_play);
        mIsPlaying = false;
        mCurrentTime = mTimeSeekBar.getProgress();
        mLog.e("pause() CurrentTime -- "+mCurrentTime);
    }

    /**
     * Resumes the window before seeking to the saved second.
     */
    private void continuePlay(){
        mLog.e("continuePlay() CurrentTime -- "+mCurrentTime);
        showDialog();
        mPlayWindow.resume();
        mPlayWindow.seek(mCurrentTime);
    }

    /**
     * Returns true only when the SDK call returns 1; the callers here ignore the result.
     */
    private boolean openAudio(){
        return mPlayWindow.playAudio()==1;
    }

    private boolean closeAudio(){
        return mPlayWindow.stopAudio()==1;
    }

    /**
     * Converts absolute player time to elapsed seconds and formats it as zero-padded mm:ss. Times
     * past the clip length in seconds are skipped, so the label and bar stop at the end; a value
     * of 125 becomes "02:05".
     */
    private void showTime(long time){
        long currentTime = time-mStartTime;
        if(currentTime<=mRecordLength/1000) {
            int minu = (int) (currentTime / 60);
            int secon = (int) (currentTime % 60);
            String m = minu + "";
            String s = secon + "";
            m = minu < 10 ? "0" + minu : m;
            s = secon < 10 ? "0" + secon : s;
            mStartTimeTV.setText(m + ":" + s);
            mTimeSeekBar.setProgress((int) currentTime);
        }
    }

    /**
     * Resume position in seconds; 0 means no saved position, which onClick treats as start over.
     */
    private long mCurrentTime;
    /**
     * Example: a length of 125000 gives a seek bar max of 125 and the label "02:05".
     */
    private void showEndTime(){
        int minu = (int) (mRecordLength / 1000 / 60);
        int secon = (int) (mRecordLength / 1000 % 60);
        String m = minu + "";
        String s = secon + "";
        m = minu < 10 ? "0" + minu : m;
        s = secon < 10 ? "0" + secon : s;
        mTimeSeekBar.setMax((int)(mRecordLength/1000));
        mEndTimeTV.setText(m + ":" + s);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_lc_video_play:
                if(mIsPlaying){
                    pause();
                }else{
                    if (0L == mCurrentTime){
                        play();
                    }else{
                        continuePlay();
                    }
                }
                break;
            case R.id.rl_lc_video:
                showControlLayout();
                break;
            case R.id.iv_lc_video_full_screen:
                switchScreen();
                break;
        }
    }

    /**
     * Switches between VISIBLE and INVISIBLE, so the hidden bar still keeps its space in the
     * layout.
     */
    private void showControlLayout(){
        if(mLinearLayout.getVisibility() == View.VISIBLE){
            mLinearLayout.setVisibility(View.INVISIBLE);
        }else{
            mLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Changes the fullscreen window flag and the orientation together. In full screen the
     * container is sized DpiUtils height by width, swapping the two measures used for portrait;
     * leaving restores the 16:9 portrait size.
     */
    private void switchScreen() {
        if (isFullScreen) {
            WindowManager.LayoutParams lp = getBase().getWindow().getAttributes();
            lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getBase().getWindow().setAttributes(lp);
            getBase().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(DpiUtils.getWidth(), DpiUtils.getWidth()/16*9));
            isFullScreen = false;
        } else {
            WindowManager.LayoutParams lp = getBase().getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getBase().getWindow().setAttributes(lp);
            getBase().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(DpiUtils.getHeight(), DpiUtils.getWidth()));
            isFullScreen = true;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first leaves full screen and reports the event as handled; only in portrait does it
        // fall through to the base class.
        if (isFullScreen) {
            switchScreen();
            return true;
        } else {
            return super.onBackPressed() ;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        release();
    }

    /**
     * Pauses the window, clears mHandler so late callbacks are dropped, then stop tears down the
     * stream and resets the controls. onResume later restarts playback from zero through play.
     */
    private void release() {
        mPlayWindow.pause();
        if (mHandler != null) {
            mHandler = null;
        }
        stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Counterpart of initPlayWindow in init; by now onPause has already stopped the stream.
        mPlayWindow.uninitPlayWindow();
    }
}
