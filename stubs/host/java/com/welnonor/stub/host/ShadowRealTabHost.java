package com.welnonor.stub.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host part: Robolectric's own TabHost shadow keeps the tab specs in a list and never adds the tab
 * indicators to the TabWidget (its spec shadow keeps the indicator too), so no tab bar would show. This shadow takes its place and implements
 * nothing, so TabHost's real code runs, as on Android.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    /** Likewise for the tab specs, so that their indicators are made. */
    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
