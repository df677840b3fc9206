/*
 * Shows the zones of one alarm device, found by the id passed in the fragment arguments, and lets
 * the user bypass or unbypass each zone. onResume looks up the device through ThingsAgent and
 * decides, from the user's bypass ability and the device part id, whether bypass buttons and the
 * refresh link are active. loadZones then reads the zone map of session "1" into the adapter, and
 * ThingsChange events for the same id reload it. A bypass tap builds a command string, and
 * checkPushMessage either appends the stored command password or asks for one before calling
 * ThingsSDK.pushMessage. setAdapter runs from onActivityCreated, so mAdapter exists before
 * onResume first calls loadZones.
 */
package com.welnonor.secom.device;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Bundle;
import android.text.Html;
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
import com.welnonor.secom.frame.service.entity.things.Runtime;
import com.welnonor.secom.frame.service.entity.things.Runtime.Z;
import com.welnonor.secom.frame.service.entity.things.Runtime.Zones;
import com.welnonor.secom.frame.service.entity.things.Things;
import com.welnonor.secom.frame.usage.UsageManager;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.welnonor.secom.frame.view.PasswordDialog;
import com.welnonor.secom.utils.FileUtils;
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.adapter.abs.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The fragment is also the touch listener for every row's bypass button, which gives the button a
 * press animation.
 */
public class ZoneFragment extends BaseFragment implements View.OnTouchListener {

    /**
     * Argument key under which newInstance stores the device id that onCreate reads back.
     */
    public static final String PARAM = "param";

    @Id(id = R.id.tb_zone_list)
    private BaseToolBar mToolbar;

    @Id(id = R.id.lv_zone_list)
    private ListView mListView;
    @Id(id = R.id.view_zone_list_empty)
    private View emptyView;
    @Id(id = R.id.tv_zone_refresh)
    private TextView mRefreshTV;


    /**
     * Becomes true only in onResume, when the user has the bypass ability and the part id is
     * "1002" or "2000"; it controls whether rows wire their bypass buttons and whether the refresh
     * link is set up.
     */
    private boolean mEnablePass;
    /**
     * Device id used for the lookup, for filtering change events and as the prefix of the refresh
     * commands.
     */
    private String mTid;
    /**
     * Cached device record, fetched again on every resume and on every matching change event.
     */
    private Things mThings;
    private CommonAdapter<Zones> mAdapter;

