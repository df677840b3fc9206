/*
 * Lists recordings for one device channel, either local card or cloud recordings depending on the
 * type argument. The user picks a time range in HMFilterPanel, and LCUtils is queried with the
 * token, device id and channel. Its listener then fills the adapter with RecordInfo rows showing
 * start and end times. Tapping a row switches to LCVideoPlayFragment with that record, the token
 * and the device id. The inflated view is kept behind a SoftReference so a return from the back
 * stack reuses it and does not run init again.
 */
package com.welnonor.secom.lc;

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
import com.welnonor.secom.lc.entity.RecordInfo;
import com.welnonor.secom.utils.TimeUtils;
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.adapter.abs.ViewHolder;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class LCVideoListFragment extends BaseFragment {
    /**
     * Argument keys: PARAM0 holds the type, PARAM1 the token, PARAM2 the device id and PARAM3 the
     * channel index.
     */
    public static final String PARAM0 = "param0";
    public static final String PARAM1 = "param1";
    public static final String PARAM2 = "param2";
    public static final String PARAM3 = "param3";

    public static final int LOCAL_VIDEO = 0x01;//本地录像
    public static final int CLOUD_VIDEO = 0x02;//云录像

    @Id(id = R.id.tb_lc_video)
    private BaseToolBar mToolbar;
    @Id(id = R.id.view_lc_record_empty)
    private View mEmptyView;
    @Id(id = R.id.lv_lc_video)
    private ListView mListView;

    private int mType;
    private String mToken;
    private String mDeviceId;
    private int mChannelIndex;
    private View mRootView;
    private SoftReference<View> mRoot;

    private CommonAdapter<RecordInfo> mAdapter;

    public LCVideoListFragment() {
        // Required empty public constructor
    }

    public static LCVideoListFragment newInstance(int type, String token, String deviceId, int channelIndex) {
        LCVideoListFragment fragment = new LCVideoListFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM0, type);
        args.putString(PARAM1, token);
        args.putString(PARAM2, deviceId);
        args.putInt(PARAM3, channelIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mType = getArguments().getInt(PARAM0);
            mToken = getArguments().getString(PARAM1);
            mDeviceId = getArguments().getString(PARAM2);
            mChannelIndex = getArguments().getInt(PARAM3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached view is reused while the soft reference still holds it; otherwise a new one
        // is inflated.
        if (null == mRoot || null == mRoot.get()) {
            mRootView = inflater.inflate(R.layout.fragment_lc_video_list, container, false);
        } else {
            mRootView = mRoot.get();
        }
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mRoot is null only on the first pass, so listeners, adapter and the first filter panel
        // are set up once; the title and search button are set again each time.
        if (null == mRoot) {
            mRoot = new SoftReference<>(mRootView);
            init();
        }
        if (CLOUD_VIDEO == mType) {
            setTitle(getString(R.string.lc_video_cloud_record));
        } else {
            setTitle(getString(R.string.lc_video_card_record));
        }
        setRightText(getString(R.string.lc_video_search));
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
        // The adapter has just been built with an empty list, so the count is 0 here and the
        // filter panel always opens on first setup.
        if (0 == mAdapter.getCount()) {
            showFilterPanel();
        }

    }

    private void showFilterPanel() {
        new HMFilterPanel(getBase()).setOnResultListener(new HMFilterPanel.OnResultListener() {
            @Override
            public void onResult(String start, String end, String month) {
                // The month value is only logged; the query uses only start and end.
                mLog.e(start + " - " + end + " - " + month + getString(R.string.lc_video_search_month));
                // Earlier results are cleared before loading, so each search replaces the list
                // instead of adding to it.
                mAdapter.clear();
                loadList(start, end);
            }
        }).show(mRootView);
    }

    private void setOnListener() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item at the tapped position is passed along with the token and device id;
                // the true flag is passed to switchFragment.
                getBase().switchFragment(LCVideoPlayFragment.newInstance(mAdapter.getItem(position), mToken, mDeviceId), true);
            }
        });
    }

    private void setAdapter() {
        mAdapter = new CommonAdapter<RecordInfo>(getBase(), new ArrayList<RecordInfo>(), R.layout.item_lc_video_list) {
            @Override
            protected void convert(ViewHolder holder, RecordInfo item, int position) {
                holder.setText(R.id.tv_item_lc_video_title, TimeUtils.longToDatetime(item.getStartTime()) + " - " + TimeUtils.longToDatetime(item.getEndTime()));
            }
        };
        // The empty view is shown by the ListView whenever the adapter has no rows.
        mListView.setEmptyView(mEmptyView);
        mListView.setAdapter(mAdapter);
    }

    private void loadList(String start, String end) {
        showDialog();
        // 加载视频列表
        if (LOCAL_VIDEO == mType) {
            LCUtils.getInstance().initToken(mToken).setOnLocalRecordListener(new LCUtils.OnLocalRecordListener() {
                @Override
                public void onResult(List<RecordInfo> list) {
                    // Results are appended to the cleared adapter, and the dialog opened by
                    // showDialog is hidden only here, when a result arrives.
                    mAdapter.addAll(list);
                    hideDialog();
                }
            }).queryRecordList(mChannelIndex, mDeviceId, start, end, 1, 28);
        } else {
            LCUtils.getInstance().initToken(mToken).setOnCloudRecordListener(new LCUtils.OnCloudRecordListener() {
                @Override
                public void onResult(List<RecordInfo> list) {
                    mAdapter.addAll(list);
                    hideDialog();
                }
            }).queryCloudRecordList(mChannelIndex, mDeviceId, start, end, 1, 28);
        }

    }

}
