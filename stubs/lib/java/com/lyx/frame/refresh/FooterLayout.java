// Stand-in for the private helper library com.lyx.frame (not served by any registry): the
// load-more footer inside a RefreshLayout. Written from how the app calls it.
package com.lyx.frame.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Shows the presenter's views in two states: idle (arrow and tip) and loading (progress bar and
 * tip).
 */
public class FooterLayout extends LinearLayout {

    private FooterPresenter mPresenter;

    public FooterLayout(Context context) {
        super(context);
    }

    public FooterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPresenter(FooterPresenter presenter) {
        mPresenter = presenter;
        showIdle();
    }

    void showIdle() {
        if (mPresenter == null) {
            return;
        }
        if (mPresenter.getFooterArrows() != null) mPresenter.getFooterArrows().setVisibility(View.VISIBLE);
        if (mPresenter.getFooterProgressBar() != null) mPresenter.getFooterProgressBar().setVisibility(View.GONE);
        if (mPresenter.getFooterTipTextView() != null) mPresenter.getFooterTipTextView().setText("上拉加载更多");
    }

    void showLoading() {
        if (mPresenter == null) {
            return;
        }
        if (mPresenter.getFooterArrows() != null) mPresenter.getFooterArrows().setVisibility(View.GONE);
        if (mPresenter.getFooterProgressBar() != null) mPresenter.getFooterProgressBar().setVisibility(View.VISIBLE);
        if (mPresenter.getFooterTipTextView() != null) mPresenter.getFooterTipTextView().setText("正在加载…");
    }
}
