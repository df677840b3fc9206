/*
 * Base for every screen: after the view exists it fills @Id fields by reflection, wires the
 * toolbar back button to goBack, and keeps per-lifecycle registrations. EventBus registration
 * lasts from onStart to onStop. The message issue interceptor is registered on resume or onRestart
 * and dropped on pause, and the latest registering fragment is recorded in a static owner field.
 * Toasts and the progress dialog post to the UI thread through the hosting BaseActivity and do
 * nothing when detached. Navigation, results and the service binder are forwarded to that
 * activity; the JY login state is kept in preferences via FileUtils.
 */
package com.welnonor.secom.frame.base;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.welnonor.secom.AppService;
import com.welnonor.secom.R;
import com.welnonor.secom.entity.ThingsChange;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.service.agent.Arguments;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.service.entity.Message;
import com.welnonor.secom.frame.service.interceptor.MessageIssueInterceptor;
import com.welnonor.secom.frame.service.manager.MessageIssueManager;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.welnonor.secom.utils.FileUtils;
import com.welnonor.secom.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.lang.reflect.Field;

/**
 * 所有界面的基类：注解 {@link Id} 绑定控件，标题栏、提示框、消息下发、服务绑定等公共功能。
 */
public class BaseFragment extends Fragment {
    private static final String TAG = "BaseFragment";

    /** 保存"JY"云登录凭证与昵称的配置项 */
    private static final String PREF_JY_COOKIE = "login_jy_cookie";
    private static final String PREF_JY_NAME = "login_jy_name";

    /** 当前注册了消息下发拦截的界面 */
    private static BaseFragment sIssueMessageOwner;

    protected Logger mLog;

    private ProgressDialog mDialog;

    /**
     * One interceptor object per fragment, forwarding to issueMessage. It may run off the main
     * thread, so issueMessage must not touch views directly.
     */
    private MessageIssueInterceptor mIssueInterceptor = new MessageIssueInterceptor() {
        @Override
        public boolean issue(Message message) {
            return issueMessage(message);
        }
    };

