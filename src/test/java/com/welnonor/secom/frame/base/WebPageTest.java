/*
 * Opens WebFragment inside BaseActivity with a url extra and reads what the Robolectric WebView
 * shadow last loaded. It then walks the back stack: a single page finishes the activity on back. A
 * page pushed with switchFragment(..., true) hides the one below, and back brings that page back
 * before the activity finishes.
 */
package com.welnonor.secom.frame.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.welnonor.secom.R;
import com.welnonor.secom.home.WebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A web page opened through BaseActivity ("fragment_name" + "url"), and the page stack behind it. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    /**
     * Only compared as text; the shadow WebView records the URL passed to loadUrl without fetching
     * it.
     */
    private static final String URL = "http://127.0.0.1:8090/news/1.html";

    private BaseActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class)
                .putExtra("fragment_name", WebFragment.class.getName())
                .putExtra("url", url);
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        // Idling lets posted work such as the page load run before the tests read the WebView.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String loadedUrl(BaseFragment fragment) {
        WebView webView = fragment.getView().findViewById(R.id.wv_web);
        // getLastLoadedUrl returns the URL of the most recent loadUrl on that WebView.
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void opensTheUrlAndBackClosesIt() {
        BaseActivity activity = open(URL);

        assertTrue(activity.getCurrentFragment() instanceof WebFragment);
        assertEquals(URL, loadedUrl(activity.getCurrentFragment()));

        activity.onBackPressed();
        // With one page on the stack, back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushedPageBackReturnsToThePageBelow() {
        BaseActivity activity = open(URL);
        BaseFragment first = activity.getCurrentFragment();

        // as NewsFragment and AboutFragment do
        first.getBase().switchFragment(WebFragment.newInstance("http://127.0.0.1:8090/eula.html"), true);
        BaseFragment second = activity.getCurrentFragment();
        assertEquals("http://127.0.0.1:8090/eula.html", loadedUrl(second));
        assertTrue(first.isHidden());

        activity.onBackPressed();
        // The first back only pops second: the activity stays, first is the same instance and
        // visible again, and the next back finishes.
        assertFalse(activity.isFinishing());
        assertSame(first, activity.getCurrentFragment());
        assertFalse(first.isHidden());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
