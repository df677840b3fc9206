/*
 * Full-screen popup for setting a gesture-pattern lock password, in a new-password mode and a
 * reset mode. The GestureLockViewGroup reports each selected block index, which is appended as
 * digits to mAnswer. At the end of a gesture it reports whether the drawing matched the current
 * answer; the listener resets the view, moves through the steps of the active mode using
 * mSetCount, then clears mAnswer. On a confirmed match it saves the "password_lock_screen_open"
 * flag, hands the digit string to the listener and dismisses; the pattern itself is passed only to
 * the listener.
 */
package com.welnonor.secom.personal;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welnonor.secom.R;
import com.welnonor.secom.frame.ui.GestureLockViewGroup;
import com.welnonor.secom.utils.DpiUtils;
import com.welnonor.secom.utils.FileUtils;
import com.welnonor.secom.utils.WindowUtils;

public class GraphLockSetWindow extends PopupWindow {
    /**
     * Values for mType; with any other value, loadData and onGestureEvent do nothing.
     */
    public static final int NEW_PASSWORD = 1;
    public static final int RESET_PASSWORD = 2;

    private Activity mContext;
    private View mRootView;
    private TextView mTipTV;
    private GestureLockViewGroup mGestureLockViewGroup;

    private int mType;
    /**
     * Block indexes of the current gesture concatenated as text, e.g. blocks 1, 4, 7 give "147".
     */
    private String mAnswer = "";
    /**
     * Step within the active mode, restarted at 0 by loadData.
     */
    private int mSetCount = 0;
    private OnPasswordSettingListener mOnPasswordSettingListener;

    public GraphLockSetWindow(Activity activity, int type) {
        mContext = activity;
        mType = type;
        mRootView = activity.getLayoutInflater().inflate(R.layout.window_personal_graph_lock_set, null);
        setContentView(mRootView);
        // Sized to the full screen with a transparent background so the layout covers the whole
        // display.
        setWidth(DpiUtils.getWidth());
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
        setListener();
        loadData();
    }

    private void findView() {
        mTipTV = (TextView) mRootView.findViewById(R.id.tv_graph_lock_set_tip);
        mGestureLockViewGroup = (GestureLockViewGroup) mRootView.findViewById(R.id.gv_graph_lock_set);
        TextView closeButton = (TextView) mRootView.findViewById(R.id.tv_graph_lock_set);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        View view = mRootView.findViewById(R.id.v_graph_lock_set);
        // Sizes the spacer to the status bar height so the content starts below it.
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WindowUtils.getStatusBarHeight(mContext)));
    }

    private void setListener() {
        mGestureLockViewGroup.setOnGestureLockViewListener(new GestureLockViewGroup.OnGestureLockViewListener() {
            @Override
            public void onBlockSelected(int index) {
                mGestureLockViewGroup.setUnMatchExceedBoundary(5);
                // parseIntegerArray reads back one character per index, so the text turns back
                // into the same indexes only while each index is a single digit.
                mAnswer += index;
            }

            @Override
            public void onGestureEvent(boolean match) {
                // The view is reset before the step logic and mAnswer is cleared after it, so the
                // handlers see the full drawing and the next gesture starts empty.
                mGestureLockViewGroup.reset();
                switch (mType) {
                    case NEW_PASSWORD:
                        setNewPassword(match);
                        break;
                    case RESET_PASSWORD:
                        checkAndSetPassword(match);
                        break;
                }
                mAnswer = "";
            }

            @Override
            public void onUnmatchedExceedBoundary() {

            }
        });
    }

    private void loadData() {
        switch (mType) {
            case NEW_PASSWORD:
                mTipTV.setText(mContext.getString(R.string.login_lock_input_new_password));
                mSetCount = 0;
                break;
            case RESET_PASSWORD:
                mTipTV.setText(mContext.getString(R.string.login_lock_input_current_password));
                // The saved pattern string becomes the answer that the first gesture must match.
                String old_password = FileUtils.getPref("password_lock_screen");
                int[] answer = parseIntegerArray(old_password);
                mGestureLockViewGroup.setAnswer(answer);
                mSetCount = 0;
                break;
        }
    }

    /**
     * Turns each character into one int, so "147" gives {1, 4, 7} and "" gives an empty array; a
     * non-digit character makes Integer.parseInt throw NumberFormatException.
     */
    private int[] parseIntegerArray(String s) {
        int[] result = new int[s.length()];

        for (int i = 0; i < s.length(); i++) {
            result[i] = Integer.parseInt(s.charAt(i) + "", 10);
        }
        return result;
    }

    private void setNewPassword(boolean match) {
        // In step 0 the match flag is ignored; the first drawing becomes the answer that the
        // second drawing must equal.
        if (mSetCount == 0) {
            mSetCount = 1;
            mTipTV.setText(mContext.getString(R.string.login_lock_input_new_password_again));
            int[] answer = parseIntegerArray(mAnswer);
            mGestureLockViewGroup.setAnswer(answer);

        } else {
            if (match) {
                mTipTV.setText(mContext.getString(R.string.login_lock_input_new_password_succeed));
                FileUtils.saveBooleanPref("password_lock_screen_open", true);
                if (mOnPasswordSettingListener != null) {
                    mOnPasswordSettingListener.onSucceed(mAnswer);
                }
                dismiss();
            } else {
                // On a mismatch the flow goes back to step 0, so the next drawing is taken as a
                // new first pattern.
                mSetCount = 0;
                mTipTV.setText(mContext.getString(R.string.login_lock_input_different));
            }
        }
    }

    private void checkAndSetPassword(boolean match) {
        // Step 0 checks the old pattern, step 1 takes the first drawing of the new pattern as the
        // answer, and step 2 confirms it.
        switch (mSetCount) {
            case 0:
                if (match) {
                    mTipTV.setText(mContext.getString(R.string.login_lock_input_new_password));
                    mSetCount = 1;
                } else {
                    mTipTV.setText(mContext.getString(R.string.login_lock_input_old_password_error));
                }
                break;
            case 1:
                // The match flag is ignored here because the new pattern is being recorded, not
                // checked.
                mTipTV.setText(mContext.getString(R.string.login_lock_input_new_password_again));
                int[] answer = parseIntegerArray(mAnswer);
                mGestureLockViewGroup.setAnswer(answer);
                mSetCount = 2;
                break;
            case 2:
                if (match) {
                    mTipTV.setText(mContext.getString(R.string.login_lock_new_password_succeed));
                    FileUtils.saveBooleanPref("password_lock_screen_open", true);
                    if (mOnPasswordSettingListener != null) {
                        mOnPasswordSettingListener.onSucceed(mAnswer);
                    }
                    dismiss();
                } else {
                    mTipTV.setText(mContext.getString(R.string.login_lock_input_different));
                    // Going back to step 1 means the next drawing replaces the new pattern instead
                    // of being checked against it.
                    mSetCount = 1;
                }
                break;
        }
    }

    public void setOnPasswordSettingListener(OnPasswordSettingListener listener) {
        mOnPasswordSettingListener = listener;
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

    /**
     * onSucceed receives the confirmed pattern as the digit string built in mAnswer.
     */
    public interface OnPasswordSettingListener {
        void onSucceed(String password);

        void onCancel();
    }
}
