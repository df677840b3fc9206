// Stand-in for the private helper library com.lyx.frame (not served by any registry): a row of
// text tabs with one checked tab. Written from how the app calls it.
package com.lyx.frame.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The listener names each tab (getTabText) and hears clicks. setChecked marks a tab without
 * calling the listener; a click marks the tab and then calls it.
 */
public class TabIndicatorView<T> extends LinearLayout {

    private static final int COLOR_CHECKED = Color.parseColor("#1E88E5");
    private static final int COLOR_NORMAL = Color.parseColor("#666666");

    private final List<T> mList = new ArrayList<>();
    private OnItemClickListener<T> mOnItemClickListener;
    private int mCheckedIndex;

    public TabIndicatorView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public TabIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void updateList(List<T> list) {
        mList.clear();
        if (list != null) {
            mList.addAll(list);
        }
        build();
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        mOnItemClickListener = listener;
        build();
    }

    public void setChecked(int index) {
        mCheckedIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setSelected(i == index);
            tab.setTextColor(i == index ? COLOR_CHECKED : COLOR_NORMAL);
            tab.setTypeface(null, i == index ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    private void build() {
        removeAllViews();
        for (int i = 0; i < mList.size(); i++) {
            final int position = i;
            final T item = mList.get(i);
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            tab.setPadding(0, padding, 0, padding);
            tab.setText(mOnItemClickListener != null ? mOnItemClickListener.getTabText(item) : String.valueOf(item));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setChecked(position);
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onClick(position, item);
                    }
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        setChecked(mCheckedIndex);
    }

    public interface OnItemClickListener<T> {
        String getTabText(T t);

        void onClick(int position, T t);
    }
}
