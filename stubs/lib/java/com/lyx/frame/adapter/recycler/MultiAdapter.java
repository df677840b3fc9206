// Stand-in for the private helper library com.lyx.frame (not served by any registry): a
// RecyclerView adapter over a list with one Proxy per item kind. Written from how the app calls it.
package com.lyx.frame.adapter.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the list it is given. Each item takes the first proxy that accepts it; the view type is
 * that proxy's index. add, addAll, changed, remove and clear notify.
 */
public class MultiAdapter<T> extends RecyclerView.Adapter<ViewHolder> {

    protected final Context mContext;
    protected final List<T> mList;
    private final List<Proxy<T>> mProxies = new ArrayList<>();
    private OnItemClickListener<T> mOnItemClickListener;

    public MultiAdapter(Context context, List<T> list) {
        mContext = context;
        mList = list != null ? list : new ArrayList<T>();
    }

    public MultiAdapter<T> addProxy(Proxy<T> proxy) {
        mProxies.add(proxy);
        return this;
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        mOnItemClickListener = listener;
    }

    public List<T> getDataSource() {
        return mList;
    }

    public T getItem(int position) {
        return mList.get(position);
    }

    public void add(T item) {
        mList.add(item);
        notifyItemInserted(mList.size() - 1);
    }

    public void addAll(List<T> list) {
        if (list != null) {
            mList.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the item at position and rebinds it.
     */
    public void changed(T item, int position) {
        mList.set(position, item);
        notifyItemChanged(position);
    }

    public void remove(int position) {
        mList.remove(position);
        notifyItemRemoved(position);
    }

    public void clear() {
        mList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public int getItemViewType(int position) {
        T item = mList.get(position);
        for (int i = 0; i < mProxies.size(); i++) {
            if (mProxies.get(i).isApplyFromViewType(item, position)) {
                return i;
            }
        }
        throw new IllegalStateException("no proxy takes the item at " + position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(mProxies.get(viewType).getItemViewLayoutId(), parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        mProxies.get(getItemViewType(position)).convert(holder, mList.get(position), position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = holder.getAdapterPosition();
                if (mOnItemClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onItemClick(holder, mList.get(adapterPosition), adapterPosition);
                }
            }
        });
    }

    public interface OnItemClickListener<T> {
        void onItemClick(ViewHolder holder, T item, int position);
    }
}
