/*
 * Checks that starting the app under Robolectric leaves it set up: the application is the App
 * instance that App.getInstance returns, ThingsAgent's things and message managers exist, the HTTP
 * client has a CA path and the JNI interface is present.
 */
package com.welnonor.secom;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lyx.curl.network.Curl;
import com.welnonor.secom.frame.service.agent.ThingsAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App.attachBaseContext and onCreate run whole under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStarts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertSame(RuntimeEnvironment.getApplication(), App.getInstance());
        assertNotNull(ThingsAgent.getInstance().getThingsManager());
        assertNotNull(ThingsAgent.getInstance().getMessageManager());
        // Only the path's ending is compared, so the check holds whatever directory lies in front
        // of it.
        assertTrue(Curl.getInstance().getCaPath().endsWith("/cert/jingyun.root.pem"));
        assertNotNull(App.getHMJniInterface());
    }
}
