/*
 * A rating dialog with a star bar and a required text comment. It cannot be cancelled by touching
 * outside. The confirm button validates the comment and passes the dialog, a whole-number score
 * and the trimmed text to OnConfirmListener. Closing the dialog is left to that listener. show()
 * resizes the window to five sixths of the display width.
 */
package com.welnonor.secom.frame.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.welnonor.secom.R;

/**
 * @Description: 评价对话屏
 */
public class EvaluateDialog extends Dialog {

    private RatingBar mScoreRb;
    private EditText mContentEt;

    /**
     * This listener receives the dialog itself, so it can dismiss it once the result is handled.
     */
    private OnConfirmListener mOnConfirmListener;

    public EvaluateDialog(Context context) {
        super(context);
        init(context);
    }

    public EvaluateDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    protected EvaluateDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    private void init(Context context) {
        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_evaluate, null));

        mContentEt = (EditText) findViewById(R.id.et_dialog_suggest_content);
        mScoreRb = (RatingBar) findViewById(R.id.rb_dialog_suggest_score);

        findViewById(R.id.tv_dialog_evaluate_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        // Touches outside the dialog are ignored, so only the back key or the listener can close
        // it.
        setCanceledOnTouchOutside(false);
    }

    private void confirm() {
        // The comment is trimmed first, so text made only of spaces counts as empty and shows the
        // tip toast.
        String content = mContentEt.getText().toString().trim();
        // The rating is cast to int, so a half-star value such as 3.5 is reported as 3.
        int score = (int) mScoreRb.getRating();
        if (TextUtils.isEmpty(content))
            Toast.makeText(getContext(), getContext().getString(R.string.dialog_suggest_content_empty_tip), Toast.LENGTH_SHORT).show();
        else if (mOnConfirmListener != null) {
            // Nothing here dismisses the dialog, and without a listener a valid confirm has no
            // effect.
            mOnConfirmListener.onResult(this, score, content);
        }
    }

    /**
     * Returns the dialog so that it can be chained with show().
     */
    public EvaluateDialog setOnConfirmListener(OnConfirmListener listener) {
        this.mOnConfirmListener = listener;
        return this;
    }

    public interface OnConfirmListener {
        void onResult(EvaluateDialog dialog, int score, String content);
    }

    @Override
    public void show() {
        super.show();
        //设置宽度为屏幕宽度的5/6
        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            int width = getContext().getResources().getDisplayMetrics().widthPixels;
            int height = getContext().getResources().getDisplayMetrics().heightPixels;
            WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
            // Integer arithmetic: a display width of 1080 gives 900 pixels, and the height is left
            // as the layout defines it.
            layoutParams.width = width * 5 / 6;
            dialogWindow.setAttributes(layoutParams);
        }
    }

}
