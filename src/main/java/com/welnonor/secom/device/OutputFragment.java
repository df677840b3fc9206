/*
 * Lists the output points of one host and lets the user switch each one on or off by sending text
 * commands through ThingsSDK. The Things record for the host is fetched again on resume and on
 * each matching ThingsChange event. Its part id decides both which synced variable loadZones
 * parses and which status request refresh sends. Tapping a row's control opens a dialog whose
 * input is appended to an output-action or output-reset command; after a close command, a timer
 * sends further refreshes.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnonor.sdk.ThingsSDK;
import com.welnonor.secom.R;
import com.welnonor.secom.entity.ThingsChange;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.service.entity.output.Output;
import com.welnonor.secom.frame.service.entity.things.Things;
import com.welnonor.secom.frame.usage.UsageManager;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.welnonor.secom.frame.view.PasswordDialog;
import com.welnonor.secom.utils.RxTimerUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.adapter.abs.ViewHolder;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 输出点
 */

public class OutputFragment extends BaseFragment implements View.OnTouchListener {
    public static final String PARAM = "param";

    @Id(id = R.id.tb_output_list)
    private BaseToolBar mToolbar;

    @Id(id = R.id.view_output_list_empty)
    private View emptyView;

    @Id(id = R.id.lv_output_list)
    private ListView mListView;

    /**
     * This view's click listener is attached in onResume, not through the Id annotation.
     */
    @Id(id = R.id.tv_output_refresh)
    private TextView mRefreshTV;

    private CommonAdapter<Output> mAdapter;

    // 主机 Id
    private String mTid;

    /**
     * Record for mTid from ThingsManager, replaced on every resume and matching change event.
     * refresh, loadZones and control read it.
     */
    private Things mThings;

    public static OutputFragment newInstance(String tid) {
        OutputFragment fragment = new OutputFragment();
        Bundle args = new Bundle();
        args.putString(PARAM, tid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTid = getArguments().getString(PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_output, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.output_title));
        init();
        UsageManager.getInstance().pageUsage(216);
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mThings is fetched before loadZones and refresh run, because both read its part id.
        mThings = ThingsAgent.getInstance().getThingsManager().getThings(mTid);
        mRefreshTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        // Shows the values already synced, then asks the host for new ones; new data is picked up
        // when onEventMain reloads.
        loadZones();
        refresh();
    }

    private void init() {
        setAdapter();
    }

