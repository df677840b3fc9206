/*
 * Shows a full-screen popup where the user changes the account password. The user can bind the old
 * or the new password to the SIM subscriber ID. Pressing commit runs checkInput, which validates
 * the fields, compares the old password with the locally stored one and sends a set-password
 * request. On a 200 response the new password is written back to ThingsAgent's arguments and the
 * fields are cleared. The optional listener then receives the stored form of the password and the
 * popup closes.
 */
package com.welnonor.secom.personal;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.welnonor.secom.R;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.service.request.Request;
import com.welnonor.secom.utils.DpiUtils;
import com.welnonor.secom.utils.WindowUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ResetPasswordWindow extends PopupWindow {

    private Activity mContext;
    private View mRootView;

    private EditText mOldEd;
    private EditText mNewEd;
    private EditText mNewTwoEd;
    private CheckBox mOldCb;
    private CheckBox mNewCb;
    private Button mCommitBtn;

    private OnUpdatePasswordListener mOnUpdatePassword;

    /**
     * Sizes the popup to DpiUtils' width and height and makes it focusable so the EditTexts can
     * take keyboard input. init must run after inflation, because every view lookup goes through
     * mRootView.
     */
    public ResetPasswordWindow(Activity context) {
        this.mContext = context;
        this.mRootView = context.getLayoutInflater().inflate(R.layout.window_personal_reset_password, null);
        setContentView(mRootView);
        setWidth(DpiUtils.getWidth());
        setHeight(DpiUtils.getHeight());
        setFocusable(true);
        setOutsideTouchable(false);
        update();
        // A color value of 0 has zero alpha, so the background drawable is fully transparent.
        setBackgroundDrawable(new ColorDrawable(0000000));
        setAnimationStyle(R.style.Animation_window);
        init();
    }

    private void init() {
        findView();
        setOnClickListener();
    }

    private void findView() {
        mOldEd = (EditText) mRootView.findViewById(R.id.ed_reset_password_old);
        mNewEd = (EditText) mRootView.findViewById(R.id.ed_reset_password_new);
        mNewTwoEd = (EditText) mRootView.findViewById(R.id.ed_reset_password_new_two);
        mOldCb = (CheckBox) mRootView.findViewById(R.id.cb_reset_password_sim_old);
        mNewCb = (CheckBox) mRootView.findViewById(R.id.cb_reset_password_sim_new);
        mCommitBtn = (Button) mRootView.findViewById(R.id.btn_reset_password_commit);

        // Tapping this view closes the popup without sending anything.
        mRootView.findViewById(R.id.tv_reset_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // 根据状态栏的高度设置顶部填充View的高度
        mRootView.findViewById(R.id.v_reset_password_top).setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        WindowUtils.getStatusBarHeight(mContext)));
    }

    private void setOnClickListener() {
        mCommitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkInput();
            }
        });
    }

    /**
     * Validates in a fixed order and stops at the first failed check with a toast. The two new
     * entries must match, the new password must be non-empty, a checked SIM box needs a readable
     * subscriber ID, and the old password must equal the stored one when one is stored. Only then
     * is the request sent.
     */
    private void checkInput() {
        // 检查输入数据格式是否正确
        String oldPs = mOldEd.getText().toString();
        String newPs = mNewEd.getText().toString();
        String newTwoPs = mNewTwoEd.getText().toString();
        boolean oldSim = mOldCb.isChecked();
        boolean newSim = mNewCb.isChecked();

        // 两次输入的密码不一致的情况
        if (!newPs.equals(newTwoPs)) {
            showToast(mContext.getString(R.string.personal_reset_password_different));
            return;
        }

        // 新密码长度不够的情况
        if (newPs.length() < 1) {
            showToast(mContext.getString(R.string.personal_reset_password_length));
            return;
        }

        // 是否勾选了sim卡绑定选项
        String sim = null;
        // The subscriber ID is read only when either box is checked; otherwise sim stays null and
        // is never appended.
        if (oldSim || newSim) {
            TelephonyManager mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            sim = mTelephonyMgr.getSubscriberId();

            // 勾选了sim绑定，但没有sim卡号
            if (TextUtils.isEmpty(sim)) {
                showToast(mContext.getString(R.string.personal_reset_password_no_sim));
                return;
            }
        }

        // A stored password carries the SIM suffix when it is bound, so the old input gets the
        // same form before the comparison: old "abc" with ID "123" becomes "abc@123".
        if (oldSim) {
            oldPs += ("@" + sim);
        }

        // 当前密码本地存储正确（绑定sim时存储的密码带sim卡号）
        String password = ThingsAgent.getInstance().getArguments().getPassword();
        // With no stored password the comparison is skipped, and the server alone judges the old
        // password.
        if (!TextUtils.isEmpty(password)) {
            if (!password.equals(oldPs)) {
                showToast(mContext.getString(R.string.personal_old_password_different));
                return;
            }
        }

        // The suffix goes on the confirmation copy because that string is the one sent and stored;
        // newPs was used only for the checks.
        if (newSim) {
            newTwoPs += ("@" + sim);
        }


        // A final copy lets the anonymous Request read the value inside its callback.
        final String finalNewTwoPas = newTwoPs;
        // Both values are URL-encoded so that characters such as '@' or '&' in a password keep the
        // query string intact; '@' is sent as %40.
        new Request<Object>("/user/set-password?old=" + encodeParam(oldPs) + "&new=" + encodeParam(newTwoPs)) {

            @Override
            public void onResponse(int code, String result, String msg) {
                // Only code 200 counts as success; any other code leaves the stored password and
                // the fields unchanged.
                if (code == 200) {
                    showToast(mContext.getString(R.string.personal_reset_password_succeed));
                    ThingsAgent.getInstance().getArguments().setPassword(finalNewTwoPas);
                    mOldEd.setText("");
                    mNewEd.setText("");
                    mNewTwoEd.setText("");
                    if (mOnUpdatePassword != null)
                        mOnUpdatePassword.OnSucceed(finalNewTwoPas);
                    dismiss();
                } else {
                    showToast(mContext.getString(R.string.personal_reset_password_filed));
                }
            }
        }.send();
    }

    /**
     * 设置密码更新监听函数
     *
     * @param onUpdatePassword 密码更新监听函数
     */
    public void setOnUpdatePasswordListener(OnUpdatePasswordListener onUpdatePassword) {
        this.mOnUpdatePassword = onUpdatePassword;
    }

    public interface OnUpdatePasswordListener {
        /**
         * 密码更新后回调更新后的密码
         *
         * @param password 更新后的密码(勾选sim绑定时以@隔开sim卡)
         */
        void OnSucceed(String password);
    }


    /**
     * Acts as a toggle: a call while the window is showing closes it instead.
     */
    public void show(View parent) {
        if (!isShowing()) {
            showAtLocation(parent, Gravity.CENTER, 0, 0);
        } else {
            dismiss();
        }
    }

    private void showToast(Object msg) {
        Toast.makeText(mContext, msg + "", Toast.LENGTH_SHORT).show();
    }

    /**
     * Every Java platform must support UTF-8, so the checked exception is rethrown unchecked
     * instead of being handled.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
