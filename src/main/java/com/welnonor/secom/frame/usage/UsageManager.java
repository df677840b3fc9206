/*
 * Records app usage events (app start, app exit and page visits) as JSON rows in a local store
 * through UsageDAO, and uploads them one at a time to a remote HTTPS endpoint on a timer. The
 * recording methods and startLoopTask return early unless initialize found the privacy-policy
 * preference set. That same check starts a one-shot location fix whose address is saved to
 * preferences and attached to later start events. startApp fills the start time, package and
 * version fields that stopApp and pageUsage reuse, so it should run first. The timer task and each
 * upload's callbacks share the volatile pushing flag, which stops a tick from starting an upload
 * while one is pending.
 */
package com.welnonor.secom.frame.usage;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.welnonor.secom.dao.UsageDAO;
import com.welnonor.secom.frame.network.HttpsApiRequest;
import com.welnonor.secom.utils.FileUtils;
import com.welnonor.secom.utils.NetworkUtils;
import com.welnonor.secom.utils.TimeUtils;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 软件使用统计管理
 */
public class UsageManager implements AMapLocationListener {

    private static final String TAG = "UsageManager";
    /**
     * Preference keys: saveCenterIp writes KeyCenterIp and onLocationChanged writes
     * KeyMapLocation, and startApp reads both into each start event.
     */
    private static final String KeyCenterIp = "KeyCenterIp";
    private static final String KeyMapLocation = "KeyMapLocation";

    private static final String URL_USAGE = "https://usage.example:8443/log/usage";

    private static UsageManager mInstance;
    /**
     * Volatile because the Timer thread sets it and the upload callbacks clear it; it is true
     * while an upload is pending.
     */
    private volatile boolean pushing;
    /**
     * Set only in initialize, and never set back to false here.
     */
    private boolean mUserAgree;

    private TimerTask mTimerTask;
    private Timer mTimer;
    private Application app;
    private String mPackageName;
    private String mVersionName;
    private String mVersionCode;
    /**
     * Set by startApp and sent as the start time by stopApp; it stays null if stopApp runs before
     * any startApp.
     */
    private String mStartAppTime;

    /**
     * Lazy singleton using double-checked locking on the class object.
     */
    public static UsageManager getInstance() {
        if (mInstance == null) {
            synchronized (UsageManager.class) {
                if (mInstance == null)
                    mInstance = new UsageManager();
            }
        }
        return mInstance;
    }

    /**
     * Must be called before any other method, because they read the app context stored here.
     */
    public void initialize(Application app) {
        this.app = app;
        boolean agreePrivacyPolicy = FileUtils.getBooleanPref("agree_privacy_policy");
        if (agreePrivacyPolicy) {
            mUserAgree = true;
            startLocation(); //启动定位
        }
    }


