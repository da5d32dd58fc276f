/*
 * Overlays eyebrow artwork and a blurred eyebrow mask on a photo shown in PhotoEditView. The
 * overlay follows six editable anchor points, three per brow, taken from the face point array fp.
 * setFacePoints fills points in view coordinates and records the photo matrix. buildLayers maps
 * the points into image space, fits a template bitmap's bounds and angle to each brow, and maps
 * the bounds back; the right side uses the bitmap from getFlipBitmap. Touch events move single
 * points and refit the layers, and applyMatrix keeps points, layers and snapshots in step with
 * zoom and pan. saveState and finishEdit bracket a session so it can be cancelled, and masks are
 * built off the UI thread through generateMasksAsync.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.MotionEvent;

import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.ResMgr;

public class DecoBrow {
    public final boolean visibleFlag = true;

    private final boolean ready = true;
    private final int modeIdle = 0;
    private final int modeShape = 1;
    private final int modeColor = 2;

    private PhotoEditView view;
    private Paint strokePaint;
    private Paint fillPaint;
    private float minRadius;
    private float baseRadius;
    private float defaultRadius;
    /**
     * Handle ring radius in view pixels; it follows the zoom and is clamped between minRadius and
     * the mapped baseRadius, which is capped at 20dp.
     */
    private float handleRadius;
    /**
     * Image-space distance from the midpoint of a brow's two end points to its middle point,
     * recorded at detection; it stays 0 until setFacePoints runs, and buildLayers then uses a
     * factor of 1.
     */
    private float leftRefSpacing;
    private float rightRefSpacing;

    /**
     * Brow artwork layers; buildLayers stores their bounds in view coordinates.
     */
    private ShapeLayer leftLayer = new ShapeLayer();
    private ShapeLayer rightLayer = new ShapeLayer();

    /**
     * Alpha of the brow layers, from 0 to maxScale; eyebrowAmount is the alpha of the mask layers,
     * from 0 to browMaxScale.
     */
    private int amount;
    private int eyebrowAmount = 0;
    /**
     * Chosen shape index and color index; -1 means nothing has been chosen.
     */
    private int firstIndex = -1;
    private int secondIndex = -1;

    /**
     * Copies of the brow layers taken by saveState, so that finishEdit(true) can restore them.
     */
    private ShapeLayer leftSnapshot = new ShapeLayer();
    private ShapeLayer rightSnapshot = new ShapeLayer();

    /**
     * Holds firstIndex, secondIndex, amount and eyebrowAmount in slots 0 to 3, the same order
     * finishEdit reads them back.
     */
    private int[] savedState = new int[4];
    private boolean editing = false;
    /**
     * Points as they were at saveState, kept in image coordinates so that zoom and pan do not
     * change them.
     */
    public float[] originalPoints = null;
    /**
     * The photo matrix that points and layers are currently mapped with; applyMatrix maps from
     * this to the new matrix.
     */
    private Matrix savedMatrix = null;
    /**
     * -1 outside a session, 1 for choosing a shape, 2 for choosing a color, 3 for adjusting mask
     * strength; saveState sets 1, finishEdit sets -1, getModePoint sets any.
     */
    private int mode = -1;

    private ShapeLayer leftMaskLayer = new ShapeLayer();
    private ShapeLayer rightMaskLayer = new ShapeLayer();

    /**
     * Twelve floats, six view-space points: indices 0 to 5 are the left brow (end, middle, end), 6
     * to 11 the right brow in the same order.
     */
    public float[] points = null;
    private PointF touchDown = new PointF();
    /**
     * Index of the handle under the finger, or -1; dragDx and dragDy hold its pending offset until
     * commitDrag.
     */
    private int selectedIndex = -1;
    private float dragDx;
    private float dragDy;
    /**
     * 0 with no touch, 1 during a single-finger gesture, 2 once a second finger has landed.
     */
    private int touchState;

    /**
     * Fills leftRect from points 0 to 2 and rightRect from points 3 to 5, padded by half the
     * brow's height. For a left brow spanning y 100 to 120 the margin is 10, so the rect runs from
     * y 80 to 130 and reaches 10 past the right end. The right rect reaches 10 past its left end
     * instead. On failure the rects keep their previous values.
     */
    private void computeBounds(Rect leftRect, Rect rightRect)
    {
        try {
            float minX = points[0];
            float maxX = minX;
            float minY = points[1];
            float maxY = minY;

            for (int i=1; i<3; i++)
            {
                minX = Math.min(minX, points[i*2]);
                maxX = Math.max(maxX, points[i*2]);
                minY = Math.min(minY, points[i*2+1]);
                maxY = Math.max(maxY, points[i*2+1]);
            }

            int margin = (int)((maxY - minY)/2);
            leftRect.set((int)minX, (int)minY - margin*2, (int)maxX + margin, (int)maxY + margin);

            minX = points[6];
            maxX = minX;
            minY = points[7];
            maxY = minY;

            for (int i=4; i<6; i++)
            {
                minX = Math.min(minX, points[i*2]);
                maxX = Math.max(maxX, points[i*2]);
                minY = Math.min(minY, points[i*2+1]);
                maxY = Math.max(maxY, points[i*2+1]);
            }

            margin = (int)((maxY - minY)/2);
            rightRect.set((int)minX - margin, (int)minY - margin*2, (int)maxX, (int)maxY + margin);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void buildLayers(Bitmap bmp, float[] pp, ShapeLayer leftLayer, ShapeLayer rightLayer)
    {
        try {
            int width = bmp.getWidth();
            int height = bmp.getHeight();

            // pp is converted in place to image coordinates so the fit is done in photo pixels;
            // the final mapPoints call maps it back, so a caller passing the live points array
            // sees it restored.
            Matrix m = new Matrix();
            view.getPhotoMatrix().invert(m);
            m.mapPoints(pp);

            if (leftLayer != null)
            {
                // Positions of the two brow ends inside the template bitmap, as x,y pairs. Of bmp
                // only the width and height are read, so the bounds stretch from these anchors out
                // to the template's edges.
                float[] standard = {10, 40, 192, 46};
                float leftSpacing = AppUtil.spacing(standard[0], standard[1], standard[2], standard[3]);
                // Scale is the detected end-to-end distance over the template's; the template
                // distance is about 182.1, so ends 364 apart give a scale near 2.
                float scale = AppUtil.spacing(pp[0], pp[1], pp[4], pp[5])/leftSpacing;

                // The edges are placed so that, at this scale, the template anchors land on pp[0]
                // and pp[4].
                float left = pp[0] - standard[0]*scale;
                float right = pp[4] + (width - standard[2])*scale;

                float centerY = (pp[1] + pp[5]) / 2;
                float lspacing2 = AppUtil.spacing(((pp[0] + pp[4]) / 2), centerY, pp[2], pp[3]);

                // Compares the middle point's current distance from the ends' midpoint with the
                // value recorded at detection: recorded 20 and current 30 make the top margin 1.5
                // times larger.
                float bscale = leftRefSpacing == 0 ? 1 : lspacing2 / leftRefSpacing;
                // A middle point below the center of the end line (larger y) drops the top margin,
                // so the bounds start at the higher end point.
                if (pp[3] > centerY) bscale = 0;
                float top = Math.min(pp[1], pp[5]) - standard[1]*scale*bscale;
                float bottom = Math.max(pp[1], pp[5]) + (height-standard[3])*scale;

                // The layer is rotated by the detected end-line angle minus the template's own
                // tilt, so the tilt already drawn in the template is not added twice.
                float angle = AppUtil.calcDegree(standard[0], standard[1], standard[2], standard[3]);
                float angle2 = AppUtil.calcDegree(pp[0], pp[1], pp[4], pp[5]);

                float[] m2 = {left, top, right, bottom};
                view.getPhotoMatrix().mapPoints(m2);

                leftLayer.setBounds(m2[0], m2[1], m2[2], m2[3]);
                leftLayer.setAngle(angle2 - angle);
            }

            if (rightLayer != null)
            {
                // The right template uses its own anchors, so each side is fitted independently
                // from its own three points.
                float[] standard = {8, 46, 192, 42};
                float rightSpacing = AppUtil.spacing(standard[0], standard[1], standard[2], standard[3]);
                float scale = AppUtil.spacing(pp[6], pp[7], pp[10], pp[11])/rightSpacing;

                float left = pp[6] - standard[0]*scale;
                float right = pp[10] + (width - standard[2])*scale;

                float centerY = (pp[7] + pp[11]) / 2;
                float rspacing2 = AppUtil.spacing(((pp[6] + pp[10]) / 2), centerY, pp[8], pp[9]);

                float bscale = rightRefSpacing == 0 ? 1 : rspacing2 / rightRefSpacing;
                if (pp[9] > centerY) bscale = 0;
                float top = Math.min(pp[7], pp[11]) - standard[1]*scale*bscale;
                float bottom = Math.max(pp[7], pp[11]) + (height-standard[3])*scale;

                float angle = AppUtil.calcDegree(standard[0], standard[1], standard[2], standard[3]);
                float angle2 = AppUtil.calcDegree(pp[6], pp[7], pp[10], pp[11]);

                float[] m2 = {left, top, right, bottom};
                view.getPhotoMatrix().mapPoints(m2);

                rightLayer.setBounds(m2[0], m2[1], m2[2], m2[3]);
                rightLayer.setAngle(angle2 - angle);
            }

            // Both layers get one scale pulled toward the smaller side: 1.0 and 0.8 average to
            // 0.9, which is averaged again with 0.8 to give 0.85.
            float lscale = leftLayer.getScale();
            float rscale = rightLayer.getScale();
            float scale = (lscale + rscale)/2;
            scale = (scale+Math.min(lscale, rscale))/2;

            leftLayer.setScale(scale);
            rightLayer.setScale(scale);
            view.getPhotoMatrix().mapPoints(pp);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Loads the shape bitmap at path. Bounds are fitted only while the left layer has no bitmap,
     * so later shape changes keep the current placement and only swap the images.
     */
    public void loadBitmap(String path)
    {
        try {
            Bitmap bmp = ResMgr.getBitmapPath(path, 1);

            if (!leftLayer.hasBitmap()) buildLayers(bmp, points, leftLayer, rightLayer);
            leftLayer.setBitmap(bmp, false);

            Bitmap bmp2 = BitmapHelper.getFlipBitmap(bmp, 1);
            rightLayer.setBitmap(bmp2, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Hit-tests the view-space point against the enabled handles and picks the lowest index within
     * handleRadius plus 10 pixels. With no hit selectedIndex stays -1; any pending drag offset is
     * cleared either way.
     */
    public void selectPointAt(float x, float y)
    {
        try {
            selectedIndex = -1;
            dragDx = dragDy = 0;

            int i, count = points.length/2;
            for (i=0; i<count; i++)
            {
                if (isPointEnabled(i) && AppUtil.spacing(x, y, points[i*2], points[i*2+1]) < handleRadius + 10)
                {
                    selectedIndex = i;
                    break;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Switches to the given mode and reports its slider position as a percentage in x. Outside
     * mode 3, y carries firstIndex in mode 1 and secondIndex otherwise. With amount 125 and
     * maxScale 255, x is round(49.02) = 49.
     */
    public Point getModePoint(int mode)
    {
        this.mode = mode;

        Point pt = new Point();

        if (mode == 3)
        {
            pt.x = Math.round(eyebrowAmount / browMaxScale * 100);
        }
        else
        {
            pt.x = Math.round(amount / maxScale * 100);
            pt.y = this.mode == 1 ? firstIndex : secondIndex;
        }

        return pt;
    }

    /**
     * Adds the pending offset to the selected point and refits the layers around it. With no
     * selection the loop matches nothing, and only the drag state is cleared.
     */
    public void commitDrag()
    {
        try {
            int i, count = points.length/2;
            for (i=0; i<count; i++)
            {
                if (selectedIndex == i)
                {
                    points[i*2] += dragDx;
                    points[i*2+1] += dragDy;
                    refresh();
                    break;
                }
            }
            selectedIndex = -1;
            dragDx = dragDy = 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns to the initial state: no shape or color, brow layers cleared at alpha 125, and mask
     * layers cleared at alpha 0.
     */
    public void reset()
    {
        amount = 125; firstIndex = -1; secondIndex = -1;
        leftLayer.clear(); rightLayer.clear();
        leftLayer.setAlpha(amount);
        rightLayer.setAlpha(amount);

        eyebrowAmount = 0;
        leftMaskLayer.clear(); rightMaskLayer.clear();
        leftMaskLayer.setAlpha(eyebrowAmount);
        rightMaskLayer.setAlpha(eyebrowAmount);
    }

    /**
     * Records the offset from the ACTION_DOWN position, but only while a handle is selected.
     * points stays unchanged until commitDrag; meanwhile drawHandles shows the moved position.
     */
    public void moveDrag(float x, float y)
    {
        try {
            float ax = x - touchDown.x;
            float ay = y - touchDown.y;

            if (selectedIndex >= 0) {
                dragDx = ax;
                dragDy = ay;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Masks are drawn first so the brow layers sit over them, and handles are drawn last while
     * editing. Whether each right layer is drawn depends on its left partner's emptiness check.
     */
    public void drawLayers(Canvas canvas)
    {
        try {
            if (!leftMaskLayer.isEmpty())
            {
                leftMaskLayer.draw(canvas);
                rightMaskLayer.draw(canvas);
            }

            if (!leftLayer.isEmpty())
            {
                leftLayer.draw(canvas);
                rightLayer.draw(canvas);
            }

            if (editing) {
                drawHandles(canvas);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each enabled point gets a 2-pixel dot and a ring of handleRadius in strokePaint. The dragged
     * point is drawn at its pending offset and is also passed to Helpers.drawViewer.
     */
    public void drawHandles(Canvas canvas)
    {
        try {
            int i, count = points.length/2;
            for (i=0; i<count; i++)
            {
                if (!isPointEnabled(i)) continue;

                float px, py;
                if (selectedIndex == i)
                {
                    px = points[i*2] + dragDx;
                    py = points[i*2+1] + dragDy;
                    Helpers.drawViewer(view, canvas, px, py);
                }
                else
                {
                    px = points[i*2];
                    py = points[i*2+1];
                }

                canvas.drawCircle(px, py, 2, strokePaint);
                canvas.drawCircle(px, py, handleRadius, strokePaint);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws the brow layers with the inverse of the photo matrix, undoing the photo-to-view
     * mapping that buildLayers applied to their bounds; mask layers are not drawn here.
     */
    public void drawPreview(Canvas canvas)
    {
        try {
            Matrix m = new Matrix();
            view.getPhotoMatrix().invert(m);

            if (!leftLayer.isEmpty())
            {
                leftLayer.drawTransformed(canvas, m);
                rightLayer.drawTransformed(canvas, m);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public Bitmap getLeftBitmap() {
        return leftLayer.getBitmap();
    }

    /**
     * Ignored unless editing. A second finger sets touchState to 2, which holds until ACTION_UP,
     * so lifting that finger does not resume dragging. Every handled event ends with a redraw.
     */
    public void onTouch(MotionEvent event)
    {
        if (!editing) return;
        try {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    touchDown.set(event.getX(), event.getY());
                    selectPointAt(x, y);
                    touchState = 1;
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    touchState = 2;
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_MOVE: {
                    if (touchState == 1) {
                        moveDrag(event.getX(), event.getY());
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    commitDrag();
                    touchState = 0;
                    break;
                }
            }
            view.invalidate();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets pixel sizes from dp values, starts the brow layers at alpha 125 and the masks at
     * eyebrowAmount, and builds white anti-aliased 1dp paints. setFacePoints later replaces
     * baseRadius. maxScale is static, so resetting it here to 255 affects every instance.
     */
    public void initPaints()
    {
        touchState = 0;
        minRadius = AppUtil.dp2Px(5);
        baseRadius = AppUtil.dp2Px(20);
        defaultRadius = AppUtil.dp2Px(9);

        leftLayer.setFlags(false, false);
        rightLayer.setFlags(false, false);
        amount = 125;
        leftLayer.setAlpha(amount);
        rightLayer.setAlpha(amount);
        maxScale = 255;

        leftMaskLayer.setFlags(false, false);
        rightMaskLayer.setFlags(false, false);
        leftMaskLayer.setAlpha(eyebrowAmount);
        rightMaskLayer.setAlpha(eyebrowAmount);

        float strokeWidth = AppUtil.dp2Px(1);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    public DecoBrow(PhotoEditView view)
    {
        this.view = view;
        initPaints();
    }

    /**
     * Every point is enabled, so hit-testing and handle drawing cover all six.
     */
    public boolean isPointEnabled(int index) { return true; }

    /**
     * Copies the whole bitmap into an int array of width times height pixels, lets
     * NativeFunc.procHealColor work on it with the given rectangle, then writes it back. bmp must
     * be mutable, as the bitmaps built in buildMasks are, or setPixels throws and the error is
     * only printed.
     */
    public void applyHealColor(Bitmap bmp, int left, int top, int width, int height)
    {
        try {
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            int[] pixels = new int[w*h];
            bmp.getPixels(pixels, 0, w, 0, 0, w, h);

            NativeFunc.procHealColor(pixels, w, h, left, top, width, height);
            bmp.setPixels(pixels, 0, w, 0, 0, w, h);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds both mask layers. Each bitmap's size is its mask layer's fitted bounds converted to
     * image pixels. The texture is stretched into it and turned into a white shape with blurred
     * edges, which then goes through applyHealColor before being set on the layer.
     */
    public void buildMasks(boolean blur)
    {
        try {
            Bitmap bmpMask = ResMgr.getBitmapPath("textures/eyebrow_mask3.png", 1);
            // A copy, because buildLayers maps its points in place while the UI thread reads points.
            if (!leftMaskLayer.hasBitmap() || blur) buildLayers(bmpMask, points.clone(), leftMaskLayer, rightMaskLayer);

            // extractAlpha writes here where the blurred alpha bitmap sits relative to the source;
            // the blur spreads past the edges, so the offsets can be negative.
            int[] offset = new int[]{0, 0};

            Matrix m = new Matrix();
            view.getPhotoMatrix().invert(m);

            Rect rectLeft = new Rect();
            Rect rectRight = new Rect();
            computeBounds(rectLeft, rectRight);

            int destWidth, destHeight;
            float blurRadius;
            Bitmap bmpModify;
            Canvas destCanvas;
            Paint destPaint;
            Bitmap bmpBlur;
            Paint blurPaint;

            // mapRadius through the inverse matrix turns the view-space layer size into image
            // pixels. If a size truncates to 0, createBitmap throws and the catch ends the method.
            destWidth = (int) m.mapRadius(leftMaskLayer.getWidth());
            destHeight = (int) m.mapRadius(leftMaskLayer.getHeight());

            bmpModify = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
            destCanvas = new Canvas(bmpModify);
            destCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            destPaint = new Paint();
            destPaint.setFilterBitmap(true);
            destCanvas.drawBitmap(bmpMask, new Rect(0, 0, bmpMask.getWidth(), bmpMask.getHeight()), new Rect(0, 0, bmpModify.getWidth(), bmpModify.getHeight()), destPaint);

            // The division is done on integers before conversion, so a height of 100 gives a blur
            // radius of 12, not 12.5.
            blurRadius = destHeight/8;
            blurPaint = new Paint();
            blurPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
            bmpBlur = bmpModify.extractAlpha(blurPaint, offset);

            // The canvas is cleared and only the alpha-only bitmap is drawn back. drawBitmap tints
            // such a bitmap with the paint color, so the result is white with the blurred mask's
            // opacity.
            destPaint.setColor(Color.WHITE);
            destCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            destCanvas.drawBitmap(bmpBlur, offset[0], offset[1], destPaint);

            bmpBlur.recycle();
            // rectLeft comes from computeBounds over the view-space points.
            applyHealColor(bmpModify, rectLeft.left, rectLeft.top, rectLeft.width(), rectLeft.height());
            leftMaskLayer.setBitmap(bmpModify, false);

            // flipH is applied to bmpMask itself before the same steps run for the right side; the
            // texture is recycled only after both sides are done.
            BitmapHelper.flipH(bmpMask);

            destWidth = (int) m.mapRadius(rightMaskLayer.getWidth());
            destHeight = (int) m.mapRadius(rightMaskLayer.getHeight());

            bmpModify = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
            destCanvas = new Canvas(bmpModify);
            destCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            destPaint = new Paint();
            destPaint.setFilterBitmap(true);
            destCanvas.drawBitmap(bmpMask, new Rect(0, 0, bmpMask.getWidth(), bmpMask.getHeight()), new Rect(0, 0, bmpModify.getWidth(), bmpModify.getHeight()), destPaint);

            blurRadius = destHeight/8;
            blurPaint = new Paint();
            blurPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
            bmpBlur = bmpModify.extractAlpha(blurPaint, offset);

            destPaint.setColor(Color.WHITE);
            destCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            destCanvas.drawBitmap(bmpBlur, offset[0], offset[1], destPaint);

            bmpBlur.recycle();
            applyHealColor(bmpModify, rectRight.left, rectRight.top, rectRight.width(), rectRight.height());
            rightMaskLayer.setBitmap(bmpModify, false);
            bmpMask.recycle();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Mode 1 picks a shape: index 0 clears both layers and the color choice, and any other index
     * loads data.path. Mode 2 recolors with colorTable[data.index], but only once a shape is
     * present; otherwise the user is prompted. Other modes only redraw.
     */
    public void onMakeupChanged(MakeupStudio.HairArgs data)
    {
        if (mode == 1)
        {
            if ((firstIndex = data.index) == 0)
            {
                secondIndex = -1;
                leftLayer.clear(); rightLayer.clear();
            }
            else
                loadBitmap(data.path);
        }
        else if (mode == 2)
        {
            if (!leftLayer.isEmpty())
            {
                secondIndex = data.index;
                int color = Helpers.colorTable[secondIndex];
                leftLayer.setColor(color);
                rightLayer.setColor(color);
            }
            else
                view.showMessage(EditorMessages.MESSAGE_PLEASE_SELECT);
        }
        view.invalidate();
    }

    /**
     * The alpha reached at a slider value of 100: 255 for the brow layers, 250 for the masks.
     */
    public static float maxScale = 255;
    public static float browMaxScale = 250;

    public void onStateChanged(boolean isChecked)
    {

    }

    /**
     * With axis false, fp must hold at least 54 floats read as x,y pairs. One end of each brow is
     * averaged from two pairs. The method then records the reference spacings, copies the photo
     * matrix, sizes the handles and maps the points to view space. With axis true it only refits
     * the layers.
     */
    public void setFacePoints(int width, float[] fp, boolean axis)
    {
        try {
            if (!axis) {
                points = new float[12];

                points[0] = (fp[34] + fp[36])/2;
                points[1] = (fp[35] + fp[37])/2;

                points[2] = fp[38];
                points[3] = fp[39];

                points[4] = fp[42];
                points[5] = fp[43];

                points[6] = fp[44];
                points[7] = fp[45];

                points[8] = fp[48];
                points[9] = fp[49];

                points[10] = (fp[50] + fp[52])/2;
                points[11] = (fp[51] + fp[53])/2;

                // The reference spacing is taken before mapping, in fp's coordinates, which is the
                // same image space buildLayers measures in.
                float centerX = (points[0] + points[4])/2;
                float centerY = (points[1] + points[5])/2;

                leftRefSpacing = AppUtil.spacing(centerX, centerY, points[2], points[3]);

                centerX = (points[6] + points[10])/2;
                centerY = (points[7] + points[11])/2;
                rightRefSpacing = AppUtil.spacing(centerX, centerY, points[8], points[9]);

                savedMatrix = new Matrix(view.getPhotoMatrix());

                // baseRadius becomes a quarter of the distance between the two pairs averaged into
                // points[0]. Mapped and capped at 20dp, it bounds the mapped 9dp default handle
                // from above, while minRadius bounds it from below.
                baseRadius = AppUtil.spacing(fp[34], fp[35], fp[36], fp[37])/4;

                float maxRadius = savedMatrix.mapRadius(baseRadius);
                maxRadius = Math.min(maxRadius, AppUtil.dp2Px(20));
                handleRadius = savedMatrix.mapRadius(defaultRadius);
                handleRadius = AppUtil.clamp(handleRadius, minRadius, maxRadius);

                savedMatrix.mapPoints(points);
            }

            if (axis)
            {
                rebuildLayers();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void finishEdit(boolean cancel)
    {
        try {
            // With cancel true, the layers, indices, alphas and points go back to what saveState
            // captured. With cancel false, only the snapshots are dropped and the current edits
            // stay.
            if (cancel)
            {
                leftLayer.restoreFrom(leftSnapshot);
                rightLayer.restoreFrom(rightSnapshot);

                firstIndex = savedState[0];
                secondIndex = savedState[1];
                amount = savedState[2];
                eyebrowAmount = savedState[3];
                leftMaskLayer.setAlpha(eyebrowAmount);
                rightMaskLayer.setAlpha(eyebrowAmount);

                // saveState stored originalPoints in image coordinates. They are mapped in place
                // through the current matrix so they land correctly after any zoom or pan, then
                // copied into points before the refit.
                view.getPhotoMatrix().mapPoints(originalPoints);
                for (int i=0; i<points.length; i++) points[i] = originalPoints[i];
                rebuildLayers();
            }
            else
            {
                leftSnapshot.clear();
                rightSnapshot.clear();
            }

            // setEditing(false) never shows the prompt and triggers the redraw; mode -1 closes the
            // session.
            editing = false;
            setEditing(false);
            mode = -1;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void refresh()
    {
        try {
            rebuildLayers();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Outside mode 3, editing needs a chosen shape: firstIndex is -1 before any choice and 0 after
     * index 0 cleared the layers, and both refuse with a prompt. Returns the state actually set.
     */
    public boolean setEditing(boolean bEdit)
    {
        if (mode != 3 && bEdit && firstIndex <= 0)
        {
            view.showMessage(EditorMessages.MESSAGE_PLEASE_SELECT);
            bEdit = false;
        }

        editing = bEdit;
        view.invalidate();
        return editing;
    }

    /**
     * Refits both brow layers around the current points; buildLayers reads only the size of the
     * left bitmap. The mask layers are fitted only in buildMasks.
     */
    public void rebuildLayers()
    {
        try {
            if (!leftLayer.isEmpty())
            {
                buildLayers(leftLayer.getBitmap(), points, leftLayer, rightLayer);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Maps a slider percentage to alpha. In mode 3, 50 gives 50/100*250 = 125 on the masks;
     * otherwise 50 gives 127.5, truncated to 127, on the brow layers.
     */
    public void setAmount(int width, int height, int a)
    {
        if (mode == 3)
        {
            eyebrowAmount = (int)(a/100f*browMaxScale);
            leftMaskLayer.setAlpha(eyebrowAmount);
            rightMaskLayer.setAlpha(eyebrowAmount);
        }
        else
        {
            amount = (int)(a/100f*maxScale);

            leftLayer.setAlpha(amount);
            rightLayer.setAlpha(amount);
        }
    }

    /**
     * In mode 3, masks are built in the background the first time a nonzero strength is released;
     * later changes only alter alpha through setAmount. Outside mode 3 the user is prompted if no
     * shape is loaded.
     */
    public void onSliderRelease(int imgWidth, int imgHeight, int value)
    {
        if (mode == 3)
        {
            if (leftMaskLayer.isEmpty() && eyebrowAmount > 0) generateMasksAsync();
        }
        else {
            if (leftLayer.isEmpty()) view.showMessage(EditorMessages.MESSAGE_PLEASE_SELECT);
        }
        view.invalidate();
    }

    /**
     * Opens a session in mode 1 with editing off. It captures what finishEdit(true) restores: the
     * points, copied into originalPoints and converted to image space; copies of both brow layers;
     * and the four indices and amounts. originalPoints is allocated on first use. Mask layers are
     * not copied.
     */
    public void saveState()
    {
        try {
            editing = false;
            mode = 1;
            touchState = 0;

            if (originalPoints == null) originalPoints = new float[points.length];
            for (int i = 0; i < points.length; i++) originalPoints[i] = points[i];

            Matrix m = new Matrix();
            view.getPhotoMatrix().invert(m);
            m.mapPoints(originalPoints);

            leftSnapshot.copyFrom(leftLayer);
            rightSnapshot.copyFrom(rightLayer);
            savedState[0] = firstIndex;
            savedState[1] = secondIndex;
            savedState[2] = amount;
            savedState[3] = eyebrowAmount;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Moves layers, snapshots and masks from savedMatrix to the new photo matrix, so setFacePoints
     * must have run first; handle sizes are recomputed as in setFacePoints.
     */
    public void applyMatrix(Matrix matrix)
    {
        try {
            leftLayer.transform(savedMatrix, matrix);
            rightLayer.transform(savedMatrix, matrix);

            leftSnapshot.transform(savedMatrix, matrix);
            rightSnapshot.transform(savedMatrix, matrix);

            leftMaskLayer.transform(savedMatrix, matrix);
            rightMaskLayer.transform(savedMatrix, matrix);

            float maxRadius = matrix.mapRadius(baseRadius);
            maxRadius = Math.min(maxRadius, AppUtil.dp2Px(20));
            handleRadius = matrix.mapRadius(defaultRadius);
            handleRadius = AppUtil.clamp(handleRadius, minRadius, maxRadius);

            // Points go back to image space through the old matrix and forward through the new
            // one, so this must precede replacing savedMatrix. The copy keeps later changes to the
            // caller's matrix out.
            Matrix m = new Matrix();
            savedMatrix.invert(m);
            m.mapPoints(points);
            matrix.mapPoints(points);

            savedMatrix = new Matrix(matrix);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows the loading dialog on the UI thread, runs buildMasks(true) on a background thread so
     * the mask bounds are refitted, then hides the dialog and redraws. The result is always true
     * and is not inspected.
     */
    public void generateMasksAsync()
    {
        new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                buildMasks(true);
                return true;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                DlgUtil.showLoading(view.context); // Loading show
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                DlgUtil.hideLoading(); // Loading hide
                view.invalidate();
            }
        }.execute();
    }

    /**
     * Applies a stored choice in one step: shape index and bitmap, alpha from the percentage (40
     * gives 102), and the color when colorIndex is not negative, otherwise keeping the current
     * color. A negative amount is stored but not applied to the layers.
     */
    public void applyPreset(String fileName, int shapeIndex, int colorIndex, int amount, int padOption)
    {
        try {
            firstIndex = shapeIndex;
            loadBitmap(fileName);

            int preamount = (int)(amount/100f*maxScale);
            this.amount = preamount;
            if (preamount >= 0) {
                leftLayer.setAlpha(this.amount);
                rightLayer.setAlpha(this.amount);
            }

            if (colorIndex >= 0) {
                secondIndex = colorIndex;
                int color = Helpers.colorTable[secondIndex];
                leftLayer.setColor(color);
                rightLayer.setColor(color);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
};
