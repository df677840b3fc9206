package com.welnonor.secom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.welnonor.secom.entity.UserInfo;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.service.listener.LoginListener;
import com.welnonor.secom.utils.FileUtils;

import net.tsz.afinal.FinalDb;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start as the program runs it, for the tab tests: AppService running and bound, an account
 * saved and logged in against the centre stand-in (what LoginActivity and LoginDialog do), then
 * MainActivity opened as login opens it.
 */
public final class MainTabs {

    private MainTabs() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The account saved as LoginActivity saves it; logged in through ThingsAgent as LoginDialog does. */
    public static UserInfo login(String account, String password) {
        Application app = RuntimeEnvironment.getApplication();
        AppService service = Robolectric.buildService(AppService.class).create().get();
        Intent bind = new Intent(app, AppService.class);
        IBinder binder = service.onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, AppService.class), binder);

        UserInfo info = new UserInfo("", account, password, "127.0.0.1", "7000", false);
        FinalDb db = FinalDb.create(app);
        db.save(info);
        info = db.findAll(UserInfo.class).get(db.findAll(UserInfo.class).size() - 1);
        FileUtils.saveIntPref("auto_login_user_id", info.getId());
        loginAgent(account, password);
        return info;
    }

    /** Logged in through ThingsAgent as LoginDialog does, with the centre stand-in at 127.0.0.1:7000. */
    public static void loginAgent(String account, String password) {
        ThingsAgent.getInstance().login(account, password, "127.0.0.1", "7000", new LoginListener() {
            @Override
            public void onLoginComplete() {
            }

            @Override
            public void onSucceed() {
            }

            @Override
            public void onFailed(int errCode) {
                throw new AssertionError("login failed: " + errCode);
            }
        });
        idle();
    }

    public static ActivityController<MainActivity> openMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        idle();
        return controller;
    }

    /** Selects the tab of the given screen, as a touch on its indicator does. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T showTab(MainActivity activity, Class<T> clazz) {
        activity.getTabHost().setCurrentTabByTag(clazz.getName());
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        return (T) activity.getSupportFragmentManager().findFragmentByTag(clazz.getName());
    }
}
