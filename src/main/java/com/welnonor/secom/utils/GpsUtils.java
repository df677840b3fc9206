/*
 * Reports whether the GPS or network location provider is enabled; a missing LocationManager
 * counts as off.
 */
package com.welnonor.secom.utils;

import android.content.Context;
import android.location.LocationManager;

/**
 * 定位服务工具类
 */
public class GpsUtils {

    /**
     * GPS 或网络定位是否打开
     */
    public static boolean isOpen(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        // This checks the location settings only, not whether a location fix is available.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
