/*
 * Application singleton that sets up native libraries, networking, image loading, certificates,
 * usage tracking, crash reporting and push registration when the process starts. attachBaseContext
 * runs first and installs multidex support; onCreate then stores the instance in a static field
 * before the other initializers run. The class registers itself as an activity lifecycle listener
 * and counts started and stopped activities to detect moves between foreground and background. It
 * starts or stops usage reporting at each move. Static members also hold shared state that needs
 * no reference, such as the main activity and a lazily built JNI interface.
 */
package com.welnonor.secom;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.multidex.MultiDex;

import com.company.NetSDK.INetSDK;
import com.welnonor.sdk.ThingsSDK;
import com.welnonor.secom.entity.lc.DeviceInfo;
import com.welnonor.secom.frame.network.MyNoHttp;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.usage.UsageManager;
import com.welnonor.secom.push.honor.HMSAgent;
import com.welnonor.secom.utils.SSLUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.syrovan.api.HMJniInterface;
import com.lyx.curl.crash.CrashHandler;
import com.lyx.curl.network.Curl;
import com.tencent.bugly.beta.Beta;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class App extends Application implements Application.ActivityLifecycleCallbacks {
    private static App mApp;
    private String mPushToken;
    private List<DeviceInfo> mLCDeviceInfoList;
    private static boolean mIsFirstOpenApp = true;

    public static Context getAppContext(){
        return mApp;
    }

    public static App getInstance(){
        return mApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before anything else so getAppContext and getInstance return this object to the
        // initializers below.
        mApp = this;

        //启动数据管理引擎
        ThingsAgent.getInstance().initialize(this);

        // 初始化 NoHttp 网络访问框架
        MyNoHttp.initialize(this);

        // 图片组件初始化
        Fresco.initialize(mApp);

        // 加载动态链接库
        INetSDK.LoadLibrarys();

        ThingsSDK.init();

        getHMJniInterface().init();

        // The certificate directory passed here is the same one the three Curl file paths below
        // are built from.
        SSLUtils.initSSL(this, shareCerPath());

        Curl.getInstance().initialize(getSSLPem(), getSSLKey(), getSSLCrt());

        UsageManager.getInstance().initialize(this);

        // Crash reports are sent to API_CRASH only in non-debuggable builds.
        if (!isDebugApp()) {
            CrashHandler.getInstance().init(this, getString(R.string.main_crash_handler_tip), ApiURL.API_CRASH);
        }

        registerActivityLifecycleCallbacks(this);

        // Manufacturer names are compared case-insensitively, and at most one push service is set
        // up per device; the second one is set up only in the main process.
        if ("huawei".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
            HMSAgent.init(this);
        }
        else if ("xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER) && shouldInitMIPush()) {
            MiPushClient.registerPush(this, "MI_PUSH_APP_ID", "MI_PUSH_APP_KEY");
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public void setAppPushToken(String token){
        mPushToken = token;
    }

    public String getAppPushToken(){
        return mPushToken;
    }

    /**
     * 是否为可调试的构建
     */
    private boolean isDebugApp() {
        // Tests the FLAG_DEBUGGABLE bit. Any exception counts as a non-debuggable build, so crash
        // handling and usage reporting stay on.
        try {
            int flags = getApplicationInfo().flags;
            if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                return true;
            }
            else{
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 判断当前进程是否主进程，小米推送需要判断是否主进程
     * @return true是，false不是
     */
    private boolean shouldInitMIPush() {
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
            String mainProcessName = getApplicationInfo().processName;
            int myPid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                // Both the pid and the main process name must match, so a secondary process of
                // this app returns false.
                if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The trailing slash lets the file names below be appended directly.
     */
    private String shareCerPath() {
        return this.getFilesDir().getAbsolutePath() + "/cert/";
    }

    private String getSSLPem() {
        return shareCerPath() + "jingyun.root.pem";
    }
    private String getSSLKey() {
        return shareCerPath() + "ANDROID.key";
    }
    private String getSSLCrt() {
        return shareCerPath() + "ANDROID.crt";
    }

    public static boolean isIsFirstOpenApp() {
        return mIsFirstOpenApp;
    }

    public static void isIsFirstOpenApp(boolean isFirstOpenApp) {
        App.mIsFirstOpenApp = isFirstOpenApp;
    }

    private static int mCountActivityRunning = 0;

    public static void addCountActivityRunning() {
        mCountActivityRunning = mCountActivityRunning + 1;
    }

    public static void reduceCountActivityRunning() {
        mCountActivityRunning = mCountActivityRunning - 1;
    }

    /**
     * Delegates to the lifecycle-driven flag, not to checkAppIsForeground.
     */
    public static boolean isAppRunningForeground() {
        return isAppInForeground();
    }

    /**
     * Kept until replaced; killMainActivity finishes it only if one was registered.
     */
    private static Activity mMainActivity;
    private static int started, stopped, paused, resumed;
    public static void addMainActivity(Activity activity) {
        mMainActivity = activity;
    }
    public static void killMainActivity() {
        if (mMainActivity != null) {
            mMainActivity.finish();
        }
    }

    private static HMJniInterface mHMJniInterface;

    /**
     * Built on the first call and reused afterwards; onCreate calls it, so init() runs at startup.
     */
    public static HMJniInterface getHMJniInterface() {
        if (mHMJniInterface == null) {
            mHMJniInterface = new HMJniInterface();
        }

        return mHMJniInterface;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Placed in attachBaseContext because it runs before onCreate, before classes from
        // secondary dex files are needed.
        MultiDex.install(this);

        Beta.installTinker();
    }

    public void setLCDeviceInfoList(List<DeviceInfo> infoList) {
        mLCDeviceInfoList = infoList;
    }

    public List<DeviceInfo> getLCDeviceInfoList() {
        return mLCDeviceInfoList;
    }

    /**
     * True only when a process named after the package has foreground importance and the screen is
     * on, so a foreground app behind a dark screen gives false.
     */
    public boolean checkAppIsForeground() {
        boolean result = false;
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String currentPackageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(currentPackageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn()) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) { }

    @Override
    public void onActivityStarted(Activity activity) {
        // Checked before incrementing: equal counters mean no activity was visible, so this start
        // brings the app forward. Example: the first activity starts at 0 and 0, so usage starts
        // and started becomes 1; a second activity then starts at 1 and 0 and does not restart it.
        if (isAppShowFromBackground()) {
            isAppInForeground = true;
            if (!isDebugApp()) {
                UsageManager.getInstance().startApp();
                UsageManager.getInstance().startLoopTask();
            }
        }
        ++started;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
        // Checked after incrementing, so the counters match only when the last visible activity
        // stops. Example: with started 2 and stopped 0, one stop gives 2 and 1 and nothing
        // happens; the next gives 2 and 2 and marks the app as in the background.
        if (isAppInBackground()) {
            isAppInForeground = false;
            if (!isDebugApp()) {
                UsageManager.getInstance().stopApp();
                UsageManager.getInstance().stopLoopTask();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }

    private static boolean isAppInForeground = false;
    private static boolean isAppShowFromBackground() {
        // Same test as isAppInBackground. Called from onActivityStarted before the counter moves,
        // it means the app is coming from the background.
        return started == stopped;
    }

    /**
     * Changed only by the lifecycle callbacks, so it stays false until the first activity starts.
     */
    public static boolean isAppInForeground() {
        return isAppInForeground;
    }

    public static boolean isAppInBackground() {
        return started == stopped;
    }

}
