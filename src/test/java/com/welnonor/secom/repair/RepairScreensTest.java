/*
 * Opens RepairFragment alone inside BaseActivity after an agent login, fills the form's text
 * fields and submits through a confirmation dialog. The newest report recorded by
 * ShadowThingsSDK's centre is then checked field by field. Other tests check that a non-hex key is
 * refused before any dialog, that the form fits under a 48 dp toolbar, and that a QR code read by
 * ScanBitmapFragment fills in the key and a name. Helpers read and write the fragment's views by
 * id, and idle runs the main looper after each action.
 */
package com.welnonor.secom.repair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welnonor.sdk.shadows.ShadowThingsSDK;
import com.welnonor.secom.MainTabs;
import com.welnonor.secom.R;
import com.welnonor.secom.frame.base.BaseActivity;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.scan.ScanBitmapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/**
 * A repair report from RepairFragment, opened as the home page's tile 104 opens it, sent to the
 * centre stand-in as /acw/report; the key typed in or read from a QR code by ScanBitmapFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class RepairScreensTest {
    private BaseActivity mActivity;
    private RepairFragment mRepair;

    @Before
    public void setUp() {
        // The agent login must happen before the activity is built, so that the report sent later
        // goes through a logged-in agent.
        MainTabs.loginAgent("demo", "123456");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class)
                .putExtra("fragment_name", RepairFragment.class.getName());
        mActivity = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        idle();
        // The idle lets the fragment transaction finish, so the current fragment is the repair
        // form.
        mRepair = (RepairFragment) mActivity.getCurrentFragment();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private void type(int id, String text) {
        ((EditText) mRepair.getView().findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) mRepair.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void reportIsSentToTheCentre() {
        type(R.id.et_repair_key, "0A1B2C");
        type(R.id.et_repair_content, "键盘无响应");
        type(R.id.et_repair_remark, "下午在家");
        mRepair.getView().findViewById(R.id.btn_repair_confirm).performClick();
        // The confirm click only raises a dialog; the report is sent once its positive button is
        // pressed.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(string(R.string.repair_confirm_succeed), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.et_repair_key));
        List<JsonObject> reports = ShadowThingsSDK.getCentre().getReports();
        // The newest entry is taken because the centre's report list can already hold reports from
        // before this test.
        JsonObject report = reports.get(reports.size() - 1);
        assertEquals("clienttrb", report.get("type").getAsString());
        assertEquals("0A1B2C", report.get("key").getAsString());
        assertEquals("键盘无响应", report.getAsJsonObject("data").get("trb").getAsString());
        assertEquals("下午在家", report.getAsJsonObject("data").get("note").getAsString());
    }

    /** The form shows under a bar of one bar's height, inside the window. */
    @Test
    public void formShowsUnderTheToolbar() {
        View confirm = mRepair.getView().findViewById(R.id.btn_repair_confirm);
        int[] at = new int[2];
        confirm.getLocationInWindow(at);
        // The bar height in pixels is divided by the density and rounded to dp; for example, a 72
        // px bar at density 1.5 gives 48.
        assertEquals(48, Math.round(mRepair.getToolbar().getHeight() / mActivity.getResources().getDisplayMetrics().density));
        // The button must have a real height, and its bottom, its window y plus its height, must
        // not pass the decor view's bottom.
        assertTrue(confirm.getHeight() > 0 && at[1] + confirm.getHeight() <= mActivity.getWindow().getDecorView().getHeight());
    }

    @Test
    public void keyThatIsNotHexIsRefused() {
        // The count is taken first so the test can show that no report was added; G makes the key
        // fail the hex check.
        int reports = ShadowThingsSDK.getCentre().getReports().size();
        type(R.id.et_repair_key, "0A1G");
        type(R.id.et_repair_content, "键盘无响应");
        mRepair.getView().findViewById(R.id.btn_repair_confirm).performClick();
        idle();

        assertEquals(string(R.string.repair_check_key_format_error), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(reports, ShadowThingsSDK.getCentre().getReports().size());
    }

    /** The scan icon opens ScanBitmapFragment; the QR code in the picture fills in the key. */
    @Test
    public void scannedQrCodeFillsTheKey() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The toolbar's first ImageView is the scan icon, and the camera permission is granted
        // beforehand.
        rightImage(mRepair.getToolbar()).performClick();
        idle();
        BaseFragment scan = mActivity.getCurrentFragment();
        assertTrue(scan instanceof ScanBitmapFragment);

        scan.getView().findViewById(R.id.btn_scan_bitmap_take).performClick();
        // The take button starts the camera for a result, and the shadow keeps that intent so a
        // result can be fed back for it.
        ShadowActivity.IntentForResult camera = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // The payload is JY, the key, and the name's UTF-8 bytes each XORed with 0x55 and then
        // Base64-encoded without padding; the fragment has to undo both steps to show the name.
        byte[] name = "仓库键盘".getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < name.length; i++) {
            name[i] = (byte) (name[i] ^ 0x55);
        }
        String qr = "JY,00FF12A0," + Base64.getEncoder().withoutPadding().encodeToString(name);
        // The bitmap goes in the data extra, where a camera's image-capture result returns its
        // small picture.
        Intent picture = new Intent().putExtra("data", qrBitmap(qr));
        shadowOf(mActivity).receiveResult(camera.intent, Activity.RESULT_OK, picture);
        idle();

        // Once the code is read, the scanner closes and the repair form is current again, with the
        // second field as the key and the name shown in brackets after the key tip.
        assertTrue(mActivity.getCurrentFragment() == mRepair);
        assertEquals("00FF12A0", text(R.id.et_repair_key));
        assertEquals(string(R.string.repair_key_tip) + "（仓库键盘）", text(R.id.tv_repair_key));
    }

    /**
     * Returns the first ImageView among the toolbar's direct children in order, and throws when
     * there is none.
     */
    private static View rightImage(ViewGroup toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageView) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no image in the toolbar");
    }

    /** A camera's picture of the QR code: black modules on white, with a margin. */
    private static Bitmap qrBitmap(String text) throws Exception {
        // The matrix that QRCodeWriter returns at 240 × 240 includes its quiet-zone margin, and
        // every module is painted black or white into a row-major pixel array.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
