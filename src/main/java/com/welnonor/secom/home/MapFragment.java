/*
 * Map screen for picking an address: the user pans the map, each settled camera target is
 * reverse-geocoded into mAddressTV, and the Done text returns that address with its latitude and
 * longitude to the fragment that opened this one. Location permission is requested from init; once
 * granted, the camera listener is attached and the map's location layer is turned on, which drives
 * activate and the location client. The MapView lifecycle is forwarded from onActivityCreated,
 * onResume, onPause, onSaveInstanceState and onDestroy.
 */
package com.welnonor.secom.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.welnonor.secom.R;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.welnonor.secom.utils.MapBuilder;
import com.lyx.frame.permission.Permission;
import com.lyx.frame.permission.PermissionManager;

public class MapFragment extends BaseFragment implements LocationSource, AMapLocationListener {

    /**
     * REQUEST_CODE is read from the arguments; the other three keys name the extras of the result
     * Intent.
     */
    public static final String REQUEST_CODE = "request_code";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String ADDRESS = "address";

    @Id(id = R.id.tb_map)
    private BaseToolBar mToolbar;
    @Id(id = R.id.mv_map)
    private MapView mMapView;
    @Id(id = R.id.iv_map_marker)
    private ImageView mMarkerIV;
    @Id(id = R.id.tv_map_address)
    private TextView mAddressTV;

    private AMap mAMap;
    /**
     * Coordinates of the last settled camera target, returned together with whatever address text
     * is on screen.
     */
    private double mLatitude;
    private double mLongitude;
    private LocationSource.OnLocationChangedListener mListener;
    private AMapLocationClient mAMapLocationClient;
    /**
     * Created together with the client in activate.
     */
    public AMapLocationClientOption mLocationOption = null;

    /**
     * Read from the arguments and handed back unchanged in startForFragmentResult.
     */
    private int mRequestCode;

    private PermissionManager permissionManager;

    public MapFragment() {
    }

    public static MapFragment newInstance(int requestCode) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putInt(REQUEST_CODE, requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mRequestCode = getArguments().getInt(REQUEST_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
        mMapView.onCreate(savedInstanceState);

        setTitle("选择地址");
        setRightText("完成");
        setOnRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address text is empty until the first reverse geocode returns, so Done is
                // refused before that.
                if (TextUtils.isEmpty(mAddressTV.getText().toString().trim())) {
                    Snackbar.make(getView(), "当前无可用地址", Snackbar.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString(ADDRESS, mAddressTV.getText().toString().trim());
                bundle.putDouble(LATITUDE, mLatitude);
                bundle.putDouble(LONGITUDE, mLongitude);
                intent.putExtras(bundle);
                // Sends RESULT_OK with the extras under the original request code, then leaves
                // this screen.
                startForFragmentResult(mRequestCode,Activity.RESULT_OK,intent);
                getBase().goBack();
            }
        });
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }

    private void init() {
        mAMap = mMapView.getMap();
        mAMap.getUiSettings().setScaleControlsEnabled(true);
        checkLocationPermission();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    private void checkLocationPermission() {
        permissionManager = new PermissionManager(this);
        // 定位
        permissionManager.addPermission(new Permission() {
            @Override
            public void onApplyResult(boolean result) {
                // Granted starts the camera listener and location layer; denied leaves the map
                // idle and the Snackbar action offers a way back.
                if (result) {
                    setOnListener();
                    initBlueDot();
                } else {
                    Snackbar.make(getView(),"没有定位权限，无法定位！",Snackbar.LENGTH_LONG)
                            .setAction("退出地图", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getBase().goBack();
                                }
                            })
                            .show();
                }
            }

            @Override
            public String getPermission() {
                return "android.permission.ACCESS_FINE_LOCATION";
            }
        });
        permissionManager.apply(getBase());
    }

    private void setOnListener() {
        mAMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // Each settled camera move shows the dialog, stores the target and starts a
                // reverse geocode; the address arrives in result and the dialog closes in
                // onReGeocodeSearched.
                showDialog();
                mLatitude = cameraPosition.target.latitude;
                mLongitude = cameraPosition.target.longitude;
                MapBuilder.getInstance(getBase())
                        .setOnReGeocodeSearchListener(new MapBuilder.OnReGeocodeSearchListener() {
                            @Override
                            public void result(String address) {
                                mAddressTV.setText(address);
                            }

                            @Override
                            public void onReGeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                                hideDialog();
                            }
                        }).queryLatLonPoint(cameraPosition.target.latitude, cameraPosition.target.longitude);
            }
        });
    }

    private void initBlueDot() {
        //设置自定义定位蓝点
        MyLocationStyle locationStyle = new MyLocationStyle();
        locationStyle.myLocationIcon(BitmapDescriptorFactory
                .fromResource(R.mipmap.icon_map_blue_dot));
        locationStyle.strokeColor(getResources().getColor(R.color.map_blue_dot_stroke_color));
        locationStyle.radiusFillColor(getResources().getColor(R.color.map_blue_dot_fill_color));
        locationStyle.strokeWidth(1);
        mAMap.setMyLocationStyle(locationStyle);
        // The location source is set before the layer is enabled, since enabling it is what makes
        // the map call activate on this fragment.
        mAMap.setLocationSource(this);
        mAMap.getUiSettings().setMyLocationButtonEnabled(false);
        mAMap.setMyLocationEnabled(true);
        // Zoom level 17 is applied at once, without animation.
        mAMap.moveCamera(CameraUpdateFactory.zoomTo(17));
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Fixes with a non-zero error code are dropped, so the blue dot keeps its last good
        // position.
        if (mListener != null && aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
                mListener.onLocationChanged(aMapLocation);
            }
        }
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        mListener = onLocationChangedListener;
        // The client is built only once; a later activate just replaces mListener while the same
        // client keeps reporting to this fragment.
        if (mAMapLocationClient == null) {
            mAMapLocationClient = new AMapLocationClient(getBase());
            mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            mAMapLocationClient.setLocationListener(this);
            //设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // Network timeout of 8000 ms; a new fix is requested every 5000 ms.
            mLocationOption.setHttpTimeOut(8000);
            mLocationOption.setInterval(5000);
            //设置定位参数
            mAMapLocationClient.setLocationOption(mLocationOption);
            mAMapLocationClient.startLocation();
        }
    }

    @Override
    public void deactivate() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        // Updates are stopped before the client is released; when permission was denied activate
        // never ran and the client is still null.
        if (mAMapLocationClient != null) {
            mAMapLocationClient.stopLocation();
            mAMapLocationClient.onDestroy();
        }
    }
}
