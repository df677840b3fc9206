/*
 * Feedback submission screen: the user picks a feedback type in a grid, enters a title and
 * content, and posts them to the server together with app and device metadata. onActivityCreated
 * sets the toolbar link, which leads to the feedback list or to login, builds the type grid,
 * records page usage and checks GPS. onStart then reloads the type list and updates the submit
 * button to match the login state. mCheckedPosition is shared by the grid click handler, the
 * adapter that highlights the chosen cell and submit, which reads the chosen type id. The submit
 * button is bound with both click and touch: a touch plays a press animation, and a click submits
 * or opens login.
 */
package com.welnonor.secom.suggest;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.welnonor.secom.R;
import com.welnonor.secom.account.LoginJYFragment;
import com.welnonor.secom.entity.suggest.Meta;
import com.welnonor.secom.entity.suggest.SuggestProvider;
import com.welnonor.secom.entity.suggest.SuggestType;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.network.HttpsApiRequest;
import com.welnonor.secom.frame.usage.UsageManager;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.welnonor.secom.utils.GpsUtils;
import com.google.gson.Gson;
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.adapter.abs.ViewHolder;

import java.util.ArrayList;

/**
 * 意见反馈页面
 */
public class SuggestFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {

    @Id(id = R.id.tb_suggest)
    private BaseToolBar mToolBar;

    // 反馈类型列表
    @Id(id = R.id.gv_suggest)
    private GridView mGridView;

    // 标题输入
    @Id(id = R.id.et_suggest_title)
    private EditText mTitleEt;

    // 内容输入
    @Id(id = R.id.et_suggest_content)
    private EditText mContentEt;

    // 提交按钮
    @Id(id = R.id.tv_suggest_submit, onClick = true, onTouch = true)
    private TextView mSubmitTV;

    /**
     * Holds the feedback types; onStart refills it from SuggestProvider each time the page starts.
     */
    private CommonAdapter<SuggestType> mAdapter;

