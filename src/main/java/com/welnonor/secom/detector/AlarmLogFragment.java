/*
 * Shows a searchable, page-by-page list of alarm messages fetched from the server and opens
 * recorded playback for a tapped entry. Once the service binder exists, loadAlarmRecord requests
 * up to 100 alarms at a time, paging backward from the mid of the last listed item. Each usable
 * message either goes straight into the adapter through mHandler when it has hard linkage, or goes
 * through checkMessageIsLinkage, which queries linkage rules and adds the message with a built
 * Linkage. checkMessageCount counts the rule queries still pending, so the list is sorted once
 * after the last one finishes. Search clears the list and paging state, then reloads from the
 * first page.
 */
package com.welnonor.secom.detector;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnonor.secom.R;
import com.welnonor.secom.entity.detector.AlarmRecord;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.service.entity.Message;
import com.welnonor.secom.frame.service.entity.linkage.LinkageRule;
import com.welnonor.secom.frame.service.entity.linkage.LinkageRuleResult;
import com.welnonor.secom.frame.service.entity.message.Linkage;
import com.welnonor.secom.frame.service.entity.things.Things;
import com.welnonor.secom.frame.service.request.Request;
import com.welnonor.secom.frame.usage.UsageManager;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.welnonor.secom.utils.FileUtils;
import com.google.gson.Gson;
import com.lyx.frame.adapter.recycler.CommonAdapter;
import com.lyx.frame.adapter.recycler.MultiAdapter;
import com.lyx.frame.adapter.recycler.ViewHolder;
import com.lyx.frame.refresh.FooterLayout;
import com.lyx.frame.refresh.FooterPresenter;
import com.lyx.frame.refresh.RefreshLayout;
import com.lyx.frame.utils.TimeUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AlarmLogFragment extends BaseFragment implements View.OnClickListener, FooterPresenter {

    /**
     * What-code for mHandler messages whose obj is a Message to append to the adapter.
     */
    private static final int RECORD = 0x101;
    private CommonAdapter<Message> mAdapter;

    @Id(id = R.id.rfl_alarm_log)
    private RefreshLayout mRefreshLayout;
    @Id(id = R.id.tb_alarm_log)
    private BaseToolBar mToolbar;
    @Id(id = R.id.rv_alarm_log)
    private RecyclerView mRecyclerView;
    @Id(id = R.id.et_alarm_log_search)
    private EditText mEditText;
    @Id(id = R.id.iv_alarm_log_search, onClick = true)
    private ImageView mSearchIV;
    @Id(id = R.id.refresh_footer_layout)
    private FooterLayout mFooterLayout;
    @Id(id = R.id.refresh_footer_arrows)
    private ImageView mLoadMoreIV;
    @Id(id = R.id.refresh_footer_progress_bar)
    private ProgressBar mLoadMoreProgressBar;
    @Id(id = R.id.refresh_footer_text)
    private TextView mLoadMoreTV;

    /**
     * Null or empty means no filter; otherwise the text is appended unchanged as the key query
     * parameter.
     */
    private String mSearchKey;
    /**
     * Set when a page comes back empty or a request fails; load-more then only shows a toast until
     * search() resets it.
     */
    private boolean mAllLoaded;
    /**
     * Rule queries started but not yet finished; when it drops back to zero the adapter's data is
     * sorted.
     */
    private int checkMessageCount;

    @Override
    public ImageView getFooterArrows() {
        return mLoadMoreIV;
    }

    @Override
    public ProgressBar getFooterProgressBar() {
        return mLoadMoreProgressBar;
    }

    @Override
    public TextView getFooterTipTextView() {
        return mLoadMoreTV;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alarm_log, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.detector_alarm_log_title));
        init();
        UsageManager.getInstance().pageUsage(103);
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }

    /**
     * Loads the first page when the service binds after init; init itself loads only if the binder
     * already exists.
     */
    @Override
    protected void onServiceBinder() {
        super.onServiceBinder();
        loadAlarmRecord();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 初始化
     */
    private void init() {
        mAllLoaded = false;
        setAdapter();
        if (getServiceBinder() != null) {
            loadAlarmRecord();
        }
    }

    /**
     * Built with the looper of the thread that constructs the fragment, so hard-linkage messages
     * are appended there in the order they were sent.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == RECORD) {
                Message obj = (Message) msg.obj;
                mAdapter.add(obj);
            }
        }
    };

    /**
     * 设置适配器
     */
    private void setAdapter() {
        mAdapter = new CommonAdapter<Message>(getBase(), new ArrayList<>(), R.layout.item_alarm_log) {
            @Override
            protected void convert(ViewHolder holder, Message item, int position) {
                // Newlines become two spaces so the content stays on one line; the sender shows
                // fromName, falling back to the raw from id.
                holder.setText(R.id.tv_item_alarm_log_content, item.getContent().replace("\n", "  "));
                holder.setText(R.id.tv_item_alarm_log_tid, TextUtils.isEmpty(item.getFromName()) ? item.getFrom() : item.getFromName());
                String time = item.getTime();
                if (!TextUtils.isEmpty(time)) {
                    // Drops every "T" and "Z" from the time text, so a date and time joined by T
                    // end up with no separator between them. An empty time leaves the view's
                    // previous text.
                    holder.setText(R.id.tv_item_alarm_log_time, time.replace("Z", "").replace("T", ""));
                }
                TextView titleTV = (TextView) holder.getView(R.id.tv_item_alarm_log_title);
                titleTV.setText(AlarmLogFragment.this.getString(R.string.alarm_log_linkage_tip));
                Linkage linkage = item.getLinkage();
                // The channel-count suffix appears only with two or more extras; for example, 3
                // extras give " （3" plus the multi-channel label and "）".
                if (linkage != null && linkage.getExtras() != null && linkage.getExtras().size() > 1) {
                    titleTV.append(" （" + linkage.getExtras().size() + AlarmLogFragment.this.getString(R.string.alarm_log_list_multi_channel) + "）");
                }

            }
        };
        mRecyclerView.setAdapter(mAdapter);
        DividerItemDecoration divider = new DividerItemDecoration(getBase(), LinearLayoutManager.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.alarm_log_divider));
        mRecyclerView.addItemDecoration(divider);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getBase()));
        mAdapter.setOnItemClickListener(new MultiAdapter.OnItemClickListener<Message>() {
            @Override
            public void onItemClick(ViewHolder holder, Message item, int position) {
                playBack(item);
            }
        });
        mFooterLayout.setPresenter(this);
        mRefreshLayout.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
            @Override
            public void onLoadMore() {
                // Load-more is the only paging trigger; once mAllLoaded is true no request is
                // sent.
                if (!mAllLoaded) {
                    loadAlarmRecord();
                } else {
                    showToast(getString(R.string.alarm_log_not_more));
                    // Completing here clears the footer's loading state, since no request will
                    // call onLoadMoreComplete.
                    mRefreshLayout.onLoadMoreComplete();
                }
            }

            // Pull-to-refresh does nothing; a fresh list comes only from search().
            @Override
            public void onRefresh() {

            }
        });
    }

    /**
     * 查找
     */
    private void search() {
        mSearchKey = mEditText.getText().toString().trim();
        mAllLoaded = false;
        // Clearing before loading makes getItemCount 0, so loadAlarmRecord builds the first-page
        // URL without a mid.
        mAdapter.clear();
        loadAlarmRecord();
    }

    private void loadAlarmRecord() {
        int count = mAdapter.getItemCount();
        String URL = "/message/last-alarm?limit=100";
        // Paging cursor: with items present, the request asks for 100 alarms before the mid of the
        // last item. For example, a last item with mid M gives
        // "/message/last-alarm?limit=100&dir=before&mid=M".
        if (count > 0) {
            URL = "/message/last-alarm?limit=100&dir=before&mid=" + mAdapter.getItem(count - 1).getMid();
        }
        if (!TextUtils.isEmpty(mSearchKey)) {
            URL = URL + "&key=" + mSearchKey;
        }
        new Request<AlarmRecord>(URL) {
            @Override
            public void onStart() {
                super.onStart();
                showDialog();
            }

            @Override
            public void onCallback(int status, byte[] data, byte[] error) {
                super.onCallback(status, data, error);
                if (status == 200) {
                    String body = null;
                    try {
                        body = new String(data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // A body that is empty or failed to decode ends the callback without changing
                    // mAllLoaded, so a later load-more retries the same page.
                    if (TextUtils.isEmpty(body)) {
                        return;
                    }
                    AlarmRecord alarmRecord = new Gson().fromJson(body, AlarmRecord.class);
                    if (alarmRecord != null) {
                        List<Message> result = alarmRecord.getResult();
                        if (result != null && result.size() > 0) {
                            for (Message message : result) {
                                // Messages from this sender id are never listed.
                                if (message.getFrom() != null && message.getFrom().equals("PRIV-ALL-00-001")) {
                                    continue;
                                }
                                // Only messages whose transform returns true are kept.
                                if (message.transform(getBase())) {

                                    // Hard-linkage messages are appended at once. All others
                                    // appear only if their rule query returns a non-empty result,
                                    // so messages with no uid/cid or no rules are not listed.
                                    if (message.isHardLinkage()) {
                                        android.os.Message msg = mHandler.obtainMessage();
                                        msg.obj = message;
                                        msg.what = RECORD;
                                        mHandler.sendMessage(msg);
                                    } else {
                                        checkMessageIsLinkage(message);
                                    }

                                }
                            }
                        } else {
                            // An empty result page means there is nothing older to load.
                            mAllLoaded = true;
                        }
                    }
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                hideDialog();
                // onFinish closes both the dialog and the footer's loading state for every
                // completed request.
                mRefreshLayout.onLoadMoreComplete();
            }

            @Override
            public void onFailure(int errorCode, String strMsg) {
                super.onFailure(errorCode, strMsg);
                hideDialog();
                mRefreshLayout.onLoadMoreComplete();
                // A failed request also ends paging, so load-more shows the "no more" toast until
                // a new search.
                mAllLoaded = true;
            }
        }.send();
    }

    /**
     * 判断当前消息是否联动
     *
     * @param message 告警消息
     */
    private void checkMessageIsLinkage(Message message) {
        if (message == null) {
            return;
        }
        // Both uid and cid are needed to build the rule query; without either the message is
        // dropped.
        if (TextUtils.isEmpty(message.getUid()) || TextUtils.isEmpty(message.getCid())) {
            return;
        }
        new Request<LinkageRuleResult>("/als/config/query?clientid=" + message.getUid() + "&cid=" + message.getCid()) {
            @Override
            public void onStart() {
                super.onStart();
                // Counted when the request starts, so overlapping queries from one page keep the
                // count above zero until all finish.
                checkMessageCount += 1;
            }

            @Override
            public void onFinish() {
                super.onFinish();
                checkMessageCount -= 1;
                // Async rule answers arrive in any order and are mixed with handler-added
                // messages, so the whole list is re-sorted with Message's own ordering once
                // nothing is pending.
                if (checkMessageCount == 0) {
                    mLog.w("===自动数据排序===");
                    // 数据自动排序
                    if (!isAdded() || getContext() == null) {
                        return;
                    }
                    List<Message> messages = mAdapter.getDataSource();
                    if (messages != null && messages.size() > 1) {
                        Collections.sort(messages);
                        mAdapter.notifyDataSetChanged();
                    }

                }
            }

            @Override
            public void onSuccess(LinkageRuleResult result) {
                super.onSuccess(result);
                if (result == null || result.getResult() == null) {
                    return;
                }
                Map<String, List<LinkageRule>> resultMap = result.getResult();
                if (resultMap != null && resultMap.size() > 0) {
                    ArrayList<Linkage> linkages = new ArrayList<>();
                    String eid = message.getEid();
                    long aLong = 0;
                    try {
                        // If the alarm time cannot be parsed, aLong stays 0 and every built
                        // linkage gets T_alarm "0".
                        aLong = TimeUtils.datetimeToLong(message.getAlarmTime());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Rules from every key of the result map are flattened into one list of
                    // per-channel linkages.
                    for (String key : resultMap.keySet()) {
                        List<LinkageRule> linkageRules = resultMap.get(key);
                        if (linkageRules != null && linkageRules.size() > 0) {
                            for (LinkageRule rule : linkageRules) {
                                if (rule != null) {
                                    Linkage linkage = new Linkage();
                                    linkage.setTid(rule.getVideotid());
                                    linkage.setChannelName(rule.getChannelname());
                                    linkage.setCh(rule.getChannel());
                                    linkage.setEid(eid);
                                    // Playback window: start is beforesec minus delay, and
                                    // duration is beforesec plus aftersec. For example, beforesec
                                    // 10, delay 2 and aftersec 20 give start 8 and duration 30.
                                    linkage.setStart(rule.getBeforesec() - rule.getDelay());
                                    linkage.setDuration(rule.getBeforesec() + rule.getAftersec());
                                    linkage.setT_alarm(String.valueOf(aLong));
                                    // The video device is looked up by the rule's tid to fill the
                                    // live stream and device name; an unknown device leaves both
                                    // unset.
                                    Things things = ThingsAgent.getInstance().getThingsManager().getThings(linkage.getTid());
                                    if (things != null) {
                                        linkage.setStream_real(things.getRealStreamByChannel(linkage.getCh()));
                                        linkage.setDeviceName(things.getName());
                                    }
                                    linkages.add(linkage);
                                }
                            }
                        }
                    }
                    // A wrapper Linkage with no tid of its own holds the per-rule linkages as
                    // extras; playBack expands it into the extras list.
                    Linkage linkage = new Linkage();
                    linkage.setExtras(linkages);
                    message.setLinkage(linkage);
                    mAdapter.add(message);
                }
            }
        }.send();
    }

    /**
     * 查看告警录像回放
     */
    private void playBack(Message message) {
        mLog.v(message.toString());
        Linkage linkage = message.getLinkage();
        if (linkage == null) {
            return;
        }
        String tid = message.getFrom();
        String server;
        String ip;
        int port;
        // The boolean preference selects the intranet address; otherwise the outside address is
        // used.
        if (FileUtils.getBooleanPref("stream_protocol")) {
            ip = ThingsAgent.getInstance().getArguments().getIntranetIP();
            port = ThingsAgent.getInstance().getArguments().getIntranetPort();
        } else {
            ip = ThingsAgent.getInstance().getArguments().getOutIP();
            port = ThingsAgent.getInstance().getArguments().getOutPort();
        }
        server = "http://" + ip + ":" + port;
        linkage.setServer(server);
        // A linkage without a tid falls back to the message sender.
        if (TextUtils.isEmpty(linkage.getTid())) {
            linkage.setTid(tid);
        }

        ArrayList<Linkage> linkages = new ArrayList<>();
        if (linkage.getExtras() != null && linkage.getExtras().size() > 0) {
            // addAll copies references, so setting server and tid below also changes the extras
            // stored on the message's own linkage.
            linkages.addAll(linkage.getExtras());
            for (Linkage linkage1 : linkages) {
                linkage1.setServer(server);
                if (TextUtils.isEmpty(linkage1.getTid())) {
                    linkage1.setTid(tid);
                }
            }
        } else {
            // Without extras, the message's single linkage is played back by itself.
            linkages.add(linkage);
        }

        getBase().switchFragment(DetectorPlayBackFragment.newInstance(linkages), true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_alarm_log_search:
                search();
                break;
        }
    }
}
