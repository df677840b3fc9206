/*
 * A popup panel that lets the user pick a start and end date and time for filtering playback, and
 * that starts out covering today from midnight to the current minute. init finds the views,
 * attaches the click handling and then writes those defaults. Tapping a date or time field opens a
 * date or 24-hour time dialog whose callback rewrites that field as yyyy-MM-dd or HH:mm:00.
 * Confirm reads the four texts back, joins each date and time with a space, and hands them with
 * mMonth to the registered listener before closing. The chosen range lives only in the text of the
 * four labels.
 */
package com.welnonor.secom.hm;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.welnonor.secom.R;
import com.welnonor.secom.frame.view.Panel;

import java.util.Calendar;

/**
 * 回放时间过滤器
 *
 */
public class HMFilterPanel extends Panel implements View.OnClickListener {
    /**
     * The four labels are both display and storage: confirm() reads the chosen range back from
     * their text.
     */
    private TextView mStartDateTV, mStartTimeTV, mEndDateTV, mEndTimeTV;
    private Button mConfirmBtn;
    private OnResultListener mOnResultListener;
    /**
     * Kept while a dialog exists and cleared on dismiss, so the next tap builds a fresh dialog
     * bound to the new listener.
     */
    private DatePickerDialog mDatePickerDialog;
    private TimePickerDialog mTimePickerDialog;
    /**
     * Month number 1-12 without zero padding, e.g. "7" for July; set by initTime and by the
     * end-date picker, never by the start date.
     */
    private String mMonth;

    public interface OnResultListener {
        /**
         * startTime and endTime arrive as "yyyy-MM-dd HH:mm:ss" text and month as mMonth.
         */
        void onResult(String startTime, String endTime, String month);
    }


    public HMFilterPanel() {
        super();
    }

    public HMFilterPanel(Context context) {
        super(context);
    }

    public HMFilterPanel(Context context, int defStyleAttr) {
        super(context, defStyleAttr);
    }

    public HMFilterPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public int getLayoutResource() {
        return R.layout.panel_hm_filter;
    }

    @Override
    public int getDefStyleAttr() {
        return R.style.Animation_HM_Filter;
    }

    @Override
    public void init() {
        super.init();
        findView();
        setOnClickListener();
        initTime();
    }

    private void findView() {
        mStartDateTV = (TextView) findViewById(R.id.tv_hm_filter_start_date);
        mStartTimeTV = (TextView) findViewById(R.id.tv_hm_filter_start_time);
        mEndDateTV = (TextView) findViewById(R.id.tv_hm_filter_end_date);
        mEndTimeTV = (TextView) findViewById(R.id.tv_hm_filter_end_time);

        mConfirmBtn = (Button) findViewById(R.id.btn_hm_filter_confirm);
    }

    private void setOnClickListener() {
        // Tapping the title only closes the panel without reporting a result.
        findViewById(R.id.tv_hm_filter_title).setOnClickListener(this);
        mStartDateTV.setOnClickListener(this);
        mStartTimeTV.setOnClickListener(this);
        mEndDateTV.setOnClickListener(this);
        mEndTimeTV.setOnClickListener(this);

        mConfirmBtn.setOnClickListener(this);
    }

