package com.welnonor.secom.device;

import static com.welnonor.secom.device.DahuaVideoTest.channel;
import static com.welnonor.secom.device.DahuaVideoTest.idle;
import static com.welnonor.secom.device.DahuaVideoTest.openPlay;
import static com.welnonor.secom.device.DahuaVideoTest.view;
import static com.welnonor.secom.device.DahuaVideoTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.welnonor.secom.R;
import com.welnonor.secom.frame.base.BaseActivity;
import com.welnonor.secom.utils.FileUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

/**
 * The Dahua login's failure path: the centre's data (its own copy, given through -Djy.centre.data before the
 * app starts) holds a password that the Dahua device refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class DahuaWrongPasswordTest {

    @BeforeClass
    public static void centreDataWithAWrongDevicePassword() throws Exception {
        String data;
        try (InputStream in = DahuaWrongPasswordTest.class.getClassLoader().getResourceAsStream("jy-centre.json")) {
            data = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        File file = File.createTempFile("jy-centre-wrong-dh", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.replace("\"pass\": \"cam0001pw\"", "\"pass\": \"not-the-password\"")
                .getBytes(StandardCharsets.UTF_8));
        // the centre stand-in reads its data again when the app starts (ThingsSDK.init)
        System.setProperty("jy.centre.data", file.getPath());
    }

    @AfterClass
    public static void defaultCentreData() {
        System.clearProperty("jy.centre.data");
    }

    @Test
    public void liveVideoLoginFailsOnBothRoutesAndSaysSo() throws Exception {
        DahuaVideoTest.grantPermissions();
        final BaseActivity activity = openPlay(0);
        // the direct login is refused; the screen switches to P2P once, which the device refuses too
        waitFor(() -> ShadowToast.shownToastCount() == 2
                && view(activity, R.id.pb_play_bar).getVisibility() == View.GONE);
        assertEquals("设备登录失败", ShadowToast.getTextOfLatestToast());
        assertEquals(202, FileUtils.getIntPref("video_connect_type"));
        assertEquals(0, channel(activity, 0).getLoginID());
        Thread.sleep(200);
        idle();
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