    /**
     * 是否调试模式
     *
     * @return true:是 false:否
     */
    private boolean isDebugApp() {
        try {
            // The FLAG_DEBUGGABLE bit is set for debuggable builds, and pageUsage skips recording
            // in that case.
            return (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 保存服务器地址
     *
     * @param centerIp 中心服务器地址
     */
    public void saveCenterIp(String centerIp) {
        FileUtils.savePref(KeyCenterIp, centerIp);
    }

    /**
     * 启动APP
     */
    public void startApp() {
        if (!mUserAgree) {
            return;
        }

        // The constructor argument tells events apart: 1 here, 2 in stopApp, and the caller's
        // pageType in pageUsage.
        UsageInfo usageInfo = new UsageInfo(1);
        usageInfo.setNetwork(NetworkUtils.getNetworkState(app)); //网络
        // The address comes from a location fix that arrives asynchronously, so it may be missing
        // or left over from an earlier run.
        usageInfo.setAddress(FileUtils.getPref(KeyMapLocation));
        usageInfo.setCenterIp(FileUtils.getPref(KeyCenterIp));

        mStartAppTime = TimeUtils.currentDateTime();
        usageInfo.setTime(mStartAppTime); //记录启动APP时间

        final DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // Sizes are sent as strings; for example, a width of 1080 becomes "1080".
        usageInfo.setWidth(dm.widthPixels + ""); //手机屏幕宽度
        usageInfo.setHeight(dm.heightPixels + ""); //手机屏幕高度

        mPackageName = app.getPackageName();
        usageInfo.setPackageX(mPackageName); //软件包名

        // If the lookup fails, the version fields keep their previous values (null on first use)
        // and are sent that way.
        try {
            mVersionName = app.getPackageManager().getPackageInfo(mPackageName, 0).versionName;
            mVersionCode = app.getPackageManager().getPackageInfo(mPackageName, 0).versionCode + "";
            usageInfo.setVerName(mVersionName); //应用程序版本名称
            usageInfo.setVerCode(mVersionCode); //应用程序版本号
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        usageInfo.setRoot(isRoot()); //是否root

        //手机型号
        if (ActivityCompat.checkSelfPermission(app, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager mTelephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephonyManager != null) {
                usageInfo.setPhoneModel(Build.MODEL); //手机型号
                usageInfo.setPhoneBrand(Build.BRAND); //手机厂商
            }
        }

        // The CPU model is taken from the first line of /proc/cpuinfo, or is empty if reading
        // fails.
        usageInfo.setCpuModel(getCPUInfo()[0]); //cpu型号
        usageInfo.setSystemVer(Build.VERSION.RELEASE); //系统版本
        usageInfo.setCpuInstruction(Build.CPU_ABI); //cpu指令集
        usageInfo.setCpuInstruction2(Build.CPU_ABI2); //cpu指令集2
        // This only stores the row; the upload happens later on the loop task.
        cacheUsage(new Gson().toJson(usageInfo));
    }

    /**
     * 退出APP
     */
    public void stopApp() {
        if (!mUserAgree) {
            return;
        }

        UsageInfo usageInfo = new UsageInfo(2);
        usageInfo.setTime(TimeUtils.currentDateTime());
        usageInfo.setStartTime(mStartAppTime);
        usageInfo.setPackageX(mPackageName);
        usageInfo.setVerName(mVersionName);
        usageInfo.setVerCode(mVersionCode);
        cacheUsage(new Gson().toJson(usageInfo));
    }

    /**
     * 记录页面使用情况
     *
     * @param pageType 页面类型
     */
    public void pageUsage(int pageType) {
        if (!mUserAgree) {
            return;
        }

        // Debuggable builds still record start and exit, but not page visits.
        if (isDebugApp()) {
            return;
        }

        UsageInfo usageInfo = new UsageInfo(pageType);
        usageInfo.setTime(TimeUtils.currentDateTime());
        usageInfo.setPackageX(mPackageName);
        usageInfo.setVerName(mVersionName);
        usageInfo.setVerCode(mVersionCode);
        cacheUsage(new Gson().toJson(usageInfo));
    }

    /**
     * 缓存信息
     *
     * @param jsonBody json信息
     */
    private void cacheUsage(String jsonBody) {
        Log.v(TAG, "cacheUsage: " + jsonBody);
        UsageDAO.getInstance().insert(app, jsonBody);
    }

    /**
     * 提交使用情况
     *
     * @param usageDB 提交信息
     */
    private void postUsage(final UsageDB usageDB) {
        // Uploads one stored row and deletes it only after the server accepts it.
        Log.d(TAG, "正在提交:" + usageDB.getBody());

        new HttpsApiRequest<Object>(URL_USAGE) {
            @Override
            public void onResponse(int code, String message, String result) {
                super.onResponse(code, message, result);
                // Only code 200 deletes the row; any other code or a failure leaves it stored, so
                // a later tick can pick it again.
                if (200 == code) {
                    Log.i(TAG, "提交成功");
                    UsageDAO.getInstance().delete(app, usageDB.getId());
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                Log.e(TAG, "提交失败");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // The flag is cleared only here, once the request is finished, so the next tick
                // can send another row.
                pushing = false;
            }
        }.addBody(usageDB.getBody()).post();
    }

    /**
     * 开启消息提交循环任务
     */
    public void startLoopTask() {
        if (!mUserAgree) {
            return;
        }

        // Each call makes a new Timer and TimerTask and overwrites the references that
        // stopLoopTask cancels.
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Skips this tick while an earlier upload is still pending.
                if (pushing) {
                    return;
                }
                pushing = true;

                // Sends at most one row per tick; with five rows cached, the fifth goes out no
                // earlier than 35 s after start (3 s delay plus four 8 s periods).
                UsageDB usage = UsageDAO.getInstance().getLast(app);
                if (usage != null) {
                    postUsage(usage);
                } else {
                    // With nothing to send, the flag is cleared at once because postUsage's
                    // callbacks will not run.
                    pushing = false;
                }
            }
        };
        mTimer = new Timer();
        // The first run is after 3 s, then every 8 s, on the Timer's background thread.
        mTimer.schedule(mTimerTask, 3 * 1000, 8 * 1000);
    }

    /**
     * 停止消息提交循环任务
     */
    public void stopLoopTask() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }

        // Resets the flag so that a later startLoopTask can send right away.
        pushing = false;
    }

    //单次定位，获取当前地址
    public void startLocation() {
        // Requests a single battery-saving fix; the result comes to onLocationChanged on this
        // instance.
        AMapLocationClient locationClient = new AMapLocationClient(app);
        final AMapLocationClientOption[] locationOption = {null};
        locationClient.setLocationListener(this);
        //初始化定位参数
        locationOption[0] = new AMapLocationClientOption();
        locationOption[0].setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        locationOption[0].setInterval(2000);
        locationOption[0].setOnceLocation(true);
        // Needed so that getAddress returns a readable address that can be saved.
        locationOption[0].setNeedAddress(true);
        //设置定位参数
        locationClient.setLocationOption(locationOption[0]);
        locationClient.startLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            // Error code 0 means success; only the address is saved, replacing the one stored
            // before.
            if (aMapLocation.getErrorCode() == 0) {
                //定位成功回调信息，设置相关消息
                aMapLocation.getLocationType();//获取当前定位结果来源
                aMapLocation.getLatitude();//获取纬度
                aMapLocation.getLongitude();//获取经度
                aMapLocation.getAccuracy();//获取精度信息
                String gaodeAddress = aMapLocation.getAddress();
                Log.w(TAG, "自动定位：" + gaodeAddress);
                FileUtils.savePref(KeyMapLocation, gaodeAddress);
            } else {
                //显示错误信息ErrCode是错误码，errInfo是错误信息
                Log.e(TAG, "location Error, ErrCode:"
                        + aMapLocation.getErrorCode() + ", errInfo:"
                        + aMapLocation.getErrorInfo());
            }
        }
    }

