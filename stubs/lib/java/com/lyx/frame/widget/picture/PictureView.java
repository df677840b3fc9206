// Stand-in for the private helper library com.lyx.frame (not served by any registry): the image
// view of a picture page (the library's version also zooms; this one shows the image fitted).
package com.lyx.frame.widget.picture;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class PictureView extends AppCompatImageView {

    public PictureView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public PictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
