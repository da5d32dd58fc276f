/*
 * Edits the eyebrows of one face in a photo that is shown zoomed and panned. Two point sets are
 * kept in view coordinates: basePts holds four anchors, two per brow, and tunePts holds fourteen
 * outline points. In style and color modes the anchors place two pattern layers, which
 * finishEditing can draw into the photo. In mode 3 the outline is drawn into an alpha mask and
 * handed with the strength settings to native code on a background task. initFacePoints must run
 * before resetSession, which snapshots the points, and createSaveState sets the mode that touch
 * handling and drawing then follow.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.MathUtil;
import com.prinotra.android.libapi.ResMgr;

import tasks.BackgroundTask;

public class BrowTune {

    private MakeupView makeupView;

    private int mode = 0; // 0-none, 1-style 2-color 3-tune
    private Paint outlinePaint, pointPaint, bitmapPaint;

    private float[] basePts = {0.0f, 0.0f}, tunePts = null; // basePts -> 4 anchor points, tunePts -> 14 brow-outline points
    private int[] leftIndices = null, rightIndices = null; // point-indices of left/right brow
    private boolean useAlt = false;
    /**
     * Strength values for mode 3; applyWaxBrows writes them into slots 5 and 6 of the array it
     * passes to native code.
     */
    private int strengthA = 0, strengthB = 50;
    /**
     * Photo-space rectangle around the brows, clipped to the photo. It sets the size of the mask
     * bitmap and, once mapped to view space, the area a dragged handle must stay inside.
     */
    private Rect faceBounds = new Rect();
    private float eyebrowHeight = 0.0f;

    /**
     * Palette index picked in color mode; -1 means none, and getBrowColor then uses the first
     * palette entry.
     */
    private int selectedIndex = -1;

    private int styleIndex = 0;
    private float[] scratchPts = null; //used in layoutBrowRects()

    private ArtLayer leftBrow = new ArtLayer(), rightBrow = new ArtLayer();

    /**
     * handleSize and tuneRadius are photo-space lengths from initFacePoints; hitRadius is
     * tuneRadius mapped to view space and clamped, and it is the touch radius of each handle.
     */
    private float handleSize = 0.0f, hitRadius = 0.0f, tuneRadius = 0.0f;

    //undo support
    public float[] savedBasePts = null, savedTunePts = null;

    /**
     * True while handle editing is switched on; onTouchEvent ignores all events while it is false.
     */
    private boolean enabled = false;

    private RectF viewRect = new RectF();

    /**
     * False until the first createSaveState call after resetSession; tab 2 uses it to choose which
     * selection to report.
     */
    private boolean sessionActive = false;

    private PointF touchPt = new PointF();

    private Bitmap maskBitmap = null;
    /**
     * Scratch array for applyWaxBrows: photo-space outline points while the mask is drawn, then
     * reused to carry the settings to native code.
     */
    private float[] maskPts = null;

    //touch vars
    private int touchState = 0; //0-none 1-down 2-multi-touch
    private PointF downPt = new PointF();
    /**
     * Index of the handle being dragged, or -1. dragDx and dragDy hold its offset from the down
     * point until pointer up adds them into the point array.
     */
    private int dragIndex = -1;
    private float dragDx, dragDy;

    public BrowTune(MakeupView view) {
        makeupView = view;
        initPaints();
    }


    /**
     * Runs on the background task while the view's object lock is held.
     */
    private void applyWaxBrows() {
        Log.d("BrowsTune", "# applyMakeupWaxBrows...");

        try {
            // 1. map brow points back to photo space
            int cnt = tunePts.length;
            // Keeps at least 10 floats so that the seven settings written in step 4 always fit.
            cnt = Math.max(10, cnt);
            if(maskPts==null || maskPts.length!=cnt)
                maskPts = new float[cnt];
            System.arraycopy(tunePts, 0, maskPts, 0, tunePts.length);
            Matrix m = new Matrix();
            makeupView.getViewMatrix().invert(m);
            m.mapPoints(maskPts);

            // 2. offset mask-points by face-bound
            int bx = faceBounds.left, by = faceBounds.top;
            int bwidth = faceBounds.width(), bheight = faceBounds.height();
            // Shifts each point by the top-left of faceBounds so the outline lands in the mask
            // bitmap, which covers only faceBounds.
            for (int i = 0; i < tunePts.length/2; i++) {
                maskPts[i*2]-=bx;
                maskPts[i*2+1]-=by;
            }

            // 3. create mask-bitmap
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setAlpha(255); p.setColor(0xFFFFFFFF); p.setStyle(Paint.Style.FILL);
            // The mask is reused while its size matches faceBounds; eraseColor below clears the
            // previous outline.
            if(maskBitmap==null || maskBitmap.getWidth()!=bwidth || maskBitmap.getHeight()!=bheight)
                maskBitmap = Bitmap.createBitmap(bwidth, bheight, Bitmap.Config.ALPHA_8);
            Canvas cv = new Canvas(maskBitmap);
            maskBitmap.eraseColor(0x00000000);
            drawBrowCurve(cv, maskPts, leftIndices, p);
            drawBrowCurve(cv, maskPts, rightIndices, p);
            cv.setBitmap(null);

            // 4. copy makeup-settings to array
            maskPts[0] = bx; maskPts[1] = by; maskPts[2] = bwidth; maskPts[3] = bheight;
            maskPts[4] = eyebrowHeight;
            maskPts[5] = strengthA;
            maskPts[6] = strengthB;

            // 5. apply effects
            int ret = NativeFunc.procMakeupWaBrows(maskPts, maskBitmap);
            // The photo is read back only when the native call returns a positive value; otherwise
            // photoBitmap stays unchanged.
            if(ret>0) {
                NativeFunc.procMergeInPixels(1, 100, new byte[]{0}, 0, -1);
                NativeHelper.nativeGetPhoto(makeupView.photoBitmap, 2);// read result back into photo
            }
        } catch(Exception e) {
            AppUtil.handleException(e);
        }
    }

    // draws both brow layers into the photo bitmap
    private void drawLayersToPhoto() {
        Matrix m = null;

        try {
            // Both layers get their bitmaps together in setBrowStyle, so an empty left layer means
            // there is nothing to draw.
            if(leftBrow.isEmpty()) return;

            m = new Matrix();
            // Layers are positioned in view space, so the inverse view matrix brings them into
            // photo pixels.
            makeupView.getViewMatrix().invert(m);

            Canvas cv = new Canvas(makeupView.photoBitmap);
            leftBrow.drawTo(cv, m);
            rightBrow.drawTo(cv, m);
            cv.setBitmap(null);
        } catch(Exception e) {
            AppUtil.handleException(e);
        }
    }


    public void onWaxBrowChanged() {
        Log.d("BrowsTune", "# procWaxBrowChanged...");

        // The wax effect runs off the UI thread. onPreExecute refreshes the editor, and the result
        // step ends the view's editing state and redraws.
        final BackgroundTask bgTask = new BackgroundTask() {
            @Override
            protected Boolean doInBackground() {
                synchronized (makeupView.getObjLock()) {
                    applyWaxBrows();
                }
                return true;
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((Boolean)result);
            }

            @Override
            protected void onPreExecute() {
                makeupView.refreshEditor();
            }

            protected void handleResult(Boolean result) {
                makeupView.finishEditing();

                // refresh view
                makeupView.refreshView();
            }
        };

        bgTask.execute();
    }


    public void onPointerDown(float x, float y) {
        try {
            final float[] drawPts;

            dragIndex = -1;
            dragDx = dragDy = 0.0f;

            downPt.set(x, y);

            // Mode 3 drags the outline points; every other mode drags the anchors.
            drawPts = (mode==3 ? tunePts : basePts);

            int cnt = drawPts.length/2;
            // The first point within hitRadius wins, so points with lower indices take priority
            // where handles overlap.
            for(int k=0; k<cnt; k++) {
                if (MathUtil.distance(x, y, drawPts[k * 2], drawPts[k * 2 + 1]) <= hitRadius) {
                    dragIndex = k;
                    break;
                }
            }

            // In mode 3 only the outline points react to touch; the pattern layers are never
            // grabbed.
            if(mode==3) return;

            if(dragIndex >= 0) return;

            // touch brow-art-layers
            leftBrow.touchDown(x, y);
            // The right layer is tested only when the left one did not take the touch, so one
            // gesture moves at most one layer.
            if(leftBrow.isTouched()) return;
            rightBrow.touchDown(x, y);
        } catch(Exception e) {
            AppUtil.handleException(e);
        }
    }


    public void onPointerUp() {
        try {
            int mode_saved = mode;
            final float[] drawPts;
            // A drag is finished by adding its offset into the point array.
            if(dragIndex>=0) {
                drawPts = (mode==3 ? tunePts : basePts);

                int cnt = drawPts.length/2;
                for (int i = 0; i < cnt; i++) {
                    if(dragIndex==i) {
                        drawPts[i * 2] += dragDx;
                        drawPts[i * 2 + 1] += dragDy;
                        break;
                    }
                }

                // The drag is cleared before the relayout. layoutBrowRects adds dragDx and dragDy
                // again while dragIndex is set, which would move the point twice.
                dragIndex = -1;
                dragDx =  dragDy = 0.0f;

                // Releasing an outline point reruns the wax effect; releasing an anchor moves both
                // pattern layers.
                if(mode_saved==3) {
                    onWaxBrowChanged();
                } else {//general tab
                    if(rightBrow.hasBitmap())
                        layoutBrowRects(rightBrow.bitmap, false);
                }

                return;
            }

            if(mode_saved==3) return;

            // lift brow-art-layers
            leftBrow.touchUp();
            rightBrow.touchUp();
        } catch(Exception e) {
            AppUtil.handleException(e);
        }
    }

    // only draw selected-color to pattern layer
    public void applyBrowColor() {
        Log.d("BrowsTune", "# applyBrowColor...");

        try {
            if(rightBrow.hasBitmap()) {
                Bitmap rightPattern = rightBrow.getBitmap();
                Bitmap leftPattern = leftBrow.getBitmap();

                Rect dr = new Rect(0, 0, rightPattern.getWidth(), rightPattern.getHeight());

                int color = getBrowColor();
                Paint p = new Paint();
                p.setFilterBitmap(true);
                // SRC_ATOP paints only where the pattern already has alpha, so the brow shape is
                // kept and only its color changes. The rectangle built from the right pattern is
                // also used for the left one.
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                p.setColor(color);
                Canvas cv = new Canvas(rightPattern);
                cv.drawRect(dr, p);
                cv.setBitmap(null);

                cv = new Canvas(leftPattern);
                cv.drawRect(dr, p);
                cv.setBitmap(null);
            }
        } catch(Exception e) {
            AppUtil.handleException(e);
        }
    }


    public int getBrowColor() {
        // Any out-of-range index, including -1, falls back to the first palette entry.
        if(selectedIndex>=0 && selectedIndex<PaletteColors.DARK_PALETTE.length) {
            return PaletteColors.DARK_PALETTE[selectedIndex];
        } else {
            return PaletteColors.DARK_PALETTE[0];
        }
    }


    public void setBrowStyle(int index, String path, int opacity) {
        Bitmap pattern;
        try {
            pattern = ResMgr.getBitmapPath(path, 1);

            // setting-style also create art_layer
            rightBrow.setBitmap(pattern, false);
            Bitmap flipped = BitmapHelper.getFlipBitmap(pattern, 1);
            leftBrow.setBitmap(flipped, false);

            // hasBounds is tested after the new bitmaps are set, so widths are equalized only when
            // the layers had no position yet.
            layoutBrowRects(pattern, !rightBrow.hasBounds());

            styleIndex = index;

            // A value of 0 or less, such as the -1 from onBrowOptionChanged, keeps the current
            // opacity.
            if(opacity>0) {
                rightBrow.setOpacity(opacity);
                leftBrow.setOpacity(opacity);
            }
        } catch(Exception e) {
            AppUtil.handleException(e);
        }
    }

    // positions both brow layers from the anchor points
    public void layoutBrowRects(Bitmap pattern, boolean resize) {
        try {
            float pw = pattern.getWidth(), ph = pattern.getHeight();

            // scratchPts = all 4 pts
            System.arraycopy(basePts, 0, scratchPts, 0, basePts.length);
            // During a live drag the pending offset is included, so the layers follow the finger
            // before the point is committed.
            if(enabled && dragIndex>=0) {
                scratchPts[dragIndex*2] += dragDx;
                scratchPts[dragIndex*2+1] += dragDy;
            }

            Matrix m = new Matrix();
            makeupView.getViewMatrix().invert(m);
            // Layout is done in photo space and converted back to view space after both rectangles
            // are built.
            m.mapPoints(scratchPts);

            // right-brow
            float cx, cy, dist, w, h, degree;

            RectF rect0 = new RectF();
            // Anchors 0 and 1 are the right brow's ends, and anchors 2 and 3 the left brow's. The
            // angle between each pair sets that layer's rotation.
            degree = MathUtil.calcDegree(scratchPts[0], scratchPts[1], scratchPts[2], scratchPts[3]);
            rightBrow.setRotation(degree);

            cx = (scratchPts[0]+scratchPts[2])/2;
            cy = (scratchPts[1]+scratchPts[3])/2;
            dist = MathUtil.distance(scratchPts[0], scratchPts[1], scratchPts[2], scratchPts[3]);
            // The rectangle is centred between the two anchors. Its width is stretched so the
            // anchors sit 20 px of pattern inside each end, and its height keeps the pattern's
            // aspect ratio; with pw=200, ph=80 and dist=120, w=120*200/160=150 and h=60.
            w = dist*pw/(pw-40);
            h = w*ph/pw;
            rect0.left = cx-w/2; rect0.right = cx+w/2;
            rect0.top = cy-h/2; rect0.bottom = cy+h/2;

            // left-brow
            RectF rect1 = new RectF();
            degree = MathUtil.calcDegree(scratchPts[4], scratchPts[5], scratchPts[6], scratchPts[7]);
            leftBrow.setRotation(degree);

            cx = (scratchPts[4]+scratchPts[6])/2;
            cy = (scratchPts[5]+scratchPts[7])/2;
            dist = MathUtil.distance(scratchPts[4], scratchPts[5], scratchPts[6], scratchPts[7]);
            w = dist*pw/(pw-40);
            h = w*ph/pw;
            rect1.left = cx-w/2; rect1.right = cx+w/2;
            rect1.top = cy-h/2; rect1.bottom = cy+h/2;

            //map to canvas
            Matrix vm = makeupView.getViewMatrix();
            vm.mapRect(rect0);
            vm.mapRect(rect1);

            if(rightBrow.hasBounds()) {
                //--adjust size and position of art-layers to fit to screen-pts
                float k0 = rightBrow.getWidth()/rightBrow.getBaseWidth();
                float w0b = rect0.width()*k0;

                float k1 = leftBrow.getWidth()/leftBrow.getBaseWidth();
                float w1b = rect1.width()*k1;

                rightBrow.setRect(rect0);
                leftBrow.setRect(rect1);

                rightBrow.setWidth(w0b);
                leftBrow.setWidth(w1b);
            } else {
                rightBrow.setRect(rect0);
                leftBrow.setRect(rect1);
            }

            // Both layers get the mean of the wider width and the average width; widths of 100 and
            // 80 give (100+90)/2=95.
            if(resize) {
                float maxWidth = Math.max(rightBrow.getWidth(), leftBrow.getWidth());
                float avgWidth = (rightBrow.getWidth()+leftBrow.getWidth())/2;
                avgWidth = (maxWidth+avgWidth)/2;

                rightBrow.setWidth(avgWidth);
                leftBrow.setWidth(avgWidth);
            }
        } catch(Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void resetLayers () {
        try {
            // Empties both layers and sets their alpha to 200.
            rightBrow.clear(); rightBrow.setAlpha(200);
            leftBrow.clear(); leftBrow.setAlpha(200);
        } catch(Exception e) {
            AppUtil.handleException(e);
        }
    }

    //drag handle
    public void onDragMove(float x, float y) {
        try {
            float[] dragPts;

            int mode_saved = mode;
            if (dragIndex >= 0) {
                dragPts = (mode_saved == 3 ? tunePts : basePts);
                // The offset is measured from the down point, and the point array is not changed
                // until pointer up.
                dragDx = x - downPt.x;
                dragDy = y - downPt.y;

                Matrix m = makeupView.getViewMatrix();
                // The point must stay inside faceBounds in view space, inset by handleSize mapped
                // to view scale. With a view top of 100 and r=10, yMin is 110, so a point at y=120
                // dragged by -30 is held at dragDy=-10.
                float r = m.mapRadius(handleSize);
                viewRect.set(faceBounds);
                m.mapRect(viewRect);
                float yMin = viewRect.top + r, yMax = viewRect.bottom-r,
                        xMin = viewRect.left+r, xMax = viewRect.right-r;
                if(dragPts[dragIndex*2+1]+dragDy < yMin)
                    dragDy = yMin - dragPts[dragIndex*2+1] ;
                if(dragPts[dragIndex*2+1]+dragDy > yMax)
                    dragDy = yMax - dragPts[dragIndex*2+1] ;

                if(dragPts[dragIndex*2]+dragDx < xMin)
                    dragDx = xMin - dragPts[dragIndex*2];
                if(dragPts[dragIndex*2]+dragDx > xMax)
                    dragDx = xMax - dragPts[dragIndex*2];

                //handle dragging-effects
                if(mode_saved!=3) {
                    if(rightBrow.hasBitmap())
                        layoutBrowRects(rightBrow.bitmap, false);
                }
                return;
            }

            if(mode_saved==3) return;

            // move brow-art-layer
            if (rightBrow.isTouched()) {
                rightBrow.touchMove(x, y);
            } else if(leftBrow.isTouched()) {
                leftBrow.touchMove(x, y);
            }
        } catch(Exception e) {
            AppUtil.handleException(e);
        }
    }


    public void drawOverlay(Canvas cv) {
        try {
            boolean showLayers = true;

            // Mode 0 draws nothing. In mode 3 the pattern layers are shown only when useAlt is
            // set.
            if(mode == 0) return;

            if(mode==3 && !useAlt) showLayers = false;

            if(leftBrow.hasBitmap() && showLayers) {
                leftBrow.draw(cv);
                rightBrow.draw(cv);
            }

            final float[] drawPts = (mode == 3 ? tunePts : basePts);

            if (enabled) {
                drawHandles(cv, drawPts);
            }

            // The face bounds and outline curves are drawn only in beta builds with logging on.
            if (AppMain.isBetaVersion() && Log.enabled) {
                viewRect.set(faceBounds);
                makeupView.getViewMatrix().mapRect(viewRect);
                outlinePaint.setColor(0xFFFFFFFF);
                cv.drawRect(viewRect, outlinePaint);

                if (mode == 3) {
                	pointPaint.setColor(0xFFFFFFFF);
                    drawBrowCurve(cv, tunePts, leftIndices, pointPaint);
                    drawBrowCurve(cv, tunePts, rightIndices, pointPaint);
                }
            }
        } catch(Exception e) {
            AppUtil.handleException(e);
        }
    }

    // p: flat x,y array; indices: point order of one brow outline
    public void drawBrowCurve(Canvas cv, float[] p, int[] indices, Paint paint) {
        try {
        	Path path = new Path();
        	int firstIdx = indices[0], nextIdx;

        	PointF firstPt = new PointF(p[firstIdx * 2], p[firstIdx * 2 + 1]), currPt = new PointF(), nextPt = new PointF();
        	final int cnt = indices.length;

        	path.moveTo(firstPt.x, firstPt.y);
        	for (int i=1; i<cnt; i++) {
			    int lastIdx = indices[i - 1];
			    nextIdx = indices[i];
			    currPt.set(p[lastIdx * 2], p[lastIdx * 2 + 1]);
			    nextPt.set(p[nextIdx * 2], p[nextIdx * 2 + 1]);

			    if(i == cnt-1) { // last-curve
			    	// The second control point uses the smaller y of the two points, so the
			    	// closing curve bows toward the top of the screen.
			    	path.cubicTo(currPt.x, currPt.y, (nextPt.x+currPt.x)/2, Math.min(nextPt.y, currPt.y), nextPt.x, nextPt.y);
			    } else {
			    	path.quadTo(currPt.x, currPt.y, (nextPt.x+currPt.x)/2, (nextPt.y+currPt.y)/2);
			    }
			}

        	path.lineTo(firstPt.x, firstPt.y);
            cv.drawPath(path, paint);
        } catch(Exception e) {
            AppUtil.handleException(e);
        }
    }


    public void drawHandles(Canvas cv, float[] drawPts) {
        try {
            int count = drawPts.length/2;

            pointPaint.setColor(0xFF00FF00);

            for (int i = 0; i < count; i++) {
                // dragged-point
                if(dragIndex==i) {
                    touchPt.x = drawPts[i*2] + dragDx;
                    touchPt.y = drawPts[i*2+1] + dragDy;

                    if(mode==3) BeautyHelper.drawViewPts(cv, touchPt.x, touchPt.y, makeupView.photoBitmap, makeupView.getViewMatrix());
                } else {
                    touchPt.x = drawPts[i*2]; touchPt.y = drawPts[i*2+1];
                }

                outlinePaint.setColor(0xFFFFFFFF);

                // A dot marks the point, and a ring of hitRadius shows the area that picks it up
                // on touch.
                cv.drawCircle(touchPt.x, touchPt.y, 2, pointPaint);
                cv.drawCircle(touchPt.x, touchPt.y, hitRadius, outlinePaint);
            }
        } catch(Exception e) {
            AppUtil.handleException(e);
        }
    }



    public void onTouchEvent(MotionEvent event) {
        if (!enabled) return;

        try {
            switch(event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchState = 1;
                    onPointerDown(event.getX(), event.getY());
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // After a second finger lands, move events no longer drag anything.
                    touchState = 2;
                    break;

                case MotionEvent.ACTION_UP:
                    onPointerUp();
                    touchState = 0;
                    break;

                // Lifting any finger ends the drag and resets the state, so a finger left on the
                // screen does not resume it.
                case MotionEvent.ACTION_POINTER_UP:
                    onPointerUp();
                    touchState = 0;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touchState == 1)
                        onDragMove(event.getX(), event.getY());
                    break;
            }
        } catch(Exception e) {
            AppUtil.handleException(e);
        }

        // The view is redrawn after every handled event, even when the handler threw.
        makeupView.refreshView();
    }

    public void initPaints() {

    	try {
    		//brow-art-layer
            rightBrow.setEditFlags(false, false, false, false);
            rightBrow.setDragMode(true, false);
            rightBrow.setAlpha(255);
            rightBrow.setScale(0.9f);
            leftBrow.setEditFlags(false, false, false, false);
            leftBrow.setDragMode(true, false);
            leftBrow.setAlpha(255);
            leftBrow.setScale(0.9f);

        	//outline Paint
            outlinePaint = new Paint();
            outlinePaint.setAntiAlias(true);
            outlinePaint.setColor(0xFFFFFFFF);
            float strokeWidth = AppUtil.dp2Px(1.2f);
            outlinePaint.setStrokeWidth(strokeWidth);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeJoin(Paint.Join.ROUND);
            outlinePaint.setStrokeCap(Paint.Cap.ROUND);

            //bitmapPaint
            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setDither(true);
            bitmapPaint.setFilterBitmap(true);

            //point paint
            pointPaint = new Paint();
            pointPaint.setAntiAlias(true);
            pointPaint.setColor(0xFFFFFFFF); pointPaint.setStyle(Paint.Style.FILL);
        } catch(Exception e) {
            AppUtil.handleException(e);
        }
    }





    public boolean isEditing() {
        try {
            if(!enabled) return false;

            if(dragIndex >= 0) return true;

            // True when editing is on and a handle or a layer is being dragged.
            return leftBrow.isTouched() || rightBrow.isTouched();
        } catch(Exception e) {
            AppUtil.handleException(e);
        }

        return false;
    }

    public void setUseAlt(boolean useAlt) {
        this.useAlt = useAlt;
    }


    public void onBrowOptionChanged(MakeupStudio.StyleItem styleItem) {
        try {
            if(mode == 1) {
                styleIndex = styleItem.index;
                // Style index 0 means no brow: both layers are cleared, the editor's row 1 is
                // hidden, and handle editing is turned off along with its switch.
                if(styleIndex==0) {
                    rightBrow.clear();
                    leftBrow.clear();
                    makeupView.getEditor().setRowVisible(1, false);
                    if(enabled) {
                        enabled = false;
                        makeupView.getEditor().setToggleState(true, enabled);//switch-button
                        leftBrow.setActive(enabled);
                        rightBrow.setActive(enabled);
                    }
                } else {
                    makeupView.getEditor().setRowVisible(1, true);
                    setBrowStyle(styleItem.index, styleItem.path, -1);
                    applyBrowColor();
                }
            } else if(mode == 2){
                selectedIndex = styleItem.index;
                applyBrowColor();
            }
        } catch(Exception e) {
            AppUtil.handleException(e);
        }

        makeupView.refreshView();
    }


    public void finishEditing(boolean apply) {
    	
    	try {
    		// On apply the layers are baked into the photo and the photo is passed to native code.
    		// Otherwise the photo-space snapshot from resetSession is mapped through the current
    		// view matrix and copied back over both point sets.
    		if (apply) {
    			drawLayersToPhoto();
				NativeHelper.nativeSetPhoto(makeupView.photoBitmap, 2);//keep pattern on photo

    		} else {// restore saved points
    			makeupView.getViewMatrix().mapPoints(savedBasePts);
    			System.arraycopy(savedBasePts, 0, basePts, 0, basePts.length);
    			makeupView.getViewMatrix().mapPoints(savedTunePts);
    			System.arraycopy(savedTunePts, 0, tunePts, 0, tunePts.length);
    		}

    		leftBrow.release();
    		rightBrow.release();

    		// Editing is turned off, the mode returns to 0 and the mask memory is freed, so the
    		// next session needs createSaveState again.
    		enabled = false;
    		mode = 0;

            maskPts  = null;
            if(maskBitmap!=null && !maskBitmap.isRecycled()) maskBitmap.recycle();
            maskBitmap = null;
    	} catch(Exception e) {
            AppUtil.handleException(e);
        }
    }


    public void initFacePoints(int faceIndex, int faceCount, float[] facePts, boolean init) {
        try {
            FaceUtil.getLandmarkOffset(faceIndex);

            // Indices 43, 50, 102 and 101 give the four anchors that layoutBrowRects pairs by
            // brow.
            basePts = FaceUtil.getFacePtsExSel(faceIndex, facePts, new int[] {43, 50, 102, 101}, null);
            scratchPts = new float[basePts.length];

            tunePts = FaceUtil.getFacePtsExSel(faceIndex, facePts, null,
                    new int[]{0, 43, 43,
                              0, 48, 48,
                            0, 49, 51,
                              0, 50, 50,
                            0, 46, 46,
                              0, 47, 45,
                              0, 45, 43,
                            0, 101, 101, 0, 105, 105,
                              0, 103, 104,
                            0, 102, 102,
                              0, 97, 97,
                              0, 98, 99,
                            0, 99, 101
                    });

            // Points 0 to 6 of tunePts form one brow outline and points 7 to 13 the other, in the
            // order drawBrowCurve follows.
            leftIndices = new int[] {0,
                                  1, 2,
                                  3,
                                  4, 5,
                                  6};
            rightIndices = new int[] {7,
                                  8, 9,
                                  10, 11,
                                  12, 13};

            RectF boundRc = new RectF();
            FaceUtil.getPtsBox(tunePts, boundRc, 20);
            // The box height grows to at least half its width, around the same centre; a 300x60
            // box becomes 300x150.
            float enlarge = Math.max(boundRc.height(), boundRc.width()*0.5f);
            boundRc.top=boundRc.centerY()-enlarge/2; boundRc.bottom=boundRc.centerY()+enlarge/2;

            int iWidth = makeupView.getPhotoWidth(), iHeight = makeupView.getPhotoHeight();
            faceBounds.left = Math.max(Math.round(boundRc.left), 0);
            faceBounds.top = Math.max(Math.round(boundRc.top), 0);
            faceBounds.right = Math.min(Math.round(boundRc.right), iWidth);
            faceBounds.bottom = Math.min(Math.round(boundRc.bottom), iHeight);
            boundRc.set(faceBounds);

            // With that 150 px height, handleSize is 15 photo pixels.
            handleSize = boundRc.height()/10.0f;

            eyebrowHeight = FaceUtil.getEyebrowHeight(faceIndex, facePts);
            tuneRadius = FaceUtil.getTunePtsR(faceIndex, facePts);

            // adjust to fit zoom-pan
            Matrix m = makeupView.getViewMatrix();
            // From here on both point sets are in view coordinates, while faceBounds stays in
            // photo coordinates.
            m.mapPoints(basePts);
            m.mapPoints(tunePts);
        } catch(Exception e) {
            AppUtil.handleException(e);
        }
    }


    public boolean setTuneEnabled(boolean enable) {

        try {
            // In mode 3 only the outline handles are edited, so the layers are switched off.
            // Otherwise editing cannot be turned on without a style, and a tip explains why.
            if(mode==3) {
                rightBrow.setActive(false);
                leftBrow.setActive(false);
            } else {
                if (enable && styleIndex == 0) {
                    enable = false;
                    makeupView.showTip(makeupView.getResString(StringRes.msgNoStyle));
                }

                Matrix m = makeupView.getViewMatrix();
                rightBrow.setTuneMode(enable, tuneRadius, m);
                leftBrow.setTuneMode(enable, tuneRadius, m);
            }

            String tip = makeupView.getResString(enable ? StringRes.tipTuneOn : StringRes.tipTuneOff);

            makeupView.showEditorMessage(tip, null);
        } catch(Exception e) {
            AppUtil.handleException(e);
        }

        // enable is stored and returned even if the block above threw, so the caller can set its
        // toggle to the state actually used.
        enabled = enable;

        makeupView.refreshView();

        return enable ;
    }



    public void onOpacityChanged(int componentId, int minValue, int maxValue) {
        try {
            if(mode==3) return;

            // Only component 1 sets opacity, and its maxValue is applied to both layers. Mode 3
            // ignores opacity.
            if(componentId == 1) {
                rightBrow.setOpacity(maxValue);
                leftBrow.setOpacity(maxValue);
            }
        } catch(Exception e) {
            AppUtil.handleException(e);
        }

        makeupView.refreshView();
    }


    public void onStrengthChanged(int componentId, int minValue, int maxValue) {
        try {
            // Component 1 sets strengthA and any other id sets strengthB; each change reruns the
            // wax effect in the background.
            if(mode==3) {
                if(componentId==1) {
                    strengthA = maxValue;
                } else {
                    strengthB = maxValue;
                }

                onWaxBrowChanged();
            }
        } catch(Exception e) {
            AppUtil.handleException(e);
        }

        makeupView.refreshView();
    }


    public void resetSession() {
    	
    	try {
    		sessionActive = false;
    		enabled = false;
    		leftBrow.beginSession();
    		rightBrow.beginSession();
    		
    		// save raw points
    		Matrix m = makeupView.getViewMatrix();
    		// The touch radius follows the zoom level but is clamped to the palette's margin
    		// range.
    		hitRadius = MathUtil.clamp(m.mapRadius(tuneRadius), PaletteColors.SMALL_MARGIN, PaletteColors.LARGE_MARGIN);
    		if (savedBasePts==null || savedBasePts.length!=basePts.length) savedBasePts = new float[basePts.length];
    		System.arraycopy(basePts, 0, savedBasePts, 0, basePts.length);
    		if (savedTunePts==null || savedTunePts.length!=tunePts.length) savedTunePts = new float[tunePts.length];
    		System.arraycopy(tunePts, 0, savedTunePts, 0, tunePts.length);

    		// The snapshot is stored in photo coordinates so it stays valid across zoom and pan.
    		// finishEditing maps it back with whatever matrix is current then.
    		m = new Matrix();
    		makeupView.getViewMatrix().invert(m);
    		m.mapPoints(savedBasePts);
    		m.mapPoints(savedTunePts);

    	} catch(Exception e) {
    		AppUtil.handleException(e);
    	}
    }



    public MakeupStudio.ToolParams createSaveState(int currTab) {
        // save param
        
    	MakeupStudio.ToolParams params = new MakeupStudio.ToolParams();
    	try {
    		// The tab number becomes the editing mode that touch handling and drawing use.
    		mode = currTab;

    		params.hasSelection = true;
    		if(currTab==1) { // style		    	   
    			// Opacity is reported as a percentage of alpha; an alpha of 200 gives 78.
    			params.leftValue = (int) (leftBrow.getAlpha() / 255.0f * 100); // opacity
    			params.selectedIndex = styleIndex;
    			params.level = selectedIndex;
    		} else if(currTab==2) { // color		    	   
    			params.leftValue = (int) (leftBrow.getAlpha() / 255.0f * 100); // opacity
    			// On the first call of a session with a color already chosen this reports -1;
    			// otherwise it reports the chosen index, or 0 if none is chosen.
    			params.selectedIndex = (!sessionActive && selectedIndex>=0 ? -1 : Math.max(selectedIndex, 0));
    			params.level = styleIndex;
    		} else if(currTab==3) { // wax
    			// A strength of 0 is reported as 50.
    			params.leftValue = (strengthA == 0 ? 50 : strengthA); // strength
    			params.selectedIndex = styleIndex;
    			params.level = (useAlt ? 1 : 0);
    			params.centerValue = strengthB;
    		}
    		
    		sessionActive = true;
    	} catch(Exception e) {
    		AppUtil.handleException(e);
    	}
    	
    	return params;
    }


    public void onViewMatrixChanged(Matrix oldMatrix, Matrix newMatrix) {
    	
    	try {
    		// Undoing the old matrix and applying the new one keeps the points on the same photo
    		// pixels after zoom or pan; hitRadius is recomputed the same way as in resetSession.
    		Matrix inverse = new Matrix();
    		oldMatrix.invert(inverse);
    		inverse.mapPoints(basePts);
    		inverse.mapPoints(tunePts);
    		newMatrix.mapPoints(basePts);
    		newMatrix.mapPoints(tunePts);
    		hitRadius = MathUtil.clamp(newMatrix.mapRadius(tuneRadius), PaletteColors.SMALL_MARGIN, PaletteColors.LARGE_MARGIN);
    		if(mode!=0) {
    			rightBrow.onMatrixChanged(oldMatrix, newMatrix);
    			leftBrow.onMatrixChanged(oldMatrix, newMatrix);
    		}
    	} catch(Exception e) {
    		AppUtil.handleException(e);
    	}
    }

}
