// Stand-in for the private helper library com.lyx.frame (not served by any registry): the pager
// of picture pages.
package com.lyx.frame.widget.picture;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class DialogViewPage extends ViewPager {

    public DialogViewPage(Context context) {
        super(context);
    }

    public DialogViewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
