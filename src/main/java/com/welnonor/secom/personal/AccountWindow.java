/*
 * Full-screen popup form for adding or editing a saved server account: user name, password, server
 * name, address, port, a SIM-binding checkbox and a domain-login switch. The constructor inflates
 * the layout, binds views, attaches live validation and the commit handler, then fills the fields
 * from the record passed in, if any. TextWatchers flag empty required fields as the user types; on
 * commit the values are trimmed and checked again, and domain login drops the port requirement.
 * Saving goes through FinalDb: an edit deletes the stored row with the same id before the new
 * record is inserted, then the popup closes and a toast confirms.
 */
package com.welnonor.secom.personal;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.welnonor.secom.R;
import com.welnonor.secom.entity.UserInfo;
import com.welnonor.secom.frame.base.BaseActivity;
import com.welnonor.secom.home.WebFragment;
import com.welnonor.secom.utils.DpiUtils;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class AccountWindow extends PopupWindow {

    /**
     * Must be a BaseActivity, because the policy and agreement links cast it to switch fragments.
     */
    private Activity mContext;
    private View mRootView;

    private TextInputLayout mUserNameTL;
    private EditText mUserNameEt;
    private TextInputLayout mPasswordTL;
    private EditText mPasswordEt;
    private TextInputLayout mServerNameTL;
    private EditText mServerNameEt;
    private TextInputLayout mAddressTL;
    private EditText mAddressEt;
    private TextInputLayout mPortTL;
    private EditText mPortEt;
    private CheckBox mCheckBox;
    private SwitchCompat mSwitchCompat;
    private Button mCommitBtn;

    /**
     * The record being edited; null means a new account, which skips both the field filling and
     * the delete step of saveUserInfo.
     */
    private UserInfo mUserInfo;

    public AccountWindow(final Activity context, final UserInfo userInfo) {
        super();
        mContext = context;
        mUserInfo = userInfo;
        mRootView = context.getLayoutInflater().inflate(R.layout.layout_account_window, null);
        setContentView(mRootView);
        // Starts at full screen size; on API 24 and above the height is recomputed from the anchor
        // each time the popup is shown.
        setWidth(DpiUtils.getWidth());
        setHeight(DpiUtils.getHeight());
        // Focusable so the EditTexts can take keyboard input; touches outside do not dismiss the
        // popup.
        setFocusable(true);
        setOutsideTouchable(false);
        update();
        // A fully transparent background, so only the inflated layout's own drawing is visible.
        ColorDrawable cd = new ColorDrawable(0x00000000);
        setBackgroundDrawable(cd);
        // findView must come first because the later steps use its fields. fillInfo runs last so
        // the listeners react to the filled values; for example, a stored domain login hides the
        // port field.
        findView();
        addListener();
        setOnClickListener();
        fillInfo();
    }

    private void findView() {
        mUserNameTL = (TextInputLayout) mRootView.findViewById(R.id.tl_account_user_name);
        mUserNameEt = (EditText) mRootView.findViewById(R.id.ed_account_user_name);
        mPasswordTL = (TextInputLayout) mRootView.findViewById(R.id.tl_account_password);
        mPasswordEt = (EditText) mRootView.findViewById(R.id.ed_account_password);
        mServerNameTL = (TextInputLayout) mRootView.findViewById(R.id.tl_account_server_name);
        mServerNameEt = (EditText) mRootView.findViewById(R.id.ed_account_server_name);
        mAddressTL = (TextInputLayout) mRootView.findViewById(R.id.tl_account_server_address);
        mAddressEt = (EditText) mRootView.findViewById(R.id.ed_account_server_address);
        mPortTL = (TextInputLayout) mRootView.findViewById(R.id.tl_account_server_port);
        mPortEt = (EditText) mRootView.findViewById(R.id.ed_account_server_port);
        mCheckBox = (CheckBox) mRootView.findViewById(R.id.cb_account_bind_sim);
        mSwitchCompat = (SwitchCompat) mRootView.findViewById(R.id.sc_account_domain);
        mCommitBtn = (Button) mRootView.findViewById(R.id.btn_account_commit);
        // Each link switches the host activity to a web fragment and dismisses the popup so the
        // page is not covered by it.
        mRootView.findViewById(R.id.tv_account_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) mContext).switchFragment(WebFragment.newInstance("http://pub.vendor.example/apple/app-privacy.html"), true);
                dismiss();
            }
        });
        mRootView.findViewById(R.id.tv_account_user_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) mContext).switchFragment(WebFragment.newInstance("http://pub.vendor.example/apple/secom-eula.html"), true);
                dismiss();
            }
        });
    }

    private void addListener() {
        // Only afterTextChanged does work: an empty field shows its error, and any text clears it.
        // Password, address and port use the same pattern; server name has no watcher because it
        // is optional.
        mUserNameEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(editable.toString())) {
                    mUserNameTL.setError(mContext.getString(R.string.account_user_name_not_null));
                    mUserNameTL.setErrorEnabled(true);
                } else {
                    mUserNameTL.setErrorEnabled(false);
                }
            }
        });

        mPasswordEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(editable.toString())) {
                    mPasswordTL.setError(mContext.getString(R.string.account_password_not_null));
                    mPasswordTL.setErrorEnabled(true);
                } else {
                    mPasswordTL.setErrorEnabled(false);
                }
            }
        });

        mAddressEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(editable.toString())) {
                    mAddressTL.setError(mContext.getString(R.string.account_server_address_not_null));
                    mAddressTL.setErrorEnabled(true);
                } else {
                    mAddressTL.setErrorEnabled(false);
                }
            }
        });

        mPortEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(editable.toString())) {
                    mPortTL.setError(mContext.getString(R.string.account_port_not_null));
                    mPortTL.setErrorEnabled(true);
                } else {
                    mPortTL.setErrorEnabled(false);
                }
            }
        });

        // Domain login needs no port, so the port row is hidden; any text left in it is ignored on
        // commit.
        mSwitchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mPortTL.setVisibility(View.GONE);
                } else {
                    mPortTL.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void setOnClickListener() {
        mCommitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Values are trimmed, so whitespace-only input counts as empty, and leading or
                // trailing spaces are removed from the password too.
                String userName = mUserNameEt.getText().toString().trim();
                String password = mPasswordEt.getText().toString().trim();
                String serverName = mServerNameEt.getText().toString().trim();
                String address = mAddressEt.getText().toString().trim();
                String port = mPortEt.getText().toString().trim();
                boolean switchCompatChecked = mSwitchCompat.isChecked();
                // The switch picks both the required fields and the UserInfo constructor: domain
                // mode needs user, password and address, while normal mode also needs the port.
                if (switchCompatChecked) {
                    if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password) &&
                            !TextUtils.isEmpty(address)) {
                        // This constructor takes the domain flag in place of a port.
                        UserInfo userInfo = new UserInfo(serverName, userName, password, address,
                                mCheckBox.isChecked(), switchCompatChecked);
                        saveUserInfo(userInfo);
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.account_input_completion_tip), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password) &&
                            !TextUtils.isEmpty(address) && !TextUtils.isEmpty(port)) {
                        // This constructor takes the port and no domain flag.
                        UserInfo userInfo = new UserInfo(serverName, userName, password, address,
                                port, mCheckBox.isChecked());
                        saveUserInfo(userInfo);
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.account_input_completion_tip), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private void fillInfo() {
        // Without a record, the fields keep their layout defaults.
        if (null != mUserInfo) {
            mServerNameEt.setText(mUserInfo.getServerName());
            mUserNameEt.setText(mUserInfo.getUserName());
            mPasswordEt.setText(mUserInfo.getPasswordName());
            mAddressEt.setText(mUserInfo.getServerAddress());
            // Setting text runs the watchers added earlier, so a stored empty required value shows
            // its error at once.
            mPortEt.setText(mUserInfo.getPort());
            mCheckBox.setChecked(mUserInfo.isBindSIM());
            // Checking the switch here fires its listener and hides the port row for domain
            // accounts.
            mSwitchCompat.setChecked(mUserInfo.isDomainLogin());
        }
    }

    private void saveUserInfo(UserInfo userInfo) {
        FinalDb fd = FinalDb.create(mContext);
        // An edit is stored as delete plus insert: the old row is removed and the new record is
        // saved as a separate row.
        if (null != mUserInfo) {
            List<UserInfo> list = fd.findAll(UserInfo.class);
            // Scans every stored row and stops at the first matching id; if none matches, nothing
            // is deleted and the new record is still saved.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getId() == mUserInfo.getId()) {
                    fd.delete(list.get(i));
                    break;
                }
            }
        }
        fd.save(userInfo);
        dismiss();
        Toast.makeText(mContext, mContext.getString(R.string.account_add_succeed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Acts as a toggle: calling it while the popup is showing closes it instead.
     */
    public void showPopupWindow(View view) {
        if (!this.isShowing()) {
            showAsDropDown(view, 0, 0);
        } else {
            this.dismiss();
        }
    }

    @Override
    public void showAsDropDown(View anchor) {
        // Android 7.0及以上：按锚点下方的可用高度设置PopupWindow高度
        if (Build.VERSION.SDK_INT >= 24) {
            Rect rect = new Rect();
            anchor.getGlobalVisibleRect(rect);
            // Height is the space below the anchor; for example, a 1920-pixel-high display with
            // the anchor's visible bottom at 200 gives a 1720-pixel popup.
            int h = anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom;
            setHeight(h);
        }
        super.showAsDropDown(anchor);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        // Android 7.0及以上：按锚点下方的可用高度设置PopupWindow高度
        if (Build.VERSION.SDK_INT >= 24) {
            Rect rect = new Rect();
            anchor.getGlobalVisibleRect(rect);
            int h = anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom;
            setHeight(h);
        }
        super.showAsDropDown(anchor, xoff, yoff);
    }
}
