/*
 * Plays back one recorded clip, either a cloud record or a device record, through the EZ Open SDK
 * player onto a SurfaceView, with play and pause, seeking, an elapsed-time readout and a
 * full-screen toggle. Arguments come from one of the two factory methods and are read in onCreate;
 * init then computes the clip length and wires the seek bar, and onResume calls prepare, which
 * builds the player on a pooled background thread. The player reports through XHandler on the main
 * thread into message, which drives the playing state, a periodic timer that updates time and
 * progress, and the password dialog. onPause releases the timer, player and pool, so every resume
 * builds them again.
 */
package com.welnonor.secom.ez;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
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
import com.welnonor.secom.utils.RxTimerUtils;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EZVideoFragment extends BaseFragment implements View.OnClickListener {

    public static final String TOKEN = "TOKEN";
    public static final String SERIAL = "SERIAL";
    public static final String CHANNEL = "CHANNEL";
    public static final String ENCRYPT = "ENCRYPT";
    /**
     * FILE1 carries a cloud record and FILE2 a device record; every branch below checks the cloud
     * one first and falls back to the device one.
     */
    public static final String FILE1 = "FILE1";
    public static final String FILE2 = "FILE2";

    private String mToken;
    private String mDeviceSerial;
    private int mChannelNo;
    private boolean mIsEncrypt;
    private EZCloudRecordFile mCloudRecordFile;
    private EZDeviceRecordFile mDeviceRecordFile;

    @Id(id = R.id.sv_ez_video)
    private SurfaceView mSurfaceView;
    @Id(id = R.id.rl_ez_video, onClick = true)
    private RelativeLayout mRelativeLayout;
    @Id(id = R.id.tv_ez_video_start_time)
    private TextView mStartTimeTV;
    @Id(id = R.id.tv_ez_video_end_time)
    private TextView mEndTimeTV;
    @Id(id = R.id.iv_ez_video_play, onClick = true)
    private ImageView mPlayIV;
    @Id(id = R.id.iv_ez_video_full_screen, onClick = true)
    private ImageView mFullScreenIV;
    @Id(id = R.id.ll_ez_video_menu)
    private LinearLayout mLinearLayout;
    @Id(id = R.id.sb_ez_video_progress)
    private SeekBar mTimeSeekBar;
    @Id(id = R.id.pb_more_ez_video)
    private ProgressBar mProgressBar;
    /**
     * Tracks which branch switchScreen takes next; onBackPressed also reads it.
     */
    private boolean isFullScreen;
    private EZOpenSDK mEzSDK;
    private EZPlayer mEzPlayer;
    private Handler mHandler;
    private SurfaceHolder mHolder;
    private ExecutorService mCachedThreadPool;
    /**
     * Clip length in milliseconds, stop minus start, set once in init; the seek bar max and the
     * end-time label use it in seconds.
     */
    private long mRecordLength;
    /**
     * True while the user drags the seek bar, so showTime does not move the thumb under their
     * finger.
     */
    private boolean mTouchSeekBar;
    private boolean mIsPlaying;
    /**
     * Seek bar progress in seconds saved by pause and reset to 0 by stop; onClick resumes when it
     * is nonzero and restarts playback when it is zero.
     */
    private long mCurrentTime;

    /**
     * 云存储回放
     *
     * @param token
     * @param deviceSerial
     * @param channelNo
     * @param isEncrypt
     * @param cloudRecordFile
     */
    public static EZVideoFragment newInstance(String token, String deviceSerial, int channelNo,
                                              boolean isEncrypt, EZCloudRecordFile cloudRecordFile) {
        EZVideoFragment fragment = new EZVideoFragment();
        Bundle args = new Bundle();
        args.putString(TOKEN, token);
        args.putString(SERIAL, deviceSerial);
        args.putInt(CHANNEL, channelNo);
        args.putBoolean(ENCRYPT, isEncrypt);
        // Only FILE1 is set, so FILE2 reads back null in onCreate and every branch takes the cloud
        // record.
        args.putParcelable(FILE1, cloudRecordFile);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 设备本地回放
     *
     * @param token
     * @param deviceSerial
     * @param channelNo
     * @param isEncrypt
     * @return
     */
    public static EZVideoFragment newInstance(String token, String deviceSerial, int channelNo,
                                              boolean isEncrypt, EZDeviceRecordFile deviceRecordFile) {
        EZVideoFragment fragment = new EZVideoFragment();
        Bundle args = new Bundle();
        args.putString(TOKEN, token);
        args.putString(SERIAL, deviceSerial);
        args.putInt(CHANNEL, channelNo);
        args.putBoolean(ENCRYPT, isEncrypt);
        // Only FILE2 is set; FILE1 stays null, so every branch falls to the device record.
        args.putParcelable(FILE2, deviceRecordFile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mToken = getArguments().getString(TOKEN);
            mDeviceSerial = getArguments().getString(SERIAL);
            mChannelNo = getArguments().getInt(CHANNEL);
            mIsEncrypt = getArguments().getBoolean(ENCRYPT);
            mCloudRecordFile = getArguments().getParcelable(FILE1);
            mDeviceRecordFile = getArguments().getParcelable(FILE2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ez_video, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The spinner stays up until message handles a start or failure from the player.
        mProgressBar.setVisibility(View.VISIBLE);
        // Keeps a 16:9 box with integer division first: a width of 1080 gives 1080 / 16 = 67,
        // times 9 = 603 pixels high.
        mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DpiUtils.getWidth() / 16 * 9));
        // The holder is captured here and handed to the player in prepare.
        mHolder = mSurfaceView.getHolder();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the views are set up and before onResume calls prepare, so the seek bar
        // listener and clip length exist before any playback starts.
        init();
    }

    private void init() {
        // Created on the main thread, so messages the player posts to it are handled on the main
        // thread.
        mHandler = new XHandler(this);
        if (mCachedThreadPool == null) {
            mCachedThreadPool = Executors.newCachedThreadPool();
        }
        if (mCloudRecordFile != null) {
            // Example: a record from 10:00:00 to 10:05:30 gives 330000 ms.
            mRecordLength = mCloudRecordFile.getStopTime().getTimeInMillis() - mCloudRecordFile.getStartTime().getTimeInMillis();
        } else {
            mRecordLength = mDeviceRecordFile.getStopTime().getTimeInMillis() - mDeviceRecordFile.getStartTime().getTimeInMillis();
        }
        mTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mTouchSeekBar = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking applies only while playing; when paused, mTouchSeekBar stays true, so
                // showTime keeps leaving the thumb where the user dropped it.
                if (mIsPlaying) {
                    mTouchSeekBar = false;
                    long startTime;
                    if (mCloudRecordFile != null) {
                        startTime = mCloudRecordFile.getStartTime().getTimeInMillis();
                    } else {
                        startTime = mDeviceRecordFile.getStartTime().getTimeInMillis();
                    }
                    // Progress is in seconds: progress 90 on a record starting at time T seeks to
                    // T plus 90000 ms, passed to seekPlayback as an absolute Calendar time.
                    long seekTime = startTime + seekBar.getProgress() * 1000;
                    Calendar time = Calendar.getInstance();
                    time.setTime(new Date(seekTime));
                    mEzPlayer.seekPlayback(time);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume rebuilds the player, because onPause released it.
        prepare();
    }

    /**
     * 准备数据
     */
    private void prepare() {
        showDialog();
        // release nulls the handler and the pool on pause, so both are recreated here before use.
        if (mHandler == null) {
            mHandler = new XHandler(this);
        }
        if (mCachedThreadPool == null) {
            mCachedThreadPool = Executors.newCachedThreadPool();
        }
        mCachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Without a token, posts 32773, which message turns into a load-failure toast, and
                // no player is created.
                if (TextUtils.isEmpty(mToken)) {
                    send(32773);
                    return;
                }
                mEzSDK = EZOpenSDK.getInstance();
                mEzSDK.setAccessToken(mToken);
                try {
                    // A failure to set the video level is only logged; setup carries on.
                    mEzSDK.setVideoLevel(mDeviceSerial, mChannelNo, 2);
                } catch (BaseException e) {
                    e.printStackTrace();
                }
                // The new player gets the handler for its status messages and the holder captured
                // in onViewCreated.
                mEzPlayer = mEzSDK.createPlayer(mDeviceSerial, mChannelNo);
                mEzPlayer.setHandler(mHandler);
                mEzPlayer.setSurfaceHold(mHolder);
                // Encrypted devices first post 401 so the password dialog is shown on the main
                // thread; otherwise playback starts straight from this pool thread.
                if (mIsEncrypt) {
                    send(401);
                } else {
                    realPlay();
                }
            }
        });
    }

    private void showVerifyCodeDialog() {
        final EditText editText = new EditText(getBase());
        editText.setHint(getString(R.string.ez_play_input_password));
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setHintTextColor(getResources().getColor(R.color.gray_72));
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.ez_play_input_title));
        builder.setView(editText);
        builder.setPositiveButton(getString(R.string.ez_play_input_confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final String code = editText.getText().toString().trim();
                        // An empty entry only shows a toast, and playback is not started.
                        if (TextUtils.isEmpty(code)) {
                            showToast(getString(R.string.ez_play_input_password));
                            return;
                        }
                        dialog.dismiss();
                        // The code is applied and playback started on a pool thread, keeping these
                        // player calls off the main thread.
                        mCachedThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                mEzPlayer.setPlayVerifyCode(code);
                                realPlay();
                            }
                        });
                    }
                });
        // Cancel only dismisses; the player stays created, and the play button later calls
        // realPlay without a code.
        builder.setNegativeButton(getString(R.string.ez_play_input_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void realPlay() {
        // The outcome arrives later as a handler message, not as a return value.
        if (mCloudRecordFile != null) {
            mEzPlayer.startPlayback(mCloudRecordFile);
        } else {
            mEzPlayer.startPlayback(mDeviceRecordFile);
        }
    }

    /**
     * 暂停回放
     */
    private void pause() {
        mPlayIV.setImageResource(R.drawable.ic_play_video_play);
        mIsPlaying = false;
        // Saves progress seconds so the next play press resumes; a pause at progress 0 leads to a
        // full restart instead.
        mCurrentTime = mTimeSeekBar.getProgress();
        boolean isPause = mEzPlayer.pausePlayback();
        // The timer is stopped only when pausePlayback reports success.
        if (isPause) {
            startRecordTime(false);
        }
    }

    private void continuePlay() {
        mEzPlayer.resumePlayback();
        mIsPlaying = true;
        mPlayIV.setImageResource(R.drawable.ic_play_video_pause);
        // Restarting the timer also resets the seek bar max and the end-time label through
        // showEndTime.
        startRecordTime(true);
    }

    /**
     * 停止回放
     */
    private void stop() {
        // Clears the UI and flags before stopping the player, so the next play press goes through
        // realPlay from the start.
        mCurrentTime = 0;
        mTimeSeekBar.setProgress(0);
        mStartTimeTV.setText("00:00");
        mPlayIV.setImageResource(R.drawable.ic_play_video_play);
        mIsPlaying = false;
        mTouchSeekBar = false;
        startRecordTime(false);
        mEzPlayer.stopPlayback();
    }

    /**
     * The interval is started and cancelled through RxTimerUtils; starting is skipped while there
     * is no player, and each tick calls showTime.
     */
    private void startRecordTime(boolean isStart) {
        if (isStart) {
            if (mEzPlayer == null) {
                return;
            }
            showEndTime();
            RxTimerUtils.interval(1, new RxTimerUtils.IRxNext() {
                @Override
                public void doNext(long number) {
                    showTime();
                }
            });
        } else {
            RxTimerUtils.cancel();
        }
    }

    private void showTime() {
        // Skips the tick while there is no player or it reports no OSD time.
        if (mEzPlayer == null || mEzPlayer.getOSDTime() == null) {
            return;
        }
        long second;
        // Elapsed seconds are the OSD time minus the record start; ticks beyond the clip length
        // are ignored.
        if (mCloudRecordFile != null) {
            second = (mEzPlayer.getOSDTime().getTimeInMillis()
                    - mCloudRecordFile.getStartTime().getTimeInMillis()) / 1000;
        } else {
            second = (mEzPlayer.getOSDTime().getTimeInMillis()
                    - mDeviceRecordFile.getStartTime().getTimeInMillis()) / 1000;
        }
        if (second > mRecordLength / 1000) {
            return;
        }

        // Worked example: second = 125 gives minute 2 and hour 5, shown as 02:05; at 3600 seconds
        // it shows 60:00.
        int minute = (int) (second / 60);
        int hour = (int) (second % 60);
        String minuteStr = minute + "";
        String hourStr = hour + "";
        if (minute < 10) {
            minuteStr = "0" + minute;
        }
        if (hour < 10) {
            hourStr = "0" + hour;
        }
        mStartTimeTV.setText(minuteStr + ":" + hourStr);
        // The thumb is left alone while the user is dragging it.
        if (!mTouchSeekBar) {
            mTimeSeekBar.setProgress((int) second);
        }
    }

    private void showEndTime() {
        // Same two-part layout as showTime: 330000 ms is 330 s, split into 5 and 30, shown as
        // 05:30, and the seek bar max becomes 330 so progress and seconds share one unit.
        long secondTotal = mRecordLength / 1000;
        int minuteTotal = (int) ((secondTotal / 60));
        int hourTotal = (int) (secondTotal % 60);
        String minuteStrTotal = minuteTotal + "";
        String hourStrTotal = hourTotal + "";
        if (minuteTotal < 10) {
            minuteStrTotal = "0" + minuteTotal;
        }
        if (hourTotal < 10) {
            hourStrTotal = "0" + hourTotal;
        }
        mTimeSeekBar.setMax((int) (mRecordLength / 1000));
        mEndTimeTV.setText(minuteStrTotal + ":" + hourStrTotal);
    }

    private void message(Message msg) {
        // Every message first hides the loading dialog; a non-null obj is shown as a toast unless
        // what is 134.
        hideDialog();
        mLog.e("msg ---  what: " + msg.what + " obj: " + msg.obj);
        String strInfo = msg.obj == null ? null : msg.obj.toString();
        if (strInfo != null
                && 134 != msg.what) {
            showToast(strInfo);
        }
        switch (msg.what) {
            // Marks playing, hides the spinner, starts the timer, shows the pause icon and turns
            // the sound on.
            case 205:
                mLog.e("play success");
                mIsPlaying = true;
                mProgressBar.setVisibility(View.GONE);
                startRecordTime(true);
                mPlayIV.setImageResource(R.drawable.ic_play_video_pause);
                if (mEzPlayer != null) {
                    mEzPlayer.openSound();
                }
                break;
            case 206:
                // Both this case and 201 end in stop, which resets progress and stops the player.
                mIsPlaying = false;
                mProgressBar.setVisibility(View.GONE);
                stop();
                break;
            case 201:
                mLog.e(getString(R.string.ez_play_completion));
                stop();
                break;
            // Posted by prepare when the token is empty.
            case 32773:
                showToast(getString(R.string.ez_play_load_info_failed));
                break;
            // Posted by prepare for encrypted devices; the dialog is built here because this runs
            // on the main thread.
            case 401:
                showVerifyCodeDialog();
                break;
        }
    }

    private void send(int what) {
        // Reads the field once into a local, since release can set mHandler to null while a pool
        // thread is sending; after release, sends are dropped.
        Handler handler = mHandler;
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_ez_video_full_screen:
                switchScreen();
                break;
            case R.id.iv_ez_video_play:
                // Ignored until prepare has created the player.
                if (mEzPlayer == null) {
                    break;
                }
                if (mIsPlaying) {
                    pause();
                } else {
                    // A nonzero saved position means a pause happened, so resume; otherwise start
                    // playback from the beginning behind the loading dialog.
                    if (0 != mCurrentTime) {
                        continuePlay();
                    } else {
                        showDialog();
                        realPlay();
                    }
                }
                break;
            case R.id.rl_ez_video:
                showControlLayout();
                break;
        }
    }

    private void showControlLayout() {
        // Switches between VISIBLE and INVISIBLE, so the menu keeps its layout space while hidden.
        if (mLinearLayout.getVisibility() == View.VISIBLE) {
            mLinearLayout.setVisibility(View.INVISIBLE);
        } else {
            mLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    private void switchScreen() {
        // Leaving full screen: clear the window flag, force portrait and restore the 16:9 box at
        // full width.
        if (isFullScreen) {
            WindowManager.LayoutParams params = getBase().getWindow().getAttributes();
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getBase().getWindow().setAttributes(params);
            getBase().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    DpiUtils.getWidth(), DpiUtils.getWidth() / 16 * 9));
            isFullScreen = false;
            mFullScreenIV.setImageResource(R.mipmap.icon_lc_fullscreen);
        } else {
            // Entering full screen: set the window flag, force landscape and size the box from the
            // two DpiUtils dimensions swapped.
            WindowManager.LayoutParams params = getBase().getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getBase().getWindow().setAttributes(params);
            getBase().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    DpiUtils.getHeight(), DpiUtils.getWidth()));
            isFullScreen = true;
            mFullScreenIV.setImageResource(R.mipmap.icon_lc_smallscreen);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first leaves full screen and consumes the event; only a second press reaches the
        // base class.
        if (isFullScreen) {
            switchScreen();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with prepare in onResume, so the player lives only while the fragment is resumed.
        release();
    }

    private void release() {
        // The timer is cancelled first, so no later tick calls showTime on a released player.
        startRecordTime(false);
        if (mHandler != null) {
            // With the handler gone, send drops any message posted later by a pool task.
            mHandler = null;
        }
        if (mEzPlayer != null) {
            mEzPlayer.stopPlayback();
            mEzPlayer.release();
        }
        if (mSurfaceView != null) {
            // Only the view reference is cleared; mHolder keeps the holder that the next prepare
            // passes to a new player.
            mSurfaceView = null;
        }
        if (mCachedThreadPool != null) {
            // shutdownNow interrupts running tasks and drops queued ones; prepare creates a new
            // pool on the next resume.
            mCachedThreadPool.shutdownNow();
            mCachedThreadPool = null;
        }
    }

    private class XHandler extends Handler {
        /**
         * Messages are forwarded to the referenced fragment only while the reference still returns
         * it; otherwise they are dropped.
         */
        private WeakReference<EZVideoFragment> fragment;

        private XHandler(EZVideoFragment f) {
            fragment = new WeakReference<>(f);
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragment.get() != null) {
                fragment.get().message(msg);
            }
        }
    }
}
