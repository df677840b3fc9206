/*
 * Shows one device's state, zone grid and message history, and launches its control, video,
 * intercom and password actions from a pop-up menu. The device id arrives in the fragment
 * arguments. init loads the Things record once, then builds the adapters, header, zones and the
 * menu-visibility flags. Messages reach mMessageList three ways: paged HTTP requests on start and
 * on pull-to-refresh, pushed messages relayed through issueMessage and mHandler, and linkage-rule
 * lookups that later replace a message's linkage in place. The message list, the cached Things
 * record, the scroll-bottom flag and the unread counter are shared by all of these paths.
 */
package com.welnonor.secom.device;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnonor.sdk.ThingsSDK;
import com.welnonor.secom.R;
import com.welnonor.secom.detector.DetectorPlayBackFragment;
import com.welnonor.secom.detector.DetectorRecordFragment;
import com.welnonor.secom.detector.LocalRecordFragment;
import com.welnonor.secom.entity.ThingsChange;
import com.welnonor.secom.entity.device.DeviceFunctionMenu;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.service.entity.Message;
import com.welnonor.secom.frame.service.entity.linkage.LinkageRule;
import com.welnonor.secom.frame.service.entity.linkage.LinkageRuleResult;
import com.welnonor.secom.frame.service.entity.message.Linkage;
import com.welnonor.secom.frame.service.entity.things.Runtime;
import com.welnonor.secom.frame.service.entity.things.Things;
import com.welnonor.secom.frame.service.request.Request;
import com.welnonor.secom.frame.usage.UsageManager;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.welnonor.secom.frame.view.PasswordDialog;
import com.welnonor.secom.frame.widget.DeviceMenuDialog;
import com.welnonor.secom.intercom.IntercomFragment;
import com.welnonor.secom.utils.FileUtils;
import com.welnonor.secom.utils.IpUtils;
import com.welnonor.secom.utils.TimeUtils;
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.adapter.abs.MultiAdapter;
import com.lyx.frame.adapter.abs.Proxy;
import com.lyx.frame.adapter.abs.ViewHolder;
import com.lyx.frame.permission.Permission;
import com.lyx.frame.permission.PermissionManager;
import com.lyx.frame.widget.picture.PictureDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Displays the details of a device's status.
 *
 */

public class DeviceDetailFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener ,DeviceMenuDialog.OnItemClickListener {

    /**
     * Argument key under which newInstance stores the device id and onCreate reads it back into
     * mTid.
     */
    public static final String PARAM = "Tid";  // Device ID

    /**
     * what code for Handler messages that carry a pushed Message; handleMessage ignores any other
     * code.
     */
    private static final int issueMessage = 10;

    /**
     * Context Menu
     */
    public static final int Capture = 101;     // Capture
    /**
     * The 10x ids go into the common menu list built by showMenu and come back through onItem;
     * they must stay distinct from the 20x ids because onItem dispatches both groups in one
     * switch.
     */
    public static final int Away = 102;        // Away
    public static final int Open = 103;        // Open
    public static final int Live = 104;        // Live
    public static final int Record = 105;      // Recording
    public static final int LocalRecord = 106; // Local recording
    public static final int Intercom = 107;    // Intercom


    /**
     * Other menu
     */
    public static final int Zone = 201;         // Zone
    /**
     * The 20x ids form the second menu list: Zone and Area are added only for an online device,
     * Output only for some part ids, and ClearPass in every case.
     */
    public static final int Area = 202;         // Area
    public static final int Output = 203;       // Output
    public static final int ClearPass = 204;    // ClearPass

    @Id(id = R.id.tb_device_detail)                         private BaseToolBar mToolbar;
    @Id(id = R.id.iv_device_detail_status)                  private ImageView mDeviceStatusIV;
    @Id(id = R.id.tv_device_detail_status)                  private TextView mDeviceStatusTV;
    @Id(id = R.id.tv_device_detail_message_count)           private TextView mMessageCountTV;
    @Id(id = R.id.sv_device_detail_content)                 private SwipeRefreshLayout mSwipeRefreshLayout;
    @Id(id = R.id.lv_device_detail_content)                 private ListView mListView;
    @Id(id = R.id.fb_device_detail_spread, onClick = true, onTouch = true) private ImageView mSpreadBtn;
    @Id(id = R.id.gv_device_detail_zone)                    private GridView mZoneGridView;

    /**
     * Sensor Status Display
     */
    @Id(id = R.id.tv_device_smoke_detail_signal)            private TextView mSmokeSignalTV;		// Signal Strength Prompt TextView
    /**
     * Shown only by showSmokeDeviceStatus, which also hides the normal status icon, status text
     * and zone grid in their place.
     */
    @Id(id = R.id.tv_device_smoke_detail_voltage)           private TextView mSmokeVoltageTV;	// Voltage Prompt TextView

    /**
     * Backing data is replaced as a whole by loadZones on init, onRestart and every ThingsChange
     * for this device.
     */
    private CommonAdapter<Runtime.Zones> mZoneAdapter;
    /**
     * Picks a row layout per position through the two proxies registered in setAdapter: local
     * messages and server messages.
     */
    private MultiAdapter<Message> mListAdapter;
    /**
     * Shared by both adapters' view-type checks, the loaders and the Handler; fetched pages are
     * inserted at index 0, pushed messages are appended at the end.
     */
    private List<Message> mMessageList;
    /**
     * Set once a request to the newer message endpoint fails with 503; from then on every message
     * URL built by this instance uses the /get_msg_of form.
     */
    private boolean mOldVersionApi;
    private String mTid;
    /**
     * True while the last row is visible; decides whether new rows auto-scroll into view or raise
     * the unread counter instead.
     */
    private boolean mIsBottom = true;
    /**
     * Number of pushed messages that arrived while the list was scrolled up; reset to 0 when
     * onScroll sees the bottom again.
     */
    private int mUnReadCount;
    /**
     * Built lazily by showMenu and dropped in onStop, so the entries reflect the flags and online
     * state at the time of the first open after each start.
     */
    private DeviceMenuDialog mDeviceMenuDialog;
    /**
     * Filled on the first successful rights check in checkVideoDevice and reused afterwards; later
     * channel changes of the device are not picked up.
     */
    private List<Integer> mVideoChannelList;
    /**
     * The show* flags are set by loadBottom and read by showMenu; they are only ever set to true
     * in this class, so a flag once raised stays for the fragment's life.
     */
    private boolean showCapture;
    private boolean showAway;
    private boolean showOpen;
    private boolean showVideo;
    private boolean showRecord;
    private boolean showRecordLocal;
    private boolean showTalk;
    /**
     * Holds the manager from the latest checkPermission call so onRequestPermissionsResult can
     * forward the grant result to it.
     */
    private PermissionManager mPermissionManager;

