/*
 * Builds an HMWindow on a bare activity, shows it, and submits the form twice: first with only the
 * username filled, then with a space-padded password as well. After each submit it checks the
 * toast, whether the window is still showing, and the prefs. A second window built on the same
 * activity must then show the stored password without being shown.
 */
package com.welnonor.secom.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.welnonor.secom.R;
import com.welnonor.secom.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The HM account window (nothing opens it in the present code) keeps what is entered in the
 * prefs hm_username and hm_password, and refuses an empty field.
 */
@RunWith(RobolectricTestRunner.class)
public class HMWindowTest {

    @Test
    public void accountIsSavedAndAnEmptyFieldRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HMWindow window = new HMWindow(activity);
        window.show(activity.getWindow().getDecorView());
        EditText username = window.getContentView().findViewById(R.id.ed_hm_username);
        EditText password = window.getContentView().findViewById(R.id.ed_hm_password);

        username.setText("hm-user-0001");
        window.getContentView().findViewById(R.id.btn_hm_commit).performClick();
        // Only the password is empty here, yet the same message comes back; the window stays up
        // and no username is stored.
        assertEquals("账号或密码不能为空！", ShadowToast.getTextOfLatestToast());
        assertTrue(window.isShowing());
        assertEquals("", FileUtils.getPref("hm_username"));

        // The surrounding spaces are dropped before saving, as the stored value asserted below
        // shows.
        password.setText(" hm-pass-0001 ");
        window.getContentView().findViewById(R.id.btn_hm_commit).performClick();
        assertFalse(window.isShowing());
        assertEquals("hm-user-0001", FileUtils.getPref("hm_username"));
        assertEquals("hm-pass-0001", FileUtils.getPref("hm_password"));

        // opened again, it shows what is kept
        HMWindow again = new HMWindow(activity);
        // This window is never shown, so its field must be filled from the prefs when it is built.
        assertEquals("hm-pass-0001", ((EditText) again.getContentView().findViewById(R.id.ed_hm_password)).getText().toString());
    }
}
