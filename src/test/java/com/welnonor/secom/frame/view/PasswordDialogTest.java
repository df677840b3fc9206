/*
 * Opens PasswordDialog on a Robolectric activity, types into its field, taps confirm and checks
 * what the OnSelectListener receives, once with flags (true, false) and once with flags (false,
 * true).
 */
package com.welnonor.secom.frame.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.welnonor.secom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The password dialog hands back what was typed (trimmed); numeric mode caps at 999. */
@RunWith(RobolectricTestRunner.class)
public class PasswordDialogTest {

    private PasswordDialog mDialog;
    private String mPassword;

    /**
     * Every confirm overwrites both fields, so each assertion reads the most recent confirm;
     * cancel records nothing.
     */
    private PasswordDialog open(PasswordDialog dialog) {
        dialog.setOnSelectListener(new PasswordDialog.OnSelectListener() {
            @Override
            public void onCancel(PasswordDialog dialog) {
            }

            @Override
            public void onConfirm(PasswordDialog dialog, String password) {
                mDialog = dialog;
                mPassword = password;
            }
        });
        dialog.show();
        return dialog;
    }

    @Test
    public void handsBackTypedPassword() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // With flags (true, false) the padded input " 1234 " comes back as "1234", trimmed on both
        // sides.
        PasswordDialog dialog = open(new PasswordDialog(activity, "请输入布撤防密码", true, false));
        ((EditText) dialog.findViewById(R.id.et_succeed_dialog_password)).setText(" 1234 ");
        dialog.findViewById(R.id.tv_succeed_dialog_confirm).performClick();
        // assertSame proves the listener is handed the very dialog that was shown, not a copy.
        assertSame(dialog, mDialog);
        assertEquals("1234", mPassword);

        PasswordDialog numeric = open(new PasswordDialog(activity, "延时（秒）", false, true));
        ((EditText) numeric.findViewById(R.id.et_succeed_dialog_password)).setText("1500");
        numeric.findViewById(R.id.tv_succeed_dialog_confirm).performClick();
        assertEquals("999", mPassword);
    }
}
