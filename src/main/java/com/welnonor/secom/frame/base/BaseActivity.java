/*
 * Hosts a stack of BaseFragments in the fl_base_content container and keeps a binding to
 * AppService for them. onCreate binds the service and, on a first start only, instantiates the
 * fragment class named by the fragment_name extra. switchFragment either pushes, hiding the old
 * top, or replaces it. goBack and the back key pop the stack and call onRestart on the revealed
 * fragment, or finish when the back stack is empty. The stack is rebuilt from the
 * FragmentManager's fragments on every query, and getRootFragment lets subclasses supply a
 * fragment beneath it.
 */
package com.welnonor.secom.frame.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.welnonor.secom.AppService;
import com.welnonor.secom.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用界面容器：以 extra "fragment_name"（Fragment 类名）启动，其余 extra 作为该 Fragment 的参数。
 * switchFragment(next, true) 压入下一个界面，返回键弹出；栈空时关闭本界面。
 * 同时绑定 AppService，供 Fragment 通过 getServiceBinder() 使用。
 */
public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";
    public static final String FRAGMENT_NAME = "fragment_name";

    private AppService.ServiceBinder mServiceBinder;
    private boolean mServiceBound;

    /**
     * Stores the binder and tells the binder which activity it is bound to; the binder is cleared
     * again on disconnect and in onDestroy, so getServiceBinder can return null.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected " + name);
            if (service instanceof AppService.ServiceBinder) {
                mServiceBinder = (AppService.ServiceBinder) service;
                mServiceBinder.setBindActivity(BaseActivity.this);
                // 通知已显示的界面服务已连接
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    // Fragments whose view is not created yet are skipped here; they must read
                    // getServiceBinder later themselves.
                    if (fragment instanceof BaseFragment && fragment.getView() != null) {
                        ((BaseFragment) fragment).onServiceBinder();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected " + name);
            mServiceBinder = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // The result is remembered so that onDestroy unbinds only when the bind actually
        // succeeded.
        mServiceBound = bindService(new Intent(this, AppService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        // On recreation the FragmentManager restores the fragments itself, so adding the start
        // fragment again would stack a duplicate.
        if (savedInstanceState == null) {
            String name = getIntent().getStringExtra(FRAGMENT_NAME);
            if (!TextUtils.isEmpty(name)) {
                // All extras become the fragment's arguments, the fragment_name entry included.
                // The class must be a BaseFragment subclass or the cast fails.
                Bundle args = getIntent().getExtras();
                switchFragment((BaseFragment) Fragment.instantiate(this, name, args), false);
            }
        }
    }

    /**
     * 界面布局，须含 id 为 fl_base_content 的 Fragment 容器
     */
    protected int getLayoutId() {
        return R.layout.activity_base;
    }

    public AppService.ServiceBinder getServiceBinder() {
        return mServiceBinder;
    }

    /**
     * 切换界面
     *
     * @param fragment       下一个界面
     * @param addToBackStack true: 压栈，当前界面隐藏并保留，返回时恢复；false: 替换当前界面
     */
    public void switchFragment(BaseFragment fragment, boolean addToBackStack) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Captured before the transaction, because afterwards the new fragment is the top and
        // would be the one told it was covered.
        BaseFragment current = getCurrentFragment();
        BaseFragment top = getTopFragment();
        if (top != null) {
            if (addToBackStack) {
                transaction.hide(top);
            } else {
                // Replacing removes the top without a back stack entry, so a later goBack cannot
                // return to it.
                transaction.remove(top);
            }
        }
        // The tag and back stack name are the fragment's class name, so two instances of one class
        // share a tag.
        transaction.add(R.id.fl_base_content, fragment, fragment.getClass().getName());
        if (addToBackStack) {
            transaction.addToBackStack(fragment.getClass().getName());
        }
        // The transaction is executed immediately, so getStackFragments already sees the new
        // fragment when this method returns; commitAllowingStateLoss avoids the exception a commit
        // throws after the state is saved.
        transaction.commitAllowingStateLoss();
        manager.executePendingTransactions();
        // onSwitch is sent only on a push. current may be the root fragment when the stack was
        // empty.
        if (addToBackStack && current != null) {
            current.onSwitch();
        }
    }

    /**
     * 返回上一个界面，没有上一个界面时关闭本界面
     */
    public void goBack() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            // The pop runs synchronously, so getCurrentFragment already returns the fragment that
            // is shown again.
            manager.popBackStackImmediate();
            BaseFragment current = getCurrentFragment();
            if (current != null) {
                current.onRestart();
            }
        } else {
            finish();
        }
    }

    /**
     * 把结果交给 from 下面的界面（打开 from 的界面）
     */
    void onFragmentResult(BaseFragment from, int requestCode, int resultCode, Intent data) {
        List<BaseFragment> stack = getStackFragments();
        // Example: with stack [A, B, C], from = C gives index 2, so B receives the result. from =
        // A gives index 0, and from outside the stack gives -1; both fall back to the root, which
        // is null here, so the result is dropped.
        int index = stack.indexOf(from);
        BaseFragment previous = index > 0 ? stack.get(index - 1) : getRootFragment();
        if (previous != null && previous != from) {
            previous.onFragmentResult(requestCode, resultCode, data);
        }
    }

    /**
     * 容器 fl_base_content 中的界面，按压入顺序
     */
    private List<BaseFragment> getStackFragments() {
        List<BaseFragment> stack = new ArrayList<>();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // getId is the container id, so fragments placed in other containers are left out;
            // fragments already being removed are also excluded so a pop in progress does not
            // count.
            if (fragment instanceof BaseFragment && fragment.getId() == R.id.fl_base_content
                    && !fragment.isRemoving()) {
                stack.add((BaseFragment) fragment);
            }
        }
        return stack;
    }

    /**
     * 栈顶界面
     */
    protected BaseFragment getTopFragment() {
        List<BaseFragment> stack = getStackFragments();
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * 栈底之下的界面（如 MainActivity 的当前标签页），BaseActivity 没有
     */
    protected BaseFragment getRootFragment() {
        return null;
    }

    /**
     * 当前显示的界面
     */
    public BaseFragment getCurrentFragment() {
        BaseFragment top = getTopFragment();
        return top != null ? top : getRootFragment();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        BaseFragment current = getCurrentFragment();
        // Forwarded so the visible fragment re-registers what it dropped while the activity was in
        // the background.
        if (current != null) {
            current.onRestart();
        }
    }

    @Override
    public void onBackPressed() {
        BaseFragment current = getCurrentFragment();
        // The fragment gets the back key first; only when it returns false is the stack popped or
        // the activity finished.
        if (current != null && current.onBackPressed()) {
            return;
        }
        goBack();
    }

    @Override
    protected void onDestroy() {
        // The service connection is unbound before the super call, and the binder reference is
        // dropped, so fragments see null afterwards.
        if (mServiceBound) {
            unbindService(mServiceConnection);
            mServiceBound = false;
        }
        mServiceBinder = null;
        super.onDestroy();
    }
}
