/*
 * Streams one remote recording into an OpenGL surface and counts elapsed seconds against its
 * length. openVideo starts native playback on a pool thread and reports through mHandler; its
 * success branch starts a one-second RxTimerUtils interval that updates the elapsed label and
 * progress bar until the count passes mResource.continuousTime. The native library signals new
 * frames through the render callback, which asks the GLSurfaceView to redraw, and the Renderer
 * forwards surface creation, resize and draw to the native GL calls. mResource, mVideoHandle and
 * mIsPlaying are written on the pool thread and read by the handler and the release thread. The
 * fullscreen button and the back key switch between a 16:9 portrait box and a landscape fullscreen
 * layout.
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
import com.welnonor.secom.entity.hm.HMCloudRecordInfo;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.utils.DpiUtils;
import com.welnonor.secom.utils.RxTimerUtils;
import com.welnonor.secom.utils.TimeUtils;
import com.syrovan.api.HMCallback;
import com.syrovan.api.HMDefines;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Plays one HMCloudRecordInfo recording through the HM native interface with OpenGL rendering, and
 * shows elapsed and total time. Playback starts in onStart and is torn down in onStop.
 */
public class HMCardVideoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Bundle key under which newInstance stores the HMCloudRecordInfo that onCreate reads back.
     */
    public static final String PARAM = "param";

    @Id(id = R.id.fv_hm_video)
    private GLSurfaceView mGLSurfaceView;
    @Id(id = R.id.rl_hm_cloud_video, onClick = true)
    private RelativeLayout mRelativeLayout;
    @Id(id = R.id.iv_hm_cloud_video_full_screen, onClick = true)
    private ImageView mFullscreenIV;
    @Id(id = R.id.ll_hm_cloud_video_menu)
    private LinearLayout mLinearLayout;
    @Id(id = R.id.pb_more_hm_cloud_video)
    private ProgressBar mProgressBar;
    @Id(id = R.id.tv_hm_cloud_video_start_time)
    private TextView mStartTimeTV;
    @Id(id = R.id.tv_hm_cloud_video_end_time)
    private TextView mEndTimeTV;
    @Id(id = R.id.pb_hm_cloud_video_progress)
    private ProgressBar mTimeProgress;

    /**
     * Set only from the arguments in onCreate, and openVideo reads it, so the fragment is expected
     * to be created through newInstance.
     */
    private HMCloudRecordInfo mHMCloudRecordInfo;
    private boolean isFullScreen;
    /**
     * Handle returned by startRemotePlayback, where -1 means the start failed; release stops it
     * only while mIsPlaying is true.
     */
    private int mVideoHandle;
    /**
     * Set to true only after a start succeeds and its success message has been sent; release reads
     * it to decide whether there is a handle to stop.
     */
    private boolean mIsPlaying;
    /**
     * Filled in by startRemotePlayback; its continuousTime is the length in seconds that sets the
     * progress maximum and ends the timer.
     */
    private HMDefines.RemotePlaybackRes mResource;
    /**
     * This handler runs on the thread that built the fragment, so openVideo posts here and never
     * touches views from its pool thread. 98 is the failure code and 100 the success code that
     * openVideo sends. A result that comes after the screen is left is dropped.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case 98:
                    mProgressBar.setVisibility(View.INVISIBLE);
                    showToast(getString(R.string.hm_play_play_failed));
                    break;
                case 100:
                    mLog.e(getString(R.string.hm_play_play_length) + mResource.continuousTime);
                    startRecordTime(true);
                    mProgressBar.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };
    /**
     * Created lazily by init or openVideo; release shuts it down and nulls it, so the next onStart
     * builds a fresh pool.
     */
    private ExecutorService mCachedThreadPool;

    /**
     * Passing the record through arguments lets it survive the framework recreating the fragment.
     */
    public static HMCardVideoFragment newInstance(HMCloudRecordInfo info) {
        HMCardVideoFragment f = new HMCardVideoFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM, info);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            this.mHMCloudRecordInfo = (HMCloudRecordInfo) this.getArguments().getSerializable(PARAM);
            mLog.i(mHMCloudRecordInfo.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hm_card_video, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.init();
    }

    private void init() {
        this.initSurface();
        if (mCachedThreadPool == null)
            this.mCachedThreadPool = Executors.newCachedThreadPool();
        // The box is sized to 16:9 with integer division, so a width of 1080 gives 1080/16 = 67,
        // then 67*9 = 603 px rather than 607.5.
        this.mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, DpiUtils.getWidth() / 16 * 9));
    }


    @Override
    public void onStart() {
        super.onStart();
        // Playback is reopened on every onStart to pair with the release in onStop, so returning
        // to the screen starts a new native session.
        openVideo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the hiding and mGLSurfaceView.onPause in onPause.
        this.mGLSurfaceView.setVisibility(View.VISIBLE);
        this.mGLSurfaceView.onResume();
    }

    private void initSurface() {
        // Renderer setup is skipped only when the GL thread field is readable and null
        boolean onSurfaceCreateSuccess = true;
        try {
            // If the field is missing or unreadable, the exception is only printed and the flag
            // stays true, so the renderer is still installed.
            Field gl = this.mGLSurfaceView.getClass().getDeclaredField("mGLThread");
            Object g = gl.get(this.mGLSurfaceView);
            if (g == null) {
                onSurfaceCreateSuccess = false;
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        if (onSurfaceCreateSuccess) {
            this.mGLSurfaceView.setEGLContextClientVersion(2);
            this.mGLSurfaceView.setRenderer(new Renderer());
        }
        // In WHEN_DIRTY mode a frame is drawn only when requestRender is called, which the native
        // render callback set up below does.
        this.mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        this.mGLSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Frees the native GL state whenever the surface goes away, for example when
                // onPause sets the view to GONE; onSurfaceCreated runs gLInit again when it
                // returns.
                App.getHMJniInterface().gLUninit();
            }
        });
        setRenderCallback();
    }


    private void setRenderCallback() {
        // The library calls onRequest when a frame is ready; requestRender may be called from any
        // thread, and the null check covers calls after onDestroy has cleared the view.
        App.getHMJniInterface().setRenderCallback(new HMCallback.RenderCallback() {
            @Override
            public void onRequest() {
                if (mGLSurfaceView != null) {
                    mGLSurfaceView.requestRender();
                }
            }
        });
    }

    private class Renderer implements GLSurfaceView.Renderer {

        /**
         * Per-renderer flag, so the first onDrawFrame after this renderer is created returns
         * without calling gLRender.
         */
        private boolean isFirstIn = true;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            App.getHMJniInterface().gLInit();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            App.getHMJniInterface().gLResize(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            if (this.isFirstIn) {
                this.isFirstIn = false;
                return;
            }
            App.getHMJniInterface().gLRender();
        }
    }

    private void openVideo() {
        if (mCachedThreadPool == null)
            this.mCachedThreadPool = Executors.newCachedThreadPool();
        mCachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Cleared before the start, so a release that runs during startup does not try to
                // stop a handle that is not yet in use.
                mIsPlaying = false;
                HMDefines.RemotePlaybackParm parm = new HMDefines.RemotePlaybackParm();
                parm.fileName = mHMCloudRecordInfo.getFileName();
                parm.key = "";
                parm.channel = mHMCloudRecordInfo.getChannelIndex();
                parm.playbackMode = 1;
                // Both bounds are converted with TimeUtils.datetimeToLong, and the fallback below
                // divides their difference by 1000, treating them as milliseconds.
                parm.startTime = TimeUtils.datetimeToLong(mHMCloudRecordInfo.getStartTime());
                parm.stopTime = TimeUtils.datetimeToLong(mHMCloudRecordInfo.getStopTime());
                parm.playbackTime = 0;
                HMDefines.RemotePlaybackRes res = new HMDefines.RemotePlaybackRes();
                // Stored before the call, so the handler and startRecordTime read the same object
                // that the library fills.
                mResource = res;
                int handle = App.getHMJniInterface()
                        .startRemotePlayback(mHMCloudRecordInfo.getUserId(), parm, res);
                mVideoHandle = handle;
                if (-1 == handle) {
                    send(98);
                    return;
                }
                // release ran while the library was starting (shutdownNow interrupts this task)
                // and saw nothing playing, so the handle is stopped here.
                if (Thread.currentThread().isInterrupted()) {
                    App.getHMJniInterface().stopRemotePlayback(handle);
                    return;
                }

                // With no length from the library, the record's span is used instead. For example,
                // a 10:00:00 to 10:02:30 record differs by 150000 ms, which gives a continuousTime
                // of 150.
                if (res.continuousTime == 0)
                    res.continuousTime = (int) (parm.stopTime - parm.startTime) / 1000;
                send(100);
                mIsPlaying = true;
            }
        });
    }

    private void send(int what) {
        mHandler.sendEmptyMessage(what);
    }

    /**
     * With true, shows the total and starts a tick counter whose values are treated as seconds.
     * With a length of 150, ticks up to 150 update the display, and the first tick above 150
     * cancels the timer. With false, the timer is cancelled.
     */
    private void startRecordTime(boolean isStart) {
        if (isStart) {
            if (mResource == null)
                return;
            showEndTime();
            RxTimerUtils.interval(1, new RxTimerUtils.IRxNext() {
                @Override
                public void doNext(long number) {
                    if (number > mResource.continuousTime)
                        startRecordTime(false);
                    else
                        showTime(number);
                }
            });
        } else {
            RxTimerUtils.cancel();
        }
    }

    private void showTime(long time) {
        // For example, 125 gives min 2 and second 5, shown as "02:05". Minutes are not wrapped at
        // 60, so 3725 shows as "62:05".
        int min = (int) (time / 60);
        int second = (int) (time % 60);

        String minStr = min + "";
        String secondStr = second + "";
        if (min < 10) minStr = "0" + min;
        if (second < 10) secondStr = "0" + second;
        this.mStartTimeTV.setText(minStr + ":" + secondStr);
        this.mTimeProgress.setProgress((int) time);
    }

    private void showEndTime() {
        int min = this.mResource.continuousTime / 60;
        int second = this.mResource.continuousTime % 60;

        String minStr = min + "";
        String secondStr = second + "";
        if (min < 10) minStr = "0" + min;
        if (second < 10) secondStr = "0" + second;
        // The maximum is set to the length here, so the raw seconds passed to setProgress in
        // showTime fill the bar proportionally.
        this.mTimeProgress.setMax(this.mResource.continuousTime);
        this.mEndTimeTV.setText(minStr + ":" + secondStr);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_hm_cloud_video_full_screen:
                switchScreen();
                break;
            case R.id.rl_hm_cloud_video:
                showControlLayout();
                break;
        }
    }

    /**
     * Toggles between VISIBLE and INVISIBLE, so the menu keeps its space in the layout while
     * hidden.
     */
    private void showControlLayout() {
        if (this.mLinearLayout.getVisibility() == View.VISIBLE) {
            this.mLinearLayout.setVisibility(View.INVISIBLE);
        } else {
            this.mLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Entering fullscreen sets FLAG_FULLSCREEN, forces landscape and sizes the box using DpiUtils
     * height as its width and DpiUtils width as its height. Leaving clears the flag, returns to
     * portrait and restores the 16:9 size used in init.
     */
    private void switchScreen() {
        if (this.isFullScreen) {
            WindowManager.LayoutParams params = this.getBase().getWindow().getAttributes();
            params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getBase().getWindow().setAttributes(params);
            this.getBase().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            this.mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, DpiUtils.getWidth() / 16 * 9));
            isFullScreen = false;
            this.mFullscreenIV.setImageResource(R.mipmap.icon_lc_fullscreen);
        } else {
            WindowManager.LayoutParams params = this.getBase().getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            this.getBase().getWindow().setAttributes(params);
            this.getBase().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            this.mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    DpiUtils.getHeight(), DpiUtils.getWidth()));
            isFullScreen = true;
            this.mFullscreenIV.setImageResource(R.mipmap.icon_lc_smallscreen);
        }
    }

    @Override
    public boolean onBackPressed() {
        // While in fullscreen, back only leaves fullscreen and consumes the event.
        if (this.isFullScreen) {
            switchScreen();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Setting the view to GONE destroys its surface, which triggers the gLUninit callback
        // registered in initSurface.
        this.mGLSurfaceView.setVisibility(View.GONE);
        this.mGLSurfaceView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        release();
    }

    private void release() {
        // The timer is cancelled on the calling thread; stopping playback and the pool runs on a
        // new thread so onStop does not wait on the native call.
        startRecordTime(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (mIsPlaying)
                    App.getHMJniInterface().stopRemotePlayback(mVideoHandle);
                if (mCachedThreadPool != null) {
                    // shutdownNow interrupts a still-running openVideo task, and that task then
                    // stops its own handle.
                    mCachedThreadPool.shutdownNow();
                    mCachedThreadPool = null;
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.mGLSurfaceView != null) {
            // Dropping the reference makes the render callback's null check skip later redraw
            // requests.
            this.mGLSurfaceView.destroyDrawingCache();
            this.mGLSurfaceView = null;
        }
    }
}
