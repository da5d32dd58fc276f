/*
 * Adds an interactive crop rectangle, held in a StrokeTool, on top of the base edit view.
 * setupCrop configures the tool and loads its handle bitmaps, onCleared places a fresh selection
 * inside the shown image, and setAspectMode then reshapes that selection to a preset ratio.
 * Touches go to the tool first and reach the base view only while the tool is not held, and
 * transformTunes keeps the tool in step with view transforms. getCropRect maps the selection
 * through the inverse view matrix to give the crop in image coordinates.
 */
package com.prinotra.android.YouFace;

import app.res.extra.DrawableIds;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.prinotra.android.libapi.AppUtil;

public class CropView extends BaseEditView {
    private StrokeTool cropModel;
    /**
     * Read by every method: 0 turns off touch handling, drawing and transform updates for the
     * tool, while 1 to 5 pick the preset in setAspectMode.
     */
    private int mode = 0;

    public CropView(Context context) {
        super(context);
        cropModel = new StrokeTool();
    }

    public void setAspectMode(int mode) {
        try {
            this.mode = mode;

            if (mode == 1) {
                // Keep aspect
                final RectF showRect = getShowRect();
                // Both sides are inset by a sixth of their length, so the selection keeps the
                // image's aspect ratio; for a 600x300 shown rect, dx is 100 and dy is 50, which
                // leaves a 400x200 selection.
                float dx = showRect.width() / 6;
                float dy = (showRect.height()) * dx / (showRect.width());
                cropModel.setSelectRect(showRect.left + dx, showRect.top + dy,
                        showRect.right - dx, showRect.bottom - dy);

                cropModel.setResizable(true, true);
                cropModel.setLabel("Original");

            } else if (mode == 2) {
                // Free
                cropModel.setResizable(true, false);
                cropModel.setLabel("Free");

            } else if (this.mode == 3) {
                // 1:1
                RectF rect = cropModel.getSelectRect();
                // The square uses the shorter side and stays anchored at the top-left corner, so a
                // 300x200 selection becomes 200x200.
                float new_rect_size = Math.min(rect.width(), rect.height());
                cropModel.setSelectRect(rect.left, rect.top, rect.left+new_rect_size, rect.top+new_rect_size);
                cropModel.setResizable(true, true);
                cropModel.setLabel("1:1");

            } else if (this.mode == 4) {
                // 3:4
                getShowRect();
                RectF rect = cropModel.getSelectRect();
                // The ratio is first tried at full height, then refitted to full width if it would
                // be too wide; for a 200x400 selection, the width of 300 exceeds 200, so the
                // result is 200x266.67.
                float new_rect_width = rect.height()*3/4;
                float new_rect_height = rect.height();
                if (new_rect_width > rect.width()) {
                    new_rect_width = rect.width();
                    new_rect_height = new_rect_width*4/3;
                }
                cropModel.setSelectRect(rect.left, rect.top, rect.left+new_rect_width, rect.top+new_rect_height);
                cropModel.setResizable(true, true);
                cropModel.setLabel("3:4");

            } else if (this.mode == 5) {
                // 4:6
                getShowRect();
                RectF rect = cropModel.getSelectRect();
                // This uses a 2:3 ratio with the same refit; for a 300x600 selection, the width of
                // 400 exceeds 300, so the result is 300x450.
                float new_rect_width = rect.height()*2/3;
                float new_rect_height = rect.height();
                if (new_rect_width > rect.width()) {
                    new_rect_width = rect.width();
                    new_rect_height = new_rect_width*3/2;
                }
                cropModel.setSelectRect(rect.left, rect.top, rect.left+new_rect_width, rect.top+new_rect_height);
                cropModel.setResizable(true, true);
                cropModel.setLabel("4:6");

            }
            // The view is redrawn even when mode matches none of the presets, which leaves the
            // selection unchanged.
            refreshView();

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     *
     * @param mode
     *              0 : Disabled
     *              1 : Original
     */

    public void setupCrop(int mode) {
        try {
            this.mode = mode;

            cropModel.setDrawMode(6);
            cropModel.setEditable(true, false, false);
            cropModel.setResizable(true, false);
            cropModel.setShowGrid(true);
            cropModel.setShape(2);

            // Handle bitmaps are decoded only when cropping is enabled.
            if (this.mode != 0) {
                Bitmap cornerImage = BitmapFactory.decodeResource(getResources(),
                        DrawableIds.cropCorner);
                Bitmap centerImage = BitmapFactory.decodeResource(getResources(),
                        DrawableIds.cropCenter);

                cropModel.setHandleBitmaps(cornerImage, centerImage);

            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public Rect getCropRect() {
        try {
            // The selection is held in view coordinates, so it is mapped through the inverse view
            // matrix and then truncated to ints; null is returned when any step throws.
            final RectF cropRect = cropModel.getSelectRect();
            final Matrix mtx = new Matrix();
            final Matrix matrix = getViewMatrix();
            matrix.invert(mtx);
            mtx.mapRect(cropRect);
            final Rect rect = new Rect((int) (cropRect.left),
                    (int) (cropRect.top),
                    (int) (cropRect.right),
                    (int) (cropRect.bottom));
            return rect;

        } catch (Exception e) {
            AppUtil.handleException(e);
            return null;
        }

    }

    @Override
    public void handleTouch(final MotionEvent event) {
        try {
            if (this.mode != 0) {
                // Masking strips the pointer-index bits, so a secondary finger lifting is matched
                // as ACTION_POINTER_UP.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        cropModel.touchDown(event.getX(),
                                event.getY());
                        break;
                    }
                    // A second finger lifting also releases the crop drag.
                    case MotionEvent.ACTION_POINTER_UP: {
                        cropModel.touchUp();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // A move changes the selection only after touchDown has grabbed the tool.
                        if (cropModel.isTouched()) {
                            cropModel.touchMove(event.getX(),
                                    event.getY());
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        cropModel.touchUp();
                        break;
                    }
                    default:
                        break;

                }
                refreshView();
                // While cropModel.isTouched() holds, the event stops here and super.handleTouch
                // never sees it.
                if (cropModel.isTouched()) return;
            }

            super.handleTouch(event);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }

    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Returning true keeps the rest of each gesture coming to this view after ACTION_DOWN.
        handleTouch(event);
        return true;
    }

    @Override
    protected void drawContent(final Canvas canvas) {
        if (this.mode != 0) {
            // The tool is drawn before the base content.
            cropModel.draw(canvas);
        }

        super.drawContent(canvas);
    }

    @Override
    public void onCleared() {
        try {
            if (this.mode != 0) {
                // The selection is rebuilt from the current shown rect, limited to it and inset by
                // a sixth on each side, before setAspectMode fits it to the stored preset.
                RectF showRect = getShowRect();
                cropModel.reset();
                cropModel.setLimitRect(showRect.left, showRect.top, showRect.right, showRect.bottom);
                float dx = (showRect.width()) / 6;
                float dy = (showRect.height()) / 6;
                cropModel.setSelectRect(showRect.left + dx, showRect.top + dy,
                        showRect.right - dx, showRect.bottom - dy);
                this.setAspectMode(this.mode);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }

    }

    @Override
    public void transformTunes(Matrix previous, Matrix matrix) {
        try {
            if (this.mode != 0) {
                // Both the previous and the new matrix are passed so the tool can follow the
                // change in the view transform.
                cropModel.setMatrix(previous, matrix);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }

    }

}
