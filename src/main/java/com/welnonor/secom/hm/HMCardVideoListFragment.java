/*
 * Lists the recordings on one device channel and opens the chosen one for playback. A filter panel
 * is shown when the list is empty after setup and whenever the toolbar's right text is tapped.
 * Each result from the panel clears the list and runs loadCloudRecord, which logs in and walks the
 * native file search on a new thread, collecting results into mFileInfoList. The adapter contents
 * are then replaced on the main thread. Tapping a row builds an HMCloudRecordInfo from the login
 * id, device, channel, serial and the row's file, and switches to HMCardVideoFragment.
 */
package com.welnonor.secom.hm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welnonor.secom.App;
import com.welnonor.secom.R;
import com.welnonor.secom.entity.hm.HMCloudRecordInfo;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.syrovan.api.HMDefines;
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.adapter.abs.ViewHolder;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class HMCardVideoListFragment extends BaseFragment {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    public static final String DEVICE_ID = "deviceId";
    public static final String CHANNEL = "channelIndex";
    public static final String DEVICE_SN = "mDeviceSn";

    @Id(id = R.id.tb_hm_cloud_record)
    private BaseToolBar mToolbar;
    @Id(id = R.id.lv_hm_cloud_record_list)
    private ListView mListView;
    @Id(id = R.id.view_hm_cloud_empty)
    private View mEmptyView;

    /**
     * Login id from the latest loginEx call, passed into each HMCloudRecordInfo so playback uses
     * the same session; it is 0 until a search has run.
     */
    private int mDevUserID;
    private int mDeviceId;
    private int mChannelIndex;
    private String mDeviceSn;
    private CommonAdapter<HMDefines.RemoteFileInfo> mAdapter;
    /**
     * Filled on the search thread and read on the main thread in onNext, which is emitted only
     * after the search loop has ended.
     */
    private List<HMDefines.RemoteFileInfo> mFileInfoList;

    public static HMCardVideoListFragment newInstance(int deviceId, int channelIndex, String deviceSn) {
        HMCardVideoListFragment f = new HMCardVideoListFragment();
        Bundle args = new Bundle();
        args.putInt(DEVICE_ID, deviceId);
        args.putInt(CHANNEL, channelIndex);
        args.putString(DEVICE_SN, deviceSn);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            this.mDeviceId = getArguments().getInt(DEVICE_ID);
            this.mChannelIndex = getArguments().getInt(CHANNEL);
            this.mDeviceSn = getArguments().getString(DEVICE_SN);
            this.mLog.i("mDeviceId = " + mDeviceId + "  mChannelIndex = " + mChannelIndex + "  mDeviceSn = " + mDeviceSn);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hm_card_video_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.init();
        this.setTitle(getString(R.string.hm_play_card_record));
        this.setRightText(getString(R.string.hm_play_search));
        this.setOnRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterPanel();
            }
        });
    }

    @Override
    public BaseToolBar getToolbar() {
        return this.mToolbar;
    }

    private void init() {
        this.setOnListener();
        this.setAdapter();
        // The adapter was just built over an empty list, so the filter panel opens as soon as the
        // screen is set up.
        if (this.mAdapter.getCount() == 0)
            this.showFilterPanel();
    }

    private void setOnListener() {
        this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                getBase().switchFragment(HMCardVideoFragment.newInstance(new
                        HMCloudRecordInfo(mDevUserID, mDeviceId, mChannelIndex, mDeviceSn,
                        mAdapter.getItem(i))), true);
            }
        });
    }

    private void setAdapter() {
        this.mAdapter = new CommonAdapter<HMDefines.RemoteFileInfo>(this.getBase(),
                new ArrayList<HMDefines.RemoteFileInfo>(),
                R.layout.item_hm_record_list) {
            @Override
            protected void convert(ViewHolder holder, HMDefines.RemoteFileInfo item, int position) {
                // Each row shows the file's start and stop times joined by a dash.
                holder.setText(R.id.tv_item_hm_record_list, item.startTime + " - " + item.stopTime);
            }
        };
        // The ListView shows mEmptyView whenever the adapter has no rows, including while a search
        // is running after a clear.
        this.mListView.setEmptyView(this.mEmptyView);
        this.mListView.setAdapter(this.mAdapter);
    }

    private void showFilterPanel() {
        // getView is null before the view exists or after it is destroyed, and the panel needs it
        // as its anchor, so nothing is shown then.
        if (getView() != null) {
            new HMFilterPanel(this.getBase()).setOnResultListener(new HMFilterPanel.OnResultListener() {
                @Override
                public void onResult(String startTime, String endTime, String month) {
                    mLog.e(startTime + " - " + endTime + " - " + month + getString(R.string.hm_play_month));
                    mAdapter.clear();
                    loadCloudRecord(startTime, endTime, month);
                }
            }).show(getView());
        }
    }

    private void loadCloudRecord(final String startTime, final String endTime, final String month) {
        this.showDialog();
        if (this.mFileInfoList == null)
            this.mFileInfoList = new ArrayList<>();
        this.mFileInfoList.clear();
        Observable.create(new ObservableOnSubscribe<HMDefines.RemoteFileInfo>() {
            @Override
            public void subscribe(ObservableEmitter<HMDefines.RemoteFileInfo> e) throws Exception {
                // Logs in again on every search; a result of -1 ends the stream with an error
                // before any search is opened.
                mDevUserID = App.getHMJniInterface()
                        .loginEx(mDeviceId, 7);
                if (-1 == mDevUserID) {
                    e.onError(new Throwable("loginEx fail"));
                    return;
                }
                HMDefines.RemoteFindFileParam param = new HMDefines.RemoteFindFileParam();
                param.channel = mChannelIndex;
                param.searchMode = 1;
                param.recordType = 7;
                param.startTime = startTime;
                param.stopTime = endTime;
                param.month = month;
                int handle = App.getHMJniInterface()
                        .OpenFindRemoteFile(mDevUserID, param);

                HMDefines.RemoteFileInfo fileInfo;
                if (-1 != handle) {
                    // Reads files until findRemoteNextFile returns null. The empty RemoteFileInfo
                    // emitted at that point only triggers the refresh, because onNext ignores its
                    // argument and uses mFileInfoList.
                    while (true) {
                        fileInfo = App.getHMJniInterface().findRemoteNextFile(handle);
                        if (null == fileInfo) {
                            e.onNext(new HMDefines.RemoteFileInfo());
                            e.onComplete();
                            break;
                        }
                        mLog.v("录像 fileInfo = " + fileInfo.fileName);
                        mFileInfoList.add(fileInfo);
                    }
                    // The search handle is closed after the loop ends and only when it was opened
                    // successfully.
                    App.getHMJniInterface().CloseFindRemoteFile(handle);
                } else {
                    e.onError(new Throwable("OpenFindRemoteFile fail"));
                }
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<HMDefines.RemoteFileInfo>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(HMDefines.RemoteFileInfo fileInfo) {
                        // Replaces the rows with the whole collected list in one step instead of
                        // adding items one by one.
                        mAdapter.clear();
                        mAdapter.addAll(mFileInfoList);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On a login or search failure, only the dialog is hidden, and the list
                        // stays empty because it was cleared before the search.
                        e.printStackTrace();
                        hideDialog();
                    }

                    @Override
                    public void onComplete() {
                        hideDialog();
                    }
                });
    }
}
