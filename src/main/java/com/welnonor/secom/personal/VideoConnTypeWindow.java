/*
 * Shows a full-screen popup for choosing how video connects, direct or P2P, with one row checked.
 * The choice is stored in the "video_connect_type" int preference as a type code, not as a list
 * index. mPosition maps each row to its code, loadItem uses it to mark the saved row, and
 * saveDefaultPage maps a tapped row back to its code. The rows are rebuilt each time show opens
 * the window, so they follow the preference as it stands at that moment.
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
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.adapter.abs.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class VideoConnTypeWindow extends PopupWindow {
    private Activity mContext;
    private View mRootView;

    private ListView mListView;
    private List<Item> mItemList;
    private CommonAdapter<Item> mAdapter;

    private String[] mTitle;

    /**
     * init runs inside the constructor and reaches loadItem, which reads mPosition. Field
     * initializers run before the constructor body, so that array is already set even though it is
     * declared further down.
     */
    public VideoConnTypeWindow(Activity context) {
        this.mContext = context;
        this.mRootView = context.getLayoutInflater().inflate(R.layout.window_video_connect_type, null);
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
        mTitle = new String[]{mContext.getString(R.string.personal_video_type_direct),
                mContext.getString(R.string.personal_video_type_p2p)};

        findView();
        setAdapter();
        loadItem();
    }

    private void findView() {
        mListView = (ListView) mRootView.findViewById(R.id.lv_video_connect_type);
        ((TextView) mRootView.findViewById(R.id.tv_video_connect_type)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void setAdapter() {
        mItemList = new ArrayList<>();
        mAdapter = new CommonAdapter<Item>(mContext, mItemList, R.layout.item_video_connect_type) {
            @Override
            public void convert(ViewHolder holder, Item item, int position) {
                holder.setText(R.id.tv_item_video_connect_title, item.getTitle());
                if (item.isChecked()) {
                    holder.getView(R.id.iv_item_video_connect_icon).setVisibility(View.VISIBLE);
                    holder.getConvertView().setBackgroundColor(mContext.getResources().getColor(R.color.white));
                } else {
                    holder.getView(R.id.iv_item_video_connect_icon).setVisibility(View.INVISIBLE);
                    holder.getConvertView().setBackgroundColor(mContext.getResources().getColor(R.color.gray_f7));
                }
            }
        };

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unchecking every other row keeps exactly one row selected, and the new choice is
                // saved at once with no confirm step.
                for (int i = 0; i < mItemList.size(); i++) {
                    if (i == position)
                        mItemList.get(i).setChecked(true);
                    else
                        mItemList.get(i).setChecked(false);
                }
                mAdapter.notifyDataSetChanged();
                saveDefaultPage(position);
            }
        });
    }

    // 连接类型：201 直连，202 P2P
    private int[] mPosition = new int[]{201, 202};

    private void loadItem() {
        int selected = FileUtils.getIntPref("video_connect_type");
        // A stored 0 is read as P2P, so with 0 saved the second row is checked.
        if (selected == 0) {
            selected = 202;
        }
        // loadItem also runs on every show, so the old rows must be removed first; otherwise each
        // opening would append two more.
        mItemList.clear();
        for (int i = 0; i < mTitle.length; i++) {
            // Row i is checked when the saved code equals mPosition[i]. A saved 201 checks row 0
            // only, and a code that is neither value checks no row.
            mItemList.add(new Item(mTitle[i], (selected == mPosition[i])));
        }
        mAdapter.notifyDataSetChanged();
    }

    private void saveDefaultPage(int position) {
        int type;
        switch (position) {
            case 0:
                type = 201;
                break;

            case 1:
                type = 202;
                break;

            // Any other position stores 0, which loadItem then reads back as P2P.
            default:
                type = 0;
                break;
        }
        FileUtils.saveIntPref("video_connect_type", type);
    }

    public void show(View view) {
        if (!isShowing()) {
            loadItem();
            showAtLocation(view, Gravity.CENTER, 0, 0);
        } else {
            dismiss();
        }
    }

    /**
     * Row model holding a title and a checked flag; convert reads both, and the item click handler
     * changes the flag.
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
