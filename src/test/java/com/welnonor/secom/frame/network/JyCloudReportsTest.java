/*
 * Checks three paths by which the app reports to the JY cloud through the stub server started
 * before each test. Usage records are held until privacy consent. Crash reports come from the
 * default uncaught-exception handler. The saved login cookie is cleared when the cloud answers
 * 403. JyCloudStandIn exposes what the server received, so tests compare counts before and after
 * instead of assuming an empty log. await polls with a 15-second limit, idling the main looper
 * between checks so callbacks of background requests run.
 */
package com.welnonor.secom.frame.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lyx.curl.crash.CrashHandler;
import com.welnonor.secom.ApiURL;
import com.welnonor.secom.dao.UsageDAO;
import com.welnonor.secom.frame.usage.UsageManager;
import com.welnonor.secom.utils.FileUtils;
import com.welnonor.stub.server.JyCloudStandIn;
import com.welnonor.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;
import java.util.concurrent.Callable;

/** What the app reports to the JY cloud (usage, crashes) and how it treats the cloud's 403. */
@RunWith(RobolectricTestRunner.class)
public class JyCloudReportsTest {

    @Before
    public void setUp() {
        StubServer.start();
    }

    /** Usage is queued and posted only once the privacy policy was agreed to. */
    @Test
    public void usageIsPostedOnlyAfterPrivacyConsent() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Counted first, because the server's log may already hold records from earlier tests;
        // only the increase is asserted.
        int posted = JyCloudStandIn.usageRecords().size();

        FileUtils.saveBooleanPref("agree_privacy_policy", false);
        // Clearing the singleton field makes getInstance build a fresh manager that reads the
        // consent preference again.
        ReflectionHelpers.setStaticField(UsageManager.class, "mInstance", null);
        UsageManager.getInstance().initialize(app);
        UsageManager.getInstance().pageUsage(104);
        UsageManager.getInstance().startLoopTask();
        // Without consent, nothing is stored: the DAO has no last record.
        assertNull(UsageDAO.getInstance().getLast(app));

        // the next start of the app reads the consent
        FileUtils.saveBooleanPref("agree_privacy_policy", true);
        // Reset again so the new manager sees consent as true.
        ReflectionHelpers.setStaticField(UsageManager.class, "mInstance", null);
        final UsageManager manager = UsageManager.getInstance();
        manager.initialize(app);
        manager.pageUsage(104);
        manager.startLoopTask();
        try {
            // posted, and taken from the queue once the cloud answered 200
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return UsageDAO.getInstance().getLast(app) == null;
                }
            });
        } finally {
            // Stopping in finally keeps the loop from running into later tests even when await
            // fails.
            manager.stopLoopTask();
        }
        // Exactly one new record arrives, and it carries the page type 104 given to pageUsage.
        assertEquals(posted + 1, JyCloudStandIn.usageRecords().size());
        assertTrue(JyCloudStandIn.usageRecords().get(posted).contains("\"type\":104"));
    }

    /** In a non-debuggable build an uncaught exception is posted to ApiURL.API_CRASH. */
    @Test
    public void uncaughtExceptionIsPostedToCrashPath() throws Exception {
        // The crash handler must already be the default, installed when the application started.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        // A random mark picks out this crash among reports left by other tests.
        final String mark = "crash-" + UUID.randomUUID();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException(mark);
            }
        });
        thread.start();
        // join returns once the thread has died and its exception has gone to the default handler;
        // the post may still be running, hence await.
        thread.join();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reports(mark) > 0;
            }
        });
        // The extra 300 ms gives a duplicate post time to arrive, so a count of exactly 1 shows
        // one report per crash.
        Thread.sleep(300);
        assertEquals(1, reports(mark));
    }

    /**
     * Counts crash reports containing mark; it stays 0 until the post arrives.
     */
    private static int reports(String mark) {
        int count = 0;
        for (String report : JyCloudStandIn.crashReports()) {
            if (report.contains(mark)) {
                count++;
            }
        }
        return count;
    }

    /** A 403 from the cloud (expired authentication) clears the saved login cookie. */
    @Test
    public void forbiddenClearsSavedCookie() throws Exception {
        // A one-element array lets the anonymous subclass set a flag the test can read; onFinish
        // calls super first so the base class's finishing still runs.
        final boolean[] finished = {false};
        FileUtils.savePref("login_jy_cookie", "jy-token-zhangsan");
        new HttpsApiRequest<Object>(ApiURL.APP_SUGGEST_LIST + "?token=jy-token-zhangsan") {
            @Override
            public void onFinish() {
                super.onFinish();
                finished[0] = true;
            }
        }.get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return finished[0];
            }
        });
        // A request with a valid token finishes and leaves the cookie unchanged.
        assertEquals("jy-token-zhangsan", FileUtils.getPref("login_jy_cookie"));

        FileUtils.savePref("login_jy_cookie", "jy-token-expired");
        // For this token the cloud answers 403, and the test waits until the saved cookie reads
        // empty.
        new HttpsApiRequest<Object>(ApiURL.APP_SUGGEST_LIST + "?token=jy-token-expired").get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return FileUtils.getPref("login_jy_cookie").isEmpty();
            }
        });
    }

    /**
     * Checks before idling, so a condition already true returns at once. Each failing round
     * asserts the 15000 ms deadline, then idles and sleeps 20 ms.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
