/*
 * Wraps AMap location, district search and reverse geocoding behind a chainable builder. A caller
 * sets listeners and keywords, then calls startLocation, searchDistrict or queryLatLonPoint. Each
 * of these starts an asynchronous request, and the response is passed to whatever listener field
 * is set when it arrives. startLocation goes on to a district search, using the keywords or, if
 * none are set, the city of the fix.
 */
package com.welnonor.secom.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.district.DistrictResult;
import com.amap.api.services.district.DistrictSearch;
import com.amap.api.services.district.DistrictSearchQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

public class MapBuilder {
    private AMapLocationClient mLocationClient = null;
    /**
     * Public, and made once per builder. startLocation overwrites its mode, single-fix, address,
     * scan, mock, timeout and cache settings, so a caller can usefully change only the options
     * left untouched there.
     */
    public AMapLocationClientOption mLocationOption = null;
    private Context mContext;
    private OnLocationListener mOnLocationListener;
    private String mKeywords;
    private OnSearchListener mOnSearchListener;
    private OnReGeocodeSearchListener mOnReGeocodeSearchListener;

    /**
     * Receives the fix from startLocation and then the result of the district search that follows
     * it.
     */
    public interface OnLocationListener {
        void onResult(AMapLocation location, boolean isSuccess);

        void onDistrictResult(DistrictResult result);
    }

    /**
     * Receives the raw reverse-geocode response and, when one is present, its formatted address.
     */
    public interface OnReGeocodeSearchListener {
        void onReGeocodeSearched(RegeocodeResult result, int rCode);

        void result(String address);
    }

    public interface OnSearchListener {
        void onResult(DistrictResult result);
    }

    /**
     * Each call creates a separate builder, with its own location client once it starts locating,
     * so listeners and keywords are not shared between callers.
     */
    public static MapBuilder getInstance(Context context) {
        return new MapBuilder(context);
    }

    private MapBuilder(Context context) {
        mContext = context;
        mLocationOption = new AMapLocationClientOption();
    }

    /**
     * Asks for a single, fresh, high-accuracy fix with an address. The location cache is off and
     * the HTTP timeout is 20 s. The client is destroyed once that fix has come.
     */
    public void startLocation() {
        // A new client is made on each call and stored in the field that the listener below
        // destroys when the fix arrives.
        mLocationClient = new AMapLocationClient(mContext);
        AMapLocationListener mAMapLocationListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                Log.i("MapBuilder", "onLocationChanged " + aMapLocation.toString());
                if (mOnLocationListener != null) {
                    // Error code 0 means success; on any other code the listener gets null and
                    // false, so it never sees the failed location object.
                    if (aMapLocation.getErrorCode() == 0) {
                        mOnLocationListener.onResult(aMapLocation, true);
                    } else {
                        mOnLocationListener.onResult(null, false);
                    }
                }
                // Keywords from setKeywords take priority; only when none are set is the fix's
                // city used. That city is then kept in mKeywords for later fixes of this builder.
                if (TextUtils.isEmpty(mKeywords)) {
                    mKeywords = aMapLocation.getCity();
                }
                // The district search starts whether the fix succeeded or not, and its result goes
                // to onDistrictResult.
                onDistrictSearch();
                mLocationClient.onDestroy();

            }
        };
        mLocationClient.setLocationListener(mAMapLocationListener);
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setOnceLocation(true);
        mLocationOption.setOnceLocationLatest(true);
        mLocationOption.setNeedAddress(true);
        // Active Wi-Fi scanning is off and mock locations are not accepted.
        mLocationOption.setWifiActiveScan(false);
        mLocationOption.setMockEnable(false);
        mLocationOption.setHttpTimeOut(20000);
        mLocationOption.setLocationCacheEnable(false);
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.startLocation();
    }

    public MapBuilder setKeywords(String keywords) {
        mKeywords = keywords;
        return this;
    }

    public MapBuilder setOnLocationListener(OnLocationListener onLocationListener) {
        mOnLocationListener = onLocationListener;
        return this;
    }

    /**
     * Called only from startLocation. Unlike searchDistrict, it reports through OnLocationListener
     * and uses mKeywords, which may still be empty if the fix had no city.
     */
    private void onDistrictSearch() {
        //构建 DistrictSearch 对象
        DistrictSearch districtSearch = new DistrictSearch(mContext);
        //设置查询监听
        districtSearch.setOnDistrictSearchListener(new DistrictSearch.OnDistrictSearchListener() {
            @Override
            public void onDistrictSearched(DistrictResult districtResult) {
                // The field is read when the response arrives, so a listener set after
                // startLocation still gets the district result.
                if (mOnLocationListener != null) {
                    mOnLocationListener.onDistrictResult(districtResult);
                }
            }
        });
        //构建配置
        DistrictSearchQuery districtSearchQuery = new DistrictSearchQuery();
        //设置关键字：未指定时为当前城市名称
        districtSearchQuery.setKeywords(mKeywords);
        districtSearch.setQuery(districtSearchQuery);
        districtSearch.searchDistrictAsyn();
    }

    public MapBuilder setOnSearchListener(OnSearchListener onSearchListener) {
        mOnSearchListener = onSearchListener;
        return this;
    }

    /**
     * 省市区查询
     *
     * @param keywords
     */
    public void searchDistrict(String keywords) {
        //构建 DistrictSearch 对象
        DistrictSearch districtSearch = new DistrictSearch(mContext);
        //设置查询监听
        districtSearch.setOnDistrictSearchListener(new DistrictSearch.OnDistrictSearchListener() {
            @Override
            public void onDistrictSearched(DistrictResult districtResult) {
                if (mOnSearchListener != null) {
                    mOnSearchListener.onResult(districtResult);
                }
            }
        });
        //构建配置
        DistrictSearchQuery districtSearchQuery = new DistrictSearchQuery();
        // Keywords here are passed per call and leave mKeywords alone, so this search doesn't
        // change what startLocation will look up.
        districtSearchQuery.setKeywords(keywords);
        districtSearch.setQuery(districtSearchQuery);
        districtSearch.searchDistrictAsyn();
    }

    public MapBuilder setOnReGeocodeSearchListener(OnReGeocodeSearchListener onReGeocodeSearchListener) {
        mOnReGeocodeSearchListener = onReGeocodeSearchListener;
        return this;
    }

    /**
     * Reverse-geocodes one point, read as AMap ("autonavi") coordinates, with a search radius of
     * 500.
     */
    public void queryLatLonPoint(double latitude, double longitude) {
        GeocodeSearch geocodeSearch = new GeocodeSearch(mContext);
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            // Forward geocoding is never requested here, so this callback is left empty.
            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

            }

            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                // Nothing is delivered if no reverse-geocode listener is set. rCode is passed
                // through without a check, and result is called whenever an address object exists.
                if (mOnReGeocodeSearchListener != null) {
                    mOnReGeocodeSearchListener.onReGeocodeSearched(regeocodeResult, i);
                    // Called when the response carries an address, right after the raw result
                    // has been delivered.
                    if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null) {
                        mOnReGeocodeSearchListener.result(regeocodeResult.getRegeocodeAddress().getFormatAddress());
                    }
                }
            }
        });
        geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(latitude, longitude), 500, "autonavi"));
    }
}
