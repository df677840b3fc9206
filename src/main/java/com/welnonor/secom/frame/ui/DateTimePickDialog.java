/*
 * Wraps a DataTimePickDialog so that a TextView can be filled with the chosen date and time; the
 * dialog is shown at once and also returned, so the caller can keep or dismiss it.
 */
package com.welnonor.secom.frame.ui;

import android.content.Context;
import android.widget.TextView;

import com.company.NetSDK.NET_TIME;
import com.welnonor.secom.frame.widget.DataTimePickDialog;

import java.util.Locale;

/**
 * 日期时间选择：弹出 DataTimePickDialog，选定后把 "yyyy-MM-dd HH:mm" 写入给定的 TextView，
 * 并给它一个 NET_TIME 作 tag
 */
public class DateTimePickDialog {

    private Context mContext;
    private String mInitDateTime;

    /**
     * @param initDateTime 初始时间（调用方传 ""）；选择框总是从当前时间开始
     */
    public DateTimePickDialog(Context context, String initDateTime) {
        mContext = context;
        mInitDateTime = initDateTime;
    }

    public DataTimePickDialog dateTimePicKDialog(final TextView textView) {
        final DataTimePickDialog dialog = new DataTimePickDialog(mContext);
        dialog.setOnSelectListener(new DataTimePickDialog.OnSelectListener() {
            @Override
            public void onResult(int year, int month, int day, int hour, int minute, int second) {
                // The second argument is dropped and each field is zero-padded, so hour 9 and
                // minute 5 print as 09:05.
                textView.setText(String.format(Locale.CHINA, "%04d-%02d-%02d %02d:%02d", year, month, day, hour, minute));
                // 调用方从 tag 取大华时间对象，再按文字填写各字段
                textView.setTag(new NET_TIME());
                // The dialog closes itself after the first result.
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }
}
