/*
 * Shows the recorded video segments of one EZ device channel, taken from cloud storage or from the
 * device's SD card depending on the type argument. newInstance packs token, serial, channel,
 * encryption flag and type into the fragment arguments, and onCreate reads them back into fields.
 * onActivityCreated wires the list click and the adapter, hands the token to the SDK and opens the
 * filter panel. Picking a time range there clears the list and runs loadCloudRecord, which calls
 * the blocking SDK search on a new thread and fills the adapter on the main thread. Tapping a row
 * opens EZVideoFragment with that record file.
 */
package com.welnonor.secom.ez;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welnonor.secom.R;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.welnonor.secom.hm.HMFilterPanel;
import com.welnonor.secom.utils.TimeUtils;
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.adapter.abs.ViewHolder;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * EZ录像列表（Fragment）
 **/
public class EZVideoListFragment extends BaseFragment {

    /**
     * Argument keys shared by newInstance and onCreate; both sides must use the same constant or
     * the value comes back as null, 0 or false.
     */
    public static final String TOKEN = "token";
    public static final String DEVICE_SERIAL = "deviceSerial";
    public static final String CHANNEL_NO = "channelNo";
    public static final String ENCRYPT = "encrypt";
    public static final String TYPE = "type";
    /**
     * Only CLOUD is tested for; any other type value, including 0 when the argument is missing,
     * takes the SD card branch in the title, the item click and loadCloudRecord.
     */
    public static final int CLOUD = 1; // 云录像
    public static final int CARD = 2; // SD卡录像

    private String mToken; // 授权码
    private String mDeviceSerial; // 序列号
    private int mChannelNo; // 通道号
    private boolean mIsEncrypt; // 是否加密
    private int mType; // 录像类型

    /**
     * Shared SDK instance; init gives it the token before any search can start, and
     * loadCloudRecord calls it from a background thread.
     */
    private EZOpenSDK mEzSDK;

    @Id(id = R.id.tb_ez_cloud_record_list)
    private BaseToolBar mToolbar;
    @Id(id = R.id.lv_ez_cloud_record_list)
    private ListView mListView;
    @Id(id = R.id.view_ez_cloud_record_empty)
    private View mEmptyView;

    /**
     * Holds EZCloudRecordFile or EZDeviceRecordFile items depending on mType, so convert and the
     * click handler decide the type per item or per mType.
     */
    private CommonAdapter<Object> mAdapter;


