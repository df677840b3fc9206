/*
 * Plays a local recording, given by a path, through the native HM interface and draws its frames
 * on a GLSurfaceView. The path comes in through newInstance arguments, and onActivityCreated sets
 * up the GL renderer and the render callback. onStart opens playback on a single-thread executor
 * and posts the result to mHandler, which starts a one-tick timer updating the elapsed time and
 * the progress bar up to the recording length. onStop cancels the timer and stops playback on that
 * same executor thread, and onDestroy shuts the executor down. A tap on the video toggles the
 * control bar, the fullscreen button switches landscape fullscreen, and back leaves fullscreen
 * first.
 */
package com.welnonor.secom.hm;

import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnonor.secom.App;
import com.welnonor.secom.R;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.utils.DpiUtils;
import com.welnonor.secom.utils.RxTimerUtils;
import com.syrovan.api.HMCallback;
import com.syrovan.api.HMDefines;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 华迈本地录像播放
 * 
 */

public class HMLocalVideoFragment extends BaseFragment implements View.OnClickListener {
    public static final String PATH = "path";
    private String mPath;
    // 视频操作句柄
    private int mVideoHandle;
    /**
     * Filled by the native call; recordLength is divided by 1000 below, so it is handled as
     * milliseconds.
     */
    private HMDefines.LocalPlaybackRes mResource;
    /**
     * A single thread runs the open and stop tasks one after another in the order they were
     * queued.
     */
    private ExecutorService mExecutor;
    /**
     * True only after a successful open, so release never stops a handle that failed to open.
     */
    private boolean mIsPlaying;
    private boolean isFullScreen;
    /**
     * No-arg Handler binds to the creating thread's looper. The pool thread posts 98 (failure) or
     * 100 (success) here so the views are touched only on that thread. A result that comes after
     * the screen is left is dropped.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case 98:
                    // 播放视频失败
                    mProgressBar.setVisibility(View.INVISIBLE);
                    showToast(getString(R.string.hm_play_local_play_failed));
                    break;
                case 100:
                    // 播放视频成功
                    startRecordTime(true);
                    mProgressBar.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };

    @Id(id = R.id.fv_hm_local_video)
    private GLSurfaceView mGLSurfaceView;
    @Id(id = R.id.rl_hm_video, onClick = true)
    private RelativeLayout mRelativeLayout;
    @Id(id = R.id.ll_hm_video_menu)
    private LinearLayout mLinearLayout;
    @Id(id = R.id.tv_hm_video_start_time)
    private TextView mStartTimeTV;
    @Id(id = R.id.tv_hm_video_end_time)
    private TextView mEndTimeTV;
    @Id(id = R.id.pb_hm_video_progress)
    private ProgressBar mTimeProgress;
    @Id(id = R.id.pb_more_hm_video)
    private ProgressBar mProgressBar;
    @Id(id = R.id.iv_hm_video_full_screen, onClick = true)
    private ImageView mFullscreenIV;

    /**
     * The path travels in the arguments Bundle, which Android keeps when it re-creates the
     * fragment.
     */
    public static HMLocalVideoFragment newInstance(String path) {
        HMLocalVideoFragment fragment = new HMLocalVideoFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PATH, path);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null != getArguments()) {
            mPath = getArguments().getString(PATH);
            mLog.e(mPath);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hm_local_video, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    private void init() {
        initSurface();

        // Gives the video a 16:9 height from the screen width with integer division, e.g. width
        // 1080 gives 1080/16 = 67, then 67*9 = 603.
        mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DpiUtils.getWidth() / 16 * 9));
    }

    private void initSurface() {
        // Stays true if the reflection throws, so in that case the renderer is still set.
        boolean onResumed = true;
        // 判断GLSurfaceView状态是否已执行onResume方法
        try {
            Class mClass = mGLSurfaceView.getClass();
            // Reads GLSurfaceView's private mGLThread field; the renderer is set only when that
            // field is non-null or when the lookup fails.
            Field field = mClass.getDeclaredField("mGLThread");
            Object o = field.get(mGLSurfaceView);
            onResumed = o != null;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        if (onResumed) {
            mGLSurfaceView.setEGLContextClientVersion(2);
            mGLSurfaceView.setRenderer(new Renderer());
        }
        // Draws only on requestRender, which the native render callback triggers.
        mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mGLSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Surface销毁后，释放OpenGL ES相关资源。
                App.getHMJniInterface().gLUninit();
            }
        });
        setRenderCallback();
    }

    private void setRenderCallback() {
        App.getHMJniInterface().setRenderCallback(new HMCallback.RenderCallback() {
            @Override
            public void onRequest() {
                // The callback can still fire after onDestroy has nulled the view.
                if (mGLSurfaceView != null)
                    mGLSurfaceView.requestRender();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Opening in onStart pairs with release in onStop, so each visible period gets its own
        // playback.
        openVideo();
    }

    @Override
    public void onResume() {
        super.onResume();
        mGLSurfaceView.onResume();
    }

    /**
     * Playback opens on a pool thread. Every onStart opens it again, and onStop releases it.
     */
    private void openVideo() {
        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadExecutor();
        }

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Reset so that a stop for this session happens only if this open succeeds.
                mIsPlaying = false;
                mResource = new HMDefines.LocalPlaybackRes();
                mVideoHandle = App.getHMJniInterface().startLocalPlayback(mPath, mResource);
                if (-1 == mVideoHandle) {
                    // 失败
                    send(98);
                } else {
                    send(100);
                    mIsPlaying = true;
                }
            }
        });
    }

    private void send(int what) {
        mHandler.sendEmptyMessage(what);
    }

    private void startRecordTime(boolean isStart) {
        if (isStart) {
            // 开始
            if (mResource == null)
                return;
            showEndTime();
            // The tick count is taken as elapsed seconds, e.g. recordLength 65000 gives a limit of
            // 65, so ticks 0-65 are shown and tick 66 cancels.
            RxTimerUtils.interval(1, new RxTimerUtils.IRxNext() {
                @Override
                public void doNext(long number) {
                    mLog.i("onNext " + number);
                    if (number > mResource.recordLength / 1000) {
                        // 移除
                        startRecordTime(false);
                    } else {
                        showTime(number);
                    }
                }
            });
        } else {
            //终止
            RxTimerUtils.cancel();
        }
    }

    private void showTime(long number) {
        // e.g. 125 becomes "02:05"; minutes are not carried into hours, so 3725 becomes "62:05".
        int minute = (int) (number / 60);
        int second = (int) (number % 60);
        String minuteS = minute + "";
        String secondS = second + "";
        if (minute < 10) {
            minuteS = "0" + minute;
        }
        if (second < 10) {
            secondS = "0" + second;
        }
        mStartTimeTV.setText(minuteS + ":" + secondS);
        mTimeProgress.setProgress((int) number);
    }

    private void showEndTime() {
        int minute = mResource.recordLength / 1000 / 60;
        int second = (mResource.recordLength / 1000) % 60;
        String minuteS = minute + "";
        String secondS = second + "";
        if (minute < 10) {
            minuteS = "0" + minute;
        }
        if (second < 10) {
            secondS = "0" + second;
        }
        // The maximum is in whole seconds, which matches the tick numbers that showTime passes as
        // progress.
        mTimeProgress.setMax(mResource.recordLength / 1000);
        mEndTimeTV.setText(minuteS + ":" + secondS);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_hm_video:
                // 显示控制的控件
                // 判断状态
                showControlLayout();
                break;
            case R.id.iv_hm_video_full_screen:
                // 全屏显示
                switchScreen();
                break;
        }
    }

    private void showControlLayout() {
        if (mLinearLayout.getVisibility() == View.VISIBLE) {
            mLinearLayout.setVisibility(View.INVISIBLE);
        } else {
            mLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    private void switchScreen() {
        if (isFullScreen) {
            WindowManager.LayoutParams params = getBase().getWindow().getAttributes();
            // Clears only the fullscreen bit and leaves the other window flags as they were.
            params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);  //取消全屏最后一步
            getBase().getWindow().setAttributes(params);
            //还原
            getBase().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Returns to the full screen width with a 16:9 height, the same size init sets.
            mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(DpiUtils.getWidth(),
                    DpiUtils.getWidth() / 16 * 9));
            isFullScreen = false;
            mFullscreenIV.setImageResource(R.mipmap.icon_lc_fullscreen);
        } else {
            WindowManager.LayoutParams params = getBase().getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;  //全屏第一步
            getBase().getWindow().setAttributes(params);
            //全屏
            getBase().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // Swaps the dimensions for landscape, using the screen height as the width and the
            // screen width as the height.
            mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(DpiUtils.getHeight(),
                    DpiUtils.getWidth()));
            isFullScreen = true;
            mFullscreenIV.setImageResource(R.mipmap.icon_lc_smallscreen);
        }
    }

    @Override
    public boolean onBackPressed() {
        // While in fullscreen, back only leaves fullscreen and consumes the event.
        if (isFullScreen) {
            // 退出全屏模式
            switchScreen();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // 暂停Surface
        mGLSurfaceView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        release();
    }

    private void release() {
        // Cancels the timer on the calling thread before the stop is queued.
        startRecordTime(false);
        // Queued on the executor, so it runs after any open still pending from openVideo.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // 停止播放
                if (mIsPlaying) {
                    App.getHMJniInterface().stopLocalPlayback(mVideoHandle);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mExecutor != null) {
            // 停止线程池
            mExecutor.shutdown();
            mExecutor = null;
        }
        if (mGLSurfaceView != null) {
            mGLSurfaceView.destroyDrawingCache();
            mGLSurfaceView = null;
        }
    }

    /**
     * Forwards the GL lifecycle to the native layer: init on surface creation, resize on size
     * change, and render on each draw.
     */
    private class Renderer implements GLSurfaceView.Renderer {
        private boolean isFirstIn = true;

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // OpenGL ES相关资源初始化。
            App.getHMJniInterface().gLInit();
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // 横竖屏切换时，需要重新init。
            App.getHMJniInterface().gLResize(width, height);
        }

        public void onDrawFrame(GL10 gl) {
            // The first draw after the renderer is created skips gLRender, and every later draw
            // renders the native frame data.
            if (isFirstIn) {
                isFirstIn = false;
            } else {
                // 渲染完成后，把待渲染的视频帧数据渲染到屏幕上。
                App.getHMJniInterface().gLRender();
            }
        }
    }
}
