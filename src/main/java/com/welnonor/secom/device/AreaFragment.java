/*
 * Shows the areas of one host as a list, each row giving the area key with its name, a coloured
 * status text and the status time. The host id comes from the fragment arguments. On every resume,
 * and on every ThingsChange event for that host, the rows are rebuilt from the host's runtime area
 * map held by ThingsAgent. Tapping the refresh text sends a status request for the host and plays
 * a short shrink animation. The rows change only when the next resume or matching change event
 * reloads them.
 */
package com.welnonor.secom.device;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welnonor.sdk.ThingsSDK;
import com.welnonor.secom.R;
import com.welnonor.secom.entity.ThingsChange;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.service.entity.things.Runtime.Areas;
import com.welnonor.secom.frame.service.entity.things.Things;
import com.welnonor.secom.frame.usage.UsageManager;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.adapter.abs.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 防区
 */

public class AreaFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Bundle key under which newInstance stores the host id and onCreate reads it back.
     */
    public static final String PARAM = "param";

    @Id(id = R.id.tb_area_list)
    private BaseToolBar mToolbar;

    @Id(id = R.id.lv_area_list)
    private ListView mListView;

    /**
     * Declared with onClick and onTouch flags; this fragment's onClick and onTouch both handle
     * this view.
     */
    @Id(id = R.id.tv_area_refresh, onClick = true, onTouch = true)
    private TextView mRefreshTV;

    private CommonAdapter<Areas> mAdapter;

    // 主机 Id
    private String mTid;

    /**
     * Puts the host id in the fragment arguments, so the id is still there when the fragment is
     * recreated from its saved arguments.
     */
    public static AreaFragment newInstance(String tid) {
        AreaFragment fragment = new AreaFragment();
        Bundle args = new Bundle();
        args.putString(PARAM, tid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mTid stays null and loadAreas returns at once, so the list stays
        // empty.
        if (getArguments() != null) {
            mTid = getArguments().getString(PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_area, container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.area_title));
        init();
        UsageManager.getInstance().pageUsage(214);
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, not only on first creation, so the rows match the host's
        // current runtime map each time the page is shown.
        loadAreas();
    }

    private void init() {
        setAdapter();
    }

    private void setAdapter() {
        // The adapter starts with an empty list that loadAreas fills later. A row title joins the
        // area key and the name: key "3" and name "Hall" give "3 （Hall）", a missing key gives "
        // （Hall）", and both missing give an empty title.
        mAdapter = new CommonAdapter<Areas>(getBase(), new ArrayList<Areas>(), R.layout.item_area_list) {
            @Override
            public void convert(ViewHolder holder, Areas areas, int position) {
                StringBuilder title = new StringBuilder();
                if (!TextUtils.isEmpty(areas.getAreaNumber())) {
                    title.append(areas.getAreaNumber());
                }
                if (!TextUtils.isEmpty(areas.getName())) {
                    title.append(" （").append(areas.getName()).append("）");
                }
                holder.setText(R.id.tv_item_area_list_title, title.toString());

                TextView statusTV = holder.getView(R.id.tv_item_area_list_status);
                // A null status is shown as not available. A status string outside the seven cases
                // below falls to default and keeps whatever text and colour the view already had.
                if (areas.getStat() == null) {
                    statusTV.setTextColor(getResources().getColor(R.color.area_status_na));
                    statusTV.setText(getString(R.string.area_status_na));
                } else {
                    switch (areas.getStat()) {
                        case "open": {
                            // 防区状态 -> 开
                            statusTV.setTextColor(getResources().getColor(R.color.area_status_open));
                            statusTV.setText(getString(R.string.area_status_open));
                            break;
                        }
                        case "stay": {
                            // 防区状态 -> 在家
                            statusTV.setTextColor(getResources().getColor(R.color.area_status_stay));
                            statusTV.setText(getString(R.string.area_status_stay));
                            break;
                        }
                        case "away": {
                            // 防区状态 -> 离家
                            statusTV.setTextColor(getResources().getColor(R.color.area_status_away));
                            statusTV.setText(getString(R.string.area_status_away));
                            break;
                        }
                        case "stay delay": {
                            // 防区状态 -> 在家延时
                            statusTV.setTextColor(getResources().getColor(R.color.area_status_stay_delay));
                            statusTV.setText(getString(R.string.area_status_stay_delay));
                            break;
                        }
                        case "away delay": {
                            // 防区状态 -> 离家延时
                            statusTV.setTextColor(getResources().getColor(R.color.area_status_away_delay));
                            statusTV.setText(getString(R.string.area_status_away_delay));
                            break;
                        }
                        case "nr": {
                            // 防区状态 -> 未准备好
                            statusTV.setTextColor(getResources().getColor(R.color.area_status_un_ready));
                            statusTV.setText(getString(R.string.area_status_un_ready));
                            break;
                        }
                        case "na": {
                            // 防区状态 -> 不可用
                            statusTV.setTextColor(getResources().getColor(R.color.area_status_na));
                            statusTV.setText(getString(R.string.area_status_na));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // An empty t_stat clears the time view.
                if (!TextUtils.isEmpty(areas.getT_stat())) {
                    holder.setText(R.id.tv_item_area_list_time, areas.getT_stat());
                } else {
                    holder.setText(R.id.tv_item_area_list_time, "");
                }
            }
        };
        mListView.setAdapter(mAdapter);
    }

    /**
     * Each early return (no host id, host unknown to ThingsManager, no session or runtime, no area
     * map) leaves the current rows untouched.
     */
    private void loadAreas() {
        if (TextUtils.isEmpty(mTid)) {
            return;
        }

        Things things = ThingsAgent.getInstance().getThingsManager().getThings(mTid);
        if (things == null || things.getSession() == null || things.getSession().getRuntime() == null) {
            return;
        }

        Map<String, Areas> areasMap = things.getSession().getRuntime().getAreas();
        if (areasMap == null) {
            return;
        }
        List<Areas> areas = new ArrayList<>();
        // Writes each map key into its Areas object as the area number, because convert reads the
        // number from the object, not from the map.
        for (String key : areasMap.keySet()) {
            Areas area = areasMap.get(key);
            area.setAreaNumber(key);
            areas.add(area);
        }
        // Sorting uses the natural ordering of Areas; a list of zero or one entry needs no sort.
        if (areas.size() > 1) {
            Collections.sort(areas);
        }

        // Clearing before adding replaces the rows on each reload instead of appending to them.
        mAdapter.clear();
        mAdapter.addAll(areas);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_area_refresh: {
                // Sends the host id followed by a request for all statuses over the "im" channel.
                // The reply is not read here; the rows change only when loadAreas runs again.
                ThingsSDK.pushMessage(mTid + ",,cmd,get,status,all", "im");
                break;
            }
        }
    }

    @Override
    public void onEventMain(ThingsChange thingsChange) {
        super.onEventMain(thingsChange);
        // Events for other hosts are ignored.
        if (mTid.equals(thingsChange.getTid())) {
            loadAreas();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // On press the view scales to 90% and back to full size over 200 ms on both axes.
                ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(v, PropertyValuesHolder.ofFloat("scaleX", 1f, 0.9f, 1f), PropertyValuesHolder.ofFloat("scaleY", 1f, 0.9f, 1f));
                animator.setDuration(200).start();
            }
        }
        // Returning false leaves the event unconsumed, so the click still reaches onClick.
        return false;
    }
}
