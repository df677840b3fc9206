package com.welnonor.secom.frame.ui;

import android.content.Context;
import android.widget.TextView;

import com.welnonor.secom.frame.widget.DataTimePickDialog;

import java.util.Locale;

/**
 * 日期时间选择：弹出 DataTimePickDialog，选定后把 "yyyy-MM-dd HH:mm" 写入给定的 TextView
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
                textView.setText(String.format(Locale.CHINA, "%04d-%02d-%02d %02d:%02d", year, month, day, hour, minute));
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }
}
