package com.welnonor.secom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;

import com.welnonor.sdk.ThingsSDK;
import com.welnonor.sdk.shadows.ShadowThingsSDK;
import com.welnonor.secom.frame.protect.RemoteService;
import com.welnonor.secom.frame.service.entity.Message;
import com.welnonor.secom.frame.service.manager.MessageIssueManager;
import com.welnonor.secom.frame.service.utils.SPUtils;
import com.welnonor.secom.push.honor.HwPushReceiver;
import com.welnonor.secom.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;

/**
 * AppService's background jobs, started as LoginActivity starts it and logged in to the centre
 * stand-in (stubs/host/resources/jy-centre.json): notifications and unread counts, the
 * unanswered-command warning, the shake alarm, the foreground service and its guard,
 * the push token.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServiceTest {
    private Application mApp;
    private NotificationManager mNotificationManager;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mNotificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // no screen in front takes the messages (a screen left open by an earlier test would)
        MessageIssueManager.getInstance().unregisterMessageIssueInterceptor();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ServiceController<AppService> startService() {
        ServiceController<AppService> controller = Robolectric.buildService(AppService.class).create().startCommand(0, 1);
        idle();
        return controller;
    }

    private static void login() {
        MainTabs.loginAgent("demo", "123456");
    }

    /** The last notification posted for a device, found by its title. */
    private Notification notificationOf(String title) {
        Notification found = null;
        for (Notification notification : shadowOf(mNotificationManager).getAllNotifications()) {
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                found = notification;
            }
        }
        return found;
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void centrePostBecomesNotificationOnItsDeviceChannelAndUnreadCount() {
        FileUtils.saveIntPref("default_ring", 3);
        AppService service = startService().get();
        login();

        ThingsSDK.pushMessage("PNL-0001,,cmd,get,status,all", "im");
        idle();

        assertEquals(1, SPUtils.getIntPref(mApp, "PNL-0001unreadMessageCount"));
        Notification notification = notificationOf("一号报警主机");
        assertEquals("10", notification.getChannelId());
        assertEquals("一号报警主机", mNotificationManager.getNotificationChannel("10").getName().toString());
        assertEquals(mApp.getString(R.string.device_zone_refresh), text(notification));
        assertEquals(Uri.parse("android.resource://" + mApp.getPackageName() + "/" + R.raw.ring3), notification.sound);

        // tapping opens MainActivity with the message
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        Message message = (Message) tap.getSerializableExtra(AppService.SerializableMessage);
        assertEquals("PNL-0001", message.getTo());

        // the message unlocked the woken screen for 10 s; then the lock screen is back
        ShadowKeyguardManager.ShadowKeyguardLock keyguard = Shadow.extract(
                ((KeyguardManager) mApp.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test"));
        assertFalse(keyguard.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(keyguard.isEnabled());

        // messages with no recipient are shown too, under one notification
        int shown = shadowOf(mNotificationManager).getAllNotifications().size();
        Message nobody = new Message();
        nobody.setContent("无收件人");
        service.issue(nobody);
        service.issue(nobody);
        idle();
        assertEquals(shown + 1, shadowOf(mNotificationManager).getAllNotifications().size());
    }

    @Test
    public void armCommandWithoutAnswerIn30sWarns() {
        AppService.ServiceBinder binder = (AppService.ServiceBinder) startService().get()
                .onBind(new Intent(mApp, AppService.class));
        login();
        String warning = mApp.getString(R.string.device_control_np_response);

        // answered: the centre arms the panel and posts the command and its event back
        ThingsSDK.pushMessage("PNL-0001,,cmd,away,1234", "im");
        binder.controlOperation("PNL-0001");
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNotEquals(warning, text(notificationOf("一号报警主机")));

        // answered by one message (a status query): no warning either
        ThingsSDK.pushMessage("PNL-0001,,cmd,get,status,all", "im");
        binder.controlOperation("PNL-0001");
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNotEquals(warning, text(notificationOf("一号报警主机")));

        // a zone the panel does not have: nothing comes back, and after 30 s the warning shows
        ThingsSDK.pushMessage("PNL-0001,,cmd,bypass,1234,9", "im");
        binder.controlOperation("PNL-0001");
        idle();
        assertNotEquals(warning, text(notificationOf("一号报警主机")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(warning, text(notificationOf("一号报警主机")));
    }

    @Test
    public void shakingThePhoneSendsTheAlarmReportToTheCentre() {
        SensorManager sensorManager = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        FileUtils.saveBooleanPref("shake_alarm_quickly", true);
        startService();
        login();

        for (int i = 0; i < 8; i++) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{40f, 0f, 9.8f}).setTimestamp(i).build());
        }
        idle();

        // the report carries the account's foreign key (FK-0000-1234) and reaches the centre
        String held = ShadowThingsSDK.getCentre().request("/get_msg_of?tid=USR-0001&cnt=1").body;
        assertTrue(held, held.contains("123418112901001"));
        assertTrue(held, held.contains(mApp.getString(R.string.home_police_submit_data)));
        Notification notification = shadowOf(mNotificationManager).getNotification(0);
        assertEquals(AppService.CHANNEL_ID_STRING, notification.getChannelId());
        assertEquals(mApp.getString(R.string.service_notify_alarm_title),
                String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    @Test
    public void runsInForegroundAndItsGuardStartsItAgain() {
        System.setProperty("robolectric.bindRealServices", "true");     // a bind creates the service as on Android
        ServiceController<AppService> controller;
        try {
            controller = startService();
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }

        ShadowService service = shadowOf(controller.get());
        assertEquals(66, service.getLastForegroundNotificationId());
        assertEquals("88", service.getLastForegroundNotification().getChannelId());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // it binds its guard service, which is created
        assertEquals(1, shadowOf(mApp).getBoundServiceConnections().size());
        assertTrue(ShadowLog.getLogsForTag("RemoteService").stream().anyMatch(log -> "onCreate()".equals(log.msg)));
        assertEquals(RemoteService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());

        // the guard service, destroyed, starts AppService again
        Robolectric.buildService(RemoteService.class).create().destroy();
        Intent restart = shadowOf(mApp).getNextStartedService();
        assertEquals(AppService.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void pushTokenIsUploadedOnLoginCompletion() {
        // Xiaomi: App, started on the phone, registers; the id the push service gives goes to the account's profile
        ShadowBuild.setManufacturer("Xiaomi");
        mApp.onCreate();
        idle();
        startService();
        login();
        assertEquals(FileUtils.getPref("MiPushID") + "@android-jingyun-secom@xiaomi",
                ShadowThingsSDK.getCentre().getAccountValue("priv", "apn-token"));
    }

    @Test
    public void huaweiWithoutPushServiceUploadsNoTokenUntilOneIsDelivered() {
        ShadowBuild.setManufacturer("HUAWEI");
        startService();
        login();
        assertNull(ShadowThingsSDK.getCentre().getAccountValue("priv", "apn-token"));

        // a token, if the push service delivered one, reaches AppService through the manifest's receiver
        mApp.sendBroadcast(new Intent(HwPushReceiver.ACTION_TOKEN).putExtra("device_token", "hw-1".getBytes()));
        idle();
        assertEquals("hw-1@android-jingyun-secom@huawei", ShadowThingsSDK.getCentre().getAccountValue("priv", "apn-token"));
    }
}
