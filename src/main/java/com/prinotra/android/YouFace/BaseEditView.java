package com.prinotra.android.YouFace;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows the photo bitmap through a view matrix (photo pixels to view pixels) that the user pans
 * with one finger and zooms with two. Subclasses draw on top in drawContent and follow every
 * matrix change in transformTunes(previous, new).
 */
public abstract class BaseEditView extends ImageView {
    public static final int TUNE_SKIP = 1;
    public static final int TUNE_COLOR = 2;

    protected Bitmap photoBitmap = null;
    protected Matrix photoMatrix = new Matrix();
    protected Bitmap renderBitmap = null;
    protected int previewMode = 0;
    protected Rect srcRect = new Rect();
    protected RectF dstRect = new RectF();

    // The matrix the subclasses last saw, passed to transformTunes as the previous one.
    private Matrix lastMatrix = new Matrix();
    private Paint photoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private int touchMode = 0;
    private float lastX, lastY, lastSpacing;

    public BaseEditView(Context context) {
        super(context);
    }

    /**
     * Keeps the given bitmap (callers change it in place), unless it is immutable: then a mutable
     * ARGB_8888 copy is edited instead.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isMutable()) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        photoBitmap = bitmap;
        refreshLayout(true, true);
    }

    public Matrix getViewMatrix() {
        return photoMatrix;
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        Matrix previous = new Matrix(lastMatrix);
        if (matrix != photoMatrix) photoMatrix.set(matrix);
        lastMatrix.set(photoMatrix);
        transformTunes(previous, photoMatrix);
        invalidate();
    }

    /**
     * Per axis: a photo smaller than the view is centred, a larger one is moved so it leaves no
     * gap at the view's edges.
     */
    protected void center(boolean horizontal, boolean vertical) {
        RectF rect = getShowRect();
        float dx = horizontal ? centerShift(rect.left, rect.right, getWidth()) : 0;
        float dy = vertical ? centerShift(rect.top, rect.bottom, getHeight()) : 0;
        photoMatrix.postTranslate(dx, dy);
        setImageMatrix(photoMatrix);
    }

    private static float centerShift(float start, float end, int size) {
        if (end - start < size) return (size - start - end) / 2;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }

    protected void transformTunes(Matrix previous, Matrix matrix) {
    }

    public RectF getShowRect() {
        RectF rect = new RectF();
        if (photoBitmap != null) {
            rect.set(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
            photoMatrix.mapRect(rect);
        }
        return rect;
    }

    protected void fillViewRect(RectF rect) {
        rect.set(getShowRect());
    }

    public void refreshView() {
        postInvalidate();
    }

    /**
     * Fits the whole photo into the view, centred on the given axes. Waits for the view size
     * (onSizeChanged calls it again).
     */
    public void refreshLayout(boolean horizontal, boolean vertical) {
        if (photoBitmap != null && getWidth() > 0 && getHeight() > 0) {
            float scale = Math.min((float) getWidth() / photoBitmap.getWidth(),
                    (float) getHeight() / photoBitmap.getHeight());
            photoMatrix.setScale(scale, scale);
            center(horizontal, vertical);
            onCleared();
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refreshLayout(true, true);
    }

    protected void onCleared() {
    }

    public void handleTouch(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = 1;
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                touchMode = 2;
                lastSpacing = spacing(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    photoMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                    setImageMatrix(photoMatrix);
                } else if (touchMode == 2 && event.getPointerCount() > 1 && lastSpacing > 0) {
                    float spacing = spacing(event);
                    float scale = spacing / lastSpacing;
                    photoMatrix.postScale(scale, scale, (event.getX(0) + event.getX(1)) / 2,
                            (event.getY(0) + event.getY(1)) / 2);
                    lastSpacing = spacing;
                    setImageMatrix(photoMatrix);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                touchMode = 0;
                break;
        }
    }

    private static float spacing(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (photoBitmap != null) {
            canvas.drawBitmap(photoBitmap, photoMatrix, photoPaint);
        }
        drawContent(canvas);
    }

    protected void drawContent(Canvas canvas) {
        if (renderBitmap != null) {
            canvas.drawBitmap(renderBitmap, null, getShowRect(), photoPaint);
        }
    }

    /**
     * Replaces the bitmap drawn over the photo (the old one is recycled); null clears it.
     */
    protected void setPreviewBitmap(Bitmap bitmap, int mode) {
        if (renderBitmap != null && renderBitmap != bitmap) renderBitmap.recycle();
        renderBitmap = bitmap;
        previewMode = mode;
        invalidate();
    }

    protected boolean isTuneFinished(boolean b) {
        return b;
    }

    protected boolean hasPendingDArt() {
        return false;
    }

    public int getPhotoWidth() {
        return photoBitmap.getWidth();
    }

    public int getPhotoHeight() {
        return photoBitmap.getHeight();
    }
}
