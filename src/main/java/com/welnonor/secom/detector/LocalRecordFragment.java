/*
 * Lists the recorded video files of one device, reversed from the order the folder listing returns
 * them, and plays a chosen file in an embedded player window with play/pause, seek, sound toggle
 * and fullscreen controls. On each resume a background thread scans the device's record folder and
 * posts the result to mHandler. Player callbacks are likewise turned into messages, so all view
 * changes and flag updates happen in handleMessage on the Handler's thread. The flags mIsPlay,
 * mIsCache and mIsListen are shared between the click handlers and that Handler. The player is
 * rebuilt in onStart, stopped in onStop and released in onDestroyView.
 */
package com.welnonor.secom.detector;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welnonor.detector.entity.Error;
import com.welnonor.detector.entity.Info;
import com.welnonor.detector.entity.Node;
import com.welnonor.detector.listener.OnPlayListener;
import com.welnonor.detector.player.DetPlayer;
import com.welnonor.detector.player.Player;
import com.welnonor.detector.utils.DetUtils;
import com.welnonor.secom.R;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.usage.UsageManager;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.welnonor.secom.utils.DpiUtils;
import com.welnonor.secom.utils.TimeUtils;
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.adapter.abs.ViewHolder;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LocalRecordFragment extends BaseFragment implements OnPlayListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener, View.OnTouchListener {
    /**
     * Message codes for player callbacks. They share one switch with PLAY, FIND and END below, so
     * every value must stay distinct.
     */
    private static final int onPrepared = 0x14;
    private static final int onBufferUpdate = 0x15;
    private static final int onProgress = 0x16;
    private static final int onComplete = 0x17;
    private static final int onCacheComplete = 0x18;
    private static final int onError = 0x19;
    /**
     * Message codes for list and playback-start work done through mHandler.
     */
    private static final int PLAY = 0x09;
    private static final int FIND = 0x0a;
    private static final int END = 0x0b;

    public static final String TID = "tid";
    public static final String Name = "name";
    private String mTid;
    private String mName;
    @Id(id = R.id.tb_local_record_list)
    private BaseToolBar mToolbar;
    @Id(id = R.id.fl_local_record)
    private FrameLayout mFrameLayout;
    @Id(id = R.id.rl_local_record)
    private RelativeLayout mRelativeLayout;
    @Id(id = R.id.iv_local_record_play, onClick = true, onTouch = true)
    private ImageView mPlayIV;
    @Id(id = R.id.sb_local_record_progress)
    private SeekBar mSeekBar;
    @Id(id = R.id.tv_local_record_start)
    private TextView mStartTV;
    @Id(id = R.id.tv_local_record_end)
    private TextView mEndTV;
    @Id(id = R.id.iv_local_record_full, onClick = true, onTouch = true)
    private ImageView mFullIV;
    @Id(id = R.id.iv_local_record_voice, onClick = true, onTouch = true)
    private ImageView mVoiceIV;
    @Id(id = R.id.lv_local_record_list)
    private ListView mListView;
    @Id(id = R.id.view_local_record_empty)
    private View mEmptyView;
    private Player mPlayer;
    private boolean mIsPlay;
    private boolean mIsListen;
    private boolean mIsCache;
    private boolean mIsPlaying; //是否使用播放器播放视频
    private CommonAdapter<File> mAdapter;

    private boolean mFullScreen = false;

    /**
     * Built without a Looper argument, so it runs on the looper of the thread that constructs the
     * fragment; every view update in this class goes through here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Arrives 1500 ms after a list item is clicked; closes the dialog opened by that
                // click and starts the chosen file.
                case PLAY:
                    hideDialog();
                    String url = (String) msg.obj;
                    mPlayer.playRecord(url);
                    break;
                // Arrays.asList gives a list view over the same array, so reverse reorders that
                // array in place before the adapter's contents are replaced.
                case FIND:
                    File[] files = (File[]) msg.obj;
                    List<File> fileList = Arrays.asList(files);
                    Collections.reverse(fileList);
                    mAdapter.clear();
                    mAdapter.addAll(fileList);
                    break;
                // END is sent after every scan, whether or not files were found, so the dialog
                // opened by searchLocalRecord is always closed.
                case END:
                    hideDialog();
                    break;
                // Also closes a dialog opened by a seek; this is where the pause icon first
                // appears for a file.
                case onPrepared:
                    hideDialog();
                    mIsPlaying = true;
                    mIsPlay = true;
                    mPlayIV.setImageResource(R.drawable.ic_detector_record_play_pause);
                    break;
                // The buffer value becomes the seek bar's max and the end label, so the bar and
                // both labels use the unit getProgressTime expects; 125 gives " / 02:05".
                case onBufferUpdate:
                    int bufferProgress = msg.arg1;
                    mSeekBar.setMax(bufferProgress);
                    mSeekBar.setSecondaryProgress(bufferProgress);
                    String time = getProgressTime(bufferProgress);
                    mEndTV.setText(" / " + time);
                    break;
                // Moves the thumb within the max set by the last buffer update and shows the
                // elapsed time.
                case onProgress:
                    mSeekBar.setProgress(msg.arg1);
                    time = getProgressTime(msg.arg1);
                    mStartTV.setText(time);
                    break;
                case onComplete:
                    mIsPlaying = false;
                    mIsPlay = false;
                    mPlayIV.setImageResource(R.drawable.ic_detector_record_play_play);
                    break;
                // Once set, seeking and resuming are allowed; an item click and initPlayer clear
                // it again.
                case onCacheComplete:
                    mIsCache = true;
                    break;
                // Returns the controls to the stopped state; the toast appears only when an Error
                // object came with the message.
                case onError:
                    mIsPlaying = false;
                    mIsPlay = false;
                    mPlayIV.setImageResource(R.drawable.ic_detector_record_play_play);
                    Error error = (Error) msg.obj;
                    if (error != null) {
                        showToast(error.getError());
                    }
                    break;
            }
        }
    };
    /**
     * Time of the last accepted or rejected play click or seek release; both throttles share it,
     * so a play click within 800 ms after a seek release is also rejected.
     */
    private long mLastTimestamp;

    /**
     * Stores the device id and an optional display name in the arguments, which onCreate reads
     * back.
     */
    public static LocalRecordFragment newInstance(String tid, String name) {
        LocalRecordFragment fragment = new LocalRecordFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TID, tid);
        bundle.putString(Name, name);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTid = getArguments().getString(TID);
            mName = getArguments().getString(Name);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_local_record, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An empty or null name falls back to the generic local-record title.
        if (TextUtils.isEmpty(mName)) {
            setTitle(getString(R.string.device_item_menu_local_record));
        } else {
            setTitle(mName);
        }
        init();
        // Reports a visit to this page with a fixed page code.
        UsageManager.getInstance().pageUsage(212);
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }

    private void init() {
        // Player box height is 9/16 of the DpiUtils width, with integer division first; a width of
        // 1080 gives 1080 / 16 = 67, then 67 * 9 = 603.
        mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DpiUtils.getWidth() / 16 * 9));
        mSeekBar.setOnSeekBarChangeListener(this);
        setAdapter();
    }

    private void setAdapter() {
        // Starts with an empty list; FIND messages fill it.
        mAdapter = new CommonAdapter<File>(getBase(), new ArrayList<>(), R.layout.item_local_record_list) {
            @Override
            protected void convert(ViewHolder holder, File item, int position) {
                // The name minus its last four characters must parse as a long, which is passed to
                // longToDatetime; "123456.mp4" becomes 123456, and any other name shape throws
                // NumberFormatException.
                String filename = mAdapter.getItem(position).getName();
                holder.setText(R.id.tv_local_record_list_name, TimeUtils.longToDatetime(Long.valueOf(filename.substring(0, filename.length() - 4))));
                holder.setText(R.id.tv_local_record_list_size, formatSize(item.length()));
            }
        };
        mListView.setEmptyView(mEmptyView);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stops the current file and clears mIsCache so seek and resume stay disabled
                // until the new file caches. PLAY is posted after 1500 ms, and nothing removes
                // earlier pending PLAY messages, so quick repeated clicks each start a file.
                String url = mAdapter.getItem(position).getAbsolutePath();
                mPlayer.stop();
                mIsCache = false;
                showDialog();
                Message message = mHandler.obtainMessage();
                message.what = PLAY;
                message.obj = url;
                mHandler.sendMessageDelayed(message, 1500);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs before onResume, so the player exists before any list item can be clicked.
        initPlayer();
    }

    private void initPlayer() {
        // A new player is created on every onStart; it is stopped in onStop and released when
        // replaced here or in onDestroyView.
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = DetPlayer.newInstance();
        mIsCache = false;
        mPlayer.setPlayWindow(mFrameLayout);
        mPlayer.setOnPlayListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rescans on every resume, so recordings added while away appear on return.
        searchLocalRecord();
    }

    private void searchLocalRecord() {
        showDialog();
        // The folder scan runs off the Handler's thread; only messages carry the result back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = DetUtils.getRecordVideoPath(getContext(), mTid);
                File file = new File(path);
                // When the folder is missing or empty no FIND is sent, and the adapter keeps
                // whatever it showed before.
                if (file.exists()) {
                    File[] files = file.listFiles();
                    if (files.length > 0) {
                        Message message = mHandler.obtainMessage();
                        message.obj = files;
                        message.what = FIND;
                        mHandler.sendMessage(message);
                    }
                }
                mHandler.sendEmptyMessage(END);
            }
        }).start();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks are throttled to one per 2000 ms. A rejected release still resets the timestamp,
        // so repeated drags keep extending the wait.
        if (System.currentTimeMillis() - mLastTimestamp < 2000) {
            showToast(getString(R.string.detector_alarm_log_operating_frequency));
            mLastTimestamp = System.currentTimeMillis();
            return;
        }
        mLastTimestamp = System.currentTimeMillis();
        // Seeking only happens after caching completes. The dialog shown here stays up until a
        // Handler case hides it.
        if (mIsCache) {
            int p = seekBar.getProgress();
            // Progress is in the unit of the max set by the last buffer update.
            mLog.w("seekTo progress:" + p);
            mPlayer.seekTo(p);
            showDialog();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_local_record_play:
                // Play clicks are throttled to one per 800 ms; a rejected click also resets the
                // timestamp.
                if (System.currentTimeMillis() - mLastTimestamp < 800) {
                    showToast(getString(R.string.operating_frequency_tip));
                    mLastTimestamp = System.currentTimeMillis();
                    return;
                }
                mLastTimestamp = System.currentTimeMillis();
                // Pausing is always allowed, but resuming needs mIsCache; before that a click only
                // updates the timestamp.
                if (mIsPlay) {
                    mIsPlay = false;
                    mPlayer.pause();
                    mPlayIV.setImageResource(R.drawable.ic_detector_record_play_play);
                } else {
                    if (mIsCache) {
                        mIsPlay = true;
                        mPlayer.resume();
                        mPlayIV.setImageResource(R.drawable.ic_detector_record_play_pause);
                    }
                }
                break;
            case R.id.iv_local_record_full:
                switchScreen();
                break;
            case R.id.iv_local_record_voice:
                // mIsListen starts false, so the first tap opens sound.
                if (mIsListen) {
                    mIsListen = false;
                    mPlayer.closeListen();
                    mVoiceIV.setImageResource(R.drawable.ic_voice_close);
                } else {
                    mIsListen = true;
                    mPlayer.openListen();
                    mVoiceIV.setImageResource(R.drawable.ic_voice_open);
                }
                break;
        }
    }

    /**
     * Toggles the window's fullscreen flag, orientation, toolbar visibility and player box size
     * together. The landscape box uses the DpiUtils height as its width and the width as its
     * height, and the portrait branch restores the 16:9 box from init.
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
    public boolean onBackPressed() {
        if (mFullScreen) {
            switchScreen();
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * The media info is ignored; only the event is forwarded to mHandler.
     */
    @Override
    public void onPrepared(Info mediaInfo) {
        Message message = mHandler.obtainMessage();
        message.what = onPrepared;
        mHandler.sendMessage(message);
    }

    @Override
    public void onBufferUpdate(int bufferTime, Node node) {
        Message message = mHandler.obtainMessage();
        message.what = onBufferUpdate;
        message.arg1 = bufferTime;
        mHandler.sendMessage(message);
    }

    @Override
    public void onProgress(int elapsedTime, Node node) {
        Message message = mHandler.obtainMessage();
        message.what = onProgress;
        message.arg1 = elapsedTime;
        mHandler.sendMessage(message);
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
        // Logs the text, then forwards the Error as the message object for the toast.
        mLog.e(error.getError());
        Message message = mHandler.obtainMessage();
        message.what = onError;
        message.arg1 = error.getCode();
        message.obj = error;
        mHandler.sendMessage(message);
    }

    /**
     * Integer division picks the largest unit whose whole count is at least 1, then float division
     * gives two decimals; 1536 gives 1536 / 1024 = 1, so KB and "1.50 KB", while 500 gives "500
     * B".
     */
    private String formatSize(long size) {
        String unit;
        double value;
        DecimalFormat df = new DecimalFormat("0.00");
        if ((size / 1024 / 1024 / 1024) >= 1) {
            unit = "GB";
            value = (float) size / 1024 / 1024 / 1024;
            return df.format(value) + " " + unit;
        }
        if ((size / 1024 / 1024) >= 1) {
            unit = "MB";
            value = (float) size / 1024 / 1024;
            return df.format(value) + " " + unit;
        }
        if ((size / 1024) >= 1) {
            unit = "KB";
            value = (float) size / 1024;
            return df.format(value) + " " + unit;
        }
        return size + " B";
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops playback whenever the fragment leaves the screen; initPlayer builds a new player
        // on the next onStart.
        mPlayer.stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Frees the player when the view goes away.
        mPlayer.release();
    }

    /**
     * Splits a count of seconds into zero-padded mm:ss; 125 gives "02:05", and values of 6000 or
     * more print three-digit minutes, such as "100:00".
     */
    private String getProgressTime(int time) {
        int min = time / 60;
        int sec = time - 60 * min;
        String minStr = min < 10 ? "0" + min : "" + min;
        String secStr = sec < 10 ? "0" + sec : "" + sec;
        return minStr + ":" + secStr;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // On press the button shrinks to 94% and back over 100 ms. Returning false lets the touch
        // continue, so onClick still fires.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.94f, 1f);
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 1f, 0.94f, 1f);
            ObjectAnimator.ofPropertyValuesHolder(view, pvhX, pvhY).setDuration(100).start();
        }
        return false;
    }

}
