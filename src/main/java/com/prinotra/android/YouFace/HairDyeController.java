/*
 * Drives a hair-dye edit on a MakeupView. Touch events shape a selection rectangle through a
 * StrokeTool, and option and slider changes update color, palette, alpha, saturation and
 * intensity. Most changes rerun the native dye through a BackgroundTask under the view's object
 * lock. applyHairDye maps the selection back into photo coordinates, packs the settings into a
 * float array for NativeFunc, and on success merges the pixels and copies the native buffer into
 * photoBitmap. saveState snapshots the settings before an edit session, and
 * restoreSavedState(false) rolls them back; buildOptions sets editMode, which gates overlay
 * drawing and decides how onOptionChanged reads the chosen item.
 */
package com.prinotra.android.YouFace;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.Log;

import tasks.BackgroundTask;

public class HairDyeController {

    private MakeupView makeupView = null;

    /**
     * 0 means no tool is open, so drawOverlay draws nothing; 1 makes onOptionChanged set
     * selectedColorIndex, and 2 makes it set selectedPaletteIndex.
     */
    private int editMode = 0;

    /**
     * Holds the selection rectangle in view coordinates and the current touch state.
     */
    private StrokeTool brushTool = new StrokeTool();

    /**
     * Sent to native as 1 or 0 in slot 6; cleared after a successful dye, set again by saveState
     * and on touch up from whether the tool was touched.
     */
    private boolean dyeNeeded = true;
    /**
     * -1 means no color chosen. getSelectedColor then falls back to entry 0, and buildOptions
     * reports no selection.
     */
    private int selectedColorIndex = -1;
    /**
     * 1-based index into HAIR_PALETTE where 0 means none; for example, 3 selects HAIR_PALETTE[2]
     * and switches applyHairDye to mode 2.
     */
    private int selectedPaletteIndex = 0;
    /**
     * Gates touch handling and brush drawing; setActive sets it, and saveState and
     * restoreSavedState clear it.
     */
    private boolean active = false;

    /**
     * Slider row 1; also the merge strength passed to procMergeInPixels.
     */
    private int dyeAlpha = 90;
    /**
     * Slider row 4.
     */
    private int saturation = 50;
    /**
     * Slider row 2.
     */
    private int intensity = 50;

    /**
     * Snapshot written by saveState into indexes 0 to 4; restoreSavedState reads the same five
     * slots back.
     */
    private int[] savedState = new int[6];

    private Paint bitmapPaint;
    /**
     * White outline, 1.2 dp wide, used for the debug bound rect.
     */
    private Paint strokePaint;

    /**
     * Allocated on first dye and reused afterwards; slots 0 to 10 are refilled on every call and
     * slot 11 stays 0.
     */
    private float[] nativeParams = null;

    public HairDyeController(MakeupView makeupView) {
        this.makeupView = makeupView;
        initPaints();
    }

    /**
     * Its caller onHairDyeChanged holds makeupView's object lock, so this never overlaps the
     * alpha-only merge in onSliderChanged.
     */
    private void applyHairDye() {
        Log.d("HairTune", "# applyMakeupHairDye...");
        try {
            RectF clipRect = brushTool.getSelectRect();
            Matrix matrixInv = new Matrix();
            makeupView.getViewMatrix().invert(matrixInv);
            // The tool's rectangle is in view coordinates, so mapping it through the inverted view
            // matrix gives the region in photo pixels that the native code expects.
            matrixInv.mapRect(clipRect);

            int selectedColor = getSelectedColor();
            int paletteColor = 0;
            int mode = 1;
            // a palette entry is only used when one is selected
            if (selectedPaletteIndex > 0 && selectedPaletteIndex <= PaletteColors.HAIR_PALETTE.length) {
                paletteColor = PaletteColors.HAIR_PALETTE[selectedPaletteIndex - 1];
                mode = 2;
            }
            if (nativeParams == null) {
                nativeParams = new float[12];
            }
            nativeParams[0] = clipRect.left;
            nativeParams[1] = clipRect.top;
            nativeParams[2] = clipRect.width();
            nativeParams[3] = clipRect.height();
            nativeParams[4] = mode;
            nativeParams[5] = dyeAlpha;
            nativeParams[6] = dyeNeeded ? 1f : 0f;
            nativeParams[7] = selectedColor;
            nativeParams[8] = paletteColor;
            nativeParams[9] = saturation;
            nativeParams[10] = intensity;
            int ret = NativeFunc.procMakeupHairDye(nativeParams);
            // Only a positive result counts as success; otherwise dyeNeeded stays set and
            // photoBitmap is not refreshed.
            if (ret > 0) {
                // Merges the dyed pixels at dyeAlpha strength, then copies the native buffer into
                // the shown bitmap.
                NativeFunc.procMergeInPixels(1, dyeAlpha, new byte[]{(byte) 0}, 0, -1);
                NativeHelper.nativeGetPhoto(makeupView.photoBitmap, 2); // get nativeBuffer
                dyeNeeded = false;
            }
        } catch (Exception e) {
            // Errors are reported here rather than thrown, so the background task still returns
            // true.
            AppUtil.handleException(e);
        }
    }

