/*
 * Drives the login screen from start to finish under Robolectric. Each test seeds accounts into
 * the FinalDb store or a preference, starts LoginActivity with the manifest's launch intent, then
 * clicks views, dialogs, popups and list rows. It then checks the screen, the stored accounts, the
 * preferences and ThingsAgent's session. setUp starts the local server before every test, and
 * tearDown undoes RxJava scheduler hooks and ends any open login session, so no state carries into
 * the next test. Work on other threads is awaited by polling the main looper, and the login
 * timeout runs on a TestScheduler whose clock the test moves by hand.
 */
package com.welnonor.secom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welnonor.secom.entity.UserInfo;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.widget.AccountMorePanel;
import com.welnonor.secom.frame.widget.AccountPanel;
import com.welnonor.secom.frame.widget.LoginDialog;
import com.welnonor.secom.frame.widget.WebDialog;
import com.welnonor.secom.utils.EncryptUtils;
import com.welnonor.secom.utils.FileUtils;
import com.welnonor.stub.server.StubServer;

import net.tsz.afinal.FinalDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Scheduler;
import io.reactivex.functions.Function;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * LoginActivity started as Android starts the launcher activity, on the centre stand-in
 * (jy-centre.json: demo/123456 at 127.0.0.1:7000) and the HTTP stand-in (jy-cloud.json's domains).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The application Robolectric built for the test; its package manager gives the launch intent
     * and FinalDb is opened on it.
     */
    private Application mApp;
    /**
     * Set by start; every helper that looks for views, started screens or the window reads this
     * activity, so start must run before them.
     */
    private LoginActivity mActivity;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Started before each test, because the login, the domain look-up and the policy page
        // tests all expect answers from it.
        StubServer.start();
    }

    @After
    public void tearDown() {
        // Removes the TestScheduler hook the 20-second test installs; without it, later tests
        // would get computation schedulers whose clock nobody advances.
        RxJavaPlugins.reset();
        // A successful login leaves a session on the agent; cancelling it here keeps the next
        // test, such as the one asserting no session after cancel, from starting logged in.
        if (ThingsAgent.getInstance().getArguments().getSession() != null) {
            ThingsAgent.getInstance().cancelLogin();
        }
    }

    private static void idle() {
        // Runs the main-looper tasks that are due now; it does not wait for threads that post
        // later, which is what idleUntil is for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (work of other threads posts to it). */
    private static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The limit is ten seconds of wall-clock time, so a condition that never holds fails the
        // test with "timed out" instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives worker threads time to post their results before the next idle
            // runs them.
            Thread.sleep(20);
            idle();
        }
    }

    /** The launcher activity of the manifest, started with the launch intent. */
    private LoginActivity start(boolean agreedPolicy) {
        if (agreedPolicy) {
            // With true the stored agreement skips the privacy-policy dialog; with false nothing
            // is written, so a fresh preference store shows the dialog.
            FileUtils.saveBooleanPref("agree_privacy_policy", true);
        }
        Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        // Guards that the manifest still names LoginActivity as the launcher, since every test
        // relies on it being the first screen.
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // setup drives the activity through create, start, post-create, resume and visible, as
        // ActivityController does.
        mActivity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        idle();
        return mActivity;
    }

    private UserInfo save(UserInfo info) {
        // Returns the same object so a test can keep it and compare its id with the auto-login
        // preference after a login.
        FinalDb.create(mApp).save(info);
        return info;
    }

    private static UserInfo account(String user, String password, String server, String address, String port) {
        // Takes user and password first for readability and passes them on in the constructor's
        // own order, server name first; the last argument is false.
        return new UserInfo(server, user, password, address, port, false);
    }

    private List<UserInfo> saved() {
        return FinalDb.create(mApp).findAll(UserInfo.class);
    }

    private static String describe(List<UserInfo> infos) {
        List<String> lines = new ArrayList<>();
        for (UserInfo info : infos) {
            lines.add(info.getUserName() + "|" + info.getPasswordName() + "|" + info.getServerName() + "|"
                    + info.getServerAddress() + "|" + info.getPort() + "|" + info.isBindSIM() + "|" + info.isDomainLogin());
        }
        return lines.toString();
    }

    /** The visible view that shows the text, in the activity's window (Snackbars go there too). */
    private static TextView findText(View view, String text) {
        // An invisible or gone view is skipped with its whole subtree, so text that is not on
        // screen never matches.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The text must match exactly, not as a part; the first match in depth-first order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when no visible view in the activity's window shows the resource's text, which
     * the tests use with assertNotNull and assertNull.
     */
    private TextView shown(int stringId) {
        return findText(mActivity.getWindow().getDecorView(), mActivity.getString(stringId));
    }

    /** The account card of the ViewPager that shows this user. */
    private View card(String user) {
        // Only the pages the pager has created as children are searched, so null means no created
        // page shows the user.
        ViewPager pager = mActivity.findViewById(R.id.vp_login);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (user.equals(((TextView) page.findViewById(R.id.tv_item_login_name)).getText().toString())) {
                return page;
            }
        }
        return null;
    }

    private static PopupWindow popup() {
        // The latest popup the app showed, even if it has since closed; callers check isShowing
        // themselves.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The next activity of this app the activity started (the system's permission screen aside). */
    private String nextScreen() {
        // Drains the queue of started intents, skipping ones aimed at other packages such as the
        // system's permission screen; null when none of this app's remain.
        for (Intent next; (next = shadowOf(mActivity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && mApp.getPackageName().equals(next.getComponent().getPackageName())) {
                return next.getComponent().getClassName();
            }
        }
        return null;
    }

    private void login(String user) {
        // Presses the card's confirm view, which the login tests expect to start the login and
        // show a LoginDialog.
        card(user).findViewById(R.id.tv_item_login_confirm).performClick();
    }

    @Test
    public void readingThePolicyAgreesToNothingAndTheNextStartAsksAgain() {
        // Without the stored agreement the start shows the privacy-policy AlertDialog.
        start(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mActivity.getString(R.string.login_dialog_privacy_policy_title), shadowOf(dialog).getTitle().toString());

        // The neutral button opens the policy page in a WebDialog, and the test expects the
        // agreement to stay unset.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        WebDialog web = (WebDialog) ShadowDialog.getLatestDialog();
        assertTrue(web.isShowing());
        assertEquals("http://privacy.example/apple/app-privacy.html",
                shadowOf((WebView) web.findViewById(R.id.wv_dialog_web)).getLastLoadedUrl());
        assertFalse(FileUtils.getBooleanPref("agree_privacy_policy"));

        // Clearing Robolectric's dialog record makes sure the dialog found after the second start
        // is a new one, not the one left from the first.
        ShadowDialog.reset();
        start(false);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void disagreeingWithThePolicyFinishesTheActivity() {
        start(false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button finishes the activity and still stores no agreement.
        assertTrue(mActivity.isFinishing());
        assertFalse(FileUtils.getBooleanPref("agree_privacy_policy"));
    }

    @Test
    public void startAsksForPermissionsAndTellsWhenStorageIsRefused() {
        start(true);
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        // Six permissions are requested in this exact order; a changed order or set fails here.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE,
                Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));

        int[] results = new int[request.requestedPermissions.length];
        // -1 is PackageManager.PERMISSION_DENIED, so every permission is refused and the activity
        // is expected to show the storage-refused text.
        Arrays.fill(results, -1);
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
        assertNotNull(shown(R.string.main_no_permissions_capture));
    }

    @Test
    public void anAddedAccountGetsItsCard() {
        start(true);
        // The add-account tip opens the AccountPanel popup and the test expects it to hide itself
        // while the panel is up.
        mActivity.findViewById(R.id.tv_login_add_account_tip).performClick();
        AccountPanel panel = (AccountPanel) popup();
        assertTrue(panel.isShowing());
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.tv_login_add_account_tip).getVisibility());

        ((EditText) panel.findViewById(R.id.et_account_user_name)).setText("demo");
        ((EditText) panel.findViewById(R.id.et_account_password)).setText("123456");
        ((EditText) panel.findViewById(R.id.et_account_server_name)).setText("演示中心");
        ((EditText) panel.findViewById(R.id.et_account_server_address)).setText("192.168.10.20");
        ((CheckBox) panel.findViewById(R.id.cb_account_agreement)).setChecked(true);
        // The port field is left empty; the assertion at the end shows it saved as 8008.
        panel.findViewById(R.id.tv_account_add_account).performClick();
        idle();

        assertFalse(panel.isShowing());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.tv_login_add_account_tip).getVisibility());
        View card = card("demo");
        assertEquals("1/1", ((TextView) card.findViewById(R.id.tv_item_login_page)).getText().toString());
        assertEquals("演示中心", ((TextView) card.findViewById(R.id.tv_item_login_server_name)).getText().toString());
        // A four-part address keeps only its last two parts; the first two show as ***.
        assertEquals("***.***.10.20", ((TextView) card.findViewById(R.id.tv_item_login_server_address)).getText().toString());
        // Both flags are saved false, and the counter reads 1/1 because this is the only account.
        assertEquals("[demo|123456|演示中心|192.168.10.20|8008|false|false]", describe(saved()));
    }

    @SuppressWarnings("unchecked")
    private void more(String user, int index) {
        card(user).findViewById(R.id.iv_item_login_more).performClick();
        idle();
        AccountMorePanel<String> panel = (AccountMorePanel<String>) popup();
        ListView list = (ListView) panel.findViewById(R.id.lv_panel_account_more);
        list.measure(0, 0);
        list.layout(0, 0, 300, 400);
        assertEquals(mActivity.getString(index == 0 ? R.string.login_item_more_edit : R.string.login_item_more_delete),
                ((TextView) list.getChildAt(index).findViewById(R.id.tv_item_panel_account_more)).getText().toString());
        // Passing the row view with position and id both set to index runs the list's item click
        // listener as a tap would.
        list.performItemClick(list.getChildAt(index), index, index);
        idle();
    }

    @Test
    public void theCardsMoreMenuEditsAndDeletesTheAccount() {
        // guard is saved first, so describe lists guard before demo.
        save(account("guard", "888888", "分中心", "127.0.0.1", "7000"));
        save(account("demo", "123456", "总部", "127.0.0.1", "7000"));
        start(true);

        more("demo", 0);
        AccountPanel panel = (AccountPanel) popup();
        EditText password = (EditText) panel.findViewById(R.id.et_account_password);
        assertEquals("123456", password.getText().toString());
        // Only the password changes; the expected table shows the row updated in place, still
        // after guard, not added again.
        password.setText("654321");
        ((CheckBox) panel.findViewById(R.id.cb_account_agreement)).setChecked(true);
        panel.findViewById(R.id.tv_account_add_account).performClick();
        idle();
        assertEquals("[guard|888888|分中心|127.0.0.1|7000|false|false, demo|654321|总部|127.0.0.1|7000|false|false]",
                describe(saved()));

        // The menu is opened on demo and then dismissed before deleting guard, so the delete must
        // act on the card whose menu was opened last.
        card("demo").findViewById(R.id.iv_item_login_more).performClick();
        popup().dismiss();      // closed by a tap outside; "more" on another card acts on that card
        more("guard", 1);
        shown(R.string.login_confirm).performClick();      // the Snackbar's confirm
        idle();
        // Only demo remains, so its page counter reads 1/1.
        assertEquals("[demo|654321|总部|127.0.0.1|7000|false|false]", describe(saved()));
        assertNull(card("guard"));
        assertEquals("1/1", ((TextView) card("demo").findViewById(R.id.tv_item_login_page)).getText().toString());
    }

    @Test
    public void withMoreThan600AccountsTheListRowsEditAndDelete() {
        // 601 accounts, one more than 600, switch the screen from the card pager to the list;
        // addresses cycle through 250 endings, so user600 gets 600 % 250 = 100.
        for (int i = 0; i < 601; i++) {
            save(account("user" + i, "pass" + i, "", "10.0.0." + (i % 250), "8008"));
        }
        start(true);
        ListView list = mActivity.findViewById(R.id.lv_login_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.vp_login).getVisibility());
        View row = list.getChildAt(0);      // the newest account comes first
        assertEquals("user600", ((TextView) row.findViewById(R.id.tv_item_login_user_name)).getText().toString());
        // The row text joins the address label and address, two spaces, then the port label and
        // port.
        assertEquals(mActivity.getString(R.string.login_server_address) + "10.0.0.100  "
                        + mActivity.getString(R.string.login_server_port) + "8008",
                ((TextView) row.findViewById(R.id.tv_item_login_user_content)).getText().toString());

        // Edit opens the same AccountPanel, filled with the row's account.
        row.findViewById(R.id.tv_item_login_edit).performClick();
        AccountPanel panel = (AccountPanel) popup();
        assertTrue(panel.isShowing());
        assertEquals("user600", ((EditText) panel.findViewById(R.id.et_account_user_name)).getText().toString());
        panel.dismiss();

        // The row's delete takes effect with no confirm step; with 600 accounts left the screen
        // switches back to the pager.
        row.findViewById(R.id.iv_item_login_delete).performClick();
        idle();
        assertEquals(600, saved().size());
        // Deleting the newest leaves user0 to user599 in save order, so index 599 holds user599.
        assertEquals("user599", saved().get(599).getUserName());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.vp_login).getVisibility());
        assertEquals(View.INVISIBLE, list.getVisibility());
    }

    @Test
    public void loginWithACentreAccountShowsItsProgressAndOpensMainActivity() {
        // Kept so its database id can be compared with the auto-login preference after the login.
        UserInfo info = save(account("demo", "123456", "演示中心", "127.0.0.1", "7000"));
        start(true);
        login("demo");
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        final List<String> tips = new ArrayList<>();
        ((TextView) dialog.findViewById(R.id.tv_dialog_login_tip)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                tips.add(s.toString());
            }
        });
        // Idling runs the queued progress updates of the login.
        idle();

        int connected = tips.indexOf(mActivity.getString(R.string.login_dialog_connect_succeed));
        int listed = tips.indexOf(mActivity.getString(R.string.login_dialog_load_list_complete));
        // indexOf gives -1 for a missing text, which the >= 0 check catches; the list-loaded text
        // must come after the connected text.
        assertTrue(tips.toString(), connected >= 0 && listed > connected);
        // The load prefix and the device type label are followed by a space and the device's name.
        assertTrue(tips.toString(), tips.contains(mActivity.getString(R.string.login_dialog_load_prefix)
                + mActivity.getString(R.string.constant_type_device) + " 一号报警主机"));
        // The success text must be the last tip shown.
        assertEquals(mActivity.getString(R.string.login_dialog_login_succeed), tips.get(tips.size() - 1));
        assertEquals(MainActivity.class.getName(), nextScreen());
        assertTrue(mActivity.isFinishing());
        // The auto-login preference stores the logged-in account's database id.
        assertEquals(info.getId(), FileUtils.getIntPref("auto_login_user_id"));
        assertNotNull(ThingsAgent.getInstance().getArguments().getSession());
    }

    @Test
    public void aWrongPasswordShowsTheFailureTextAndStaysOnTheLoginScreen() {
        // This password is not the one the centre accepts, so the login is refused.
        save(account("demo", "000000", "演示中心", "127.0.0.1", "7000"));
        start(true);
        login("demo");
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        idle();
        assertEquals(mActivity.getString(R.string.service_login_info_error), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertFalse(mActivity.isFinishing());
        assertNull(nextScreen());
        // -1 is read when no account was stored for auto-login.
        assertEquals(-1, FileUtils.getIntPref("auto_login_user_id"));
    }

    @Test
    public void aDomainAccountLooksUpItsCentreOverHttpsFirst() throws Exception {
        // This constructor takes a domain where the other takes an address and marks the account
        // as a domain login.
        save(new UserInfo("演示中心", "demo", "123456", "demo.jy-centre.example", false, true));
        start(true);
        login("demo");
        // The look-up and login run off the main thread, so the test polls until the activity
        // finishes.
        idleUntil(() -> mActivity.isFinishing());
        assertEquals(MainActivity.class.getName(), nextScreen());
        // The agent ends up with the address the look-up returned, not the domain.
        assertEquals("127.0.0.1", ThingsAgent.getInstance().getArguments().getIp());
    }

    @Test
    public void cancelEndsTheLoginOnTheLoginScreen() {
        save(account("demo", "123456", "演示中心", "127.0.0.1", "7000"));
        start(true);
        login("demo");
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        // Cancelling must close the dialog, leave no session and store no auto-login id.
        dialog.findViewById(R.id.tv_dialog_login_cancel).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(mActivity.isFinishing());
        assertNull(nextScreen());
        assertNull(ThingsAgent.getInstance().getArguments().getSession());
        assertEquals(-1, FileUtils.getIntPref("auto_login_user_id"));
    }

    @Test
    public void aLoginWithoutAnswerEndsAfter20Seconds() {
        final TestScheduler clock = new TestScheduler();
        // Every computation scheduler RxJava hands out from here on is this TestScheduler, so
        // timers on it fire only when the test advances the clock.
        RxJavaPlugins.setComputationSchedulerHandler(new Function<Scheduler, Scheduler>() {
            @Override
            public Scheduler apply(Scheduler scheduler) {
                return clock;
            }
        });
        // a domain that the look-up does not know: no centre address ever comes
        save(new UserInfo("", "demo", "123456", "unknown.example", false, true));
        start(true);
        login("demo");
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        // At 19 seconds the dialog is still open, so the timeout is not shorter than 20 seconds.
        clock.advanceTimeBy(19, TimeUnit.SECONDS);
        idle();
        assertTrue(dialog.isShowing());

        // The last second reaches 20: the dialog closes with the connect-failed toast and the
        // activity stays.
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(mActivity.getString(R.string.service_login_connect_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void anOpenSessionGoesStraightToMainActivity() {
        // With the agent already logged in through MainTabs.loginAgent, the start is expected to
        // skip the screen and open MainActivity at once.
        MainTabs.loginAgent("demo", "123456");
        start(true);
        assertEquals(MainActivity.class.getName(), nextScreen());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void aRestoredBackupGivesTheSavedAccountsWithoutTheirPasswords() throws Exception {
        // Storage permission is granted so the start can write the backup file.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UserInfo sim = account("guard", "888888", "分中心", "127.0.0.1", "7000");
        // One SIM-bound address account and one domain account, so the restore must bring back
        // both flags.
        sim.setBindSIM(true);
        save(sim);
        UserInfo domain = new UserInfo("演示中心", "demo", "123456", "demo.jy-centre.example", false, true);
        domain.setPort("7000");     // the backup writes a missing port as "null"
        save(domain);
        // the shared backup holds no password: the restored accounts ask for it again
        String before = describe(saved()).replace("|888888|", "||").replace("|123456|", "||");
        // The backup path: the package name, then backup/userInfo.file, under external storage.
        final File file = new File(Environment.getExternalStorageDirectory(), mApp.getPackageName() + "/backup/userInfo.file");
        start(true);      // backs up at start
        // The file is encoded; polling decodes it until it holds the domain account's user, then
        // the next check confirms the SIM account's password is not in it.
        idleUntil(() -> file.exists()
                && EncryptUtils.decode(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).contains("user:demo"));
        assertFalse(EncryptUtils.decode(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).contains("888888"));

        // The table is emptied and an unrelated account added, so the check below shows the
        // restore replaces the table rather than merging into it.
        for (UserInfo info : saved()) {
            FinalDb.create(mApp).delete(info);
        }
        save(account("other", "1", "", "10.0.0.1", "8008"));
        // The recover tip shows a confirm view; pressing it starts the restore, which finishes on
        // another thread, hence the polling for the success toast.
        mActivity.findViewById(R.id.tv_login_recover_tip).performClick();
        idle();
        assertNotNull(shown(R.string.login_recover_tip));
        shown(R.string.login_recover_confirm_tip).performClick();
        idleUntil(() -> mActivity.getString(R.string.login_recover_succeed).equals(ShadowToast.getTextOfLatestToast()));

        // The restored table equals the saved one with empty passwords; flags and the domain
        // account's port are kept.
        assertEquals(before, describe(saved()));
        assertNotNull(card("demo"));
        assertNotNull(card("guard"));
        // The account added after the backup is gone.
        assertNull(card("other"));
    }
}
