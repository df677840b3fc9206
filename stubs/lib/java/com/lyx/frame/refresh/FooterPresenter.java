// Stand-in for the private helper library com.lyx.frame (not served by any registry): supplies
// the views of a load-more footer. Written from how the app implements it.
package com.lyx.frame.refresh;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public interface FooterPresenter {

    ImageView getFooterArrows();

    ProgressBar getFooterProgressBar();

    TextView getFooterTipTextView();
}
