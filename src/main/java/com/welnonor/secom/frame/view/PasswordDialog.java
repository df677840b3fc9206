/*
 * Builds an AlertDialog around one inflated layout with a title label, a text field and cancel and
 * confirm buttons. All constructors funnel into the five-argument init, which sizes the window,
 * sets the field's input type, optional numeric cap, visibility and hint, and wires both buttons
 * to onClick. Clicks go to the listener registered through the chained setter, and confirm passes
 * the trimmed field text.
 */
package com.welnonor.secom.frame.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welnonor.secom.R;

/**
 *  密码弹框
 */

public class PasswordDialog extends AlertDialog implements View.OnClickListener{

    private EditText mPasswordET;
    private OnSelectListener mOnSelectListener;

    public PasswordDialog(Context context) {
        super(context);
        init(context);
    }

    public PasswordDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    protected PasswordDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    private void init(Context context){
        // The basic constructors show the field as a password input, with the layout's default
        // title and hint.
        init(context,false,null,true,false);
    }

    /**
     * @param context
     * @param hint 提示语
     * @param isPassword 显示为password
     * @param isNumeric 只能输入数字
     */
    public PasswordDialog(Context context,String hint,boolean isPassword , boolean isNumeric) {
        super(context);
        init(context,false,hint,isPassword,isNumeric);
    }

    public PasswordDialog(Context context,boolean visibility,String hint) {
        super(context);
        init(context,visibility,hint,false,false);
    }

    /**
     * @param context
     * @param visibility 传true时隐藏输入框
     * @param hint
     * @param isPassword 是否密码形式 密码形式*代替
     * @param isNumeric  是否只能输入数字
     */
    private void init(Context context,boolean visibility,String hint,boolean isPassword,boolean isNumeric){
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_lock_password, null);
        setView(view);

        // Runs in the constructor, before show, so the window is full width and as tall as the
        // layout needs.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);

        mPasswordET = view.findViewById(R.id.et_succeed_dialog_password);
        TextView hintLableTV = view.findViewById(R.id.tv_succeed_dialog_title);
        if(isPassword) {
            mPasswordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // setInputType replaces the whole type, so numeric input overrides the password type set
        // above and the field cannot be both masked and numeric.
        if(isNumeric){
            mPasswordET.setInputType(InputType.TYPE_CLASS_NUMBER);
            mPasswordET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String text = s.toString();
                    try {
                        int value = Integer.valueOf(text);
                       // Typing 1234 replaces the text with 999, which fires this watcher again,
                       // but 999 passes the check and it stops. Text that does not parse, such as
                       // an emptied field, is left as it is.
                       if(value>999){
                           mPasswordET.setText(String.valueOf(999));
                       }
                    }catch (NumberFormatException e){
                        e.printStackTrace();
                    }
                }
            });
        }
        // True hides the field with GONE, leaving only the title and buttons.
        if(visibility) mPasswordET.setVisibility(View.GONE);
        // A null or empty hint keeps the layout's own title and field hint; otherwise one string
        // serves as both.
        if(!TextUtils.isEmpty(hint)) {
            hintLableTV.setText(hint+"");
            mPasswordET.setHint(hint+"");
        }
        view.findViewById(R.id.tv_succeed_dialog_cancel).setOnClickListener(this);
        view.findViewById(R.id.tv_succeed_dialog_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Neither button dismisses the dialog here; with no listener set, both clicks do nothing.
        switch (v.getId()){
            case R.id.tv_succeed_dialog_cancel:
                if(mOnSelectListener!=null){
                    mOnSelectListener.onCancel(PasswordDialog.this);
                }
                break;
            case R.id.tv_succeed_dialog_confirm:
                if(mOnSelectListener!=null){
                    // Leading and trailing whitespace is trimmed before the text reaches the
                    // listener.
                    mOnSelectListener.onConfirm(PasswordDialog.this,mPasswordET.getText().toString().trim());
                }
                break;
        }
    }

    /**
     * Returns this so it can be chained after construction.
     */
    public PasswordDialog setOnSelectListener(OnSelectListener onSelectListener){
        mOnSelectListener = onSelectListener;
        return this;
    }

    public interface OnSelectListener{
        void onCancel(PasswordDialog dialog);
        void onConfirm(PasswordDialog dialog,String password);
    }
}
