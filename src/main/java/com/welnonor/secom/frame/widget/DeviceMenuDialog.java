/*
 * A bottom-anchored, full-width menu dialog with two scrolling grids of DeviceFunctionMenu items,
 * a common group and an other group. Each grid has its own adapter that draws an icon and a
 * string-resource title per item. Callers fill the grids through addAllCommon and addOtherCommon.
 * A tap on either grid reports the dialog and the tapped item's id through one shared
 * OnItemClickListener. show() widens and docks the window each time it is shown.
 */
package com.welnonor.secom.frame.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.welnonor.secom.R;
import com.welnonor.secom.entity.device.DeviceFunctionMenu;
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.adapter.abs.ViewHolder;
import com.lyx.frame.widget.scroll.ScrollGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 设备菜单对话框
 */
public class DeviceMenuDialog extends Dialog {

    /**
     * The two grids share one item layout and the same rendering. They differ only in which
     * adapter and list they use.
     */
    private ScrollGridView mCommonGv;
    private ScrollGridView mOtherGv;

    private CommonAdapter<DeviceFunctionMenu> mCommonAdapter;
    private CommonAdapter<DeviceFunctionMenu> mOtherAdapter;

    /**
     * This one listener serves both grids, so callers tell the items apart by the id alone.
     */
    private OnItemClickListener mOnItemClickListener;

    public DeviceMenuDialog(Context context) {
        // The single-argument form applies the DeviceMenuDialog style. The other constructors take
        // whatever theme or cancel settings they are given. Every constructor runs init.
        super(context, R.style.DeviceMenuDialog);
        init(context);
    }

    public DeviceMenuDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    protected DeviceMenuDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_device_menu, null);
        setContentView(view);
        mCommonGv = (ScrollGridView) view.findViewById(R.id.gv_device_menu_dialog_common);
        mOtherGv = (ScrollGridView) view.findViewById(R.id.gv_device_menu_dialog_other);
        // The adapters exist only after this call, so the add methods depend on the constructor
        // having run init.
        setAdapter();
    }


    //************************ public ****************************************
    public void addAllCommon(List<DeviceFunctionMenu> list) {
        // Appends to the common grid; calling it twice with the same list shows the items twice.
        mCommonAdapter.addAll(list);
    }

    /**
     * Despite its name, this fills the other grid, not the common one.
     */
    public void addOtherCommon(List<DeviceFunctionMenu> list) {
        mOtherAdapter.addAll(list);
    }


    //************************ private ****************************************
    private void setAdapter() {
        mCommonAdapter = new CommonAdapter<DeviceFunctionMenu>(getContext(), new ArrayList<DeviceFunctionMenu>(), R.layout.item_device_menu_dialog) {
            @Override
            protected void convert(ViewHolder holder, DeviceFunctionMenu item, int position) {
                holder.setImageResource(R.id.iv_item_device_menu_dialog_icon, item.getIcon());
                // getTitle is a string resource id, resolved against the dialog's context, and
                // getIcon is a drawable resource id.
                holder.setText(R.id.tv_item_device_menu_dialog_title, getContext().getString(item.getTitle()));
            }
        };
        mCommonGv.setAdapter(mCommonAdapter);
        mCommonGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item's own id is passed on, not the grid position, so the id stays the same
                // if the list is reordered.
                if (mOnItemClickListener != null)
                    mOnItemClickListener.onItem(DeviceMenuDialog.this, mCommonAdapter.getItem(position).getId());
            }
        });

        mOtherAdapter = new CommonAdapter<DeviceFunctionMenu>(getContext(), new ArrayList<DeviceFunctionMenu>(), R.layout.item_device_menu_dialog) {
            @Override
            protected void convert(ViewHolder holder, DeviceFunctionMenu item, int position) {
                holder.setImageResource(R.id.iv_item_device_menu_dialog_icon, item.getIcon());
                holder.setText(R.id.tv_item_device_menu_dialog_title, getContext().getString(item.getTitle()));
            }
        };
        mOtherGv.setAdapter(mOtherAdapter);
        mOtherGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mOnItemClickListener != null)
                    mOnItemClickListener.onItem(DeviceMenuDialog.this, mOtherAdapter.getItem(position).getId());
            }
        });
    }


    //************************ listener ****************************************
    public DeviceMenuDialog setOnClickListener(OnItemClickListener listener) {
        // Returns the dialog so that it can be chained after construction.
        mOnItemClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItem(DeviceMenuDialog dialog, int id);
    }


    @Override
    public void show() {
        super.show();
        //设置宽度为屏幕宽度
        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            // These attributes are applied after super.show(), when the window exists, and they
            // are reapplied on every show.
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM;
            // Clearing the decor view's padding lets MATCH_PARENT reach the screen edges instead
            // of stopping at the window background's inset.
            getWindow().getDecorView().setPadding(0, 0, 0, 0);
            dialogWindow.setAttributes(lp);
        }
    }

}