    public static EZVideoListFragment newInstance(String token, String deviceSerial, int channelNo, boolean encrypt, int type) {
        EZVideoListFragment fragment = new EZVideoListFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TOKEN, token);
        bundle.putString(DEVICE_SERIAL, deviceSerial);
        bundle.putInt(CHANNEL_NO, channelNo);
        bundle.putBoolean(ENCRYPT, encrypt);
        bundle.putInt(TYPE, type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: null token and serial, channel 0, not
        // encrypted, type 0, which then counts as SD card.
        if (getArguments() != null) {
            mToken = getArguments().getString(TOKEN);
            mDeviceSerial = getArguments().getString(DEVICE_SERIAL);
            mChannelNo = getArguments().getInt(CHANNEL_NO);
            mIsEncrypt = getArguments().getBoolean(ENCRYPT);
            mType = getArguments().getInt(TYPE);
            mLog.i("mDeviceSerial = " + mDeviceSerial
                    + "  mChannelNo = " + mChannelNo + " mIsEncrypt = " + mIsEncrypt + " mType = " + mType);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ez_video_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init must run first because it creates the adapter and listeners and sets the SDK token
        // before the filter panel can trigger a search.
        init();
        setTitle(getString((CLOUD == mType) ? R.string.ez_play_cloud_title : R.string.ez_play_card_title));
        setRightText(getString(R.string.ez_play_search));
        // 设置右上角搜索事件
        setOnRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterPanel();
            }
        });
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }

    private void init() {
        setOnListener();
        setAdapter();
        mEzSDK = EZOpenSDK.getInstance();
        mEzSDK.setAccessToken(mToken);
        // setAdapter has just built the adapter on a new empty list, so the count is 0 here and
        // the filter panel opens as soon as the screen is created.
        if (0 == mAdapter.getCount()) {
            showFilterPanel();
        }
    }

    private void setOnListener() {
        // 录像列表item的点击事件
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast follows mType, which matches what the adapter holds because
                // loadCloudRecord fills it from the search branch chosen by the same mType.
                if (CLOUD == mType) {
                    getBase().switchFragment(EZVideoFragment.newInstance(mToken, mDeviceSerial, mChannelNo, mIsEncrypt, (EZCloudRecordFile) mAdapter.getItem(position)), true);
                } else {
                    getBase().switchFragment(EZVideoFragment.newInstance(mToken, mDeviceSerial, mChannelNo, mIsEncrypt, (EZDeviceRecordFile) mAdapter.getItem(position)), true);
                }
            }
        });
    }

    private void setAdapter() {
        // Rows reuse the HM record list layout; only its single text view is set.
        mAdapter = new CommonAdapter<Object>(getBase(), new ArrayList<Object>(), R.layout.item_hm_record_list) {

            @Override
            protected void convert(ViewHolder holder, Object item, int position) {
                String text;
                // Each row reads "start - stop", both formatted by TimeUtils.longToDatetime from
                // the Calendar milliseconds; an item of any other type leaves the row text as it
                // was.
                if (item instanceof EZCloudRecordFile) { // 云端录像
                    EZCloudRecordFile file = (EZCloudRecordFile) item;
                    text = TimeUtils.longToDatetime(file.getStartTime().getTimeInMillis()) + " - "
                            + TimeUtils.longToDatetime(file.getStopTime().getTimeInMillis());
                    holder.setText(R.id.tv_item_hm_record_list, text);
                } else if (item instanceof EZDeviceRecordFile) { // 本地SD卡录像
                    EZDeviceRecordFile file = (EZDeviceRecordFile) item;
                    text = TimeUtils.longToDatetime(file.getStartTime().getTimeInMillis()) + " - "
                            + TimeUtils.longToDatetime(file.getStopTime().getTimeInMillis());
                    holder.setText(R.id.tv_item_hm_record_list, text);
                }
            }
        };
        // The empty view is shown by the ListView whenever the adapter has no items, for example
        // after a search that failed.
        mListView.setEmptyView(mEmptyView);
        mListView.setAdapter(mAdapter);
    }

    // 显示筛选面板
    private void showFilterPanel() {
        // The panel is anchored to the fragment view, so nothing is shown when the view is not
        // created yet or already destroyed.
        if (getView() != null) {
            new HMFilterPanel(getBase())
                    .setOnResultListener(new HMFilterPanel.OnResultListener() {

                        @Override
                        public void onResult(String startTime, String endTime, String month) {
                            mLog.e(startTime + " - " + endTime + " - " + month + getString(R.string.ez_play_month));
                            // Clearing before the search means old results disappear even when the
                            // search later fails.
                            mAdapter.clear();
                            loadCloudRecord(startTime, endTime, month);
                        }
                    })
                    .show(getView());
        }
    }

    // 录像搜索（云端或SD卡）
    private void loadCloudRecord(String startTime, String endTime, String month) {
        // Serves both cloud and SD card searches; the progress dialog opened here is closed by
        // onError or onComplete of either branch.
        mLog.w(startTime + " --  " + endTime);
        showDialog();
        // Both bounds are parsed with TimeUtils.datetimeToLong and kept final so the subscribe
        // callbacks below can capture them.
        final Calendar startCalendarTime = Calendar.getInstance();
        final Calendar endCalendarTime = Calendar.getInstance();

        startCalendarTime.setTime(new Date(TimeUtils.datetimeToLong(startTime)));
        endCalendarTime.setTime(new Date(TimeUtils.datetimeToLong(endTime)));

        if (CLOUD == mType) { // 搜索云端录像文件
            // The SDK search is a blocking network call, so it runs on a new thread, and observeOn
            // moves the result back to the main thread where the adapter may be touched.
            Observable.create(new ObservableOnSubscribe<List<EZCloudRecordFile>>() {
                @Override
                public void subscribe(ObservableEmitter<List<EZCloudRecordFile>> emitter) throws Exception {
                    try {
                        List<EZCloudRecordFile> list = mEzSDK.searchRecordFileFromCloud(mDeviceSerial, mChannelNo, startCalendarTime, endCalendarTime);
                        // A null list and a BaseException become errors with different messages,
                        // which onError shows as a toast.
                        if (null == list) {
                            emitter.onError(new Throwable(getString(R.string.ez_play_no_cloud_record)));
                        } else {
                            emitter.onNext(list);
                            emitter.onComplete();
                        }
                    } catch (BaseException e) {
                        emitter.onError(new Throwable(getString(R.string.ez_play_search_failed)));
                        e.printStackTrace();
                    }
                }
            }).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<List<EZCloudRecordFile>>() {

                        // The Disposable is not stored, so nothing in this class cancels a running
                        // search.
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(List<EZCloudRecordFile> list) {
                            // Clearing again drops anything added since the panel cleared the
                            // list, so only this search's results are shown.
                            mAdapter.clear();
                            mAdapter.addAll(list);
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            // The toast text is the message given to the Throwable in subscribe.
                            showToast(e.getMessage());
                            hideDialog();
                        }

                        @Override
                        public void onComplete() {
                            hideDialog();
                        }
                    });
        } else { // 搜索SD卡录像文件
            // Same flow as the cloud branch, but searches the device's SD card and uses the
            // card-specific empty message.
            Observable.create(new ObservableOnSubscribe<List<EZDeviceRecordFile>>() {
                @Override
                public void subscribe(ObservableEmitter<List<EZDeviceRecordFile>> emitter) throws Exception {
                    try {
                        List<EZDeviceRecordFile> list = mEzSDK.searchRecordFileFromDevice(mDeviceSerial, mChannelNo, startCalendarTime, endCalendarTime);
                        if (null == list) {
                            emitter.onError(new Throwable(getString(R.string.ez_play_no_card_record)));
                        } else {
                            emitter.onNext(list);
                            emitter.onComplete();
                        }
                    } catch (BaseException e) {
                        emitter.onError(new Throwable(getString(R.string.ez_play_search_failed)));
                        e.printStackTrace();
                    }
                }
            }).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<List<EZDeviceRecordFile>>() {

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(List<EZDeviceRecordFile> list) {
                    // Replaces the list contents with this search's results.
                    mAdapter.clear();
                    mAdapter.addAll(list);
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    showToast(e.getMessage());
                    hideDialog();
                }

                @Override
                public void onComplete() {
                    hideDialog();
                }
            });
        }

    }
}
