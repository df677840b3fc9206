/*
 * Alert dialog with a custom two-button layout that reports the user's choice as a boolean through
 * OnResultListener and then closes itself. Every constructor inflates the layout and binds both
 * buttons to onClick, so the dialog works however it is built.
 */
package com.welnonor.secom.home;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.welnonor.secom.R;

public class AlarmDialog extends AlertDialog implements View.OnClickListener {


    private OnResultListener mOnResultListener;

    public AlarmDialog(Context context) {
        super(context);

        init(context);
    }

    public AlarmDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    protected AlarmDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_home_alarm_tip, null);
        setView(view);

        view.findViewById(R.id.tv_dialog_alarm_left).setOnClickListener(this);
        view.findViewById(R.id.tv_dialog_alarm_right).setOnClickListener(this);
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Left button reports true, right reports false; dismiss runs after any click, with or without
     * a listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_dialog_alarm_left:
                if (mOnResultListener != null) {
                    mOnResultListener.onResult(true);
                }
                break;
            case R.id.tv_dialog_alarm_right:
                if (mOnResultListener != null) {
                    mOnResultListener.onResult(false);
                }
                break;
            default:
                break;
        }

        dismiss();
    }

    /**
     * Returns this so it can be chained, as in new AlarmDialog(ctx).setOnResultListener(l).show().
     */
    public AlarmDialog setOnResultListener(OnResultListener onResultListener) {
        mOnResultListener = onResultListener;
        return this;
    }


    public interface OnResultListener {
        void onResult(boolean show);
    }

}
