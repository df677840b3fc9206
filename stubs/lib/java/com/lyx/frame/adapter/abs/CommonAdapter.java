// Stand-in for the private helper library com.lyx.frame (not served by any registry): a list
// adapter with one row layout. Written from how the app calls it.
package com.lyx.frame.adapter.abs;

import android.content.Context;

import java.util.List;

/**
 * A MultiAdapter with a single row kind: every item is bound to layoutId by convert.
 */
public abstract class CommonAdapter<T> extends MultiAdapter<T> {

    public CommonAdapter(Context context, List<T> list, final int layoutId) {
        super(context, list);
        addProxy(new Proxy<T>() {
            @Override
            public boolean isApplyFromViewType(T item, int position) {
                return true;
            }

            @Override
            public int getItemViewLayoutId() {
                return layoutId;
            }

            @Override
            public void convert(ViewHolder holder, T item, int position) {
                CommonAdapter.this.convert(holder, item, position);
            }
        });
    }

    protected abstract void convert(ViewHolder holder, T item, int position);
}