    public BaseFragment() {
        // The log tag is the runtime subclass's simple name, not BaseFragment.
        mLog = new Logger(getClass().getSimpleName(), Log.VERBOSE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fields are filled before a subclass's own onViewCreated code that runs after its super
        // call, so that code can already use them.
        bindViews(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only subclasses whose getToolbar returns a toolbar get the back button wired; the view
        // exists by now, so @Id-bound toolbars are available.
        BaseToolBar toolBar = getToolbar();
        if (toolBar != null) {
            toolBar.setOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }
    }

    /**
     * 按 {@link Id} 注解查找控件并赋给字段，onClick/onTouch 为 true 时以本界面为监听器
     */
    private void bindViews(View view) {
        // Walks from the runtime class up to, but not including, BaseFragment. Example: for
        // MyFragment extends ListBase extends BaseFragment, fields declared in both MyFragment and
        // ListBase are bound.
        for (Class<?> clazz = getClass(); clazz != null && clazz != BaseFragment.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                Id id = field.getAnnotation(Id.class);
                if (id == null) {
                    continue;
                }
                View child = view.findViewById(id.id());
                // A missing view is only logged; the field keeps its previous value, usually null.
                if (child == null) {
                    Log.w(TAG, clazz.getSimpleName() + "." + field.getName() + ": no view found");
                    continue;
                }
                try {
                    // Needed because annotated fields are normally private to the subclass.
                    field.setAccessible(true);
                    field.set(this, child);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                if (id.onClick()) {
                    child.setOnClickListener((View.OnClickListener) this);
                }
                if (id.onTouch()) {
                    child.setOnTouchListener((View.OnTouchListener) this);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when an object is registered twice, hence the check. The @Subscribe
        // method onEventMain declared here gives every subclass at least one subscriber method,
        // which EventBus requires for registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers only when the subclass opts in through registerIssueMessage.
        registerIssueInterceptor();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters only if this fragment is still the owner, so a fragment that registered
        // later keeps its interceptor.
        if (sIssueMessageOwner == this) {
            MessageIssueManager.getInstance().unregisterMessageIssueInterceptor();
            sIssueMessageOwner = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Events posted while the fragment is stopped are not delivered to it.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        // Dismissal is posted to the UI thread while the activity is still reachable through
        // getBase.
        hideDialog();
        super.onDestroy();
    }

    private void registerIssueInterceptor() {
        if (registerIssueMessage()) {
            MessageIssueManager.getInstance().registerMessageIssueInterceptor(mIssueInterceptor);
            // Recording the owner makes the previous owner's onPause skip unregistering, since it
            // no longer matches.
            sIssueMessageOwner = this;
        }
    }

    /**
     * @return true: 界面显示时接收下发的消息（issueMessage）
     */
    protected boolean registerIssueMessage() {
        return false;
    }

    /**
     * 下发的消息，可能在非主线程调用
     *
     * @return true: 已处理，不再通知；false: 继续通知
     */
    protected boolean issueMessage(Message message) {
        return false;
    }

    /**
     * 设备变化（EventBus）
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMain(ThingsChange thingsChange) {
    }

    /**
     * 服务连接成功
     */
    protected void onServiceBinder() {
    }

    /**
     * 被新界面覆盖
     */
    public void onSwitch() {
    }

    /**
     * 重新显示：上层界面返回，或所在界面重新回到前台
     */
    public void onRestart() {
        // A fragment hidden by a push is not paused, but the pushed one registers and then
        // unregisters on its pause when popped; re-registering here restores interception for the
        // revealed screen.
        registerIssueInterceptor();
    }

    /**
     * 返回键
     *
     * @return true: 已处理
     */
    public boolean onBackPressed() {
        return false;
    }

    public BaseActivity getBase() {
        return (BaseActivity) getActivity();
    }

    public AppService.ServiceBinder getServiceBinder() {
        BaseActivity base = getBase();
        // Null when the fragment is detached or the service has not connected yet.
        return base != null ? base.getServiceBinder() : null;
    }

    public Arguments getUserArguments() {
        return ThingsAgent.getInstance().getArguments();
    }

    /**
     * 返回上一个界面
     */
    public void goBack() {
        BaseActivity base = getBase();
        if (base != null) {
            base.goBack();
        }
    }

    /**
     * 把结果交给打开本界面的界面（其 onFragmentResult）
     */
    protected void startForFragmentResult(int requestCode, int resultCode, Intent data) {
        BaseActivity base = getBase();
        if (base != null) {
            // The activity picks the fragment below this one in its stack as the receiver; see
            // BaseActivity.onFragmentResult.
            base.onFragmentResult(this, requestCode, resultCode, data);
        }
    }

    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
    }

    // ---------------- 标题栏 ----------------

    /**
     * 界面的标题栏，没有时为 null
     */
    public BaseToolBar getToolbar() {
        return null;
    }

    public void setTitle(String title) {
        // Each toolbar setter is a no-op when getToolbar returns null, which is the default.
        if (getToolbar() != null) {
            getToolbar().setTitle(title);
        }
    }

    public void setCenterTitle(String title) {
        if (getToolbar() != null) {
            getToolbar().setCenterTitle(title);
        }
    }

    public void setCenterSubTitle(String subTitle) {
        if (getToolbar() != null) {
            getToolbar().setCenterSubTitle(subTitle);
        }
    }

    public void setRightText(String text) {
        if (getToolbar() != null) {
            getToolbar().setRightText(text);
        }
    }

    public void setRightImage(Drawable drawable) {
        if (getToolbar() != null) {
            getToolbar().setRightImage(drawable);
        }
    }

    public void setRightResource(int resId) {
        if (getToolbar() != null) {
            getToolbar().setRightResource(resId);
        }
    }

    public void setOnRightTextClickListener(View.OnClickListener listener) {
        if (getToolbar() != null) {
            getToolbar().setOnRightTextClickListener(listener);
        }
    }

    public void setOnRightImageClickListener(View.OnClickListener listener) {
        if (getToolbar() != null) {
            getToolbar().setOnRightImageClickListener(listener);
        }
    }

    // ---------------- 提示 ----------------

    public void showToast(String msg) {
        toast(msg, Toast.LENGTH_SHORT);
    }

    public void showLongToast(String msg) {
        toast(msg, Toast.LENGTH_LONG);
    }

    /**
     * Posting to the UI thread lets callers show toasts from worker threads, such as inside
     * issueMessage; a detached fragment shows nothing.
     */
    private void toast(final String msg, final int duration) {
        final BaseActivity base = getBase();
        if (base == null) {
            return;
        }
        base.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(base, msg, duration).show();
            }
        });
    }

    public void showDialog() {
        showDialog(null);
    }

    /**
     * 显示等待框
     */
    public void showDialog(final String msg) {
        final BaseActivity base = getBase();
        // A finishing activity cannot host a new dialog, so the request is ignored.
        if (base == null || base.isFinishing()) {
            return;
        }
        base.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A single dialog is created lazily and reused; a second call only changes its
                // message and does not stack dialogs.
                if (mDialog == null) {
                    mDialog = new ProgressDialog(base);
                    mDialog.setCanceledOnTouchOutside(false);
                }
                // A null or empty message falls back to the default loading text.
                mDialog.setMessage(TextUtils.isEmpty(msg) ? getString(R.string.base_dialog_loading) : msg);
                if (!mDialog.isShowing()) {
                    mDialog.show();
                }
            }
        });
    }

    public void hideDialog() {
        BaseActivity base = getBase();
        if (base == null) {
            return;
        }
        base.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        });
    }

    // ---------------- "JY"云登录 ----------------

    /**
     * @return true: 已登录"JY"云
     */
    public boolean checkLogin() {
        // Login is judged only by a non-empty saved cookie; saving an empty cookie therefore reads
        // as logged out.
        return !TextUtils.isEmpty(getJYCookie());
    }

    public String getJYCookie() {
        return FileUtils.getPref(PREF_JY_COOKIE);
    }

    public void saveJYCookie(String cookie) {
        FileUtils.savePref(PREF_JY_COOKIE, cookie);
    }

    public String getJYNickname() {
        return FileUtils.getPref(PREF_JY_NAME);
    }

    public void saveJYName(String name) {
        FileUtils.savePref(PREF_JY_NAME, name);
    }
}
