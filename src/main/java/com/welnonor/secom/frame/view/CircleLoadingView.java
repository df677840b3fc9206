/*
 * Draws a stack of concentric rings, several of them dashed, whose rotation and two growing arcs
 * all follow one angle field. While the view or its window is visible, a single-thread scheduler
 * fires once per mTaskTime seconds. Each tick posts a message to mHandler, which restarts a
 * one-shot Animation on the handler's thread. That animation writes mStartAngle from 0 toward 360
 * and invalidates, and onDraw reads the angle to place the moving rings. Going invisible shuts the
 * scheduler down, and becoming visible again builds a new one.
 */
package com.welnonor.secom.frame.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.welnonor.secom.utils.DpiUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CircleLoadingView extends View {

	private static final String TAG = "CircleLoadingView";
	private Paint mPaint;
	private float mStartAngle;
	/**
	 * Seconds between ticks and, times 1000, the animation length in milliseconds, so each tick
	 * starts one full sweep as the previous one ends.
	 */
	private long mTaskTime = 1;
	/**
	 * True between startTask and stopTask, so repeated visibility callbacks never start a second
	 * scheduler.
	 */
	private boolean mTasking;
	private ScheduledExecutorService mScheduledExecutorService;
	private BarAnimation mAnimation;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the view, so ticks
	 * from the executor thread start the animation there; any message restarts it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			startTaskAnimation();
		}
	};

	public CircleLoadingView(Context context) {
		super(context);
		init(context, null);
	}

	public CircleLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public CircleLoadingView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		int width;
		int height;

		// Wrap-content gets two thirds of DpiUtils.getWidth(), in integer steps: 1080 gives 720,
		// while 1000 gives 333*2 = 666. Height uses the same formula, so the default is square.
		if(widthSpecMode==MeasureSpec.AT_MOST) {
			width = getDefaultWidth();
		} else{
			switch (widthSpecMode) {
			case MeasureSpec.EXACTLY:
				width = widthSpecSize;
				break;
			case MeasureSpec.UNSPECIFIED:
				width = getSuggestedMinimumWidth();
				break;
			default:
				width = 0;
				break;
			}
		}

		if(heightSpecMode==MeasureSpec.AT_MOST) {
			height = getDefaultHeight();
		} else{
			switch (heightSpecMode) {
			case MeasureSpec.EXACTLY:
				height = heightSpecSize;
				break;
			case MeasureSpec.UNSPECIFIED:
				height = getSuggestedMinimumHeight();
				break;
			default:
				height = 0;
				break;
			}
		}

		setMeasuredDimension(width, height);
	}

	private int getDefaultWidth() {
		return DpiUtils.getWidth()/3*2;
	}

	private int getDefaultHeight() {
		return DpiUtils.getWidth()/3*2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int centerX = getMeasuredWidth() / 2;
		int centerY = getMeasuredHeight() / 2;
		// Every ring size comes from the measured width: a 720-pixel-wide view gives radius and
		// coreRadius 90, and the integer fractions below give steps of 5, 22, 45, 15 and 11.
		int radius = getMeasuredWidth() / 8;
		// ring widths and gaps are all fractions of the core radius
		int coreRadius = radius;

		float startAngle = 0;
		float sweepAngle = 360;

		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.parseColor("#d3ee21"));
		mPaint.setStrokeWidth(coreRadius / 2);
		mPaint.setStyle(Paint.Style.STROKE); // 空心
		// Alternating on and off lengths in pixels, here a 1-px dash, 10-px gap, 4-px dash and
		// 20-px gap, with a phase of 1.
		DashPathEffect dash = new DashPathEffect(new float[] { 1, 10, 4, 20 },1);
		mPaint.setPathEffect(dash);
		startAngle = mStartAngle;
		sweepAngle = 359;
		// The box half-size is radius/2, so with radius 90 this 45-px stroke covers 22.5 to 67.5
		// px, just inside the core circle's band; the start angle follows mStartAngle, so the
		// dashes turn.
		canvas.drawArc(new RectF(centerX - radius / 2, centerY - radius / 2,
				centerX + radius / 2, centerY + radius / 2), startAngle,
				sweepAngle, false, mPaint);

		// 核心
		mPaint.setColor(Color.parseColor("#ffffff"));
		mPaint.setAntiAlias(true);
		// The paint is not reset first, so this circle keeps the stroke style, 45-px width and
		// dash pattern, giving a dashed white band from 67.5 to 112.5 px rather than a filled
		// disc.
		canvas.drawCircle(centerX, centerY, radius, mPaint);

		radius = radius + coreRadius / 16;
		// reset also clears the path effect, so rings that skip setPathEffect come out solid.
		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.parseColor("#d3ee21"));
		// In a small view these fractions can reach 0, e.g. coreRadius 15 gives 15/16 = 0, and a
		// stroke width of 0 draws a one-pixel hairline.
		mPaint.setStrokeWidth(coreRadius / 16);
		mPaint.setStyle(Paint.Style.STROKE); // 空心
		dash = new DashPathEffect(new float[] { 4, 50 }, 1);
		mPaint.setPathEffect(dash);
		startAngle = mStartAngle;
		sweepAngle = 359;
		canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX
				+ radius, centerY + radius), startAngle, sweepAngle, false,
				mPaint);

		radius = radius + coreRadius / 4;
		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.parseColor("#65cbff"));
		mPaint.setStrokeWidth(coreRadius / 4);
		mPaint.setStyle(Paint.Style.STROKE); // 空心
		startAngle = 0;
		sweepAngle = 360;
		canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX
				+ radius, centerY + radius), startAngle, sweepAngle, false,
				mPaint);
		radius = radius + coreRadius / 2;
		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.parseColor("#21abdb"));
		mPaint.setStrokeWidth(coreRadius / 2);
		mPaint.setStyle(Paint.Style.STROKE);
		startAngle = 0;
		sweepAngle = 360;
		canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX
				+ radius, centerY + radius), startAngle, sweepAngle, false,
				mPaint);

		// 环
		radius = radius + coreRadius / 6;
		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.parseColor("#ffffff"));
		mPaint.setStrokeWidth(coreRadius / 6);
		mPaint.setStyle(Paint.Style.STROKE); // 空心
		dash = new DashPathEffect(new float[] { 80, 20 }, 1);
		mPaint.setPathEffect(dash);
		startAngle = 0;
		sweepAngle = 360;
		canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX
				+ radius, centerY + radius), startAngle, sweepAngle, false,
				mPaint);

		// 环
		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.parseColor("#2be19f"));
		mPaint.setStrokeWidth(coreRadius / 6);
		mPaint.setStyle(Paint.Style.STROKE); // 空心
		dash = new DashPathEffect(new float[] { 80, 20 }, 1);
		mPaint.setPathEffect(dash);
		// Same radius as the white dashed ring; starting at 359 with a negative sweep, it grows
		// counterclockwise from nothing to almost a full circle as mStartAngle climbs.
		startAngle = 359;
		sweepAngle = -mStartAngle;
		canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX
				+ radius, centerY + radius), startAngle, sweepAngle, false,
				mPaint);

		// 环
		radius = radius + coreRadius / 8 + 20;
		// The step above adds a fixed 20 pixels, so this gap does not scale with the view.
		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.parseColor("#67f5f7"));
		mPaint.setStrokeWidth(coreRadius / 8);
		mPaint.setStyle(Paint.Style.STROKE);
		startAngle = 0;
		sweepAngle = 360;
		canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX
				+ radius, centerY + radius), startAngle, sweepAngle, false,
				mPaint);

		radius = radius + coreRadius / 16;
		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.parseColor("#efefef"));
		mPaint.setStrokeWidth(coreRadius / 16);
		mPaint.setStyle(Paint.Style.STROKE);
		dash = new DashPathEffect(new float[] { 40, 20 }, 1);
		mPaint.setPathEffect(dash);
		startAngle = mStartAngle;
		sweepAngle = 359;
		canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX
				+ radius, centerY + radius), startAngle, sweepAngle, false,
				mPaint);

		radius = radius + coreRadius / 4;
		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.parseColor("#22acdc"));
		mPaint.setStrokeWidth(coreRadius / 4);
		mPaint.setStyle(Paint.Style.STROKE);
		startAngle = 0;
		sweepAngle = 360;
		canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX
				+ radius, centerY + radius), startAngle, sweepAngle, false,
				mPaint);
		radius = radius + coreRadius / 4;
		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.parseColor("#65cbff"));
		mPaint.setStrokeWidth(coreRadius / 4);
		mPaint.setStyle(Paint.Style.STROKE);
		startAngle = 0;
		sweepAngle = 360;
		canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX
				+ radius, centerY + radius), startAngle, sweepAngle, false,
				mPaint);

		// 环
		radius = radius + coreRadius / 16;
		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.parseColor("#ffffff"));
		mPaint.setStrokeWidth(coreRadius / 16);
		mPaint.setStyle(Paint.Style.STROKE); // 空心
		dash = new DashPathEffect(new float[] { 40, 120, 80, 120 }, 1);
		mPaint.setPathEffect(dash);
		startAngle = mStartAngle;
		sweepAngle = 359;
		canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX
				+ radius, centerY + radius), startAngle, sweepAngle, false,
				mPaint);

		radius = radius + coreRadius / 16;
		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.parseColor("#f1f1f1"));
		mPaint.setStrokeWidth(coreRadius / 16);
		mPaint.setStyle(Paint.Style.STROKE);
		startAngle = 0;
		sweepAngle = 360;
		canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX
				+ radius, centerY + radius), startAngle, sweepAngle, false,
				mPaint);
		// Outermost ring: at width 720 its centre radius is 312 and its stroke reaches about 334
		// px, inside the 360-px half-width.
		radius = radius + coreRadius / 2;
		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.parseColor("#ffffff"));
		mPaint.setStrokeWidth(coreRadius / 2);
		mPaint.setStyle(Paint.Style.STROKE); // 空心
		dash = new DashPathEffect(new float[] { 1, 80, 3, 120 }, 1);
		mPaint.setPathEffect(dash);
		startAngle = 180;
		sweepAngle = -mStartAngle;
		canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX
				+ radius, centerY + radius), startAngle, sweepAngle, false,
				mPaint);
	}

	private void mLog(String msg) {
		Log.e(TAG, msg);
	}

	/**
	 * A new executor is made each time because a shut-down one accepts no tasks; the first tick
	 * runs at once.
	 */
	private void startTask() {
		mTasking = true;
		mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		mScheduledExecutorService.scheduleAtFixedRate(new RollTask(), 0, mTaskTime,
				TimeUnit.SECONDS);
	}

	/**
	 * Stops further ticks; an animation already running plays to its end.
	 */
	private void stopTask() {
		mTasking = false;
		if (mScheduledExecutorService != null) {
			mScheduledExecutorService.shutdown();
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		visibilityChanged(visibility);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		visibilityChanged(visibility);
	}

	/**
	 * Both the view's and the window's visibility feed this check, and each call decides alone, so
	 * the last reported change wins.
	 */
	private void visibilityChanged(int visibility) {
		if (visibility == View.VISIBLE) {
			if (!mTasking) {
				startTask();
			}
		} else {
			if (mTasking) {
				stopTask();
			}
		}
	}

	private void startTaskAnimation() {
		// Built once, so its duration is fixed from mTaskTime at that moment.
		if (mAnimation == null) {
			mAnimation = new BarAnimation();
			mAnimation.setDuration(mTaskTime * 1000);
		}
		// Clears the finished state so startAnimation replays the same instance from the
		// beginning.
		mAnimation.reset();
		startAnimation(mAnimation);
	}

	private class RollTask implements Runnable {
		@Override
		public void run() {
			synchronized (this) {
				// Runs on the executor thread and only posts a message; the view is touched on the
				// handler's thread.
				mHandler.obtainMessage().sendToTarget();
			}
		}
	}

	private class BarAnimation extends Animation {
		public BarAnimation() {
		}

		public void reset(){
			super.reset();
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// At 1.0 the angle keeps its last value below 360; the next run starts again at 0.
			if (interpolatedTime < 1.0f) {
				mStartAngle = 360 * interpolatedTime;
			}
			invalidate();
		}
	}

}
