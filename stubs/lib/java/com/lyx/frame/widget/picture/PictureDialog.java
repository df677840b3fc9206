// Stand-in for the private helper library com.lyx.frame (not served by any registry): a dialog
// paging through pictures with a save button. Written from how the app calls it.
package com.lyx.frame.widget.picture;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lyx.frame.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the given addresses one page each; "保存" hands the current page's position to the
 * OnSaveClickListener.
 */
public class PictureDialog<T> extends Dialog {

    /** The addresses are remote (http) or local paths; both are loaded the same way here. */
    public static final int REMOTE = 1;

    private final List<String> mList = new ArrayList<>();
    private final DialogViewPage mViewPage;

    public PictureDialog(Context context, int themeResId, final OnSaveClickListener listener) {
        super(context, themeResId);
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.BLACK);
        mViewPage = new DialogViewPage(context);
        root.addView(mViewPage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView saveTV = new TextView(context);
        saveTV.setText("保存");
        saveTV.setTextColor(Color.WHITE);
        saveTV.setPadding(32, 16, 32, 16);
        saveTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && !mList.isEmpty()) {
                    listener.save(mViewPage.getCurrentItem());
                }
            }
        });
        root.addView(saveTV, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        setContentView(root);
        mViewPage.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                PictureView pictureView = new PictureView(container.getContext());
                ImageLoader.load(pictureView, mList.get(position));
                pictureView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                container.addView(pictureView);
                return pictureView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    public PictureDialog<T> setImageUrl(List<? extends T> list, int type) {
        mList.clear();
        if (list != null) {
            for (T item : list) {
                mList.add(String.valueOf(item));
            }
        }
        mViewPage.getAdapter().notifyDataSetChanged();
        return this;
    }

    public PictureDialog<T> showPosition(int position) {
        mViewPage.setCurrentItem(position, false);
        return this;
    }

    public interface OnSaveClickListener {
        void save(int position);
    }
}