    private void setAdapter() {
        // A row with stat 0 is drawn as closed, with a control labelled open. Any other stat is
        // drawn as open, with a control labelled close, which matches the command that control
        // picks.
        mAdapter = new CommonAdapter<Output>(getBase(), new ArrayList<Output>(), R.layout.item_output_list) {
            @Override
            public void convert(ViewHolder holder, final Output output, int position) {
                ImageView outputIV = holder.getView(R.id.iv_output);
                TextView titleTV = holder.getView(R.id.tv_output_title);
                TextView controlTV = holder.getView(R.id.tv_output_control);
                String outputStr = getString(R.string.output_refresh_item_title) + output.getOutput();

                if (output.getStat() == 0) {
                    outputIV.setImageResource(R.drawable.ic_output_close);
                    titleTV.setTextColor(getResources().getColor(R.color.gray_80));
                    titleTV.setText(outputStr + "（" + getString(R.string.output_refresh_item_close) + "）");

                    controlTV.setText(getString(R.string.output_refresh_item_open));
                    controlTV.setTextColor(getResources().getColor(R.color.bg_output_open_status_tip));
                    controlTV.setBackgroundResource(R.drawable.bg_output_open);
                } else {
                    outputIV.setImageResource(R.drawable.ic_output_open);
                    titleTV.setTextColor(getResources().getColor(R.color.bg_output_open_status_tip));
                    titleTV.setText(outputStr + "（" + getString(R.string.output_refresh_item_open) + "）");

                    controlTV.setText(getString(R.string.output_refresh_item_close));
                    controlTV.setTextColor(getResources().getColor(R.color.bg_output_close_status_tip));
                    controlTV.setBackgroundResource(R.drawable.bg_output_close);
                }
                // Listeners are set again on every bind because a recycled row view may now show a
                // different Output.
                controlTV.setOnTouchListener(OutputFragment.this);
                controlTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        control(output);
                    }
                });
            }
        };
        // The empty view appears whenever the adapter holds no rows, for example for a part id
        // that loadZones does not handle.
        mListView.setEmptyView(emptyView);
        mListView.setAdapter(mAdapter);
    }

    private void refresh() {
        // Part id "2000" gets the full status request and any other part id gets the shorter query
        // command. Both go out over the "im" channel, prefixed with the host id.
        if (mThings.getPartId().equals("2000")) {
            ThingsSDK.pushMessage(mTid + ",,cmd,get,status,all", "im");
        } else {
            ThingsSDK.pushMessage(mTid + ",,cmd,query", "im");
        }
    }

    private void loadZones() {
        // Each branch parses a different JSON layout into the same Output list. For any part id
        // other than "1001", "1002" or "2000", or for an empty variable, the list stays empty and
        // the adapter is cleared.
        List<Output> zones = new ArrayList<>();
        if (mThings.getPartId().equals("1001") || mThings.getPartId().equals("1002")) {
            String variable = ThingsSDK.getSyncVar(mTid, "sessions.1.runtime.pnl.relay");
            if (TextUtils.isEmpty(variable)
                    || TextUtils.isEmpty(variable)) {
            } else {
                // Here each key maps to a bare integer state: {"1":0,"2":1} gives output 1 closed
                // and output 2 open.
                Map<String, Integer> outputMap = new Gson().fromJson(variable, new TypeToken<Map<String, Integer>>() {
                }.getType());
                if (outputMap != null) {
                    for (String key : outputMap.keySet()) {
                        int state = outputMap.get(key);
                        Output output = new Output(key, state);
                        zones.add(output);
                    }
                }
            }
        } else if (mThings.getPartId().equals("2000")) {
            String variable = ThingsSDK.getSyncVar(mTid, "sessions.1.runtime.outputs");
            if (TextUtils.isEmpty(variable)) {
            } else {
                // Here each key maps to an Output object whose name is then set from the key,
                // because the row title reads it from the object.
                Map<String, Output> outputMap = new Gson().fromJson(variable, new TypeToken<Map<String, Output>>() {
                }.getType());
                if (outputMap != null) {
                    for (String key : outputMap.keySet()) {
                        Output output = outputMap.get(key);
                        output.setOutput(key);
                        zones.add(output);
                    }
                }
            }
        }
        mAdapter.clear();
        mAdapter.addAll(zones);
    }

    /**
     * Only the stored stat decides the direction: 0 sends an open command and anything else sends
     * a close command.
     */
    private void control(Output output) {
        if (mThings == null) {
            showToast(getString(R.string.device_zone_things_null));
            return;
        }

        if (output.getStat() == 0) { // 点击开启
            showOpenDialog("output-action," + output.getOutput());
        } else { // 点击关闭
            showCloseDialog("output-reset," + output.getOutput());
        }
    }

    private void showOpenDialog(final String cmd) {
        PasswordDialog dialog = new PasswordDialog(getBase(), getString(R.string.output_dialog_input_time_tip), false, true);
        dialog.setOnSelectListener(new PasswordDialog.OnSelectListener() {
            @Override
            public void onConfirm(PasswordDialog dlg, String input) {
                // Empty input keeps the dialog open with a hint. Otherwise the command is sent as
                // the host id, "cmd", the command and the input: host "T1", output "3" and input
                // "10" give "T1,,cmd,output-action,3,10".
                if (TextUtils.isEmpty(input)) {
                    showToast(getString(R.string.output_dialog_input_empty_tip));
                } else {
                    dlg.dismiss();
                    ThingsSDK.pushMessage(mTid + ",,cmd," + cmd + "," + input, "im");
                    // The toast only means the message was handed to the SDK; refresh then asks
                    // for the new state once.
                    showLongToast(getString(R.string.output_cmd_send_succeed));
                    refresh();
                }
            }

            @Override
            public void onCancel(PasswordDialog dlg) {
                dlg.dismiss();
            }
        }).show();
    }

    private void showCloseDialog(final String cmd) {
        PasswordDialog dialog = new PasswordDialog(getBase(), true, getString(R.string.output_dialog_close_tip));
        dialog.setOnSelectListener(new PasswordDialog.OnSelectListener() {
            @Override
            public void onConfirm(PasswordDialog dlg, String input) {
                dlg.dismiss();
                // Unlike the open dialog, the input is not checked for emptiness and is appended
                // as given.
                ThingsSDK.pushMessage(mTid + ",,cmd," + cmd + "," + input, "im");
                showLongToast(getString(R.string.output_cmd_send_succeed));
                // A close is followed by timed refreshes instead of a single one.
                schedulerRefresh();
            }

            @Override
            public void onCancel(PasswordDialog dlg) {
                dlg.dismiss();
            }
        }).show();
    }

    private void schedulerRefresh() {
        // Every 5000 ms the callback refreshes while the tick number is below 3, and it cancels
        // the timer once the number reaches 3. If ticks count from 0, that is three refreshes,
        // then cancellation on the fourth tick.
        RxTimerUtils.interval(Schedulers.newThread(), 5000, new RxTimerUtils.IRxNext() {
            @Override
            public void doNext(long number) {
                if (number < 3) {
                    refresh();
                } else {
                    RxTimerUtils.cancel();
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling here stops a pending refresh timer from sending commands after the page is
        // stopped.
        RxTimerUtils.cancel();
    }

    @Override
    public void onEventMain(ThingsChange thingsChange) {
        super.onEventMain(thingsChange);
        // Events for other hosts are ignored. For this host the record is fetched again before
        // parsing, because the part id or synced variables may have changed.
        if (mTid.equals(thingsChange.getTid())) {
            mThings = ThingsAgent.getInstance().getThingsManager().getThings(mTid);
            loadZones();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Pressing a control shrinks it to 90% and back over 200 ms. Returning false lets
                // the click listener still run.
                ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(v, PropertyValuesHolder.ofFloat("scaleX", 1f, 0.9f, 1f), PropertyValuesHolder.ofFloat("scaleY", 1f, 0.9f, 1f));
                animator.setDuration(200).start();
            }
        }
        return false;
    }
}
