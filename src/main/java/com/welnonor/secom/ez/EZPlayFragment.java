/*
 * Plays a device's live video through the EZOpenSDK player onto a SurfaceView and offers controls
 * for snapshot, voice talk, sound, recorded-video lists, pan/tilt, zoom, video level and full
 * screen. onCreate reads the device arguments, and onResume calls prepare, which on a pooled
 * thread sets up the SDK, creates the player and either starts playback or posts message 401 to
 * ask for a verify code. The player reports back through XHandler into message, which hides the
 * progress dialog, toasts any message text and sets the shared flags mIsPlaying and mIsTalking
 * that gate the controls. Background work runs on mCachedThreadPool; onStop releases the player
 * and shuts the pool down, and the next onResume builds both again.
 */
package com.welnonor.secom.ez;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.welnonor.secom.R;
import com.welnonor.secom.entity.Direction;
import com.welnonor.secom.entity.PlayMenu;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.ui.DirectionView;
import com.welnonor.secom.frame.ui.ZoomView;
import com.welnonor.secom.frame.view.TouchTextView;
import com.welnonor.secom.utils.DpiUtils;
import com.welnonor.secom.utils.FileUtils;
import com.welnonor.secom.utils.ImageUtils;
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.adapter.abs.ViewHolder;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * onClick dispatches on the ids of the video area, cloud, full-screen and mode views; onTouch
 * gives any view it is attached to a short press animation.
 */
