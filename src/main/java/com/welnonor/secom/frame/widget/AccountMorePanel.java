/*
 * A small dropdown list of account entries, shown at a computed screen position. Callers supply
 * items through addAll, and a SelectListener supplies each row's title and receives taps. The
 * adapter is created in init, so addAll only works after init has run. The listener must be set
 * before any rows are drawn, because row rendering asks it for titles without checking for null.
 */
package com.welnonor.secom.frame.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welnonor.secom.R;
import com.welnonor.secom.frame.view.Panel;
import com.welnonor.secom.utils.DpiUtils;
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.adapter.abs.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class AccountMorePanel<T> extends Panel {

    /**
     * Starts with an empty list and is filled only through addAll, which appends.
     */
    private CommonAdapter<T> adapter;

    /**
     * Used twice: convert reads row titles through getTitle, and taps go through onSelect with the
     * tapped item and its index.
     */
    private SelectListener<T> mSelectListener;

    public AccountMorePanel() {
    }

    public AccountMorePanel(Context context) {
        super(context);
    }

    public void addAll(List<T> list) {
        adapter.addAll(list);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.panel_account_more;
    }

    @Override
    public void init() {
        super.init();

        // The width is the panel's own custom width, one fifth of the reported width. The height
        // follows the list's content.
        setWidth(getCustomWidth());
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        adapter = new CommonAdapter<T>(getContext(), new ArrayList<>(), R.layout.item_panel_account_more) {
            @Override
            protected void convert(ViewHolder holder, T item, int position) {
                // This call has no null check, unlike the click handler below, so rows drawn
                // before setSelectListener would fail.
                holder.setText(R.id.tv_item_panel_account_more, mSelectListener.getTitle(item));
            }
        };

        ListView listView = (ListView) findViewById(R.id.lv_panel_account_more);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter at the tapped position, so the index matches the
                // order in which addAll appended items.
                if (mSelectListener != null) {
                    mSelectListener.onSelect(adapter.getItem(position), position);
                }
            }
        });
    }

    @Override
    public int getCustomWidth() {
        // Integer division: a reported width of 1080 gives 216 pixels and 1081 gives 216 as well.
        return DpiUtils.getWidth() / 5;
    }

    public void showAtLocation(View v, int width, int height1, int gravity, int height2) {
        getParent().measure(0, 0);
        int width2 = getParent().getMeasuredWidth();
        int height = getParent().getMeasuredHeight();
        // The parent is measured with unspecified specs first, so its natural width is known. The
        // panel's right edge then lines up with the given x. For example, x 1080 and a measured
        // width 216 put the left edge at 864. The y offset is height1 plus height2. The gravity
        // argument is replaced by NO_GRAVITY, so x and y are absolute offsets.
        super.showAtLocation(v, Gravity.NO_GRAVITY, width - width2, height1 + height2);
    }

    @Override
    public int getCustomHeight() {
        return WindowManager.LayoutParams.WRAP_CONTENT;
    }

    public void setSelectListener(SelectListener<T> listener) {
        mSelectListener = listener;
    }

    /**
     * onSelect takes the item first and its position second.
     */
    public interface SelectListener<T> {
        void onSelect(T t, int position);

        String getTitle(T t);
    }
}
