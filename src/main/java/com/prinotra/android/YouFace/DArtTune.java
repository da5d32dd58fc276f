/*
 * Places decoration bitmaps (lip, eye, brow, shadow, highlight and hair items) on a detected face
 * and lets the user move, scale and recolor them. updateFaceData stores landmark points and a face
 * rectangle. prepareMode picks the layer for a tool mode and snapshots it. onItemSelected and
 * applyArtItem then load an item bitmap, fit it to the landmarks in image coordinates and map it
 * into view coordinates. Touch handlers move or pinch the selected layer only while setActive has
 * enabled touch. commitMode keeps the edit or restores the snapshot. Hair recoloring runs on a
 * background task under the view's object lock, dyeing from an uncoloured copy kept in hairBitmap.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.MathUtil;
import com.prinotra.android.libapi.PrefSave;

import tasks.BackgroundTask;

public class DArtTune {

    // Modes of the lip, eye, eyebrow, shadow, highlight and hair layers
    public static int[] artModes = {1, 2, 3, 10, 11, 12};

    private MakeupView makeupView;
    private Paint paint;
    /**
     * 0 means no tool is open; currentLayer returns null for any value outside artModes.
     */
    private int mode = 0;
    /**
     * Flat x,y pairs built by updateFaceData; null until then, and applyArtItem returns early
     * while it is null.
     */
    private float[] facePoints = null;
    private RectF faceRect = null;
    /**
     * Rotation from FaceUtil.getHairDegree, applied to the hair layer by fitHairBitmap.
     */
    private float hairDegree = 0;
    private ArtLayer browLayer = new ArtLayer();
    private ArtLayer lipLayer = new ArtLayer();
    private ArtLayer eyeLayer = new ArtLayer();
    private ArtLayer spareLayer = new ArtLayer();
    private ArtLayer extraLayer = new ArtLayer();
    private ArtLayer shadowLayer = new ArtLayer();
    private ArtLayer highlightLayer = new ArtLayer();
    private ArtLayer hairLayer = new ArtLayer();
    /**
     * Uncoloured copy of the hair layer bitmap, made on the first recolor so each dye starts from
     * the original pixels instead of stacking on a previous dye; guarded by
     * makeupView.getObjLock().
     */
    private Bitmap hairBitmap = null;
    /**
     * Draw order: later entries paint over earlier ones, so eyeLayer is on top and highlightLayer
     * at the bottom. spareLayer and extraLayer are not in this list, so transformLayers,
     * clearLayers and both draw methods pass them by.
     */
    private ArtLayer[] layers = {

            highlightLayer,
            shadowLayer,
            browLayer,
            hairLayer,
            lipLayer,
            eyeLayer
    };
    /**
     * Set by setActive; onTouchEvent ignores all events while false, and the touch handlers copy
     * it back onto the current layer after each step.
     */
    private boolean touchActive = false;
    /**
     * Copy of the current layer taken by prepareMode and used by commitMode(false) to undo; it is
     * moved with the layers in transformLayers so a restore lands in the right place.
     */
    private ArtLayer snapshot = new ArtLayer();
    /**
     * Reused output rectangle for FacyLive.computeBounds, then mapped into view coordinates.
     */
    private RectF targetRect = new RectF();

    private float startSpacing = 1f;
    private float startAngle = 0;
    /**
     * 0 = idle, 1 = one-finger drag, 2 = two-finger pinch; startSpacing and startAngle are
     * captured when the second finger goes down.
     */
    private int touchState = 0;

    public DArtTune(MakeupView makeupView) {

        this.makeupView = makeupView;
        initLayers();
    }

    /**
     * Returns the saved mode only if it is one of artModes; any other stored value or an exception
     * gives 11. Example: a stored 5 returns 11, a stored 12 returns 12.
     */
    public static int getLastArtMode() {

        int mode = 11;
        try {

            mode = PrefSave.getInt("DcArt_LastMode", mode);
            for (int m : artModes) if (mode == m) return mode;

        } catch (Exception e) {

            AppUtil.handleException(e);
        }

        return 11;
    }

    private ArtLayer currentLayer() {

        if (mode == 3) return browLayer;
        if (mode == 1) return lipLayer;
        if (mode == 2) return eyeLayer;
        if (mode == 10) return shadowLayer;
        if (mode == 11) return highlightLayer;
        if (mode == 12) return hairLayer;

        return null;
    }

    public void resetMode() {

        mode = 0;
    }

    /**
     * Switches to toolMode and snapshots its layer so a cancel can undo. The returned slider value
     * is strength for the highlight mode (11) and opacity for the rest, matching setIntensity; a
     * mode with no layer gets a default ToolParams.
     */
    public MakeupStudio.ToolParams prepareMode(int toolMode) {

        MakeupStudio.ToolParams toolParams = new MakeupStudio.ToolParams();
        try {

            this.mode = toolMode;

            ArtLayer curLayer = currentLayer();
            if (curLayer != null) {
                curLayer.saveTo(snapshot);
                if (this.mode == 11) toolParams.leftValue = curLayer.getStrength();
                else toolParams.leftValue = curLayer.getOpacity();
                toolParams.selectedIndex = curLayer.itemIndex;

                return toolParams;
            }

        } catch (Exception e) {

            AppUtil.handleException(e);
        }

        return toolParams;
    }

    /**
     * Called when the view matrix changes, so every drawn layer and the snapshot keep their place
     * on the image.
     */
    public void transformLayers(Matrix oldMatrix, Matrix newMatrix) {

        try {

            for (ArtLayer layer : layers) {
                layer.onMatrixChanged(oldMatrix, newMatrix);
            }

            snapshot.onMatrixChanged(oldMatrix, newMatrix);

        } catch (Exception e) {

            AppUtil.handleException(e);
        }
    }

    public void onTouchDown(float x, float y) {

        try {

            ArtLayer curLayer = currentLayer();
            if (curLayer != null) {
                curLayer.touchDown(x, y);
            }

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void onTouchUp() {

        try {

            ArtLayer curLayer = currentLayer();
            if (curLayer != null) {
                if (curLayer.isActive()) {
                    curLayer.touchUp();
                }
            }
            // Copies the tool's touch switch back onto the layer after the gesture ends.
            curLayer.setActive(touchActive);

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Needs face data from updateFaceData. Hair (mode 12) goes through fitHairBitmap; the other
     * modes choose a layer and a FacyLive type, let computeBounds place the bitmap from the
     * landmarks in image coordinates, map that into view coordinates and render. Lip, shadow and
     * highlight render with intensity 0, brow and eye with 10.
     */
    public void applyArtItem(String fileName) {

        Log.d("DArtTune", "# applyDcArtItem... " + fileName);
        try {

            if (faceRect == null || facePoints == null) return;

            if (mode == 12) {

                Bitmap bm = AppHelper.loadBitmapPath(fileName, 1);

                fitHairBitmap(bm);

                synchronized (makeupView.getObjLock()) {
                    // The old copy belongs to the previous hair bitmap, so it is dropped;
                    // changeHairColor then re-dyes the new item with the colour already chosen
                    // (itemIndex > 0).
                    if (hairBitmap != null) hairBitmap.recycle();
                    hairBitmap = null;
                }
                if (hairLayer.itemIndex > 0) changeHairColor();

                return;
            }

            final int STD_MAX_SIDE = 700;
            int faceType = FacyLive.TYPE_INVALID;

            ArtLayer curLayer = null;
            if (mode == 3) {

                curLayer = browLayer;
                faceType = FacyLive.TYPE_NECKLE;

            } else if (mode == 1) {

                curLayer = lipLayer;
                faceType = FacyLive.TYPE_EGLASS;

            } else if (mode == 2) {

                curLayer = eyeLayer;
                faceType = FacyLive.TYPE_HATBOW;

            } else if (mode == 10) {

                curLayer = shadowLayer;
                faceType = FacyLive.TYPE_FMASK;

            } else if (mode == 11) {

                curLayer = highlightLayer;
                faceType = FacyLive.TYPE_EXTRA;

            } else {
                return;
            }

            Bitmap bm = AppHelper.loadBitmapPath(fileName, 1);
            curLayer.setBitmap(bm, false);

            FacyLive faceItem = new FacyLive(faceType, bm);
            // Writes the placed bounds into targetRect and returns the rotation; pivotX and pivotY
            // are read afterwards.
            float rotate = faceItem.computeBounds(faceRect, facePoints, targetRect);
            makeupView.getViewMatrix().mapRect(targetRect);

            curLayer.setRect(targetRect);
            curLayer.setRotation(rotate, faceItem.pivotX, faceItem.pivotY);
            int intensity = 10;
            if (mode == 1 || mode == 10 || mode == 11)
                intensity = 0;
            curLayer.render(intensity, STD_MAX_SIDE);

        } catch (Exception e) {
            AppUtil.handleException(e);
        }

        makeupView.refreshView();
    }

    /**
     * Scales the hair bitmap so half its width equals the distance between points (10,11) and
     * (12,13), centred on their midpoint. Example: a 400x800 bitmap with that distance 100 gives
     * grayW 200, ratio 0.5, a 200x400 rect; since 800 >= 600, top is eyeY-150 and bottom eyeY+250.
     * Bitmaps shorter than 600 sit with 6/8 of their height above eyeY.
     */
    public void fitHairBitmap(Bitmap bm) {
        try {
            int bitW = bm.getWidth();
            int bitH = bm.getHeight();
            boolean fullBack = (bitH >= 600);
            float faceW = MathUtil.distance(facePoints[10], facePoints[11], facePoints[12], facePoints[13]);
            float eyeY = (facePoints[11] + facePoints[13]) / 2f;
            float faceX = (facePoints[10] + facePoints[12]) / 2f;

            float grayW = bitW / 8f * 4f;
            float ratio = faceW / grayW;
            float targetW = bitW * ratio;
            float targetH = bitH * ratio;

            RectF rect = new RectF();
            rect.left = faceX - targetW / 2f;
            rect.right = faceX + targetW / 2f;
            rect.top = fullBack ?
                    (eyeY - 3f * targetH / 8f) :
                    (eyeY - 6f * targetH / 8f);
            rect.bottom = fullBack ?
                    (eyeY + 5f * targetH / 8f) :
                    (eyeY + 2f * targetH / 8f);

            makeupView.getViewMatrix().mapRect(rect);

            // The pivot fractions 0.375 and 0.75 match where eyeY falls in the rect (3/8 or 6/8 of
            // its height), so the hair turns about that line.
            hairLayer.setRotation(hairDegree, 0.5f, fullBack ? 0.375f : 0.75f);
            hairLayer.setBitmap(bm, false);
            hairLayer.setRect(rect);
            hairLayer.render(6, 700);

        } catch (Exception e) {

            AppUtil.handleException(e);
        }

        makeupView.refreshView();
    }

    public void clearLayers() {

        try {

            for (ArtLayer layer : layers) layer.clear();

        } catch (Exception e) {

            AppUtil.handleException(e);
        }
    }

    public void onTouchMove(float x, float y) {

        try {

            ArtLayer curLayer = currentLayer();
            if (curLayer != null) {
                if (curLayer.isActive()) {
                    curLayer.touchMove(x, y);
                }
            }
            curLayer.setActive(touchActive);

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void onPinchZoom(float newSpacing, float newAngle) {

        try {

            ArtLayer curLayer = currentLayer();
            if (curLayer != null) {
                if (curLayer.isActive()) {
                    curLayer.touchScale(newSpacing, newAngle);
                }
            }
            curLayer.setActive(touchActive);

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Draws non-empty layers in list order in view coordinates; beta builds with logging on also
     * mark facePoints while a tool is open.
     */
    public void drawLayers(Canvas canvas) {

        try {

            // Draw layers
            for (ArtLayer layer : layers) {
                if (!layer.isEmpty()) layer.draw(canvas);
            }

            // FOR TEST
            if (AppMain.isBetaVersion() && Log.enabled) {
                if (mode != 0) {
                    AppHelper.drawDPtsOnView(canvas, makeupView.getViewMatrix(), facePoints, 0xFF00FFFF);
                }
            }
        } catch (Exception e) {

            AppUtil.handleException(e);
        }
    }

    /**
     * Layers hold view coordinates, so drawing through the inverted view matrix puts them onto a
     * canvas in image coordinates.
     */
    public void drawLayersInverted(Canvas canvas) {

        try {

            Matrix invMatrix = new Matrix();
            makeupView.getViewMatrix().invert(invMatrix);

            for (ArtLayer layer : layers) {
                if (!layer.isEmpty()) layer.drawTo(canvas, invMatrix);
            }

        } catch (Exception e) {

            AppUtil.handleException(e);
        }
    }

    /**
     * Turns raw events into drag or pinch calls, using touchState to remember which gesture is
     * running.
     */
    public void onTouchEvent(MotionEvent event) {

        if (!touchActive) return;

        try {

            final int action = (event.getAction() & MotionEvent.ACTION_MASK);
            switch (action) {

                case MotionEvent.ACTION_DOWN:
                    onTouchDown(event.getX(), event.getY());
                    touchState = 1;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    startSpacing = MathUtil.spacing(event);
                    startAngle = MathUtil.calcDegree(event);
                    touchState = 2;
                    break;


                case MotionEvent.ACTION_MOVE:
                    if (touchState == 1) {
                        onTouchMove(event.getX(), event.getY());
                    } else if (touchState == 2) {
                        float newSpacing = MathUtil.spacing(event);
                        // Spacing of 10 px or less counts as no scaling; otherwise the change from
                        // the start spacing is passed. Example: start 200, now 260 gives 60.
                        if (newSpacing > 10f)
                            newSpacing = newSpacing - startSpacing;
                        else newSpacing = 0;

                        float deltaAngle = 0;
                        // Rotation only changes while two pointers are down.
                        if (event.getPointerCount() >= 2)
                            deltaAngle = MathUtil.calcDegree(event) - startAngle;
                        onPinchZoom(newSpacing, deltaAngle);

                    }
                    break;

                case MotionEvent.ACTION_UP:
                    onTouchUp();
                    touchState = 0;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting either finger ends the gesture; the remaining finger does nothing
                    // until a new ACTION_DOWN, because ACTION_MOVE ignores touchState 0.
                    onTouchUp();
                    touchState = 0;
                    break;

            }

        } catch (Exception e) {

            AppUtil.handleException(e);
        }

        makeupView.refreshView();
    }

    /**
     * Run by the constructor. Shadow and highlight keep the layer's default alpha and minimum
     * size; the other four get alpha 255 and minimum size 60.
     */
    public void initLayers() {

        try {

            lipLayer.setEditFlags(true, true, false, false);
            lipLayer.setDrawFlags(true, true);
            lipLayer.setAlpha(255);
            lipLayer.setMinSize(60);
            lipLayer.reset();

            eyeLayer.setEditFlags(true, true, false, false);
            eyeLayer.setDrawFlags(true, false);
            eyeLayer.setAlpha(255);
            eyeLayer.setMinSize(60);
            eyeLayer.reset();

            browLayer.setEditFlags(true, true, false, false);
            browLayer.setDrawFlags(true, false);
            browLayer.setAlpha(255);
            browLayer.setMinSize(60);
            browLayer.reset();

            ArtLayer[] l = {shadowLayer, highlightLayer};
            for (ArtLayer layer : l) {
                layer.setEditFlags(true, true, false, false);
                layer.setDrawFlags(true, false);
                layer.reset();
            }

            hairLayer.setEditFlags(true, true, false, false);
            hairLayer.setDrawFlags(true, false);
            hairLayer.setAlpha(255);
            hairLayer.reset();
            hairLayer.setMinSize(60);

            // Used by changeHairColor to draw the uncoloured copy back onto the hair bitmap.
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);

        } catch (Exception e) {

            AppUtil.handleException(e);
        }
    }

    public boolean isLayerActive() {

        try {

            ArtLayer curLayer = currentLayer();
            if (curLayer != null) {
                return curLayer.isActive();
            }

        } catch (Exception e) {

            AppUtil.handleException(e);
        }

        return false;
    }

    /**
     * Gives the same answer as isLayerActive, without the exception guard.
     */
    public boolean isLayerEditable() {

        ArtLayer curLayer = currentLayer();
        if (curLayer != null) return curLayer.isActive();
        return false;
    }

    public void openEditor() {

        makeupView.getEditor().initDecorBar(mode, false);
    }

    /**
     * On a background thread, under the view's object lock: the first call copies the current hair
     * bitmap into hairBitmap; each call clears the hair bitmap, redraws that copy and, for an
     * index in 1..palette length, dyes it with HAIR_PALETTE[index - 1] (index 1 uses entry 0),
     * passing 50 to the native dye. Index 0 leaves the plain original. The view refreshes when the
     * task finishes.
     */
    public void changeHairColor() {

        Log.d("DArtTune", "# onChangeWigHairColor...");
        new BackgroundTask() {

            @Override
            protected Boolean doInBackground() {

                synchronized (makeupView.getObjLock()) {

                    try {

                        Bitmap bm = hairLayer.getBitmap();
                        int index = hairLayer.itemIndex;

                        if (hairBitmap == null) {

                            hairBitmap = bm.copy(bm.getConfig(), true);
                        }

                        // Apply hair color
                        bm.eraseColor(Color.TRANSPARENT);
                        Canvas canvas = new Canvas(bm);
                        canvas.drawBitmap(hairBitmap, 0, 0, paint);
                        canvas.setBitmap(null);

                        if (index > 0 && index <= PaletteColors.HAIR_PALETTE.length) {

                            int dyeColor = PaletteColors.HAIR_PALETTE[index - 1];
                            NativeFunc.procImageDyeColor(bm, dyeColor, 50);
                        }

                    } catch (Exception e) {

                        AppUtil.handleException(e);
                    }
                }

                return true;
            }

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected void onPostExecute(Object ret) {

                onResult((Boolean) ret);
            }

            protected void onResult(Boolean result) {

                makeupView.refreshView();
            }

        }.execute();
    }

    /**
     * Only acts in hair mode. The index is stored before the bitmap check, so a colour picked
     * before any hair item is applied when applyArtItem later loads one.
     */
    public void applyHairColor(MakeupStudio.StyleItem item) {

        try {

            if (mode == 12) {

                hairLayer.itemIndex = item.index;
                if (hairLayer.getBitmap() == null) {

                    String msg = makeupView.getResString(StringRes.noItemSelected);
                    makeupView.showTip(msg);
                    return;
                } else
                    changeHairColor();
            }

        } catch (Exception e) {

            AppUtil.handleException(e);
        }

        makeupView.refreshView();
    }

    /**
     * OK saves the mode for getLastArtMode and drops the snapshot; cancel restores the current
     * layer from it. Either way the hair copy is released, every drawn layer is deactivated and
     * mode returns to 0.
     */
    public void commitMode(boolean isOk) {

        try {

            if (isOk) {
                PrefSave.setInt("DcArt_LastMode", mode);
                snapshot.release();
            } else {
                ArtLayer curLayer = currentLayer();
                if (curLayer != null) {

                    curLayer.restoreFrom(snapshot);
                }
            }

            if (mode == 12) {
                synchronized (makeupView.getObjLock()) {
                    if (hairBitmap != null) hairBitmap.recycle();
                    hairBitmap = null;
                }
            }

            for (ArtLayer layer : layers) layer.setActive(false);
            mode = 0;

        } catch (Exception e) {

            AppUtil.handleException(e);
        }
    }

    /**
     * Builds facePoints from the landmarks with the selection table, then overwrites pair 7
     * (indices 14, 15) with the midpoint of the first two points.
     */
    public void updateFaceData(int faceIndex, int faceCount, float[] landmarkPtsOri) {

        try {

            FaceUtil.getLandmarkOffset(faceIndex);
            Rect tmpRect = FaceUtil.getFaceRect(faceIndex, landmarkPtsOri);
            faceRect = new RectF(tmpRect);
            int selAll[] = {0, 33, 40, 0, 87, 94, 0, 86, 86, 0, 52, 52, 0, 61, 61, 0, 1, 1, 0, 17, 17, 0, 72, 73, 1, 86, 72, 0, 60, 62};
            facePoints = FaceUtil.getFacePtsExSel(faceIndex, landmarkPtsOri, null, selAll);
            facePoints[14] = (facePoints[0] + facePoints[2]) / 2f;
            facePoints[15] = (facePoints[1] + facePoints[3]) / 2f;

            hairDegree = FaceUtil.getHairDegree(faceIndex, landmarkPtsOri);

        } catch (Exception e) {

            AppUtil.handleException(e);
        }
    }

    /**
     * Turning on a layer with no bitmap shows a tip and keeps it off. touchActive follows the
     * final value, so onTouchEvent stays disabled too; with no layer selected it returns false and
     * touchActive is unchanged.
     */
    public boolean setActive(boolean active) {

        try {

            ArtLayer curLayer = currentLayer();
            if (curLayer == null) return false;

            if (active && !curLayer.hasBitmap()) {

                String msg = makeupView.getResString(StringRes.noItemSelected);
                makeupView.showTip(msg);

                active = false;
            }

            curLayer.setActive(active);

        } catch (Exception e) {

            AppUtil.handleException(e);
        }

        makeupView.refreshView();

        touchActive = active;
        return touchActive;
    }

    /**
     * Mirrors prepareMode: the highlight mode sets strength, the others opacity.
     */
    public void setIntensity(int subMode, int itemIndex, int value) {

        try {

            ArtLayer curLayer = currentLayer();
            if (curLayer == null) return;

            if (mode == 11) curLayer.setStrength(value);
            else curLayer.setOpacity(value);

        } catch (Exception e) {

            AppUtil.handleException(e);
        }

        makeupView.refreshView();
    }

    public void refreshView(int subMode, int itemIndex, int value) {

        makeupView.refreshView();
    }

    /**
     * Item 0 clears the current layer; any other index loads resPath through applyArtItem.
     */
    public void onItemSelected(int subMode, int itemIndex, String resPath) {

        try {
            if (itemIndex == 0) {

                ArtLayer curLayer = currentLayer();
                if (curLayer != null) curLayer.clear();

            } else
                applyArtItem(resPath);

        } catch (Exception e) {

            AppUtil.handleException(e);
        }

        makeupView.refreshView();
    }
}