    /**
     * The id goes into the arguments Bundle rather than a field, so onCreate can still read it
     * when the framework recreates the fragment.
     */
    public static ZoneFragment newInstance(String tid) {
        ZoneFragment fragment = new ZoneFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PARAM, tid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built without newInstance, and mTid then stays
        // null.
        if (getArguments() != null) {
            mTid = getArguments().getString(PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zone, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.device_zone_title));
        init();
        UsageManager.getInstance().pageUsage(215);
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a service binder nothing is fetched, so the list keeps whatever it last showed.
        if(getServiceBinder() != null) {
            mThings = ThingsAgent.getInstance().getThingsManager().getThings(mTid);
            if (mThings != null) {
                if (getUserArguments().getAble().ableBypass) {
                    if (mThings.getPartId().equals("1002") || mThings.getPartId().equals("2000")) {
                        mEnablePass = true;
                    }
                }

                if (mEnablePass) {
                    // For part "2000" the refresh link appears only when the device reports video
                    // detection, and it sends "<tid>,,cmd,get,status,all"; other part ids send
                    // "<tid>,,cmd,query". For example, tid "A1" sends "A1,,cmd,query" on topic
                    // "im".
                    if (mThings.getPartId().equals("2000") && mThings.isDetVideo()) {
                        mRefreshTV.setVisibility(View.VISIBLE);
                        mRefreshTV.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ThingsSDK.pushMessage(mTid + ",,cmd,get,status,all", "im");
                            }
                        });
                    }else if(!mThings.getPartId().equals("2000")){
                        mRefreshTV.setVisibility(View.VISIBLE);
                        mRefreshTV.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ThingsSDK.pushMessage(mTid + ",,cmd,query", "im");
                            }
                        });
                    }
                }
                // Runs whether or not bypass is enabled, so the zone list is always refreshed when
                // the device is known.
                loadZones();
            }
        }
    }

    private void init() {
        setAdapter();
    }

    /**
     * Builds the adapter once with an empty list; loadZones later replaces its contents.
     */
    private void setAdapter() {
        mAdapter = new CommonAdapter<Zones>(getBase(), new ArrayList<Zones>(), R.layout.item_zone_list) {
            @Override
            public void convert(ViewHolder holder, final Zones zones, int position) {
                ImageView ivIcon = holder.getView(R.id.iv_item_zone_list_icon);
                TextView tvTitle = holder.getView(R.id.tv_item_zone_list_title);
                final TextView tvBypass = holder.getView(R.id.tv_item_zone_list_bypass);
                String name;
                // A zone with no name shows only its id; otherwise the label is the id, two
                // spaces, then the name, for example id "3" and name "Door" give "3  Door".
                if (TextUtils.isEmpty(zones.getName())) {
                    name = zones.getId() + "";
                } else {
                    name = zones.getId() + " " + " " + zones.getName();
                }
                String status = zones.getStat();
                // Rows are recycled, so the title is cleared before the status parts are appended.
                tvTitle.setText(null);
                switch (status) {
                    case "bypass":
                        ivIcon.setImageResource(R.mipmap.icon_item_zone_orange);
                        // The status label is shown in full-width parentheses in the colour for
                        // that status, and any extra t_stat text goes on a new line in grey.
                        tvTitle.append(Html.fromHtml(name + "<font color=\"#ff9801\">（" + getStatus(status) + "）</font>"));
                        if (!TextUtils.isEmpty(zones.getT_stat())) {
                            tvTitle.append(Html.fromHtml("<br><font color=\"#727272\">" + zones.getT_stat() + "</font>"));
                        }
                        break;
                    case "alarm":
                        ivIcon.setImageResource(R.mipmap.icon_item_zone_red);
                        tvTitle.append(Html.fromHtml(name + "<font color=\"#ff5555\">（" + getStatus(status) + "）</font>"));
                        if (!TextUtils.isEmpty(zones.getT_stat())) {
                            tvTitle.append(Html.fromHtml("<br><font color=\"#727272\">" + zones.getT_stat() + "</font>"));
                        }
                        break;
                    // "normal" and "nm" are treated as the same state, with the same icon, colour
                    // and label.
                    case "normal":
                    case "nm":
                        ivIcon.setImageResource(R.mipmap.icon_item_zone_normal);
                        tvTitle.append(Html.fromHtml(name + "<font color=\"#3ec0fe\">（" + getStatus(status) + "）</font>"));
                        if (!TextUtils.isEmpty(zones.getT_stat())) {
                            tvTitle.append(Html.fromHtml("<br><font color=\"#727272\">" + zones.getT_stat() + "</font>"));
                        }
                        break;
                    case "nr":
                        ivIcon.setImageResource(R.mipmap.icon_item_zone_black);
                        tvTitle.append(Html.fromHtml(name + "<font color=\"#333333\">（" + getStatus(status) + "）</font>"));
                        if (!TextUtils.isEmpty(zones.getT_stat())) {
                            tvTitle.append(Html.fromHtml("<br><font color=\"#727272\">" + zones.getT_stat() + "</font>"));
                        }
                        break;
                    // Any other status, such as "open" or "offline", gets the grey icon and grey
                    // text; getStatus still picks its label.
                    default:
                        ivIcon.setImageResource(R.mipmap.icon_item_zone_list_gray);
                        tvTitle.append(Html.fromHtml(name + "<font color=\"#727272\">（" + getStatus(status) + "）</font>"));
                        if (!TextUtils.isEmpty(zones.getT_stat())) {
                            tvTitle.append(Html.fromHtml("<br><font color=\"#727272\">" + zones.getT_stat() + "</font>"));
                        }
                        break;
                }

                // The button offers the opposite of the current state: a bypassed zone shows the
                // unbypass label, and every other status shows the bypass label.
                if (mEnablePass) {
                    if (status.equals("bypass")) {
                        tvBypass.setText(getString(R.string.device_zone_list_unbypass));
                        tvBypass.setBackground(getResources().getDrawable(R.drawable.bg_item_zone_list_bypass));
                    } else {
                        tvBypass.setText(getString(R.string.device_zone_list_bypass));
                        tvBypass.setBackground(getResources().getDrawable(R.drawable.bg_item_zone_list_pass));
                    }
                    // onTouch returns false, so the press animation does not stop the click
                    // listener from firing.
                    tvBypass.setOnTouchListener(ZoneFragment.this);
                    tvBypass.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendZoneByPass(zones);
                        }
                    });
                }
            }
        };
        // The empty view is shown whenever loadZones leaves the adapter with no items.
        mListView.setEmptyView(emptyView);
        mListView.setAdapter(mAdapter);

    }

    /**
     * Builds the rows from session "1" of the device. If any level of that chain is null, the list
     * stays empty and the empty view is shown.
     */
    private void loadZones() {
        List<Zones> z = new ArrayList<>();


        // Part "2000" keeps full Zones objects in getZones; the other part ids keep Z entries in
        // getZ, which are copied into new Zones objects.
        if (mThings.getPartId().equals("2000")) {
            if (mThings.getSessions() != null && mThings.getSessions().get("1") != null && mThings.getSessions().get("1").getRuntime() != null && mThings.getSessions().get("1").getRuntime().getZones() != null) {
                Map<String, Zones> zones = mThings.getSessions().get("1").getRuntime().getZones();

                for (String id : zones.keySet()) {
                    Zones zones1 = zones.get(id);
                    // The map key is the zone id; setting it here changes the object held in the
                    // device's own map.
                    zones1.setId(id);
                    z.add(0, zones1);
                }
            }
        } else {
            if (mThings.getSessions() != null && mThings.getSessions().get("1") != null && mThings.getSessions().get("1").getRuntime() != null && mThings.getSessions().get("1").getRuntime().getZ() != null) {
                Map<String, Z> zz = mThings.getSessions().get("1").getRuntime().getZ();

                for (String id : zz.keySet()) {
                    // Zones is an inner class of Runtime, so each copy needs an enclosing Runtime
                    // instance.
                    Zones zones1 = new Runtime().new Zones();
                    zones1.setId(id);
                    zones1.setName(zz.get(id).getName());
                    zones1.setStat(zz.get(id).getStatus());
                    z.add(0, zones1);
                }
            }
        }
        // Items are inserted at the head, but the final order comes from the sort using Zones' own
        // ordering.
        Collections.sort(z);
        // Clearing and then adding replaces the whole list, so zones that have disappeared from
        // the device vanish from the screen.
        mAdapter.clear();
        mAdapter.addAll(z);
    }


    /**
     * Builds a bypass or unbypass command for one zone and hands it on for password handling.
     */
    private void sendZoneByPass(Zones zones) {
        if (mThings == null) {
            showToast(getString(R.string.device_zone_things_null));
            return;
        }
        // Part ids "1002", "1100" and "2000" require the user's bypass ability; other part ids
        // skip this check.
        if ((mThings.getPartId().equals("1002") || mThings.getPartId().equals("1100") || mThings.getPartId().equals("2000")) && !getUserArguments().getAble().ableBypass) {
            showToast(getString(R.string.device_zone_no_pass_permissions));
            return;
        }
        String zoneId = zones.getId();
        String imd = ",,cmd,";

        // The command toggles the zone's current state: a zone in "bypass" gets "unbypass", and
        // any other status gets "bypass".
        if (zones.getStat().equals("bypass")) {
            imd += "unbypass";
        } else {
            imd += "bypass";
        }
        imd += ",";
        // For tid "A1" and a zone "5" that is not bypassed, the prefix is "A1,,cmd,bypass," with
        // zone id "5" and topic "im".
        checkPushMessage(mThings.getTid() + imd, zoneId, "im");
    }



    /**
     * Here topic carries the command prefix, msg the zone id and type the push topic, matching
     * checkPushMessage's msg, en and topic. An empty password only shows a hint and keeps the
     * dialog open.
     */
    private void showPasswordDialog(final String topic, final String msg, final String type) {
        new PasswordDialog(getBase()).setOnSelectListener(new PasswordDialog.OnSelectListener() {
            @Override
            public void onConfirm(PasswordDialog dialog, String password) {
                if (TextUtils.isEmpty(password)) {
                    showToast(getString(R.string.device_zone_input_password_tip));
                } else {
                    dialog.dismiss();
                    // The entered password is kept on the device record only when the save
                    // preference is on, so later commands can skip the dialog.
                    if (FileUtils.getBooleanPref("password_control_save")) {
                        mThings.setCmdPassword(password);
                    }
                    // The message is the prefix, then the password, then "," and the zone id when
                    // present: "A1,,cmd,bypass," with "1234" and "5" gives
                    // "A1,,cmd,bypass,1234,5".
                    ThingsSDK.pushMessage(topic + password + (TextUtils.isEmpty(msg) ? "" : ("," + msg)), type);
                }
            }

            @Override
            public void onCancel(PasswordDialog dialog) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Maps a raw status key to a localized label. The delay variants share the away and stay
     * labels, and "na", "null", "unknow" and any unlisted key all give the unknown label.
     */
    private String getStatus(String key) {
        String value;
        switch (key) {
            case "normal":
            case "nm":
                value = getString(R.string.device_zone_list_normal);
                break;
            case "alarm":
                value = getString(R.string.device_zone_list_alarm);
                break;
            case "open":
                value = getString(R.string.device_zone_list_open);
                break;
            case "online":
                value = getString(R.string.device_zone_list_online);
                break;
            case "away":
                value = getString(R.string.device_zone_list_away);
                break;
            case "away delay":
                value = getString(R.string.device_zone_list_away);
                break;
            case "away enter delay":
                value = getString(R.string.device_zone_list_away);
                break;
            case "stay":
                value = getString(R.string.device_zone_list_stay_away);
                break;
            case "stay delay":
                value = getString(R.string.device_zone_list_stay_away);
                break;
            case "stay enter delay":
                value = getString(R.string.device_zone_list_stay_away);
                break;
            case "bypass":
                value = getString(R.string.device_zone_list_bypass);
                break;
            case "unbypass":
                value = getString(R.string.device_zone_list_unbypass);
                break;
            case "na":
                value = getString(R.string.device_zone_list_unknown);
                break;
            case "nr":
                value = getString(R.string.device_zone_list_unready);
                break;
            case "null":
                value = getString(R.string.device_zone_list_unknown);
                break;
            case "unknow":
                value = getString(R.string.device_zone_list_unknown);
                break;
            case "offline":
                value = getString(R.string.device_zone_list_offline);
                break;
            default:
                value = getString(R.string.device_zone_list_unknown);
        }
        return value;
    }

    /**
     * Sends straight away only when a password is stored and the save preference is on; otherwise
     * the user is asked every time, even if a password is stored.
     */
    private void checkPushMessage(String msg, String en, String topic) {
        if (TextUtils.isEmpty(mThings.getCmdPassword())) {
            showPasswordDialog(msg, en, topic);
        } else {
            if (FileUtils.getBooleanPref("password_control_save")) {
                ThingsSDK.pushMessage(msg + mThings.getCmdPassword() + (TextUtils.isEmpty(en) ? "" : ("," + en)), topic);
            } else {
                showPasswordDialog(msg, en, topic);
            }
        }
    }

    /**
     * Change events for other devices are ignored; for this device the record is fetched again and
     * the list is rebuilt.
     */
    @Override
    public void onEventMain(ThingsChange event) {
        super.onEventMain(event);
        if (mTid.equals(event.getTid())) {//判断更新的设备是否是当前设备
            mThings = ThingsAgent.getInstance().getThingsManager().getThings(mTid);
            loadZones();
        }
    }

    /**
     * On ACTION_DOWN the view shrinks to 90% and back over 200 ms. Returning false leaves the
     * event unconsumed, so the view's own click handling still runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ObjectAnimator.ofPropertyValuesHolder(v,
                    PropertyValuesHolder.ofFloat("scaleX", 1f, 0.9f, 1f),
                    PropertyValuesHolder.ofFloat("scaleY", 1f, 0.9f, 1f))
                    .setDuration(200)
                    .start();
        }
        return false;
    }

}
