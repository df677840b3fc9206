// Stand-in for the private helper library com.lyx.frame (not served by any registry): a list
// adapter over the caller's list with one Proxy per row kind. Written from how the app calls it.
package com.lyx.frame.adapter.abs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the list it is given (changes the caller makes to it show after notifyDataSetChanged).
 * Each row takes the first proxy that accepts its item. add, addAll, insert and clear notify.
 */
public class MultiAdapter<T> extends BaseAdapter {

    protected final Context mContext;
    protected final List<T> mList;
    private final List<Proxy<T>> mProxies = new ArrayList<>();

    public MultiAdapter(Context context, List<T> list) {
        mContext = context;
        mList = list != null ? list : new ArrayList<T>();
    }

    public MultiAdapter<T> addProxy(Proxy<T> proxy) {
        mProxies.add(proxy);
        return this;
    }

    public void add(T item) {
        mList.add(item);
        notifyDataSetChanged();
    }

    public void insert(T item, int position) {
        mList.add(position, item);
        notifyDataSetChanged();
    }

    public void addAll(List<? extends T> list) {
        if (list != null) {
            mList.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void addAll(T[] items) {
        addAll(items != null ? Arrays.asList(items) : null);
    }

    public void clear() {
        mList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return Math.max(1, mProxies.size());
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
    public View getView(int position, View convertView, ViewGroup parent) {
        Proxy<T> proxy = mProxies.get(getItemViewType(position));
        ViewHolder holder;
        if (convertView == null) {
            View view = LayoutInflater.from(mContext).inflate(proxy.getItemViewLayoutId(), parent, false);
            holder = new ViewHolder(view);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        proxy.convert(holder, getItem(position), position);
        return holder.getConvertView();
    }
}
