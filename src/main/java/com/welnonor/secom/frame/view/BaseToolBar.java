/*
 * Builds a fixed app bar entirely in code: a back label on the left, a title with an optional
 * subtitle centered, and either a text or an image action on the right. init creates every child
 * view with its layout rules. onMeasure pins the bar to its minimum height unless the parent
 * imposes an exact one. The public setters change text or images, and each optional part shows
 * itself when given content and hides again when given null, empty text or resource 0. Click
 * handling is left entirely to the caller through the listener setters.
 */
package com.welnonor.secom.frame.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnonor.secom.R;

/**
 * 页面顶部的标题栏：左边返回，中间标题和副标题，右边文字或图片按钮。控件由代码生成，布局中只需放本控件
 */
public class BaseToolBar extends RelativeLayout {

    /**
     * All five child views are created in init, so they are non-null from construction on and the
     * setters can use them without checks.
     */
    private TextView mBackTV;
    private TextView mTitleTV;
    private TextView mSubTitleTV;
    private TextView mRightTV;
    private ImageView mRightIV;

    public BaseToolBar(Context context) {
        this(context, null);
    }

    public BaseToolBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The minimum height set here is read back in onMeasure as the bar's fixed height whenever
        // the parent does not give an exact height.
        setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setMinimumHeight(dp(48));
        // 12dp of horizontal padding is shared by the back label and the right text, and is used
        // on all four sides of the right image.
        int padding = dp(12);

        mBackTV = new TextView(context);
        mBackTV.setText(context.getString(R.string.toolbar_back));
        mBackTV.setTextColor(Color.WHITE);
        mBackTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mBackTV.setGravity(Gravity.CENTER_VERTICAL);
        mBackTV.setPadding(padding, 0, padding, 0);
        // MATCH_PARENT height together with CENTER_VERTICAL gravity keeps the text vertically
        // centered and makes the whole bar height tappable.
        LayoutParams backParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        backParams.addRule(ALIGN_PARENT_LEFT);
        addView(mBackTV, backParams);

        // The title and subtitle are stacked in a vertical layout that is centered in the bar, so
        // hiding the subtitle (GONE) recenters the title alone.
        LinearLayout center = new LinearLayout(context);
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER);
        mTitleTV = new TextView(context);
        mTitleTV.setTextColor(Color.WHITE);
        mTitleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mTitleTV.setSingleLine(true);
        center.addView(mTitleTV);
        mSubTitleTV = new TextView(context);
        mSubTitleTV.setTextColor(Color.WHITE);
        mSubTitleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mSubTitleTV.setSingleLine(true);
        // The subtitle starts hidden and takes no space until setCenterSubTitle gives it non-empty
        // text.
        mSubTitleTV.setVisibility(GONE);
        center.addView(mSubTitleTV);
        LayoutParams centerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        centerParams.addRule(CENTER_IN_PARENT);
        addView(center, centerParams);

        mRightTV = new TextView(context);
        mRightTV.setTextColor(Color.WHITE);
        mRightTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mRightTV.setGravity(Gravity.CENTER_VERTICAL);
        mRightTV.setPadding(padding, 0, padding, 0);
        mRightTV.setVisibility(GONE);
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        addView(mRightTV, rightParams);

        mRightIV = new ImageView(context);
        mRightIV.setPadding(padding, padding, padding, padding);
        mRightIV.setVisibility(GONE);
        // A 48dp square with 12dp padding on each side leaves a 24dp area for the icon.
        LayoutParams imageParams = new LayoutParams(dp(48), dp(48));
        imageParams.addRule(ALIGN_PARENT_RIGHT);
        imageParams.addRule(CENTER_VERTICAL);
        addView(mRightIV, imageParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 布局中高度为 wrap_content 时，子控件的 MATCH_PARENT 会把标题栏撑满整个窗口：固定为一栏高
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // The bar's height becomes exactly its minimum height, for example 48dp, whether the
            // parent sent AT_MOST or UNSPECIFIED.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(getMinimumHeight(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Converts dp to pixels with the screen density and truncates toward zero. At density 2.75,
     * dp(48) gives 132 and dp(12) gives 33.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setTitle(CharSequence title) {
        mTitleTV.setText(title);
    }

    public void setCenterTitle(CharSequence title) {
        mTitleTV.setText(title);
    }

    public void setCenterSubTitle(CharSequence subTitle) {
        mSubTitleTV.setText(subTitle);
        // Null or empty text hides the subtitle, so the title moves back to the vertical center.
        mSubTitleTV.setVisibility(subTitle == null || subTitle.length() == 0 ? GONE : VISIBLE);
    }

    /**
     * Only the back label gets this listener; until one is set, a tap on it does nothing here.
     */
    public void setOnBackClickListener(View.OnClickListener listener) {
        mBackTV.setOnClickListener(listener);
    }

    public void setRightText(CharSequence text) {
        mRightTV.setText(text);
        // Visibility follows the text: null or "" hides the right label, and any other text shows
        // it.
        mRightTV.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }

    public void setOnRightTextClickListener(View.OnClickListener listener) {
        mRightTV.setOnClickListener(listener);
    }

    public void setRightImage(Drawable drawable) {
        mRightIV.setImageDrawable(drawable);
        // Visibility is driven only by whether the drawable is null.
        mRightIV.setVisibility(drawable == null ? GONE : VISIBLE);
    }

    public void setRightResource(int resId) {
        mRightIV.setImageResource(resId);
        // A resource id of 0 clears the image and hides the view, so 0 works as a "remove the
        // right image" value.
        mRightIV.setVisibility(resId == 0 ? GONE : VISIBLE);
    }

    public void setOnRightImageClickListener(View.OnClickListener listener) {
        mRightIV.setOnClickListener(listener);
    }
}
