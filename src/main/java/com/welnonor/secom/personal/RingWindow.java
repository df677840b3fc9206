/*
 * Shows a full-screen popup listing a default entry and eight ring sounds, with one row marked as
 * selected. The selection is kept in the "default_ring" int preference as a list index. loadItem
 * reads that index when the window is built. Each tap rewrites it, refreshes the check marks and
 * plays the chosen sound. Closing through the header view also releases the MusicUtils player.
 */
package com.welnonor.secom.personal;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welnonor.secom.R;
import com.welnonor.secom.utils.DpiUtils;
import com.welnonor.secom.utils.FileUtils;
import com.welnonor.secom.utils.MusicUtils;
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.adapter.abs.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class RingWindow extends PopupWindow {
    private Activity mContext;
    private View mRootView;

    private ListView mListView;
    private List<Item> mItemList;
    private CommonAdapter<Item> mAdapter;

    private String[] mTitle;

    public RingWindow(Activity context) {
        this.mContext = context;
        this.mRootView = context.getLayoutInflater().inflate(R.layout.window_personal_ring, null);
        setContentView(mRootView);
        setWidth(DpiUtils.getWidth());
        setHeight(DpiUtils.getHeight());
        setFocusable(true);
        setOutsideTouchable(false);
        update();
        setBackgroundDrawable(new ColorDrawable(0000000));
        setAnimationStyle(R.style.Animation_window);
        init();
    }

    private void init() {
        mTitle = new String[]{mContext.getString(R.string.personal_voice_default),
                mContext.getString(R.string.personal_voice_one), mContext.getString(R.string.personal_voice_two),
                mContext.getString(R.string.personal_voice_three), mContext.getString(R.string.personal_voice_four),
                mContext.getString(R.string.personal_voice_five), mContext.getString(R.string.personal_voice_six),
                mContext.getString(R.string.personal_voice_seven), mContext.getString(R.string.personal_voice_eight)};

        // The order matters. The titles must exist before loadItem walks them, findView must set
        // mListView before setAdapter attaches to it, and setAdapter creates the mItemList that
        // loadItem fills.
        findView();
        setAdapter();
        loadItem();
    }

    private void findView() {
        mListView = (ListView) mRootView.findViewById(R.id.lv_default_ring);
        ((TextView) mRootView.findViewById(R.id.tv_default_ring)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Releasing before dismissing stops any preview still playing from an earlier tap.
                MusicUtils.getInstance().release();
                dismiss();
            }
        });
    }

    private void setAdapter() {
        mItemList = new ArrayList<>();
        mAdapter = new CommonAdapter<Item>(mContext, mItemList, R.layout.item_default_ring) {
            @Override
            public void convert(ViewHolder holder, Item item, int position) {
                holder.setText(R.id.tv_item_default_ring_title, item.getTitle());
                // The checked row shows its icon on white. Other rows hide the icon as INVISIBLE,
                // which keeps its space so the titles stay aligned, on a gray background.
                if (item.isChecked()) {
                    holder.getView(R.id.iv_item_default_ring_icon).setVisibility(View.VISIBLE);
                    holder.getConvertView().setBackgroundColor(mContext.getResources().getColor(R.color.white));
                } else {
                    holder.getView(R.id.iv_item_default_ring_icon).setVisibility(View.INVISIBLE);
                    holder.getConvertView().setBackgroundColor(mContext.getResources().getColor(R.color.gray_f7));
                }
            }
        };

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unchecking every other row keeps exactly one row checked after a tap.
                for (int i = 0; i < mItemList.size(); i++) {
                    if (i == position)
                        mItemList.get(i).setChecked(true);
                    else
                        mItemList.get(i).setChecked(false);
                }
                mAdapter.notifyDataSetChanged();
                playRing(position);
                // The list index itself is stored, and loadItem maps it back to a row by the same
                // index.
                FileUtils.saveIntPref("default_ring", position);
            }
        });
    }

    private void loadItem() {
        // A stored value that matches no index leaves every row unchecked.
        int selected = FileUtils.getIntPref("default_ring");
        for (int i = 0; i < mTitle.length; i++) {
            mItemList.add(new Item(mTitle[i], (i == selected)));
        }
        mAdapter.notifyDataSetChanged();
    }

    private void playRing(int position) {
        // Index 0 is the default entry and plays nothing; index 3, for example, asks MusicUtils
        // for the sound named "3".
        if (position != 0) {
            MusicUtils.getInstance().playSound(String.valueOf(position), mContext);
        }
    }

    /**
     * Acts as a toggle: a call while the window is showing dismisses it.
     */
    public void show(View view) {
        if (!isShowing()) {
            showAtLocation(view, Gravity.CENTER, 0, 0);
        } else {
            dismiss();
        }
    }

    /**
     * Row model holding a title and whether the row is selected; convert reads both, and the click
     * handler flips the flag.
     */
    private class Item {
        private String title;
        private boolean isChecked;

        public Item() {
        }

        public Item(String title, boolean isChecked) {
            this.title = title;
            this.isChecked = isChecked;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }
    }
}
