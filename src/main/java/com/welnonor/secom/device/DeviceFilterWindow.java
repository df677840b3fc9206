/*
 * Shows a full-width drop-down popup with two sort choices and a row of check boxes, and reports
 * the user's choices to one OnFilterListener. The constructor pairs each name with its initial
 * checked flag as DeviceFilter items, then builds the views. Item 0 acts as the "all" box. Each
 * check box change updates the items and cascades to the other boxes so that "all" stays
 * consistent with the rest, reporting every change, plus select-all and select-none, to the
 * listener.
 */
package com.welnonor.secom.device;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.welnonor.secom.R;
import com.welnonor.secom.entity.DeviceFilter;
import com.welnonor.secom.frame.ui.TabLayout;
import com.welnonor.secom.utils.DpiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备过滤规则
 */
public class DeviceFilterWindow extends PopupWindow {

    private Activity mContent;//当前界面
    private View mRootView;//根布局
    private OnFilterListener mFilterListener;
    private List<DeviceFilter> mItemList;//过滤项
    private TabLayout mTabLayout;
    /**
     * Set only while the "all" box is unchecked on its own. Its handler then updates the item and
     * reports it but skips the cascade to every other box.
     */
    private boolean mUpdatingAll;//仅同步"全部"勾选状态

    /**
     * selected must hold at least as many entries as buttonName. Entry i gives the initial state
     * of box i, and box 0 is the "all" box.
     */
    public DeviceFilterWindow(Activity context, List<String> buttonName, List<Boolean> selected) {
        mContent = context;
        mRootView = context.getLayoutInflater().inflate(R.layout.layout_device_filter, null);
        setContentView(mRootView);

        mItemList = new ArrayList<DeviceFilter>();
        for (int i = 0; i < buttonName.size(); i++) {
            mItemList.add(new DeviceFilter(buttonName.get(i), selected.get(i)));
        }

        setWidth(DpiUtils.getWidth());
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        update();
        // An empty ColorDrawable gives the popup a transparent background. Together with
        // setOutsideTouchable, this lets a touch outside the popup dismiss it.
        setBackgroundDrawable(new ColorDrawable());//设置背景
        // findView must run first, because intTabLayout adds the boxes to the mTabLayout that
        // findView looks up.
        findView();
        intTabLayout();
    }

    private void findView() {

        RadioGroup rg_device_filter = ((RadioGroup) mRootView.findViewById(R.id.rg_device_filter_window));
        rg_device_filter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A sort choice made before a listener is set is dropped, not queued.
                if (mFilterListener == null)
                    return;
                // The default button maps to 0 and the name button to 1; any other id also yields
                // 0.
                int i = 0;
                if (checkedId == R.id.rb_device_filter_window_default) {
                    i = 0;
                } else if (checkedId == R.id.rb_device_filter_window_name) {
                    i = 1;
                }
                mFilterListener.onSelectSort(i);
            }
        });
        mTabLayout = (TabLayout) mRootView.findViewById(R.id.tl_device_window);
    }

    /**
     * 初始化TabLayout数据
     */
    private void intTabLayout() {
        for (int i = 0; i < mItemList.size(); i++) {
            final int index = i;
            // Each box is inflated afresh and captures its own index for the handler below.
            CheckBox mCheckBox = (CheckBox) mContent.getLayoutInflater().inflate(R.layout.item_device_window, null);
            mCheckBox.setText(mItemList.get(i).getTitle());
            mCheckBox.setChecked(mItemList.get(i).isChecked());
            mCheckBox.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The item and the listener are updated before any cascade, so every box
                    // change, including those caused by the cascade, reaches
                    // onItemCheckChangeListener.
                    mItemList.get(index).setChecked(isChecked);
                    mFilterListener.onItemCheckChangeListener(index, isChecked);
                    if (mUpdatingAll) {
                        return;
                    }
                    // Calling setChecked on a box whose state changes fires that box's handler
                    // again, so the loops below re-enter this method for each box they flip. The
                    // items are all set first, so those re-entries see the final state.
                    if (index == 0) {
                        //"全部"点击,其他的也跟着发生变化
                        for (int i = 0; i < mItemList.size(); i++) {
                            mItemList.get(i).setChecked(isChecked);
                        }
                        if (isChecked == true) {
                            mFilterListener.onSelectedAll();
                            //全部选中
                            for (int i = 0; i < mTabLayout.getChildCount(); i++) {
                                CheckBox childAt = (CheckBox) mTabLayout.getChildAt(i);
                                childAt.setChecked(true);
                            }
                        } else {
                            mFilterListener.onSelectedNone();
                            //全部不选
                            for (int i = 0; i < mTabLayout.getChildCount(); i++) {
                                CheckBox childAt = (CheckBox) mTabLayout.getChildAt(i);
                                childAt.setChecked(false);
                            }
                        }


                    } else {
                        //其他地方发生的变化

                        int selectCount = 0;//计算选中的个数
                        // Item 0 is excluded from the count. With 4 items where items 1 and 2 are
                        // checked, selectCount is 2, so neither of the first two branches below runs.
                        for (int i = 1; i < mItemList.size(); i++) {
                            if (mItemList.get(i).isChecked()) {
                                selectCount++;
                            }
                        }
                        // A selectCount of zero means the change just made unchecked the last
                        // checked item, so "all" is cleared too. A count of size - 1 means every
                        // other item is now checked, so "all" is checked as well.
                        if (selectCount == 0) {
                            // 如果全部为空，则代表全不选了
                            for (int i = 0; i < mItemList.size(); i++) {
                                mItemList.get(i).setChecked(isChecked);
                            }
                            mFilterListener.onSelectedNone();
                            //全部不选
                            for (int i = 0; i < mTabLayout.getChildCount(); i++) {
                                CheckBox childAt = (CheckBox) mTabLayout.getChildAt(i);
                                childAt.setChecked(false);
                            }

                        } else if (selectCount == mItemList.size() - 1) {
                            //其他的全部选中，则代表全选了
                            for (int i = 0; i < mItemList.size(); i++) {
                                mItemList.get(i).setChecked(isChecked);
                            }
                            mFilterListener.onSelectedAll();
                            //全部选中
                            for (int i = 0; i < mTabLayout.getChildCount(); i++) {
                                CheckBox childAt = (CheckBox) mTabLayout.getChildAt(i);
                                childAt.setChecked(true);
                            }
                        } else if (!isChecked && mItemList.get(0).isChecked()) {
                            mItemList.get(0).setChecked(false);
                            mUpdatingAll = true;
                            ((CheckBox) mTabLayout.getChildAt(0)).setChecked(false);
                            mUpdatingAll = false;
                        }
                    }

                }
            });
            mTabLayout.addView(mCheckBox);
        }
    }


    public void setOnFilterListener(OnFilterListener lis) {
        this.mFilterListener = lis;
    }

    @Override
    public void showAsDropDown(View parent) {
        super.showAsDropDown(parent);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff);
    }

    /**
     * onSelectSort receives 0 or 1 from the radio group. The other three callbacks come from the
     * check box handler, possibly several times for one tap because of the cascade.
     */
    public interface OnFilterListener {
        /**
         * 排序
         *
         * @param type
         */
        void onSelectSort(int type);


        /**
         * 操作选中
         *
         * @param pos      位置
         * @param isSelect 是否选中
         */
        void onItemCheckChangeListener(int pos, boolean isSelect);

        //全选
        void onSelectedAll();

        // 全不选
        void onSelectedNone();

    }
}
