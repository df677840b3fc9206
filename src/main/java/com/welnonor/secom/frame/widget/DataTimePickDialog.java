/*
 * A dialog with a date picker and a 24-hour time picker. It starts at the current date and time
 * and keeps the latest choice in fields. The picker callbacks update those fields as the user
 * changes values, and the confirm button passes year, 1-based month, day, hour, minute and second
 * to OnSelectListener, then hides the dialog. Only the one-argument constructor builds the content
 * view and wires the pickers.
 */
package com.welnonor.secom.frame.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.welnonor.secom.R;

import java.util.Calendar;

public class DataTimePickDialog extends Dialog implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

    /**
     * These fields hold the date reported on confirm. The month follows the calendar convention
     * used here, where March is 3.
     */
    private int year;
    private int month;
    private int day;

    private int hour;
    private int minute;
    /**
     * second is never read from a picker. It stays 0 initially and is set to 0 on every time
     * change.
     */
    private int second;

    private OnSelectListener mOnSelectListener;

    public DataTimePickDialog(Context context) {
        super(context);
        init(context);
    }

    public DataTimePickDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected DataTimePickDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_data_time_pick, null);
        setContentView(view);

        DatePicker datePicker = (DatePicker) view.findViewById(R.id.dialog_date_picker);
        TimePicker timePicker = (TimePicker) view.findViewById(R.id.dialog_time_picker);
        view.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        // The fields are seeded from the current time, so confirming without touching the pickers
        // reports the moment the dialog was built.
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        // month is kept 1-based, the picker expects it 0-based
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
        // The picker is given month - 1 and this dialog as its change listener, so later date
        // changes reach onDateChanged.
        datePicker.init(year, month - 1, day, this);

        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener(this);

    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        this.year = year;
        // The picker reports months 0-based, so a picker value of 2 is stored as 3, March.
        this.month = monthOfYear + 1;
        this.day = dayOfMonth;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        this.hour = hourOfDay;
        this.minute = minute;
        this.second = 0;
    }

    private void confirm() {
        if (mOnSelectListener != null) {
            mOnSelectListener.onResult(year, month, day, hour, minute, second);
            // The dialog is hidden only when a listener is set; without one, the confirm button
            // does nothing.
            hide();
        }
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        mOnSelectListener = onSelectListener;
    }

    public interface OnSelectListener {
        void onResult(int year, int month, int day, int hour, int minute, int second);
    }

}
