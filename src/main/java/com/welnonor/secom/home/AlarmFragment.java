/*
 * Screen for submitting a free-text alarm report. A tap on the submit button validates the text,
 * asks for confirmation, checks the network, fetches a foreign key from /sys/get-profile?type=pub
 * and then pushes a report built from that key and the text through ThingsSDK. A progress dialog
 * is shown from the start of the request until the push or an error ends the chain.
 */
package com.welnonor.secom.home;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.welnonor.sdk.ThingsSDK;
import com.welnonor.secom.R;
import com.welnonor.secom.entity.AlarmReport;
import com.welnonor.secom.entity.AlarmThings;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.service.request.Request;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.welnonor.secom.utils.NetworkUtils;

import java.util.UUID;

public class AlarmFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {


    @Id(id = R.id.tb_alarm)
    private BaseToolBar mToolbar;
    @Id(id = R.id.et_alarm_content)
    private EditText mContentEt;
    @Id(id = R.id.btn_alarm_submit, onClick = true, onTouch = true)
    private Button mSubmitBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alarm, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();

        setTitle("上报详情");
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_alarm_submit:
                checkInput();
                break;
        }
    }

    /**
     * Trimming first means input made only of spaces counts as empty and stops here with a
     * Snackbar.
     */
    private void checkInput() {
        final String content = mContentEt.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Snackbar.make(getView(), "内容不能为空!", Snackbar.LENGTH_LONG).show();
            return;
        }
        showCommitDialog(content);
    }

    private void showCommitDialog(final String content) {
        new AlertDialog.Builder(getContext())
                .setTitle("提示")
                .setMessage("确定提交警情？")
                .setIcon(getBase().getResources().getDrawable(R.mipmap.logo))
                .setNegativeButton("提交", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The negative slot carries the submit action; only this button starts the
                        // request, the neutral one just closes.
                        dialogInterface.dismiss();
                        requestForeignKey(content);
                    }
                })
                .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    private void requestForeignKey(final String content) {
        // Without a connection the chain ends here with a toast, before any request is built.
        if (!NetworkUtils.isNetConnected()) {
            hideDialog();
            showToast("网络异常，请检查网络连接！");
            return;
        }
        // onStart shows the "提交中..." dialog. onFailure hides it; on success, alarm() or onSuccess hides it.
        new Request<AlarmThings>("/sys/get-profile?type=pub") {
            @Override
            public void onStart() {
                super.onStart();
                showDialog("提交中...");
            }

            @Override
            public void onSuccess(AlarmThings response) {
                // A response without a result body is treated as an unknown user; a null foreign
                // key inside a result is caught in alarm instead.
                if (response != null && response.getResult() != null) {
                    mLog.e("request ForeignKey --> " + response.getResult().getForeignkey());
                    alarm(response.getResult().getForeignkey(), content);
                } else {
                    hideDialog();
                    showToast("用户编号未识别，请联系中心管理人员！");
                }
            }

            @Override
            public void onFailure(int newCode, String msg) {
                super.onFailure(newCode, msg);
                hideDialog();
            }
        }.send();
    }

    private void alarm(String foreignKey, String content) {
        if (foreignKey == null) {
            hideDialog();
            showToast("用户编号未识别，请联系中心管理人员！");
            return;
        }
        // Keeps at most the last four characters: "9876543210" becomes "3210", while "12" stays
        // "12".
        String key = foreignKey.length() > 4 ? foreignKey.substring(foreignKey.length() - 4, foreignKey.length()) :
                foreignKey;
        AlarmReport alarmReport = new AlarmReport();
        AlarmReport.Msg msg = new AlarmReport().new Msg("text", content);
        // The user id is the key followed by a fixed digit suffix, so "3210" gives
        // "321018112901001"; a new random UUID is made for each report.
        AlarmReport.Usr usr = new AlarmReport().new Usr(key + "18112901001", UUID.randomUUID().toString());
        alarmReport.setMsg(msg);
        alarmReport.setUsr(usr);

        // No result of the push is checked here, so success is reported right after the call.
        ThingsSDK.pushMessage(alarmReport.getRequestBody(), "e");

        // Snackbar needs a view, so the success message and the dialog close are skipped once the
        // view is gone.
        if (getView() != null) {
            hideDialog();
            Snackbar.make(getView(), "上报警情成功！", Snackbar.LENGTH_LONG).show();
        }
    }

    private void init() {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Plays a quick press effect, scaling to 94% and back over 100 ms; returning false lets
        // the click still reach onClick.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            PropertyValuesHolder x = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.94f, 1.0f);
            PropertyValuesHolder y = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.94f, 1.0f);
            ObjectAnimator.ofPropertyValuesHolder(v, x, y).setDuration(100).start();
        }
        return false;
    }
}
