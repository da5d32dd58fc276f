/*
 * Places, tunes and bakes six kinds of eye-makeup overlay on the photo in a MakeupView. Each kind
 * has a primary ArtLayer for one eye and a paired layer for the other. setFacePoints stores eight
 * face points in view coordinates. applyEyeItem or loadTexture then load a bitmap into the
 * selected layer and its pair and size both boxes from those points. In tuning mode, touches drag
 * one point: moveDrag re-lays the boxes from the offset point, and endDrag commits the offset.
 * finish either draws every layer into the photo bitmap or restores the points from the snapshot
 * that resetState took.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.MathUtil;
import com.prinotra.android.libapi.ResMgr;

public class EyeTuneController {
    // Eye item types
    private static final int ID_NO_EFFECT = 0;
    /**
     * Values 1 to 6 double as ArtLayer type ids: the layers below are built with these ids,
     * and moveDrag compares layer.type with ID_EYEBALL.
     */
    private static final int ID_EYELINE = 1;
    private static final int ID_EYELASH = 2;
    private static final int ID_EYELID = 3;
    private static final int ID_EYESHADOW = 4;
    private static final int ID_EYEBALL = 5;
    private static final int ID_EYEGLITTER = 6;
    /**
     * Selects every layer at once: getLayer returns null for it, while moveDrag re-lays all loaded
     * layers and setTuning skips its per-layer checks.
     */
    private static final int ID_ALL = 20;

    private MakeupView view = null;
    /**
     * Only ids 1 to 6 map to a layer; ID_NO_EFFECT disables draw() and layer matrix updates, and
     * ID_ALL drives whole-set dragging.
     */
    private int selectedType = ID_NO_EFFECT;
    /**
     * Sixteen floats after setFacePoints: x,y of four points for the left eye (indices 0 to 7),
     * then four for the right eye (8 to 15), always kept in current view coordinates.
     */
    private float[] basePoints = new float[]{0, 0};
    /**
     * Scratch copy of basePoints with the live drag offset added, then mapped to photo space by
     * each layout call; debug drawing also reads it.
     */
    private float[] workPoints = new float[]{0, 0};
    private float eyeDegree = 0;
    private boolean tuning = false;
    /**
     * Touch and draw radius of each handle in view pixels: baseRadius scaled by the view matrix,
     * then clamped to the PaletteColors margins.
     */
    private float handleRadius = 0f;
    private Paint ringPaint;
    private Paint dotPaint;
    private float baseRadius = 0f;
    /**
     * Snapshot of basePoints in photo coordinates, taken by resetState; finish maps it through the
     * view matrix to restore the points.
     */
    public float[] mappedPoints = null;

    // Define eye makeup layers
    private ArtLayer shadowLayer = new ArtLayer(ID_EYESHADOW);
    /**
     * Each *Pair layer is the other eye's layer; it is never returned by getLayer and is reached
     * only through getPair().
     */
    private ArtLayer shadowLayerPair = new ArtLayer(ID_EYESHADOW);
    private ArtLayer ballLayer = new ArtLayer(ID_EYEBALL);
    private ArtLayer ballLayerPair = new ArtLayer(ID_EYEBALL);
    private ArtLayer glitterLayer = new ArtLayer(ID_EYEGLITTER);
    private ArtLayer glitterLayerPair = new ArtLayer(ID_EYEGLITTER);
    private ArtLayer lashLayer = new ArtLayer(ID_EYELASH);
    private ArtLayer lashLayerPair = new ArtLayer(ID_EYELASH);
    private ArtLayer lineLayer = new ArtLayer(ID_EYELINE);
    private ArtLayer lineLayerPair = new ArtLayer(ID_EYELINE);
    private ArtLayer lidLayer = new ArtLayer(ID_EYELID);
    private ArtLayer lidLayerPair = new ArtLayer(ID_EYELID);

    /**
     * Primary layers in draw order; filled by init, and every loop visits each entry's pair right
     * after it, so later entries paint over earlier ones.
     */
    private ArtLayer[] layers = null;

    /**
     * init must run here, since the layer loops and getPair() calls depend on layers and the
     * pairing it sets.
     */
    public EyeTuneController(MakeupView view) {
        this.view = view;
        init();
    }

    // Low-level routines------------------------------------------------------

    /**
     * 눈 layer bounding box를 얻기 위해 layout배치한다. 눈썹제외
     */
    private void layoutEyeSideBox(Bitmap bmp, ArtLayer left, ArtLayer right) {
        // Boxes are computed in photo space from the points and mapped back to view space.
        // Example: a 600x300 bitmap gives ew=100 and eh=50, so the targets are 280 and 90. With
        // vDistance=140, hDistance=45 and a head distance of 15, lHeadPer=1/3 and yScale=0.5. That
        // gives hBox=150, hBoxHead=50 and wBox=300, so the box spans center x±150 and from 50
        // above center y to 100 below it.
        try {
            float bW = bmp.getWidth();
            float bH = bmp.getHeight();

            float ew = bW / 6; // eye-width
            float eh = bH / 6; // eye-height

            float[] pts = workPoints;
            // Copying from basePoints each time keeps the drag offset from accumulating;
            // basePoints itself changes only in endDrag.
            System.arraycopy(basePoints, 0, pts, 0, basePoints.length);
            if (tuning && activePoint >= 0) {
                pts[activePoint * 2] += dragDx;
                pts[activePoint * 2 + 1] += dragDy;
            }

            // basePoints are in view space, so the inverse of the view matrix brings them to photo
            // pixels; the bitmap-size targets below are measured there.
            Matrix inverseView = new Matrix();
            view.getViewMatrix().invert(inverseView);
            inverseView.mapPoints(pts);

            //------
            // Left eye-side
            //------
            RectF rcBox = new RectF();
            float viewDegree = MathUtil.calcDegree(pts[0], pts[1], pts[4], pts[5]);
            float l00 = pts[0];
            float l01 = pts[1];
            float l02 = pts[4];
            float l03 = pts[5];
            float lCenterX = (l00 + l02) / 2;
            float lCenterY = (l01 + l03) / 2;
            float vDistance = MathUtil.distance(l00, l01, l02, l03);
            // vDistance is the span between points 0 and 2; the box width scales the bitmap width
            // by how far that span is from 2.8 eye-widths.
            float vDistanceDst = ew * 2.8f;
            float hDistance = MathUtil.distance(pts[2], pts[3], pts[6], pts[7]);
            float hDistanceDst = eh * 1.8f;
            float lHeadYDist = MathUtil.distance(pts[2], pts[3], lCenterX, lCenterY);//eshadow head only
            // lHeadPer is the fraction of the box height above the center point, since top is the
            // center minus hBoxHead and hBoxHead equals hBox times lHeadPer.
            float lHeadPer = lHeadYDist / hDistance;
            float yScale = hDistance / hDistanceDst;
            float hBox = bH * yScale;
            float hBoxHead = hBox * lHeadPer;
            float wBox = bW * (vDistance / vDistanceDst);
            rcBox.left = lCenterX - wBox / 2;
            rcBox.right = lCenterX + wBox / 2;
            rcBox.top = lCenterY - hBoxHead;
            rcBox.bottom = lCenterY + (hBox - hBoxHead);
            // mapRect returns the view-space bounds of the mapped rectangle, which the layer then
            // rotates on its own.
            view.getViewMatrix().mapRect(rcBox);

            left.setRect(rcBox);
            left.setHeadRatio(true, lHeadPer);
            // The values 0.5 and lHeadPer locate the center point inside the box: it lies midway
            // across and lHeadPer of the height down.
            left.setRotation(viewDegree, 0.5f, lHeadPer);

            //------
            // Right eye-side
            //------
            rcBox = new RectF();
            viewDegree = MathUtil.calcDegree(pts[8], pts[9], pts[12], pts[13]);
            float r00 = pts[8];
            float r01 = pts[9];
            float r02 = pts[12];
            float r03 = pts[13];
            float rCenterX = (r00 + r02) / 2;
            float rCenterY = (r01 + r03) / 2;
            vDistance = MathUtil.distance(r00, r01, r02, r03);
            vDistanceDst = ew * 2.8f;
            hDistance = MathUtil.distance(pts[10], pts[11], pts[14], pts[15]);
            hDistanceDst = eh * 1.8f;
            float rHeadYDist = MathUtil.distance(pts[10], pts[11], rCenterX, rCenterY);//eshadow head only
            float rHeadPer = rHeadYDist / hDistance;
            yScale = hDistance / hDistanceDst;
            hBox = bH * yScale;
            hBoxHead = rHeadPer * hBox;
            wBox = bW * (vDistance / vDistanceDst);
            rcBox.left = rCenterX - wBox / 2;
            rcBox.right = rCenterX + wBox / 2;
            rcBox.top = rCenterY - hBoxHead;
            rcBox.bottom = rCenterY + (hBox - hBoxHead);
            view.getViewMatrix().mapRect(rcBox);

            right.setRect(rcBox);
            right.setHeadRatio(true, rHeadPer);
            right.setRotation(viewDegree, 0.5f, rHeadPer);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * The eyeball box is centered between points 1 and 3 of each eye. Example: a 200x400 bitmap
     * gives eh≈66.67, so the target is ≈266.67. With hDistance=40, yScale=0.15 and hBox=60. If
     * points 0 and 2 are 100 apart, Sratio=2.5, and scleraWidth=60·200/400·(2.5·0.4)=30. The
     * result is a 30x60 box.
     */
    private void layoutEyeBallBox(Bitmap bmp, ArtLayer left, ArtLayer right) {
        try {
            float bW = bmp.getWidth();
            float bH = bmp.getHeight();

            float eh = bH / 6; // eye-height

            float[] pts = workPoints;
            System.arraycopy(basePoints, 0, pts, 0, basePoints.length);
            if (tuning && activePoint >= 0) {
                pts[activePoint * 2] += dragDx;
                pts[activePoint * 2 + 1] += dragDy;
            }

            Matrix inverseView = new Matrix();
            view.getViewMatrix().invert(inverseView);
            inverseView.mapPoints(pts);
            //------
            // Left eye-side
            //------
            RectF rcBox = new RectF();
            float viewDegree = MathUtil.calcDegree(pts[0], pts[1], pts[4], pts[5]); //from head to tail, rotating degree
            float l00 = pts[2]; //head x
            float l01 = pts[3]; //head y
            float l02 = pts[6]; //tail x
            float l03 = pts[7]; //tail y

            float lCenterX = (l00 + l02) / 2;
            float lCenterY = (l01 + l03) / 2;
            float hDistance = MathUtil.distance(l00, l01, l02, l03);
            float hDistanceDst = eh * 4f;

            float yScale = hDistance / hDistanceDst;
            float hBox = bH * yScale;

            float Sratio = MathUtil.distance(pts[0], pts[1], pts[4], pts[5]) / hDistance; //sclera ratio
            // The width keeps the bitmap's aspect ratio at height hBox, then scales it by 0.4 of
            // the ratio of the point-0-to-2 span to the point-1-to-3 span.
            float scleraWidth = hBox * bW / bH * (Sratio * 0.4f);
            rcBox.left = lCenterX - scleraWidth / 2;
            rcBox.right = lCenterX + scleraWidth / 2;
            rcBox.top = lCenterY - hBox / 2;
            rcBox.bottom = lCenterY + hBox / 2;
            view.getViewMatrix().mapRect(rcBox);

            left.setRect(rcBox);
            // Unlike the side box, only an angle is passed, with no pivot fractions.
            left.setRotation(viewDegree);

            //------
            // Right eye-side
            //------
            rcBox = new RectF();
            viewDegree = MathUtil.calcDegree(pts[8], pts[9], pts[12], pts[13]);//from head to tail, rotating degree
            float r00 = pts[10];//head x
            float r01 = pts[11];//head y
            float r02 = pts[14];//tail x
            float r03 = pts[15];//tail y
            float rCenterX = (r00 + r02) / 2;
            float rCenterY = (r01 + r03) / 2;
            hDistance = MathUtil.distance(r00, r01, r02, r03);
            hDistanceDst = eh * 4f;
            yScale = hDistance / hDistanceDst;
            hBox = bH * yScale;
            Sratio = MathUtil.distance(pts[8], pts[9], pts[12], pts[13]) / hDistance;
            scleraWidth = hBox * bW / bH * (Sratio * 0.4f);
            rcBox.left = rCenterX - scleraWidth / 2;
            rcBox.right = rCenterX + scleraWidth / 2;
            rcBox.top = rCenterY - hBox / 2;
            rcBox.bottom = rCenterY + hBox / 2;
            view.getViewMatrix().mapRect(rcBox);

            right.setRect(rcBox);
            right.setRotation(viewDegree);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Bakes the layers into the photo pixels: the inverse view matrix maps each layer's view-space
     * placement onto the bitmap, following the draw order of layers.
     */
    private void renderToBitmap() {
        try {
            Matrix m = new Matrix();
            view.getViewMatrix().invert(m);
            Canvas canvas = new Canvas(view.photoBitmap);
            for (ArtLayer layer : layers) {
                if (!layer.isEmpty()) layer.drawTo(canvas, m);
                ArtLayer layerPair = layer.getPair();
                if (!layerPair.isEmpty()) layerPair.drawTo(canvas, m);
            }
            // Detaches the canvas from photoBitmap once drawing ends.
            canvas.setBitmap(null);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Returns the layer for the given eye item type.
     */
    private ArtLayer getLayer(int type) {
        // Only the six item ids match; ID_NO_EFFECT, ID_ALL and any other value give null, and
        // every caller checks for that.
        try {
            if (type == ID_EYEBALL) return ballLayer;
            else if (type == ID_EYESHADOW) return shadowLayer;
            else if (type == ID_EYEGLITTER) return glitterLayer;
            else if (type == ID_EYELASH) return lashLayer;
            else if (type == ID_EYELINE) return lineLayer;
            else if (type == ID_EYELID) return lidLayer;
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        return null;
    }

    // Editing Item Switching routines----------------------------------------------------
    public void enterAllMode() {
        try {
            // resetState sets selectedType to ID_NO_EFFECT, so ID_ALL must be assigned after it.
            resetState();
            selectedType = ID_ALL;
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void endDrag() {
        try {
            // The drag offset only reaches basePoints here; the loop hits just the index equal to
            // activePoint. Zeroing the offset afterwards stops later layouts and drawPoints from
            // adding it a second time.
            if (activePoint >= 0) {
                float[] pts = basePoints;
                int n = pts.length / 2;
                for (int i = 0; i < n; i++) {
                    if (activePoint == i) {
                        pts[i * 2] += dragDx;
                        pts[i * 2 + 1] += dragDy;
                        break;
                    }
                }
                activePoint = -1;
                dragDy = dragDx = 0f;
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * @param texPath The name, excluding the extension.
     */
    public int applyEyeItem(int type, String texPath, int nIncolor, int nDensity) {
        // Returns -1 when the type has no layer or the image is missing, 1 once loaded, and 0 if
        // an exception was handled.
        Log.d("EyesTune", "# applyYouLookEyeItem texName = " + texPath);
        try {
            ArtLayer artLayer = getLayer(type);
            if (artLayer == null) return -1;
            ArtLayer pairLayer = artLayer.getPair();

            Bitmap bmMaterial = null;
            // Loads "<folder>/<texPath>.png"; getLayer has already rejected every type for which
            // getEyeFolder would return null.
            String imagePath = String.format("%s/%s.png", getEyeFolder(type), texPath);
            bmMaterial = ResMgr.getBitmapPath(imagePath, 1);
            if (bmMaterial == null) {
                Log.d("EyesTune", " Not found image texPath = " + imagePath);
                return -1;
            }
            Bitmap bmMaterialInverse = null;

            // The eyeball pair gets an unchanged copy; every other type gives its pair the output
            // of BitmapHelper.getFlipBitmap.
            if (type == ID_EYEBALL) {
                bmMaterialInverse = bmMaterial.copy(bmMaterial.getConfig(), true);// identical copy for the paired eye
            } else {
                bmMaterialInverse = BitmapHelper.getFlipBitmap(bmMaterial, 1);
            }

            // The boxes are always laid out again from the current points, unlike loadTexture,
            // which keeps existing bounds.
            if (type == ID_EYEBALL) {
                layoutEyeBallBox(bmMaterial, artLayer, pairLayer);
            } else {
                layoutEyeSideBox(bmMaterial, artLayer, pairLayer);
            }

            // setItem is not called here, so the layer's itemIndex, which setTuning checks, stays
            // as it was.
            artLayer.setBitmap(bmMaterial, false);
            pairLayer.setBitmap(bmMaterialInverse, false);
            artLayer.setStrength(nDensity);
            pairLayer.setStrength(nDensity);

            return 1;
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        return 0;
    }

    /**
     * Returns every layer and its pair to the state init set: cleared, opacity 150 and touchUp()
     * called.
     */
    public void resetLayers() {
        try {
            for (ArtLayer artLayer : layers) {
                artLayer.clear();
                artLayer.setOpacity(150);
                artLayer.touchUp();
                ArtLayer artPair = artLayer.getPair();
                artPair.clear();
                artPair.setOpacity(150);
                artPair.touchUp();
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    // Editing Accessory routines----------------------------------------------------
    public void moveDrag(float x, float y) {
        try {
            // The offset is measured from the touch-down position, not from the previous move, so
            // each call rebuilds the boxes from basePoints plus the total drag.
            if (selectedType == ID_ALL) {
                if (activePoint >= 0) {
                    dragDx = x - touchDownPoint.x;
                    dragDy = y - touchDownPoint.y;
                    for (ArtLayer layer : layers) {
                        ArtLayer pairLayer = layer.getPair();
                        // Layers whose two bitmaps are not both loaded are skipped, so untouched
                        // items are not laid out.
                        if (layer.hasBitmap() && pairLayer.hasBitmap()) {
                            if (layer.type == ID_EYEBALL) layoutEyeBallBox(layer.bitmap, layer, pairLayer);
                            else layoutEyeSideBox(layer.bitmap, layer, pairLayer);
                        }
                    }
                }
            } else {
                ArtLayer layer = getLayer(selectedType);
                if (layer == null) return;
                ArtLayer pairLayer = layer.getPair();
                // Without a handle hit in onTouchDown there is nothing to drag, so no offset is
                // recorded.
                if (activePoint < 0) return;

                dragDx = x - touchDownPoint.x;
                dragDy = y - touchDownPoint.y;
                if (layer.hasBitmap()) {
                    if (selectedType == ID_EYEBALL) layoutEyeBallBox(layer.bitmap, layer, pairLayer);
                    else layoutEyeSideBox(layer.bitmap, layer, pairLayer);
                }
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void draw(Canvas canvas) {
        try {
            // Nothing draws while no item type is selected, even if layers still hold bitmaps.
            if (selectedType != ID_NO_EFFECT) {
                // Debug overlays appear only in beta builds, and point markers only when
                // Log.debugMode is also set.
                if (AppMain.isBetaVersion()) {
                    if (Log.debugMode) AppHelper.drawDPtsOnView(canvas, view.getViewMatrix(), workPoints, 0xFF00FFFF);

                    ArtLayer selLayer = getLayer(selectedType);
                    if (selLayer != null) {
                        selLayer.setDebug(Log.debugMode);
                        ArtLayer pairLayer = selLayer.getPair();
                        pairLayer.setDebug(Log.debugMode);
                    }
                }

                for (ArtLayer artLayer : layers) {
                    if (!artLayer.isEmpty()) artLayer.draw(canvas);
                    ArtLayer artPair = artLayer.getPair();
                    if (!artPair.isEmpty()) artPair.draw(canvas);
                }

                // Handles draw from basePoints; drawPoints adds the live offset to the active one.
                if (tuning) drawPoints(canvas, basePoints);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Each point draws as a 2px dot inside a ring of handleRadius, so the ring shows the area
     * onTouchDown accepts as a hit.
     */
    public void drawPoints(Canvas canvas, float[] pts) {
        try {
            int n = pts.length / 2;
            dotPaint.setColor(0xFF00FF00);
            for (int i = 0; i < n; i++) {
                float cx = 0;
                float cy = 0;
                if (activePoint == i) {
                    cx = pts[i * 2] + dragDx;
                    cy = pts[i * 2 + 1] + dragDy;
                } else {
                    cx = pts[i * 2];
                    cy = pts[i * 2 + 1];
                }
                ringPaint.setColor(0xffffffff);

                canvas.drawCircle(cx, cy, 2, dotPaint);

                canvas.drawCircle(cx, cy, handleRadius, ringPaint);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    // Virtual Event Haldling routines>----------------------------------------------------
    public String getEyeFolder(int eyeTabID) {
        // Maps an item type to its texture folder; it returns null for ID_NO_EFFECT, ID_ALL or any
        // other id.
        if (eyeTabID == ID_EYEBALL) {
            return "eyes_eball";
        } else if (eyeTabID == ID_EYESHADOW) {
            return "eyes_eshad";
        } else if (eyeTabID == ID_EYEGLITTER) {
            return "eyes_eglit";
        } else if (eyeTabID == ID_EYELASH) {
            return "eyes_elash";
        } else if (eyeTabID == ID_EYELINE) {
            return "eyes_eline";
        } else if (eyeTabID == ID_EYELID) {
            return "eyes_edlid";
        }
        return null;
    }

    public String getHintText() {
        // The general eyes hint is kept for ID_NO_EFFECT, ID_ALL and any unmatched id.
        String hintText = view.getResString(BrowStrings.eyesHint);
        if (selectedType == ID_EYEBALL) {
            hintText = view.getResString(BrowStrings.eyeballHint);
        } else if (selectedType == ID_EYESHADOW) {
            hintText = view.getResString(BrowStrings.eyeshadowHint);
        } else if (selectedType == ID_EYEGLITTER) {
            hintText = view.getResString(BrowStrings.eyeglitterHint);
        } else if (selectedType == ID_EYELASH) {
            hintText = view.getResString(BrowStrings.eyelashHint);
        } else if (selectedType == ID_EYELINE) {
            hintText = view.getResString(BrowStrings.eyelineHint);
        } else if (selectedType == ID_EYELID) {
            hintText = view.getResString(BrowStrings.eyelidHint);
        }
        return hintText;
    }

    public void onTouchEvent(MotionEvent ev) {
        // Touches are ignored entirely until setTuning enables tuning, and then no refresh happens
        // either.
        if (!tuning) return;
        try {
            final int action = ev.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    onTouchDown(ev.getX(), ev.getY());
                    // pointerCount gates ACTION_MOVE: a second finger sets it to 2 and stops
                    // dragging.
                    pointerCount = 1;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    pointerCount = 2;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (pointerCount == 1) {
                        moveDrag(ev.getX(), ev.getY());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    endDrag();
                    pointerCount = 0;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting any finger ends the drag and sets pointerCount to 0, so further
                    // moves are ignored until the next ACTION_DOWN.
                    endDrag();
                    pointerCount = 0;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        // Runs after every tuning event, including one whose handling threw.
        view.refreshView();
    }

    // ------------
    // Drag stuff
    // ------------
    private int pointerCount = 0;
    private PointF touchDownPoint = new PointF();
    /**
     * Index of the dragged point pair in basePoints; -1 means no handle is held.
     */
    private int activePoint = -1;
    /**
     * Total drag offset in view pixels since touch-down, not yet added to basePoints.
     */
    private float dragDx, dragDy;

    /**
     * Sets up pairing, flags, opacity and paints, but does not reset the points or the drag state.
     */
    public void init() {
        try {
            selectedType = ID_NO_EFFECT;

            // Pair each layer with its mirrored partner
            ballLayer.setPair(ballLayerPair);
            shadowLayer.setPair(shadowLayerPair);
            glitterLayer.setPair(glitterLayerPair);
            lashLayer.setPair(lashLayerPair);
            lineLayer.setPair(lineLayerPair);
            lidLayer.setPair(lidLayerPair);

            // Add all parent layers later
            layers = new ArtLayer[]{
                    ballLayer, shadowLayer, glitterLayer,
                    lashLayer, lineLayer, lidLayer
            };
            // Primary and pair get the same flags and opacity, so both eyes start out alike.
            for (ArtLayer artLayer : layers) {
                artLayer.setEditFlags(false, true, false, false);
                artLayer.setDrawFlags(true, false);
                artLayer.setOpacity(150);
                artLayer.setActive(false);
                ArtLayer artPair = artLayer.getPair();
                artPair.setEditFlags(false, true, false, false);
                artPair.setDrawFlags(true, false);
                artPair.setOpacity(150);
                artPair.setActive(false);
            }

            ringPaint = new Paint();
            ringPaint.setAntiAlias(true);
            ringPaint.setColor(Color.WHITE);
            ringPaint.setStrokeWidth(AppUtil.dp2Px(1.2f));
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeJoin(Paint.Join.ROUND);
            ringPaint.setStrokeCap(Paint.Cap.ROUND);

            dotPaint = new Paint();
            dotPaint.setAntiAlias(true);
            dotPaint.setColor(Color.WHITE);
            dotPaint.setStyle(Paint.Style.FILL);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public boolean isDragging() {
        try {
            // True only while tuning with a handle grabbed in onTouchDown and not yet released.
            if (!tuning) return false;
            return activePoint >= 0;
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        return false;
    }

    /**
     * index 0 clears both eyes of the selected type and hides editor row 1. Any other id loads
     * m.path as a full path, with amount 0 so the current strength stays.
     */
    public void onStudioEvent(MakeupStudio.StyleItem m) {
        try {
            if (m.index == 0) {
                ArtLayer layer = getLayer(selectedType);
                // If no layer is selected, this return skips the refreshView call at the end.
                if (layer == null) return;
                ArtLayer artPair = layer.getPair();
                layer.clear();
                artPair.clear();
                view.getEditor().setRowVisible(1, false);
            } else {
                view.getEditor().setRowVisible(1, true);

                // Load texture
                loadTexture(m.index, m.path, 0);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        view.refreshView();
    }

    /**
     * Needs mappedPoints from resetState, such as through enterAllMode, before it runs.
     */
    public void finish(boolean ok) {
        try {
            if (ok) {
                // On confirm, every loaded layer is drawn into photoBitmap before the bitmap goes
                // to NativeHelper.
                renderToBitmap();
                NativeHelper.nativeSetPhoto(view.photoBitmap, 2);

                // After an eyeball confirm, and after any cancel, the points go back to the
                // resetState snapshot and handle drags are dropped; other confirmed types keep the
                // dragged points.
                if (selectedType == ID_EYEBALL) {
                    Matrix matrix = view.getViewMatrix();
                    // mapPoints overwrites mappedPoints in place, leaving it in view coordinates.
                    matrix.mapPoints(mappedPoints);
                    System.arraycopy(mappedPoints, 0, basePoints, 0, basePoints.length);
                }
            } else {
                Matrix matrix = view.getViewMatrix();
                matrix.mapPoints(mappedPoints);
                System.arraycopy(mappedPoints, 0, basePoints, 0, basePoints.length);
            }

            tuning = false;
            selectedType = ID_NO_EFFECT;
            resetLayers();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void setFacePoints(int faceIndex, int faceCount, float[] pFacePts, boolean init) {
        try {
            // Picks eight landmarks, giving the sixteen floats the layout methods index, still in
            // photo coordinates.
            basePoints = FaceUtil.getFacePtsExSel(faceIndex, pFacePts, new int[]{35, 40, 39, 33, 89, 94, 93, 87}, null);
            workPoints = new float[basePoints.length];

            eyeDegree = FaceUtil.getEyeDegree(faceIndex, pFacePts);
            baseRadius = FaceUtil.getTunePtsR(faceIndex, pFacePts);

            Matrix m = view.getViewMatrix();
            // The points are moved into view space here; later matrix changes are tracked by
            // onMatrixChanged.
            m.mapPoints(basePoints);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Sets the tuning mode. In tuning mode the handles are visible and draggable.
     *
     * @param tuning If true the tuning mode is activated; otherwise, it is deactivated.
     */
    public boolean setTuning(boolean tuning) {
        try {
            // In ID_ALL mode no layer is checked, so the requested value is stored unchanged.
            if (selectedType != ID_ALL) {
                ArtLayer layer = getLayer(selectedType);
                // An unknown selected type returns false before this.tuning is assigned, so the
                // mode stays as it was.
                if (layer == null) return false;
                ArtLayer artPair = layer.getPair();

                if (tuning) {
                    // Tuning cannot start until the layer has an item index above 0, which
                    // loadTexture sets through setItem. The parameter is forced to false, and that
                    // value is what gets stored.
                    if (layer.itemIndex <= 0) {
                        String msg = view.getResString(BrowStrings.noItemTip);
                        view.showTip(msg);
                        tuning = false;
                    }
                }

                String msg = tuning ? view.getResString(BrowStrings.tuningHint) : getHintText();
                view.showEditorMessage(msg, null);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        this.tuning = tuning;
        return tuning;
    }

    /**
     * Sets the same strength on both eyes of the given type, whatever is selected.
     */
    public void setStrength(int type, int level) {
        try {
            ArtLayer layer = getLayer(type);
            if (layer == null) return;
            ArtLayer artPair = layer.getPair();
            layer.setStrength(level);
            artPair.setStrength(level);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        view.refreshView();
    }

    /**
     * Only nBlurlevel is applied, to both eyes of the selected type; the other two arguments are
     * not read.
     */
    public void setCurrentStrength(int nIncolor, int nDensity, int nBlurlevel) {
        try {
            ArtLayer layer = getLayer(selectedType);
            if (layer != null) {
                ArtLayer artPair = layer.getPair();
                layer.setStrength(nBlurlevel);
                artPair.setStrength(nBlurlevel);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void onUnused(int effectID, int subCategory, int position) {
    }

    public void resetState() {
        try {
            this.tuning = false;
            this.selectedType = ID_NO_EFFECT;
            Matrix viewMatrix = view.getViewMatrix();
            // Recomputes the handle radius for the current zoom before any handles are drawn.
            handleRadius = viewMatrix.mapRadius(baseRadius);
            handleRadius = MathUtil.clamp(handleRadius, PaletteColors.SMALL_MARGIN, PaletteColors.LARGE_MARGIN);
            resetLayers();

            // The snapshot buffer is reallocated only when the point count changes; otherwise it
            // is reused.
            if (mappedPoints == null || mappedPoints.length != basePoints.length)
                mappedPoints = new float[basePoints.length];
            System.arraycopy(basePoints, 0, mappedPoints, 0, basePoints.length);
            Matrix inverse = new Matrix();
            viewMatrix.invert(inverse);
            // The snapshot is stored in photo space, so finish can place it correctly under
            // whatever view matrix is current then.
            inverse.mapPoints(mappedPoints);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public MakeupStudio.ToolParams selectType(int type) {
        MakeupStudio.ToolParams retItem = new MakeupStudio.ToolParams();
        try {
            // The type is stored even if getLayer rejects it, such as ID_ALL; in that case the
            // default ToolParams returns without a refresh.
            this.selectedType = type;
            ArtLayer layer = getLayer(type);
            if (layer == null) return retItem;

            retItem.leftValue = layer.getStrength();
            retItem.selectedIndex = layer.itemIndex;

            String hintText = getHintText();
            view.showEditorMessage(hintText, null);

            // Calls touchUp() on every layer and its pair when switching items.
            for (ArtLayer artLayer : layers) {
                artLayer.touchUp();
                ArtLayer partner = artLayer.getPair();
                partner.touchUp();
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        view.refreshView();
        return retItem;
    }

    public void onMatrixChanged(Matrix oldMatrix, Matrix newMatrix) {
        try {
            Matrix invert = new Matrix();
            oldMatrix.invert(invert);
            // Undoing the old matrix and applying the new one keeps basePoints in view space;
            // workPoints need no update because each layout rebuilds them.
            invert.mapPoints(basePoints);
            newMatrix.mapPoints(basePoints);
            handleRadius = newMatrix.mapRadius(baseRadius);
            handleRadius = MathUtil.clamp(handleRadius, PaletteColors.SMALL_MARGIN, PaletteColors.LARGE_MARGIN);
            // Layers are left alone while no type is selected; only the points and the radius
            // follow the view.
            if (selectedType == ID_NO_EFFECT) return;
            for (ArtLayer artLayer : layers) {
                artLayer.onMatrixChanged(oldMatrix, newMatrix);
                ArtLayer artPair = artLayer.getPair();
                artPair.onMatrixChanged(oldMatrix, newMatrix);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public boolean loadTexture(int nIndex, String texOriginalPath, int amount) {
        try {
            // Works on the selected type; amount 0 or less keeps the current strength.
            ArtLayer layer = getLayer(selectedType);
            if (layer == null) return false;
            ArtLayer pair = layer.getPair();

            Bitmap bmOriginal = ResMgr.getBitmapPath(texOriginalPath, 1);
            Bitmap bmInverse = null;
            if (selectedType == ID_EYEBALL) {
                bmInverse = bmOriginal.copy(bmOriginal.getConfig(), true);// identical copy for the paired eye
            } else {
                bmInverse = BitmapHelper.getFlipBitmap(bmOriginal, 1);
            }

            // Existing bounds are kept, so swapping textures keeps the current placement; only the
            // first load lays out a box.
            if (!layer.hasBounds()) {
                // lay out the box only while the layer has none yet
                if (selectedType == ID_EYEBALL) {
                    layoutEyeBallBox(bmOriginal, layer, pair);
                } else {
                    layoutEyeSideBox(bmOriginal, layer, pair);
                }
            }

            // Records the item index that setTuning needs before it allows tuning.
            layer.setItem(nIndex, texOriginalPath);
            layer.setBitmap(bmOriginal, false);
            pair.setBitmap(bmInverse, false);

            if (amount > 0) {
                layer.setStrength(amount);
                pair.setStrength(amount);
            }

            return true;
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        return false;
    }

    public void onTouchDown(float x, float y) {
        try {
            // Each touch-down clears the previous selection, so a miss leaves no handle active.
            activePoint = -1;
            dragDx = dragDy = 0;

            touchDownPoint.set(x, y);

            // Hit test all handles
            float[] pts = basePoints;
            int n = pts.length / 2;
            float searchRadius = handleRadius;
            // Points are tested in index order, and the first within handleRadius wins. Distances
            // are in view pixels, since basePoints are in view space.
            for (int i = 0; i < n; i++) {
                float dist = MathUtil.distance(x, y, pts[i * 2], pts[i * 2 + 1]);
                if (dist <= searchRadius) {
                    // A handle has been hit!; now drag start
                    activePoint = i;
                    break;
                }
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }
}
