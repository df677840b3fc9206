/*
 * Plays a live stream from one camera channel through the SDK play window and offers a menu of
 * actions on it. onCreate reads the arguments, init creates the handler and play window and then
 * builds the menu, onResume and onRestart start playback, and onPause and onSwitch stop it. The
 * SDK reports playback start or failure through a listener; send moves these reports onto the main
 * thread through XHandler, and message updates the shared mIsPlaying flag there. capture and sound
 * check that flag first. The full-screen button swaps orientation, window flags and the video box
 * size, and a back press undoes full screen before anything else.
 */
package com.welnonor.secom.lc;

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
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.welnonor.secom.R;
import com.welnonor.secom.entity.PlayMenu;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.utils.DpiUtils;
import com.welnonor.secom.utils.FileUtils;
import com.welnonor.secom.utils.ImageUtils;
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.adapter.abs.ViewHolder;
import com.lorreno.opensdk.listener.LCOpenSDK_EventListener;
import com.lorreno.opensdk.media.LCOpenSDK_PlayWindow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 乐橙实时视频（Fragment）。DeviceFragment 通过 BaseActivity 打开，参数为 tid、token、deviceId、
 * ability（LCUtils.stringToAbility 的位标志）和 channel（视频通道号列表），播放第一个通道。
 * 菜单：抓拍、监听、云录像（设备有云存储能力时）、卡录像；录像列表为 LCVideoListFragment。
 */
public class LCPlayFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {

    public static final String TID = "tid";
    public static final String TOKEN = "token";
    public static final String DEVICE_ID = "deviceId";
    public static final String ABILITY = "ability";
    public static final String CHANNEL = "channel";

    /**
     * LCUtils.stringToAbility 中 "CloudStorage" 的位
     */
    private static final int ABILITY_CLOUD_STORAGE = 1 << 8;

    /**
     * Message codes passed from the SDK listener through mHandler into message().
     */
    private static final int PLAY_BEGAN = 101;
    private static final int PLAY_FAILED = 100;

    @Id(id = R.id.rl_lc_play, onClick = true)
    private RelativeLayout mRelativeLayout;
    @Id(id = R.id.fl_lc_play)
    private FrameLayout mFrameLayout;
    @Id(id = R.id.pb_lc_play)
    private ProgressBar mProgressBar;
    @Id(id = R.id.ll_lc_play_menu)
    private LinearLayout mLinearLayout;
    @Id(id = R.id.iv_lc_play_full_screen, onClick = true, onTouch = true)
    private ImageView mFullScreenIV;
    @Id(id = R.id.gv_lc_play_menu)
    private GridView mGridView;

    private String mTid;
    private String mToken;
    private String mDeviceId;
    private int mAbility;
    /**
     * Stays 0 when no channel list was passed or the list is empty.
     */
    private int mChannelIndex;