    public void onEditStart() {

    }

    public void onTouchMove(float x, float y) {
        // Moves are forwarded only after the tool registered a touch-down.
        if (brushTool.isTouched()) {
            brushTool.touchMove(x, y);
        }
    }

    public void drawOverlay(Canvas canvas) {
        try {
            if (editMode == 0) {
                return;
            }

            // The brush outline shows only while the tool is active, but the debug rect below can
            // still draw when it is not.
            if (active) {
                brushTool.draw(canvas);
            }

            // The debug bound rect is drawn only in beta builds when Log.debugArea is set.
            if (AppMain.isBetaVersion() && Log.debugArea) {
                RectF rect = brushTool.getBoundRect();
                canvas.drawRect(rect, strokePaint);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public int getSelectedColor() {
        // Falls back to entry 0 for the unset value -1 or any out-of-range index; for example, -1
        // or 64 both return HAIR_PALETTE[0].
        int idx = (selectedColorIndex >= 0 && selectedColorIndex < PaletteColors.HAIR_PALETTE.length) ? selectedColorIndex : 0;
        return PaletteColors.HAIR_PALETTE[idx];
    }

    /**
     * 1 while a single finger is down and 2 once a second finger lands; moves reach the brush only
     * at 1.
     */
    private int pointerCount = 0;

    public void onTouchEvent(MotionEvent event) {
        if (!active) {
            return;
        }
        try {
            // Masking strips the pointer-index bits, so POINTER_DOWN and POINTER_UP match
            // whichever finger caused them.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    onTouchDown(event.getX(), event.getY());
                    pointerCount = 1;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    pointerCount = 2;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (pointerCount == 1) {
                        onTouchMove(event.getX(), event.getY());
                    }
                    break;

                // Lifting either finger ends the stroke; pointerCount 0 then blocks moves until a
                // new ACTION_DOWN sets it back to 1.
                case MotionEvent.ACTION_POINTER_UP:
                    onTouchUp();
                    pointerCount = 0;
                    break;

                case MotionEvent.ACTION_UP:
                    onTouchUp();
                    pointerCount = 0;
                    break;
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        // Runs even after a caught exception, so the view is redrawn for every handled event.
        makeupView.refreshView();
    }

    public void initPaints() {
        try {
            brushTool.setDrawMode(0);
            brushTool.setEditable(true, false, false);
            brushTool.setResizable(true, false);
            brushTool.setShape(2);
            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStyle(Paint.Style.STROKE);
            // Converting from dp keeps the outline the same visual width across screen densities.
            float lineWidth = AppUtil.dp2Px(1.2f);
            strokePaint.setStrokeWidth(lineWidth);

            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setDither(true);
            bitmapPaint.setFilterBitmap(true);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public boolean isHairDyeActive() {
        if (!active) {
            return false;
        }
        // True only while the tool is active and a touch is in progress.
        return brushTool.isTouched();
    }

    /**
     * The editor is refreshed first, then applyHairDye runs under the view's object lock, and
     * finishEditing plus a redraw follow once the task completes.
     */
    public void onHairDyeChanged() {
        Log.d("HairTune", "# onChangeMakeupHairDye...");
        new BackgroundTask() {
            @Override
            protected void onPreExecute() {
                makeupView.refreshEditor();
            }

            @Override
            protected Boolean doInBackground() {
                synchronized (makeupView.getObjLock()) {
                    applyHairDye();
                }
                return true;
            }

            @Override
            protected void onPostExecute(Object result) {
                // The cast holds because doInBackground always returns Boolean true.
                onFinished((Boolean) result);
            }

            protected void onFinished(Boolean result) {
                makeupView.finishEditing();
                makeupView.refreshView();
            }
        }.execute();
    }

    public void onOptionChanged(MakeupStudio.StyleItem item) {
        try {
            // editMode decides which index item.index fills; in mode 0 neither index changes, but
            // the dye still reruns.
            if (editMode == 1) {
                selectedColorIndex = item.index;
            } else if (editMode == 2) {
                selectedPaletteIndex = item.index;

                // A chosen palette entry shows the saturation row (row 4) at its current value;
                // index 0 hides that row.
                if (selectedPaletteIndex > 0) {
                    makeupView.getEditor().showValueRow(4, saturation, ResourceIds.valueRowIcon); // Saturation
                } else {
                    makeupView.getEditor().setRowVisible(4, false);
                }
            }
            onHairDyeChanged();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        makeupView.refreshView();
    }

    public void restoreSavedState(boolean done) {
        // done true keeps the edited settings; false rolls back the five values from saveState,
        // which are all zeros if saveState never ran, making selectedColorIndex 0 rather than -1.
        if (!done) {
            try {
                selectedColorIndex = savedState[0];
                selectedPaletteIndex = savedState[1];
                dyeAlpha = savedState[2];
                saturation = savedState[3];
                intensity = savedState[4];
            } catch (Exception e) {
                AppUtil.handleException(e);
            }
        }
        active = false;
        this.editMode = 0;
    }

    /**
     * Builds the selection box around a detected face: 50% width out on each side, 50% height
     * above and 70% below. For example, a face at left 100, top 150, 200×300 gives dw 200, dh 150
     * and dh2 210, so the box runs from 0,0 to 400,660 before clamping to the photo.
     */
    public void onFaceDetected(int faceIndex, int faceCount, float[] scaledFacePoints, boolean done) {
        if (done) {
            return;
        }
        try {
            int photoWidth = makeupView.getPhotoWidth();
            int photoHeight = makeupView.getPhotoHeight();
            Rect faceRect = FaceUtil.getFaceRect(faceIndex, scaledFacePoints);
            RectF rect = new RectF();

            float wRatio = 1.0f;
            float hRatio = 0.50f;
            float hRatio2 = 0.70f;

            int dw = Math.round(faceRect.width() * wRatio);
            int dh = Math.round(faceRect.height() * hRatio);
            int dh2 = Math.round(faceRect.height() * hRatio2);

            // widen the face rect to cover the hair, clamped to the photo
            rect.left = Math.max(faceRect.left - dw / 2, 0);
            rect.right = Math.min(faceRect.right + dw / 2, photoWidth);
            rect.top = Math.max(faceRect.top - dh, 0);
            rect.bottom = Math.min(faceRect.bottom + dh2, photoHeight);

            // The box is in photo coordinates here; the queued step maps it into view coordinates
            // before handing it to the brush tool.
            makeupView.post(() -> {
                makeupView.getViewMatrix().mapRect(rect);
                brushTool.setSelectRect(rect.left, rect.top, rect.right, rect.bottom);
            });
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public boolean setActive(boolean active) {
        try {
            // Picks the adjust prompt when activating and the intro message otherwise; the method
            // returns the argument unchanged.
            int messageResId = active ? R.string.str_makeup_hair_dye_adjust : R.string.str_makeup_hair_dye_msg;
            String message = makeupView.getResString(messageResId);
            makeupView.showEditorMessage(message, null);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        makeupView.refreshView();
        this.active = active;
        return active;
    }

    public void onProgressStart(int rowId, int category, int value) {

    }

    public void onSliderChanged(int rowId, int category, int value) {
        try {
            // Rows 4 and 2 rerun the full dye. Row 1 only remerges at the new alpha under the
            // lock, without recomputing the dye, and any other row is ignored.
            if (rowId == 4) {
                saturation = value;
                onHairDyeChanged();
            } else if (rowId == 2) {
                intensity = value;
                onHairDyeChanged();
            } else if (rowId == 1) {
                dyeAlpha = value;
                synchronized (makeupView.getObjLock()) {
                    NativeFunc.procMergeInPixels(1, dyeAlpha, new byte[]{(byte) 0}, 0, -1);
                    NativeHelper.nativeGetPhoto(makeupView.photoBitmap, 2); // get nativeBuffer
                }
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void saveState() {
        try {
            // Meant to run before an edit session opens: it deactivates the tool and sets
            // dyeNeeded, so the first dye afterwards sends 1 in slot 6.
            active = false;
            dyeNeeded = true; // reset to true
            savedState[0] = selectedColorIndex;
            savedState[1] = selectedPaletteIndex;
            savedState[2] = dyeAlpha;
            savedState[3] = saturation;
            savedState[4] = intensity;
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public MakeupStudio.ToolParams buildOptions(int mode) {
        MakeupStudio.ToolParams ret = new MakeupStudio.ToolParams();
        try {
            editMode = mode;
            RectF rect = makeupView.getShowRect();
            // Keeps the brush selection inside the photo area currently shown.
            brushTool.setLimitRect(rect.left, rect.top, rect.right, rect.bottom);

            ret.leftValue = dyeAlpha;
            ret.centerValue = saturation;
            ret.rightValue = intensity;

            ret.hasSelection = true;
            // In mode 1 the unset color (-1) is reported as index 0 with hasSelection false. In
            // mode 2 the palette index is reported as is, so 0 means none while hasSelection stays
            // true.
            if (editMode == 1)
            {
                if (selectedColorIndex >= 0) {
                    ret.selectedIndex = selectedColorIndex;
                } else {
                    ret.selectedIndex = 0;
                    ret.hasSelection = false;
                }
            } else if (editMode == 2) {
                ret.selectedIndex = selectedPaletteIndex;
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        return ret;
    }

    public void updateMatrix(Matrix previous, Matrix matrix) {
        try {
            // Keeps the brush rectangle aligned with the photo after the view is panned or zoomed.
            brushTool.setMatrix(previous, matrix);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void onTouchDown(float x, float y) {
        brushTool.touchDown(x, y);
    }

    public void onTouchUp() {
        try {
            // Read before touchUp so it reflects the stroke just finished.
            dyeNeeded = brushTool.isTouched();
            brushTool.touchUp();
            onHairDyeChanged();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }
}
