package com.welnonor.secom.contact;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welnonor.secom.MainActivity;
import com.welnonor.secom.R;
import com.welnonor.secom.entity.ThingsChange;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseActivity;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.service.entity.Message;
import com.welnonor.secom.frame.service.entity.things.Things;
import com.welnonor.secom.frame.service.utils.SPUtils;
import com.welnonor.secom.utils.DpiUtils;
import com.lyx.frame.adapter.recycler.CommonAdapter;
import com.lyx.frame.adapter.recycler.MultiAdapter;
import com.lyx.frame.adapter.recycler.ViewHolder;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactFragment extends BaseFragment {
    private static final int TYPE_USER = 0;
    private static final int TYPE_GROUP = 1;

    private int mCurrentType;

    @Id(id = R.id.view_contact_statue_bar) private View mStatueView;
    @Id(id = R.id.root_device_layout) private ConstraintLayout mConstraintLayout;
    @Id(id = R.id.rg_contact) private RadioGroup mRadioGroup;
    @Id(id = R.id.rv_contact) private RecyclerView mRecyclerView;
    private CommonAdapter<Things> mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    private void init() {
        mStatueView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, DpiUtils.getStatusBarHeight(getBase())));
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(mConstraintLayout);
        constraintSet.addToVerticalChain(R.id.view_contact_statue_bar, ConstraintSet.PARENT_ID, R.id.rg_contact);
        constraintSet.applyTo(mConstraintLayout);

        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_contact_user) {
                    mCurrentType = TYPE_USER;
                    loadThingsList();
                } else if (checkedId == R.id.rb_contact_group) {
                    mCurrentType = TYPE_GROUP;
                    loadThingsList();
                }
            }
        });

        mAdapter = new CommonAdapter<Things>(getBase(), new ArrayList(), R.layout.item_contact_list) {
            @Override
            protected void convert(ViewHolder holder, Things things, int position) {
                String name = things.getName();
                holder.setText(R.id.tv_item_contact_name, TextUtils.isEmpty(name) ? things.getTid() : name);
                ImageView imageView = (ImageView)holder.getView(R.id.iv_item_contact_avatar);
                TextView stateView = (TextView) holder.getView(R.id.tv_item_contact_state);
                if (things.isOnline()) {
                    imageView.setImageResource(R.mipmap.ic_personal_default_photo);
                    stateView.setTextColor(getResources().getColor(R.color.theme_color));
                    stateView.setText(getString(R.string.contact_list_online));
                } else {
                    imageView.setImageResource(R.mipmap.ic_personal_default_photo_gray);
                    stateView.setTextColor(getResources().getColor(R.color.gray_80));
                    stateView.setText(getString(R.string.contact_list_offline));
                }
                TextView tipView = (TextView) holder.getView(R.id.tv_item_contact_tip);
                int unreadCount = SPUtils.getIntPref(getBase(), things.getTid() + "unreadMessageCount");
                if (unreadCount > 0) {
                    tipView.setVisibility(View.VISIBLE);
                    tipView.setText(unreadCount + "");
                } else {
                    tipView.setVisibility(View.INVISIBLE);
                }
            }
        };
        mRecyclerView.setAdapter(mAdapter);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getBase(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable( R.drawable.divider_contact_list));
        mRecyclerView.addItemDecoration(itemDecoration);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getBase()));
        mAdapter.setOnItemClickListener(new MultiAdapter.OnItemClickListener<Things>() {
            @Override
            public void onItemClick(ViewHolder holder, Things things, int position) {
                SPUtils.saveIntPref(getBase(), things.getTid() + "unreadMessageCount", 0);
                Intent intent = new Intent(getActivity(), BaseActivity.class);
                intent.putExtra("Tid", things.getTid());
                intent.putExtra("fragment_name", ChatFragment.class.getName());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        loadThingsList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void loadThingsList() {
        mAdapter.clear();
        if (mCurrentType == TYPE_USER) {
            mAdapter.addAll(ThingsAgent.getInstance().getThingsManager().getThingsList("user"));
        } else if (mCurrentType == TYPE_GROUP) {
            mAdapter.addAll(ThingsAgent.getInstance().getThingsManager().getThingsList("group"));
        }
    }

    @Override
    protected boolean registerIssueMessage() {
        return true;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMain(ThingsChange thingsChange) {
        if (null != thingsChange) {
            for (int i = 0; i < mAdapter.getItemCount(); i++) {
                String tid = mAdapter.getItem(i).getTid();
                if (tid.equals(thingsChange.getTid())) {
                    // 1: updated, 2: removed
                    if (thingsChange.getType() == 1) {
                        Things things = ThingsAgent.getInstance().getThingsManager().getThings(tid);
                        mAdapter.changed(things, i);
                    } else if (thingsChange.getType() == 2) {
                        mAdapter.remove(i);
                    }
                }
            }
        }
    }

    @Override
    protected boolean issueMessage(Message message) {
        ((MainActivity)getBase()).receiveMessage(message);
        final String to = message.getTo();
        getBase().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mAdapter.getItemCount(); i++) {
                    final String tid = mAdapter.getItem(i).getTid();
                    if (tid.equals(to)) {
                        Things things = ThingsAgent.getInstance().getThingsManager().getThings(tid);
                        mAdapter.changed(things, i);
                    }
                }
            }
        });
        return false;
    }
}
