/*
 * Shows an update notice with the new version, the installed version and release notes, and
 * reports close or confirm to OnSelectListener. Every constructor goes through init; the ones
 * without version data pass empty strings, so the title keeps its layout text and the content is
 * empty. The dialog cannot be cancelled by back or outside touches, and neither button dismisses
 * it, so the listener decides what happens.
 */
package com.welnonor.secom.frame.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.welnonor.secom.R;

/**
 * 软件版本更新说明对话框
 *
 */

public class VersionUpdateDialog extends Dialog implements View.OnClickListener {

    private OnSelectListener mOnSelectListener;

    public VersionUpdateDialog(Context context) {
        super(context);
        init(context, "", "");
    }

    public VersionUpdateDialog(Context context, String version, String content) {
        super(context);
        init(context, version, content);
    }

    public VersionUpdateDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context, "", "");
    }

    protected VersionUpdateDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context, "", "");
    }

    /**
     * Inflated with no parent, so the window size is set here explicitly.
     */
    private void init(Context context, String version, String content) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_version_update, null);
        setContentView(view);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Five sixths of the screen width in integer math, e.g. 1080 px gives 900.
        params.width = context.getResources().getDisplayMetrics().widthPixels * 5 / 6;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawableResource(R.color.transparent_all);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // 控件初始化
        TextView titleTV = (TextView) view.findViewById(R.id.tv_version_update_title);
        TextView subtitleTV = (TextView) view.findViewById(R.id.tv_version_update_subtitle);
        TextView contentTV = (TextView) view.findViewById(R.id.tv_version_update_content);
        // 设置字体
        titleTV.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/fz_cy.ttf"));
        // 信息显示
        if (!TextUtils.isEmpty(version)) {
            // The version goes on a new line with a "v" prefix, e.g. "2.1" shows as the title
            // text, a newline, then "v2.1".
            titleTV.setText(context.getString(R.string.version_update_title) + "\nv" + version);
        }
        try {
            // The installed version name comes from the package manager; if the package is not
            // found the subtitle keeps its layout text.
            String currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            subtitleTV.setText(context.getString(R.string.version_update_subtitle) + " v" + currentVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        contentTV.setText(content);
        // 事件
        view.findViewById(R.id.iv_version_update_close).setOnClickListener(this);
        view.findViewById(R.id.tv_version_update_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both ids trigger only a callback; with no listener set, taps do nothing.
        switch (v.getId()) {
            case R.id.iv_version_update_close:
                if (mOnSelectListener != null) {
                    mOnSelectListener.onCancel(VersionUpdateDialog.this);
                }
                break;
            case R.id.tv_version_update_confirm:
                if (mOnSelectListener != null) {
                    mOnSelectListener.onConfirm(VersionUpdateDialog.this);
                }
                break;
        }
    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    public VersionUpdateDialog setOnSelectListener(OnSelectListener onSelectListener) {
        mOnSelectListener = onSelectListener;
        return this;
    }

    public interface OnSelectListener {
        void onConfirm(VersionUpdateDialog dialog);

        void onCancel(VersionUpdateDialog dialog);
    }
}
