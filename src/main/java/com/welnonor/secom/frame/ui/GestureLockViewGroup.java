/*
 * FrameLayout that draws its nine dots itself and tracks one gesture at a time. Touches add dots
 * to the ordered list mSelected. On lift the list is compared with mAnswer, mTryTimes counts down
 * on a mismatch and the listener is told the result. The touch handling and onDraw share the
 * selection and the finger position, so each change is followed by invalidate.
 */
package com.welnonor.secom.frame.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码：3x3 的圆点，编号 1-9（从左上到右下）。手指划过的圆点依次选中（onBlockSelected），
 * 抬起时与答案比较（onGestureEvent）；不匹配的次数达到 setUnMatchExceedBoundary 设定的次数时回调
 * onUnmatchedExceedBoundary
 */
public class GestureLockViewGroup extends FrameLayout {

    private static final int COLOR_NORMAL = Color.parseColor("#BDBDBD");
    private static final int COLOR_SELECTED = Color.parseColor("#1E88E5");

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Integer> mSelected = new ArrayList<>();
    private int[] mAnswer = new int[0];
    /**
     * Remaining mismatches before onUnmatchedExceedBoundary fires. reset does not restore it, so
     * the count carries across gestures, and the counter drops even when no listener is set.
     */
    private int mTryTimes = 4;
    /**
     * -1 marks that no finger is down, which hides the trailing line from the last dot to the
     * finger.
     */
    private float mTouchX = -1;
    private float mTouchY = -1;
    private OnGestureLockViewListener mOnGestureLockViewListener;

    public GestureLockViewGroup(Context context) {
        this(context, null);
    }

    public GestureLockViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw by default; without this call the dots and lines would not be
        // drawn.
        setWillNotDraw(false);
    }

    public void setOnGestureLockViewListener(OnGestureLockViewListener listener) {
        mOnGestureLockViewListener = listener;
    }

    public void setAnswer(int[] answer) {
        mAnswer = answer != null ? answer : new int[0];
    }

    /**
     * 允许不匹配的次数
     */
    public void setUnMatchExceedBoundary(int boundary) {
        // Sets the remaining count directly: with 3, the third mismatch brings it to 0 and fires
        // the callback, and every later mismatch fires it again.
        mTryTimes = boundary;
    }

    /**
     * 清除选中的圆点
     */
    public void reset() {
        mSelected.clear();
        mTouchX = -1;
        mTouchY = -1;
        invalidate();
    }

    private float cellSize() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int index) {
        // The grid is a square of side min(width, height) centred in the view. In a 300x400 view
        // each cell is 100, left is 0 and top is 50, so dot 6 (row 1, column 2) is centred at
        // (250, 200) with radius 25.
        float left = (getWidth() - cellSize() * 3) / 2;
        return left + cellSize() * ((index - 1) % 3) + cellSize() / 2;
    }

    private float centerY(int index) {
        float top = (getHeight() - cellSize() * 3) / 2;
        return top + cellSize() * ((index - 1) / 3) + cellSize() / 2;
    }

    private float radius() {
        return cellSize() / 4;
    }

    /**
     * @return 触点所在圆点的编号，不在圆点内时为 0
     */
    private int blockAt(float x, float y) {
        // Dots are tested from 1 to 9 and the first hit wins; because the radius is a quarter of a
        // cell, circles never overlap.
        for (int index = 1; index <= 9; index++) {
            float dx = x - centerX(index);
            float dy = y - centerY(index);
            if (dx * dx + dy * dy <= radius() * radius()) {
                return index;
            }
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The previous gesture is cleared and control falls through, so the dot under the
                // finger is selected at once.
                reset();
                // fall through
            case MotionEvent.ACTION_MOVE:
                mTouchX = event.getX();
                mTouchY = event.getY();
                int index = blockAt(mTouchX, mTouchY);
                // A dot already in the list is skipped, so each dot appears at most once; dots
                // crossed between two move events are not filled in.
                if (index > 0 && !mSelected.contains(index)) {
                    mSelected.add(index);
                    if (mOnGestureLockViewListener != null) {
                        mOnGestureLockViewListener.onBlockSelected(index);
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                mTouchX = -1;
                mTouchY = -1;
                // A lift with nothing selected neither counts as an attempt nor calls the
                // listener. The selection stays on screen until the next down or reset.
                if (!mSelected.isEmpty()) {
                    boolean match = matches();
                    if (!match) {
                        mTryTimes--;
                    }
                    if (mOnGestureLockViewListener != null) {
                        mOnGestureLockViewListener.onGestureEvent(match);
                        if (!match && mTryTimes <= 0) {
                            mOnGestureLockViewListener.onUnmatchedExceedBoundary();
                        }
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                reset();
                return true;
        }
        return true;
    }

    private boolean matches() {
        // Both length and order must agree, so an empty answer never matches a non-empty
        // selection.
        if (mSelected.size() != mAnswer.length) {
            return false;
        }
        for (int i = 0; i < mAnswer.length; i++) {
            if (mSelected.get(i) != mAnswer[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setStrokeWidth(radius() / 4);
        mPaint.setColor(COLOR_SELECTED);
        // Lines are drawn before the circles so the filled dots cover the line ends.
        for (int i = 1; i < mSelected.size(); i++) {
            canvas.drawLine(centerX(mSelected.get(i - 1)), centerY(mSelected.get(i - 1)),
                    centerX(mSelected.get(i)), centerY(mSelected.get(i)), mPaint);
        }
        if (!mSelected.isEmpty() && mTouchX >= 0) {
            int last = mSelected.get(mSelected.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), mTouchX, mTouchY, mPaint);
        }
        for (int index = 1; index <= 9; index++) {
            boolean selected = mSelected.contains(index);
            mPaint.setColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
            mPaint.setStyle(selected ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(centerX(index), centerY(index), radius(), mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);
    }

    public interface OnGestureLockViewListener {
        void onBlockSelected(int index);

        void onGestureEvent(boolean match);

        void onUnmatchedExceedBoundary();
    }
}