    /**
     * 判断手机是否在root权限下
     */
    private boolean isRoot() {
        // Reports root if su exists in either of two usual system paths; any exception counts as
        // not rooted.
        try {
            File f = new File("/system/bin/su");
            if (f.exists()) {
                return true;
            }
            f = new File("/system/xbin/su");
            if (f.exists()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns package name, version name and version code as strings; on failure, the entries not
     * yet set stay null.
     */
    private String[] getPackage() {
        String[] pkg = new String[3];
        try {
            String packageName = app.getPackageName(); //软件包名
            String verName = app.getPackageManager().getPackageInfo(packageName, 0).versionName; //应用程序版本名称
            int verCode = app.getPackageManager().getPackageInfo(packageName, 0).versionCode; //应用程序版本号

            pkg[0] = packageName;
            pkg[1] = verName;
            pkg[2] = verCode + "";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pkg;
    }

    /**
     * Parses /proc/cpuinfo: the first line is split on whitespace and tokens from index 2 are
     * joined, each followed by a space, so "Processor : AArch64 rev 4" gives "AArch64 rev 4 ". The
     * third token of the second line goes into the second entry. Only an IOException is caught.
     */
    private String[] getCPUInfo() {
        String[] cpuinfo = {"", ""}; //1-cpu型号  2-cpu频率
        String[] tokens;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"), 8192);
            tokens = reader.readLine().split("\\s+");
            // Starts at index 2 to skip the field name and the colon.
            for (int i = 2; i < tokens.length; i++) {
                cpuinfo[0] = cpuinfo[0] + tokens[i] + " ";
            }
            tokens = reader.readLine().split("\\s+");
            cpuinfo[1] += tokens[2];
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes again in case the read failed before the close above; closing a
            // BufferedReader that is already closed has no effect.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return new String[]{cpuinfo[0], cpuinfo[1]};
    }

}
