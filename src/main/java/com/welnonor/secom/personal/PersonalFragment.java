/*
 * Runs the personal settings screen: a header with the user's name or account and the center name
 * or tid, a grouped settings list, and a logout action. On every resume, updateInfo rewrites the
 * header and rebuilds the whole list from stored preferences, while a worker thread measures the
 * cache size and posts back to mHandler, which calls updateInfo again. Row taps open popup windows
 * or start BaseActivity with a fragment class name. Switch taps go through SwitchListener, which
 * writes preferences and then rebuilds the list, so preferences hold the state rather than the
 * switches. setAdapter must run in onActivityCreated before onResume, because loadSettingList
 * fills mAdapter.
 */
package com.welnonor.secom.personal;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welnonor.detector.listener.OnCleanListener;
import com.welnonor.detector.player.DetPlayer;
import com.welnonor.secom.LoginActivity;
import com.welnonor.secom.MainActivity;
import com.welnonor.secom.R;
import com.welnonor.secom.entity.PersonalItem;
import com.welnonor.secom.entity.UserInfo;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseActivity;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.service.utils.SPUtils;
import com.welnonor.secom.frame.usage.UsageManager;
import com.welnonor.secom.utils.FileUtils;
import com.lyx.frame.adapter.abs.MultiAdapter;
import com.lyx.frame.adapter.abs.Proxy;
import com.lyx.frame.adapter.abs.ViewHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class PersonalFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Each setting id is stored on its PersonalItem and on its switch's tag, and both the
     * row-click handler and SwitchListener switch on it, so ids must stay distinct. For the listed
     * rows, the high byte matches their list section: 0x1 device, 0x2 general, 0x3 account, 0x4
     * other.
     */
    private final static int SETTING_ID_METHOD = 0x101;
    private final static int SETTING_ID_STREAM = 0x102;
    private final static int SETTING_ID_CHANNEL = 0x103;
    private final static int SETTING_ID_CONTROL_PASSWORD = 0x104;
    private final static int SETTING_ID_DETECTOR = 0x105;
    private final static int SETTING_ID_ALARM = 0x201;
    private final static int SETTING_ID_VOICE = 0x202;
    private final static int SETTING_ID_LOCK = 0x203;
    private final static int SETTING_ID_LOCKED = 0x204;
    private final static int SETTING_ID_AUTO_LOGIN = 0x301;
    private final static int SETTING_ID_UPDATE_PASSWORD = 0x302;
    private final static int SETTING_ID_CLEAN = 0x401;
    private final static int SETTING_ID_ABOUT = 0x402;
    private final static int SETTING_ID_RECORD_AUDIO = 0x403;

    /**
     * what codes for mHandler. The first is posted after a cache-size measurement. The other two
     * are posted when a clean starts and when it completes.
     */
    private final static int HANDLER_MSG_UPDATE_INFO = 100;
    private final static int HANDLER_MSG_CLEANING = 301;
    private final static int HANDLER_MSG_CLEANED = 302;

    @Id(id = R.id.lv_personal)
    private ListView mListView;
    @Id(id = R.id.tv_personal_center_name)
    private TextView mCenterNameTV;
    @Id(id = R.id.tv_personal_user_account, onClick = true, onTouch = true)
    private TextView mAccountTV;
    @Id(id = R.id.tv_personal_user_tid)
    private TextView mTidTV;
    @Id(id = R.id.tv_personal_login, onClick = true, onTouch = true)
    private TextView mLoginTV;

    /**
     * Created lazily on first tap and reused afterwards, so a listener attached at creation, such
     * as the reset-password one, is set only once.
     */
    private RingWindow mRingWindow;
    private VideoConnTypeWindow mVideoConnTypeWindow;
    private ResetPasswordWindow mResetPasswordWindow;

    /**
     * Written by the worker thread in getCacheSize and read on the main thread when the clean row
     * is bound. It is null until the first measurement finishes, which leaves the row's size text
     * blank.
     */
    private String mCacheSize;

    /**
     * Holds header rows (type 1) and setting rows (type 2), each drawn by its own proxy registered
     * in setAdapter.
     */
    private MultiAdapter<PersonalItem> mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_personal, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built once per created view. onResume only refills it.
        setAdapter();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Both run on every resume, so the header, switch states and cache size pick up changes
        // made while the screen was away.
        updateInfo();
        getCacheSize();
    }
    /**
     * Shows the display name when present and falls back to the account. With no stored center
     * name, the tid moves into the center-name view and the tid line is cleared, so the tid shows
     * only once. For example, an empty centerName and tid "T1" give center view "T1" and an empty
     * tid view. Because it ends by rebuilding the list, every caller also refreshes the rows.
     */
    private void updateInfo() {
        String name = getUserArguments().getName();
        if(TextUtils.isEmpty(name)){
            mAccountTV.setText(getUserArguments().getAccount());
        } else {
            mAccountTV.setText(name);
        }
        String centerName = SPUtils.getPref(getActivity(), "centerName");
        if(TextUtils.isEmpty(centerName)) {
            mTidTV.setText(null);
            mCenterNameTV.setText(getUserArguments().getTid());
        } else {
            mTidTV.setText(getUserArguments().getTid());
            mCenterNameTV.setText(centerName);
        }
        loadSettingList();
    }



    @Override
    protected boolean registerIssueMessage() {
        return true;
    }

    @Override
    protected boolean issueMessage(com.welnonor.secom.frame.service.entity.Message message) {
        ((MainActivity)getBase()).receiveMessage(message);
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only the login view's id is handled; any other view id falls through the switch with no
        // action.
        switch (v.getId()) {
            case R.id.tv_personal_login:
                // Logout cancels the login, then sets the remembered auto-login user to -1. It
                // records page usage, opens LoginActivity and finishes the host activity, so Back
                // cannot lead to this signed-out screen.
                showToast(getString(R.string.personal_click_logout));
                ThingsAgent.getInstance().cancelLogin();

                FileUtils.saveIntPref("auto_login_user_id", -1);
                // 记录统计页面
                UsageManager.getInstance().pageUsage(300);
                Intent intent = new Intent(getBase(), LoginActivity.class);
                startActivity(intent);
                getBase().finish();
                break;
        }
    }

    /**
     * Registers two proxies, chosen per row by item type, then attaches the adapter and the
     * row-click handler to the list. The list starts empty until loadSettingList fills it.
     */
    private void setAdapter() {
        mAdapter = new MultiAdapter<>(getBase(), new ArrayList<PersonalItem>());
        mAdapter.addProxy(new Proxy<PersonalItem>() {

            @Override
            public boolean isApplyFromViewType(PersonalItem item, int position) {
                return 1 == item.getType();
            }

            @Override
            public void convert(ViewHolder holder, PersonalItem item, int position) {
                holder.setText(R.id.tv_item_personal_title, item.getTitle());
            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_personal_list_header;
            }
        });

        mAdapter.addProxy(new Proxy<PersonalItem>() {

            @Override
            public boolean isApplyFromViewType(PersonalItem item, int position) {
                return 2 == item.getType();
            }

            @Override
            public void convert(ViewHolder holder, PersonalItem item, int position) {
                holder.setImageResource(R.id.iv_item_personal_content_icon, item.getIcon());
                holder.setText(R.id.tv_item_personal_content_title, item.getTitle());

                // Only the clean row shows text here: the last measured cache size. Other rows are
                // cleared so a reused row view cannot keep an old size.
                TextView cacheTV = (TextView) holder.getView(R.id.tv_item_personal_content_cache);
                if (item.getId() == SETTING_ID_CLEAN) {
                    cacheTV.setText(mCacheSize);
                } else {
                    cacheTV.setText(null);
                }

                SwitchCompat switchBtn = (SwitchCompat) holder.getView(R.id.sc_item_personal_content);
                ImageView arrowIV = (ImageView) holder.getView(R.id.iv_item_personal_content_arrow);
                // The checked state is set on every bind, even for rows that show no switch. Rows
                // with a switch hide the arrow, and rows without one hide the switch.
                switchBtn.setChecked(item.isChecked());
                if (item.isShowCheckBox()) {
                    switchBtn.setVisibility(View.VISIBLE);
                    arrowIV.setVisibility(View.GONE);
                } else {
                    arrowIV.setVisibility(View.VISIBLE);
                    switchBtn.setVisibility(View.GONE);
                }
                // The setting id rides on the tag so SwitchListener can tell rows apart. A new
                // listener is attached on each bind.
                switchBtn.setTag(item.getId());
                switchBtn.setOnClickListener(new SwitchListener());
            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_personal_list_content;
            }
        });
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Ids with no case here, such as those of the switch rows, do nothing on a row
                // tap. Those rows change only through SwitchListener.
                PersonalItem item = mAdapter.getItem(position);
                switch (item.getId()) {
                    case SETTING_ID_STREAM:
                        // Stream, about and record-audio all start BaseActivity and pass the
                        // target fragment's class name in the fragment_name extra.
                        Intent streamIntent = new Intent(getBase(), BaseActivity.class);
                        streamIntent.putExtra("fragment_name", StreamNetworkFragment.class.getName());
                        startActivity(streamIntent);
                        break;
                    case SETTING_ID_VOICE:
                        if (mRingWindow == null) {
                            mRingWindow = new RingWindow(getBase());
                        }
                        mRingWindow.show(getView());

                        // Page-usage codes differ per entry: 300 on logout, 301 for the video
                        // method window, 303 for the ring window.
                        UsageManager.getInstance().pageUsage(303);
                        break;
                    case SETTING_ID_LOCKED:
                        // Type 2 is used here because this row exists only while the lock
                        // preference is on. Turning the lock switch on uses type 1 instead.
                        showGraphLockWindow(2);
                        break;
                    case SETTING_ID_CLEAN:
                        // The clean callbacks only post what codes. mHandler then shows a dialog
                        // on start, and on completion it measures the cache again, hides the
                        // dialog and shows a toast.
                        DetPlayer.newInstance().clean(getContext(), new OnCleanListener() {
                            @Override
                            public void onStart() {
                                mHandler.sendEmptyMessage(HANDLER_MSG_CLEANING);
                            }

                            @Override
                            public void onComplete() {
                                mHandler.sendEmptyMessage(HANDLER_MSG_CLEANED);
                            }
                        });
                        break;
                    case SETTING_ID_METHOD:
                        if (mVideoConnTypeWindow == null) {
                            mVideoConnTypeWindow = new VideoConnTypeWindow(getBase());
                        }
                        mVideoConnTypeWindow.show(getView());

                        UsageManager.getInstance().pageUsage(301);
                        break;
                    case SETTING_ID_ABOUT:
                        Intent intent = new Intent(getBase(), BaseActivity.class);
                        intent.putExtra("fragment_name", AboutFragment.class.getName());
                        startActivity(intent);
                        break;
                    case SETTING_ID_UPDATE_PASSWORD:
                        // The success listener is attached only when the window is first created.
                        // It runs only while a service binder exists. It scans the saved UserInfo
                        // records for the id stored under auto_login_user_id, sets the new
                        // password on the first match through setPasswordName, and stops there.
                        if(mResetPasswordWindow == null) {
                            mResetPasswordWindow = new ResetPasswordWindow(getBase());
                            mResetPasswordWindow.setOnUpdatePasswordListener(
                                    new ResetPasswordWindow.OnUpdatePasswordListener() {
                                        @Override
                                        public void OnSucceed(String password) {
                                            if(getServiceBinder() != null) {
                                                int autoLoginUserId = FileUtils.getIntPref("auto_login_user_id");
                                                FinalDb finalDb = FinalDb.create(getBase());
                                                List<UserInfo> userInfos = finalDb.findAll(UserInfo.class);
                                                int length = userInfos.size();
                                                for (int i = 0; i < length; i++) {
                                                    if(autoLoginUserId == userInfos.get(i).getId()) {
                                                        UserInfo userInfo = userInfos.get(i);
                                                        userInfo.setPasswordName(password);
                                                        finalDb.update(userInfo);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    });
                        }
                        mResetPasswordWindow.show(getView());
                        break;
                    case SETTING_ID_RECORD_AUDIO:
                        Intent audioIntent = new Intent(getBase(), BaseActivity.class);
                        audioIntent.putExtra("fragment_name", AudioRecordFragment.class.getName());
                        startActivity(audioIntent);
                        break;
                }
            }
        });
    }

    /**
     * Rebuilds the list from scratch in display order: four sections, each a type 1 header
     * followed by type 2 rows. Each switch row's state comes from a boolean preference read at
     * build time. Clearing the adapter before addAll makes repeat calls replace the rows rather
     * than append to them.
     */
    private void loadSettingList() {
        List<PersonalItem> lists = new ArrayList<>();
        lists.add(new PersonalItem(1, getString(R.string.personal_setting_device)));
        lists.add(new PersonalItem(2, SETTING_ID_METHOD, getString(R.string.personal_item_video),
                R.mipmap.ic_personal_item_method));
        lists.add(new PersonalItem(2, SETTING_ID_STREAM, getString(R.string.personal_item_stream),
                R.mipmap.ic_personal_item_stream));
        lists.add(new PersonalItem(2, SETTING_ID_CHANNEL, getString(R.string.personal_item_channel),
                true,
                FileUtils.getBooleanPref("channel_type"),
                R.mipmap.ic_personal_item_channel));
        lists.add(new PersonalItem(2, SETTING_ID_CONTROL_PASSWORD,
                getString(R.string.personal_item_save_control_password),
                true,
                FileUtils.getBooleanPref("password_control_save"),
                R.mipmap.ic_personal_item_pass));
        lists.add(new PersonalItem(2, SETTING_ID_DETECTOR, getString(R.string.personal_item_open_detector_flow),
                true,
                FileUtils.getBooleanPref("open_detector_flow_window"),
                R.mipmap.ic_personal_item_detector));

        lists.add(new PersonalItem(1, getString(R.string.personal_setting_general)));
        lists.add(new PersonalItem(2, SETTING_ID_VOICE, getString(R.string.personal_item_voice),
                R.mipmap.ic_personal_item_voice));
        lists.add(new PersonalItem(2, SETTING_ID_LOCK, getString(R.string.personal_item_lock),
                true,
                FileUtils.getBooleanPref("password_lock_screen_open"),
                R.mipmap.ic_personal_item_lock));
        // The change-pattern row appears only while the lock preference is on. Turning the lock on
        // or off therefore changes the row count, which is why every change ends in a rebuild
        // through updateInfo.
        if (FileUtils.getBooleanPref("password_lock_screen_open")) {
            lists.add(new PersonalItem(2, SETTING_ID_LOCKED, getString(R.string.personal_item_lock_password),
                    R.mipmap.ic_personal_item_locked));
        }

        lists.add(new PersonalItem(1, getString(R.string.personal_setting_account)));
        // The switch shows the inverse of auto_login, and SwitchListener saves the inverse back,
        // so the two stay consistent. For example, a switch that is on stores auto_login as false.
        lists.add(new PersonalItem(2, SETTING_ID_AUTO_LOGIN, getString(R.string.personal_item_auto_login),
                true,
                !FileUtils.getBooleanPref("auto_login"),
                R.mipmap.ic_personal_item_login));
        lists.add(new PersonalItem(2, SETTING_ID_UPDATE_PASSWORD, getString(R.string.personal_item_update_password),
                R.mipmap.ic_personal_item_update));

        lists.add(new PersonalItem(1, getString(R.string.personal_setting_other)));
        lists.add(new PersonalItem(2, SETTING_ID_CLEAN, getString(R.string.personal_item_save_clean),
                R.mipmap.ic_personal_item_clean));
        lists.add(new PersonalItem(2, SETTING_ID_ABOUT, getString(R.string.personal_item_save_about),
                R.mipmap.ic_personal_item_about));
        lists.add(new PersonalItem(2, SETTING_ID_RECORD_AUDIO, getString(R.string.personal_item_record_audio),
                R.mipmap.ic_personal_item_record_audio));
        mAdapter.clear();
        mAdapter.addAll(lists);
    }

    /**
     * Reports whether the app may draw over other apps, with a different check per API level.
     * Below 19 it returns true without checking. From 19 to 22 it runs the app-ops check through
     * reflection. From 23 to 25 it asks Settings.canDrawOverlays. From 26 up it queries the
     * system_alert_window op.
     */
    private boolean checkAlertWindowsPermission(Context context) {
        if (Build.VERSION.SDK_INT < 19) {    // 4.4
            return true;
        }

        if (Build.VERSION.SDK_INT < 23) {    // 6.0
            Class clazz = Context.class;
            // Any reflection failure, or a service-name field that is not a String, is reported as
            // not granted.
            try {
                Field field = clazz.getDeclaredField("APP_OPS_SERVICE");
                field.setAccessible(true);
                Object obj = field.get(clazz);
                if (!(obj instanceof String)) {
                    return false;
                }
                String str = (String) obj;
                obj = clazz.getMethod("getSystemService", String.class).invoke(context, str);
                clazz = Class.forName("android.app.AppOpsManager");
                field = clazz.getDeclaredField("MODE_ALLOWED");
                field.setAccessible(true);
                Method method = clazz.getMethod("checkOp", int.class, int.class, String.class);
                // The op code is passed as given. The result is compared with MODE_ALLOWED, read
                // by reflection from the same AppOpsManager class.
                int result = (int) method.invoke(obj, 24, Binder.getCallingUid(), context.getPackageName());

                return result == field.getInt(clazz);
            } catch (Exception e) {
                return false;
            }
        }

        if(Build.VERSION.SDK_INT >= 26) {
            AppOpsManager apposManager = ((AppOpsManager)context.getSystemService(context.APP_OPS_SERVICE));
            if(apposManager == null) {
                return false;
            }
            // Allowed and ignored modes both return true. Every other mode, like a null manager,
            // returns false.
            int checkResult = apposManager.checkOpNoThrow("android:system_alert_window", android.os.Process.myUid(), context.getPackageName());
            switch (checkResult) {
                case AppOpsManager.MODE_ALLOWED:
                case AppOpsManager.MODE_IGNORED:
                    return true;
            }

            return false;
        }

        return Settings.canDrawOverlays(context);
    }

    /**
     * Reads the switch's new state and the setting id from its tag, then writes the matching
     * preference and runs any side effect. It always ends with updateInfo, so rows can appear or
     * vanish and every switch redraws from preferences.
     */
    private class SwitchListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            boolean isChecked = ((SwitchCompat)v).isChecked();
            int id = (int)v.getTag();
            switch (id) {
                case SETTING_ID_ALARM:
                    // With no service binder, the preference is still saved but the sensor server
                    // is neither started nor stopped.
                    FileUtils.saveBooleanPref("shake_alarm_quickly", isChecked);
                    if (isChecked) {
                        showLongToast(getString(R.string.personal_item_alarm_tip));
                        if(getServiceBinder() != null) {
                            getServiceBinder().startSensorServer();
                        }
                    } else {
                        if(getServiceBinder() != null) {
                            getServiceBinder().stopSensorServer();
                        }
                    }
                    break;
                case SETTING_ID_LOCK:
                    // Turning the lock on saves nothing here and only opens the pattern window
                    // with type 1. Turning it off saves false at once.
                    if (isChecked) {
                        showGraphLockWindow(1);
                    } else {
                        FileUtils.saveBooleanPref("password_lock_screen_open", false);
                    }
                    updateInfo();
                    break;
                case SETTING_ID_AUTO_LOGIN:
                    // Stored inverted to match loadSettingList. Switching on also resets the
                    // remembered user id to -1.
                    FileUtils.saveBooleanPref("auto_login", !isChecked);
                    if(isChecked) {
                        FileUtils.saveIntPref("auto_login_user_id", -1);
                    }
                    break;
                case SETTING_ID_CHANNEL:
                    FileUtils.saveBooleanPref("channel_type", isChecked);
                    break;
                case SETTING_ID_CONTROL_PASSWORD:
                    FileUtils.saveBooleanPref("password_control_save", isChecked);
                    break;
                case SETTING_ID_DETECTOR:
                    // The preference is saved before the permission check, so it stays on even
                    // when the overlay permission is missing. In that case the overlay settings
                    // action is read by reflection and opened for this package in a new task. Any
                    // failure there is logged and shown as a toast.
                    FileUtils.saveBooleanPref("open_detector_flow_window", isChecked);
                    if(isChecked) {
                        if (!checkAlertWindowsPermission(getContext())) {
                            try {
                                Field field = Settings.class.getDeclaredField("ACTION_MANAGE_OVERLAY_PERMISSION");
                                Intent settingIntent = new Intent(field.get(null).toString()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                settingIntent.setData(Uri.parse("package:" + getContext().getPackageName()));
                                getBase().startActivity(settingIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                showLongToast(getString(R.string.personal_setting_open_flow_permission_failed));
                            }
                        }
                    }
                    break;
            }
            updateInfo();
        }
    }

    /**
     * Builds a new pattern window on each call: type 1 sets up a lock, type 2 changes it. A
     * successful pattern is saved under password_lock_screen. Cancel, success and dismiss each
     * call updateInfo, so the lock rows follow the stored state whichever way the window closes.
     */
    private void showGraphLockWindow(final int type) {
        final GraphLockSetWindow graphLockSetWindow = new GraphLockSetWindow(getBase(), type);
        graphLockSetWindow.setOnPasswordSettingListener(new GraphLockSetWindow.OnPasswordSettingListener() {
            @Override
            public void onCancel() {
                // Only a lock being set up (type 1) stays off; cancelling a change keeps the lock.
                if (type == 1) {
                    FileUtils.saveBooleanPref("password_lock_screen_open", false);
                }
                updateInfo();
            }

            @Override
            public void onSucceed(String graphLockPwd) {
                FileUtils.savePref("password_lock_screen", graphLockPwd);
                updateInfo();
            }
        });
        graphLockSetWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                updateInfo();
            }
        });
        graphLockSetWindow.show(getView());
    }

    private void getCacheSize() {
        // The context is captured on the main thread before the worker starts. Each call starts
        // its own thread, so with two calls close together the one that finishes last sets
        // mCacheSize.
        final Context context = getContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                mCacheSize = DetPlayer.newInstance().getCacheTotalSize(context);
                mHandler.sendEmptyMessage(HANDLER_MSG_UPDATE_INFO);
            }
        }).start();
    }

    /**
     * Created with no looper argument, so it binds to the looper of the thread that builds the
     * fragment. That makes it the place where results from worker threads reach the UI.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A size or clean result that comes after the screen is left is dropped.
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case HANDLER_MSG_UPDATE_INFO:
                    updateInfo();
                    break;
                case HANDLER_MSG_CLEANING:
                    showDialog(getString(R.string.personal_item_cleaning));
                    break;
                case HANDLER_MSG_CLEANED:
                    // The new size appears once this fresh measurement posts back with code 100.
                    getCacheSize();
                    hideDialog();
                    showToast(getString(R.string.personal_item_cleanup));
                    break;
            }
        }
    };

    /**
     * On press, the view shrinks to 94% and back over 100 ms. Returning false leaves the event
     * unconsumed, so the view's click still fires.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ObjectAnimator
                    .ofPropertyValuesHolder(
                            v,
                            PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.94f, 1.0f),
                            PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.94f, 1.0f))
                    .setDuration(100)
                    .start();
        }
        return false;
    }

}
