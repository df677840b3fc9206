/*
 * Tests the About screen, reached from the personal tab after a login, and its update check
 * against StubServer. setUp lays out the personal list so its rows exist, clicks the row titled
 * 关于, then builds the recorded intent into a BaseActivity, since Robolectric only records started
 * activities. The update tests poll with waitUntil because the check runs off the main thread. On
 * confirm, UpdateService is found among the started services, run by hand, and waited on through
 * its static mIsUpdating flag; the downloaded file is compared byte for byte with the resource the
 * server serves.
 */
package com.welnonor.secom.personal;

import static com.welnonor.secom.MainTabs.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welnonor.secom.MainActivity;
import com.welnonor.secom.MainTabs;
import com.welnonor.secom.R;
import com.welnonor.secom.frame.base.BaseActivity;
import com.welnonor.secom.frame.widget.VersionUpdateDialog;
import com.welnonor.secom.home.WebFragment;
import com.welnonor.secom.update.UpdateService;
import com.welnonor.stub.server.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * About, opened from the personal tab after a login: version, centre, policy pages, and the
 * update check against the HTTP stand-in (jy-cloud.json: cn0906 alpha 1.3.0, versionCode 250;
 * this build is 1.2.2, versionCode 244).
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    private MainActivity mMain;
    private BaseActivity mAbout;

    @Before
    public void setUp() {
        MainTabs.login("demo", "123456");
        mMain = MainTabs.openMain().get();
        PersonalFragment personal = MainTabs.showTab(mMain, PersonalFragment.class);
        ListView list = (ListView) personal.getView().findViewById(R.id.lv_personal);
        // ListView creates row views only during layout; without measure and layout getChildCount
        // is zero and nothing is clicked, and the 4000 px height lets every row be laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.tv_item_personal_content_title);
            // Every row with this title is clicked; the loop does not stop at the first.
            if (title != null && "关于".contentEquals(title.getText())) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        assertEquals(AboutFragment.class.getName(), intent.getStringExtra("fragment_name"));
        mAbout = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        idle();
    }

    /**
     * Up to 200 rounds of 25 ms, running the main looper each time; the final assertion checks the
     * condition once more.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(condition.call());
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Stops when read returns zero or less, which covers -1 at end of stream.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Version and centre; the privacy policy opens as a web page. */
    @Test
    public void showsVersionCentreAndPolicies() {
        assertEquals("版本：1.2.2", ((TextView) mAbout.findViewById(R.id.tv_about_version)).getText().toString());
        assertEquals("安防报警中心", ((TextView) mAbout.findViewById(R.id.tv_about_center_name)).getText().toString());

        // The policy page replaces the About fragment in the same activity.
        mAbout.findViewById(R.id.tv_about_privacy_policy).performClick();
        idle();
        assertTrue(mAbout.getCurrentFragment() instanceof WebFragment);
    }

    /** A newer version is offered; confirming downloads it and hands it to the installer. */
    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        // Its returned URL is not needed here; only the running server is.
        StubServer.start();
        mAbout.findViewById(R.id.tv_about_update).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof VersionUpdateDialog;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.tv_version_update_title)).getText().toString().endsWith("v1.3.0"));

        dialog.findViewById(R.id.tv_version_update_confirm).performClick();
        // Started services are queued in order, so entries for other services are skipped until
        // UpdateService appears.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (start != null && !start.getComponent().getClassName().equals(UpdateService.class.getName())) {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        // Robolectric does not run a started service, so it is built and started here with flags 0
        // and start id 1.
        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
        // The flag is set during startCommand and cleared when the download ends, which the next
        // wait polls for.
        assertTrue(UpdateService.mIsUpdating);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !UpdateService.mIsUpdating;
            }
        });

        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer is handed the file saved under the app's external Download directory.
        File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Download"), "secom-1.3.0.apk");
        assertArrayEquals(read(getClass().getClassLoader().getResourceAsStream("jy-cloud/secom-1.3.0.apk")),
                read(new FileInputStream(apk)));
    }

    /** When the installed version is the latest, no update is offered. */
    @Test
    public void sameVersionOffersNoUpdate() throws Exception {
        StubServer.start();
        // Raising the installed versionCode to 250 matches the offered one, so the check reports
        // no update.
        shadowOf(mAbout.getPackageManager()).getInternalMutablePackageInfo(mAbout.getPackageName()).versionCode = 250;
        mAbout.findViewById(R.id.tv_about_update).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "已是最新版本".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Only a toast appears; no update dialog is shown.
        assertFalse(ShadowDialog.getLatestDialog() instanceof VersionUpdateDialog);
    }
}
