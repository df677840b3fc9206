/*
 * Logs in as demo, opens MainActivity on the personal tab, and works each row of its list: account
 * details, logout, password change, switches, popups and the cache row. Rows are found by laying
 * out the ListView at a fixed size and matching title text, so any check made after a click looks
 * the row up again. Popups are read through the application shadow's latest popup window, and
 * screens the tab starts are rebuilt from the intent it fired. Waits spin the main looper with
 * short sleeps, because some results arrive from background work.
 */
package com.welnonor.secom.personal;

import static com.welnonor.secom.MainTabs.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welnonor.detector.utils.DetUtils;
import com.welnonor.sdk.shadows.ShadowThingsSDK;
import com.welnonor.secom.LoginActivity;
import com.welnonor.secom.MainActivity;
import com.welnonor.secom.MainTabs;
import com.welnonor.secom.R;
import com.welnonor.secom.entity.UserInfo;
import com.welnonor.secom.frame.base.BaseActivity;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.ui.GestureLockViewGroup;
import com.welnonor.secom.utils.FileUtils;
import com.welnonor.stub.server.StubServer;

import java.io.File;
import java.io.FileOutputStream;

import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * MainActivity's personal tab after a login against the centre stand-in (account demo/123456,
 * 张三, centre 安防报警中心), and the screens and windows it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalTabTest {
    /**
     * Set by the login in setUp; savedPassword uses its id to pick this account's row out of the
     * local database.
     */
    private UserInfo mUser;
    private MainActivity mActivity;
    private PersonalFragment mPersonal;

    @Before
    public void setUp() {
        // Login comes first, so the tab is built for the logged-in account, and the final idle
        // lets its posted work finish before any test reads it.
        mUser = MainTabs.login("demo", "123456");
        mActivity = MainTabs.openMain().get();
        mPersonal = MainTabs.showTab(mActivity, PersonalFragment.class);
        idle();
    }

    private ListView list() {
        // getChildAt only sees rows that have been laid out, so the list is given a 4000 px height
        // to make every row a child.
        return layout((ListView) mPersonal.getView().findViewById(R.id.lv_personal), 4000);
    }

    /** The row with this title (a string resource). */
    private View row(int title) {
        // Returns null when no laid-out row has this title, which setsThePatternLock uses to show
        // that a row is absent; rows without a title view are skipped.
        ListView list = list();
        String text = mActivity.getString(title);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleTV = (TextView) list.getChildAt(i).findViewById(R.id.tv_item_personal_content_title);
            if (titleTV != null && text.contentEquals(titleTV.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private void clickRow(int title) {
        ListView list = list();
        View row = row(title);
        // The row's adapter position is passed as both the position and the id to
        // performItemClick, so the fragment's item listener runs as it would for a tap.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, position);
        idle();
    }

    private SwitchCompat switchOf(int title) {
        return (SwitchCompat) row(title).findViewById(R.id.sc_item_personal_content);
    }

    /**
     * Measures with exact specs at 480 px wide and the given height, then lays the list out at the
     * origin, so its children exist for getChildAt.
     */
    private static ListView layout(ListView list, int height) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list;
    }

    private static PopupWindow latestWindow() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next intent the activity started, checks that it names the expected fragment, and
     * builds a BaseActivity from it, because Robolectric records the start but does not launch
     * anything.
     */
    private BaseActivity openStarted(Class<?> fragment) {
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(fragment.getName(), intent.getStringExtra("fragment_name"));
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The account's name, the centre's name and the account's tid. */
    @Test
    public void showsAccountInfo() {
        View view = mPersonal.getView();
        assertEquals("张三", text(view, R.id.tv_personal_user_account));
        assertEquals("安防报警中心", text(view, R.id.tv_personal_center_name));
        assertEquals("USR-0001", text(view, R.id.tv_personal_user_tid));
    }

    /** Log out cancels the login, forgets the auto-login account and goes back to LoginActivity. */
    @Test
    public void logoutGoesBackToLogin() {
        mPersonal.getView().findViewById(R.id.tv_personal_login).performClick();
        idle();

        // A null session shows the login was cancelled, and -1 in auto_login_user_id shows no
        // account is remembered.
        assertNull(ThingsAgent.getInstance().getArguments().getSession());
        assertEquals(-1, FileUtils.getIntPref("auto_login_user_id"));
        assertEquals(LoginActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mActivity.isFinishing());
    }

    /**
     * Opens the change popup from its row and types the new password into both new fields, so any
     * refusal comes only from the old password or the centre.
     */
    private void changePassword(String old, String password) {
        clickRow(R.string.personal_item_update_password);
        View window = latestWindow().getContentView();
        ((EditText) window.findViewById(R.id.ed_reset_password_old)).setText(old);
        ((EditText) window.findViewById(R.id.ed_reset_password_new)).setText(password);
        ((EditText) window.findViewById(R.id.ed_reset_password_new_two)).setText(password);
        window.findViewById(R.id.btn_reset_password_commit).performClick();
        idle();
    }

    /**
     * Reads the saved accounts from FinalDb and returns this account's stored password, or null
     * when its row is gone.
     */
    private String savedPassword() {
        for (UserInfo info : FinalDb.create(mActivity).findAll(UserInfo.class)) {
            if (info.getId() == mUser.getId()) {
                return info.getPasswordName();
            }
        }
        return null;
    }

    /** The centre changes the password and the saved account keeps the new one, also at a second change. */
    @Test
    public void changesThePassword() {
        changePassword("123456", "654321");

        assertEquals("密码已修改", ShadowToast.getTextOfLatestToast());
        assertFalse(latestWindow().isShowing());
        assertEquals("654321", savedPassword());

        // a second change in the same session takes the new password as the old one
        changePassword("654321", "112233");
        assertEquals("112233", savedPassword());
        // Asking the centre directly to change 112233 to itself returns 200 only if the centre now
        // holds 112233, which proves the second change reached it.
        assertEquals(200, ShadowThingsSDK.getCentre().request("/user/set-password?old=112233&new=112233").status);

        // bound to the SIM, the password carries it; the next change takes the plain old one
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the phone-state permission and a subscriber id set, the new-password SIM box on the
        // last window is ticked before the row is clicked again; the stored password then becomes
        // the new password, an @, and the subscriber id.
        shadowOf((TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234567890");
        View window = latestWindow().getContentView();
        ((CheckBox) window.findViewById(R.id.cb_reset_password_sim_new)).setChecked(true);
        changePassword("112233", "445566");
        assertEquals("445566@460001234567890", savedPassword());
        ((CheckBox) window.findViewById(R.id.cb_reset_password_sim_old)).setChecked(true);
        // With the old-password SIM box also ticked, the plain old password 445566 is typed, and
        // the new one is again stored with the subscriber id appended.
        changePassword("445566", "778899");
        assertEquals("778899@460001234567890", savedPassword());
    }

    /** A wrong old password is refused, here and by the centre (changed elsewhere meanwhile). */
    @Test
    public void refusesTheNewPasswordWhenTheOldOneIsWrong() {
        changePassword("111111", "654321");
        assertEquals("当前密码不正确", ShadowToast.getTextOfLatestToast());
        latestWindow().getContentView().findViewById(R.id.tv_reset_password).performClick();

        // The centre's password is moved to 777777 behind the app's back, so 123456 still passes
        // the local check but the centre refuses it.
        ShadowThingsSDK.getCentre().request("/user/set-password?old=123456&new=777777");
        changePassword("123456", "654321");
        assertEquals("密码修改失败", ShadowToast.getTextOfLatestToast());
        // After the centre's refusal the window stays open and the saved password is unchanged.
        assertTrue(latestWindow().isShowing());
        assertEquals("123456", savedPassword());
    }

    /** The auto-login switch shows the inverted pref; turning it on forgets the remembered account. */
    @Test
    public void autoLoginSwitch() {
        SwitchCompat autoLogin = switchOf(R.string.personal_item_auto_login);
        // The switch is on while the pref is unset, so it shows the inverse of auto_login.
        assertTrue(autoLogin.isChecked());

        autoLogin.performClick();
        assertTrue(FileUtils.getBooleanPref("auto_login"));
        assertFalse(switchOf(R.string.personal_item_auto_login).isChecked());

        // Rows are looked up again after each click because the list may rebuild its views; the
        // second click clears the pref and drops the remembered account id.
        switchOf(R.string.personal_item_auto_login).performClick();
        assertFalse(FileUtils.getBooleanPref("auto_login"));
        assertEquals(-1, FileUtils.getIntPref("auto_login_user_id"));
    }

    /** The video connection type, P2P unless chosen otherwise. */
    @Test
    public void choosesTheVideoConnectionType() {
        clickRow(R.string.personal_item_video);
        ListView types = (ListView) latestWindow().getContentView().findViewById(R.id.lv_video_connect_type);
        layout(types, 400);
        // Child 1 is marked before anything is chosen; clicking child 0 stores 201 under
        // video_connect_type.
        assertEquals(View.VISIBLE, types.getChildAt(1).findViewById(R.id.iv_item_video_connect_icon).getVisibility());

        types.performItemClick(types.getChildAt(0), 0, 0);
        assertEquals(201, FileUtils.getIntPref("video_connect_type"));
    }

    /** Choosing the intranet saves it and checks the CMS server's status there. */
    @Test
    public void streamNetworkChecksTheCmsServer() {
        StubServer.start();
        clickRow(R.string.personal_item_stream);
        BaseActivity activity = openStarted(StreamNetworkFragment.class);

        activity.findViewById(R.id.iv_stream_network_intranet).performClick();
        // Tries at most 100 times, each running 50 ms of main-looper time and sleeping 50 ms, so
        // the check on the server has about 5 to 10 seconds to post its toast.
        for (int i = 0; i < 100 && !"码流服务器正常".equals(ShadowToast.getTextOfLatestToast()); i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(FileUtils.getBooleanPref("stream_protocol"));
        assertEquals("码流服务器正常", ShadowToast.getTextOfLatestToast());
    }

    /** The ch-naming and control-password switches; the alarm window asks for the overlay permission. */
    @Test
    public void settingSwitches() {
        switchOf(R.string.personal_item_channel).performClick();
        switchOf(R.string.personal_item_save_control_password).performClick();
        assertTrue(FileUtils.getBooleanPref("channel_type"));
        assertTrue(FileUtils.getBooleanPref("password_control_save"));

        AppOpsManager appOps = (AppOpsManager) mActivity.getSystemService(Context.APP_OPS_SERVICE);
        // Setting the overlay op to MODE_ERRORED denies the permission, so turning the
        // alarm-window switch on must both save the pref and start the system settings screen for
        // this package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, android.os.Process.myUid(),
                mActivity.getPackageName(), AppOpsManager.MODE_ERRORED);
        switchOf(R.string.personal_item_open_detector_flow).performClick();
        assertTrue(FileUtils.getBooleanPref("open_detector_flow_window"));
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:" + mActivity.getPackageName(), intent.getDataString());
    }

    /** The alarm ring: the chosen ring is kept and marked. */
    @Test
    public void choosesTheAlarmRing() {
        clickRow(R.string.personal_item_voice);
        ListView rings = (ListView) latestWindow().getContentView().findViewById(R.id.lv_default_ring);
        layout(rings, 1000);
        // The ring list has 9 entries; after the click at index 3 the list is laid out again so
        // the markers reflect the new choice.
        assertEquals(9, rings.getAdapter().getCount());
        // nothing chosen yet: the first (default) ring is marked
        assertEquals(View.VISIBLE, rings.getChildAt(0).findViewById(R.id.iv_item_default_ring_icon).getVisibility());

        rings.performItemClick(rings.getChildAt(3), 3, 3);
        layout(rings, 1000);
        assertEquals(3, FileUtils.getIntPref("default_ring"));
        assertEquals(View.VISIBLE, rings.getChildAt(3).findViewById(R.id.iv_item_default_ring_icon).getVisibility());
        assertEquals(View.INVISIBLE, rings.getChildAt(1).findViewById(R.id.iv_item_default_ring_icon).getVisibility());
    }

    /**
     * Touches the centre of each numbered block in a 3 × 3 grid on a 300 px square, with blocks
     * numbered 1 to 9 row by row. Each cell is 100 px, so block 5 gives x = 100 × (4 % 3) + 50 =
     * 150 and y = 100 × (4 / 3) + 50 = 150. The first point is a DOWN and the rest are MOVEs, with
     * the event time rising by one each step.
     */
    private static void draw(GestureLockViewGroup lock, int... blocks) {
        long time = 0;
        float cell = 300 / 3f;
        for (int i = 0; i < blocks.length; i++) {
            float x = cell * ((blocks[i] - 1) % 3) + cell / 2;
            float y = cell * ((blocks[i] - 1) / 3) + cell / 2;
            lock.dispatchTouchEvent(MotionEvent.obtain(0, time++, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The UP ends the gesture; its position is not used to pick a block.
        lock.dispatchTouchEvent(MotionEvent.obtain(0, time, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Turning the screen lock on asks for a pattern twice and keeps it. */
    @Test
    public void setsThePatternLock() {
        assertNull(row(R.string.personal_item_lock_password));
        switchOf(R.string.personal_item_lock).performClick();
        View window = latestWindow().getContentView();
        GestureLockViewGroup lock = (GestureLockViewGroup) window.findViewById(R.id.gv_graph_lock_set);
        // The lock is laid out at exactly 300 × 300 so that draw's cell arithmetic hits the
        // blocks.
        lock.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        lock.layout(0, 0, 300, 300);

        draw(lock, 1, 2, 3, 5);
        assertEquals("请再次绘制新图案", text(window, R.id.tv_graph_lock_set_tip));
        // The same pattern is drawn a second time to confirm it, and it is then kept as the block
        // numbers in order, 1235.
        draw(lock, 1, 2, 3, 5);
        idle();

        assertTrue(FileUtils.getBooleanPref("password_lock_screen_open"));
        assertEquals("1235", FileUtils.getPref("password_lock_screen"));
        assertNotNull(row(R.string.personal_item_lock_password));
    }

    /** The video cache's size shows on its row, and cleaning it empties it. */
    @Test
    public void cleansTheVideoCache() throws Exception {
        File cache = new File(DetUtils.getReviewCachePath(mActivity));
        cache.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(cache, "clip.cms"));
        // A 200 KiB file, 204800 bytes, is written and onResume is called, so the row recounts the
        // cache size.
        out.write(new byte[200 * 1024]);
        out.close();
        mPersonal.onResume();
        waitFor(R.string.personal_item_save_clean, "200");

        clickRow(R.string.personal_item_save_clean);
        waitFor(R.string.personal_item_save_clean, "0");
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(cache, "clip.cms").exists());
    }

    /**
     * Up to 100 tries, each idling the main looper, reading the row's size text and sleeping 20
     * ms. The row is looked up again each time, and the text only has to begin with the prefix, so
     * no unit is assumed.
     */
    private void waitFor(int title, String prefix) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            String size = text(row(title), R.id.tv_item_personal_content_cache);
            if (size.startsWith(prefix)) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("cache size: " + text(row(title), R.id.tv_item_personal_content_cache));
    }
}
