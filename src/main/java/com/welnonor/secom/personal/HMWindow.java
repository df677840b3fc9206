/*
 * Full-screen popup where the user enters a username and password, which are saved to the
 * "hm_username" and "hm_password" preferences. When it opens, the fields are filled from the saved
 * values. Commit trims both inputs and rejects the form if either is empty; otherwise it saves
 * both, shows a confirmation toast and dismisses. The title view dismisses without saving.
 */
package com.welnonor.secom.personal;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.welnonor.secom.R;
import com.welnonor.secom.utils.DpiUtils;
import com.welnonor.secom.utils.FileUtils;
import com.welnonor.secom.utils.WindowUtils;

public class HMWindow extends PopupWindow {

    private Activity mContext;
    private View mRootView;
    private EditText mUsernameEd;
    private EditText mPasswordEd;
    private Button mCommitBtn;

    public HMWindow(Activity activity) {
        mContext = activity;
        mRootView = activity.getLayoutInflater().inflate(R.layout.window_personal_hm, null);
        setContentView(mRootView);
        setWidth(DpiUtils.getWidth());
        // Covers the whole screen with a transparent background, like the other personal-settings
        // windows.
        setHeight(DpiUtils.getHeight());
        setFocusable(true);
        setOutsideTouchable(false);
        update();
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setAnimationStyle(R.style.Animation_window);
        init();
    }

    private void init() {
        findView();
        setOnClickListener();
    }

    private void findView() {
        mUsernameEd = (EditText) mRootView.findViewById(R.id.ed_hm_username);
        mPasswordEd = (EditText) mRootView.findViewById(R.id.ed_hm_password);
        mCommitBtn = (Button) mRootView.findViewById(R.id.btn_hm_commit);
        // The title view works as the cancel control and closes without saving anything.
        View cancelBtn = mRootView.findViewById(R.id.tv_hm_title);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        View view = mRootView.findViewById(R.id.v_hm_top);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WindowUtils.getStatusBarHeight(mContext)));

        String username = FileUtils.getPref("hm_username");
        String password = FileUtils.getPref("hm_password");
        // Both fields are filled only when a username is saved; a saved password with no username
        // is not shown.
        if (!TextUtils.isEmpty(username)) {
            mUsernameEd.setText(username);
            mPasswordEd.setText(password);
        }
    }

    private void setOnClickListener() {
        mCommitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkInput();
            }
        });
    }

    private void checkInput() {
        // Trimming means input made only of spaces counts as empty and is rejected.
        String username = mUsernameEd.getText().toString().trim();
        String password = mPasswordEd.getText().toString().trim();
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            showToast("账号或密码不能为空！");
        } else {
            // Both values are overwritten together, so a new commit replaces the earlier pair.
            FileUtils.savePref("hm_username", username);
            FileUtils.savePref("hm_password", password);
            showToast("添加成功！");
            dismiss();
        }
    }

    /**
     * Toggles: a call while the window is showing dismisses it.
     */
    public void show(View anchor) {
        if (!isShowing()) {
            showAtLocation(anchor, Gravity.CENTER, 0, 0);
        } else {
            dismiss();
        }
    }

    private void showToast(Object msg) {
        // msg + "" turns any object into text, so a null message shows as "null".
        Toast.makeText(mContext, msg + "", Toast.LENGTH_SHORT).show();
    }
}
