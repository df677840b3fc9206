/*
 * Shows the account's devices in a tabbed, filterable, searchable list and opens the matching
 * player or detail screen when a row is tapped. init wires up the status-bar spacer, the four
 * tabs, the adapter with its two row types, the filter popup and the storage permission request.
 * Each later change to the tab, the filter flags, the sort type or the search text only updates
 * fields and then calls loadDevice, which rebuilds the visible list from ThingsAgent. loadDevice,
 * sort and the row proxies all read those fields, so setAdapter must run before any loadDevice
 * call. Live updates arrive through the ThingsChange event and issueMessage, which patch single
 * rows in place.
 */
package com.welnonor.secom.device;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.welnonor.secom.MainActivity;
import com.welnonor.secom.R;
import com.welnonor.secom.detector.DetectorRecordFragment;
import com.welnonor.secom.detector.LocalRecordFragment;
import com.welnonor.secom.entity.ThingsChange;
import com.welnonor.secom.entity.ZoneFlag;
import com.welnonor.secom.ez.EZPlayFragment;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseActivity;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.service.entity.Message;
import com.welnonor.secom.frame.service.entity.things.Things;
import com.welnonor.secom.frame.service.entity.zone.ZoneState;
import com.welnonor.secom.frame.service.utils.SPUtils;
import com.welnonor.secom.frame.usage.UsageManager;
import com.welnonor.secom.hm.HMPlayFragment;
import com.welnonor.secom.intercom.IntercomFragment;
import com.welnonor.secom.lc.LCPlayFragment;
import com.welnonor.secom.lc.LCUtils;
import com.welnonor.secom.utils.DpiUtils;
import com.welnonor.secom.utils.FileUtils;
import com.welnonor.secom.utils.PinYinUtils;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lyx.frame.adapter.recycler.MultiAdapter;
import com.lyx.frame.adapter.recycler.Proxy;
import com.lyx.frame.adapter.recycler.ViewHolder;
import com.lyx.frame.permission.Permission;
import com.lyx.frame.permission.PermissionManager;
import com.lyx.frame.widget.TabIndicatorView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {
    public static final String PARAM = "param";

    @Id(id = R.id.root_device_layout)
    private ConstraintLayout mConstraintLayout;
    @Id(id = R.id.view_device_statue_bar)
    private View mStatueView;
    @Id(id = R.id.et_device_search)
    private EditText mSearchET;
    @Id(id = R.id.iv_device_filter, onClick = true, onTouch = true)
    private ImageView mFilterIV;
    @Id(id = R.id.tv_device_top_tip)
    private TextView mTipTV;
    @Id(id = R.id.tab_device_view)
    private TabIndicatorView<String> mTabIndicatorView;
    @Id(id = R.id.rv_device_list)
    private RecyclerView mRecyclerView;
    /**
     * Holds two proxies, a list row and a video row; which one a row uses depends on both the
     * item's part id and mCurrentIndex.
     */
    private MultiAdapter<Things> mAdapter;
    private DeviceFilterWindow mFilterWindow;

    /**
     * Latest list fetched from ThingsAgent in loadDevice; it is replaced on every reload and is
     * never null after one.
     */
    private List<Things> mThingsList;
    /**
     * Channels used by checkVideoDevice and lookVideo; it is filled only while null, from the
     * first device that reaches checkVideoDevice, and then reused for later devices.
     */
    private List<Integer> mVideoChannelList;
    /**
     * Search text; when non-empty, loadDevice matches on the name instead of the state flags.
     * Ticking any filter box sets it back to null.
     */
    private String mFilterKey;
    /**
     * Set by the filter window; 0 keeps ThingsAgent's order, and any other value makes sort order
     * the rows by the pinyin of their names.
     */
    private int mSortType;
    /**
     * Ranges from 0 to 3, following the four tab labels built in init; 2 is the video tab, which
     * switches rows with part id "2000" to the video layout.
     */
    private int mCurrentIndex; // 当前设备分类角标
    /**
     * Row scrolled to after each reload; any filter, search or tab change resets it to 0 so the
     * new list starts at the top.
     */
    private int mLastClickPosition; // 最后点击位置
    /**
     * Eight filter labels; their order must match booleanList in initFilterView and the index
     * cases in onItemCheckChangeListener.
     */
    private String[] mString;
    private PermissionManager permissionManager;

    /**
     * All eight flags start true, so the first load passes every state check in loadDevice.
     */
    private boolean mIsAll = true;//全部
    private boolean mIsAway = true;//是离家状态
    private boolean mIsOpen = true;//在家状态
    private boolean mIsAlarm = true;//报警中
    private boolean mIsUnReady = true;//未就绪
    private boolean mIsUnKnown = true;//未知
    private boolean mIsOnline = true;//在线
    private boolean mIsOffline = true;//离线

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init runs for each created view, so the adapter, the filter window and the permission
        // manager are built anew each time.
        init();
    }

    private void init() {
        // Sizes the spacer to the status bar height, then chains it between the parent top and the
        // search box so the search box sits below it.
        mStatueView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, DpiUtils.getStatusBarHeight(getBase())));
        ConstraintSet set = new ConstraintSet();
        set.clone(mConstraintLayout);
        set.addToVerticalChain(R.id.view_device_statue_bar, ConstraintSet.PARENT_ID, R.id.et_device_search);
        set.applyTo(mConstraintLayout);

        // The tab order defines mCurrentIndex: 0 all, 1 alarm, 2 video, 3 other, matching the
        // part-id checks in loadDevice.
        List<String> list = Arrays.asList(getString(R.string.device_select_all_device), getString(R.string.device_select_alarm_device)
                , getString(R.string.device_select_video_device), getString(R.string.device_select_other_device));

        mTabIndicatorView.updateList(list);

        // Built before initFilterView, which hands these labels to the filter window.
        mString = new String[]{getString(R.string.device_filter_all), getString(R.string.device_filter_away)
                , getString(R.string.device_filter_open), getString(R.string.device_filter_alarm)
                , getString(R.string.device_status_un_ready), getString(R.string.device_status_un_known)
                , getString(R.string.device_filter_online), getString(R.string.device_filter_offline)};
        setOnListener();

        setAdapter();
        initFilterView();
        // Requests external storage read access, which the video row checks before loading a
        // thumbnail file.
        checkFilePermission();

        mSearchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the box gives an empty string, which TextUtils.isEmpty in loadDevice
                // treats as no search, so the state flags apply again.
                mFilterKey = String.valueOf(editable);

                mIsAll = false;
                mLastClickPosition = 0;

                // Reloads on every keystroke; typing "ab" runs loadDevice twice, first matching
                // names containing "a", then names containing "ab".
                loadDevice();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps the indicator on the saved tab; mCurrentIndex is a field, so it persists across
        // stop and start.
        mTabIndicatorView.setChecked(mCurrentIndex);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Same re-check as onStart, for the base class's restart callback.
        mTabIndicatorView.setChecked(mCurrentIndex);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so the rows show current states and unread counts from
        // ThingsAgent and the preferences.
        loadDevice();
    }

    private void setOnListener() {
        mTabIndicatorView.setOnItemClickListener(new TabIndicatorView.OnItemClickListener<String>() {
            @Override
            public String getTabText(String s) {
                return s;
            }

            @Override
            public void onClick(int position, String s) {
                // Switching tab resets the scroll and clears the search key, but keeps the other
                // seven state flags as they were.
                mCurrentIndex = position;

                mLastClickPosition = 0;
                clearFilter();

                loadDevice();

                // Index 2 is the video tab; opening it is recorded as page usage 200.
                if (position == 2) {
                    UsageManager.getInstance().pageUsage(200);
                }
            }
        });
    }

    private void setAdapter() {
        // Starts empty; loadDevice fills it.
        mAdapter = new MultiAdapter<>(getBase(), new ArrayList<Things>());
        mRecyclerView.setAdapter(mAdapter);
        DividerItemDecoration decoration = new DividerItemDecoration(getBase(), DividerItemDecoration.VERTICAL);
        decoration.setDrawable(getResources().getDrawable(R.drawable.divider_device_list));//设置divider
        mRecyclerView.addItemDecoration(decoration);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getBase()));
        // List row proxy: it applies to every item except part id "2000" while the video tab is
        // open, so it and the video proxy below never claim the same row.
        mAdapter.addProxy(new Proxy<Things>() {
            @Override
            public boolean isApplyFromViewType(Things item, int position) {
                return !item.getPartId().equals("2000") || mCurrentIndex != 2;
            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_device_list;
            }

            @Override
            public void convert(ViewHolder holder, Things item, final int position) {
                TextView titleTv = holder.getView(R.id.tv_item_device_title);
                List<ZoneFlag> statusList = new ArrayList<>();
                // Online devices get the theme colour and an online badge; offline ones get gray
                // and an offline badge, which is always the first entry in statusList.
                if (item.isOnline()) {
                    titleTv.setTextColor(getBase().getResources().getColor(R.color.theme_color));
                    titleTv.setText(item.getName());
                    statusList.add(new ZoneFlag(R.string.device_status_online, R.drawable.bg_device_list_online));
                } else {
                    titleTv.setTextColor(getBase().getResources().getColor(R.color.gray_80));
                    titleTv.setText(item.getName());
                    statusList.add(new ZoneFlag(R.string.device_status_offline, R.drawable.bg_device_list_offline));
                }

                TextView countTV = holder.getView(R.id.tv_item_device_tip);
                // The unread count for each device is kept in preferences under tid +
                // "unreadMessageCount"; onItemClick resets it to 0.
                int unreadCount = SPUtils.getIntPref(getBase(), item.getTid() + "unreadMessageCount");
                if (unreadCount > 0) {
                    countTV.setVisibility(View.VISIBLE);
                    countTV.setText("" + unreadCount);
                } else {
                    countTV.setVisibility(View.INVISIBLE);
                }

                // The time text is set only when element 0 is non-empty, and is then element 0 and
                // element 1 joined by a space.
                if (!TextUtils.isEmpty(item.getDataTime()[0])) {
                    holder.setText(R.id.tv_item_device_time, item.getDataTime()[0] + " " + item.getDataTime()[1]);
                }

                // States 1 to 5 each select an icon; any other value leaves the icon view as it
                // was.
                int deviceState = item.getDeviceState();
                switch (deviceState) {
                    case 1:
                        holder.setImageResource(R.id.iv_item_device_status, R.mipmap.icon_device_away);
                        break;
                    case 2:
                        holder.setImageResource(R.id.iv_item_device_status, R.mipmap.icon_device_open);
                        break;
                    case 3:
                        holder.setImageResource(R.id.iv_item_device_status, R.mipmap.icon_device_ur);
                        break;
                    case 4:
                        holder.setImageResource(R.id.iv_item_device_status, R.mipmap.icon_device_on_uk);
                        break;
                    case 5:
                        holder.setImageResource(R.id.iv_item_device_status, R.mipmap.icon_device_off_uk);
                        break;
                }

                // Zone flags follow the online or offline badge in a fixed order: bypass, alarm,
                // unready, unknown.
                ZoneState zoneState = item.getZoneState();
                if (zoneState.isByPass()) {
                    statusList.add(new ZoneFlag(R.string.things_device_status_bypass, R.drawable.bg_device_list_by_pass));
                }
                if (zoneState.isAlarm()) {
                    statusList.add(new ZoneFlag(true, R.string.things_device_status_alarm, R.drawable.bg_device_list_alarm));
                }
                if (zoneState.isUnReady()) {
                    statusList.add(new ZoneFlag(R.string.things_device_status_unready, R.drawable.bg_device_list_unready));
                }
                if (zoneState.isUnknown()) {
                    statusList.add(new ZoneFlag(R.string.things_device_status_unknown, R.drawable.bg_device_list_unknown));
                }

                // Only the first entry, the online or offline badge, is dropped, and only once:
                // online plus alarm plus unready gives alarm and unready, while online plus all
                // four zone flags still leaves four badges.
                if (statusList.size() > 2) {
                    statusList.remove(0);
                }

                LinearLayout mLinearLayout = holder.getView(R.id.ll_item_device_status);
                // Badges are rebuilt on every bind, because the holder may last have shown another
                // device.
                mLinearLayout.removeAllViews();
                for (int i = 0; i < statusList.size(); i++) {
                    ZoneFlag zoneFlag = statusList.get(i);
                    TextView textView = new TextView(getBase());
                    textView.setPadding(14, 2, 14, 2);
                    textView.setTextSize(13);
                    textView.setTextColor(Color.WHITE);
                    textView.setText(getString(zoneFlag.getTitle()));
                    textView.setBackgroundResource(zoneFlag.getBackground());
                    mLinearLayout.addView(textView);

                    // A 14 px space goes between badges but not after the last one, so three
                    // badges get two spaces.
                    if (i != statusList.size() - 1) {
                        Space space = new Space(getBase());
                        space.setLayoutParams(new LinearLayout.LayoutParams(14, ViewGroup.LayoutParams.MATCH_PARENT));
                        mLinearLayout.addView(space);
                    }
                }
            }
        });

        // The thumbnail is a third of DpiUtils.getWidth() wide, with a 4:3 ratio; a width of 1080
        // gives 360 by 270.
        final int imageW = DpiUtils.getWidth() / 3;
        final int imageH = imageW * 3 / 4;
        // Video row proxy, the exact complement of the list row proxy: part id "2000" on tab 2
        // only.
        mAdapter.addProxy(new Proxy<Things>() {
            @Override
            public boolean isApplyFromViewType(Things item, int position) {
                return item.getPartId().equals("2000") && mCurrentIndex == 2;
            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_device_video;
            }

            @Override
            public void convert(ViewHolder holder, Things item, int position) {
                SimpleDraweeView thumbnailSV = holder.getView(R.id.sv_item_device_video_img);
                ImageView videoIV = holder.getView(R.id.sv_item_device_video_logo);
                ConstraintLayout constraintLayout = holder.getView(R.id.root_item_device_video);
                TextView titleTv = holder.getView(R.id.tv_item_device_video_title);

                // Applies the computed size, then chains the thumbnail vertically within the
                // parent and horizontally before the title.
                thumbnailSV.setLayoutParams(new ConstraintLayout.LayoutParams(imageW, imageH));
                ConstraintSet set = new ConstraintSet();
                set.clone(constraintLayout);
                set.addToVerticalChain(R.id.sv_item_device_video_img, ConstraintSet.PARENT_ID, ConstraintSet.PARENT_ID);
                set.addToHorizontalChain(R.id.sv_item_device_video_img, ConstraintSet.PARENT_ID, R.id.tv_item_device_video_title);
                set.applyTo(constraintLayout);

                // Uses a 500 ms fade, and FIT_XY so the image fills the fixed 4:3 box.
                thumbnailSV.setHierarchy(new GenericDraweeHierarchyBuilder(getBase().getResources())
                        .setFadeDuration(500)
                        .setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY)
                        .build());

                // With no stored thumbnail path, a resource URI from this package is shown; with a
                // stored path, the file is loaded only if storage read access is granted, and
                // otherwise the view keeps its previous image.
                if (TextUtils.isEmpty(FileUtils.getPref(item.getTid() + "thumbnail"))) {
                    thumbnailSV.setImageURI(Uri.parse("res://" + getBase().getPackageName() + "/2131493027"));
                } else {
                    if (PermissionManager.checkPermission(getBase(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        thumbnailSV.setImageURI(Uri.parse("file://" + FileUtils.getPref(item.getTid() + "thumbnail")));
                    }
                }

                List<ZoneFlag> videoFlags = new ArrayList<>();
                if (item.isOnline()) {
                    titleTv.setTextColor(getBase().getResources().getColor(R.color.theme_color));
                    titleTv.setText(item.getName());
                    videoFlags.add(new ZoneFlag(R.string.device_status_online, R.drawable.bg_device_list_online));
                } else {
                    titleTv.setTextColor(getBase().getResources().getColor(R.color.gray_80));
                    titleTv.setText(item.getName());
                    videoFlags.add(new ZoneFlag(R.string.device_status_offline, R.drawable.bg_device_list_offline));
                }

                TextView countTV = holder.getView(R.id.tv_item_device_video_count);
                int unreadCount = SPUtils.getIntPref(getBase(), item.getTid() + "unreadMessageCount");
                if (unreadCount > 0) {
                    countTV.setVisibility(View.VISIBLE);
                    countTV.setText(String.valueOf(unreadCount));
                } else {
                    countTV.setVisibility(View.INVISIBLE);
                }

                if (!TextUtils.isEmpty(item.getDataTime()[0])) {
                    holder.setText(R.id.tv_item_device_video_time, item.getDataTime()[0] + " " + item.getDataTime()[1]);
                }
                // Arm-state flags are added only for devices that are not LorreNo, HuaMai or EZ;
                // those three open their own players on click. Unlike the list row, the video row
                // never trims its flags.
                if (!item.isLorreNoDevice() && !item.isHuaMaiDevice() && !item.isEZDevice()) {
                    int deviceState = item.getDeviceState();
                    switch (deviceState) {
                        case 1:
                            videoFlags.add(new ZoneFlag(R.string.device_status_away, R.drawable.bg_device_list_safety));
                            break;
                        case 2:
                            videoFlags.add(new ZoneFlag(R.string.device_status_open, R.drawable.bg_device_list_open));
                            break;
                        case 3:
                            videoFlags.add(new ZoneFlag(R.string.device_status_un_ready, R.drawable.bg_device_list_unready));
                            break;
                        case 4:
                            videoFlags.add(new ZoneFlag(R.string.device_status_un_known, R.drawable.bg_device_list_unknown_on));
                            break;
                        case 5:
                            videoFlags.add(new ZoneFlag(R.string.device_status_un_known, R.drawable.bg_device_list_unknown_off));
                            break;
                    }
                }

                ZoneState zoneState = item.getZoneState();
                if (zoneState.isByPass()) {
                    videoFlags.add(new ZoneFlag(R.string.things_device_status_bypass, R.drawable.bg_device_list_by_pass));
                }
                if (zoneState.isAlarm()) {
                    videoFlags.add(new ZoneFlag(true, R.string.things_device_status_alarm, R.drawable.bg_device_list_alarm));
                }
                if (zoneState.isUnReady()) {
                    videoFlags.add(new ZoneFlag(R.string.things_device_status_unready, R.drawable.bg_device_list_unready));
                }
                if (zoneState.isUnknown()) {
                    videoFlags.add(new ZoneFlag(R.string.things_device_status_unknown, R.drawable.bg_device_list_unknown));
                }

                // Badges are built the same way as in the list row, but with smaller padding and
                // larger text, and without trimming.
                LinearLayout mLinearLayout = holder.getView(R.id.ll_item_device_video_status);
                mLinearLayout.removeAllViews();
                for (int i = 0; i < videoFlags.size(); i++) {
                    ZoneFlag zoneFlag = videoFlags.get(i);
                    TextView textView = new TextView(getBase());
                    textView.setPadding(6, 0, 6, 0);
                    textView.setTextSize(14);
                    textView.setTextColor(Color.WHITE);
                    textView.setText(getString(zoneFlag.getTitle()));
                    textView.setBackgroundResource(zoneFlag.getBackground());
                    mLinearLayout.addView(textView);

                    if (i != videoFlags.size() - 1) {
                        Space space = new Space(getBase());
                        space.setLayoutParams(new LinearLayout.LayoutParams(14, ViewGroup.LayoutParams.MATCH_PARENT));
                        mLinearLayout.addView(space);
                    }
                }
            }
        });

        // A tap clears the row's unread count and redraws that row, then routes by vendor; the
        // checks run in order, so a device flagged for more than one vendor goes to the first
        // match.
        mAdapter.setOnItemClickListener(new MultiAdapter.OnItemClickListener<Things>() {
            @Override
            public void onItemClick(ViewHolder view, Things things, final int position) {
                mLastClickPosition = position;
                SPUtils.saveIntPref(getBase(), things.getTid() + "unreadMessageCount", 0);
                mAdapter.notifyItemChanged(position);

                if (things.isLorreNoDevice()) {
                    // The LorreNo player gets the tid, access token, device id, parsed ability and
                    // channel list; the cast to ArrayList lets the list go in as a Serializable
                    // extra.
                    Intent mIntent = new Intent(getActivity(), BaseActivity.class);
                    mIntent.putExtra("tid", things.getTid());
                    mIntent.putExtra("token", things.getAccessToken());
                    mIntent.putExtra("deviceId", things.getLCDeviceId());
                    mIntent.putExtra("ability", LCUtils.stringToAbility(things.getLCAbility()));
                    mIntent.putExtra("channel", (ArrayList) things.getChannelList());
                    mIntent.putExtra("fragment_name", LCPlayFragment.class.getName());
                    startActivity(mIntent);
                } else if (things.isHuaMaiDevice()) {
                    // The HuaMai player only needs the tid.
                    Intent mIntent = new Intent(getActivity(), BaseActivity.class);
                    mIntent.putExtra("tid", things.getTid());
                    mIntent.putExtra("fragment_name", HMPlayFragment.class.getName());
                    startActivity(mIntent);
                } else if (things.isEZDevice()) {
                    // The EZ player gets the serial, token, app key, encryption flag and channel
                    // index.
                    Intent mIntent = new Intent(getActivity(), BaseActivity.class);
                    mIntent.putExtra("tid", things.getTid());
                    mIntent.putExtra("serial", things.getEZDeviceSerial());
                    mIntent.putExtra("token", things.getAccessToken());
                    mIntent.putExtra("app_key", things.getAppKey());
                    mIntent.putExtra("encrypt", things.isEZEncrypt());
                    mIntent.putExtra("channel", things.getEZChannelIndex());
                    mIntent.putExtra("fragment_name", EZPlayFragment.class.getName());
                    startActivity(mIntent);
                } else {
                    // Other devices open the detail screen under the key "Tid" with a capital T,
                    // unlike the "tid" used for the players, so the reading side must use the same
                    // spelling.
                    Intent mIntent = new Intent(getActivity(), BaseActivity.class);
                    mIntent.putExtra("Tid", things.getTid());
                    mIntent.putExtra("fragment_name", DeviceDetailFragment.class.getName());
                    startActivity(mIntent);
                }
            }
        });
    }

    /**
     * 播放视频
     *
     * @param position 选择的设备
     */
    private void playVideo(int position) {
        // Uses the same vendor routing as a row tap, but other devices must first pass
        // checkVideoDevice, then open the stream player for detector video or the general player
        // otherwise.
        Things things = mAdapter.getItem(position);

        if (things.isLorreNoDevice()) {
            Intent mIntent = new Intent(getActivity(), BaseActivity.class);
            mIntent.putExtra("tid", things.getTid());
            mIntent.putExtra("token", things.getAccessToken());
            mIntent.putExtra("deviceId", things.getLCDeviceId());
            mIntent.putExtra("ability", LCUtils.stringToAbility(things.getLCAbility()));
            mIntent.putExtra("channel", (ArrayList) things.getChannelList());
            mIntent.putExtra("fragment_name", LCPlayFragment.class.getName());
            startActivity(mIntent);
        } else if (things.isHuaMaiDevice()) {
            Intent mIntent = new Intent(getActivity(), BaseActivity.class);
            mIntent.putExtra("tid", things.getTid());
            mIntent.putExtra("fragment_name", HMPlayFragment.class.getName());
            startActivity(mIntent);
        } else if (things.isEZDevice()) {
            Intent mIntent = new Intent(getActivity(), BaseActivity.class);
            mIntent.putExtra("tid", things.getTid());
            mIntent.putExtra("serial", things.getEZDeviceSerial());
            mIntent.putExtra("token", things.getAccessToken());
            mIntent.putExtra("app_key", things.getAppKey());
            mIntent.putExtra("encrypt", things.isEZEncrypt());
            mIntent.putExtra("channel", things.getEZChannelIndex());
            mIntent.putExtra("fragment_name", EZPlayFragment.class.getName());
            startActivity(mIntent);
        } else {
            if (checkVideoDevice(things)) {
                Intent intent = new Intent(getActivity(), BaseActivity.class);

                if (things.isDetVideo()) {
                    intent.putExtra("tid", things.getTid());
                    intent.putExtra("fragment_name", PlayStreamFragment.class.getName());
                } else {
                    //  进入视频播放页面
                    intent.putExtra("tid", things.getTid());
                    intent.putExtra("fragment_name", PlayFragment.class.getName());
                }

                startActivity(intent);
            }
        }
    }

    /**
     * 录像查看
     *
     * @param position 选择的设备
     */
    private void lookVideo(int position) {
        // things is final because the dialog listener reads it after this method has returned.
        final Things things = mAdapter.getItem(position);

        if (checkVideoDevice(things)) {
            // One channel opens its recordings at once; more than one shows a chooser whose item
            // index maps into mVideoChannelList.
            if (mVideoChannelList.size() == 1) // 通道数只有一个，进入录像查找
            {
                // 取出通道ID
                int channel = mVideoChannelList.get(0);

                Intent intent = new Intent(getActivity(), BaseActivity.class);

                if (things.isDetVideo()) {
                    intent.putExtra("tid", things.getTid());
                    // Detector recordings take the bare channel number; other recordings take a
                    // "*.ch" pattern, so channel 3 gives "*.ch3", together with type "0".
                    intent.putExtra("channel", String.valueOf(channel));
                    intent.putExtra("fragment_name", DetectorRecordFragment.class.getName());
                } else {
                    intent.putExtra("tid", things.getTid());
                    intent.putExtra("channel", "*.ch" + channel);
                    intent.putExtra("type", "0");
                    intent.putExtra("fragment_name", VideoFragment.class.getName());
                }

                startActivity(intent);
            } else {
                String[] channelArr = new String[mVideoChannelList.size()];
                for (int i = 0; i < mVideoChannelList.size(); ++i) {
                    // Each label is the channel label followed by the number, so channels 1 and 2
                    // give two entries ending in 1 and 2.
                    channelArr[i] = getString(R.string.device_detail_channel) + String.valueOf(mVideoChannelList.get(i));
                }

                new AlertDialog.Builder(getBase()).setItems(channelArr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int m_time) {
                        // m_time is the tapped item index, the same position as in channelArr and
                        // mVideoChannelList.
                        int channel = mVideoChannelList.get(m_time);
                        Intent intent = new Intent(getActivity(), BaseActivity.class);

                        if (things.isDetVideo()) {
                            intent.putExtra("tid", things.getTid());
                            intent.putExtra("channel", String.valueOf(channel));
                            intent.putExtra("fragment_name", DetectorRecordFragment.class.getName());
                        } else {
                            intent.putExtra("tid", things.getTid());
                            intent.putExtra("channel", "*.ch" + channel);
                            intent.putExtra("type", "0");
                            intent.putExtra("fragment_name", VideoFragment.class.getName());
                        }

                        startActivity(intent);
                    }
                }).show();
            }
        }
    }

    /**
     * 对讲
     *
     * @param position 选择的设备
     */
    private void intercom(int position) {
        Things things = mAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), BaseActivity.class);
        // The intercom screen gets the id under "TID" in capitals.
        intent.putExtra("TID", things.getTid());
        intent.putExtra("fragment_name", IntercomFragment.class.getName());
        startActivity(intent);
    }

    /**
     * 本地录像
     *
     * @param position 选择的设备
     */
    private void localRecord(int position) {
        // The local record screen gets the device name as well as its tid.
        Things mThings = mAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), BaseActivity.class);
        intent.putExtra("tid", mThings.getTid());
        intent.putExtra("name", mThings.getName());
        intent.putExtra("fragment_name", LocalRecordFragment.class.getName());
        startActivity(intent);
    }

    /**
     * 检查视频权限和视频通道
     *
     * @param things 选择的设备
     * @return 是否可以视频
     */
    private boolean checkVideoDevice(Things things) {
        // Video first needs the user's ableVideo right, then at least one channel; each failure
        // shows its own toast and returns false, so the callers open nothing.
        if (getUserArguments().getAble().ableVideo) {
            // Fetched only while null; later devices reuse the first list that was stored.
            if (mVideoChannelList == null) {
                mVideoChannelList = things.getVideoChannels();
            }
            if (mVideoChannelList.size() > 0) {
                return true;
            } else {
                showToast(getString(R.string.device_detail_no_video_channel));
                return false;
            }
        } else {
            showToast(getString(R.string.device_detail_no_permissions));
            return false;
        }
    }

    private void initFilterView() {
        // The order must match mString and the switch below: 0 all, 1 away, 2 open, 3 alarm, 4
        // unready, 5 unknown, 6 online, 7 offline.
        List<Boolean> booleanList = new ArrayList<>();//是否勾选
        booleanList.add(mIsAll);
        booleanList.add(mIsAway);
        booleanList.add(mIsOpen);
        booleanList.add(mIsAlarm);
        booleanList.add(mIsUnReady);
        booleanList.add(mIsUnKnown);
        booleanList.add(mIsOnline);
        booleanList.add(mIsOffline);

        mFilterWindow = new DeviceFilterWindow(getActivity(), Arrays.asList(mString), booleanList);
        mFilterWindow.setOnFilterListener(new DeviceFilterWindow.OnFilterListener() {

            @Override
            public void onItemCheckChangeListener(int index, boolean isChecked) {
                // Any box change drops the search key so the state flags decide again; the text in
                // the search box is left as it was.
                mFilterKey = null;
                switch (index) {
                    case 0:
                        mIsAll = isChecked;
                        break;
                    case 1:
                        mIsAway = isChecked;
                        break;
                    case 2:
                        mIsOpen = isChecked;
                        break;
                    case 3:
                        mIsAlarm = isChecked;
                        break;
                    case 4:
                        mIsUnReady = isChecked;
                        break;
                    case 5:
                        mIsUnKnown = isChecked;
                        break;
                    case 6:
                        mIsOnline = isChecked;
                        break;
                    case 7:
                        mIsOffline = isChecked;
                        break;
                }

                // Unticking any single state also clears the all flag; ticking one does not set it
                // back.
                if (index != 0) {
                    if (!isChecked) {
                        mIsAll = false;
                    }
                }

                mLastClickPosition = 0;
                loadDevice();
            }

            @Override
            public void onSelectSort(int type) {
                // Type 0 keeps the source order; any other value turns on the pinyin sort.
                mSortType = type;
                mLastClickPosition = 0;
                loadDevice();
            }

            @Override
            public void onSelectedAll() {
                mIsAll = true;
                mLastClickPosition = 0;
                loadDevice();
            }

            @Override
            public void onSelectedNone() {
                // Empties the list without reloading, so the tip keeps its last counts and the
                // state flags stay as they were.
                mIsAll = false;
                mAdapter.clear();
            }
        });
    }

    private void loadDevice() {
        // Fetches the "device" list from ThingsAgent on each call; the loop below also skips
        // entries whose own type is not "device".
        mThingsList = ThingsAgent.getInstance().getThingsManager().getThingsList("device");
        // With no things loaded an empty list is used, so the list and the tip are cleared.
        if (mThingsList == null) {
            mThingsList = new ArrayList<>();
        }

        List<Things> mShowThingsList = new ArrayList<>();
        String mPartId;
        int mNormalDevice = 0;
        for (Things things : mThingsList) {
            if (!things.getType().equals("device"))
                continue; // 仅显示设备

            mPartId = things.getPartId();
            boolean isShow = false;
            // Part ids choose the tab: tab 0 hides 105, 106, 108 and 109; tab 1 keeps 1000, 1001
            // and 1002; tab 2 keeps 2000; tab 3 keeps what tab 0 keeps minus 1000, 1001, 1002 and
            // 2000.
            if (mCurrentIndex == 0)
                isShow = !mPartId.equals("105") && !mPartId.equals("106") && !mPartId.equals("108") && !mPartId.equals("109"); //所有设备
            else if (1 == mCurrentIndex)
                isShow = mPartId.equals("1000") || mPartId.equals("1001") || mPartId.equals("1002"); //报警设备
            else if (2 == mCurrentIndex)
                isShow = mPartId.equals("2000"); //视频设备
            else if (3 == mCurrentIndex) //其他设备
                isShow = !mPartId.equals("1000") && !mPartId.equals("1001") && !mPartId.equals("1002") && !mPartId.equals("2000") && !mPartId.equals("105")
                        && !mPartId.equals("106") && !mPartId.equals("108") && !mPartId.equals("109");

            if (isShow) {
                ZoneState zoneState = things.getZoneState();
                int deviceState = things.getDeviceState();//设备状态：1-布防(离家)，2-撤防（在家），3-未就绪，4-UK（开），5-UK(关)

                // Without a search key, a device stays if any ticked flag matches one of its
                // states. With all flags ticked, every device passes, since each is either online
                // or offline. With only offline ticked, an online device in state 1 is dropped.
                if (TextUtils.isEmpty(mFilterKey)) {
                    boolean state1 = mIsAway && deviceState == 1;//是否勾选了已布防状态
                    boolean state2 = mIsOpen && deviceState == 2;//是否勾选了在家状态
                    boolean state3 = mIsOpen && deviceState == 3;//是否勾选了在家状态
                    boolean state4 = mIsAlarm && zoneState.isAlarm(); //是否勾选了已报警状态
                    boolean state5 = mIsUnReady && deviceState == 3; //是否勾选了未就绪状态
                    boolean state6 = mIsUnKnown && (deviceState == 4 || deviceState == 5);//是否选择了未知状态
                    boolean state7 = mIsOnline && things.isOnline(); //是否勾选了在线状态
                    boolean state8 = mIsOffline && !things.isOnline();//是否勾选了离线状态
                    if ((state1) || (state2) || (state3) || (state4) || (state5) || (state6) || (state7) || (state8)) {
                        mShowThingsList.add(things);
                    }
                } else {
                    // The search is a case-sensitive substring test on the name.
                    if ((things.getName()).contains(mFilterKey)) {
                        mShowThingsList.add(things);
                    }
                }

                // Counts states 2 and 3 for every device in the current tab, whether or not the
                // filter kept it.
                if (deviceState == 2 || deviceState == 3) {
                    ++mNormalDevice;
                }
            }
        }

        // The list is sorted before the adapter is refilled, and the scroll is restored
        // afterwards, so mLastClickPosition refers to the new order.
        sort(mShowThingsList);
        mAdapter.clear();
        mAdapter.addAll(mShowThingsList);
        mRecyclerView.getLayoutManager().scrollToPosition(mLastClickPosition);

        int mAllCount = mShowThingsList.size();
        // The tip is the all label with the shown count, then "/" and the open label with the
        // state 2 or 3 count; 3 shown and 2 counted gives the all label, 3, "/", the open label,
        // 2.
        String tip = getString(R.string.device_filter_all) + mAllCount + "/" + getString(R.string.device_filter_open) + mNormalDevice;
        mTipTV.setText(tip);
    }

    private void sort(List<Things> list) {
        if (mSortType == 0) {
            return;
        }

        for (Things things : list) {
            // Each tag is the pinyin of the lower-cased name, stored on the Things object itself
            // and read back below.
            things.setTag(PinYinUtils.getPinYin(things.getName().toLowerCase()));
        }

        // For each slot i, every later j is compared with the current holder of i, and the two
        // swap when j's tag sorts first; tags "bc" then "ab" differ at the first character, b
        // being greater than a, so they swap to "ab", "bc".
        for (int i = 0; i < list.size() - 1; ++i) {
            for (int j = i + 1; j < list.size(); ++j) {
                Things min = list.get(i);
                String minKey = min.getTag();

                Things thing = list.get(j);
                String thingKey = thing.getTag();
                char[] minArr = minKey.toCharArray();

                // index walks both tags together; equal characters move on, and the first
                // differing character decides.
                int index = 0;
                for (char c : minArr) {
                    if (index >= thingKey.length()) {
                        // 前缀相同时较短的排在前面
                        list.set(i, thing);
                        list.set(j, min);
                        break;
                    }
                    // min already sorts first, so nothing moves.
                    if (c < thingKey.charAt(index)) {
                        break;
                    } else if (c == thingKey.charAt(index)) {
                        ++index;
                    } else {
                        list.set(i, thing);
                        list.set(j, min);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_device_filter:
                // Drops the filter window below the tab row and records page usage 201.
                if (mFilterWindow != null) {
                    mFilterWindow.showAsDropDown(mTabIndicatorView, 0, 0);
                    UsageManager.getInstance().pageUsage(201);
                }
                break;
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMain(ThingsChange event) {
        // Only rows whose tid equals the event's tid are touched: type 1 replaces the row with the
        // current Things from the manager, and type 2 removes it.
        if (event != null) {
            for (int i = 0; i < mAdapter.getItemCount(); i++) {
                final String uuid = mAdapter.getItem(i).getTid();
                if (uuid.equals(event.getTid())) {
                    if (event.getType() == 1) {
                        Things things = ThingsAgent.getInstance().getThingsManager().getThings(uuid);
                        mAdapter.changed(things, i);
                    } else if (event.getType() == 2) {
                        mAdapter.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Maps a menu code to one of the four actions, for the row position fixed at construction.
     */
    private class MenuClickListener implements View.OnClickListener {
        static final int VIDEO = 1;
        static final int RECORD = 2;
        static final int INTERCOM = 3;
        static final int LOCAL_RECORD = 4;
        private int position, menuType;

        MenuClickListener(int position, int menuType) {
            this.position = position;
            this.menuType = menuType;
        }

        @Override
        public void onClick(View view) {
            switch (menuType) {
                case VIDEO:
                    playVideo(position);
                    break;
                case RECORD:
                    lookVideo(position);
                    break;
                case INTERCOM:
                    intercom(position);
                    break;
                case LOCAL_RECORD:
                    localRecord(position);
                    break;
            }
        }
    }

    @Override
    protected boolean issueMessage(Message message) {
        ((MainActivity) getBase()).receiveMessage(message);
        // Every message is first passed to MainActivity. The adapter is scanned and updated in a
        // task posted to the UI thread, so the index matches the list at that time.
        final String to = message.getTo();
        getBase().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mAdapter.getItemCount(); i++) {
                    final String uuid = mAdapter.getItem(i).getTid();
                    if (uuid.equals(to)) {
                        Things things = ThingsAgent.getInstance().getThingsManager().getThings(uuid);
                        mAdapter.changed(things, i);
                    }
                }
            }
        });

        return false;
    }

    @Override
    protected boolean registerIssueMessage() {
        return true;
    }

    private void checkFilePermission() {
        // Created here so that onRequestPermissionsResult, which forwards to it, finds it already
        // set.
        permissionManager = new PermissionManager(this);
        permissionManager.addPermission(new Permission() {
            @Override
            public void onApplyResult(boolean granted) {
                // A denial only shows a long Snackbar whose action has an empty handler; the video
                // row checks the permission again on each bind.
                if (!granted) {
                    Snackbar.make(getView(), getString(R.string.device_no_save_permissions_tip),
                            Snackbar.LENGTH_LONG)
                            .setAction(getString(R.string.device_no_confirm_permissions_tip), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            }).show();
                }
            }

            @NonNull
            @Override
            public String getPermission() {
                return Manifest.permission.READ_EXTERNAL_STORAGE;
            }
        }).apply(getBase());
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the system result so the Permission callback above learns whether access was
        // granted.
        permissionManager.onPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Resets only the search key and the all flag; the tab, the sort type and the other seven
        // flags carry over to the next view.
        clearFilter();
    }

    private void clearFilter() {
        mFilterKey = null;
        mIsAll = true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On press, the view shrinks to 94% and back over 100 ms; returning false leaves the event
        // unconsumed, so the click still fires.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.94f, 1.0f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.94f, 1.0f);
            ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(v, scaleX, scaleY);
            oa.setDuration(100);
            oa.start();
        }

        return false;
    }
}
