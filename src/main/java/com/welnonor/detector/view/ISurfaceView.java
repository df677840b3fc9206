/*
 * SurfaceView that paints frames pushed through stuff() directly onto its surface, and an optional
 * placeholder image when the surface is created. The SurfaceHolder callbacks gate drawing:
 * surfaceCreated enables it and sizes the target rectangle, surfaceChanged resizes it and switches
 * byte frames to scaled drawing, and surfaceDestroyed disables it. Each update locks the canvas,
 * draws and posts it back within one call, so nothing is kept between frames except the flags and
 * the rectangle.
 */
package com.welnonor.detector.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.welnonor.detector.R;

@Deprecated
public class ISurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder holder;
    /**
     * True only between surfaceCreated and surfaceDestroyed; frames that arrive outside that
     * window are dropped silently.
     */
    private boolean mEnableDraw = false;
    private Paint mPaint;
    /**
     * Destination for scaled drawing, replaced on each surfaceCreated and surfaceChanged with the
     * current size.
     */
    private Rect mDesRect;
    /**
     * Drawable resource id from the placeHolderImage attribute; 0 means no placeholder.
     */
    private int mPlaceHolderImage;
    /**
     * When true, byte frames are stretched into mDesRect; when false they are drawn unscaled from
     * the top-left corner.
     */
    private boolean surfaceChanged;

    public ISurfaceView(Context context) {
        super(context);
        init(null);
    }

    public ISurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ISurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public ISurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    // 初始化数据
    private void init(AttributeSet attrs) {
        // 读取自定义 attrs
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.ISurfaceView, 0, 0);
        mPlaceHolderImage = typedArray.getResourceId(R.styleable.ISurfaceView_placeHolderImage, 0);

        typedArray.recycle();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // 画笔颜色为黄色
        mPaint.setColor(0xffffff00);

        // 设置字体大小
        mPaint.setTextSize(40);
        // 线条宽度
        mPaint.setStrokeWidth(3);

        mPaint.setTextAlign(Paint.Align.LEFT);

        holder = getHolder();
        // Registering the callback is the only way mEnableDraw can become true; without it nothing
        // is ever drawn.
        holder.addCallback(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    /**
     * 接口回调 stuff图片数据
     */
    public void stuff(byte[] data, byte[] nv21) {
        updateImage(data, nv21);
    }

    public void stuff(Bitmap bitmap) {
        updateImage(bitmap);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mEnableDraw = true;
        // Uses the measured size; surfaceChanged later replaces it with the width and height the
        // surface reports.
        mDesRect = new Rect(0, 0, getMeasuredWidth(),
                getMeasuredHeight());

        if (mPlaceHolderImage != 0) {
            // A resource that fails to decode yields null, which drawCanvas ignores.
            updateImage(BitmapFactory.decodeResource(getResources(), mPlaceHolderImage));
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceChanged = true;
        mDesRect = new Rect(0, 0, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mEnableDraw = false;
    }

    /**
     * surface 重绘图像
     */
    private void updateImage(byte[] data, byte[] nv21) {
        if (mEnableDraw == false) {
            return;
        }

        // lockCanvas can return null, for example when the surface is not ready, and the frame is
        // then skipped.
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            drawCanvas(canvas, data, nv21);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Posting in finally releases the lock even when drawing throws; otherwise the surface
            // would stay locked for every later frame.
            holder.unlockCanvasAndPost(canvas);
        }
    }

    private void updateImage(Bitmap bitmap) {
        if (mEnableDraw == false) {
            return;
        }

        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            drawCanvas(canvas, bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Following byte frames are drawn at their native size until the next surfaceChanged sets the
     * flag again.
     */
    public void readyStuffButNotChangeWindow() {
        surfaceChanged = false;
    }

    /**
     * surface 绘制图像
     * 窗口变化后缩放到画布的大小，冲刷到窗口
     */
    private void drawCanvas(Canvas canvas, byte[] data, byte[] nv21) {
        if (nv21 != null) {
            // The array is decoded by BitmapFactory, so it must hold an image format that class
            // can read; undecodable bytes give null and nothing is drawn.
            Bitmap bitmap = BitmapFactory.decodeByteArray(nv21, 0, nv21.length);

            if (bitmap != null && !bitmap.isRecycled()) {
                if (surfaceChanged) {
                    canvas.drawBitmap(bitmap, null, mDesRect, mPaint);
                } else {
                    canvas.drawBitmap(bitmap, 0, 0, mPaint);
                }

                // Each decoded frame is recycled right after drawing, which frees its pixel memory
                // on every frame instead of waiting for garbage collection.
                bitmap.recycle();
            }
        }
    }

    /**
     * Always scales into mDesRect and never recycles, so the caller keeps ownership of the bitmap.
     */
    private void drawCanvas(Canvas canvas, Bitmap bitmap) {
        if (null != bitmap) {
            canvas.drawBitmap(bitmap, null, mDesRect, mPaint);
        }
    }
}
