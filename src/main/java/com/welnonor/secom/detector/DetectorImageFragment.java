/*
 * Shows a set of detector image nodes passed in a nested Bundle as a horizontal thumbnail strip
 * and a full-size pager kept in step. Tapping a thumbnail moves the pager, and each page change
 * updates a position/total counter. onCreate unpacks the tid, alarm timestamp and node list; init
 * parses the timestamp and sets the title and counter; setAdapter builds both adapters; onStart
 * fills the strip. Each thumbnail is labelled with its offset in seconds from the alarm time and
 * highlighted when it is within one second of it.
 */
package com.welnonor.secom.detector;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnonor.detector.entity.Node;
import com.welnonor.secom.R;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.welnonor.secom.utils.DpiUtils;
import com.lyx.frame.adapter.recycler.CommonAdapter;
import com.lyx.frame.adapter.recycler.MultiAdapter;
import com.lyx.frame.adapter.recycler.ViewHolder;
import com.lyx.frame.widget.picture.DialogViewPage;
import com.lyx.frame.widget.picture.PictureView;

import java.io.File;
import java.util.ArrayList;

public class DetectorImageFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    /**
     * Argument key under which newInstance stores the caller's bundle; TID, ALARM_TIME and LIST
     * are keys inside that inner bundle.
     */
    public static final String PARAM = "Bundle";

    public static final String TID = "tid";
    private String mTid;

    /**
     * The timestamp arrives as a string and is parsed in init into mAlarmTime, in the same
     * millisecond units as the node timestamps.
     */
    public static final String ALARM_TIME = "timestamp";
    private String mAlarmTimestamp;
    private long mAlarmTime;

    public static final String LIST = "list";
    private ArrayList<Node> mNodeList;

    public static DetectorImageFragment newInstance(Bundle bundle) {
        DetectorImageFragment fragment = new DetectorImageFragment();
        Bundle args = new Bundle();
        args.putParcelable(PARAM, bundle);
        fragment.setArguments(args);
        return fragment;
    }

    @Id(id = R.id.tb_detector_image)
    private BaseToolBar mToolbar;
    @Id(id = R.id.tv_detector_image_title)
    private TextView mTitleTV;
    @Id(id = R.id.tv_detector_image_tip)
    private TextView mTipTV;
    @Id(id = R.id.pv_detector_image)
    private DialogViewPage mViewPage;
    @Id(id = R.id.rv_detector_image_list)
    private RecyclerView mRecyclerView;

    private ImageAdapter mImageAdapter;
    private CommonAdapter<Node> mAdapter;
    private Bundle mBundle;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mBundle = getArguments().getParcelable(PARAM);
            if (mBundle != null) {
                mTid = mBundle.getString(TID);
                mAlarmTimestamp = mBundle.getString(ALARM_TIME);
                // The cast expects the caller to have stored an ArrayList of Node under LIST; any
                // other serializable type fails here with ClassCastException.
                mNodeList = (ArrayList<Node>) mBundle.getSerializable(LIST);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detector_image, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.detector_image_title));
        init();
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }

    /**
     * 初始化
     */
    private void init() {
        if (mTid != null) {
            mTitleTV.setText(mTid);
        }
        if (mAlarmTimestamp != null) {
            // A missing timestamp leaves mAlarmTime at 0; a non-numeric one throws
            // NumberFormatException.
            mAlarmTime = Long.parseLong(mAlarmTimestamp);
        }
        if (mNodeList != null) {
            // The counter starts at 1 because the pager opens on the first node.
            mTipTV.setText("1/" + mNodeList.size());
        }

        setAdapter();
    }

    /**
     * 设置适配器
     */
    private void setAdapter() {
        mAdapter = new CommonAdapter<Node>(getBase(), new ArrayList<Node>(), R.layout.item_detector_image) {
            @Override
            protected void convert(ViewHolder holder, Node item, int position) {
                holder.setText(R.id.tv_item_detector_image_position, (position + 1) + "");
                ImageView imageView = holder.getView(R.id.iv_item_detector_image);
                imageView.setImageURI(Uri.fromFile(new File(item.getPath())));
                TextView timeTV = holder.getView(R.id.tv_item_detector_image_time);
                // Offset is node base plus node timestamp minus the alarm time, in ms. For
                // example, base 1000, timestamp 500 and alarm 1000 give 500 ms, so "0.5s" on a red
                // background. An offset of exactly 0 is not highlighted, because the test needs a
                // nonzero absolute value below 1.
                double time = item.getBaseTimestamp() + item.getTimestamp() - mAlarmTime;
                double v = time / 1000;
                timeTV.setText(v + "s");
                if (Math.abs(v) > 0 && Math.abs(v) < 1) {
                    holder.getConvertView().setBackgroundColor(getResources().getColor(R.color.sample_red));
                    timeTV.setTextColor(Color.WHITE);
                } else {
                    holder.getConvertView().setBackgroundColor(getResources().getColor(R.color.white));
                    timeTV.setTextColor(Color.DKGRAY);
                }
            }
        };
        mRecyclerView.setAdapter(mAdapter);
        // A one-span horizontal staggered grid lays the thumbnails out as a single scrolling row.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter.setOnItemClickListener(new MultiAdapter.OnItemClickListener<Node>() {
            @Override
            public void onItemClick(ViewHolder holder, Node item, int position) {
                // A thumbnail tap only moves the pager; onPageSelected then updates the counter.
                mViewPage.setCurrentItem(position);
            }
        });
        mViewPage.addOnPageChangeListener(this);
        mImageAdapter = new ImageAdapter();
        mViewPage.setAdapter(mImageAdapter);

        // The strip height is one eighth of the value DpiUtils.getHeight returns.
        mRecyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DpiUtils.getHeight() / 8));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The strip is cleared before refilling, so coming back to the fragment does not duplicate
        // the nodes.
        if (mNodeList != null) {
            mAdapter.clear();
            mAdapter.addAll(mNodeList);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        mTipTV.setText((position + 1) + "/" + mNodeList.size());
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * 图片轮播适配器
     */
    private class ImageAdapter extends PagerAdapter {


        @Override
        public int getCount() {
            // With no node list the pager shows no pages.
            return mNodeList == null ? 0 : mNodeList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // A new page view is inflated on each call and shows the node's image file;
            // destroyItem removes it from the container again.
            View view = LayoutInflater.from(getBase()).inflate(R.layout.layout_picture_dialog_show, mViewPage, false);
            PictureView imageView = view.findViewById(R.id.pv_picture_dialog);
            imageView.setImageURI(Uri.fromFile(new File(mNodeList.get(position).getPath())));
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity check
            // matches them.
            return view == object;
        }
    }
}
