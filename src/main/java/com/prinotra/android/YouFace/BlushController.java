/*
 * Places two blush overlays on the cheeks of a photo shown in a MakeupView, tints them with a
 * palette color and lets the user drag them. updateFace stores cheek landmarks and an eye angle,
 * and updateRects turns those into on-screen rectangles through the view matrix. applyBlushTexture
 * or loadBlushImage loads one texture for the left layer and gives the right layer the copy
 * returned by BitmapHelper.getFlipBitmap. The mode field gates drawing and transforms, and
 * touchEnabled gates touch handling. commitBlush draws the layers into view.photoBitmap, sends
 * that bitmap to the native side and then releases both layers.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.ResMgr;

public class BlushController {
    private MakeupView view;
    /**
     * Zero means inactive, so drawBlush and transformLayers do nothing; getSnapshot sets it from
     * its index, 1 is the selection mode and deactivate sets 20, which stops setActive from
     * showing hint messages.
     */
    private int mode = 0;
    /**
     * Layer opacity from 0 to 255; resetBlush restores the default of 200.
     */
    private int alpha = 200;
    /**
     * Stays null until updateFace runs; updateRects reads eight values from it, two corner points
     * for each cheek.
     */
    private float[] facePoints = null;
    private float eyeDegree = 0;

    /**
     * Used as the current texture index in mode 1; a negative value means no blush is selected and
     * keeps setActive from enabling the layers.
     */
    private int selectedIndex = 0;
    /**
     * Index into PaletteColors.LIGHT_PALETTE that applySelection uses for tinting.
     */
    private int savedIndex = 0;

    private ArtLayer leftLayer = new ArtLayer();
    private ArtLayer rightLayer = new ArtLayer();

    private boolean touchEnabled = false;
    /**
     * 0 means idle, 1 means one finger is down so moves drag, and 2 means a second pointer went
     * down so moves are ignored.
     */
    private int touchPhase = 0;

    //---------------------- Public functions ----------------------------------

    public BlushController(MakeupView view) {
        this.view = view;
        setupLayers();
    } //BlushController()

    public int applyBlushTexture(String texName, int id, int percent)  {
        Log.d("BlushTune", "# applyAutoLookBlush texName = " + texName);

        try {
            if(id<0 || id>=PaletteColors.LIGHT_PALETTE.length) return -1;

            Bitmap bm = ResMgr.getBitmapPath(String.format("%s/%s.png", "face_blush", texName), 1);
            if(bm==null) {
                Log.d("BlushTune", " Not found image texName = " + texName);
                return -1;
            }

            // Converts a percentage to alpha, for example 50 gives 255 × 0.5 = 127.5, which is
            // truncated to 127.
            alpha = (int) (255f * (percent/100f));
            leftLayer.setBitmap(bm, false);
            leftLayer.setAlpha(alpha);

            bm = BitmapHelper.getFlipBitmap(bm, 1);
            rightLayer.setBitmap(bm, false);
            rightLayer.setAlpha(alpha);

            // Forces the rectangles to be recomputed so the new textures fit the current face
            // before the tint is applied.
            updateRects(true);

            applyBlushColor(PaletteColors.LIGHT_PALETTE[id]);

            return 1;
        }
        catch (Exception e) {
            AppUtil.handleException(e);
            return -1;
        }
    }

    /**
     * Returns -1 when no texture is loaded; otherwise it returns 0, even when tinting threw.
     */
    public int applyBlushColor(int color)  {
        Log.d("BlushTune", "# applyMakeupDcBlush...");

        try {
            if (!leftLayer.hasBitmap()) return -1;

            Bitmap bm0 = leftLayer.getBitmap();
            Bitmap bm1 = rightLayer.getBitmap();

            final int w = bm0.getWidth();
            final int h = bm0.getHeight();
            // The clip rectangle takes the left bitmap's size and is used for both bitmaps.
            Rect clipRect = new Rect(0, 0, w, h);

            Paint pt = new Paint();
            pt.setFilterBitmap(true);
            // With SRC_ATOP the color lands only where the texture already has coverage, so the
            // blush shape and its soft edges stay while the hue changes.
            pt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            pt.setColor(color);

            Canvas cv;
                cv = new Canvas(bm0);
                cv.drawRect(clipRect, pt);
                // Detaches the canvas from the bitmap once drawing is done.
                cv.setBitmap(null);

                cv = new Canvas(bm1);
                cv.drawRect(clipRect, pt);
                cv.setBitmap(null);
        }
        catch(Exception e) {
            AppUtil.handleException(e);
        }
        return 0;
    }

    public void updateRects(boolean force) {
        try {
            // Without force, it exits when both layers already have bounds, so a user's drag is
            // not overwritten.
            if (!force && leftLayer.hasBounds() && rightLayer.hasBounds()) return;

            rightLayer.setRotation(eyeDegree);
            leftLayer.setRotation(eyeDegree);

            RectF sRc = new RectF();
            // Using min and max makes the corner order irrelevant, for example the corners
            // (120,300) and (80,260) give left 80, right 120, top 260 and bottom 300.
            sRc.left = Math.min(facePoints[0], facePoints[2]);
            sRc.right = Math.max(facePoints[0], facePoints[2]);
            sRc.top = Math.min(facePoints[1], facePoints[3]);
            sRc.bottom = Math.max(facePoints[1], facePoints[3]);

            RectF rRc = new RectF();
            rRc.left = Math.min(facePoints[4], facePoints[6]);
            rRc.right = Math.max(facePoints[4], facePoints[6]);
            rRc.top = Math.min(facePoints[5], facePoints[7]);
            rRc.bottom = Math.max(facePoints[5], facePoints[7]);

            // The landmarks are in photo coordinates, and mapping them through the view matrix
            // places the layers in view space.
            Matrix m = view.getViewMatrix();
            m.mapRect(sRc);
            leftLayer.setRect(sRc);

            m.mapRect(rRc);
            rightLayer.setRect(rRc);
        }
        catch(Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void resetBlush() {
        try {
            alpha = 200;

            leftLayer.clear();
            leftLayer.setAlpha(alpha);

            rightLayer.clear();
            rightLayer.setAlpha(alpha);
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    } //resetBlush()

    public void dragBlush(float x, float y) {
        try {
            // The left layer has priority, so only one layer moves per drag.
            if (leftLayer.isTouched()) {
                leftLayer.touchMove(x, y);
            } else if (rightLayer.isTouched()) {
                rightLayer.touchMove(x, y);
            }
        }
        catch(Exception e) {
            AppUtil.handleException(e);
        }
    } //dragBlush()

    public void drawBlush(Canvas destCv) {
        try {
            if ( mode!=0 ) {
                // Both layers are drawn only if the left one has a bitmap, since they are loaded
                // together.
                if (leftLayer.hasBitmap()) {
                    leftLayer.draw(destCv);
                    rightLayer.draw(destCv);
                }

                if(AppMain.isBetaVersion()) {
                    leftLayer.setDebug(Log.debugMode);
                    rightLayer.setDebug(Log.debugMode);
                }
            }
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    } //drawBlush()

    public void handleTouch(MotionEvent ev) {
        if (!touchEnabled) return;

        try {
            // The mask removes the pointer index bits, so ACTION_POINTER_DOWN and
            // ACTION_POINTER_UP match for any finger.
            int action = ev.getAction() & MotionEvent.ACTION_MASK;
            switch(action)
            {
                case MotionEvent.ACTION_POINTER_DOWN:
                    touchPhase = 2;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    endDrag();
                    touchPhase = 0;
                    break;

                case MotionEvent.ACTION_DOWN:
                    pressAt(ev.getX(), ev.getY());
                    touchPhase = 1;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touchPhase == 1) {
                        dragBlush(ev.getX(), ev.getY());
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    endDrag();
                    touchPhase = 0;
                    break;
            } //switch()
        }
        catch(Exception e) {
            AppUtil.handleException(e);
        }

        // Runs even if handling threw, so the view always shows the latest layer state.
        view.refreshView();
    } //handleTouch()

    public void setupLayers() {
        try {
            leftLayer.setDrawFlags(true, true);
            leftLayer.setDragMode(true, true);
            leftLayer.setAlpha(alpha);
            // Both layers start at 0.65 scale.
            leftLayer.setScale(0.65f);

            rightLayer.setDrawFlags(true, true);
            rightLayer.setDragMode(true, true);
            rightLayer .setAlpha( alpha );
            rightLayer.setScale(0.65f);
        }
        catch(Exception e) {
            AppUtil.handleException(e);
        }
    } //setupLayers()

    public boolean hasSelectedBlush() {
        if (!touchEnabled) return false;
        return leftLayer.isTouched() || rightLayer.isTouched();
    } //hasSelectedBlush()

    public void applySelection(MakeupStudio.StyleItem item) {
        try {
            if (mode == 1) {
                selectedIndex = item.index;
                // A negative index means no blush, so both layers are emptied and made inactive.
                if (selectedIndex < 0) {
                    leftLayer.clear();
                    rightLayer.clear();

                    leftLayer.setActive(false);
                    rightLayer.setActive(false);
                } else {
                    leftLayer.setActive(touchEnabled);
                    rightLayer.setActive(touchEnabled);

                    loadBlushImage(item.index, item.path, -1);
                }
            } else {
                // Outside mode 1 the index is taken as a color index.
                savedIndex = item.index;
            }

            // works for both
            applyBlushColor(PaletteColors.LIGHT_PALETTE[savedIndex]);
        }
        catch(Exception e) {
            AppUtil.handleException(e);
        }

        view.refreshView();
    } //applySelection()

    //주의! 결과 이미지에 변화가 있는 경우 base layer에도 그려주어야 한다.
    public void commitBlush(boolean hasChanged) {
        try {
            // Layers are drawn into photoBitmap before nativeSetPhoto, so the native side gets the
            // blended image, and before the layers are released.
            if (hasChanged) {
                refreshBitmap();
                NativeHelper.nativeSetPhoto(view.photoBitmap, 2);
            }

            // Release and the reset of touchEnabled and mode happen whether or not anything
            // changed; with mode 0, drawBlush stops drawing.
            leftLayer.release();
            rightLayer.release();

            touchEnabled = false;
            mode = 0;
        }
        catch(Exception e) {
            AppUtil.handleException(e);
        }
    } //commitBlush()

    public void updateFace(int faceIndex, int faceCount, float[] facialPoints, boolean init) {
        try {
            // FaceUtil picks from the raw landmarks the points that updateRects later reads in
            // pairs.
            facePoints = FaceUtil.getFacePtsExSel(faceIndex, facialPoints, null, new int[]{
                    6, 12, 33,
                    6, 79, 3,
                    6, 85, 19,
                    6, 28, 87,
            });

            eyeDegree = FaceUtil.getEyeDegree(faceIndex, facialPoints);
        }
        catch(Exception e) {
            AppUtil.handleException(e);
        }
    } //updateFace()

    public boolean setActive(boolean active) {
        try {
            // Activation is refused when no blush is selected, and the effective state is what
            // gets returned.
            if (active && selectedIndex<0) {
                active = false;
            }

            leftLayer.setActive(active);
            rightLayer.setActive(active);

            if (mode != 20) {
                int msgID = active ? StringRes.HINT_ON : StringRes.HINT_OFF;
                String msg = view.getResString(msgID);
                view.showEditorMessage(msg, null);
            }
        }
        catch(Exception e) {
            AppUtil.handleException(e);
        }
        // Set after the try block, so touch follows the requested state even if showing the
        // message failed.
        touchEnabled = active;
        view.invalidate();
        return active;
    } //setActive()

    public void setOpacity(int level0, int level1, int percentage) {
        // For example, 80 percent gives 0.8 × 255 = 204.
        final int newAlpha = (int) ((percentage/100.0) * 255);

        try {
            alpha = newAlpha;
            leftLayer.setAlpha(alpha);
            rightLayer.setAlpha(alpha);
        }
        catch(Exception e) {
            AppUtil.handleException(e);
        }
        view.refreshView();
    } //setOpacity()

    public void showHint(int id0, int id1, int id2) {
        // The hint is shown only while nothing is selected.
        if (selectedIndex < 0) {
            String msg = view.getResString(StringRes.HINT_ON);
            view.showTip(msg);
        }

        view.refreshView();
    } //showHint()

    public void clearLayers() {
        try {
            mode = 0;

            leftLayer.reset();
            rightLayer.reset();
        }
        catch(Exception e) {
            AppUtil.handleException(e);
        }
    } //clearLayers()

    public MakeupStudio.ToolParams getSnapshot(int index) {
        MakeupStudio.ToolParams params = new MakeupStudio.ToolParams();

        // Taking a snapshot also switches the controller into that mode, which enables drawing for
        // any nonzero index.
        mode = index;

        try {
            // Converts alpha back to a percentage, for example 200 gives 200 / 255 × 100 = 78.4,
            // which is truncated to 78.
            params.leftValue = (int) ((leftLayer.getAlpha() / 255.0f) * 100);
            params.hasSelection = true;
            // In mode 1 the two indices are reported as they are; in any other mode they are
            // swapped, matching how applySelection stores them.
            if (mode == 1) {
                params.selectedIndex = selectedIndex;
                params.level = savedIndex;
            } else {
                params.selectedIndex = savedIndex;
                params.level = selectedIndex;
            }
        }
        catch(Exception e) {
            AppUtil.handleException(e);
        }

        return params;
    } //getSnapshot()

    public void transformLayers(Matrix outBf, Matrix outAf) {
        // While inactive, view pan and zoom changes are not passed on to the layers.
        if (mode == 0) return;
        try {
            leftLayer.onMatrixChanged(outBf, outAf);
            rightLayer.onMatrixChanged(outBf, outAf);
        }
        catch(Exception e) {
            AppUtil.handleException(e);
        }
    } //transformLayers()

    //주의! 결과 이미지에 변화가 있는 경우 base layer에도 그려주어야 한다.
    private void refreshBitmap() {
        try {
            if (!rightLayer.isEmpty()) {
                // The inverse of the view matrix maps the layers from screen space back to photo
                // pixels, so the blush lands where it was seen.
                Matrix imt = new Matrix();
                view.getViewMatrix().invert(imt);

                Canvas destCv = new Canvas(view.photoBitmap);

                leftLayer.drawTo(destCv, imt);
                rightLayer.drawTo(destCv, imt);

                destCv.setBitmap(null);
            }
        }
        catch(Exception e) {
            AppUtil.handleException(e);
        }
    } //refreshBitmap()

    public void loadBlushImage(int index, String fpath, int percentage) {
        try {
            // Rectangles are computed only if missing, so a new texture keeps the positions the
            // user dragged to.
            updateRects(false);

            Bitmap src = ResMgr.getBitmapPath(fpath, 1);
            leftLayer.setBitmap(src, false);

            Bitmap resultBitmap = BitmapHelper.getFlipBitmap(src, 1);
            rightLayer.setBitmap(resultBitmap, false);

            selectedIndex = index;
            // A percentage of zero or less, such as the -1 from applySelection, keeps the current
            // alpha.
            if(percentage>0) {
                alpha = (int)((percentage/100f) * 255);
                leftLayer.setAlpha(alpha);
                rightLayer.setAlpha(alpha);
            }
        }
        catch(Exception e) {
            AppUtil.handleException(e);
        }
    } //loadBlushImage()

    public void pressAt(float x, float y) {
        try {
            // The right layer is hit-tested only if the left one did not capture the touch, so a
            // point where they overlap goes to the left layer.
            leftLayer.touchDown(x, y);
            if (!leftLayer.isTouched()) {
                rightLayer.touchDown(x, y);
            }
        }
        catch(Exception e) {
            AppUtil.handleException(e);
        }
    } //pressAt()

    public void deactivate() {
        try {
            clearLayers();
            // Set after clearLayers, which would otherwise reset it to 0.
            mode = 20;
        }
        catch(Exception e) {
            AppUtil.handleException(e);
        }
    } //deactivate()

    public void prepareBlush() {
        // Touch stays off until setActive enables it, and the forced update refits both layers to
        // the current face.
        touchEnabled = false;
        updateRects(true);
    } //prepareBlush()

    public void endDrag() {
        try {
            // Both layers are released, because either one may hold the drag.
            leftLayer.touchUp();
            rightLayer.touchUp();
        }
        catch(Exception e) {
            AppUtil.handleException(e);
        }
    } //endDrag()

} //class BlushController
