// Stand-in for the private helper library com.lyx.frame (not served by any registry): one row
// kind of a MultiAdapter. Written from how the app calls it.
package com.lyx.frame.adapter.abs;

/**
 * A row kind: which items it takes, its layout, and how an item is bound to it.
 */
public abstract class Proxy<T> {

    /**
     * @param item     the item of the row
     * @param position the row's position in the adapter
     */
    public abstract boolean isApplyFromViewType(T item, int position);

    public abstract int getItemViewLayoutId();

    public abstract void convert(ViewHolder holder, T item, int position);
}
