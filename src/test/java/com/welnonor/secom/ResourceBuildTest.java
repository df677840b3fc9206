package com.welnonor.secom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Fails when aapt's R classes or the resource apk that Robolectric loads are broken. */
@RunWith(RobolectricTestRunner.class)
public class ResourceBuildTest {
    @Test
    public void stringAndLayoutLoad() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("安防云", context.getString(R.string.app_name));
        assertNotNull(LayoutInflater.from(context).inflate(
                android.support.v7.appcompat.R.layout.abc_action_bar_title_item, null));
    }

    /** The numeric ids the code writes in res:// addresses name the images it means (public.xml). */
    @Test
    public void numericIdsNameTheirImages() {
        android.content.res.Resources resources = RuntimeEnvironment.getApplication().getResources();
        // LoginDialog's loading image, the home banner's default slide, the video tab's default thumbnail
        assertEquals("mipmap/image_login_loading", resources.getResourceTypeName(2131492878) + "/" + resources.getResourceEntryName(2131492878));
        assertEquals("mipmap/img_home_slide_default", resources.getResourceTypeName(2131493034) + "/" + resources.getResourceEntryName(2131493034));
        assertEquals("mipmap/img_device_video_default", resources.getResourceTypeName(2131493027) + "/" + resources.getResourceEntryName(2131493027));
    }
}
