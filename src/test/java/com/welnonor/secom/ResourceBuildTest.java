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
}
