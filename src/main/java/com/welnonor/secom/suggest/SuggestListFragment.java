/*
 * Lists the current user's feedback items, fetched from the server with the login cookie as the
 * token. onActivityCreated builds the adapter first and then loads, because load's success
 * callback fills mAdapter. onRestart loads again, so changes made on the detail screen show up.
 * Tapping a row opens SuggestDetailFragment for that item. A dialog covers each request, and a
 * failure keeps the current rows and shows a toast.
 */
package com.welnonor.secom.suggest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnonor.secom.R;
import com.welnonor.secom.entity.suggest.Suggest;
import com.welnonor.secom.entity.suggest.SuggestProvider;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.network.HttpsApiRequest;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.welnonor.secom.utils.TimeUtils;
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.adapter.abs.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的反馈：列出已登录"JY"云用户的意见反馈，点击打开详情
 */
public class SuggestListFragment extends BaseFragment {
    private static final String TAG = "SuggestListFragment";

    @Id(id = R.id.tb_suggest_list) private BaseToolBar mToolbar;
    @Id(id = R.id.lv_suggest_list) private ListView mListView;
    @Id(id = R.id.tv_suggest_list_empty) private TextView mEmptyTV;

    /**
     * Created in setAdapter; load needs it to exist before any request finishes.
     */
    private CommonAdapter<Suggest> mAdapter;

    public static SuggestListFragment newInstance() {
        SuggestListFragment fragment = new SuggestListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_suggest_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.suggest_list_title));
        setAdapter();
        load();
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // 详情页中回复、关闭、评价后回到列表，重新获取
        load();
    }

    private void setAdapter() {
        mAdapter = new CommonAdapter<Suggest>(getBase(), new ArrayList<Suggest>(), R.layout.item_suggest_list) {
            @Override
            protected void convert(ViewHolder holder, Suggest suggest, int position) {
                holder.setText(R.id.tv_item_suggest_list_type, SuggestProvider.getTypeName(getBase(), suggest.getType()));
                holder.setText(R.id.tv_item_suggest_list_title, suggest.getTitle());
                holder.setText(R.id.tv_item_suggest_list_time, TimeUtils.showTime(TimeUtils.UTCToLocal(suggest.getTime())));
                TextView statusTV = (TextView) holder.getView(R.id.tv_item_suggest_list_status);
                // Closed items show the detail screen's "closed" text in gray; open ones show the
                // list's "open" text in green.
                if (suggest.isClosed()) {
                    statusTV.setText(getString(R.string.suggest_detail_status_close));
                    statusTV.setTextColor(getResources().getColor(R.color.gray_a8));
                } else {
                    statusTV.setText(getString(R.string.suggest_list_status_open));
                    statusTV.setTextColor(getResources().getColor(R.color.deep_green));
                }
            }
        };
        // With no items, the list is hidden and mEmptyTV is shown instead, including after a
        // failed first load or a null result.
        mListView.setEmptyView(mEmptyTV);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header views are added, so position is also the adapter index.
                getBase().switchFragment(SuggestDetailFragment.newInstance(mAdapter.getItem(position)), true);
            }
        });
    }

    private void load() {
        // The cookie from getJYCookie is sent as the token query parameter.
        String url = "https://service.example:8443" + "/suggest/list?" + "token=" + getJYCookie();
        new HttpsApiRequest<List<Suggest>>(url) {
            @Override
            public void onStart() {
                super.onStart();
                // The dialog shown here is hidden in onFinish.
                showDialog();
            }

            @Override
            public void onSuccess(List<Suggest> list) {
                super.onSuccess(list);
                // Clearing first makes each reload replace the rows instead of appending to them.
                mAdapter.clear();
                if (list != null) {
                    mAdapter.addAll(list);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorInfo) {
                super.onFailure(errorCode, errorInfo);
                // The adapter is not cleared on failure, so rows from an earlier load stay
                // visible.
                showToast(getString(R.string.suggest_list_failed));
            }

            @Override
            public void onFinish() {
                super.onFinish();
                hideDialog();
            }
        }.get();
    }
}
