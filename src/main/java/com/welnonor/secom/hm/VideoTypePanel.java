/*
 * Pop-up panel offering three video choices as text views; a tap reports an int code to the
 * registered listener and closes the panel. init measures the content once so showAtLocation can
 * place the panel above an anchor rectangle, and setOnSelectListener must be called before any tap
 * has an effect.
 */
package com.welnonor.secom.hm;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnonor.secom.R;
import com.welnonor.secom.frame.view.Panel;

public class VideoTypePanel extends Panel {

    public static interface OnSelectListener {
        void onSelect(int type);
    }

    private int mHeight;
    private int mWidth;
    private OnSelectListener mOnSelectListener;

    private TextView SD;
    private TextView HD;
    private TextView UHD;

    public VideoTypePanel() {
        super();
    }

    public VideoTypePanel(Context context) {
        super(context);
    }

    @Override
    public void init() {
        super.init();
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Measuring with 0, 0 (UNSPECIFIED) yields the content's natural size, cached in mWidth
        // and mHeight for positioning.
        getContentView().measure(0, 0);
        mHeight = getContentView().getMeasuredHeight();
        mWidth = getContentView().getMeasuredWidth();
        SD = (TextView) findViewById(R.id.tv_panel_hm_video_sec);
        HD = (TextView) findViewById(R.id.tv_panel_hm_video_hd);
        UHD = (TextView) findViewById(R.id.tv_panel_hm_video_uhd);

        // Codes: the _sec view sends 2, _hd sends 1, _uhd sends 0. With no listener set a tap does
        // nothing and the panel stays open.
        SD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnSelectListener != null) {
                    mOnSelectListener.onSelect(2);
                    dismiss();
                }
            }
        });

        HD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnSelectListener != null) {
                    mOnSelectListener.onSelect(1);
                    dismiss();
                }
            }
        });

        UHD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnSelectListener != null) {
                    mOnSelectListener.onSelect(0);
                    dismiss();
                }
            }
        });
    }


    /**
     * Centres the panel over x..x+w with its bottom at y; x=100, w=60, mWidth=80, y=500,
     * mHeight=120 gives left 90 and top 380.
     */
    public void showAtLocation(View parent, int x, int y, int w, int h) {
        super.showAtLocation(parent, Gravity.NO_GRAVITY, x + w / 2 - mWidth / 2, y - mHeight);
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        mOnSelectListener = onSelectListener;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.panel_hm_video_type;
    }
}