public class EZPlayFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Argument key whose string becomes mTid, the prefix of the preference key under which capture
     * stores the snapshot path.
     */
    public static final String TID = "tid";

    public static final String SERIAL = "serial";

    /**
     * Argument key whose int value onCreate stores as mChannelNo, the channel passed to every SDK
     * and player call.
     */
    public static final String CHANNEL = "channel";

    public static final String CHANNEL_NO = "channelNo";

    /**
     * Read with getBoolean, so a missing key means false and prepare starts playback without
     * asking for a verify code.
     */
    public static final String ENCRYPT = "encrypt";

    public static final String TOKEN = "token";

    public static final String APP_KEY = "app_key";

    public static final String DEVICE_SERIAL = "deviceSerial";

    /**
     * Video level values passed to setVideoLevel in prepare; switchHD toggles MODE between this
     * and MODE_HD.
     */
    private static final int MODE_SD = 0;

    private static final int MODE_HD = 2 ;

    /**
     * Control bar that showControlLayout toggles between visible and invisible when the video area
     * is tapped.
     */
    @Id(id = R.id.ll_ez_menu) private LinearLayout mLinearLayout;

    @Id(id = R.id.gv_ez_play_menu) private GridView mGridView;

    /**
     * Shown in onViewCreated and hidden when message 102 or 103 arrives, or on message 32773.
     */
    @Id(id = R.id.pb_ez_play) private ProgressBar mProgressBar;

    @Id(id = R.id.sv_ez_play) private SurfaceView mSurfaceView;

    @Id(id = R.id.dv_ez) private DirectionView mDirectionView;

    @Id(id = R.id.zv_ez) private ZoomView mZoomView;

    /**
     * Container of the video; its size is set to 16:9 in portrait and changed by switchScreen.
     */
    @Id(id = R.id.rl_ez_play, onClick = true) private RelativeLayout mRelativeLayout;

    /**
     * Shown only between messages 113 and 114 or 115, while voice talk is on.
     */
    @Id(id = R.id.tv_ez_talk, onClick = true) private TouchTextView mTalkingTV;

    @Id(id = R.id.iv_ez_cloud, onClick = true, onTouch = true) private ImageView mCloudIV;

    /**
     * Pan/tilt panel; controlPTZ shows or hides it only once mEzSDK and mEzPlayer exist.
     */
    @Id(id = R.id.ll_ez_cloud) private LinearLayout mCloudLayout;

    @Id(id = R.id.iv_ez_full_screen, onClick = true, onTouch = true) private ImageView mFullScreenIV;

    @Id(id = R.id.iv_ez_mode, onClick = true, onTouch = true) private ImageView mModeIV;

    /**
     * Items at positions 1 and 2 get their titles rewritten to show talk and sound state, so the
     * menu list order must keep those entries there.
     */
    private CommonAdapter<PlayMenu> mAdapter;

    private String mToken;

    private String mDeviceSerial;

    private String mTid;

    private int mChannelNo;

    private String mAppKey;

    private boolean mIsEncrypt;

    /**
     * Created on a pool thread in prepare and null until then, which is why every control checks
     * it first.
     */
    private EZPlayer mEzPlayer;

    private boolean mIsOpenSound;

    /**
     * Set true only by message 102 and false by 103; capture, talk, sound, pan/tilt and switchHD
     * all refuse to act while it is false.
     */
    private boolean mIsPlaying;

    /**
     * Target for the player's state messages and for the posts from pool threads; all of them end
     * in message.
     */
    private Handler mHandler;

    private EZOpenSDK mEzSDK;

    /**
     * Created on demand in prepare and set to null in onStop, so a later prepare builds a fresh
     * pool.
     */
    private ExecutorService mCachedThreadPool;

    /**
     * Taken in onViewCreated and handed to the player in realPlay as the drawing surface.
     */
    private SurfaceHolder mHolder;

    /**
     * Set by message 113 and cleared by 114 or 115, not by startTalk itself, so it follows what
     * the player reports.
     */
    private boolean mIsTalking;

    /**
     * Current video level; it keeps its value across the new prepare that switchHD starts, so the
     * new player uses the chosen level.
     */
    private int MODE = MODE_SD;

    private boolean mIsFullScreen = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without arguments the fields stay null, false and 0, and prepare then posts message
        // 32773 instead of creating a player.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTid = getArguments().getString(TID);
            mDeviceSerial = getArguments().getString(SERIAL);
            mToken = getArguments().getString(TOKEN);
            mAppKey = getArguments().getString(APP_KEY);
            mIsEncrypt = getArguments().getBoolean(ENCRYPT);
            mChannelNo = getArguments().getInt(CHANNEL);
            mLog.i("mDeviceSerial:"+mDeviceSerial + "  mChannelNo:"+mChannelNo + "  mIsEncrypt = "+mIsEncrypt);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ez_play, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so the views that init uses are already in place.
        init();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgressBar.setVisibility(View.VISIBLE);
        // Integer division keeps the height a whole number: a 1080 px wide screen gives 1080 / 16
        // = 67, times 9 = 603 px.
        mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, DpiUtils.getWidth() / 16 * 9));
        mHolder = mSurfaceView.getHolder();
    }

    private void init() {
        // The handler exists before any listener or SDK callback can send to it.
        mHandler = new XHandler(this);
        setListener();
        setAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including after onStop has released the player and shut the pool
        // down, so setup is done again from the start.
        prepare();
    }

    @Override
    public void onRestart() {
        // Shows the surface that onSwitch hid and restarts playback with the player that prepare
        // already created, without setting it up again.
        super.onRestart();
        if (mSurfaceView != null) {
            mSurfaceView.setVisibility(View.VISIBLE);
        }
        realPlay();
    }

    private void setListener() {
        // Acts only while talking: while the finger is down the label shows the press text and
        // false is passed to setVoiceTalkStatus; on release it shows the talking text and true is
        // passed.
        mTalkingTV.setTouchListener(new TouchTextView.OnTouchListener() {
            @Override
            public void onTouch(boolean isDown) {
                if (mIsTalking) {
                    mTalkingTV.setText(getString(isDown ? R.string.ez_play_talk_press : R.string.ez_play_talking));
                    mEzPlayer.setVoiceTalkStatus(!isDown);
                }
            }
        });
        mDirectionView.setOnDirectionListener(new DirectionView.OnDirectionListener() {
            // Commands go out only when a direction is released; each release sends one timed
            // start and stop step through ptzControl.
            @Override
            public void OnDirectionChangeUp(Direction direction) {
                switch (direction) {
                    case left:
                        ptzControl(EZConstants.EZPTZCommand.EZPTZCommandLeft);
                        break;
                    case rigth:
                        ptzControl(EZConstants.EZPTZCommand.EZPTZCommandRight);
                        break;
                    case up:
                        ptzControl(EZConstants.EZPTZCommand.EZPTZCommandUp);
                        break;
                    case down:
                        ptzControl(EZConstants.EZPTZCommand.EZPTZCommandDown);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void OnDirectionChangeDown(Direction direction) {
            }
        });

        mZoomView.setClickListener(new ZoomView.OnClickListener() {
            @Override
            public void OnClickUp(int value) {
                // A value of 0 zooms in; any other value zooms out.
                if (value == 0) {
                    ptzControl(EZConstants.EZPTZCommand.EZPTZCommandZoomIn);
                } else {
                    ptzControl(EZConstants.EZPTZCommand.EZPTZCommandZoomOut);
                }
            }

            @Override
            public void OnClickDown(int value) {

            }
        });
    }

    private void setAdapter() {
        mAdapter = new CommonAdapter<PlayMenu>(getBase(), new ArrayList<PlayMenu>(), R.layout.item_play_menu) {
            @Override
            protected void convert(ViewHolder holder, PlayMenu data, int position) {
                holder.setImageResource(R.id.iv_item_play_menu, data.getIcon());
                holder.setText(R.id.tv_item_play_menu, data.getTitle());
            }
        };
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Menu ids 1 to 5 map to snapshot, talk, sound and two video-list screens; any
                // other id does nothing.
                int menuId = mAdapter.getItem(position).getId();
                switch (menuId) {
                    case 1:
                        capture(false);
                        break;
                    case 2:
                        startTalk();
                        break;
                    case 3:
                        sound();
                        break;
                    case 4:
                        // Ids 4 and 5 open the same list fragment with the same device data,
                        // differing only in the final argument, 1 or 2.
                        getBase().switchFragment(EZVideoListFragment.newInstance(mToken, mDeviceSerial, mChannelNo, mIsEncrypt, 1), true);
                        break;
                    case 5:
                        getBase().switchFragment(EZVideoListFragment.newInstance(mToken, mDeviceSerial, mChannelNo, mIsEncrypt, 2), true);
                        break;
                }
            }
        });
        // The items are added after the click listener is set, through the adapter that the grid
        // already uses.
        mAdapter.addAll(PlayMenu.getEZPlayMenuList());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_ez_cloud:
                controlPTZ();
                break;
            case R.id.iv_ez_full_screen:
                switchScreen();
                break;
            case R.id.iv_ez_mode:
                switchHD();
                break;
            case R.id.rl_ez_play:
                showControlLayout();
                break;
        }
    }

    private void prepare() {
        // The dialog opens on the calling thread before the background work starts; message closes
        // it when the first player or error message arrives.
        showDialog();
        if (mCachedThreadPool == null) {
            mCachedThreadPool = Executors.newCachedThreadPool();
        }
        // SDK setup, player creation and the start of playback run on a pool thread rather than
        // the calling thread.
        mCachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // TextUtils.isEmpty treats null and "" alike, so a missing or blank app key,
                // serial or token leads to message 32773.
                if (!TextUtils.isEmpty(mAppKey)
                    && !TextUtils.isEmpty(mDeviceSerial) && !TextUtils.isEmpty(mToken)) {
                    // The SDK is set up in this order on each prepare: P2P switch, library init,
                    // instance, access token, then video level, before the player is created.
                    EZOpenSDK.enableP2P(true);
                    EZOpenSDK.initLib(getBase().getApplication(), mAppKey, "");
                    mEzSDK = EZOpenSDK.getInstance();
                    mEzSDK.setAccessToken(mToken);
                    try {
                        // A failed level change is only logged; the player is still created and
                        // playback goes ahead.
                        mEzSDK.setVideoLevel(mDeviceSerial, mChannelNo, MODE);
                    } catch (BaseException e) {
                        e.printStackTrace();
                    }
                    mEzPlayer = mEzSDK.createPlayer(mDeviceSerial, mChannelNo);
                    if (mIsEncrypt) {
                        // ask for the device verify code
                        send(401);
                    } else {
                        realPlay();
                    }
                } else {
                    // app key, serial or token missing
                    send(32773);
                }
            }
        });
    }

    private void showVerifyCodeDialog() {
        // Reached through message 401, so the dialog is built on the handler's thread from a
        // request posted by the pool thread in prepare.
        final EditText editText = new EditText(getBase());
        editText.setHint(getString(R.string.ez_play_input_password));
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setHintTextColor(getResources().getColor(R.color.gray_72));
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.ez_play_input_title));
        builder.setView(editText);
        builder.setPositiveButton(getString(R.string.ez_play_input_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                final String code = editText.getText().toString().trim();
                // Blank input shows only the hint as a toast; no code is set and playback does not
                // start.
                if (TextUtils.isEmpty(code)) {
                    showToast(getString(R.string.ez_play_input_password));
                } else {
                    dialogInterface.dismiss();
                    // The verify code is set and playback started on a pool thread, not on the
                    // dialog's click thread.
                    mCachedThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            mEzPlayer.setPlayVerifyCode(code);
                            realPlay();
                        }
                    });
                }
            }
        });
        builder.setNegativeButton(getString(R.string.ez_play_input_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    private void realPlay() {
        // Guards the case where playback starts before init has created the handler.
        if (mHandler == null) {
            mHandler = new XHandler(this);
        }
        // Handler and surface are attached before startRealPlay so that the player's state
        // messages reach message and the picture has somewhere to draw.
        mEzPlayer.setHandler(mHandler);
        mEzPlayer.setSurfaceHold(mHolder);
        mEzPlayer.startRealPlay();
    }

    /**
     * 显示隐藏控制栏
     */
    private void showControlLayout() {
        // INVISIBLE rather than GONE keeps the bar's space, so the video area does not shift when
        // it is toggled.
        if (mLinearLayout.getVisibility() == View.VISIBLE) {
            mLinearLayout.setVisibility(View.INVISIBLE);
        } else {
            mLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 开启/关闭 云台控制
     */
    private void controlPTZ() {
        if (mEzSDK == null || mEzPlayer == null) {
            showToast(getString(R.string.ez_play_not_init));
            return;
        }
        // GONE removes the panel from the layout when hidden; unlike ptzControl, this toggle works
        // before playback has started.
        if (View.GONE == mCloudLayout.getVisibility()) {
            mCloudLayout.setVisibility(View.VISIBLE);
        } else {
            mCloudLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 云台控制
     * @param command 云台指令
     */
    private void ptzControl(final EZConstants.EZPTZCommand command) {
        // Commands are refused until message 102 has marked playback as running.
        if (mEzSDK == null || mEzPlayer == null || !mIsPlaying) {
            showToast(getString(R.string.ez_play_not_init));
            return;
        }
        mCachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The same command is started, held for 500 ms and then stopped, so each
                    // release moves the camera in one short step.
                    mEzSDK.controlPTZ(mDeviceSerial, mChannelNo, command, EZConstants.EZPTZAction.EZPTZActionSTART, 1);
                    Thread.sleep(500L);
                    mEzSDK.controlPTZ(mDeviceSerial, mChannelNo, command, EZConstants.EZPTZAction.EZPTZActionSTOP, 1);
                } catch (BaseException e) {
                    // The failure text goes to message as what 402, which has no case of its own,
                    // so its only effect is the toast of that text.
                    Message message = mHandler.obtainMessage();
                    message.obj = e.getMessage();
                    message.what = 402;
                    mHandler.sendMessage(message);
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    // shutdownNow in onStop interrupts a running step during its sleep, and the
                    // interrupt ends up here, where it is only logged.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 切换清晰度
     */
    private void switchHD() {
        if (mEzPlayer == null || !mIsPlaying) {
            showToast(getString(R.string.ez_play_no_play_switch_failed));
            return;
        }
        // The old player is stopped and released because prepare creates a new one with the
        // toggled level.
        mEzPlayer.stopRealPlay();
        mEzPlayer.release();
        // MODE 0 becomes MODE_HD with the HD icon, and any other value becomes MODE_SD with the
        // fluent icon.
        if (MODE == MODE_SD) {
            showDialog(getString(R.string.ez_play_switch_hd));
            MODE = MODE_HD;
            mModeIV.setImageResource(R.mipmap.icon_lc_hd);
        } else {
            showDialog(getString(R.string.ez_play_switch_sd));
            MODE = MODE_SD;
            mModeIV.setImageResource(R.mipmap.icon_lc_fluent);
        }
        prepare();
    }
    
    private void sound() {
        if (mEzPlayer == null || !mIsPlaying) {
            showToast(getString(R.string.ez_play_no_play_listener_failed));
            return;
        }
        if (mIsOpenSound) {
            mIsOpenSound = false;
            mEzPlayer.closeSound();
            // Position 2 of the menu holds the sound entry; its title shows whether listening is
            // on.
            mAdapter.getItem(2).setTitle(getString(R.string.ez_play_listener));
            mAdapter.notifyDataSetChanged();
            showToast(getString(R.string.ez_play_listen_close));
        } else {
            // Sound and talk exclude each other: with talk on, startTalk is called first, and its
            // talking branch asks the player to stop voice talk.
            if (mIsTalking) {
                startTalk();
            }
            mIsOpenSound = true;
            mEzPlayer.openSound();
            mAdapter.getItem(2).setTitle(getString(R.string.ez_play_listening));
            mAdapter.notifyDataSetChanged();
            showToast(getString(R.string.ez_play_listen_open));
        }
    }

    /**
     * isStop is true for the automatic snapshot from message 501, which saves without a toast. The
     * file is written on the io thread, the toast is shown on the main thread, and the path is
     * stored under mTid + "thumbnail", the key the device list reads.
     */
    private void capture(final boolean isStop) {
        if (mEzPlayer == null || !mIsPlaying) {
            showToast(getString(R.string.ez_play_no_play_capture_failed));
            return;
        }
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {

                // Each call makes a new file name from the current time, so the delete below
                // matters only if that name already exists.
                String filePath = getCaptureAndVideoPath();
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    Bitmap bitmap = mEzPlayer.capturePicture();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                    fos.flush();
                    fos.close();
                    // The toast text is emitted before the preference write, so it appears even if
                    // that write takes time.
                    e.onNext(getString(R.string.ez_play_image_save));
                    // 保存图片路径
                    FileUtils.savePref(mTid + "thumbnail", filePath);
                    bitmap.recycle();
                } catch (IOException e1) {
                    // Only IOException becomes an error here, and onError only logs, so a failed
                    // save shows no toast.
                    e.onError(new Throwable(getString(R.string.ez_play_image_save_failed)));
                    e1.printStackTrace();
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<String>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(String s) {
                    // The automatic snapshot emits the same text, but this check keeps its toast
                    // from showing.
                    if (!isStop) {
                        showToast(s);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onComplete() {

                }
            });
    }

    private String getCaptureAndVideoPath()  {
        // The name is the storage directory plus System.currentTimeMillis() plus ".jpeg";
        // createFilePath makes the directories before the file is opened.
        String filePath = ImageUtils.getStorgePath(getBase().getPackageName()) + System.currentTimeMillis() + ".jpeg";
        mLog.d(filePath);
        createFilePath(null, filePath);
        return filePath;
    }

    /**
     * Makes a path one segment at a time, recursing with the created directory as parent. For
     * "a/b/c.jpeg" it makes "a", then "a/b", and stops at "c.jpeg", which has no slash and so is
     * never made as a directory. A single leading slash is skipped before the first segment is
     * taken.
     */
    private boolean createFilePath(File parentFile, String path) {
        int position = path.indexOf("/");
        if (position == -1) {
            return false;
        } else if (position == 0) {
            path = path.substring(++position, path.length());
            position = path.indexOf("/");
        }
        String pathName = path.substring(0, position);
        File file = null;
        if (parentFile == null) {
            file = new File(pathName);
        } else {
            file = new File(parentFile.getPath() + "/" + pathName);
        }
        if (file.exists()) {
            // Already exists
        } else if (!file.mkdir()) {
            return false;
        }
        // A trailing slash, as in "a/", ends the recursion, since the slash is the last character.
        if (position < path.length() - 1) {
            createFilePath(file, path.substring(position + 1, path.length()));
        }
        // The recursive call's result is ignored, so true only means that this level's directory
        // exists.
        return true;
    }

    /**
     * 开启/关闭语音对讲
     */
    private void startTalk() {
        if (mEzPlayer == null || !mIsPlaying) {
            showToast(getString(R.string.ez_play_no_play_talk_failed));
            return;
        }

        // Stopping returns right after the request; mIsTalking and the menu title change only when
        // message 114 or 115 arrives.
        if(mIsTalking){
            showDialog(getString(R.string.ez_play_talk_closing));
            mEzPlayer.stopVoiceTalk();
            return;
        }else{
            showDialog(getString(R.string.ez_play_talk_opening));
            // Sound is closed before talk starts, the mirror of the check in sound.
            if (mIsOpenSound) {
                sound();
            }
            mEzPlayer.startVoiceTalk();
        }
    }

    private void message(Message msg) {
        mLog.e("what: "+msg.what + "obj: " + msg.obj);
        // The dialog is hidden both before and after the switch, so a dialog that a case opens,
        // such as the verify code dialog, stays open.
        hideDialog();
        String obj = (msg.obj == null ? null :msg.obj.toString());
        if (obj != null) {
            // Any message carrying text is toasted except what 134, whose text is only logged.
            if (134 != msg.what) {
                showToast(obj);
            }
        }
        // Codes without a case, such as 402 from ptzControl, get only the toast above.
        switch (msg.what) {
            case 102:
                mProgressBar.setVisibility(View.GONE);
                mIsPlaying = true;
                // take a snapshot shortly after playback starts
                mHandler.sendEmptyMessageDelayed(501, 1000L);
                break;
            case 103:
                mProgressBar.setVisibility(View.GONE);
                mIsPlaying = false;
                break;
            case 113:
                mIsTalking = true;
                mTalkingTV.setVisibility(View.VISIBLE);
                mAdapter.getItem(1).setTitle(getString(R.string.ez_play_talked));
                mAdapter.notifyDataSetChanged();
                break;
            case 114:
                mIsTalking = false;
                mTalkingTV.setVisibility(View.INVISIBLE);
                mAdapter.getItem(1).setTitle(getString(R.string.ez_play_talk));
                mAdapter.notifyDataSetChanged();
                break;
            case 115:
                // Message 115 resets the talk state exactly as 114 does.
                mIsTalking = false;
                mTalkingTV.setVisibility(View.INVISIBLE);
                mAdapter.getItem(1).setTitle(getString(R.string.ez_play_talk));
                mAdapter.notifyDataSetChanged();
                break;
            case 32773:
                mLog.e("DeviceSerial AppKey or Token is null");
                showToast(getString(R.string.ez_play_lose_info));
                mProgressBar.setVisibility(View.INVISIBLE);
                break;
            case 401:
                showVerifyCodeDialog();
                break;
            case 501:
                capture(true);
                break;
            default:
                break;
        }
        hideDialog();
    }

    private void send(int what) {
        // init creates mHandler on the main thread, so messages sent from pool threads are handled
        // there.
        mHandler.sendEmptyMessage(what);
    }

    @Override
    public void onSwitch() {
        super.onSwitch();
        if (mSurfaceView != null) {
            mSurfaceView.setVisibility(View.GONE);
        }
        if (mEzPlayer != null) {
            mEzPlayer.stopRealPlay();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mEzPlayer != null) {
            // The player is released here, so the prepare in the next onResume creates a new one.
            mEzPlayer.stopRealPlay();
            mEzPlayer.release();
        }
        if (mCachedThreadPool != null) {
            // shutdownNow interrupts running tasks, such as a pan/tilt step asleep between start
            // and stop.
            mCachedThreadPool.shutdownNow();
            mCachedThreadPool = null;
        }
    }

    @Override
    public boolean onBackPressed() {
        // While in full screen, back only returns to portrait and consumes the event.
        if (mIsFullScreen) {
            // 全屏播放
            switchScreen();
            return true;
        }
        return super.onBackPressed();
    }

    private void switchScreen() {
        if (mIsFullScreen) {
            // is full screen, switch portrait
            WindowManager.LayoutParams attrs = getBase().getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getBase().getWindow().setAttributes(attrs);
            getBase().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Back in portrait the container gets the screen width and a 16:9 height, the same
            // size rule as in onViewCreated.
            mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(
                DpiUtils.getWidth(), DpiUtils.getWidth() / 16 * 9));

            mIsFullScreen = false;
            mFullScreenIV.setImageResource(R.mipmap.icon_lc_fullscreen);
        } else {
            // is not full screen, switch landscape
            WindowManager.LayoutParams attrs = getBase().getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getBase().getWindow().setAttributes(attrs);
            getBase().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // In landscape the container takes the DpiUtils height as its width and the width as
            // its height, the two swapped for the rotated orientation.
            mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(
                DpiUtils.getHeight(), DpiUtils.getWidth()));
            mIsFullScreen = true;
            mFullScreenIV.setImageResource(R.mipmap.icon_lc_smallscreen);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On press the view shrinks to 94% and returns to full size over 100 ms.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            PropertyValuesHolder holder1 = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.94f, 1f);
            PropertyValuesHolder holder2 = PropertyValuesHolder.ofFloat("scaleY", 1f, 0.94f, 1f);
            ObjectAnimator
                .ofPropertyValuesHolder(v, holder1, holder2)
                .setDuration(100)
                .start();
        }
        // Returning false leaves the event unconsumed, so the same view still gets its click.
        return false;
    }

    private class XHandler extends Handler {

        /**
         * Messages are forwarded only while this reference still reaches the fragment, including
         * the delayed message 501 posted after playback starts.
         */
        private WeakReference<EZPlayFragment> fragment;

        private XHandler (EZPlayFragment ezPlayFragment) {
            this.fragment = new WeakReference<>(ezPlayFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the fragment is gone, queued messages are dropped without effect.
            if (fragment.get() != null) {
                fragment.get().message(msg);
            }
        }
    }
}
