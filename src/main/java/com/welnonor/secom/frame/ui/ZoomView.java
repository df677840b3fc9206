/*
 * Custom view that splits itself into two pill-shaped halves and reports which half was pressed.
 * The half is chosen on ACTION_DOWN and kept in mPressed until lift or cancel, so sliding across
 * the middle does not switch it. onDraw colours the stored half, which is why invalidate follows
 * each change.
 */
package com.welnonor.secom.frame.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 变倍按钮：左半边 "+"（放大，值 0），右半边 "-"（缩小，值 1）；按下回调 OnClickDown，抬起回调 OnClickUp
 */
public class ZoomView extends View {

    private static final int COLOR_NORMAL = Color.parseColor("#E0E0E0");
    private static final int COLOR_PRESSED = Color.parseColor("#1E88E5");
    private static final int COLOR_TEXT = Color.parseColor("#424242");

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 means no half is pressed; it stops a stray up or cancel from reporting a click.
     */
    private int mPressed = -1;
    private OnClickListener mClickListener;

    public ZoomView(Context context) {
        super(context);
    }

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setClickListener(OnClickListener listener) {
        mClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch exactly on the midline counts as the right half.
                mPressed = event.getX() < getWidth() / 2f ? 0 : 1;
                if (mClickListener != null) {
                    mClickListener.OnClickDown(mPressed);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPressed >= 0) {
                    // The value is saved before it is cleared, so the listener gets the half that
                    // was pressed while the redraw shows neither half highlighted.
                    int click = mPressed;
                    mPressed = -1;
                    if (mClickListener != null) {
                        mClickListener.OnClickUp(click);
                    }
                    invalidate();
                }
                return true;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = getWidth() / 2f;
        float radius = getHeight() / 2f;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mPressed == 0 ? COLOR_PRESSED : COLOR_NORMAL);
        // A corner radius of half the height rounds each half into a pill, and the 1-pixel insets
        // on either side of the middle leave a 2-pixel gap.
        canvas.drawRoundRect(new RectF(0, 0, half - 1, getHeight()), radius, radius, mPaint);
        mPaint.setColor(mPressed == 1 ? COLOR_PRESSED : COLOR_NORMAL);
        canvas.drawRoundRect(new RectF(half + 1, 0, getWidth(), getHeight()), radius, radius, mPaint);
        mPaint.setColor(COLOR_TEXT);
        mPaint.setTextSize(getHeight() / 2f);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so this centres the glyphs vertically: with height 80, ascent -30
        // and descent 8, the baseline is 40 + 11 = 51.
        float baseline = getHeight() / 2f - (mPaint.descent() + mPaint.ascent()) / 2;
        canvas.drawText("+", half / 2, baseline, mPaint);
        canvas.drawText("-", half * 3 / 2, baseline, mPaint);
    }

    public interface OnClickListener {
        void OnClickDown(int click);

        void OnClickUp(int click);
    }
}
