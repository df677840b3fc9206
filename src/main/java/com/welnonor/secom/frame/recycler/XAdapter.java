/*
 * RecyclerView adapter over one list and one layout: onCreateViewHolder inflates the layout, and
 * onBindViewHolder calls the subclass's convert, then sets click and long-click handlers that
 * report the item at the holder's current position. addAll and clear change the list and refresh
 * the whole view.
 */
package com.welnonor.secom.frame.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 单一布局的 RecyclerView 适配器，子类在 convert 中绑定数据；点击、长按交给 OnItemClickListeners
 */
public abstract class XAdapter<T> extends RecyclerView.Adapter<ViewHolder> {

    private Context mContext;
    private List<T> mList;
    private int mLayoutId;
    private OnItemClickListeners<T> mOnItemClickListeners;

    public XAdapter(Context context, List<T> list, int layoutId) {
        mContext = context;
        // The given list is held, not copied, so addAll and clear also change the caller's list;
        // null starts an empty one.
        mList = list != null ? list : new ArrayList<T>();
        mLayoutId = layoutId;
    }

    public abstract void convert(ViewHolder holder, T t);

    public void addAll(List<T> list) {
        if (list != null) {
            mList.addAll(list);
        }
        // Refreshes even when list is null.
        notifyDataSetChanged();
    }

    public void clear() {
        mList.clear();
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(mLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        convert(holder, mList.get(position));
        // Handlers are set on every bind and replace those of the previous item in this recycled
        // view.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than from the bound position, because
                // items may have moved since; NO_POSITION means the item is gone, and the click is
                // ignored.
                int adapterPosition = holder.getAdapterPosition();
                if (mOnItemClickListeners != null && adapterPosition != RecyclerView.NO_POSITION) {
                    mOnItemClickListeners.onItemClick(holder, mList.get(adapterPosition), adapterPosition);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int adapterPosition = holder.getAdapterPosition();
                if (mOnItemClickListeners != null && adapterPosition != RecyclerView.NO_POSITION) {
                    mOnItemClickListeners.onItemLongClick(holder, mList.get(adapterPosition), adapterPosition);
                    // Returning true consumes the long press; false when no listener is set lets
                    // the system treat it as unhandled.
                    return true;
                }
                return false;
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListeners<T> listener) {
        mOnItemClickListeners = listener;
    }

    public interface OnItemClickListeners<T> {
        void onItemClick(ViewHolder holder, T t, int position);

        void onItemLongClick(ViewHolder holder, T t, int position);
    }
}
