/*
 * Lets the user sign in by phone in two steps. getVerifyCode checks the phone and name fields and
 * sends them with the push token to request an SMS code. login then sends the phone and the typed
 * code to get a token. onClick routes taps from the two buttons by view id, and onTouch gives any
 * view it receives a short press animation. The sendCode flag is shared between getVerifyCode and
 * its request callbacks, and parsed responses land in the private SendCode and Register holders.
 */
package com.welnonor.secom.account;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welnonor.secom.App;
import com.welnonor.secom.R;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.network.HttpsApiRequest;
import com.welnonor.secom.frame.view.BaseToolBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginJYFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * The arguments bundle stays empty because the fragment needs no input.
     */
    public static LoginJYFragment newInstance() {
        LoginJYFragment fragment = new LoginJYFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Id(id = R.id.tb_register) private BaseToolBar mToolBar;

    @Id(id = R.id.et_register_phone) private EditText mPhoneEt;
    @Id(id = R.id.et_register_name) private EditText mNameEt;
    @Id(id = R.id.et_register_code) private EditText mCodeEt;

    /**
     * The ids in onClick's switch match these two views; any other id falls through the switch and
     * nothing happens.
     */
    @Id(id = R.id.tv_register_get_code, onClick = true, onTouch = true) private TextView mGetCodeTV;
    @Id(id = R.id.tv_register_login, onClick = true, onTouch = true) private TextView mLoginTV;

    /**
     * Set to true in the code request's onStart and back to false only in its onFailure, so
     * getVerifyCode returns at once while a request is pending and after one has succeeded.
     */
    private boolean sendCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_jy, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.suggest_login_jy_title));
        init();
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolBar;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_register_get_code : {
                getVerifyCode();
                break;
            }
            case R.id.tv_register_login : {
                login();
                break;
            }
        }
    }

    private void init() {

    }

    /**
     * 获取短信验证码
     */
    private void getVerifyCode() {
        if (sendCode) {
            return;
        }
        String phone = mPhoneEt.getText().toString().trim();
        String name = mNameEt.getText().toString().trim();
        String appPushToken = App.getInstance().getAppPushToken();
        // Checks run in order: empty phone, empty name, then phone format. Only the first one that
        // fails is shown as a toast.
        if (TextUtils.isEmpty(phone)) {
            showToast(getString(R.string.suggest_login_jy_phone_hint));
            return;
        }
        if (TextUtils.isEmpty(name)) {
            showToast(getString(R.string.suggest_login_jy_name_hint));
            return;
        }
        if (!verifyPhone(phone)) {
            showToast(getString(R.string.suggest_login_jy_verify_phone));
            return;
        }
        // The name is URL-encoded as UTF-8 before it is added as a parameter; if UTF-8 were
        // unsupported, the exception is only printed and the trimmed name is sent as typed.
        try {
            name = URLEncoder.encode(name, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        new HttpsApiRequest<SendCode>("https://api.example:8443/appuser/register") {
            @Override
            public void onStart() {
                super.onStart();
                // Inside these callbacks the bare name sendCode means the fragment's field, except
                // in onSuccess, where the parameter of the same name hides it.
                sendCode = true;
                showDialog(getBase().getString(R.string.suggest_login_jy_send_code_toast));
                // The button turns grey while the request runs; success switches it to the theme
                // color with the sent text, and failure turns it red.
                mGetCodeTV.setBackgroundColor(getResources().getColor(R.color.gray_d8));
            }

            @Override
            public void onSuccess(SendCode sendCode) {
                super.onSuccess(sendCode);
                showToast(getBase().getString(R.string.suggest_login_jy_send_code_succeed));
                mGetCodeTV.setText(getBase().getString(R.string.suggest_login_jy_send_code_succeed));
                mGetCodeTV.setBackgroundColor(getBase().getResources().getColor(R.color.theme_color));
                // Here sendCode is the parsed response, not the flag; a null response still shows
                // the success toast but saves no name.
                if (sendCode != null) {
                    saveJYName(sendCode.getName());
                }
            }

            @Override
            public void onFailure(int statusCode, String msg) {
                super.onFailure(statusCode, msg);
                // Clearing the flag on failure is what lets the user tap again for a new code.
                sendCode = false;
                mGetCodeTV.setBackgroundColor(getBase().getResources().getColor(R.color.sample_red));
                showToast(getBase().getString(R.string.suggest_login_jy_send_code_failed));
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Closes the dialog opened in onStart, whichever way the request ended.
                hideDialog();
            }
        }.addParam("mobile", phone).addParam("name", name).addParam("push-token", appPushToken).get();
    }

    /**
     * 登录
     */
    private void login() {
        String phone = mPhoneEt.getText().toString().trim();
        String code = mCodeEt.getText().toString().trim();
        // Same phone checks as getVerifyCode, but the code field takes the name field's place and
        // the format check still runs last.
        if (TextUtils.isEmpty(phone)) {
            showToast(getString(R.string.suggest_login_jy_phone_hint));
            return;
        }
        if (TextUtils.isEmpty(code)) {
            showToast(getString(R.string.suggest_login_jy_code_hint));
            return;
        }
        if (!verifyPhone(phone)) {
            showToast(getString(R.string.suggest_login_jy_verify_phone));
            return;
        }
        new HttpsApiRequest<Register>("https://api.example:8443/appuser/register") {
            @Override
            public void onStart() {
                super.onStart();
                showDialog(getBase().getString(R.string.suggest_login_jy_logging));
            }

            @Override
            public void onSuccess(Register register) {
                super.onSuccess(register);
                showToast(getBase().getString(R.string.suggest_login_jy_login_succeed));
                // goBack runs only after a non-null response has supplied a token to save; with a
                // null response the success toast shows but the screen stays.
                if (register != null) {
                    saveJYCookie(register.getToken());
                    goBack();
                }
            }

            @Override
            public void onFailure(int statusCode, String msg) {
                super.onFailure(statusCode, msg);
                // Status 410 picks its own message string; every other failure status gets the
                // generic one.
                if (statusCode == 410) {
                    showToast(getBase().getString(R.string.suggest_login_jy_login_failed_by_code));
                } else {
                    showToast(getBase().getString(R.string.suggest_login_jy_login_failed));
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                hideDialog();
            }
        }.addParam("mobile", phone).addParam("code", code).get();
    }

    /**
     * 检查手机号码是否符合规范
     */
    private boolean verifyPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }
        // The length test fails fast before the regex, which then demands a leading 1 and ten more
        // digits: 12345678901 passes, 1234567890 fails on length, and 1234567890a fails the
        // pattern.
        if (phone.length() != 11) {
            return false;
        }
        Pattern p = Pattern.compile("^1\\d{10}$");
        Matcher m = p.matcher(phone);
        return m.matches();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN animates: the view shrinks to 94% and returns to full size within 100
        // ms.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float scale = 0.94F;
            ObjectAnimator.ofPropertyValuesHolder(v,
                    PropertyValuesHolder.ofFloat("scaleX", 1.0F, scale, 1.0F),
                    PropertyValuesHolder.ofFloat("scaleY", 1.0F, scale, 1.0F))
                    .setDuration(100).start();
        }
        // Returning false leaves the event unconsumed, so the click still reaches onClick.
        return false;
    }

    /**
     * Shape of the code-request response; only name is read, in onSuccess.
     */
    private class SendCode {
        private String name;
        private String success;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getSuccess() {
            return success;
        }

        public void setSuccess(String success) {
            this.success = success;
        }
    }

    /**
     * Shape of the login response; token is the value login saves.
     */
    private class Register {
        private String name;
        private String token;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

}
