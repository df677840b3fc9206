/*
 * Tests AccountPanel, the form that saves a server account as a UserInfo row through FinalDb.
 * setUp builds the panel on a fresh activity, counts onSucceed calls and calls updateView(null) to
 * start a blank new account. Each test fills the fields, taps the add view and reads back the
 * stored rows and the latest toast. Consent is checked before the fields, since a full form
 * without it is still refused, and an empty port is accepted only while the domain switch is on. A
 * WebDialog test checks that the agreement link opens a page.
 */
package com.welnonor.secom.frame.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.widget.CheckBox;
import android.webkit.WebView;
import android.widget.EditText;

import com.welnonor.secom.R;
import com.welnonor.secom.entity.UserInfo;

import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The account form saves through FinalDb, refuses without consent or a checked field. */
@RunWith(RobolectricTestRunner.class)
public class AccountPanelTest {

    private AppCompatActivity mActivity;
    private AccountPanel mPanel;
    /**
     * Number of onSucceed calls in the current test; refused saves leave it unchanged.
     */
    private int mSucceed;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        mPanel = new AccountPanel(mActivity);
        mPanel.setOnResultListener(new AccountPanel.OnResultListener() {
            @Override
            public void onSucceed() {
                mSucceed++;
            }
        });
        // null means a new account, which shows the default port 8008 that the first test reads
        // back.
        mPanel.updateView(null);
    }

    /**
     * The server name is always set to the same fixed value, and passing "" leaves a field empty.
     */
    private void fill(String user, String password, String address, String port) {
        ((EditText) mPanel.findViewById(R.id.et_account_user_name)).setText(user);
        ((EditText) mPanel.findViewById(R.id.et_account_password)).setText(password);
        ((EditText) mPanel.findViewById(R.id.et_account_server_name)).setText("总部");
        ((EditText) mPanel.findViewById(R.id.et_account_server_address)).setText(address);
        ((EditText) mPanel.findViewById(R.id.et_account_server_port)).setText(port);
    }

    private List<UserInfo> saved() {
        // Reads every stored UserInfo row on each call, so the count always reflects the store at
        // that moment.
        return FinalDb.create(mActivity).findAll(UserInfo.class);
    }

    @Test
    public void savesNewAccountAndEditReplacesIt() {
        assertEquals("8008", ((EditText) mPanel.findViewById(R.id.et_account_server_port)).getText().toString());
        fill("admin", "123456", "127.0.0.1", "8008");
        ((SwitchCompat) mPanel.findViewById(R.id.sc_account_bind)).setChecked(true);
        ((CheckBox) mPanel.findViewById(R.id.cb_account_agreement)).setChecked(true);
        // With bind and agreement checked the save succeeds: one row with every field copied and
        // bindSIM true, one onSucceed call and the add-succeed toast.
        mPanel.findViewById(R.id.tv_account_add_account).performClick();

        List<UserInfo> list = saved();
        assertEquals(1, list.size());
        UserInfo info = list.get(0);
        assertEquals("admin", info.getUserName());
        assertEquals("123456", info.getPasswordName());
        assertEquals("总部", info.getServerName());
        assertEquals("127.0.0.1", info.getServerAddress());
        assertEquals("8008", info.getPort());
        assertTrue(info.isBindSIM());
        assertEquals(1, mSucceed);
        assertEquals(mActivity.getString(R.string.account_add_succeed), ShadowToast.getTextOfLatestToast());

        // editing: the stored row is replaced, not duplicated
        mPanel.updateView(info);
        ((EditText) mPanel.findViewById(R.id.et_account_password)).setText("654321");
        // Saving after updateView(info) replaces the row: the count stays at 1 with the new
        // password and the same user name.
        mPanel.findViewById(R.id.tv_account_add_account).performClick();
        list = saved();
        assertEquals(1, list.size());
        assertEquals("654321", list.get(0).getPasswordName());
        assertEquals("admin", list.get(0).getUserName());
    }

    @Test
    public void refusesWithoutConsentOrWithAnEmptyField() {
        fill("admin", "123456", "127.0.0.1", "8008");
        // Agreement unchecked: nothing is saved and the agree-terms toast appears, even though
        // every field is filled.
        mPanel.findViewById(R.id.tv_account_add_account).performClick();
        assertEquals(0, saved().size());
        assertEquals(mActivity.getString(R.string.account_agree_terms), ShadowToast.getTextOfLatestToast());

        ((CheckBox) mPanel.findViewById(R.id.cb_account_agreement)).setChecked(true);
        // With consent given, an empty password still blocks the save and shows the completion
        // tip.
        fill("admin", "", "127.0.0.1", "8008");
        mPanel.findViewById(R.id.tv_account_add_account).performClick();
        assertEquals(0, saved().size());
        assertEquals(mActivity.getString(R.string.account_input_completion_tip), ShadowToast.getTextOfLatestToast());

        // a domain login needs no port
        ((SwitchCompat) mPanel.findViewById(R.id.sc_account_domain)).setChecked(true);
        fill("admin", "123456", "alarm.example", "");
        mPanel.findViewById(R.id.tv_account_add_account).performClick();
        assertEquals(1, saved().size());
        assertTrue(saved().get(0).isDomainLogin());
        // Still 1, because neither of the two refused attempts called onSucceed.
        assertEquals(1, mSucceed);
    }

    @Test
    public void agreementLinkOpensItsPageInWebDialog() {
        // Tapping the agreement text opens a WebDialog; the test reads its WebView's last loaded
        // URL.
        mPanel.findViewById(R.id.tv_account_user_agreement).performClick();
        WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView webView = (WebView) dialog.findViewById(R.id.wv_dialog_web);
        assertEquals("http://pub.example/apple/app-eula.html", shadowOf(webView).getLastLoadedUrl());
    }
}
