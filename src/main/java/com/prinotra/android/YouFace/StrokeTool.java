/*
 * Keeps a rectangular selection over an image view, changes it from touch events and draws it. A
 * gesture runs touchDown, any number of touchMove calls, then touchUp. touchDown decides from the
 * finger position whether a corner is dragged, the whole box moves or nothing happens. touchMove
 * then applies the finger motion, clamped so the box stays inside limitRect. Both rects are in the
 * caller's view coordinates, and setMatrix carries them along when the view matrix changes. draw
 * paints the optional dimmed surround, the frame, a grid of thirds, the handle bitmaps and a
 * label.
 */
package com.prinotra.android.YouFace;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Selection box editor in view coordinates: a touch on a corner handle resizes the box (keeping
 * its aspect when set), a touch inside moves it; the box stays inside the limit rect.
 */
public class StrokeTool {
    /**
     * MOVE is 4 so it cannot clash with corner indices 0 to 3.
     */
    private static final int NONE = -1, MOVE = 4;

    private RectF selectRect = new RectF();
    private RectF limitRect = new RectF();
    private int drawMode = 0;
    private boolean editable = true;
    private boolean resizable = true, keepAspect = false;
    private boolean showGrid = false;
    private Bitmap cornerBitmap = null, centerBitmap = null;
    private String label = null;

