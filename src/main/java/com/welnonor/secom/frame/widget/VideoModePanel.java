/*
 * Generic popup list of selectable modes of type T. init builds an adapter over an empty list that
 * addAll later fills, and SelectListener both supplies each row's title and receives the tapped
 * item. showAtLocation measures the content and places the panel centred horizontally above an
 * anchor area.
 */
package com.welnonor.secom.frame.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welnonor.secom.R;
import com.welnonor.secom.frame.view.Panel;
import com.welnonor.secom.utils.DpiUtils;
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.adapter.abs.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频查看时显示各画面可选模式的列表
 *
 */

public class VideoModePanel<T> extends Panel {

    private ListView listView;
    private CommonAdapter<T> adapter;

    private SelectListener<T> mSelectListener;

    public VideoModePanel() {
    }

    public VideoModePanel(Context context) {
        super(context);
    }

    /**
     * The adapter is created in init, so this must run after init.
     */
    public void addAll(List<T> list) {
        adapter.addAll(list);
    }

    @Override
    public void init() {
        super.init();
        setWidth(getCustomWidth());
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        listView = (ListView) findViewById(R.id.lv_panel_video_mode);

        adapter = new CommonAdapter<T>(getContext(), new ArrayList<T>(), R.layout.item_panel_video_mode) {
            @Override
            protected void convert(ViewHolder holder, T item, int position) {
                // getTitle is called with no null check, so setSelectListener must be called
                // before rows are drawn.
                holder.setText(R.id.tv_item_panel_video_mode, mSelectListener.getTitle(item));
            }
        };

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mSelectListener != null) {
                    mSelectListener.onSelect(adapter.getItem(position));
                }
            }
        });
    }

    @Override
    public int getLayoutResource() {
        return R.layout.panel_video_mode;
    }

    @Override
    public int getCustomWidth() {
        // One fifth of the screen width, e.g. 1080 px gives 216.
        return DpiUtils.getWidth() / 5;
    }

    @Override
    public int getCustomHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * x and width describe the anchor's horizontal span, y its top edge, and offset the gap left
     * above it.
     */
    public void showAtLocation(View parent, int x, int y, int width, int offset) {
        // Measuring with 0, 0 (unspecified specs) gives the content's natural size before it is
        // shown.
        getParent().measure(0, 0);
        int panelWidth = getParent().getMeasuredWidth();
        int panelHeight = getParent().getMeasuredHeight();
        // E.g. x 100, width 200, panel 216 by 300, y 800, offset 10 places it at 100+100-108 = 92
        // and 800-300-10 = 490.
        super.showAtLocation(parent, Gravity.NO_GRAVITY,
                x + width / 2 - panelWidth / 2, y - (panelHeight) - offset);
    }

    public void setSelectListener(SelectListener<T> selectListener) {
        mSelectListener = selectListener;
    }

    public interface SelectListener<T> {
        String getTitle(T mode);

        void onSelect(T mode);
    }
}
