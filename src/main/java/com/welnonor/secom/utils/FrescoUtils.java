/*
 * Sizes a SimpleDraweeView and starts loading a URL into it through Fresco. loadImage first fixes
 * the view's layout size. It then builds a display hierarchy with a placeholder, a failure image
 * and a fade-in, and finally attaches a controller for the URL, so one call per image is enough.
 */
package com.welnonor.secom.utils;

import android.content.Context;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welnonor.secom.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.DraweeHolder;
import com.facebook.drawee.view.SimpleDraweeView;

public class FrescoUtils {
    public static void loadImage(Context mContext, SimpleDraweeView view, String mUrl, int width, int height) {
        //先设置图片控件大小，再设置Controller
        ViewParent parent = view.getParent();
         // Only LinearLayout and RelativeLayout parents get new params of width by height.
         // Margins, weights or rules held by the old params are dropped, not merged, and a view in
         // any other parent keeps its current size.
         if (parent instanceof LinearLayout) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
            view.setLayoutParams(layoutParams);
          } else if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            view.setLayoutParams(layoutParams);
        }

        // Placeholder and failure images are scaled to fit inside the view without cropping, the
        // loaded image is center-cropped to fill it, and the image fades in over 800 ms.
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(mContext.getResources())
                .setFadeDuration(800)
                .setPlaceholderImage(mContext.getResources().getDrawable(R.mipmap.image_empty_fresco),
                        ScalingUtils.ScaleType.CENTER_INSIDE)
                .setFailureImage(mContext.getResources().getDrawable(R.mipmap.icon_load_failed),
                        ScalingUtils.ScaleType.CENTER_INSIDE)
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                .build();
        // The old controller is read from this newly made holder, not from the view, so the view's
        // previous controller is not the one offered for reuse.
        DraweeHolder holder = DraweeHolder.create(hierarchy, mContext);

        // Auto-play makes animated images start on their own once loaded.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(mUrl)
                .setOldController(holder.getController())
                .setAutoPlayAnimations(true)
                .build();
        view.setController(controller);
        view.setHierarchy(hierarchy);
    }

}
