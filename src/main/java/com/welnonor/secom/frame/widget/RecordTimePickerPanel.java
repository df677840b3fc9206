/*
 * Panel for choosing a start and end date-time for records. Tapping either field sets the flag and
 * opens one shared DataTimePickDialog; onResult stores the picked values in the set the flag names
 * and shows them as formatted text. Confirm checks that both sets are filled, marks the first
 * missing field's hint red, and otherwise passes all twelve values to SelectListener and
 * dismisses.
 */
package com.welnonor.secom.frame.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnonor.secom.R;
import com.welnonor.secom.frame.view.Panel;
import com.welnonor.secom.utils.DpiUtils;

public class RecordTimePickerPanel extends Panel implements DataTimePickDialog.OnSelectListener {
    private TextView mStartTV;
    private TextView mEndTV;
    /**
     * Set 1 is the start and set 2 the end; a year of 0 means that side has not been picked yet,
     * which confirm relies on.
     */
    private int y1, mon1, d1, h1, min1, sec1;
    private int y2, mon2, d2, h2, min2, sec2;

    private enum Flag {START, END}

    /**
     * Null until a field is tapped; onResult with a null flag stores nothing.
     */
    private Flag flag;

    private SelectListener mSelectListener;

    private DataTimePickDialog mDialog;

    public RecordTimePickerPanel() {
    }

    public RecordTimePickerPanel(Context context) {
        super(context);
    }

    @Override
    public void init() {
        super.init();

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        mStartTV = (TextView) findViewById(R.id.tv_panel_record_time_picker_start);
        mEndTV = (TextView) findViewById(R.id.tv_panel_record_time_picker_end);
        mStartTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag = Flag.START;
                pick();
            }
        });
        mEndTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag = Flag.END;
                pick();
            }
        });
        findViewById(R.id.tv_panel_record_time_picker_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start is checked first, so at most one hint turns red per tap.
                if (y1 == 0) {
                    mStartTV.setHintTextColor(Color.RED);
                } else if (y2 == 0) {
                    mEndTV.setHintTextColor(Color.RED);
                } else {
                    // With no listener set the panel stays open and the values are not delivered.
                    if (mSelectListener != null) {
                        mSelectListener.onSelect(y1, mon1, d1, h1, min1, sec1, y2, mon2, d2, h2, min2, sec2);
                        dismiss();
                    }
                }

            }
        });
    }

    /**
     * The dialog is created once, on first use, with this panel as its select listener, then
     * reused for both fields.
     */
    private void pick() {
        if (mDialog == null) {
            mDialog = new DataTimePickDialog(getContext());
            mDialog.setOnSelectListener(this);
        }
        mDialog.show();
    }

    @Override
    public void onResult(int year, int month, int day, int hour, int minute, int second) {
        // Each of month, day, hour and minute below 10 gets a leading zero, e.g. month 3, day 7,
        // hour 9, minute 5 show as 03-07 09:05; seconds always show as :00 although the picked
        // second is stored.
        String mM = month + "";
        if (month < 10) {
            mM = "0" + month;
        }
        String mD = day + "";
        if (day < 10) {
            mD = "0" + day;
        }
        String mH = hour + "";
        if (hour < 10) {
            mH = "0" + hour;
        }
        String mMin = minute + "";
        if (minute < 10) {
            mMin = "0" + minute;
        }
        String res = year + "-" + mM + "-" + mD + " " + mH + ":" + mMin + ":00";
        if (flag == Flag.START) {
            y1 = year;
            mon1 = month;
            d1 = day;
            h1 = hour;
            min1 = minute;
            sec1 = second;
            mStartTV.setText(res);
        } else if (flag == Flag.END) {
            y2 = year;
            mon2 = month;
            d2 = day;
            h2 = hour;
            min2 = minute;
            sec2 = second;
            mEndTV.setText(res);
        }
    }

    @Override
    public int getLayoutResource() {
        return R.layout.panel_record_time_picker;
    }

    @Override
    public int getCustomWidth() {
        return DpiUtils.getWidth();
    }

    @Override
    public int getCustomHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public void setSelectListener(SelectListener selectListener) {
        mSelectListener = selectListener;
    }

    public interface SelectListener {
        void onSelect(int year1, int month1, int day1, int hour1, int minute1, int second1,
                      int year2, int month2, int day2, int hour2, int minute2, int second2);
    }
}
