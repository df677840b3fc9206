/*
 * Base popup that inflates a layout and takes its layout, size and setup from overridable hooks.
 * The constructor asks subclasses for these, configures the window, then calls init so subclasses
 * can look up views through findViewById, which searches the inflated root view. show toggles the
 * popup under an anchor.
 */
package com.welnonor.secom.frame.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.welnonor.secom.utils.DpiUtils;

public class Panel  extends PopupWindow {

	private Context mContext;
	private View mRootView;
	private int mDefStyleAttr;

	public Panel() {
	}

	public Panel(Context context) {
		this(context,null, 0);
	}

	public Panel(Context context, int defStyleAttr) {
		this(context,null, defStyleAttr);
	}

	/**
	 * The hooks run from this constructor, before a subclass's field initializers, so overrides
	 * must not rely on subclass fields.
	 */
	public Panel(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context,attrs,defStyleAttr);
		mContext = context;
		mDefStyleAttr = defStyleAttr;
		mRootView = LayoutInflater.from(context).inflate(getLayoutResource(),null);
		setContentView(mRootView);

		setWidth(getCustomWidth());
		setHeight(getCustomHeight());
		setFocusable(true);
		setOutsideTouchable(true);
		update();
		setBackgroundDrawable(new ColorDrawable());
		setAnimationStyle(getDefStyleAttr());

		init();
	}

	public int getCustomWidth() {
		return DpiUtils.getWidth();
	}

	public int getCustomHeight() {
		return DpiUtils.getHeight();
	}

	public int getLayoutResource() {
		return 0;
	}

	public void init(){}

	public View getParent() {
		return mRootView;
	}

	public int getDefStyleAttr() {
		return mDefStyleAttr;
	}

	public Context getContext() {
		return mContext;
	}

	public <T extends View> T findViewById(int id){
		return mRootView.findViewById(id);
	}

	/**
	 * Shows below the anchor with no offset when hidden, otherwise dismisses.
	 */
	public void show(View parent){
		if (!isShowing()){
			showAsDropDown(parent,0,0);
		}else {
			dismiss();
		}
	}

	@Override
	public void showAsDropDown(View parent) {
		super.showAsDropDown(parent);
	}

	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff) {
		super.showAsDropDown(anchor,xoff,yoff);
	}
}
