/*
 * Keeps at most one full-screen detector overlay on top of other apps through a single shared
 * instance. createDetectorWindow adds a DetectorWindow on first call and refreshes its content
 * with the given message on every call; updateDetectorWindow refreshes an existing window, and
 * removeWindow detaches it so the next create builds a new one. The WindowManager and layout
 * params are created once and reused for every later window.
 */
package com.welnonor.secom.detector;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

import com.welnonor.secom.R;
import com.welnonor.secom.frame.service.entity.Message;
import com.welnonor.secom.utils.WindowUtils;

public class DetectorWindowManager {

    private static DetectorWindowManager mInstance;

    public static DetectorWindowManager getInstance() {
        // Lazily created; the second null check inside the lock stops two first callers from each
        // creating an instance.
        if (mInstance == null) {
            synchronized (DetectorWindowManager.class) {
                if (mInstance == null) {
                    mInstance = new DetectorWindowManager();
                }
            }
        }
        return mInstance;
    }

    // 分析仪窗口
    private DetectorWindow detectorWindow;
    // 分析仪状态小窗口的参数
    private WindowManager.LayoutParams mDetectorWindowParams;
    // 用于控制在屏幕上添加或移除悬浮窗
    private WindowManager windowManager;

    /**
     * 如果WindowManager还未创建，则创建一个新的WindowManager返回。否则返回当前已创建的WindowManager。
     *
     * @param context 上下文
     * @return WindowManager的实例，用于控制在屏幕上添加或移除悬浮窗。
     */
    private WindowManager getWindowManager(Context context) {
        // Cached from the first context passed in; later contexts are ignored.
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    public void createDetectorWindow(Context context, Message message) {

        WindowManager windowManager = getWindowManager(context);
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        int screenWidth = point.x;
        int screenHeight = point.y;

        if (detectorWindow == null) {
            detectorWindow = new DetectorWindow(context);
            // Params are built only once, so later windows reuse the screen size measured at the
            // first creation.
            if (mDetectorWindowParams == null) {
                mDetectorWindowParams = new WindowManager.LayoutParams();
                mDetectorWindowParams.format = PixelFormat.RGBA_8888; // 背景透明
                mDetectorWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                mDetectorWindowParams.gravity = Gravity.BOTTOM;
                mDetectorWindowParams.width = screenWidth;
                // Full height is the screen height plus the status bar minus the navigation bar.
                mDetectorWindowParams.height = screenHeight + WindowUtils.getStatusBarHeight(context) - WindowUtils.getNavigationHeight(context); // 这里是全屏
                mDetectorWindowParams.windowAnimations = R.style.anim_detector_window; // 动画
                mDetectorWindowParams.x = 0;
                mDetectorWindowParams.y = 0;

                // Android 8.0 and newer require the application overlay type for windows over
                // other apps; older versions use the system alert type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mDetectorWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    mDetectorWindowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
            }
            this.windowManager.addView(detectorWindow.getRootView(), mDetectorWindowParams);
        }
        // Runs for new and existing windows alike, so a call with a window already shown only
        // refreshes its content.
        updateDetectorWindow(message);
    }

    public boolean isDetectorWindowExist() {
        return detectorWindow != null;
    }

    public void updateDetectorWindow(Message message) {
        // Requires an existing window; callers can check isDetectorWindowExist first.
        detectorWindow.refresh(message);
    }

    public void removeWindow(Context context) {
        // Does nothing when no window exists; clearing the field lets the next create add a fresh
        // window.
        if (detectorWindow != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(detectorWindow.getRootView());
            detectorWindow = null;
        }
    }
}
