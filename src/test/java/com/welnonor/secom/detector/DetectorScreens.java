package com.welnonor.secom.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.welnonor.sdk.shadows.ShadowThingsSDK;
import com.welnonor.secom.AppService;
import com.welnonor.secom.frame.base.BaseActivity;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.service.listener.LoginListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the detector screen tests share: the login against the centre stand-in, AppService bound the
 * way the frame binds it, the screen opened through BaseActivity, and waiting for answers that
 * come from the stand-in server's threads.
 */
final class DetectorScreens {

    private static final List<ActivityController<BaseActivity>> sOpened = new ArrayList<>();

    private DetectorScreens() {
    }

    /**
     * Logs in as demo/123456 on a fresh centre (its data file as it is) and lets AppService's
     * binder reach the screens opened later.
     */
    static void loginAndBindService() {
        ShadowThingsSDK.reset();
        final List<String> events = new ArrayList<>();
        ThingsAgent.getInstance().login("demo", "123456", "127.0.0.1", "7000", new LoginListener() {
            @Override
            public void onLoginComplete() {
                events.add("complete");
            }

            @Override
            public void onSucceed() {
                events.add("succeed");
            }

            @Override
            public void onFailed(int errCode) {
                events.add("failed:" + errCode);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[succeed, complete]", events.toString());

        AppService service = Robolectric.buildService(AppService.class).create().get();
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), AppService.class);
        IBinder binder = service.onBind(bind);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(RuntimeEnvironment.getApplication(), AppService.class), binder);
    }

    /** BaseActivity with the extra fragment_name and the opener's other extras. */
    static BaseActivity open(Class<?> fragment, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class)
                .putExtra("fragment_name", fragment.getName());
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class, intent).setup();
        sOpened.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Closes the screens opened, so that their players stop before the next test. */
    static void closeAll() {
        for (int i = sOpened.size() - 1; i >= 0; i--) {
            sOpened.get(i).pause().stop().destroy();
        }
        sOpened.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (its clock too) until the condition holds, at most 20 s. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for: " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