    private LCOpenSDK_PlayWindow mPlayWindow;
    private CommonAdapter<PlayMenu> mAdapter;
    private Handler mHandler;
    /**
     * Set only by message() on PLAY_BEGAN; cleared by play, stop and PLAY_FAILED. Capture and
     * listening are refused while it is false.
     */
    private boolean mIsPlaying;
    /**
     * Tracks whether audio is on so stop can turn it off and reset the menu label.
     */
    private boolean mIsOpenSound;
    private boolean mIsFullScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTid = getArguments().getString(TID);
            mToken = getArguments().getString(TOKEN);
            mDeviceId = getArguments().getString(DEVICE_ID);
            mAbility = getArguments().getInt(ABILITY);
            // The channel argument must have been put into the Bundle as a serializable list of
            // Integer; only its first entry is used.
            List<Integer> channels = (List<Integer>) getArguments().getSerializable(CHANNEL);
            if (channels != null && !channels.isEmpty()) {
                mChannelIndex = channels.get(0);
            }
            mLog.i("mDeviceId = " + mDeviceId + "  mChannelIndex = " + mChannelIndex + "  mAbility = " + mAbility);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lc_play, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgressBar.setVisibility(View.VISIBLE);
        // Sizes the video box 16:9 from the screen width with integer math. A width of 1080 gives
        // 1080 / 16 = 67, times 9 = 603 pixels high.
        mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, DpiUtils.getWidth() / 16 * 9));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    private void init() {
        // The handler is created before setListener, so SDK callbacks that arrive once playback
        // starts find a handler to post to.
        mHandler = new XHandler(this);
        mPlayWindow = new LCOpenSDK_PlayWindow();
        // The play window draws into mFrameLayout and must be released with uninitPlayWindow,
        // which onDestroyView does.
        mPlayWindow.initPlayWindow(getBase(), mFrameLayout, 0);
        setListener();
        setAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        play();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        play();
    }

    private void setListener() {
        mPlayWindow.setWindowListener(new LCOpenSDK_EventListener() {
            @Override
            public void onPlayBegan(int index) {
                // SDK callbacks may arrive off the main thread, so they only post a message; all
                // view changes happen in message().
                send(PLAY_BEGAN);
            }

            @Override
            public void onPlayerResult(int index, String code, int resultSource) {
                mLog.e("onPlayerResult code = " + code + " resultSource = " + resultSource);
                send(PLAY_FAILED);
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
                // Menu rows are matched by PlayMenu id, not by position, because the list is
                // filtered and positions shift.
                switch (mAdapter.getItem(position).getId()) {
                    case PlayMenu.CAPTURE:
                        capture(false);
                        break;
                    case PlayMenu.LISTENER:
                        sound();
                        break;
                    case PlayMenu.CLOUD_VIDEO:
                        // Both video entries open the same list page, told apart by the type
                        // constant and bound to this device, channel and token.
                        getBase().switchFragment(LCVideoListFragment.newInstance(LCVideoListFragment.CLOUD_VIDEO,
                                mToken, mDeviceId, mChannelIndex), true);
                        break;
                    case PlayMenu.CARD_VIDEO:
                        getBase().switchFragment(LCVideoListFragment.newInstance(LCVideoListFragment.LOCAL_VIDEO,
                                mToken, mDeviceId, mChannelIndex), true);
                        break;
                }
            }
        });
        // 对讲和本地录像本页不提供；云录像只给有云存储能力的设备
        List<PlayMenu> list = new ArrayList<>();
        // For example, an ability of 416 has bit 256 set, so the cloud video entry stays; an
        // ability of 160 does not, so it is removed.
        for (PlayMenu menu : PlayMenu.getLCPlayMenuList()) {
            if (menu.getId() == PlayMenu.TALKING || menu.getId() == PlayMenu.LOCAL_VIDEO) {
                continue;
            }
            if (menu.getId() == PlayMenu.CLOUD_VIDEO && (mAbility & ABILITY_CLOUD_STORAGE) == 0) {
                continue;
            }
            list.add(menu);
        }
        mAdapter.addAll(list);
    }

    /**
     * 开始播放实时视频，结果由 onPlayBegan / onPlayerResult 经 mHandler 回到 message()
     */
    private void play() {
        showDialog();
        // The flags are reset before the request so that no action uses the previous stream while
        // the new one is connecting.
        mIsPlaying = false;
        mIsOpenSound = false;
        mProgressBar.setVisibility(View.VISIBLE);
        mPlayWindow.playRtspReal(mToken, mDeviceId, mDeviceId, mChannelIndex, 1);
    }

    private void stop() {
        mIsPlaying = false;
        if (mIsOpenSound) {
            // Audio is stopped and its menu label reset before the stream itself is stopped.
            mPlayWindow.stopAudio();
            mIsOpenSound = false;
            setListenTitle(getString(R.string.lc_play_listen));
        }
        mPlayWindow.stopRtspReal();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_lc_play_full_screen:
                switchScreen();
                break;
            case R.id.rl_lc_play:
                showControlLayout();
                break;
        }
    }

    private void showControlLayout() {
        if (mLinearLayout.getVisibility() == View.VISIBLE) {
            // INVISIBLE rather than GONE keeps the menu's space in the layout, so the video box
            // does not move when the controls toggle.
            mLinearLayout.setVisibility(View.INVISIBLE);
        } else {
            mLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 开启/关闭 监听
     */
    private void sound() {
        if (!mIsPlaying) {
            showToast(getString(R.string.lc_play_no_play_listen_failed));
            return;
        }
        if (mIsOpenSound) {
            mPlayWindow.stopAudio();
            mIsOpenSound = false;
            setListenTitle(getString(R.string.lc_play_listen));
            showToast(getString(R.string.lc_play_listen_close));
        } else if (mPlayWindow.playAudio() == 1) {
            mIsOpenSound = true;
            setListenTitle(getString(R.string.lc_play_listening));
            showToast(getString(R.string.lc_play_listen_open));
        }
    }

    private void setListenTitle(String title) {
        // Changes the title of the existing listen entry in place and redraws the grid, so the
        // menu label shows whether audio is on.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItem(i).getId() == PlayMenu.LISTENER) {
                mAdapter.getItem(i).setTitle(title);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 抓拍并把图片路径存为设备列表的缩略图（"<tid>thumbnail"）；isAuto 为开播后的静默抓拍
     */
    private void capture(boolean isAuto) {
        if (!mIsPlaying) {
            if (!isAuto) {
                showToast(getString(R.string.lc_play_no_play_capture_failed));
            }
            return;
        }
        // The file name is the current time in milliseconds, so each capture gets a new file, for
        // example <storage path>1700000000000.jpeg.
        String path = ImageUtils.getStorgePath(getBase().getPackageName()) + System.currentTimeMillis() + ".jpeg";
        // A return of 0 means success; only then is the path stored under the key mTid +
        // "thumbnail", for example "12thumbnail" when tid is "12".
        if (mPlayWindow.snapShot(path) == 0) {
            FileUtils.savePref(mTid + "thumbnail", path);
            if (!isAuto) {
                showToast(getString(R.string.lc_play_image_save));
            }
        } else if (!isAuto) {
            showToast(getString(R.string.lc_play_image_save_failed));
        }
    }

    private void message(Message msg) {
        // The loading dialog opened in play() is closed for both outcomes.
        hideDialog();
        switch (msg.what) {
            case PLAY_BEGAN:
                mIsPlaying = true;
                mProgressBar.setVisibility(View.GONE);
                // Runs only after mIsPlaying is set, so this silent capture passes the playing
                // check in capture.
                capture(true);
                break;
            case PLAY_FAILED:
                mIsPlaying = false;
                mProgressBar.setVisibility(View.GONE);
                showToast(getString(R.string.lc_play_failed));
                break;
        }
    }

    /**
     * 可在任意线程调用
     */
    private void send(int what) {
        // mHandler is null after onDestroyView, so SDK callbacks that come late are dropped
        // instead of touching views that are gone.
        if (mHandler != null) {
            mHandler.sendEmptyMessage(what);
        }
    }

    /**
     * 被其它页面覆盖时停止播放，onRestart 再开始
     */
    @Override
    public void onSwitch() {
        super.onSwitch();
        // Playback stops when another page covers this one and starts again through onRestart.
        stop();
    }

    @Override
    public void onPause() {
        super.onPause();
        stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mHandler != null) {
            // Clears any message still queued, so message() is not run against a destroyed view.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        mPlayWindow.uninitPlayWindow();
    }

    @Override
    public boolean onBackPressed() {
        // While full screen, back first returns to portrait and reports the press as handled.
        if (mIsFullScreen) {
            switchScreen();
            return true;
        }
        return super.onBackPressed();
    }

    private void switchScreen() {
        if (mIsFullScreen) {
            WindowManager.LayoutParams attrs = getBase().getWindow().getAttributes();
            // Only the fullscreen bit is cleared; the window's other flags are kept.
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getBase().getWindow().setAttributes(attrs);
            getBase().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    DpiUtils.getWidth(), DpiUtils.getWidth() / 16 * 9));
            mIsFullScreen = false;
            mFullScreenIV.setImageResource(R.mipmap.icon_lc_fullscreen);
        } else {
            WindowManager.LayoutParams attrs = getBase().getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getBase().getWindow().setAttributes(attrs);
            getBase().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // The height value is used as the width and the width value as the height, so the box
            // matches the screen after it turns to landscape.
            mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    DpiUtils.getHeight(), DpiUtils.getWidth()));
            mIsFullScreen = true;
            mFullScreenIV.setImageResource(R.mipmap.icon_lc_smallscreen);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A press shrinks the button to 94% and back within 100 ms.
            PropertyValuesHolder holder1 = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.94f, 1f);
            PropertyValuesHolder holder2 = PropertyValuesHolder.ofFloat("scaleY", 1f, 0.94f, 1f);
            ObjectAnimator.ofPropertyValuesHolder(v, holder1, holder2).setDuration(100).start();
        }
        // Returning false leaves the event to the view's own handling, so the click still reaches
        // onClick.
        return false;
    }

    private static class XHandler extends Handler {

        /**
         * A weak reference keeps queued messages from holding the fragment in memory; once it is
         * collected, messages are ignored.
         */
        private WeakReference<LCPlayFragment> fragment;

        private XHandler(LCPlayFragment lcPlayFragment) {
            this.fragment = new WeakReference<>(lcPlayFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragment.get() != null) {
                fragment.get().message(msg);
            }
        }
    }
}