    // NONE, MOVE or the dragged corner: 0 left-top, 1 right-top, 2 right-bottom, 3 left-bottom.
    private int drag = NONE;
    /**
     * aspect is the box's width over height captured at touchDown and used while keepAspect holds;
     * lastX and lastY are the previous finger position.
     */
    private float lastX, lastY, aspect = 1;
    /**
     * The system display density scales the stroke, text size, hit radius and minimum box size.
     */
    private float density = Resources.getSystem().getDisplayMetrics().density;
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint dimPaint = new Paint();
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StrokeTool() {
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(1.5f * density);
        // Half-transparent black used to dim the area outside the box.
        dimPaint.setColor(0x80000000);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(16 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * 0 draws the box only; any other mode also dims the limit rect outside the box.
     */
    public void setDrawMode(int mode) {
        drawMode = mode;
    }

    /**
     * Only the first flag is used: rotating and flipping the box are not offered (every caller
     * passes false for them).
     */
    public void setEditable(boolean editable, boolean rotatable, boolean flippable) {
        this.editable = editable;
    }

    public void setResizable(boolean resize, boolean keepAspect) {
        this.resizable = resize;
        this.keepAspect = keepAspect;
    }

    /**
     * Every caller asks for shape 2, the rectangle, the only shape drawn.
     */
    public void setShape(int shape) {
    }

    public RectF getSelectRect() {
        // Returns a copy, so changing it does not move the box.
        return new RectF(selectRect);
    }

    public void setSelectRect(float left, float top, float right, float bottom) {
        // Stored as given, without sorting the sides or clamping to the limit rect.
        selectRect.set(left, top, right, bottom);
    }

    public void setLimitRect(float left, float top, float right, float bottom) {
        limitRect.set(left, top, right, bottom);
    }

    public RectF getBoundRect() {
        return new RectF(limitRect);
    }

    /**
     * Follows a view matrix change: both rects go through inverse(previous), then matrix.
     */
    public void setMatrix(Matrix previous, Matrix matrix) {
        Matrix m = new Matrix();
        // If previous cannot be inverted, invert returns false and leaves m as identity, so the
        // rects then go through matrix alone.
        previous.invert(m);
        m.postConcat(matrix);
        // mapRect replaces the rect with the bounds of its mapped corners, so under a rotation the
        // box grows to its axis-aligned bounds.
        m.mapRect(selectRect);
        m.mapRect(limitRect);
    }

    public void setHandleBitmaps(Bitmap corner, Bitmap center) {
        cornerBitmap = corner;
        centerBitmap = center;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setShowGrid(boolean show) {
        showGrid = show;
    }

    public void reset() {
        selectRect.setEmpty();
        limitRect.setEmpty();
        drag = NONE;
    }

    public void touchDown(float x, float y) {
        drag = NONE;
        if (!editable) return;
        // Hit radius is 24 dp, or the corner bitmap width when that is larger; at density 2 that
        // is 48 px.
        float radius = Math.max(24 * density, cornerBitmap != null ? cornerBitmap.getWidth() : 0);
        // Pairs are ordered left-top, right-top, right-bottom, left-bottom, so the index i matches
        // the drag codes.
        float[] corners = {selectRect.left, selectRect.top, selectRect.right, selectRect.top,
                selectRect.right, selectRect.bottom, selectRect.left, selectRect.bottom};
        // When the box is not resizable the corner test is skipped, so a touch near a corner
        // either moves the box or does nothing.
        for (int i = 0; i < 4 && resizable; i++) {
            if (Math.abs(x - corners[i * 2]) < radius && Math.abs(y - corners[i * 2 + 1]) < radius) {
                drag = i;
                break;
            }
        }
        if (drag == NONE && selectRect.contains(x, y)) drag = MOVE;
        // A box with zero height falls back to an aspect of 1, which avoids a division by zero.
        aspect = selectRect.height() > 0 ? selectRect.width() / selectRect.height() : 1;
        lastX = x;
        lastY = y;
    }

    public void touchMove(float x, float y) {
        if (drag == MOVE) {
            // Example: with limit left 0, box left 10 and a finger step of -30, dx = max(-10,
            // min(-30, right room)) = -10, so the box stops at the limit edge.
            float dx = Math.max(limitRect.left - selectRect.left, Math.min(x - lastX, limitRect.right - selectRect.right));
            float dy = Math.max(limitRect.top - selectRect.top, Math.min(y - lastY, limitRect.bottom - selectRect.bottom));
            selectRect.offset(dx, dy);
        } else if (drag != NONE) {
            // The opposite corner stays; the dragged one follows the finger inside the limit.
            boolean left = drag == 0 || drag == 3, top = drag == 0 || drag == 1;
            // ax, ay is the opposite corner, which stays fixed while the dragged one moves.
            float ax = left ? selectRect.right : selectRect.left;
            float ay = top ? selectRect.bottom : selectRect.top;
            float minSize = 48 * density;
            // The minimum size applies first and the room to the limit is capped after it, so the
            // cap wins when the room is smaller. Example: at density 2, minSize is 96; with ax
            // 100, finger x 150 and limit right 500, w = min(max(50, 96), 400) = 96.
            float w = Math.min(Math.max(left ? ax - x : x - ax, minSize), left ? ax - limitRect.left : limitRect.right - ax);
            float h = Math.min(Math.max(top ? ay - y : y - ay, minSize), top ? ay - limitRect.top : limitRect.bottom - ay);
            if (keepAspect) {
                // Only the longer side shrinks to fit the aspect, for example w 200, h 100 and
                // aspect 1 give w 100, so both sides stay within the limits already applied.
                if (w > h * aspect) w = h * aspect;
                else h = w / aspect;
            }
            // The box is rebuilt outward from the anchor, so its sides cannot cross.
            selectRect.set(left ? ax - w : ax, top ? ay - h : ay, left ? ax : ax + w, top ? ay : ay + h);
        }
        // Updated in every drag state, so the next MOVE step measures from this point.
        lastX = x;
        lastY = y;
    }

    public void touchUp() {
        drag = NONE;
    }

    public boolean isTouched() {
        // True from a touchDown on a corner or inside the box until touchUp.
        return drag != NONE;
    }

    public void draw(Canvas canvas) {
        if (drawMode != 0) {
            // Four strips around the box (above, below, left, right) cover the limit rect except
            // the box.
            canvas.drawRect(limitRect.left, limitRect.top, limitRect.right, selectRect.top, dimPaint);
            canvas.drawRect(limitRect.left, selectRect.bottom, limitRect.right, limitRect.bottom, dimPaint);
            canvas.drawRect(limitRect.left, selectRect.top, selectRect.left, selectRect.bottom, dimPaint);
            canvas.drawRect(selectRect.right, selectRect.top, limitRect.right, selectRect.bottom, dimPaint);
        }
        canvas.drawRect(selectRect, linePaint);
        if (showGrid) {
            // Two lines each way split the box into thirds.
            for (int i = 1; i < 3; i++) {
                float x = selectRect.left + selectRect.width() * i / 3;
                float y = selectRect.top + selectRect.height() * i / 3;
                canvas.drawLine(x, selectRect.top, x, selectRect.bottom, linePaint);
                canvas.drawLine(selectRect.left, y, selectRect.right, y, linePaint);
            }
        }
        if (cornerBitmap != null) {
            // Each handle bitmap is centred on its corner.
            float dx = cornerBitmap.getWidth() / 2f, dy = cornerBitmap.getHeight() / 2f;
            canvas.drawBitmap(cornerBitmap, selectRect.left - dx, selectRect.top - dy, null);
            canvas.drawBitmap(cornerBitmap, selectRect.right - dx, selectRect.top - dy, null);
            canvas.drawBitmap(cornerBitmap, selectRect.right - dx, selectRect.bottom - dy, null);
            canvas.drawBitmap(cornerBitmap, selectRect.left - dx, selectRect.bottom - dy, null);
        }
        if (centerBitmap != null) {
            canvas.drawBitmap(centerBitmap, selectRect.centerX() - centerBitmap.getWidth() / 2f,
                    selectRect.centerY() - centerBitmap.getHeight() / 2f, null);
        }
        if (label != null) {
            // Baseline sits 1.5 text sizes below the top edge, centred horizontally.
            canvas.drawText(label, selectRect.centerX(), selectRect.top + textPaint.getTextSize() * 1.5f, textPaint);
        }
    }
}