    private void initTime() {
        // 查询今日的
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // Values 0-9 get a leading zero, e.g. minute 5 gives "05"; Calendar.MONTH is zero-based,
        // so month 6 gives "07".
        String yearS = ((year > 9) ? "" : "0") + year;
        String monthS = ((month + 1 > 9) ? "" : "0") + (month + 1);
        String dayS = ((day > 9) ? "" : "0") + day;
        String hourOfDayS = ((hourOfDay > 9) ? "" : "0") + hourOfDay;
        String minuteS = ((minute > 9) ? "" : "0") + minute;

        mMonth = String.valueOf(month + 1);
        mStartDateTV.setText(yearS + "-" + monthS + "-" + dayS);
        // The start is midnight, and the end is the current time to the minute with seconds fixed
        // at 00, e.g. at 14:07 the range runs from "00:00:00" to "14:07:00".
        mStartTimeTV.setText("00:00:00");
        mEndDateTV.setText(yearS + "-" + monthS + "-" + dayS);
        mEndTimeTV.setText(hourOfDayS + ":" + minuteS + ":00");
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_hm_filter_title:
                dismiss();
                break;
            case R.id.tv_hm_filter_start_date:
                // 选择日期
                pickDate(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        String yearS = ((year > 9) ? "" : "0") + year;
                        String monthS = ((month + 1 > 9) ? "" : "0") + (month + 1);
                        String dayS = ((dayOfMonth > 9) ? "" : "0") + dayOfMonth;
                        mStartDateTV.setText(yearS + "-" + monthS + "-" + dayS);
                    }
                });
                break;
            case R.id.tv_hm_filter_start_time:
                // 选择时间
                pickTime(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String hourOfDayS = ((hourOfDay > 9) ? "" : "0") + hourOfDay;
                        String minuteS = ((minute > 9) ? "" : "0") + minute;
                        mStartTimeTV.setText(hourOfDayS + ":" + minuteS + ":00");
                    }
                });
                break;
            case R.id.tv_hm_filter_end_date:
                pickDate(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Only the end date updates mMonth, so the month passed on confirm follows
                        // the end date.
                        mMonth = String.valueOf(month + 1);
                        String yearS = ((year > 9) ? "" : "0") + year;
                        String monthS = ((month + 1 > 9) ? "" : "0") + (month + 1);
                        String dayS = ((dayOfMonth > 9) ? "" : "0") + dayOfMonth;
                        mEndDateTV.setText(yearS + "-" + monthS + "-" + dayS);
                    }
                });
                break;
            case R.id.tv_hm_filter_end_time:
                pickTime(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String hourOfDayS = ((hourOfDay > 9) ? "" : "0") + hourOfDay;
                        String minuteS = ((minute > 9) ? "" : "0") + minute;
                        mEndTimeTV.setText(hourOfDayS + ":" + minuteS + ":00");
                    }
                });
                break;
            case R.id.btn_hm_filter_confirm:
                // 提交，此时要判断客户是否选择了时间
                confirm();
                break;
        }
    }

    private void pickDate(DatePickerDialog.OnDateSetListener listener) {
        // Each newly created dialog opens on today's date, not on the date already shown in the
        // field.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // The listener is bound only when the dialog is created; because dismissal nulls the
        // field, each tap after a close creates a new dialog with the caller's listener.
        if (mDatePickerDialog == null) {
            mDatePickerDialog = new DatePickerDialog(getContext(), listener, year, month, day);
            mDatePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                // 这里释放自身，释放内部引用的listener
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mDatePickerDialog != null) {
                        mDatePickerDialog = null;
                    }
                }
            });
        }
        mDatePickerDialog.show();
    }

    private void pickTime(TimePickerDialog.OnTimeSetListener listener) {
        Calendar calendar = Calendar.getInstance();
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        if (mTimePickerDialog == null) {
            // true selects 24-hour mode, which matches the HH text format.
            mTimePickerDialog = new TimePickerDialog(getContext(), listener, hourOfDay, minute, true);
            mTimePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mTimePickerDialog != null) {
                        mTimePickerDialog = null;
                    }
                }
            });
        }
        mTimePickerDialog.show();
    }

    private void confirm() {
        String startDate = mStartDateTV.getText().toString().trim();
        String startTime = mStartTimeTV.getText().toString().trim();
        String endDate = mEndDateTV.getText().toString().trim();
        String endTime = mEndTimeTV.getText().toString().trim();

        // initTime fills all four fields, so this only stops the confirm when a field's text has
        // become empty.
        if (TextUtils.isEmpty(startDate) || TextUtils.isEmpty(startTime) ||
                TextUtils.isEmpty(endDate) || TextUtils.isEmpty(endTime)) {
            Toast.makeText(getContext(), getContext().getString(R.string.hm_play_filter_select_tip),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Without a listener nothing is reported and the panel stays open.
        if (mOnResultListener != null) {
            // Date and time are joined with one space, e.g. "yyyy-MM-dd" plus "00:00:00" becomes
            // "yyyy-MM-dd 00:00:00".
            mOnResultListener.onResult(startDate + " " + startTime, endDate + " " + endTime, mMonth);
            dismiss();
        }
    }

    public HMFilterPanel setOnResultListener(OnResultListener listener) {
        this.mOnResultListener = listener;
        return this;
    }


    @Override
    public void show(View anchorView) {
        // The call toggles: calling it again while the panel is showing closes it, and anchorView
        // only supplies the window, since the panel is always centred.
        if (!isShowing()) {
            // 直接按中心点显示
            showAtLocation(anchorView, Gravity.CENTER, 0, 0);
        } else {
            dismiss();
        }
    }
}