    /**
     * Flag bit for switching pages
     */
    private boolean isSwitch;

    /**
     * Device record for mTid; fetched in init and fetched again in onEventMain when a ThingsChange
     * for this device arrives.
     */
    private Things mThings;

    /**
     * Create a DeviceDetailFragment
     *
     * @param tid -[IN] ID of the device, can be 'null'
     * @return A new instance of fragment DeviceDetailFragment
     */
    public static DeviceDetailFragment newInstance(String tid) {
        // Arguments survive fragment recreation, which is why the id travels in the Bundle rather
        // than a constructor parameter.
        DeviceDetailFragment fragment = new DeviceDetailFragment();
        Bundle args = new Bundle();
        args.putString(PARAM, tid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android recreates fragments through this public no-argument constructor, so state must come
     * from the arguments.
     */
    public DeviceDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments mTid stays null, and init then looks up the device with a null id.
        if (getArguments() != null) {
            mTid = getArguments().getString(PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here rather than in onCreate because init writes into the views inflated by
        // onCreateView.
        init();

        // Statistics
        UsageManager.getInstance().pageUsage(202);
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }

    @Override
    protected void onServiceBinder() {
        super.onServiceBinder();
    }

    private void init() {
        // getThings must return a device for mTid; the lines below and init's callees use mThings
        // without a null check.
        mThings = ThingsAgent.getInstance().getThingsManager().getThings(mTid);
        String name = mThings.getName();
        // An empty or null device name falls back to the raw id as title.
        setCenterTitle(TextUtils.isEmpty(name) ? mTid : name);
        // Order matters: setAdapter creates mZoneAdapter before loadZones fills it, and loadBottom
        // must set the show* flags before the first showMenu reads them.
        setAdapter();
        showSmokeDeviceStatus();
        updateStatues();
        loadZones();
        loadBottom();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start reloads the newest page from scratch; clearing first stops the reload from
        // stacking a second copy of the same messages on the old rows.
        if (mMessageList != null) {
            mMessageList.clear();
            mListAdapter.notifyDataSetChanged();
        }
        loadMessage();
    }

    @Override
    public void onSwitch() {
        super.onSwitch();
        // While switched away, issueMessage returns false for this device's messages although it
        // still queues them for display.
        isSwitch = true;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Clears the switch flag and refreshes status and zones; the message list itself is
        // reloaded by onStart.
        isSwitch = false;
        if (mThings != null) {
            updateStatues();
            loadZones();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows the signal and voltage of a smoke device
     */
    private void showSmokeDeviceStatus() {
        // Only devices with part id 1000 display smoke status
        if (mThings.getPartId() != null && mThings.getPartId().equals("1000")) {
            // For part id 1000 the smoke readings replace the normal status view, but only when at
            // least one of the two readings is present.
            String signal = mThings.getSmokeSignal();
            String voltage = mThings.getSmokeVoltage();
            // No parameters are returned, so there is no smoke information to display
            if (TextUtils.isEmpty(signal) && TextUtils.isEmpty(voltage)) {
                // Both readings empty leaves the normal status icon, text and zone grid visible.
                return ;
            }

            // Show controls
            mSmokeSignalTV.setVisibility(View.VISIBLE);
            mSmokeVoltageTV.setVisibility(View.VISIBLE);

            // Hide Controls
            mDeviceStatusIV.setVisibility(View.INVISIBLE);
            mDeviceStatusTV.setVisibility(View.INVISIBLE);
            mZoneGridView.setVisibility(View.INVISIBLE);

            // Each reading is appended unformatted after its label; one may be an empty string
            // while the other is filled.
            mSmokeSignalTV.setText(getString(R.string.device_detail_smoke_signal) + signal);
            mSmokeVoltageTV.setText(getString(R.string.device_detail_smoke_voltage) + voltage);

        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismissing and dropping the dialog forces showMenu to rebuild it next time, so entries
        // follow the current online state.
        if (mDeviceMenuDialog != null) {
            mDeviceMenuDialog.dismiss();
            mDeviceMenuDialog = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Only the spread button is routed here.
        if (view.getId() == R.id.fb_device_detail_spread) {
            showMenu();
        }
    }

    private void showMenu() {
        // Entries are decided only when the dialog is built; a later change in online state does
        // not alter an existing dialog.
        if (mDeviceMenuDialog == null) {
            mDeviceMenuDialog = new DeviceMenuDialog(getBase());
            mDeviceMenuDialog.setOnClickListener(this);

            List<DeviceFunctionMenu> commonMenus = new ArrayList<>();
            // Capture, away, open, video, intercom
            if (showCapture) {
                commonMenus.add(new DeviceFunctionMenu(Capture, R.string.dialog_device_menu_common_capture, R.drawable.ic_dialog_device_menu_capture));
            }
            if (showAway) {
                commonMenus.add(new DeviceFunctionMenu(Away, R.string.dialog_device_menu_common_away, R.drawable.ic_dialog_device_menu_away));
            }
            if (showOpen) {
                commonMenus.add(new DeviceFunctionMenu(Open, R.string.dialog_device_menu_common_open, R.drawable.ic_dialog_device_menu_open));
            }
            if (showVideo) {
                commonMenus.add(new DeviceFunctionMenu(Live, R.string.dialog_device_menu_common_live, R.drawable.ic_dialog_device_menu_live));
            }
            if (showRecord) {
                commonMenus.add(new DeviceFunctionMenu(Record, R.string.dialog_device_menu_common_record, R.drawable.ic_dialog_device_menu_record));
            }
            if (showRecordLocal) {
                commonMenus.add(new DeviceFunctionMenu(LocalRecord, R.string.dialog_device_menu_common_local_record, R.drawable.ic_dialog_device_menu_local_record));
            }
            if (showTalk) {
                commonMenus.add(new DeviceFunctionMenu(Intercom, R.string.dialog_device_menu_common_intercom, R.drawable.ic_dialog_device_menu_intercom));
            }
            mDeviceMenuDialog.addAllCommon(commonMenus);

            // Zone, area, output, clear password
            boolean showOutput = false;
            // Output is offered only for an online device whose part id is 1001, 1002 or 2000.
            if (mThings != null && mThings.isOnline()) {
                showOutput = mThings.getPartId().equals("1001") || mThings.getPartId().equals("1002") || mThings.getPartId().equals("2000");
            }

            List<DeviceFunctionMenu> moreMenus = new ArrayList<>();
            // Zone and Area need an online device; offline, the second list holds only ClearPass.
            if (mThings != null && mThings.isOnline()) {
                moreMenus.add(new DeviceFunctionMenu(Zone, R.string.device_detail_menu_zone, R.drawable.ic_dialog_device_menu_zone));
                moreMenus.add(new DeviceFunctionMenu(Area, R.string.device_detail_menu_area, R.drawable.ic_dialog_device_menu_area));
            }
            if (showOutput) {
                moreMenus.add(new DeviceFunctionMenu(Output, R.string.device_detail_menu_output, R.drawable.ic_dialog_device_menu_output));
            }
            // Clearing the stored control password needs no connection, so this entry is added in
            // every case.
            moreMenus.add(new DeviceFunctionMenu(ClearPass, R.string.device_detail_menu_pass, R.drawable.ic_dialog_device_menu_clear));
            mDeviceMenuDialog.addOtherCommon(moreMenus);
        }
        // Reuses the cached dialog when one exists.
        mDeviceMenuDialog.show();
    }

    @Override
    public void onItem(DeviceMenuDialog deviceMenuDialog, int id) {
        // The menu is hidden before the action starts, so a dialog or page opened by the action is
        // not covered by it.
        deviceMenuDialog.hide();
        switch (id) {
            case Capture:    // Capture
                capturePicture();
                UsageManager.getInstance().pageUsage(203);
                break;
            case Away:   // Away
                // Need to judge authority
                if (getUserArguments().getAble().ableDefense) {
                    // The password is appended by checkPushMessage, and with empty text nothing
                    // follows it: for tid T1 and password 1234 the pushed text is
                    // "T1,,cmd,away,1234" with type im.
                    checkPushMessage(mTid + ",,cmd,away,", "", "im");
                } else {
                    showToast(getString(R.string.device_detail_no_permissions));
                }

                // Usage is counted whether or not the user had the right.
                UsageManager.getInstance().pageUsage(204);
                break;
            case Open:   // Open
                // Need to judge authority
                if (getUserArguments().getAble().ableOpen) {
                    checkPushMessage(mTid + ",,cmd,open,", "", "im");
                } else {
                    showToast(getString(R.string.device_detail_no_permissions));
                }

                UsageManager.getInstance().pageUsage(205);
                break;
            case Live:    // Video
                playVideo();
                break;
            case Zone:   // Zone
                // Zone, Area and Output open sub-pages for the same device through switchFragment
                // with true as second argument.
                getBase().switchFragment(ZoneFragment.newInstance(mTid), true);
                break;
            case Area:   // Area
                getBase().switchFragment(AreaFragment.newInstance(mTid), true);
                break;
            case Output:     // Output
                getBase().switchFragment(OutputFragment.newInstance(mTid), true);
                break;
            case Record:     // Recording
                lookVideo();
                break;
            case LocalRecord:     // Local recording
                lookLocalVideo();
                break;
            case Intercom:   //intercom
                intercom();
                break;
            case ClearPass:   // ClearPassword
                resetControlPassword();
                break;
            default:
                break;
        }
    }

    private void updateStatues() {
        // States 1 to 5 each set an icon and text; any other value leaves whatever the views
        // showed before.
        int deviceState = mThings.getDeviceState();
        switch (deviceState) {
            case 1: //away
                mDeviceStatusIV.setImageResource(R.mipmap.icon_device_away);
                mDeviceStatusTV.setText(getString(R.string.device_status_away));
                break;
            case 2: //open
                mDeviceStatusIV.setImageResource(R.mipmap.icon_device_open);
                mDeviceStatusTV.setText(getString(R.string.device_status_open));
                break;
            case 5: //unknown
                mDeviceStatusIV.setImageResource(R.mipmap.icon_device_off_uk);
                mDeviceStatusTV.setText(getString(R.string.device_status_un_known));
                break;
            case 3: //not ready
                mDeviceStatusIV.setImageResource(R.mipmap.icon_device_ur);
                mDeviceStatusTV.setText(getString(R.string.device_status_un_ready));
                break;
            case 4: //on_unknown
                mDeviceStatusIV.setImageResource(R.mipmap.icon_device_on_uk);
                mDeviceStatusTV.setText(getString(R.string.device_status_un_known));
                break;
        }

        // Online state sets both the status text color and the toolbar subtitle, independent of
        // the device state above.
        if (mThings.isOnline()) {
            mDeviceStatusTV.setTextColor(getResources().getColor(R.color.theme_color));
            setCenterSubTitle(getString(R.string.device_detail_status) + getString(R.string.things_device_status_online));
        } else {
            mDeviceStatusTV.setTextColor(getResources().getColor(R.color.gray_33));
            setCenterSubTitle(getString(R.string.device_detail_status) + getString(R.string.things_device_status_offline));
        }
    }

    /**
     * Sets up the zone and message adapters
     */
    private void setAdapter() {
        // Zone adapter
        mZoneAdapter = new CommonAdapter<Runtime.Zones>(getBase(), new ArrayList<Runtime.Zones>(), R.layout.item_device_detail_zone) {
            // Shows the zone id colored by its state: na and nr black, alarm red, bypass orange,
            // any other value theme color; a null state leaves the color as it was on the recycled
            // view.
            @Override
            public void convert(ViewHolder holder, Runtime.Zones zones, int position) {
                TextView textView = (TextView) holder.getView(R.id.tv_device_zone_name);
                textView.setText(zones.getId());
                if (zones.getStat() != null) {
                    switch (zones.getStat()) {
                        case "na":
                        case "nr":
                            textView.setTextColor(getResources().getColor(R.color.black));
                            break;
                        case "alarm": //Alarm
                            textView.setTextColor(getResources().getColor(R.color.sample_red));
                            break;
                        case "bypass": //Bypass
                            textView.setTextColor(getResources().getColor(R.color.sample_orange));
                            break;
                        default: //normal
                            textView.setTextColor(getResources().getColor(R.color.theme_color));
                            break;
                    }
                }
            }
        };

        mZoneGridView.setAdapter(mZoneAdapter);

        // Message list adapter
        mMessageList = new ArrayList<>();
        // For each row the adapter asks the proxies which one applies and inflates that proxy's
        // layout.
        mListAdapter = new MultiAdapter<com.welnonor.secom.frame.service.entity.Message>(getBase(), mMessageList);
        // Local adapter
        mListAdapter.addProxy(new Proxy<Message>() {
            @Override
            public boolean isApplyFromViewType(Message t, int position) {
                // The remote proxy tests the negation of this, so exactly one proxy matches every
                // row.
                return mMessageList.get(position).isLocal();
            }

            @Override
            public void convert(ViewHolder holder, final Message msg, int position) {
                // An empty time is written as an empty string so a recycled row does not keep the
                // previous message's time.
                if (!TextUtils.isEmpty(msg.getTime())) {
                    holder.setText(R.id.tv_item_device_local_time, msg.getTime());
                } else {
                    holder.setText(R.id.tv_item_device_local_time, "");
                }

                TextView cText = (TextView) holder.getView(R.id.tv_item_device_local_content);
                // Empty content hides the text view (INVISIBLE keeps its space) and clears any
                // recycled text.
                if (TextUtils.isEmpty(msg.getContent())) {
                    cText.setText(null);
                    cText.setVisibility(View.INVISIBLE);
                } else {
                    cText.setText(msg.getContent());
                    cText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_device_message_local;
            }
        });
        // Remote Adapter
        mListAdapter.addProxy(new Proxy<Message>() {
            @Override
            public boolean isApplyFromViewType(Message t, int position) {
                return !mMessageList.get(position).isLocal();
            }

            @Override
            public void convert(ViewHolder holder, final Message msg, int position) {
                if (!TextUtils.isEmpty(msg.getTime())) {
                    holder.setText(R.id.tv_item_device_server_time, msg.getTime());
                } else {
                    holder.setText(R.id.tv_item_device_server_time, "");
                }

                TextView cText = (TextView) holder.getView(R.id.tv_item_device_server_content);
                // According to the cid number to determine the type of device alarm
                int cidType = 0;
                // Without a cid the type stays 0 and the row gets the default background.
                if (!TextUtils.isEmpty(msg.getCid())) {
                    cidType = IpUtils.getCidType(msg.getCid());
                }

                // Background by cid type from IpUtils: 1 alarm, 9 open, 8 away, 5 bypass, anything
                // else default.
                switch (cidType) {
                    case 1: //Alarm
                        cText.setBackgroundResource(R.drawable.bg_device_detail_list_alarm);
                        break;
                    case 9: //Open
                        cText.setBackgroundResource(R.drawable.bg_device_detail_list_open);
                        break;
                    case 8: //Away
                        cText.setBackgroundResource(R.drawable.bg_device_detail_list_away);
                        break;
                    case 5: //Bypass
                        cText.setBackgroundResource(R.drawable.bg_device_detail_list_pass);
                        break;
                    default:
                        cText.setBackgroundResource(R.drawable.bg_device_detail_list_default);
                        break;
                }

                if (!TextUtils.isEmpty(msg.getContent())) {
                    cText.setVisibility(View.VISIBLE);
                    // The content holds the literal four characters backslash, r, backslash, n;
                    // they become real line breaks, so "Zone 3\r\nAlarm" as received shows on two
                    // lines.
                    cText.setText(msg.getContent().replace("\\r\\n", "\n").trim());
                } else {
                    cText.setText("");
                    cText.setVisibility(View.INVISIBLE);
                }

                TextView lText = (TextView) holder.getView(R.id.tv_item_device_server_linkage);
                // setText(null) clears recycled text because the label is built with append; with
                // 3 extras it reads prefix + "3" + channel suffix + "，" + linkage text, with 0 or
                // 1 extra only the linkage text.
                if (msg.getLinkage() != null) {
                    lText.setText(null);
                    if (msg.getLinkage().getExtras() != null && msg.getLinkage().getExtras().size() > 1) {
                        int size = msg.getLinkage().getExtras().size();
                        lText.setText(getString(R.string.device_detail_multi_channel_tip_prefix) + size + getString(R.string.alarm_log_list_multi_channel) + "，");
                    }

                    lText.append(getString(R.string.device_detail_linkage));
                    lText.setVisibility(View.VISIBLE);
                    // A tap opens the linked recordings of this message through
                    // searchDetectorMessage.
                    lText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            searchDetectorMessage(msg);
                        }
                    });
                } else {
                    lText.setVisibility(View.GONE);
                    lText.setOnClickListener(null);
                }

                ImageView cImage = (ImageView) holder.getView(R.id.iv_item_device_server_content);
                // The thumbnail is read from the local path getImage, while the tag set below is
                // getUrl, which lookPicture uses to find the row's position in the viewer.
                if (msg.getImage() != null) {
                    cImage.setVisibility(View.VISIBLE);
                    // Without read permission only a placeholder is shown; tapping still goes
                    // through PictureListener, which asks for the permission.
                    if(PermissionManager.checkPermission(getBase(), Manifest.permission.READ_EXTERNAL_STORAGE)){
                        // Permission obtained, enable direct reading
                        try {
                            FileInputStream fis = new FileInputStream(msg.getImage());
                            try {
                                Bitmap bmp = BitmapFactory.decodeStream(fis);
                                cImage.setImageBitmap(bmp);
                            } finally {
                                fis.close();
                            }
                        } catch (FileNotFoundException e) {
                            // A missing file shows the placeholder; an IOException can only come
                            // from close here, after the bitmap was already set.
                            e.printStackTrace();
                            cImage.setImageDrawable(getResources().getDrawable(R.mipmap.image_empty_fresco));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }else {
                        // Authorization denied, default icon display
                        cImage.setImageDrawable(getResources().getDrawable(R.mipmap.image_empty_fresco));
                    }
                    cImage.setTag(msg.getUrl());
                    cImage.setOnClickListener(new PictureListener());
                } else {
                    // Server rows without an image clear the drawable and collapse the view so
                    // recycled rows show no stale picture.
                    cImage.setImageDrawable(null);
                    cImage.setVisibility(View.GONE);
                }
            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_device_message_server;
            }
        });
        mListView.setAdapter(mListAdapter);

        // Pull-to-refresh fetches the page of 20 messages before the oldest known mid, or the
        // latest 20 if no mid is known yet.
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.theme_color));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeRefreshLayout.setRefreshing(true);

                // For tid T1 and last mid m9 on the newer API the URL is
                // "/message/last?of=T1&limit=20&dir=before&mid=m9".
                String url = null;
                if (mOldVersionApi) {
                    if (TextUtils.isEmpty(mThings.getLastMid())) {
                        url = "/get_msg_of?tid=" + mTid + "&mode=last&cnt=20";
                    } else {
                        url = "/get_msg_of?tid=" + mTid + "&mode=before&cnt=20&dir=before&mid=" + mThings.getLastMid();
                    }
                } else {
                    if (TextUtils.isEmpty(mThings.getLastMid())) {
                        url = "/message/last?of=" + mTid + "&limit=20";
                    } else {
                        url = "/message/last?of=" + mTid + "&limit=20&dir=before&mid=" + mThings.getLastMid();
                    }
                }
                loadMessage(url);
            }
        });
        // The spinner shows until the first loadMessage request reaches onFinish.
        mSwipeRefreshLayout.setRefreshing(true);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Bottom means the last visible row is the last row: first 5 plus 10 visible
                // equals 15 total; an empty list (0 + 0 == 0) also counts as bottom.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    mIsBottom = true;
                    mUnReadCount = 0;
                    mMessageCountTV.setVisibility(View.GONE);
                } else {
                    mIsBottom = false;
                }
            }
        });

        mMessageCountTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selecting at the list size jumps to the end; the scroll that follows reaches the
                // bottom and onScroll then resets and hides the counter.
                mListView.setSelection(mMessageList.size());
            }
        });
    }

    private void loadZones() {
        // Collections.sort orders the returned list in place by Runtime.Zones' own comparison
        // before the adapter takes it.
        List<Runtime.Zones> zones = mThings.getDeviceZoneList();
        // zone sort
        Collections.sort(zones);
        mZoneAdapter.clear();
        mZoneAdapter.addAll(zones);
    }

    private void loadBottom(){
        // An offline device gets none of the away, open or video flags, leaving only intercom
        // possible in the common list.
        if(mThings != null && mThings.isOnline()){
            if(mThings.getPartId().equals("1001") || mThings.getPartId().equals("1002")){
                if(getUserArguments().getAble().ableDefense ){
                    showAway = true;
                }

                if(getUserArguments().getAble().ableOpen ){
                    showOpen = true;
                }
            }else if(mThings.getPartId().equals("2000")){
                // For part 2000, away and open also need the device to have zones, while the video
                // entries depend only on the video right.
                if(mThings.hasZone()){
                    if(getUserArguments().getAble().ableDefense){
                        showAway = true;
                    }

                    if(getUserArguments().getAble().ableOpen ){
                        showOpen = true;
                    }
                }
                if(getUserArguments().getAble().ableVideo ){
                    showCapture = true;
                    showVideo = true;
                    showRecord = true;  //Record by default displays

                    // Local recording also needs isDetVideo, the same check that picks the stream,
                    // detector record and playback pages elsewhere.
                    if(mThings.isDetVideo()){
                        showRecordLocal = true;
                    }
                }
            }
        }

        // Intercom depends only on the SDK variable, not on online state, part id or rights.
        if(supportTalk()){
            showTalk = true;
        }
    }

    /**
     * Does it support intercom?
     */
    private boolean supportTalk(){
        // Any non-empty value of the audios variable counts as intercom support; its content is
        // not parsed.
        String audios = ThingsSDK.getSyncVar(mTid, "sessions.1.runtime.devs.audios");
        if(!TextUtils.isEmpty(audios)){
            return true;
        }

        return false;
    }

    /**
     * Judging whether the video permission passes or not;
     * Judging whether the device has video channel
     */
    private boolean checkVideoDevice(){
        // The video right is checked before the channel list, and each failure shows its own toast
        // and returns false; callers touch mVideoChannelList only after true.
        if(getUserArguments().getAble().ableVideo){
            // Get the video channel
            if(mVideoChannelList == null){
                mVideoChannelList = mThings.getVideoChannels();
            }

            if(mVideoChannelList.size() > 0){
                return true;
            }else{
                showToast(getString(R.string.device_detail_no_video_channel));
                return false;
            }
        }else {
            showToast(getString(R.string.device_detail_no_permissions));
            return false;
        }
    }

    /**
     * Capture a picture
     */
    private void capturePicture() {
        if(checkVideoDevice()){
            // One channel sends the capture at once without a password: channel 2 gives tid +
            // ",,cmd,capture,0,*.ch2,0,1" with type im.
            if(mVideoChannelList.size() == 1){
                ThingsSDK.pushMessage(mTid + ",,cmd,capture,0,*.ch"+mVideoChannelList.get(0)+",0,1", "im");
            }else {
                // Several channels are listed as channel label plus number; the picked index maps
                // back to the same position in mVideoChannelList.
                String[] channels = new String[mVideoChannelList.size()];
                for(int i=0; i< mVideoChannelList.size(); i++){
                    channels[i] = getString(R.string.device_detail_channel) + String.valueOf(mVideoChannelList.get(i));
                }

                new AlertDialog.Builder(getBase()).setItems(channels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ThingsSDK.pushMessage(mTid + ",,cmd,capture,0,*.ch"+ mVideoChannelList.get(which)+",0,1", "im");
                    }
                }).show();
            }
        }
    }

    /**
     * Preview
     */
    private void playVideo() {
        if(checkVideoDevice()){
            // Both page types receive the position in mVideoChannelList (0 here, which in the
            // picker below), not the channel number itself.
            if(mVideoChannelList.size() == 1){
                // Preview only the first channel in the video channel here.
                // Livestream
                if(mThings.isDetVideo()){
                    getBase().switchFragment(PlayStreamFragment.newInstance(mTid, 0), true);

                }else {
                    getBase().switchFragment(PlayFragment.newInstance(mTid, 0), true);
                }
            }else {
                String[] channels = new String[mVideoChannelList.size()];
                for(int i=0; i< mVideoChannelList.size(); i++){
                    channels[i] = getString(R.string.device_detail_channel) + String.valueOf(mVideoChannelList.get(i));
                }

                new AlertDialog.Builder(getBase()).setItems(channels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(mThings.isDetVideo()){
                            getBase().switchFragment(PlayStreamFragment.newInstance(mTid, which), true);
                        }else {
                            getBase().switchFragment(PlayFragment.newInstance(mTid, which), true);
                        }
                    }
                }).show();
            }
        }
    }

    /**
     * Playback
     */
    private void lookVideo() {
        if(checkVideoDevice()){
            if(mVideoChannelList.size() == 1){
                // Playback passes the channel number itself: as a plain string to the detector
                // record page, or as "*.ch" + channel with "0" to VideoFragment.
                int channel = mVideoChannelList.get(0);
                // Record
                if(mThings.isDetVideo()){
                    getBase().switchFragment(DetectorRecordFragment.newInstance(mTid, "" + channel), true);
                }else {
                    getBase().switchFragment(VideoFragment.newInstance(mTid, "*.ch"+channel , "0"), true);
                }
            }else {
                String[] channels = new String[mVideoChannelList.size()];
                for(int i=0; i< mVideoChannelList.size(); i++){
                    channels[i] = getString(R.string.device_detail_channel) + String.valueOf(mVideoChannelList.get(i));
                }

                new AlertDialog.Builder(getBase()).setItems(channels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int channel = mVideoChannelList.get(which);

                        if(mThings.isDetVideo()){
                            getBase().switchFragment(DetectorRecordFragment.newInstance(mTid, "" + channel), true);
                        }else {
                            getBase().switchFragment(VideoFragment.newInstance(mTid, "*.ch"+channel , "0"), true);
                        }
                    }
                }).show();
            }
        }
    }


    /**
     * View Native Recording
     */
    private void lookLocalVideo() {
        // Local recordings are looked up by device id and shown with the device name.
        getBase().switchFragment(LocalRecordFragment.newInstance(mTid, mThings.getName()), true);
    }



    //***************password*******************************************************************//
    /**
     * Send a control command, asking for the control password if needed
     * @param signalString -[in] Command text the password is appended to
     * @param text -[in] Optional text appended after the password, separated by ','
     * @param cmdTail -[in] Message type of the push
     */
    private void checkPushMessage(final String signalString, final String text, final String cmdTail) {
            // Three cases: no stored password asks for one; a stored password with saving switched
            // off is cleared and then asked for; a stored password with saving on is sent at once.
            boolean savePassword = FileUtils.getBooleanPref("password_control_save");
            if(TextUtils.isEmpty(mThings.getCmdPassword())){
                showPasswordDialog(signalString,  text, cmdTail);
            } else {
                if(!savePassword){
                    mThings.setCmdPassword("");
                    showPasswordDialog(signalString,  text, cmdTail);
                }else {
                    // Text, when present, follows the password after a comma: "T1,,cmd,open," with
                    // password 1234 and text x sends "T1,,cmd,open,1234,x".
                    ThingsSDK.pushMessage(signalString + mThings.getCmdPassword()
                            +(TextUtils.isEmpty(text) ? "" : ","+text), cmdTail);
                    // The service binder may be absent; the command is pushed in either case, only
                    // the notification is skipped.
                    if(getServiceBinder() != null){
                        getServiceBinder().controlOperation(mTid);
                    }
                }
            }

    }

    /**
     * Popup Dialog
     */
    private void showPasswordDialog(final String signalString, final String text, final  String cmdTail) {
        new PasswordDialog(getBase()).setOnSelectListener(new PasswordDialog.OnSelectListener() {
            @Override
            public void onConfirm(PasswordDialog dialog, String password) {
                // An empty entry keeps the dialog open with a tip, so nothing is sent until a
                // password is typed or the dialog is cancelled.
                if (TextUtils.isEmpty(password)) {
                    showToast(getString(R.string.device_detail_input_password_tip));
                } else {
                    dialog.dismiss();
                    dialog.dismiss();

                    // The typed password is kept on the device record only while the save
                    // preference is on, which lets the next command skip the dialog.
                    if(FileUtils.getBooleanPref("password_control_save")){
                        mThings.setCmdPassword(password);
                    }
                    ThingsSDK.pushMessage(signalString + password
                            +(TextUtils.isEmpty(text) ? "" : ","+text), cmdTail);
                    // Notify the service of the control operation on this device
                    if(getServiceBinder() != null){
                        getServiceBinder().controlOperation(mTid);
                    }
                }
            }

            @Override
            public void onCancel(PasswordDialog dialog) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Intercom
     */
    private void intercom() {
        getBase().switchFragment(IntercomFragment.newInstance(mTid), true);
    }

    private void loadMessage() {
        String url = null;
        // Latest 20 messages, with the URL form chosen by mOldVersionApi.
        if (mOldVersionApi) {
            url = "/get_msg_of?tid=" + mTid + "&mode=last&cnt=20";
        } else {
            url = "/message/last?of=" + mTid + "&limit=20";
        }

        loadMessage(url);
    }

    private void loadMessage(String url) {
        // The response body is mapped onto the private Result class, whose result list holds the
        // messages.
        new Request<Result>(url) {

            @Override
            public void onResponse(int code, String response, String message) {
                mLog.w(response);
            }

            @Override
            public void onSuccess(Result result) {
                if (result != null) {
                    parserMessage(result.getResult());
                }
            }

            @Override
            public void onFailure(int code, String message) {
                mLog.e("onFailure: " + code + ":" + message);

                // A 503 from the newer endpoint switches to the older URL form and retries once;
                // failures on the older form are only logged, so this cannot loop.
                if (code == 503 && !mOldVersionApi) {
                    mOldVersionApi = true;
                    loadMessage();
                }
            }

            @Override
            public void onFinish() {
                // Runs after success or failure, ending both the initial spinner and a
                // pull-to-refresh.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }.send();
    }

    /**
     * Parsing message
     */
    private void parserMessage(List<Message> messages) {
        // A null list adds nothing; the spinner was already stopped in onFinish.
        if (messages == null) return;

        // Each kept message goes to index 0, so a batch [a, b, c] lands as c, b, a ahead of the
        // existing rows; the last mid is set from every message, ending with the batch's last one,
        // which the next refresh pages before.
        for (int i = 0; i < messages.size(); i++) {
            Message msg = messages.get(i);
            mThings.setLastMid(msg.getMid());
            // Messages whose transform returns false are not shown, but they still advance the
            // last mid and still get a linkage check below.
            if (msg.transform(getBase())) {
                mMessageList.add(0, msg);
            }
        }
        mListAdapter.notifyDataSetChanged();

        // The list stays pinned to the end only if the user was at the bottom before the page
        // arrived.
        if (mIsBottom) {
            mListView.setSelection(mListAdapter.getCount());
        }


        for(Message message : messages){
            checkMessageIsLinkage(message);
        }
    }

    /**
     * Attach linkage information to a message
     */
    private void checkMessageIsLinkage(final Message msg){
        // Two paths: a code-8 message with a linkage only gets tid and device name stamped on it
        // and its extras, without any request; others need both uid and cid to query linkage
        // rules.
        if(msg == null || msg.getCode() == null){
            return;
        }

        if(msg.getCode().equals("8") && msg.getLinkage() != null){
            if(mThings != null){
                msg.getLinkage().setTid(msg.getTo());
                msg.getLinkage().setDeviceName(mThings.getName());

                if(msg.getLinkage().getExtras() != null && msg.getLinkage().getExtras().size() > 0){
                    List<Linkage> linkages = msg.getLinkage().getExtras();
                    for (Linkage info : linkages){
                        info.setDeviceName(mThings.getName());
                        info.setTid(msg.getTo());
                    }
                }
            }
            return;
        }

        if(TextUtils.isEmpty(msg.getUid()) || TextUtils.isEmpty(msg.getCid())){
            return;
        }

        // Rules are fetched per message with its uid as clientid and its cid.
        Request<LinkageRuleResult> request = new Request<LinkageRuleResult>("/als/config/query?clientid="+msg.getUid()+"&cid="+msg.getCid()) {
            @Override
            public void onSuccess(LinkageRuleResult result) {
                super.onSuccess(result);

                // The fragment may be detached by the time the response arrives, and the code
                // below needs a context for the adapter refresh.
                if (getContext() == null || !isAdded()) {
                    return;
                }

                if (result != null && result.getResult() != null) {
                    Map<String, List<LinkageRule>> info = result.getResult();

                    if(info == null || info.size() <= 0){
                        return;
                    }

                    ArrayList<Linkage> linkageList = new ArrayList<>();
                    String eid = msg.getEid();
                    // If the alarm time cannot be parsed it stays 0, and each linkage then gets
                    // "0" as its alarm time.
                    long alarmTime = 0l;
                    try {
                        alarmTime = TimeUtils.datetimeToLong(msg.getAlarmTime());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    for (String key : info.keySet()) {
                        List<LinkageRule> linkageRules = info.get(key);
                        if(linkageRules == null || linkageRules.size() <= 0){
                            continue;
                        }

                        for(LinkageRule rule : linkageRules){
                            if(rule == null){
                                continue;
                            }

                            Linkage linkage = new Linkage();
                            linkage.setTid(rule.getVideotid());
                            linkage.setChannelName(rule.getChannelname());
                            linkage.setCh(rule.getChannel());
                            linkage.setEid(eid);
                            // Start is the pre-alarm seconds minus the delay and duration is pre
                            // plus post seconds: before 10, delay 2, after 20 gives start 8 and
                            // duration 30.
                            linkage.setStart(rule.getBeforesec() - rule.getDelay());
                            linkage.setDuration(rule.getBeforesec() + rule.getAftersec());
                            linkage.setT_alarm(String.valueOf(alarmTime));

                            // The linked video device's name is filled in only when that device is
                            // known locally.
                            Things things = ThingsAgent.getInstance().getThingsManager().getThings(linkage.getTid());
                            if(things != null){
                                linkage.setDeviceName(things.getName());
                            }
                            linkageList.add(linkage);
                        }
                    }

                    // A new wrapper holding all built rules as extras replaces the message's
                    // linkage, even if every rule was null and the list is empty; the adapter then
                    // shows the linkage label for that row.
                    Linkage linkageResult = new Linkage();
                    linkageResult.setExtras(linkageList);
                    msg.setLinkage(linkageResult);
                    mListAdapter.notifyDataSetChanged();
                }
            }

        };

        request.send();
    }

    /**
     * Handles messages addressed to this device; any other message goes to the base class
     * unchanged.
     */
    @Override
    protected boolean issueMessage(final Message obj) {
        // Only push messages from the device
        if (mTid.equals(obj.getTo())) {
            // Use Handler to update the UI
            android.os.Message msg = mHandler.obtainMessage();
            // The row is added on the Handler's thread rather than here, since the list views and
            // adapter must be changed on the main thread.
            msg.what = issueMessage;
            msg.obj = obj;
            mHandler.sendMessage(msg);

            // The rule lookup starts right away and can finish before or after the Handler adds
            // the row; both paths call notifyDataSetChanged, so the row updates either way.
            checkMessageIsLinkage(obj);
        } else {
            return super.issueMessage(obj);
        }
        // The message is consumed unless the page has been switched away
        return !isSwitch;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMain(ThingsChange change) {
        // Only changes for this device refresh the header and zones; an already built menu dialog
        // keeps its entries.
        if (change != null && mTid.equals(change.getTid())) {
            mThings = ThingsAgent.getInstance().getThingsManager().getThings(mTid);
            updateStatues();
            loadZones();
        }
    }

    @Override
    protected boolean registerIssueMessage() {
        // Returning true makes this fragment take part in issueMessage delivery.
        return true;
    }

    /**
     * Pushed messages are appended at the end, below fetched pages; at the bottom the list follows
     * them, otherwise the counter shows for example 3 followed by the new-message text.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == issueMessage) {
                Message obj = (Message) msg.obj;
                mMessageList.add(obj);
                mListAdapter.notifyDataSetChanged();

                if (mIsBottom) {
                    mListView.setSelection(mListAdapter.getCount());
                } else {
                    mUnReadCount++;
                    mMessageCountTV.setVisibility(View.VISIBLE);
                    mMessageCountTV.setText(mUnReadCount + getString(R.string.base_layout_message_new));
                }

                // With 10 rows or fewer the list is moved to the end even when the user was not at
                // the bottom.
                if (mListAdapter.getCount() <= 10) {
                    mListView.setSelection(mListAdapter.getCount());
                }
            }
        }
    };

    /**
     * Response shape for the message requests: onSuccess reads the message list through getResult.
     */
    private class Result {
        private List<Message> result;

        public List<Message> getResult() {
            return result;
        }

        public void setResult(List<Message> result) {
            this.result = result;
        }
    }

    //*****************picture permission******************************************************************//

    /**
     * Check the read permission before viewing images
     * @param imageView
     */
    private void checkPermission(final View imageView){
        // A new manager is made on every tap and replaces the last one, which is the one
        // onRequestPermissionsResult forwards to.
        mPermissionManager = new PermissionManager(this);
        //Apply for permission
        mPermissionManager.addPermission(new Permission() {
            @Override
            public void onApplyResult(boolean result) {
                // Granted opens the full-size viewer; denied shows a snackbar whose action does
                // nothing and only dismisses it.
                if (result) {
                    lookPicture(imageView);
                } else {
                    Snackbar.make(getView(), getString(R.string.device_detail_no_read_permissions_see_big_image), Snackbar.LENGTH_LONG).setAction(
                            getString(R.string.device_detail_no_read_permissions_see_big_image_confirm), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            }).show();
                }
            }

            @Override
            public String getPermission() {
                return Manifest.permission.READ_EXTERNAL_STORAGE;
            }
        }).apply(getBase());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards to the manager of the most recent request; before any picture tap there is none
        // and nothing is forwarded.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mPermissionManager != null) {
            mPermissionManager.onPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * View picture
     * @param view
     */
    private void lookPicture(View view) {
        // Builds the viewer list from every message that has a URL and finds the tapped one's
        // index; a missing tag opens nothing.
        final List<String> dataList = new ArrayList<>();
        int n = 0;
        int pos = 0;
        if (view.getTag() != null) {
            String url = view.getTag().toString();
            for (int i = 0; i < mMessageList.size(); i++) {
                String temp = mMessageList.get(i).getUrl();
                if(!TextUtils.isEmpty(temp)){
                    // pos counts only messages with a URL, so it matches dataList; if the same URL
                    // appears twice the last match wins.
                    if (url.equals(temp)) {
                        pos = n;
                    }

                    if (temp.indexOf("http://") != 0) {
                        String port = getUserArguments().getPort();
                        int picturePort = getUserArguments().getPicturePort();
                        // A picture port of 0 means none is set, and the general port is used
                        // instead.
                        if (picturePort != 0) {
                            port = String.valueOf(picturePort);
                        }

                        temp = "http://" + getUserArguments().getIp() + ":" + port + "/download/" + temp + "?sid=" + getUserArguments().getSession();
                    }

                    dataList.add(temp);
                    n++;
                }
            }

            new PictureDialog<>(getBase(), R.style.PictureDialog, new PictureDialog.OnSaveClickListener() {
                @Override
                public void save(int position) {
                    // Saving downloads the URL at the viewer's current position on a background
                    // task.
                    new ImageAsync().execute(dataList.get(position));
                }
            }).setImageUrl(dataList, PictureDialog.REMOTE).showPosition(pos).show();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Plays a 200 ms shrink-and-back press effect; returning false lets the click still reach
        // onClick.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ObjectAnimator.ofPropertyValuesHolder(v,
                    PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.9f, 1.0f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.9f, 1.0f))
                    .setDuration(200)
                    .start();
        }
        return false;
    }

    /**
     * Routes every picture tap through the permission check before the viewer opens.
     */
    private class PictureListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Determine whether there is read permission
            checkPermission(v);
        }
    }

    /**
     * Asynchronously download an image, save it locally and add it to the gallery
     */
    protected class ImageAsync extends AsyncTask<String, Integer, String> {
        /**
         * A null or empty path from doInBackground means the download or write failed; otherwise
         * the file is also inserted into the media gallery, titled with the current time in
         * milliseconds.
         */
        @Override
        protected void onPostExecute(String value) {
            super.onPostExecute(value);
            if (TextUtils.isEmpty(value)) {
                showToast(getString(R.string.ez_play_image_save_failed));
            } else {
                // Successfully saved
                showToast(getString(R.string.hm_play_image_save));

                // Insert into the gallery
                try {
                    MediaStore.Images.Media.insertImage(getBase().getContentResolver(), value, String.valueOf(System.currentTimeMillis()), "description");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection conn = null;
            InputStream inputStream = null;
            BufferedOutputStream bos = null;
            try {
                // Only an HTTP 200 produces a file; other codes return null, and any exception
                // also ends with null.
                URL url = new URL(params[0]);
                conn = (HttpURLConnection) url.openConnection();//Connect
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("GET");
                int code = conn.getResponseCode();
                String state = null;
                if (code == 200) {
                    //Get a picture stream
                    inputStream = conn.getInputStream();
                    //Convert Bitmap
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    // Files go to a download folder named after the app package on external
                    // storage, created when absent.
                    String sdCardDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getBase().getPackageName() + "/download/";

                    File directory = new File(sdCardDir);
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }

                    // Names are the current time in milliseconds plus ".jpg"; an existing file of
                    // that name is deleted and recreated.
                    sdCardDir += System.currentTimeMillis() + ".jpg";
                    File mediaFile = new File(sdCardDir);
                    if (!mediaFile.exists()) {
                        mediaFile.createNewFile();
                    } else {
                        mediaFile.delete();
                        mediaFile.createNewFile();
                    }

                    FileOutputStream fos = new FileOutputStream(mediaFile);
                    bos = new BufferedOutputStream(fos);
                    // The image is decoded and re-encoded as JPEG at quality 100, so the saved
                    // bytes differ from the downloaded ones.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.flush();
                    bos.close();

                    inputStream.close();
                    conn.disconnect();
                    state = sdCardDir;
                }

                return state;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block closes the streams and connection on every exit path,
                // including after an exception.
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Opens the recording page for a message's linkage, filling in the server address and a
     * fallback tid on every entry handed over.
     */
    private void searchDetectorMessage(Message msg) {
        mLog.w(msg.toString());
        Linkage info = msg.getLinkage();
        if (info == null) {
            hideDialog();
            showToast(getString(R.string.device_detail_not_found_linkage));
        } else {
            String ip = null;
            int port = 0;
            if (FileUtils.getBooleanPref("stream_protocol")) {
                ip = getUserArguments().getIntranetIP();
                port = getUserArguments().getIntranetPort();
            } else {
                ip = getUserArguments().getOutIP();
                port = getUserArguments().getOutPort();
            }
            String server = "http://" + ip + ":" + port;
            info.setServer(server);
            // A linkage without its own tid takes the message's sender.
            if (TextUtils.isEmpty(info.getTid())) {
                info.setTid(msg.getFrom());
            }

            ArrayList<Linkage> list = new ArrayList<>();
            // With extras, the extras themselves are passed instead of the wrapper, each given the
            // server and, if missing, the sender's tid; without extras the single linkage is
            // passed.
            if (info.getExtras() == null || info.getExtras().size() <= 0) {
                list.add(info);
            } else {
                list.addAll(info.getExtras());
                for (Linkage linkage : list) {
                    linkage.setServer(server);
                    if(TextUtils.isEmpty(linkage.getTid())){
                        linkage.setTid(msg.getFrom());
                    }
                }
            }

            getBase().switchFragment(DetectorPlayBackFragment.newInstance(list), true);
        }
    }

    /**
     * Reset control password
     */
    private void resetControlPassword() {
        // The password is cleared only when the snackbar action is tapped; TextUtils.isEmpty
        // treats the null as empty, so the next away or open command asks for a password again.
        if (getView() != null) {
            Snackbar.make(getView(), getString(R.string.device_detail_clear_control_password_tip), Snackbar.LENGTH_LONG).setAction(
                    getString(R.string.device_detail_clear_control_password), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mThings.setCmdPassword(null);
                        }
                    }).show();
        }
    }
}
