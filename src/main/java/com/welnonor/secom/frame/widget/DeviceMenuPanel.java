/*
 * A dropdown list of generic items for a device menu, one third of the reported width wide. Items
 * are appended with addAll once init has created the adapter. A SelectListener supplies each row's
 * title and receives the tapped position and item. showAtLocation places the panel's right edge 10
 * pixels left of a given x.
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

public class DeviceMenuPanel<T> extends Panel {

    private CommonAdapter<T> adapter;

    private SelectListener<T> mSelectListener;

    public DeviceMenuPanel() {
    }

    public DeviceMenuPanel(Context context) {
        super(context);
    }

    /**
     * Appends to the adapter created in init, so it only works after init.
     */
    public void addAll(List<T> list) {
        adapter.addAll(list);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.panel_device_menu;
    }

    @Override
    public void init() {
        super.init();

        setWidth(getCustomWidth());
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        ListView listView = (ListView) findViewById(R.id.lv_panel_video_mode);
        adapter = new CommonAdapter<T>(getContext(), new ArrayList<>(), R.layout.item_panel_device_menu) {
            @Override
            protected void convert(ViewHolder holder, T item, int position) {
                // This title lookup has no null check, so setSelectListener must come before any
                // rows are drawn.
                holder.setText(R.id.tv_item_panel_device_menu_title, mSelectListener.getTitle(item));
            }
        };
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the account dropdown, the arguments here are the position first and the
                // item second.
                if (mSelectListener != null)
                    mSelectListener.onSelect(position, adapter.getItem(position));
            }
        });
    }

    @Override
    public int getCustomWidth() {
        // Integer division: a reported width of 1080 gives 360.
        return DpiUtils.getWidth() / 3;
    }

    public void showAtLocation(View v, int width, int height1, int x, int height2) {
        getParent().measure(0, 0);
        int width2 = getParent().getMeasuredWidth();
        int height = getParent().getMeasuredHeight();
        // The parent is measured unspecified, and its width is subtracted from x with a further
        // 10-pixel gap. For example, x 900 and width 360 give a left edge at 530. The width
        // argument is not used for placement, and y is height1 plus height2.
        super.showAtLocation(v, Gravity.NO_GRAVITY, x - width2 - 10, height1 + height2);
    }

    @Override
    public int getCustomHeight() {
        return WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Besides handling taps, the listener supplies the titles, so it must be set before rows are
     * drawn.
     */
    public void setSelectListener(SelectListener<T> listener) {
        mSelectListener = listener;
    }

    /**
     * getTitle supplies each row's text; onSelect receives taps.
     */
    public interface SelectListener<T> {
        void onSelect(int position, T t);

        String getTitle(T t);
    }
}
