/*
 * Runs as a long-lived service that links the device-messaging agent to the phone's notifications,
 * accelerometer and push-token upload. onCreate registers this instance as the agent's command,
 * network, device-update and login callback, then may arm shake detection, goes foreground and
 * takes a partial wake lock. Each issued command passes through issue: it wakes the screen, clears
 * any pending control timeout, may bump an unread count and post a notification whose id is kept
 * per device tid, and then gets linkage data filled in and possibly posted on EventBus. A quick
 * run of strong shakes fetches a key from the server and pushes an alarm report, with the current
 * location when permission allows. The tid-to-notification-id map and the pending control list are
 * shared between callbacks, handlers and a broadcast receiver.
 */
package com.welnonor.secom;

import android.Manifest;
import android.app.Activity;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.district.DistrictResult;
import com.welnonor.sdk.ThingsSDK;
import com.welnonor.secom.entity.AlarmReport;
import com.welnonor.secom.entity.AlarmThings;
import com.welnonor.secom.entity.ThingsChange;
import com.welnonor.secom.frame.protect.RemoteService;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.service.entity.linkage.LinkageRule;
import com.welnonor.secom.frame.service.entity.linkage.LinkageRuleResult;
import com.welnonor.secom.frame.service.entity.message.Linkage;
import com.welnonor.secom.frame.service.entity.things.Things;
import com.welnonor.secom.frame.service.interceptor.CmdInterceptor;
import com.welnonor.secom.frame.service.listener.IssueMessageListener;
import com.welnonor.secom.frame.service.listener.NetworkConnectListener;
import com.welnonor.secom.frame.service.listener.OnLoginCompleteCallback;
import com.welnonor.secom.frame.service.listener.ThingsUpdateListener;
import com.welnonor.secom.frame.service.manager.MessageIssueManager;
import com.welnonor.secom.frame.service.request.Request;
import com.welnonor.secom.frame.service.utils.SPUtils;
import com.welnonor.secom.push.honor.HMSAgent;
import com.welnonor.secom.push.honor.HwPushReceiver;
import com.welnonor.secom.push.honor.push.handler.GetTokenHandler;
import com.welnonor.secom.utils.FileUtils;
import com.welnonor.secom.utils.Logger;
import com.welnonor.secom.utils.MapBuilder;
import com.welnonor.secom.utils.TimeUtils;
import com.lyx.frame.permission.PermissionManager;
import com.lyx.utils.CWUtils;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 主服务
 */
