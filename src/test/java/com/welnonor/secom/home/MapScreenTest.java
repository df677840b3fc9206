package com.welnonor.secom.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.welnonor.secom.R;
import com.welnonor.secom.frame.base.BaseActivity;
import com.welnonor.secom.frame.base.BaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The address picker on the AMap 2-D map. AMap's own servers are not here (the test JVM's
 * hosts file resolves none of their names), so the run goes as far as the SDK answers: the SDK
 * reads the GPS fix from Android's LocationManager, where the host gives one; the map moves to it
 * and the reverse geocoding asked for that point fails, so "完成" has no address to return.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void locationFromAndroidMovesTheMapAndNoAddressIsReturned() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class)
                .putExtra("fragment_name", MapFragment.class.getName());
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        idle();
        BaseFragment map = activity.getCurrentFragment();

        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // the SDK asks for GPS from its own thread
        for (int i = 0; i < 100 && shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertFalse(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        MapView mapView = map.getView().findViewById(R.id.mv_map);
        long deadline = System.currentTimeMillis() + 30000;
        boolean answered = false;
        for (int i = 0; !answered; i++) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            if (i % 5 == 0) {
                // a GPS receiver reports about once a second
                shadowOf(manager).simulateLocation(fix());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
            LatLng target = mapView.getMap().getCameraPosition().target;
            Dialog dialog = ShadowDialog.getLatestDialog();
            // the blue dot and the map are at the fix (GCJ-02 differs from WGS-84 by well under
            // 0.01°) and the geocoding the map's stop started has answered
            answered = mapView.getMap().getMyLocation() != null
                    && Math.abs(target.latitude - 31.2304) < 0.01 && Math.abs(target.longitude - 121.4737) < 0.01
                    && dialog != null && !dialog.isShowing();
        }
        TextView address = map.getView().findViewById(R.id.tv_map_address);
        assertEquals("", address.getText().toString());

        rightText(map.getToolbar()).performClick();
        idle();
        assertSame(map, activity.getCurrentFragment());
    }

    private static Location fix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    private static View rightText(ViewGroup toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && "完成".contentEquals(((TextView) child).getText())) {
                return child;
            }
        }
        throw new AssertionError("no 完成 in the toolbar");
    }
}
