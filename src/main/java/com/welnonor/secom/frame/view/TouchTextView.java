package com.welnonor.secom.frame.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TouchTextView extends AppCompatTextView {

	private boolean mActionDown;
	private OnTouchListener mOnTouchListener;

	public TouchTextView(Context context) {
		super(context);
	}

	public TouchTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Every event is consumed. onTouch(false) fires only on the first DOWN and onTouch(true) on
	 * every UP or CANCEL. CANCEL is handled like UP, so mActionDown is reset either way.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (!mActionDown) {
				mActionDown = true;
				if (mOnTouchListener != null){
					mOnTouchListener.onTouch(false);
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			mActionDown = false;
			if (mOnTouchListener != null){
				mOnTouchListener.onTouch(true);
			}
		}
		return true;
	}

	public void setTouchListener(OnTouchListener listener) {
		mOnTouchListener = listener;
	}

	public interface OnTouchListener {
		void onTouch(boolean intercept);
	}
}