    /**
     * Index of the highlighted type. It starts at 0, so the first type is selected until the user
     * taps another, and it is not reset when the list is reloaded.
     */
    private int mCheckedPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_suggest, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(getString(R.string.suggest_title));
        setRightText(getString(R.string.suggest_list_title));
        setOnRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The list of past feedback needs a login, so a user who is not logged in goes to
                // the login page instead.
                if (checkLogin()) {
                    getBase().switchFragment(SuggestListFragment.newInstance(), true);
                } else {
                    getBase().switchFragment(LoginJYFragment.newInstance(), true);
                }

            }
        });

        init();

        UsageManager.getInstance().pageUsage(104);

        // 需要打开GPS, 并开始定位
        openGPS();
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolBar;
    }

    private void init() {

        /**
         * 设置反馈类型列表
         */
        mAdapter = new CommonAdapter<SuggestType>(getBase(), new ArrayList<SuggestType>(), R.layout.item_suggest_type_list) {
            @Override
            protected void convert(ViewHolder holder, SuggestType suggestType, int position) {

                TextView textView = (TextView) holder.getView(R.id.tv_item_suggest_type_title);
                textView.setText(suggestType.getTitle());

                // Only the cell at mCheckedPosition gets the white text and the checked
                // background; every other cell is drawn with the normal style.
                if (mCheckedPosition == position) {
                    textView.setTextColor(getResources().getColor(R.color.white));
                    textView.setBackground(getResources().getDrawable(R.drawable.bg_suggest_type_checked));
                } else {
                    textView.setTextColor(getResources().getColor(R.color.gray_66));
                    textView.setBackground(getResources().getDrawable(R.drawable.bg_suggest_type_normal));
                }

            }
        };

        mGridView.setAdapter(mAdapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // notifyDataSetChanged redraws every cell, which removes the highlight from the
                // cell chosen before.
                mCheckedPosition = position;
                mAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();

        updateSubmitState();

        // Clearing before addAll stops the types from being duplicated each time the page starts
        // again.
        mAdapter.clear();
        mAdapter.addAll(SuggestProvider.getSuggestTypeList(getBase()));
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // Refreshes the button so a login made on another page shows when this page comes back.
        updateSubmitState();
    }

    private void updateSubmitState() {
        // The button's look and text match what onClick will do: submit when logged in, otherwise
        // open the login page.
        if (checkLogin()) {
            mSubmitTV.setBackground(getResources().getDrawable(R.drawable.bg_suggest_submit));
            mSubmitTV.setText(getString(R.string.suggest_submit_tip));
        } else {
            mSubmitTV.setBackground(getResources().getDrawable(R.drawable.bg_suggest_submit_login));
            mSubmitTV.setText(getString(R.string.suggest_not_login_tip));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Links the location-settings screen started in openGPS to its result in onActivityResult.
     */
    private static final int mRequestCode = 909;

    private void openGPS() {

        // Location starts at once when GPS is on; otherwise the user is asked to open the system
        // location settings.
        if (GpsUtils.isOpen(getBase())) {
            UsageManager.getInstance().startLocation();
        } else {
            new AlertDialog.Builder(getBase())
                    .setIcon(R.mipmap.logo)
                    .setTitle(getString(R.string.suggest_gps_dialog_title))
                    .setMessage(getString(R.string.suggest_gps_dialog_message))
                    .setNegativeButton(getString(R.string.suggest_gps_dialog_cancel), null)
                    .setPositiveButton(getString(R.string.suggest_gps_dialog_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Sends the user to the system location settings; onActivityResult
                            // checks the GPS state again on return.
                            startActivityForResult(intent, mRequestCode);
                        }
                    })
                    .show();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not consulted; location starts only if GPS is now actually on.
        if (requestCode == mRequestCode) {
            if (GpsUtils.isOpen(getBase())) {
                UsageManager.getInstance().startLocation();
            }
        }
    }

    /**
     * Request body for a new feedback item; Gson writes its fields as the JSON keys title, type,
     * meta and content.
     */
    private class SuggestBody {
        private String title;
        private String type;
        private Meta meta;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        /**
         * Declared after its accessors; Gson still writes it along with the other fields.
         */
        private String content;

        public Meta getMeta() {
            return meta;
        }

        public void setMeta(Meta meta) {
            this.meta = meta;
        }

    }

    private void submit() {

        // The type is read before the input is checked, so the adapter must hold an item at
        // mCheckedPosition.
        String type = mAdapter.getItem(mCheckedPosition).getId();
        String title = mTitleEt.getText().toString().trim();
        String content = mContentEt.getText().toString().trim();

        // The title is checked before the content, so at most one warning toast appears per tap.
        if (TextUtils.isEmpty(title)) {
            showToast(getString(R.string.suggest_title_not_empty));
            return;
        }

        if (TextUtils.isEmpty(content)) {
            showToast(getString(R.string.suggest_content_not_empty));
            return;
        }

        String url = "https://service.example:8443" + "/suggest/new?" + "token=" + getJYCookie();

        SuggestBody body = new SuggestBody();
        body.setTitle(title);
        body.setType(type);
        body.setMeta(getMeta());
        body.setContent(content);

        // For example, this gives {"title":"t","type":"x","meta":{...},"content":"c"}; Gson leaves
        // out fields that are null by default, such as the name and host when there are no user
        // arguments.
        String json = new Gson().toJson(body);
        mLog.w(json);

        new HttpsApiRequest<Object>(url) {

            @Override
            public void onStart() {
                super.onStart();
                showDialog(getString(R.string.suggest_submitting));
            }

            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                showToast(getBase().getString(R.string.suggest_submit_succeed));
                // The inputs are cleared only on success, so after a failure the user keeps the
                // text to send again.
                mTitleEt.setText("");
                mContentEt.setText("");
            }

            @Override
            public void onFailure(int errorCode, String errorInfo) {
                super.onFailure(errorCode, errorInfo);
                showToast(getBase().getString(R.string.suggest_submit_failed));
            }

            @Override
            public void onFinish() {
                super.onFinish();
                hideDialog();
            }

        }.addBody(json).post();

    }

    /**
     * Builds the metadata from what is available: the account name and host come from the user
     * arguments, for example host h and port 80 give "h:80". The package name is always set, and
     * the version and IMEI only when they can be read.
     */
    private Meta getMeta() {
        Meta meta = new Meta();

        if (getUserArguments() != null) {
            meta.setName(getUserArguments().getAccount());
            meta.setHost(getUserArguments().getIp() + ":" + getUserArguments().getPort());
        }

        meta.setPackageX(getBase().getPackageName());

        try {
            // versionCode is turned into a string by concatenating it with an empty string, so 12
            // becomes "12". If the package is not found, neither version field is set.
            String verName = getBase().getPackageManager().getPackageInfo(getBase().getPackageName(), 0).versionName;
            String verCode = getBase().getPackageManager().getPackageInfo(getBase().getPackageName(), 0).versionCode + "";
            meta.setVerCode(verCode);
            meta.setVerName(verName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The device id is read only when READ_PHONE_STATE is granted. Android O and newer use
        // getImei, older versions use getDeviceId, and without the permission the field stays
        // unset.
        if (ActivityCompat.checkSelfPermission(getBase(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) getBase().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String imei;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    imei = tm.getImei();
                } else {
                    imei = tm.getDeviceId();
                }
                meta.setPhoneIMEI(imei);
            }
        }

        return meta;
    }

    @Override
    public void onClick(View v) {
        // Only the submit button is handled; its click needs a login, and without one the login
        // page opens.
        switch (v.getId()) {
            case R.id.tv_suggest_submit:
                if (checkLogin()) {
                    submit();
                } else {
                    getBase().switchFragment(LoginJYFragment.newInstance(), true);
                }
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // On touch-down the button shrinks to 94% and springs back over 100 ms. Returning false
        // lets the touch go on, so the click listener still fires.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.94f, 1.0f);
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.94f, 1.0f);
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(v, pvhX, pvhY);
            animator.setDuration(100);
            animator.start();
        }

        return false;
    }

}