public class AppService extends IntentService implements IssueMessageListener,
        NetworkConnectListener, ThingsUpdateListener, SensorEventListener,
        HwPushReceiver.IPushCallback, OnLoginCompleteCallback {
    /**
     * Channel id used by setNotify for alarm notices on API 26 and above.
     */
    public static final String CHANNEL_ID_STRING = "ForegroundService";
    private static final String TAG = AppService.class.getName();
    /**
     * Incremented for each message notification so every PendingIntent gets its own request code;
     * with FLAG_UPDATE_CURRENT a shared code would overwrite the message extra of earlier
     * notifications.
     */
    private int mRequestCode;
    private SoftReference<Activity> mBindActivity;
    /**
     * Time in milliseconds of the last strong shake; a new shake less than 1000 ms after it
     * extends the run counted in mFlag.
     */
    private long mSensorTime;
    private LocalStub mLocalStub;
    private LocalConnection mLocalConnection;
    /**
     * The what-code of the delayed message that controlOperation posts and
     * mControlOperationHandler checks for.
     */
    private static final int ControlCode = 77;
    /**
     * Maps a device tid to the notification id its messages reuse; getNotificationId adds entries
     * and NotificationOnClickReceiver removes them.
     */
    private Map<String, Integer> mNotificationMap; //通知列表
    /**
     * Next id handed out by getNotificationId, starting at 1.
     */
    private int mNotificationId;
    /**
     * Extra key the click broadcast uses to name the tid whose notification id should be released.
     */
    public static final String NotificationTid = "NotificationTid";
    /**
     * Extra key under which showNotification puts the whole message for MainActivity.
     */
    public static final String SerializableMessage = "SerializableMessage";
    private Logger mLog;
    private NotificationOnClickReceiver mNotificationOnClickReceiver;

    public AppService() {
        super("AppService");
    }


    public AppService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLog = new Logger(TAG, Log.VERBOSE);
        mLog.i("onCreate");
        // From here on the agent calls issue, onConnect, onDisconnect, onUpdate, onRemove and
        // onLoginComplete on this instance.
        ThingsAgent.getInstance().getMessageManager().setIssueMessageListener(this);//指令回调
        ThingsAgent.getInstance().getMessageManager().setNetworkConnectListener(this);//设置网络监听回调
        ThingsAgent.getInstance().getMessageManager().setInterceptor(new CmdInterceptor());//指令拦截器
        ThingsAgent.getInstance().getThingsManager().setThingsUpdateListener(this);//设置设备更新回调
        ThingsAgent.getInstance().setOnLoginComplete(this);//设置登录成功回调
        mLocalStub = new LocalStub();
        mLocalConnection = new LocalConnection();
        // The map and counter must exist before the first message arrives, because
        // showNotification reads them.
        mNotificationMap = new HashMap<>();
        mNotificationId = 1;
        registerNotificationOnClickReceiver();
        // Shake detection is armed at start only when this stored preference is true;
        // ServiceBinder can start or stop it later.
        if (FileUtils.getBooleanPref("shake_alarm_quickly")) startSensor();
        startForeground();
        keepPower();
    }


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * The onStartCommand override below does not call the superclass, so IntentService never
     * queues work to this method.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    }

    @Override
    public void onLoginComplete() {

        // After login completes, the push token is fetched or read and uploaded through sendToken.
        uploadPushToken();
    }

    @Override
    public void onConnect() {
    }

    @Override
    public void onDisconnect() {
    }

    @Override
    public void onUpdate(String tid) {
        // Type 1 marks an updated device and type 2 a removed one, so EventBus subscribers can
        // tell the two events apart.
        EventBus.getDefault().post(new ThingsChange(tid, 1));
    }

    @Override
    public void onRemove(String tid) {
        EventBus.getDefault().post(new ThingsChange(tid, 2));
    }

    /**
     * Tids waiting for a reply to a control command; created lazily by
     * ServiceBinder.controlOperation and may hold the same tid more than once.
     */
    private List<String> mControlOperationHandlerList;

    @Override
    public void issue(com.welnonor.secom.frame.service.entity.Message message) {
        Log.w(TAG, message.toString());
        wakeUpScreenAndUnlock();
        // A message addressed to a pending tid counts as the control reply: one occurrence is
        // removed, so the 30-second check finds nothing and shows no notice. The break right after
        // remove stops the for-each from going on over a list that just changed.
        if (mControlOperationHandlerList != null) {
            for (String tid : mControlOperationHandlerList) {
                if (tid != null && message.getTo() != null && tid.equals(message.getTo())) {
                    mControlOperationHandlerList.remove(tid);
                    break;
                }
            }
        }
        //1.指令无需拦截,最高等级不提示
        if (!MessageIssueManager.getInstance().interceptor(message)) {
            String to = message.getTo();
            if (!TextUtils.isEmpty(to)) {
                //1.增加提示数量
                int count =
                        SPUtils.getIntPref(getApplicationContext(), to + "unreadMessageCount");
                count++;
                SPUtils.saveIntPref(getApplicationContext(), to + "unreadMessageCount", count);
            }
            //2.显示通知栏
            showNotification(message);
        }
        // Messages that already carry linkage only need server and token; the rest go to
        // checkMessageIsLinkage, which may build linkage from server rules.
        if (message.getLinkage() != null) {
            interceptorLinkageMessage(message);
        } else {
            checkMessageIsLinkage(message);
        }
    }

    /**
     * 判断消息是否全局联动(服务器配置的联动)
     *
     * @param msg
     */
    private void checkMessageIsLinkage(final com.welnonor.secom.frame.service.entity.Message msg) {
        if (msg == null) return;
        if (msg.getCode() == null) return;
        // With code "8" and linkage present, the main linkage and every extra get the recipient
        // device's name and tid, and the method returns without querying the server; an unknown
        // device leaves the linkage unchanged.
        if (msg.getCode().equals("8") && msg.getLinkage() != null) {
            //全局配置联动,添加设备名称和TID
            Things things = ThingsAgent.getInstance().getThingsManager().getThings(msg.getTo());
            if (things != null) {
                //主要联动
                msg.getLinkage().setDeviceName(things.getName());
                msg.getLinkage().setTid(msg.getTo());
                //附件联动
                if (msg.getLinkage().getExtras() != null && msg.getLinkage().getExtras().size() > 0) {
                    for (Linkage link : msg.getLinkage().getExtras()) {
                        link.setDeviceName(things.getName());
                        link.setTid(msg.getTo());
                    }
                }
            }
            return;
        }
        // The rule query needs both client id and cid; without either no request is made and the
        // message keeps no linkage.
        if (TextUtils.isEmpty(msg.getUid()) || TextUtils.isEmpty(msg.getCid())) {
            return;
        }
        // The query is asynchronous: msg is captured as final and its linkage is set inside
        // onSuccess, after issue has returned.
        Request<LinkageRuleResult> request = new Request<LinkageRuleResult>("/als/config/query?" +
                "clientid=" + msg.getUid() +
                "&" +
                "cid=" + msg.getCid()) {
            @Override
            public void onSuccess(LinkageRuleResult result) {
                super.onSuccess(result);
                if (result == null) return;
                if (result.getResult() == null) return;
                Map<String, List<LinkageRule>> alertRules = result.getResult();
                if (alertRules == null) return;
                if (alertRules.size() <= 0) return;
                ArrayList<Linkage> linkages = new ArrayList<>();
                String eid = msg.getEid();
                long alarmTime = 0;
                // If the alarm time cannot be parsed, the exception is printed and t_alarm is sent
                // as "0".
                try {
                    alarmTime = TimeUtils.datetimeToLong(msg.getAlarmTime());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Every rule under every key becomes one Linkage; the grouping keys themselves are
                // not kept.
                for (String key : alertRules.keySet()) {
                    List<LinkageRule> rules = alertRules.get(key);
                    if (rules == null || rules.size() <= 0) continue;
                    for (LinkageRule rule : rules) {
                        if (rule == null) continue;
                        Linkage linkage = new Linkage();
                        linkage.setTid(rule.getVideotid());
                        linkage.setChannelName(rule.getChannelname());
                        linkage.setCh(rule.getChannel());
                        linkage.setEid(eid);
                        // start is beforesec minus delay and duration is beforesec plus aftersec;
                        // for example beforesec 10, delay 2 and aftersec 5 give start 8 and
                        // duration 15.
                        linkage.setStart(rule.getBeforesec() - rule.getDelay());
                        linkage.setDuration(rule.getBeforesec() + rule.getAftersec());
                        linkage.setT_alarm(String.valueOf(alarmTime));

                        // Stream and device name are filled only when the video tid is a known
                        // device; otherwise the linkage keeps just the rule fields.
                        Things mainThings =
                                ThingsAgent.getInstance().getThingsManager().getThings(linkage.getTid());
                        if (mainThings != null) {
                            linkage.setStream_real(mainThings.getRealStreamByChannel(linkage.getCh()));
                            linkage.setDeviceName(mainThings.getName());
                        }
                        linkages.add(linkage);
                    }
                }
                //LinkageRule => Linkage
                Linkage linkage = new Linkage();
                linkage.setExtras(linkages);
                msg.setLinkage(linkage);
                interceptorLinkageMessage(msg);
            }
        };
        request.send();
    }

    /**
     * 显示通知栏
     *
     * @param message 消息
     */
    private void showNotification(com.welnonor.secom.frame.service.entity.Message message) {
        //1.再次检测信息接收人
        String to = message.getTo();
        // When the message is addressed to this client's own tid, the sending device is the one
        // shown instead.
        if (TextUtils.equals(to, ThingsAgent.getInstance().getArguments().getTid())) {
            to = message.getFrom();
        }
        //2.获取设备名称
        Things things = ThingsAgent.getInstance().getThingsManager().getThings(to);
        String title = things != null ? things.getName() : null;
        //3.如果未找到设备名称则显示TID
        if (TextUtils.isEmpty(title)) {
            // The fallback is message.getTo(), not the possibly swapped to, so an unknown sender
            // shows under the recipient tid.
            title = message.getTo();
        }
        //4.获取消息内容
        String content = message.getContent();
        //5.如果无消息内容且有图片显示图片内容
        if (TextUtils.isEmpty(content) && !TextUtils.isEmpty(message.getImage())) {
            // An image-only message gets a fixed text from resources so the notification is not
            // blank.
            content = this.getString(R.string.service_content_image);
        }
        //6.设置点击通知后打开的界面
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setComponent(new ComponentName(this, MainActivity.class));
        Bundle bundle = new Bundle();
        // The whole message travels as a Serializable extra so MainActivity can open it when the
        // notification is tapped.
        bundle.putSerializable(SerializableMessage, message);
        notificationIntent.putExtras(bundle);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, mRequestCode++, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // 7.创建通知
        Notification notification;
        //兼容 Android 8.0 Notification
        if (Build.VERSION.SDK_INT >= 26) {
            // All message notifications share channel "10", which is raised to high importance
            // before it is created.
            String DOWNLOAD_CHANNEL_ID = "10";
            String DOWNLOAD_CHANNEL_NAME = title;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mWatchOutChannel =
                    new NotificationChannel(DOWNLOAD_CHANNEL_ID, DOWNLOAD_CHANNEL_NAME, importance);
            mWatchOutChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mWatchOutChannel);
            }
            //display notification
            Notification.Builder builder = new Notification.Builder(this, DOWNLOAD_CHANNEL_ID)
                    .setContentTitle(title).setContentText(content)
                    .setSmallIcon(R.mipmap.logo).setContentIntent(pendingIntent);
            notification = builder.build();
        } else {
            //display notification
            Notification.Builder builder = new Notification.Builder(this)
                    .setContentTitle(title).setContentText(content).setPriority(Notification.PRIORITY_MAX)
                    .setSmallIcon(R.mipmap.logo).setContentIntent(pendingIntent);
            notification = builder.build();
        }
        // 点击后，清除通知
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.tickerText = title + "" + ":：" + content;
        int sound = getSound();
        // A sound of 0 means no custom ring is chosen, so the platform default sound, vibration
        // and lights are used; otherwise the raw resource plays through an android.resource URI.
        if (sound == 0) {
            notification.defaults = Notification.DEFAULT_ALL;
        } else {
            notification.sound = Uri.parse("android.resource://" + this.getPackageName() + "/" + sound);
        }
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The id comes from the original recipient, so later messages for the same tid replace
            // its notification until the click receiver frees that id.
            notificationManager.notify(getNotificationId(message.getTo()), notification);
        }
    }

    /**
     * Returns the id already given to tid or assigns the next counter value: a first call for "A"
     * returns 1, then "B" returns 2, and "A" again returns 1. A null tid matches through
     * TextUtils.equals and also gets one id.
     */
    private int getNotificationId(String tid) {
        for (String key : mNotificationMap.keySet()) {
            if (TextUtils.equals(key, tid)) {
                return mNotificationMap.get(key);
            }
        }
        mNotificationMap.put(tid, mNotificationId);
        return mNotificationId++;
    }

    private void registerNotificationOnClickReceiver() {
        // The null check keeps repeated calls from registering a second receiver; the action
        // string must match the one the click broadcast sends.
        if (mNotificationOnClickReceiver == null) {
            mNotificationOnClickReceiver = new NotificationOnClickReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("ActionNotificationOnClickReceiver");
            registerReceiver(mNotificationOnClickReceiver, filter);
        }
    }

    private void unregisterNotificationOnClickReceiver() {
        if (mNotificationOnClickReceiver != null) {
            unregisterReceiver(mNotificationOnClickReceiver);
        }
    }

    /**
     * 获取声音
     *
     * @return int
     */
    private int getSound() {
        // Maps the stored ring preference 1 to 8 to a raw ring resource; any other value returns
        // 0, which callers treat as "use the system defaults".
        switch (FileUtils.getIntPref("default_ring")) {
            case 1:
                return R.raw.ring1;
            case 2:
                return R.raw.ring2;
            case 3:
                return R.raw.ring3;
            case 4:
                return R.raw.ring4;
            case 5:
                return R.raw.ring5;
            case 6:
                return R.raw.ring6;
            case 7:
                return R.raw.ring7;
            case 8:
                return R.raw.ring8;
        }
        return 0;
    }

    /**
     * Count of strong shakes in a row, each less than 1000 ms after the one before it.
     */
    private int mFlag;
    private SensorHandler mHandler;
    /**
     * True from the moment an alarm fires until SensorHandler handles it, so shakes in between are
     * not counted.
     */
    private boolean mIsAlarm;
    private SensorManager mSensorManager;

    /**
     * Each call builds a new handler and registers this listener for the accelerometer at normal
     * rate.
     */
    public void startSensor() {
        // 启动摇一摇
        mHandler = new SensorHandler(this);
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensorManager = sensorManager;
        // 传感器管理器
        if (sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); // 加速度传感器
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stopSensor() {
        if (mSensorManager != null) {
            // Unregisters this listener from all sensors; the handler and counters keep their
            // values.
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        //加速度传感器
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // 获取x,y,z的变化值. 单位：米每平方秒。
            float x = values[0];
            float y = values[1];
            float z = values[2];
            // A reading above 30 m/s² on any axis counts as a strong shake; gravity alone, about
            // 9.8, never reaches it.
            boolean vibration = Math.abs(x) > 30 || Math.abs(y) > 30 || Math.abs(z) > 30;
            if (vibration && !mIsAlarm) {
                // Trace: after a pause the first shake sets mFlag to 0, and each later shake
                // within 1000 ms adds one, so the eighth quick shake makes mFlag 7, which exceeds
                // 6 and sends message 666. A gap of 1000 ms or more starts the run again.
                if (System.currentTimeMillis() - mSensorTime < 1000) {
                    mFlag += 1;
                } else {
                    mFlag = 0;
                }
                mLog.d("第 " + mFlag + " 摇动");
                if (mFlag > 6) {
                    mFlag = 0;
                    mIsAlarm = true;
                    mHandler.sendEmptyMessage(666);
                }
                // Only strong shakes update the timestamp, so weak readings in between do not move
                // the window.
                mSensorTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void requestForeignKey() {
        // Asks the server for the public profile and starts the alarm with its foreign key; a null
        // response or null result sends nothing.
        Request<AlarmThings> request = new Request<AlarmThings>("/sys/get-profile?type=pub") {
            @Override
            public void onSuccess(AlarmThings result) {
                if (result == null) return;
                if (result.getResult() == null) return;
                mLog.e("ForeignKey -- " + result.getResult().getForeignkey());
                alarm(result.getResult().getForeignkey());
            }
        };
        request.send();
    }

    private void alarm(final String foreignKey) {
        // With an empty key nothing is sent. With fine-location permission a location fix is
        // requested and the report is sent from its callback, with coordinates on success and
        // nulls on failure; without permission it goes out at once with no position.
        if (TextUtils.isEmpty(foreignKey)) return;
        if (PermissionManager.checkPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            MapBuilder mapBuilder = MapBuilder.getInstance(getApplicationContext());
            mapBuilder.setOnLocationListener(new MapBuilder.OnLocationListener() {
                @Override
                public void onResult(AMapLocation aMapLocation, boolean success) {
                    if (success) {
                        double latitude = aMapLocation.getLatitude();//获取纬度
                        double longitude = aMapLocation.getLongitude();//获取经度
                        float accuracy = aMapLocation.getAccuracy(); //获取精度信息
                        sendAlarmReport(foreignKey, latitude + "", longitude + "", accuracy + "");
                    } else {
                        sendAlarmReport(foreignKey, null, null, null);
                    }
                }

                @Override
                public void onDistrictResult(DistrictResult result) {
                }

            }).startLocation();
        } else {
            sendAlarmReport(foreignKey, null, null, null);
        }
    }

    private void sendAlarmReport(String foreignKey, String latitude, String longitude, String accuracy) {
        // Only the last four characters of the key are kept: "abcdefg" gives "defg", while a key
        // of four or fewer characters is used whole.
        String key = foreignKey.length() > 4 ? foreignKey.substring(foreignKey.length() - 4,
                foreignKey.length()) : foreignKey;
        AlarmReport alarmReport = new AlarmReport();
        // Geo, Msg and Usr are inner classes, so each is built through a separate AlarmReport
        // outer instance; only alarmReport is sent.
        AlarmReport.Geo geo = new AlarmReport().new Geo(latitude, longitude, accuracy);
        AlarmReport.Msg msg =
                new AlarmReport().new Msg("text", getString(R.string.home_police_submit_data), geo);
        AlarmReport.Usr usr =
                new AlarmReport().new Usr(key + "18112901001", CWUtils.eidConstructor(ThingsAgent.getInstance().getArguments().getTid()));
        alarmReport.setMsg(msg);
        alarmReport.setUsr(usr);
        // The report is pushed through the SDK with type "e", then a local notice confirms the
        // alarm.
        ThingsSDK.pushMessage(alarmReport.getRequestBody(), "e");
        setNotify(getString(R.string.service_notify_alarm_title),
                getString(R.string.service_notify_alarm_tip), "", 666);
    }

    private void setNotify(String title, String content, String netId, int topic) {
        setNotify(title, content, netId, topic, null);
    }

    /**
     * Each call uses request code 0 and notification id 0, so a new notice replaces the last one
     * and updates its intent extras.
     */
    private void setNotify(String title, String content, String netId, int topic,
                           Serializable serializable) {
        int sound = 0;
        // Same ring mapping as getSound, with 0 kept when no case matches.
        switch (FileUtils.getIntPref("default_ring")) {
            case 1:
                sound = R.raw.ring1;
                break;
            case 2:
                sound = R.raw.ring2;
                break;
            case 3:
                sound = R.raw.ring3;
                break;
            case 4:
                sound = R.raw.ring4;
                break;
            case 5:
                sound = R.raw.ring5;
                break;
            case 6:
                sound = R.raw.ring6;
                break;
            case 7:
                sound = R.raw.ring7;
                break;
            case 8:
                sound = R.raw.ring8;
                break;
        }
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The tid, type and data extras are added only for a non-empty netId; the alarm path
        // passes "", so MainActivity opens without them and topic has no effect there.
        if (TextUtils.isEmpty(netId)) {
            notificationIntent.setComponent(new ComponentName(this, MainActivity.class));
        } else {
            notificationIntent.setComponent(new ComponentName(this, MainActivity.class));
            Bundle bundle = new Bundle();
            bundle.putString("tid", netId);
            bundle.putInt("type", topic);
            bundle.putSerializable("data", serializable);
            notificationIntent.putExtras(bundle);
        }
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification;
        if (Build.VERSION.SDK_INT >= 26) {
            // Alarm notices use the ForegroundService channel named from the center_name resource,
            // apart from the message channel "10".
            String DOWNLOAD_CHANNEL_ID = CHANNEL_ID_STRING;
            String DOWNLOAD_CHANNEL_NAME = this.getString(R.string.center_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mWatchOutChannel =
                    new NotificationChannel(DOWNLOAD_CHANNEL_ID, DOWNLOAD_CHANNEL_NAME, importance);
            mWatchOutChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mWatchOutChannel);
            }
            //display notification
            Notification.Builder builder = new Notification.Builder(this, DOWNLOAD_CHANNEL_ID)
                    .setContentTitle(title).setContentText(content)
                    .setSmallIcon(R.mipmap.app_logo).setContentIntent(pendingIntent);
            notification = builder.build();
        } else {
            Notification.Builder builder = new Notification.Builder(this)
                    .setContentTitle(title).setContentText(content).setPriority(Notification.PRIORITY_MAX)
                    .setSmallIcon(R.mipmap.app_logo).setContentIntent(pendingIntent);
            notification = builder.build();
        }
        // 点击后，清除通知
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.tickerText = title + " : " + content;
        if (sound == 0) {
            notification.defaults = Notification.DEFAULT_ALL;
        } else {
            notification.sound = Uri.parse("android.resource://" + this.getPackageName() + "/" + sound);
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(0, notification);
    }


    /**
     * Binder stub whose one method reports a fixed process name.
     */
    private class LocalStub extends RemoteProgress.Stub {
        @Override
        public String getProgressName() throws RemoteException {
            return "AppService Stub";
        }
    }

    /**
     * Connection used when binding RemoteService in onStartCommand; it only logs connect and
     * disconnect.
     */
    private class LocalConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            mLog.i("RemoteService connect succeed!");

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mLog.e("AppServer disconnected!");
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mLog.i("onUnbind()");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mLog.i("onDestroy()");
        // Stops sensor updates and unregisters the click receiver when the service ends.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        unregisterNotificationOnClickReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLog.i("onStartCommand()");
        // Every start request binds RemoteService again with auto-create and important flags;
        // START_STICKY asks the system to recreate the service after it is killed.
        bindService(new Intent(this, RemoteService.class), mLocalConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        return START_STICKY;
    }

    @Override
    public void onReceive(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The push callback delivers a new token under the same key as the action; it is
                // uploaded with the source tag that matches the branch that registered this
                // callback.
                if ("action.updateToken".equals(action)) {
                    sendToken(extras.getString("action.updateToken"), "huawei");
                }
            }
        }
    }

    private void uploadPushToken() {
        String apnToken;
        // Chosen by Build.MANUFACTURER: the first branch registers this service as push callback
        // and requests a token, which arrives later through onReceive; the second reads a stored
        // push ID and uploads it if non-empty. Any other manufacturer uploads nothing.
        if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            HwPushReceiver.registerPushCallback(this);
            HMSAgent.Push.getToken(new GetTokenHandler() {
                @Override
                public void onResult(int rst) {
                    mLog.w("HUAWEI register Id:" + rst);
                }
            });
        } else if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            apnToken = FileUtils.getPref("MiPushID");
            mLog.w("MI register Id:" + apnToken);
            if (!TextUtils.isEmpty(apnToken)) {
                sendToken(apnToken, "xiaomi");
            }
        }
    }

    private void sendToken(String token, String from) {
        // The value is token@android-jingyun-secom@source, so token "abc" from source "x" becomes
        // "abc@android-jingyun-secom@x".
        String apnToken = token + "@android-jingyun-secom" + "@" + from;
        mLog.w("apnToken:" + apnToken);
        App.getInstance().setAppPushToken(apnToken);
        // Uri.encode escapes the '@' separators and any other reserved characters before the value
        // goes into the query string.
        String params = "?location=priv&key=apn-token&value=" + Uri.encode(apnToken);
        Request<Object> request = new Request<>("/user/set-profile" + params);
        request.send();
    }

    /**
     * Returned by onBind; lets a bound client toggle shake detection and register control commands
     * that await a reply.
     */
    public class ServiceBinder extends Binder {
        public void setBindActivity(Activity activity) {
            mBindActivity = new SoftReference<>(activity);
        }

        public void startSensorServer() {
            startSensor();
        }

        public void stopSensorServer() {
            stopSensor();
        }

        /**
         * Adds tid and schedules a check 30000 ms later; if no message for that tid arrived in
         * between, the handler shows a no-response notice. Each call adds one entry and one check,
         * so repeated calls for one tid each need their own reply.
         */
        public void controlOperation(String tid) {
            if (mControlOperationHandlerList == null)
                mControlOperationHandlerList = new ArrayList<>();
            mControlOperationHandlerList.add(tid);
            Message message = mControlOperationHandler.obtainMessage();
            message.what = ControlCode;
            message.obj = tid;
            mControlOperationHandler.sendMessageDelayed(message, 30000);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        mLog.i("onBind" + intent.toString());
        // A new binder on every bind, all sharing this service's state.
        return new ServiceBinder();
    }

    private void keepPower() {
        // Takes a partial wake lock with a 20-hour timeout (72000000 ms); the lock is not stored
        // in a field, so only the timeout ends it.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                this.getClass().getName());
        wakeLock.acquire(20 * 60 * 60 * 1000L /*20 hours*/);
    }

    /**
     * 拦截联动消息
     *
     * @param msg
     */
    private void interceptorLinkageMessage(com.welnonor.secom.frame.service.entity.Message msg) {
        // Expects msg to carry a linkage already and fills in its server and session token.
        String domain;
        int port;
        if (FileUtils.getBooleanPref("stream_protocol")) {
            //内网传输
            domain = ThingsAgent.getInstance().getArguments().getIntranetIP();
            port = ThingsAgent.getInstance().getArguments().getIntranetPort();
        } else {
            //外网传输
            domain = ThingsAgent.getInstance().getArguments().getOutIP();
            port = ThingsAgent.getInstance().getArguments().getOutPort();
        }
        String server = "http://" + domain + ":" + port;
        msg.getLinkage().setServer(server);
        msg.getLinkage().setToken(ThingsAgent.getInstance().getArguments().getSession());
        // The filled message goes on EventBus only when this preference is on; otherwise the
        // linkage just stays on the message.
        if (FileUtils.getBooleanPref("open_detector_flow_window")) {
            EventBus.getDefault().post(msg);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        //垃圾回收
        System.gc();
    }

    private void startForeground() {
        // On API 26 and above this creates channel "88" and runs in the foreground with
        // notification id 66 built from an empty builder; below that the service is not promoted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(new
                        NotificationChannel("88", "AppService", NotificationManager.IMPORTANCE_DEFAULT));
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "88");
            startForeground(66, builder.build());
        }
    }

    /**
     * Bound to the looper of the thread that calls startSensor; mService is read from the weak
     * reference once, when the handler is built.
     */
    private static class SensorHandler extends Handler {

        private WeakReference<AppService> mReference;
        private AppService mService;

        public SensorHandler(AppService service) {
            mReference = new WeakReference<>(service);
            mService = mReference.get();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 666) {
                // Sends the key request and then re-arms shake detection at once, without waiting
                // for the server reply.
                mService.requestForeignKey();
                mService.mIsAlarm = false;
            }
        }
    }

    /**
     * Created with the looper of the thread that constructs the service.
     */
    private Handler mControlOperationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == ControlCode) {
                String tid = (String) msg.obj;
                if (mControlOperationHandlerList != null) {
                    String deviceName = null;
                    for (String t : mControlOperationHandlerList) {
                        if (t != null && t.equals(tid)) {
                            deviceName = t;
                            break;
                        }
                    }
                    // The tid is still pending, so no reply arrived in 30 seconds: a local message
                    // with target 1 and the no-response text is shown like an issued one, and one
                    // occurrence of the tid is removed.
                    if (deviceName != null) {
                        com.welnonor.secom.frame.service.entity.Message message =
                                new com.welnonor.secom.frame.service.entity.Message();
                        message.setTo(deviceName);
                        message.setContent(getString(R.string.device_control_np_response));
                        message.setTarget(1);
                        showNotification(message);
                        mControlOperationHandlerList.remove(deviceName);
                    }
                }
            }
        }
    };

    /**
     * Handles the click broadcast by dropping the tid's entry from mNotificationMap, so that
     * device's next message gets a new notification id instead of replacing the old one.
     */
    private class NotificationOnClickReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("ActionNotificationOnClickReceiver")) {
                Bundle args = intent.getExtras();
                if (args != null) {
                    String tid = args.getString(NotificationTid);
                    String ok = null;
                    for (String t : mNotificationMap.keySet()) {
                        if (TextUtils.equals(t, tid)) {
                            ok = t;
                        }
                    }
                    if (ok != null) {
                        mNotificationMap.remove(ok);
                    }
                }
            }
        }
    }

    /**
     * Runs for every issued message, intercepted ones included; when the screen is off, a bright
     * wake lock with ACQUIRE_CAUSES_WAKEUP turns it on.
     */
    private void wakeUpScreenAndUnlock() {
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (pm != null && !pm.isScreenOn()) {
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, this.getClass().getName());
            wl.acquire(10 * 1000);
            wl.release();
        }
        KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        final KeyguardManager.KeyguardLock keyguardLock = km.newKeyguardLock("unLock");
        keyguardLock.reenableKeyguard();
        //解锁，与唤醒同为 10 秒，之后恢复锁屏
        keyguardLock.disableKeyguard();
        // The keyguard is disabled now, and a task on the main looper enables it again after 10000
        // ms.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                keyguardLock.reenableKeyguard();
            }
        }, 10 * 1000);
    }
}
