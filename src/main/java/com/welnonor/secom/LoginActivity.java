/*
 * Shows the stored login accounts and lets the user pick one and sign in, or add, edit, delete,
 * back up and restore them. Accounts live in a FinalDb table; loadUserInfo copies them into
 * mUserList, which both a ViewPager adapter and a ListView adapter read, and which one is visible
 * depends on the list size against MAX. A login starts with showLoginDialog, which saves the
 * chosen id and arms a 20-second timer; the LoginDialog callbacks cancel that timer, and failure
 * or cancel clear the saved id so auto-login won't retry it. Backup and restore run on worker
 * threads against a file under external storage and reload the UI afterwards. onCreate must build
 * the adapters before onStart calls loadUserInfo, which notifies them.
 */
package com.welnonor.secom;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.Snackbar;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welnonor.detector.player.DetPlayer;
import com.welnonor.secom.entity.UserInfo;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.widget.AccountMorePanel;
import com.welnonor.secom.frame.widget.AccountPanel;
import com.welnonor.secom.frame.widget.LoginDialog;
import com.welnonor.secom.frame.widget.WebDialog;
import com.welnonor.secom.utils.EncryptUtils;
import com.welnonor.secom.utils.FileUtils;
import com.welnonor.secom.utils.RxTimerUtils;
import com.lorreno.opensdk.api.LCOpenSDK_Api;
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.adapter.abs.ViewHolder;
import com.lyx.frame.permission.Permission;
import com.lyx.frame.permission.PermissionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class LoginActivity extends AppCompatActivity implements LoginDialog.OnLoginListener, AccountPanel.OnResultListener {
    private static final String TAG = "LoginActivity";
    /**
     * Account count above which the vertical ListView is shown instead of the ViewPager; at or
     * below it the pager is visible and the list is INVISIBLE.
     */
    private static final int MAX = 600;

    private ViewPager mViewPager;
    private ConstraintLayout rootView;

    /**
     * Shared backing list for both the pager Adapter and mAdapter, holding the database rows in
     * reverse of findAll order; positions captured by click listeners index into it.
     */
    private List<UserInfo> mUserList;

    private Adapter adapter;
    private TextView addAccountTV;
    private LoginDialog loginDialog;
    private PermissionManager permissionManager;

    private CommonAdapter<UserInfo> mAdapter;
    private ListView mListView;

    /**
     * Checked means automatic backup is on, but the preference "auto_backup_account" stores the
     * opposite value, so true in the preference means backup is off.
     */
    private CheckBox backupCB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mUserList = new ArrayList<UserInfo>();

        // Built before any MoreClick can fire; its order fixes the menu indexes used in onSelect,
        // where 0 is edit and 1 is delete.
        moreList = new ArrayList<String>();
        moreList.add(getString(R.string.login_item_more_edit));
        moreList.add(getString(R.string.login_item_more_delete));

        rootView = findViewById(R.id.login_root);
        mViewPager = findViewById(R.id.vp_login);
        ImageView topIV = findViewById(R.id.iv_login_top);
        // Top image height keeps a 1000:1024 width-to-height ratio; for a 1080-pixel-wide screen,
        // 1080 * 1024 / 1000 = 1105 pixels with integer division.
        int w = getResources().getDisplayMetrics().widthPixels;
        int h = w * 1024 / 1000;
        topIV.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, h));
        // The height is also applied through a cloned ConstraintSet so the constraint layout does
        // not override the layout params set just above.
        ConstraintSet set = new ConstraintSet();
        set.clone(rootView);
        set.constrainHeight(R.id.iv_login_top, h);
        set.applyTo(rootView);
        addAccountTV = findViewById(R.id.tv_login_add_account_tip);
        addAccountTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAccount();
            }
        });

        backupCB = findViewById(R.id.tv_login_backup_tip);
        backupCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the negation, so checking the box saves false and onStart will then run
                // backup().
                FileUtils.saveBooleanPref("auto_backup_account", !isChecked);
            }
        });
        boolean autoBackup = FileUtils.getBooleanPref("auto_backup_account");
        // Restores the box from the negated preference so the displayed state matches what the
        // listener saves.
        backupCB.setChecked(!autoBackup);

        findViewById(R.id.tv_login_recover_tip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recoverTip();
            }
        });

        adapter = new Adapter();
        // Keeps up to three pages on each side alive; the page margin separates neighbouring
        // account cards.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setPageMargin(80);
        mViewPager.setAdapter(adapter);

        // Must run before onStart, because loadUserInfo calls notifyDataSetChanged on mAdapter.
        setListViewAdapter();

        Intent commonIntent = new Intent(this, AppService.class);
        startService(commonIntent);

        checkPermission();
    }

    /**
     * Binds the ListView used when there are more than MAX accounts; each row shows the user,
     * server details, and buttons to log in, edit or delete that account.
     */
    private void setListViewAdapter() {
        mListView = findViewById(R.id.lv_login_list);
        mAdapter = new CommonAdapter<UserInfo>(this, mUserList, R.layout.item_login_account) {
            @Override
            public void convert(ViewHolder holder, final UserInfo info, final int position) {
                holder.setText(R.id.tv_item_login_user_name, info.getUserName());
                TextView contentTV = holder.getView(R.id.tv_item_login_user_content);
                CheckBox domainCB = holder.getView(R.id.cb_item_login_domain);
                CheckBox simCB = holder.getView(R.id.cb_item_login_sim);
                TextView loginTV = holder.getView(R.id.tv_item_login_login);
                TextView editTV = holder.getView(R.id.tv_item_login_edit);
                ImageView deleteIV = holder.getView(R.id.iv_item_login_delete);
                if (info.isDomainLogin()) {
                    domainCB.setVisibility(View.VISIBLE);
                    domainCB.setChecked(true);
                    // Domain rows show an optional server-name line followed by the domain
                    // address, with no port; for example an empty server name yields just the
                    // domain-address label plus the address.
                    contentTV.setText((TextUtils.isEmpty(info.getServerName()) ? new StringBuilder() : new StringBuilder().append(getString(R.string.login_server_name)).append(info.getServerName()).append("\n"))
                            .append(getString(R.string.login_domain_address)).append(info.getServerAddress())
                            .toString());
                } else {
                    domainCB.setVisibility(View.GONE);
                    // Non-domain rows always show address and port on one line, separated by two
                    // spaces, with the server-name line prepended only when a name is set.
                    contentTV.setText(TextUtils.isEmpty(info.getServerName())
                            ? new StringBuilder().append(getString(R.string.login_server_address)).append(info.getServerAddress())
                                .append("  ").append(getString(R.string.login_server_port)).append(info.getPort())
                                .toString()
                            : new StringBuilder().append(getString(R.string.login_server_name)).append(info.getServerName()).append("\n")
                                .append(getString(R.string.login_server_address)).append(info.getServerAddress())
                                .append("  ").append(getString(R.string.login_server_port)).append(info.getPort())
                                .toString());
                }
                if (info.isBindSIM()) {
                    simCB.setVisibility(View.VISIBLE);
                    simCB.setChecked(true);
                } else {
                    simCB.setVisibility(View.GONE);
                }
                // The listener keeps the row position and looks the account up in mUserList at
                // click time.
                loginTV.setOnClickListener(new Listener(position));
                editTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addAccount(info);
                    }
                });
                deleteIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletes the row from the database and the shared list immediately, with
                        // no confirmation, then refreshes both adapters and re-chooses which view
                        // is visible for the new size.
                        FinalDb db = FinalDb.create(LoginActivity.this);
                        db.delete(info);
                        mUserList.remove(info);
                        adapter.notifyDataSetChanged();
                        mAdapter.notifyDataSetChanged();

                        if (mUserList.size() > MAX){
                            mViewPager.setVisibility(View.INVISIBLE);
                            mListView.setVisibility(View.VISIBLE);
                        }else {
                            mViewPager.setVisibility(View.VISIBLE);
                            mListView.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        };

        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();
        // Reloads on every start so edits made elsewhere or a finished restore appear; when the
        // preference is false a backup is written from the database each time the activity starts.
        loadUserInfo();
        if (!FileUtils.getBooleanPref("auto_backup_account")) {
            backup();
        }
        // Runs after the list is loaded, so an existing session still skips straight to the main
        // screen.
        checkBeforeIsLogin();
    }

    private void checkBeforeIsLogin() {
        // A non-null session in the agent's arguments means a login is already active, so this
        // screen is finished and replaced by the main activity.
        if (ThingsAgent.getInstance().getArguments().getSession() != null) {      // 已经登录过，退出到主页
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void loadUserInfo() {
        FinalDb db = FinalDb.create(this);
        List<UserInfo> userInfos = db.findAll(UserInfo.class);
        // Reversing puts the rows that findAll returns last at the top of both views.
        Collections.reverse(userInfos);
        mUserList.clear();
        mUserList.addAll(userInfos);
        adapter.notifyDataSetChanged();
        // Only the list adapter needs refreshing when it is the visible one; the pager adapter is
        // always notified above.
        if (mUserList.size() > MAX){
            mAdapter.notifyDataSetChanged();
            mViewPager.setVisibility(View.INVISIBLE);
            mListView.setVisibility(View.VISIBLE);
        }else {
            mViewPager.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Writes every stored account to backup/userInfo.file under the package-named folder in
     * external storage, replacing any earlier file; it silently does nothing without write
     * permission or when the table is empty.
     */
    private void backup() {
        if (PermissionManager.checkPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FinalDb db = FinalDb.create(getApplicationContext());
                    List<UserInfo> userInfos = db.findAll(UserInfo.class);
                    if (userInfos == null || userInfos.size() == 0) {
                        return;
                    }

                    // The folder path ends with a slash so the file name can be appended directly
                    // below.
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getPackageName() + "/backup/";
                    // 判断文件夹是否存在，不存在创建文件夹
                    File dir = new File(path);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    // 判断文件是否存在，存在则删除之前文件
                    File file = new File(path + "userInfo.file");
                    if (file.exists()) {
                        file.delete();
                    }

                    FileOutputStream fileOutputStream = null;
                    try {
                        fileOutputStream = new FileOutputStream(file);
                        // Each record is its own encoded chunk: fields on "\n"-separated lines
                        // prefixed user, pass, server, address, port, sim and domain, closed by
                        // "\n\r\n", which recover() later splits on "\r\n".
                        for (UserInfo userInfo : userInfos) {
                            StringBuilder builder = new StringBuilder();
                            builder.append("user:").append(userInfo.getUserName())
                                    .append("\npass:") // 密码不写入共享存储，恢复后需重新输入
                                    .append("\nserver:").append(userInfo.getServerName())
                                    .append("\naddress:").append(userInfo.getServerAddress())
                                    .append("\nport:").append(userInfo.getPort())
                                    .append("\nsim:").append(userInfo.isBindSIM())
                                    .append("\n" + "domain:").append(userInfo.isDomainLogin())
                                    .append("\n\r\n");
                            fileOutputStream.write(EncryptUtils.encode(builder.toString()).getBytes());
                        }
                        fileOutputStream.close();
                        Log.i(TAG, "=====账号备份完毕=====");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (fileOutputStream != null) {
                            try {
                                fileOutputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Restore is offered only after a confirmation Snackbar and only with read permission;
     * otherwise a short toast explains that permission is missing.
     */
    private void recoverTip() {
        if (PermissionManager.checkPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Snackbar.make(backupCB, getString(R.string.login_recover_tip), Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.login_recover_confirm_tip), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            recover();
                        }
                    })
                    .show();
        } else {
            Toast.makeText(this, getString(R.string.login_recover_no_permission_tip), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the backup file on a worker thread, parses its records into UserInfo objects, replaces
     * every stored account with them, then reloads the list on the UI thread.
     */
    private void recover() {
        Toast.makeText(this, getString(R.string.login_recovering), Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getPackageName() + "/backup/userInfo.file";
                File file = new File(path);
                if (!file.exists()) {
                    return;
                }
                FileInputStream fileInputStream = null;
                try {
                    fileInputStream = new FileInputStream(file);
                    // The int cast limits files to what an int can hold; an empty file ends the
                    // restore with no toast.
                    int length = (int) file.length();
                    if (length == 0){
                        return;
                    }
                    Log.i(TAG, "=====开始恢复账号=====");
                    // The buffer is ten bytes larger than the file, and the unused tail stays
                    // zero; trim() below removes those zero characters because they fall at or
                    // below the space character.
                    length += 10;
                    byte[] bytes = new byte[length];
                    fileInputStream.read(bytes);
                    String logs = new String(bytes).trim();
                    if (TextUtils.isEmpty(logs)) {
                        return;
                    }
                    // Splitting on "\r\n" gives one chunk per account; each chunk still ends in
                    // "\n", which split("\n") drops as a trailing empty string.
                    String[] contents = EncryptUtils.decode(logs).split("\r\n");
                    if (contents.length == 0) {
                        return;
                    }
                    List<UserInfo> userInfos = new ArrayList<UserInfo>();
                    for (String content : contents) {
                        if (TextUtils.isEmpty(content)) {
                            continue;
                        }
                        // Lines are matched by prefix and unknown lines are ignored, so a record
                        // missing a field leaves that field at the UserInfo default; sim and
                        // domain are true only for the exact text "true".
                        String[] splits = content.split("\n");
                        if (splits.length > 0) {
                            UserInfo userInfo = new UserInfo();
                            for (String split : splits) {
                                if (TextUtils.isEmpty(split)) {
                                    continue;
                                }
                                if (split.startsWith("user:")) {
                                    userInfo.setUserName(split.replace("user:", "").trim());
                                } else if (split.startsWith("pass:")) {
                                    userInfo.setPasswordName(split.replace("pass:", "").trim());
                                } else if (split.startsWith("server:")) {
                                    userInfo.setServerName(split.replace("server:", "").trim());
                                } else if (split.startsWith("address:")) {
                                    userInfo.setServerAddress(split.replace("address:", "").trim());
                                } else if (split.startsWith("port:")) {
                                    userInfo.setPort(split.replace("port:", "").trim());
                                } else if (split.startsWith("sim:")) {
                                    userInfo.setBindSIM(split.replace("sim:", "").trim().equals("true"));
                                } else if (split.startsWith("domain:")) {
                                    userInfo.setDomainLogin(split.replace("domain:", "").trim().equals("true"));
                                }
                            }
                            userInfos.add(userInfo);
                        }
                    }
                    // The old rows are deleted only when at least one record was parsed, so an
                    // unparseable file leaves the table untouched.
                    if (userInfos.size() > 0) {
                        FinalDb db = FinalDb.create(getApplicationContext());
                        List<UserInfo> oldInfos = db.findAll(UserInfo.class);
                        if (oldInfos != null) {
                            for (UserInfo userInfo : oldInfos) {
                                db.delete(userInfo);
                            }
                        }
                        for (UserInfo userInfo : userInfos) {
                            db.save(userInfo);
                        }
                    }
                    fileInputStream.close();
                    Log.i(TAG, "=====账号恢复完毕=====");
                    // Database work stays on this thread; only the reload and the success toast
                    // are posted to the UI thread, because they touch views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadUserInfo();
                            Toast.makeText(getApplicationContext(), getString(R.string.login_recover_succeed), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();

        // The detector player cache is cleared on every resume, before the privacy check.
        clearDetectorCache();

        // Auto-login runs only once the privacy policy has been accepted; accepting in the dialog
        // just saves the flag, so auto-login waits for a later resume.
        boolean agreePolicy = FileUtils.getBooleanPref("agree_privacy_policy");
        if (agreePolicy) {
            checkAutoLogin();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.login_dialog_privacy_policy_title))
                    .setMessage(R.string.login_dialog_privacy_policy_message)
                    .setPositiveButton(R.string.login_dialog_privacy_policy_agreed, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            FileUtils.saveBooleanPref("agree_privacy_policy", true);
                        }
                    })
                    .setNegativeButton(R.string.login_dialog_privacy_policy_disagree, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Declining closes the login screen.
                            finish();
                        }
                    })
                    .setNeutralButton(getString(R.string.login_dialog_privacy_policy_read), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WebDialog webDialog = new WebDialog(LoginActivity.this);
                            webDialog.setUrl("http://privacy.example/apple/app-privacy.html");
                            webDialog.show();
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Starts a login for one account and remembers its id for auto-login; if nothing cancels the
     * timer within 20 seconds, the dialog is closed, the agent's login is cancelled and a
     * connect-failed toast is shown.
     */
    private void showLoginDialog(final UserInfo info) {
        if (loginDialog == null) {
            // The dialog is created lazily and reused; onPause sets it to null, so a new one is
            // built after the activity returns to the foreground.
            loginDialog = new LoginDialog(this);
            loginDialog.setOnLoginListener(this);
        }
        FileUtils.saveIntPref("auto_login_user_id", info.getId());
        loginDialog.login(info);
        RxTimerUtils.timer(20 * 1000L, new RxTimerUtils.IRxNext() {
            @Override
            public void doNext(long number) {
                if (loginDialog != null) {
                    loginDialog.dismiss();
                }
                ThingsAgent.getInstance().cancelLogin();
                Toast.makeText(LoginActivity.this, getString(R.string.service_login_connect_failed),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Deletes only after the Snackbar action is tapped; it refreshes only the pager adapter, so
     * the list adapter and view visibility are not updated here.
     */
    private void delete(final UserInfo info) {
        Snackbar.make(rootView, getString(R.string.login_delete_account_tip), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.login_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FinalDb db = FinalDb.create(LoginActivity.this);
                        db.delete(info);
                        mUserList.remove(info);
                        adapter.notifyDataSetChanged();
                    }
                })
                .show();
    }

    /**
     * Auto-login runs only while the "auto_login" preference is false, and only if the saved id
     * matches a loaded account; -1 is the value written after a failed or cancelled login, and it
     * is skipped.
     */
    private void checkAutoLogin() {
        boolean bAutoLogin = FileUtils.getBooleanPref("auto_login");
        if (!bAutoLogin) {
            int userId = FileUtils.getIntPref("auto_login_user_id");
            UserInfo info = null;
            if (userId != -1) {
                for (UserInfo userInfo : mUserList) {
                    if (userInfo != null && userInfo.getId() == userId) {
                        info = userInfo;
                        break;
                    }
                }
            }
            if (info != null) {
                showLoginDialog(info);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        // Dismissing and dropping the dialog here means a login in progress is not shown over a
        // paused screen.
        if (null != loginDialog) {
            loginDialog.dismiss();
            loginDialog = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        // Lets the permission manager free whatever it holds for this activity.
        if (permissionManager != null) {
            permissionManager.release();
            permissionManager = null;
        }
    }

    @Override
    public void onConnect() {
        // The connection was reached, so the 20-second timeout armed in showLoginDialog is
        // cancelled.
        RxTimerUtils.cancel();
    }

    @Override
    public void onSucceed(LoginDialog dialog) {
        // Uses the application context for the toast because this activity finishes right after
        // starting the main screen.
        Toast.makeText(App.getAppContext(), getString(R.string.login_dialog_login_succeed), Toast.LENGTH_SHORT).show();
        Intent commonIntent = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(commonIntent);
        finish();
    }

    @Override
    public void onFailed(LoginDialog dialog, int errorCode) {
        RxTimerUtils.cancel();
        dialog.dismiss();
        // Clearing the saved id keeps checkAutoLogin from retrying this account on the next
        // resume.
        FileUtils.saveIntPref("auto_login_user_id", -1);
        // Only codes 3 (login info error) and 2 (connect failed) show a message; any other code
        // just closes the dialog.
        switch (errorCode) {
            case 3:
                Toast.makeText(this, getString(R.string.service_login_info_error),
                        Toast.LENGTH_LONG).show();
                break;
            case 2:
                Toast.makeText(this, getString(R.string.service_login_connect_failed),
                        Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void onCancel(LoginDialog dialog) {
        RxTimerUtils.cancel();
        dialog.dismiss();
        FileUtils.saveIntPref("auto_login_user_id", -1);
    }

    /**
     * Pager adapter showing one card per account, with a "current/total" page label and the
     * address partly masked.
     */
    private class Adapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mUserList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(LoginActivity.this).inflate(R.layout.item_login, null);
            UserInfo info = mUserList.get(position);
            TextView pageTV = view.findViewById(R.id.tv_item_login_page);
            TextView userNameTV = view.findViewById(R.id.tv_item_login_name);
            TextView serverNameTV = view.findViewById(R.id.tv_item_login_server_name);
            TextView serverAddressTV = view.findViewById(R.id.tv_item_login_server_address);
            // Page labels are 1-based, so the first of three accounts reads "1/3".
            pageTV.setText((position + 1) + "/" + getCount());
            userNameTV.setText(info.getUserName());
            serverNameTV.setText(info.getServerName());
            String address = info.getServerAddress();
            // Addresses with four or more dot-separated parts show only the third and fourth, so
            // a.b.c.d becomes ***.***.c.d; anything shorter, such as a host name with fewer dots,
            // is shown unchanged.
            String[] split = address.split("\\.");
            String text = split.length > 3 ? "***.***." + split[2] + "." + split[3] : address;
            serverAddressTV.setText(text);
            view.findViewById(R.id.tv_item_login_confirm).setOnClickListener(new Listener(position));
            view.findViewById(R.id.iv_item_login_more).setOnClickListener(new MoreClick(position));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every notifyDataSetChanged rebuild all pages, so page
            // labels and captured positions stay in line with mUserList after adding or deleting.
            return POSITION_NONE;
        }
    }

    /**
     * Click handler that starts a login for the account at a fixed position, read from mUserList
     * when clicked.
     */
    private class Listener implements View.OnClickListener {

        private int position;

        public Listener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            UserInfo info = mUserList.get(position);
            showLoginDialog(info);
        }
    }

    /**
     * Slide-in panel for adding or editing an account, created once and reused; its result
     * callback is onSucceed() below.
     */
    private AccountPanel accountPanel;

    private void addAccount() {
        addAccount(null);
    }

    /**
     * A null argument opens the panel with no account, as from the add tip; the add tip stays
     * hidden while the panel is shown and comes back in the dismiss listener.
     */
    private void addAccount(final UserInfo userInfo) {
        if (accountPanel == null) {
            accountPanel = new AccountPanel(this);
            accountPanel.setAnimationStyle(R.style.anim_account_panel);
            accountPanel.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    addAccountTV.setVisibility(View.VISIBLE);
                }
            });
            accountPanel.setOnResultListener(LoginActivity.this);
        }
        accountPanel.setClippingEnabled(false);
        accountPanel.showAtLocation(getWindow().getDecorView(), Gravity.TOP, -1, -1);
        accountPanel.updateView(userInfo);
        addAccountTV.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSucceed() {
        // Saved changes from the account panel are picked up by reloading from the database.
        loadUserInfo();
    }

    private List<String> moreList;
    private AccountMorePanel<String> accountMorePanel;
    /**
     * Position of the card whose more button was tapped last; the select listener is built only
     * once per panel, so it reads this field instead of capturing a position.
     */
    private int morePos;

    private class MoreClick implements View.OnClickListener {

        private int pos;

        public MoreClick(int pos) {
            this.pos = pos;
        }

        @Override
        public void onClick(View view) {
            // Set before the panel is reused so a selection applies to the card tapped now rather
            // than the one the panel was first built for.
            morePos = pos;
            if (accountMorePanel == null) {
                accountMorePanel = new AccountMorePanel<String>(LoginActivity.this);
                accountMorePanel.addAll(moreList);
                accountMorePanel.setSelectListener(new AccountMorePanel.SelectListener<String>() {
                    @Override
                    public String getTitle(String s) {
                        return s;
                    }

                    @Override
                    public void onSelect(String s, int index) {
                        UserInfo info = mUserList.get(morePos);
                        if (index == 0) {   // 修改
                            addAccount(info);
                        } else if (index == 1) {    // 删除
                            delete(info);
                        }
                        // After a selection the panel is dropped and rebuilt on the next tap; if
                        // it is closed without a selection it is reused.
                        accountMorePanel.dismiss();
                        accountMorePanel = null;
                    }
                });
            }

            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // The popup is placed using the button's screen position and size.
            accountMorePanel.showAtLocation(view, location[0], location[1], view.getWidth(), view.getHeight());
        }
    }

    /**
     * Requests storage, phone-state, audio, call and location permissions through one manager;
     * only denied storage access shows a Snackbar, and only granted phone-state access sets up the
     * SDK host.
     */
    private void checkPermission() {
        permissionManager = new PermissionManager(this);
        permissionManager.addPermission(new Permission() {
            @Override
            public String getPermission() {
                return Manifest.permission.READ_EXTERNAL_STORAGE;
            }

            @Override
            public void onApplyResult(boolean result) {
                if (!result) {
                    Snackbar.make(rootView, getString(R.string.main_no_permissions_capture), Snackbar.LENGTH_LONG)
                            .setAction(getString(R.string.main_confirm), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            })
                            .show();
                }
            }
        }).addPermission(new Permission() {
            @Override
            public String getPermission() {
                return Manifest.permission.WRITE_EXTERNAL_STORAGE;
            }

            @Override
            public void onApplyResult(boolean result) {
                if (!result) {
                    Snackbar.make(rootView, getString(R.string.main_no_permissions_capture), Snackbar.LENGTH_LONG)
                            .setAction(getString(R.string.main_confirm), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            })
                            .show();
                }
            }
        }).addPermission(new Permission() {
            @Override
            public String getPermission() {
                return Manifest.permission.READ_PHONE_STATE;
            }

            @Override
            public void onApplyResult(boolean result) {
                if (result) {
                    initLCAndEZ();
                }
            }
        }).addPermission(new Permission() {
            @Override
            public String getPermission() {
                return Manifest.permission.RECORD_AUDIO;
            }

            @Override
            public void onApplyResult(boolean result) {
            }
        }).addPermission(new Permission() {
            @Override
            public String getPermission() {
                return Manifest.permission.CALL_PHONE;
            }

            @Override
            public void onApplyResult(boolean result) {
            }
        }).addPermission(new Permission() {
            @Override
            public String getPermission() {
                return Manifest.permission.ACCESS_FINE_LOCATION;
            }

            @Override
            public void onApplyResult(boolean result) {
            }
        }).apply(this);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards results so each Permission callback above receives its grant result.
        permissionManager.onPermissionsResult(requestCode, permissions, grantResults);
    }

    private void initLCAndEZ() {
        // Sets the host the video SDK's API calls use; it runs only from the phone-state
        // permission callback.
        LCOpenSDK_Api.setHost("openapi.lorreno.cn:443");
    }

    private void clearDetectorCache() {
        DetPlayer.newInstance().clean(this, null);
    }
}
