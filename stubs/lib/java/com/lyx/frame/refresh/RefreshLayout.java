// Stand-in for the private helper library com.lyx.frame (not served by any registry): a vertical
// layout holding a RecyclerView and a FooterLayout that asks for more items when the list is
// scrolled to its end. Written from how the app calls it.
package com.lyx.frame.refresh;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * When its RecyclerView comes to rest at its end after a scroll, the footer shows loading and the
 * listener's onLoadMore runs once for that gesture; onLoadMoreComplete ends that state.
 */
public class RefreshLayout extends LinearLayout {

    private OnRefreshListener mOnRefreshListener;
    private FooterLayout mFooterLayout;
    private boolean mLoadingMore;

    public RefreshLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof FooterLayout) {
                mFooterLayout = (FooterLayout) child;
            } else if (child instanceof RecyclerView) {
                ((RecyclerView) child).addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.canScrollVertically(1)
                                && recyclerView.canScrollVertically(-1)) {
                            loadMore();
                        }
                    }
                });
            }
        }
    }

    private void loadMore() {
        if (mLoadingMore || mOnRefreshListener == null) {
            return;
        }
        mLoadingMore = true;
        if (mFooterLayout != null) {
            mFooterLayout.showLoading();
        }
        mOnRefreshListener.onLoadMore();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    public void onLoadMoreComplete() {
        mLoadingMore = false;
        if (mFooterLayout != null) {
            mFooterLayout.showIdle();
        }
    }

    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();
    }
}
