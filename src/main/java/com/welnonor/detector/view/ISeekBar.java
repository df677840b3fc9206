/*
 * Seek bar that paints filled bands under its own track: one band over a percentage range set by
 * refreshAlarmProgress, and a one-second-wide mark for each alarm frame passed to markAlarm. Both
 * setters only store state and call invalidate. onDraw turns the stored values into x positions
 * inside the horizontal padding and fills the middle half of the view height. It then lets
 * AppCompatSeekBar draw its track and thumb on top.
 */
package com.welnonor.detector.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

import com.welnonor.detector.R;
import com.welnonor.detector.entity.Index;

import java.util.ArrayList;
import java.util.List;

public class ISeekBar extends AppCompatSeekBar {
    /**
     * Read only from the styled attribute, so it stays 0 when the view is built without
     * attributes; in that case the paint keeps its default colour.
     */
    private int mAlarmProgressColor;
    /**
     * Percentages, expected 0 to 100, of the usable width between the left and right padding.
     */
    private int mFromPercent, mToPercent;
    private Paint mPaint;
    private boolean mDrawAlarmProgress;
    /**
     * Holds only entries whose isAlarmFrame() is true; it is created on first use and then reused.
     */
    private List<Index> mAlarmIndexList;

    public ISeekBar(Context context) {
        super(context);
        init(context, null);
    }

    public ISeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ISeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attributeSet) {
        if (null != attributeSet) {
            TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.ISeekBar);
            mAlarmProgressColor = a.getColor(R.styleable.ISeekBar_alarm_progress_color, 0xffff5555);
            a.recycle();
        }

        mPaint = new Paint();
        if (0 != mAlarmProgressColor) {
            mPaint.setColor(mAlarmProgressColor);
        }

        mPaint.setAntiAlias(true);
    }

    /**
     * Once called, mDrawAlarmProgress stays true in this class. Example: width 300 with padding 10
     * on each side, from 20 to 50, gives x from 66 to 150.
     */
    public void refreshAlarmProgress(int fromPercent, int toPercent) {
        mDrawAlarmProgress = true;
        mFromPercent = fromPercent;
        mToPercent = toPercent;
        invalidate();
    }

    /**
     * indexList must be non-null or the loop throws; earlier marks are cleared first, so each call
     * replaces the marks rather than adding to them.
     */
    public void markAlarm(List<Index> indexList) {
        if (null == mAlarmIndexList) {
            mAlarmIndexList = new ArrayList<>();
        } else {
            mAlarmIndexList.clear();
        }

        for (Index index : indexList) {
            if (index.isAlarmFrame()) {
                mAlarmIndexList.add(index);
            }
        }

        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (mDrawAlarmProgress) {
            int measuredWidth = getMeasuredWidth();
            int measuredHeight = getMeasuredHeight();

            // Multiplying before dividing by 100 keeps integer precision; dividing the percent
            // first would round every value below 100 down to 0.
            final int startXPointer = (measuredWidth - getPaddingLeft() - getPaddingRight()) * mFromPercent / 100 + getPaddingLeft();
            final int endXPointer = (measuredWidth - getPaddingLeft() - getPaddingRight()) * mToPercent / 100 + getPaddingLeft();

            canvas.drawRect(startXPointer, measuredHeight / 4f, endXPointer, measuredHeight * 3f / 4f, mPaint);
        }

        if (null != mAlarmIndexList && mAlarmIndexList.size() > 0) {
            int max = getMax();
            int measuredWidth = getMeasuredWidth();
            int measuredHeight = getMeasuredHeight();
            int paddingLeft = getPaddingLeft();
            int paddingRight = getPaddingRight();

            mPaint.setColor(mAlarmProgressColor);

            for (Index index : mAlarmIndexList) {
                try {
                    // Timestamps are strings of milliseconds and integer division truncates them
                    // to whole seconds; a non-numeric timestamp is skipped by the catch below.
                    int second = Integer.parseInt(index.getTimestamp()) / 1000;
                    // Centres a one-second band on the second, treating getMax() as a count of
                    // seconds. Example: timestamp "12345", max 100, width 300, padding 10 gives
                    // second 12, start (11.5/100)*280+10 = 42 and end 10+280*0.125 = 45.
                    int startXPointer = (int) ((second - 0.5f) / max * (float) (measuredWidth - paddingLeft - paddingRight) + paddingLeft);
                    int endXPointer = (int) (paddingLeft + (float) (measuredWidth - paddingLeft - paddingRight) * ((second + 0.5f) / max));

                    canvas.drawRect(startXPointer, measuredHeight / 4f, endXPointer, measuredHeight * 3f / 4f, mPaint);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        // Called last so the track and thumb are painted over the bands.
        super.onDraw(canvas);
    }
}
