/*
 * Shows a list of items of any type B in a dialog and reports which item the user taps. The layout
 * is inflated and the window is widened to full width. Both the row text and the tap handling come
 * from the OnSelectListener. Both read the listener field when they run, so the listener can be
 * set after construction. Without it, rows get no text and taps do nothing.
 */
package com.welnonor.secom.frame.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welnonor.secom.R;
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.adapter.abs.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 警情日志选择对话框
 */
@SuppressWarnings({"unused", "unchecked"})
public class AlarmLogSelectDialog<B> extends AlertDialog {

    // Read by the adapter's convert and by the click handler each time they run.
    private OnSelectListener<B> mOnSelectListener;
    private CommonAdapter<B> adapter;
    private ListView listView;

    public AlarmLogSelectDialog(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public AlarmLogSelectDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        init(context, null);
    }

    protected AlarmLogSelectDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context, null);
    }

    public AlarmLogSelectDialog(@NonNull Context context, List<B> list) {
        super(context);
        init(context, list);
    }

    private void init(Context context, List<B> list) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_alarm_log_select, null);
        setView(contentView);
        // The window is set to full width, with its height wrapping the list.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);

        listView = (ListView) contentView.findViewById(R.id.lv_alarm_log_select_dialog);
        // The adapter starts with an empty list; only the constructor that takes a list adds items
        // to it.
        adapter = new CommonAdapter<B>(context, new ArrayList<B>(), R.layout.item_alarm_log_dialog) {
            @Override
            protected void convert(ViewHolder viewHolder, B item, int position) {
                // The row text comes from showText; with no listener set, the title is left
                // unchanged.
                if (null != mOnSelectListener) {
                    viewHolder.setText(R.id.tv_alarm_log_dialog_title, mOnSelectListener.showText(item));
                }
            }
        };
        listView.setAdapter(adapter);
        if (null != list) {
            adapter.addAll(list);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (null != mOnSelectListener) {
                    // Passes the dialog along so the listener can dismiss it, together with the
                    // item at the tapped position.
                    mOnSelectListener.onSelect(AlarmLogSelectDialog.this, adapter.getItem(position));
                }
            }
        });
    }

    // Returns the dialog so calls can be chained; the return type is the raw AlarmLogSelectDialog.
    public AlarmLogSelectDialog setOnSelectListener(OnSelectListener<B> onSelectListener) {
        this.mOnSelectListener = onSelectListener;
        return this;
    }

    // onSelect handles a tap and showText gives each row's title.
    public interface OnSelectListener<B> {
        void onSelect(AlarmLogSelectDialog dialog, B bean);

        String showText(B bean);
    }
}
