/*
 * Hosts the four tab screens in a FragmentTabHost and responds to alarms in two ways. Each Message
 * posted on EventBus opens the floating alarm window on the main thread. The "DETECTOR_ACTION"
 * broadcast has its extras turned into a DetectorImageFragment shown above the current tab.
 * getRootFragment tells the base activity which tab fragment lies beneath any pushed screens. Both
 * registrations made in onCreate are undone in onDestroy, so the two methods must stay paired.
 */
package com.welnonor.secom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;

import com.welnonor.secom.contact.ContactFragment;
import com.welnonor.secom.detector.DetectorImageFragment;
import com.welnonor.secom.detector.DetectorWindowManager;
import com.welnonor.secom.device.DeviceFragment;
import com.welnonor.secom.frame.base.BaseActivity;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.service.entity.Message;
import com.welnonor.secom.home.HomeFragment;
import com.welnonor.secom.personal.PersonalFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 主界面：首页、设备、联系人、我的四个标签页
 */
public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";

    /**
     * Set in onCreate; getTabHost and getRootFragment return or use null before that.
     */
    private FragmentTabHost mTabHost;

    /**
     * 报警悬浮窗的"图片"按钮发出的广播：在主界面上打开该报警的图片
     */
    private final BroadcastReceiver mDetectorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switchFragment(DetectorImageFragment.newInstance(intent.getExtras()), true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // The receiver stays registered from onCreate to onDestroy, so it also fires while the
        // activity is in the background.
        registerReceiver(mDetectorReceiver, new IntentFilter("DETECTOR_ACTION"));
        mTabHost = findViewById(android.R.id.tabhost);
        // setup has to run before any addTab call; tab fragments are placed in the
        // fl_main_tab_content container.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.fl_main_tab_content);
        // 标签页依次为：首页、设备、联系人、我的
        addTab(HomeFragment.class, R.string.main_tab_home);
        addTab(DeviceFragment.class, R.string.main_tab_device);
        addTab(ContactFragment.class, R.string.main_tab_contact);
        addTab(PersonalFragment.class, R.string.main_tab_personal);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mDetectorReceiver);
        super.onDestroy();
    }

    /**
     * AppService 发出的报警联动消息：打开报警悬浮窗
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMain(Message message) {
        // The window is created with the application context rather than this activity.
        DetectorWindowManager.getInstance().createDetectorWindow(getApplicationContext(), message);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    /**
     * 添加一个标签页
     *
     * @param clazz   标签页界面
     * @param titleId 标签名称
     */
    private void addTab(Class<? extends BaseFragment> clazz, int titleId) {
        // The tab tag is the fragment's class name, which getRootFragment later looks up through
        // getCurrentTabTag.
        mTabHost.addTab(mTabHost.newTabSpec(clazz.getName()).setIndicator(getString(titleId)), clazz, null);
    }

    public FragmentTabHost getTabHost() {
        return mTabHost;
    }

    /**
     * 当前标签页，在压入的界面之下
     */
    @Override
    protected BaseFragment getRootFragment() {
        // Returns null when the current tab's fragment has not been added yet or is not a
        // BaseFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
        return fragment instanceof BaseFragment ? (BaseFragment) fragment : null;
    }

    /**
     * 标签页收到的下发消息
     */
    public void receiveMessage(Message message) {
        // Only logs the message; nothing else is done with it.
        Log.d(TAG, "receiveMessage: " + message);
    }
}
