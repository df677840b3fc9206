/*
 * Looks up a child view by id once and keeps it in a SparseArray, so repeated getView calls skip
 * findViewById. An id that is not found is stored as null and looked up again.
 */
package com.welnonor.secom.frame.recycler;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

/**
 * XAdapter 的 ViewHolder，缓存查找过的子控件
 */
public class ViewHolder extends RecyclerView.ViewHolder {

    private SparseArray<View> mViews = new SparseArray<>();

    public ViewHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return (V) view;
    }
}
