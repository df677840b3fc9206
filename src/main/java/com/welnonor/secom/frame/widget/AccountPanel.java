/*
 * A login panel that collects account and server settings and stores them as a UserInfo record in
 * a FinalDb database. updateView either fills the form from an existing record for editing or
 * resets it for a new one. addAccount then checks the agreement box and the required fields and
 * hands a new record to saveUserInfo. saveUserInfo replaces any record being edited, notifies
 * OnResultListener, clears the form and dismisses the panel. Two links open the privacy policy and
 * user agreement in a WebDialog that is created on demand.
 */
package com.welnonor.secom.frame.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.welnonor.secom.R;
import com.welnonor.secom.entity.UserInfo;
import com.welnonor.secom.frame.view.Panel;

import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * @Description: 登录面板
 */
public class AccountPanel extends Panel {

    private EditText userNameEt;
    private EditText passwordEt;
    private EditText serverNameEt;
    private EditText addressEt;
    private EditText portEt;
    private SwitchCompat bindSc;
    private SwitchCompat domainSc;
    private CheckBox agreementCb;

    /**
     * The record passed to updateView. When it is non-null, saveUserInfo deletes the stored row
     * with the same id before saving, so an edit replaces a row rather than adding a second one.
     */
    private UserInfo mUserInfo;

    private OnResultListener mOnResultListener;

    /**
     * Held only while the browser dialog is open. It is set back to null on dismiss so that the
     * next link builds a fresh dialog.
     */
    private WebDialog webDialog;

    public AccountPanel() {
    }

    public AccountPanel(Context context) {
        super(context);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.panel_account;
    }

    @Override
    public void init() {
        super.init();

        setWidth(getCustomWidth());
        setHeight(getCustomHeight());

        userNameEt = (EditText) findViewById(R.id.et_account_user_name);
        passwordEt = (EditText) findViewById(R.id.et_account_password);
        serverNameEt = (EditText) findViewById(R.id.et_account_server_name);
        addressEt = (EditText) findViewById(R.id.et_account_server_address);
        portEt = (EditText) findViewById(R.id.et_account_server_port);
        bindSc = (SwitchCompat) findViewById(R.id.sc_account_bind);
        domainSc = (SwitchCompat) findViewById(R.id.sc_account_domain);
        agreementCb = (CheckBox) findViewById(R.id.cb_account_agreement);

        findViewById(R.id.tv_account_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                browse("http://pub.example/apple/app-privacy.html");
            }
        });

        findViewById(R.id.tv_account_user_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                browse("http://pub.example/apple/app-eula.html");
            }
        });

        ConstraintLayout layout = (ConstraintLayout) findViewById(R.id.account_root);
        ImageView topView = (ImageView) findViewById(R.id.iv_account_top);
        // The top image is 1.024 times the display width tall. A width of 1080 gives 1080 * 1024 /
        // 1000 = 1105 pixels, with the fraction truncated.
        int height = getContext().getResources().getDisplayMetrics().widthPixels * 1024 / 1000;
        topView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, height));

        // The same height is also written into a ConstraintSet cloned from the root and applied
        // back. This keeps the constraint layout's own record of the image height in line with the
        // new layout params.
        ConstraintSet set = new ConstraintSet();
        set.clone(layout);
        set.constrainHeight(R.id.iv_account_top, height);
        set.applyTo(layout);

        findViewById(R.id.tv_account_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        findViewById(R.id.tv_account_add_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAccount();
            }
        });
    }

    /**
     * A null argument switches the form to new-account mode: the fields are blank, the port is
     * 8008 and both switches are off.
     */
    public void updateView(UserInfo info) {
        mUserInfo = info;
        if (mUserInfo != null) {
            userNameEt.setText(mUserInfo.getUserName());
            passwordEt.setText(mUserInfo.getPasswordName());
            serverNameEt.setText(mUserInfo.getServerName());
            addressEt.setText(mUserInfo.getServerAddress());
            portEt.setText(mUserInfo.getPort());
            bindSc.setChecked(mUserInfo.isBindSIM());
            domainSc.setChecked(mUserInfo.isDomainLogin());
        } else {
            userNameEt.setText(null);
            passwordEt.setText(null);
            serverNameEt.setText(null);
            addressEt.setText(null);
            // The default port is shown only here. saveUserInfo clears the port field to empty, so
            // the default returns only on the next updateView(null).
            portEt.setText("8008");
            bindSc.setChecked(false);
            domainSc.setChecked(false);
        }
    }

    private void back() {
        dismiss();
    }

    private void addAccount() {
        // Nothing is validated or saved until the agreement box is ticked; otherwise only a toast
        // is shown.
        if (agreementCb.isChecked()) {
            String userName = userNameEt.getText().toString().trim();
            String password = passwordEt.getText().toString().trim();
            String serverName = serverNameEt.getText().toString().trim();
            String address = addressEt.getText().toString().trim();
            String port = portEt.getText().toString().trim();
            boolean bindChecked = bindSc.isChecked();
            boolean domainChecked = domainSc.isChecked();

            // With domain login on, the user name, password and address are required, and the port
            // is neither required nor passed on. Without domain login, the port is required too,
            // and a different UserInfo constructor takes the port instead of the domain flag. The
            // server name is never required. All inputs are trimmed first, so whitespace-only
            // input counts as empty.
            if (domainChecked && !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(address))
                saveUserInfo(new UserInfo(serverName, userName, password, address, bindChecked, domainChecked));
            else if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(address) && !TextUtils.isEmpty(port))
                saveUserInfo(new UserInfo(serverName, userName, password, address, port, bindChecked));
            else
                Toast.makeText(getContext(), getContext().getString(R.string.account_input_completion_tip), Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(getContext(), getContext().getString(R.string.account_agree_terms), Toast.LENGTH_SHORT).show();
    }

    private void saveUserInfo(UserInfo info) {
        FinalDb db = FinalDb.create(getContext());
        // The old row is found by a linear scan of all UserInfo rows, matching on id. The loop
        // stops at the first match, so at most one row is deleted.
        if (mUserInfo != null) {
            List<UserInfo> list = db.findAll(UserInfo.class);
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getId() == mUserInfo.getId()) {
                    db.delete(list.get(i));
                    break;
                }
            }
        }
        db.save(info);
        // The listener runs after the save and before the form is cleared and the panel dismissed.
        if (mOnResultListener != null)
            mOnResultListener.onSucceed();

        // The form is cleared after each successful save, but mUserInfo keeps the edited record
        // until updateView is called again.
        userNameEt.setText(null);
        passwordEt.setText(null);
        serverNameEt.setText(null);
        addressEt.setText(null);
        portEt.setText(null);
        bindSc.setChecked(false);
        domainSc.setChecked(false);

        dismiss();
        Toast.makeText(getContext(), getContext().getString(R.string.account_add_succeed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reuses the open dialog if there is one, so a second link while it is showing only changes
     * its URL.
     */
    private void browse(String url) {
        if (webDialog == null) {
            webDialog = new WebDialog(getContext());
            webDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    webDialog = null;
                }
            });
        }

        webDialog.setUrl(url);
        webDialog.show();
    }

    public void setOnResultListener(OnResultListener onResultListener) {
        mOnResultListener = onResultListener;
    }

    public interface OnResultListener {
        void onSucceed();
    }
}
