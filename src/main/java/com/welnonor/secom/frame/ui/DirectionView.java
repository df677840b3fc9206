/*
 * Custom view that draws a round direction pad and turns a press into one of four directions. A
 * touch picks its direction only on ACTION_DOWN and keeps it in mDirection until the finger lifts
 * or the gesture is cancelled, so moving the finger never changes the reported direction. onDraw
 * reads the same field to highlight the pressed arrow, which is why every state change calls
 * invalidate.
 */
package com.welnonor.secom.frame.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welnonor.secom.entity.Direction;

/**
 * 云台方向盘：圆盘分上、下、左、右四个区，按下某区时回调 OnDirectionChangeDown，抬起时回调 OnDirectionChangeUp
 */
public class DirectionView extends View {

    private static final int COLOR_NORMAL = Color.parseColor("#E0E0E0");
    private static final int COLOR_PRESSED = Color.parseColor("#1E88E5");
    private static final int COLOR_ARROW = Color.parseColor("#616161");

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Direction mDirection = Direction.none;
    private OnDirectionListener mOnDirectionListener;

    public DirectionView(Context context) {
        super(context);
    }

    public DirectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DirectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnDirectionListener(OnDirectionListener listener) {
        mOnDirectionListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down in the dead zone or outside the circle stores none, so the matching up is
                // ignored as well.
                mDirection = directionOf(event.getX(), event.getY());
                if (mDirection != Direction.none) {
                    if (mOnDirectionListener != null) {
                        mOnDirectionListener.OnDirectionChangeDown(mDirection);
                    }
                    invalidate();
                }
                // Returning true for every action, including a down that missed, keeps this view
                // receiving the rest of the gesture.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDirection != Direction.none) {
                    // The direction is copied before it is cleared, so the listener gets the one
                    // that was pressed while the redraw shows no arrow highlighted.
                    Direction direction = mDirection;
                    mDirection = Direction.none;
                    if (mOnDirectionListener != null) {
                        mOnDirectionListener.OnDirectionChangeUp(direction);
                    }
                    invalidate();
                }
                return true;
        }
        return true;
    }

    /**
     * 圆心附近（半径的 1/4 以内）和圆外不算方向
     */
    private Direction directionOf(float x, float y) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The pad is the largest circle centred in the view; for a 200x100 view cx is 100, cy 50
        // and the radius 50, so distances below 12.5 or above 50 give none.
        float radius = Math.min(cx, cy);
        float dx = x - cx;
        float dy = y - cy;
        double distance = Math.sqrt(dx * dx + dy * dy);
        if (distance < radius / 4 || distance > radius) {
            return Direction.none;
        }
        // The larger offset decides the axis: a touch at (140, 60) in that view gives dx 40, dy 10
        // and a distance of about 41, hence rigth. Equal offsets fall through to the vertical
        // axis.
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx > 0 ? Direction.rigth : Direction.left;
        }
        return dy > 0 ? Direction.down : Direction.up;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(COLOR_NORMAL);
        canvas.drawCircle(cx, cy, radius, mPaint);
        // Each arrow sits three quarters of the radius from the centre and reaches one fifth of
        // the radius either way, which keeps it inside the circle.
        float arrow = radius / 5;
        float offset = radius * 3 / 4;
        drawArrow(canvas, Direction.up, cx, cy - offset, arrow);
        drawArrow(canvas, Direction.down, cx, cy + offset, arrow);
        drawArrow(canvas, Direction.left, cx - offset, cy, arrow);
        drawArrow(canvas, Direction.rigth, cx + offset, cy, arrow);
    }

    private void drawArrow(Canvas canvas, Direction direction, float x, float y, float size) {
        Path path = new Path();
        // Each path is a triangle pointing outward, with the default branch drawing the right one;
        // the fill style comes from onDraw.
        switch (direction) {
            case up:
                path.moveTo(x, y - size);
                path.lineTo(x - size, y + size);
                path.lineTo(x + size, y + size);
                break;
            case down:
                path.moveTo(x, y + size);
                path.lineTo(x - size, y - size);
                path.lineTo(x + size, y - size);
                break;
            case left:
                path.moveTo(x - size, y);
                path.lineTo(x + size, y - size);
                path.lineTo(x + size, y + size);
                break;
            default:
                path.moveTo(x + size, y);
                path.lineTo(x - size, y - size);
                path.lineTo(x - size, y + size);
                break;
        }
        path.close();
        mPaint.setColor(direction == mDirection ? COLOR_PRESSED : COLOR_ARROW);
        canvas.drawPath(path, mPaint);
    }

    public interface OnDirectionListener {
        void OnDirectionChangeDown(Direction direction);

        void OnDirectionChangeUp(Direction direction);
    }
}
