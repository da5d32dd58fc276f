/*
 * Edits lip color and teeth whitening on one face of a photo through draggable mouth landmarks.
 * setFaceData picks 20 mouth landmarks, a crop box and radii; refreshPoints maps them into view
 * space for touch handling and drawing. Touch events select, drag and release a point, and each
 * release or color, strength or mouth-state change starts onChangeMakeupLipTeeth. That task draws
 * a mask from the points in crop coordinates and hands it to native lipstick or whitening code.
 * commitOrRevert either bakes the lipstick layer into the photo and stores the edited points in
 * image space, or restores the saved color choices, then frees the buffers.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.MathUtil;
import com.prinotra.android.libapi.ResMgr;

import tasks.BackgroundTask;

public class LipMakeupTool {

    private MakeupView view;
    /**
     * Mode 0 means idle: onDraw and onViewMatrixChanged do nothing. Mode 10 picks a teeth color
     * and LUT, 11 whitens teeth, 20 is compare mode (no re-render, no status text), and any other
     * value runs lipstick.
     */
    private int mode = 0; // 当前模式, 11 为牙齿美白
    private int faceIndex = -1;
    private Paint pointPaint; // 选择点的画笔
    private Paint bitmapPaint, dotPaint;
    private int[] upperLipIndices, lowerLipIndices, contourIndices, teethIndices; // 上唇，下唇，轮廓，牙齿关键点索引
    private int topIndex, rightCornerIndex, centerIndex, leftCornerIndex; // 上唇顶点、嘴角右、唇中心、嘴角左关键点索引
    /**
     * The landmarks in view coordinates, 20 (x, y) pairs after setFaceData. They are built from
     * originalPoints by refreshPoints and kept in step with zoom and pan by onViewMatrixChanged.
     */
    private float[] points = null; // 当前记录点坐标
    private int lipColorIndex = -1, teethColorIndex = 0; // 唇色、牙齿色选择索引
    /**
     * Offset of the dragged point from downPoint in view pixels. It is added to points only on
     * release, so drawing shows the drag while the stored point stays put.
     */
    private float dragDx, dragDy;
    private boolean mouthOpen = false; // 当前图是否张开嘴
    private int strength = 70;
    /**
     * Single-channel coverage mask the size of bounds. It is reused while its size still matches
     * and is redrawn on every render.
     */
    private Bitmap maskBitmap = null;
    private Bitmap lutBitmap = null;
    private ArtLayer renderer = new ArtLayer();
    /**
     * Crop rectangle around the mouth in image pixels. Mask size and native offsets come from it,
     * and it also limits how far a point may be dragged.
     */
    private Rect bounds = new Rect();
    private float lipHeight = 0.0f;
    private boolean active = false;
    /**
     * edgeMargin and tuneRadius are image-space lengths; touchRadius is tuneRadius mapped to view
     * space and clamped between the palette margins.
     */
    private float edgeMargin = 0.0f, touchRadius = 0.0f, tuneRadius = 0.0f; // 触屏响应距离
    /**
     * The same landmarks as points, but in image coordinates. Apply writes the edited positions
     * back here.
     */
    public float[] originalPoints = null;
    private int accentColor = Color.parseColor("#fccc87"); // 触点颜色
    /**
     * refreshPoints stores the lip and teeth color indices in slots 0 and 1, and a revert restores
     * them from there.
     */
    private int[] savedState = new int[4];

    private Path path = new Path();
    private RectF rect = new RectF(); // 用于绘制标尺的临时变量
    /**
     * pending is set by prepareMode and cleared by refreshPoints; it controls which lip palette
     * entry prepareMode reports as selected. While symmetric is true, the two mouth corners can't
     * be picked, aren't drawn, and the half-lip outlines pass through the center point instead of
     * the corners.
     */
    private boolean pending = false, symmetric = true;
    private PointF tmpPoint = new PointF();
    /**
     * Float array reused for native calls. Its length depends on the caller: 16 plus the point
     * count for lipstick, and at least 10 for teeth.
     */
    private float[] nativeBuffer = null;

    // 触屏操作
    private int touchState = 0; // 触屏的当前状态以及选择的点
    private PointF downPoint = new PointF();
    private int selectedIndex = -1;
    /**
     * When true, a strength change outside teeth mode renders the lipstick again; otherwise only
     * the layer's strength is updated.
     */
    public static boolean rerenderOnStrength;
    public static boolean compareMode;

    public LipMakeupTool(MakeupView view) {
        this.view = view;
        initPaints();
    }

    /**
     * Shows the on or off status message (skipped in compare mode) and updates the compare button.
     * active is set even if the UI calls throw, and while it is false, touch events and point
     * drawing are ignored.
     */
    public boolean setActive(boolean newState) {
        try {
            if (mode != 20) {
                String msg;
                if (mode == 11) {
                    msg = view.getResString((newState) ? StringRes.teethTuneOn : StringRes.teethTuneOff);
                }
                else
                    msg = view.getResString((newState) ? StringRes.lipTuneOn : StringRes.lipTuneOff);
                // 状态行提示信息
                view.showEditorMessage(msg, null);
            }

            // 比较按钮提示
            view.getEditor().setCompareButton(newState, mouthOpen, StringRes.compareHint);
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }

        active = newState;
        return active;
    }

    /**
     * Sets the lip strength and updates the preview, ignored in teeth whitening mode
     * @param inten the strength value
     */
    public void setLipStrength(int action, int param, int inten) {
        try {
            if (mode == 11)
                return;

            // Stores the strength and passes it to the layer without starting a new render, so the
            // preview follows the slider cheaply.
            strength = inten;
            renderer.setStrength(inten);
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Updates the strength and renders the effect again
     * @param inten the strength value
     */
    public void onStrengthChanged(int action, int param, int inten) {
        try {
            // Whitening is baked into the photo by native code, so any strength change must render
            // again.
            if (mode == 11) {
                strength = inten;

                // 开始渲染美白效果
                onChangeMakeupLipTeeth();
            }
            else {
                strength = inten;

                if (rerenderOnStrength) {
                    // 开始渲染口红效果
                    onChangeMakeupLipTeeth();
                } else {
                    renderer.setStrength(inten);
                }
            }
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }

        // Runs even when a render was started, so the current state shows at once and the task
        // refreshes again when it finishes.
        view.refreshView();
    }

    /**
     * Refresh tuning points after view requires
     */
    public void refreshPoints() {
        try {
            // A refresh ends the mode switch begun by prepareMode and hides the tuning points
            // until setActive turns them on.
            pending = false;
            active = false;

            Matrix matrix = view.getViewMatrix();
            // For example, a tuneRadius of 10 image pixels at 3x zoom maps to 30 view pixels, then
            // is clamped between the two palette margins.
            touchRadius = MathUtil.clamp(matrix.mapRadius(tuneRadius),
                    PaletteColors.SMALL_MARGIN, PaletteColors.LARGE_MARGIN);

            // 映射坐标
            if (points == null || points.length != originalPoints.length)
                points = new float[originalPoints.length];

            System.arraycopy(originalPoints, 0, points, 0, originalPoints.length);
            matrix.mapPoints(points);

            // 标尺数据
            rect.set(bounds);
            // The crop box is mapped into view space so the layer can position its bitmap over the
            // photo.
            matrix.mapRect(rect);
            renderer.setRect(rect);

            savedState[0] = lipColorIndex;
            savedState[1] = teethColorIndex;
        }
        catch (Exception e){
            AppUtil.handleException(e);
        }
    }

    /**
     * Prepare tool items before mode switching
     * @param newMode on of the defined tool modes
     * @return tool parameters
     */
    public MakeupStudio.ToolParams prepareMode(int newMode) {
        // The returned params set the slider start value and which palette item is highlighted.
        MakeupStudio.ToolParams params = new MakeupStudio.ToolParams();

        try {
            mode = newMode;

            if (newMode == 11) {
                params.leftValue = 60;
                params.hasSelection = true;
                // Dropping the color LUT makes applyTeethWhiten load the default whitening table
                // the next time it runs.
                if(lutBitmap != null && !lutBitmap.isRecycled())
                    lutBitmap.recycle();

                lutBitmap = null;
            } else {
                params.leftValue = 80;
                params.hasSelection = true;

                if (newMode == 10) {
                    params.selectedIndex = teethColorIndex;
                } else {
                    // A lip entry is highlighted only when the mode switch is still pending or no
                    // color was chosen. For example, index -1 gives entry 0; index 3 with pending
                    // false gives -1 (no highlight); with pending true it gives 3.
                    params.selectedIndex = (pending || lipColorIndex < 0) ?
                            Math.max(lipColorIndex, 0) : -1;
                }
            }

            // The stored strength is reset to the mode's default, so the next render uses the
            // slider's starting value.
            strength = params.leftValue;
            pending = true;
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }

        return params;
    }

    /**
     * Notified view's matrix changed during any action, like zoom or drag
     * @param oldMatrix old transform matrix
     * @param newMatrix new transform matrix
     */
    public void onViewMatrixChanged(Matrix oldMatrix, Matrix newMatrix) {
        try {
            if (mode != 0) {
                renderer.onMatrixChanged(oldMatrix, newMatrix);

                // Each point is moved back to image space with the old matrix's inverse, then
                // forward with the new one. This keeps the points on the same spot of the photo
                // without needing originalPoints.
                Matrix pm = new Matrix();
                oldMatrix.invert(pm);
                pm.mapPoints(points);
                newMatrix.mapPoints(points);

                // The view radius is recomputed because zoom changes how many screen pixels the
                // image radius covers.
                touchRadius = MathUtil.clamp(
                        newMatrix.mapRadius(tuneRadius),
                        PaletteColors.SMALL_MARGIN, PaletteColors.LARGE_MARGIN);
            }
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void onChangeMakeupLipTeeth() {
        Log.d("LipsTune", "# onChangeMakeupLipTeeth...");

        // Rendering runs off the UI thread. mode and strength are read when the task runs, not
        // when it is created.
        new BackgroundTask(){

            @Override
            protected Boolean doInBackground() {
                // Holding the view lock keeps the native effect and the photo bitmap from being
                // used by other view code during the render.
                synchronized (view.getObjLock()) {
                    if (mode == 11) {
                        applyTeethWhiten(1, strength);
                    }
                    else {
                        // Lipstick uses the current mode value as the native style type, with the
                        // palette color from getLipColor.
                        int color = getLipColor();
                        applyLipstick(mode, color, 1, strength);
                    }
                }

                return true;
            }

            @Override
            protected void onPreExecute() {
                if (mode != 11)
                    view.refreshEditor();
            }

            @Override
            protected void onPostExecute(Object result) {
                onDone((Boolean) result);
            }

            protected void onDone(Boolean result) {
                // After rendering, the editor is finished, the layer strength is reapplied and the
                // view is redrawn.
                view.finishEditing();
                renderer.setStrength(strength);
                view.refreshView();
            }

        }.execute();
    }

    /**
     * Call on touch event, and in mode, find a point and select it
     * @param x touch point x position
     * @param y touch point y position
     */
    public void selectPointAt(float x, float y) {
        try {
            selectedIndex = -1;
            dragDx = dragDy = 0.0f;
            downPoint.set(x, y);

            // Points are tested in index order, and the first one within touchRadius is selected,
            // even if a later one is closer.
            int len = (points.length / 2);
            for (int i = 0; i < len; ++i) {
                // In symmetric mode the corner points can't be selected, so the upper and lower
                // outlines stay joined at the center.
                if (symmetric && (i == rightCornerIndex || i == leftCornerIndex))
                    continue;

                if (mode == 11) {
                    if (isTeethIndex(i) && MathUtil.distance(x, y,
                            points[i * 2], points[i * 2 + 1]) <= touchRadius) {
                        selectedIndex = i;
                        break;
                    }
                }
                else if (mode != 11 &&
                        MathUtil.distance(x, y, points[i * 2], points[i * 2 + 1])
                                <= touchRadius) {
                    // With the mouth closed only the 12 contour points can be selected; with it
                    // open, any point that is not skipped as a corner can.
                    if (!mouthOpen && isContourIndex(i) || mouthOpen) {
                        selectedIndex = i;
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Refresh the points and enter compare mode
     * 进入口红/去齿黄的比较状态
     */
    public void enterCompareMode() {
        try {
            refreshPoints();
            // Mode 20 is set after refreshPoints, so the points are refreshed for the current edit
            // before rendering stops.
            mode = 20;
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Reset selected point
     */
    public void releasePoint() {
        try {
            if (selectedIndex >= 0) {
                // The loop finds the selected index and adds the clamped drag offset to that
                // point's coordinates.
                int len = points.length / 2;
                for (int i = 0; i < len; ++i) {
                    if (selectedIndex == i) {
                        points[i * 2] += dragDx;
                        points[i * 2 + 1] += dragDy;
                        break;
                    }
                }

                // Compare mode shows a fixed result, so a drag there moves the point without
                // rendering again.
                if (mode != 20) {
                    // 在编辑状态重绘唇彩/口红
                    onChangeMakeupLipTeeth();
                }
            }

            // The selection and offset are cleared in every case, so a tap that hit no point
            // leaves no drag behind.
            selectedIndex = -1;
            dragDx = dragDy = 0.0f;
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Applies a palette lip color with the given style
     * @param makeType style type, mapped to a lipstick mode
     * @param styleID palette color index
     * @param alpha intensity passed to the native effect
     * @param realStrength strength used for the preview
     * @return native result, or -1 for an invalid color index
     */
    public int applyYouLookLips(int makeType, int styleID, int alpha, int realStrength) {
        Log.d("LipsTune", "# setYouLookLips colorId = " + styleID);
        int err = 0;

        try {
            if (styleID < 0 || styleID >= PaletteColors.PINK_PALETTE.length)
                return -1;

            // The style number is changed into a native lipstick type: 1→2, 2→5, 3→4, 4→3, 5→6,
            // and any other value gives type 1.
            int type = 1;
            if (makeType == 1)
                type = 2;
            else if (makeType == 2)
                type = 5;
            else if (makeType == 3)
                type = 4;
            else if (makeType == 4)
                type = 3;
            else if (makeType == 5)
                type = 6;

            int color = PaletteColors.PINK_PALETTE[styleID];
            this.strength = realStrength;
            // Renders at full strength 100, while the layer shows realStrength, so the slider can
            // then change the strength without a new render.
            err = applyLipstick(type, color, alpha, 100); // 原图效果预览
            renderer.setStrength(strength); // 唇彩调节预览
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }

        return err;
    }

    /**
     * Draws the teeth mask and applies the whitening effect natively
     * @param intensity first native parameter
     * @param inten strength value
     * @return native result, 0 on failure
     */
    public int applyTeethWhiten(int intensity, int inten) {
        Log.d("LipsTune", "# applyMakeupTeethWhiten...");
        int err = 0;

        try{
            // Dependent variables
            int ofsx = bounds.left;
            int ofsy = bounds.top;
            int maskWidth = bounds.width();
            int maskHeight = bounds.height();

            // Check LUT texture
            if (lutBitmap == null || lutBitmap.isRecycled())
                lutBitmap = ResMgr.getBitmapPath("store_data/whiten_lut.png", 1);

            // build blurred teeth mask
            float maxBlurR = (float) Math.sqrt(bounds.height()) * 1.2f;
            // The blur grows with lip height but is held between 3.5 and a limit that grows with
            // crop height. For example, a crop height of 100 gives a limit of 12, and a lipHeight
            // of 40 gives a radius of 6.
            float blurR = MathUtil.clamp(lipHeight * 0.15f, 3.5f, maxBlurR);
            Paint resPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            resPaint.setAlpha(255);
            resPaint.setColor(Color.WHITE);
            resPaint.setStyle(Paint.Style.FILL);
            resPaint.setMaskFilter(new BlurMaskFilter(blurR, BlurMaskFilter.Blur.NORMAL));
            Log.d("LipsTune", " drawTeethMask blurR = " + blurR + ". Max=" + maxBlurR);

            if (maskBitmap == null || maskBitmap.getWidth() != maskWidth
                    || maskBitmap.getHeight() != maskHeight) {
                maskBitmap = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ALPHA_8);
            }
            maskBitmap.eraseColor(0);

            // At least 10 floats are needed because the parameter header below fills slots 0 to 8.
            int fsize = Math.max(10, points.length);
            if (nativeBuffer == null || nativeBuffer.length != fsize)
                nativeBuffer = new float[fsize];

            // The view-space points are copied, mapped back to image space with the inverse view
            // matrix, then shifted into crop coordinates.
            System.arraycopy(points, 0, nativeBuffer, 0, points.length);
            Matrix invMatrix = new Matrix();
            view.getViewMatrix().invert(invMatrix);
            invMatrix.mapPoints(nativeBuffer);
            int vlen = points.length / 2;
            for (int i = 0; i < vlen; ++i) {
                nativeBuffer[i*2  ] -= ofsx;
                nativeBuffer[i*2+1] -= ofsy;
            }

            Canvas canvas = new Canvas(maskBitmap);
            // The teeth outline is drawn from the buffer before the parameter header overwrites
            // its first slots. Reversing this order would corrupt the polygon.
            buildPolygonPath(path, nativeBuffer, teethIndices, 0);
            canvas.drawPath(path, resPaint);
            canvas.setBitmap(null);

            // native parameters
            nativeBuffer[0] = intensity;
            nativeBuffer[1] = 3.0f;
            nativeBuffer[2] = ofsx;
            nativeBuffer[3] = ofsy;
            nativeBuffer[4] = maskWidth;
            nativeBuffer[5] = maskHeight;
            nativeBuffer[6] = inten;
            nativeBuffer[7] = (lutBitmap != null) ? lutBitmap.getWidth() : 0;
            nativeBuffer[8] = (lutBitmap != null) ? lutBitmap.getHeight() : 0;

            err = NativeFunc.procMakeupTeeth(nativeBuffer, maskBitmap, lutBitmap);
            // A positive result means the effect ran; the result is merged into the pixels and
            // copied back into the view's photo bitmap, so whitening is already in the photo
            // before any commit.
            if (err > 0) {
                byte[] args = new byte[1];
                args[0] = 0;
                NativeFunc.procMergeInPixels(1, inten, args, 0, -1);
                NativeHelper.nativeGetPhoto(view.photoBitmap, 2);
            }
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }

        return err;
    }

    /**
     * Draws the lip mask and applies the lipstick effect natively
     * @param modeType the specific mode of lipstick
     * @param color input lipstick color
     * @param intensity first native parameter
     * @param inten strength value, not passed to the native effect
     * @return native result, 0 on failure
     */
    private int applyLipstick(int modeType, int color, int intensity, int inten) {
        Log.d("LipsTune", "# applyMakeupLipstick...");
        int err = 0;

        try {
            // Dependent variables
            int maskWidth = bounds.width();
            int maskHeight = bounds.height();

            //-- 1. Preparation
            // Check deco-lips.
            Bitmap decoraLips = renderer.getBitmap();
            // The lipstick result goes into the layer's own bitmap, created once at crop size and
            // fully transparent. The effect is drawn over the photo, not into it.
            if (decoraLips == null || decoraLips.isRecycled()) {
                Log.d("LipsTune", " Create new bitmap for deco-lips...");

                decoraLips = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
                decoraLips.setHasAlpha(true);
                decoraLips.eraseColor(0);
                renderer.setBitmap(decoraLips, false);
            }

            // init NativeFunc parameters
            int fsize = points.length + 16;
            if (nativeBuffer == null || nativeBuffer.length != fsize)
                nativeBuffer = new float[fsize];

            System.arraycopy(points, 0, nativeBuffer, 16, points.length);
            Matrix invMatrix = new Matrix();
            view.getViewMatrix().invert(invMatrix);
            // The whole buffer is inverse-mapped, and slots 0 to 14 are written afterwards, so the
            // transform does not change those parameters.
            invMatrix.mapPoints(nativeBuffer);
            for (int i = 0; i < (points.length / 2); ++i) {
                nativeBuffer[16 + i * 2] -= bounds.left;
                nativeBuffer[16 + i * 2 +1] -= bounds.top;
            }
            nativeBuffer[0] = intensity;
            nativeBuffer[1] = -1.0f;
            nativeBuffer[2] = faceIndex;
            nativeBuffer[3] = modeType;
            nativeBuffer[4] = bounds.left;
            nativeBuffer[5] = bounds.top;
            nativeBuffer[6] = maskWidth;
            nativeBuffer[7] = maskHeight;
            nativeBuffer[8] = color;
            nativeBuffer[9] = 100.0f;
            nativeBuffer[10] = (lutBitmap != null) ? lutBitmap.getWidth() : 0;
            nativeBuffer[11] = (lutBitmap != null) ? lutBitmap.getHeight() : 0;
            nativeBuffer[12] = 100.0f;
            nativeBuffer[13] = lipHeight;
            nativeBuffer[14] = points.length;

            //-- 2. Modified DrawLipsColor, use Mask
            Paint resPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            resPaint.setAlpha(255);
            resPaint.setColor(Color.WHITE);
            resPaint.setStyle(Paint.Style.FILL);
            // The outline stroke widens the mask edge and is capped at 7 pixels. For example, a
            // lipHeight of 100 gives 5, and 200 gives the cap of 7.
            float outlW = Math.min(lipHeight * 0.05f, 7.0f);
            Paint linePaint = new Paint();
            linePaint.setAntiAlias(true);
            linePaint.setColor(Color.WHITE);
            linePaint.setStrokeWidth(outlW);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeJoin(Paint.Join.ROUND);
            linePaint.setStrokeCap(Paint.Cap.ROUND);

            if (maskBitmap == null || maskBitmap.getWidth() != maskWidth
                    || maskBitmap.getHeight() != maskHeight) {
                maskBitmap = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ALPHA_8);
            }
            Canvas canvas = new Canvas(maskBitmap);
            maskBitmap.eraseColor(0);
            Log.d("LipsTune", " drawLipsColor outlW = " + outlW + ", LipHz = " + lipHeight);

            // A closed mouth fills one outer contour. An open mouth fills the upper and lower lips
            // separately, leaving the gap between them out of the mask.
            if (!mouthOpen) {
                buildLipPath(path, nativeBuffer, contourIndices, 16);
                canvas.drawPath(path, resPaint);
                canvas.drawPath(path, linePaint);
            } else {
                buildLipHalfPath(path, nativeBuffer, upperLipIndices, 16, true);
                canvas.drawPath(path, resPaint);
                canvas.drawPath(path, linePaint);

                buildLipHalfPath(path, nativeBuffer, lowerLipIndices, 16, false);
                canvas.drawPath(path, resPaint);
                canvas.drawPath(path, linePaint);
            }
            canvas.setBitmap(null);

            //-- 3. Apply lipstick in native code
            err = NativeFunc.procMakeupLipstick(nativeBuffer, decoraLips, maskBitmap, lutBitmap);
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }

        return err;
    }

    /**
     * 根据关键点构造唇轮廓
     */
    public void buildLipPath(Path path, float[] points, int[] lipIndices, int ofsPts) {
        try{
            path.reset();

            // Each landmark is used as a quadratic control point and each curve ends at the
            // midpoint to the next one, giving a smooth outline through the midpoints. The path
            // starts and ends at the first landmark.
            int index = lipIndices[0];
            PointF topPoint = new PointF(points[ofsPts + index * 2], points[ofsPts + index * 2 + 1]);
            PointF point0 = new PointF(), point1 = new PointF();
            path.moveTo(topPoint.x, topPoint.y);

            int len = lipIndices.length;
            for (int i = 1; i < len; ++i) {
                int index0 = lipIndices[i - 1];
                int index1 = lipIndices[i];

                point0.set(points[ofsPts + index0 * 2], points[ofsPts + index0 * 2 + 1]);
                point1.set(points[ofsPts + index1 * 2], points[ofsPts + index1 * 2 + 1]);
                path.quadTo(point0.x, point0.y, (point1.x + point0.x) / 2.0f, (point1.y + point0.y) / 2.0f);

                // On reaching the center landmark, a straight line to the point itself gives a
                // sharp corner there instead of a rounded one.
                if (index1 == centerIndex) {
                    path.lineTo(point1.x, point1.y);
                }
            }
            path.lineTo(topPoint.x, topPoint.y);
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * 根据关键点构造上唇或下唇轮廓
     */
    public void buildLipHalfPath(Path path, float[] points, int[] lipIndices,
                                 int ofsPts, boolean isTop) {
        try{
            path.reset();

            int index = lipIndices[0];
            PointF topPoint = new PointF(points[ofsPts + index * 2], points[ofsPts + index * 2 + 1]);
            PointF point0 = new PointF(), point1 = new PointF();
            path.moveTo(topPoint.x, topPoint.y);

            int len = lipIndices.length;
            for (int i = 1; i < len; ++i) {
                int index0 = lipIndices[i - 1];
                int index1 = lipIndices[i];

                point0.set(points[ofsPts + index0 * 2], points[ofsPts + index0 * 2 + 1]);
                point1.set(points[ofsPts + index1 * 2], points[ofsPts + index1 * 2 + 1]);
                // The symmetric index lists pass through the center twice and wrap to point 0, so
                // plain midpoint curves are enough there.
                if (symmetric)
                    path.quadTo(point0.x, point0.y, (point1.x + point0.x) / 2.0f, (point1.y + point0.y) / 2.0f);
                else if (isTop) {
                    // Segments going right are drawn as midpoint curves, with a sharp corner at
                    // the center point.
                    if (point1.x > point0.x) {
                        path.quadTo(point0.x, point0.y, (point1.x + point0.x) / 2.0f, (point1.y + point0.y) / 2.0f);
                        if (index1 == centerIndex) {
                            path.lineTo(point1.x, point1.y);
                        }
                    }
                    else if (index0 == leftCornerIndex || index1 == rightCornerIndex) {
                        path.cubicTo(point0.x, point0.y, (point1.x + point0.x) / 2.0f,
                                Math.min(point1.y, point0.y), point1.x, point1.y);
                    }
                    else
                        path.quadTo(point0.x, point0.y, (point1.x + point0.x) / 2.0f, (point1.y + point0.y) / 2.0f);
                }
                else {
                    if (point1.x > point0.x) {
                        path.quadTo(point0.x, point0.y, (point1.x + point0.x) / 2.0f, (point1.y + point0.y) / 2.0f);
                        if (index1 == centerIndex) {
                            path.lineTo(point1.x, point1.y);
                        }
                    }
                    else if (index0 == leftCornerIndex || index1 == rightCornerIndex) {
                        // For the lower lip, leaving the left corner uses the lower of the two y
                        // values and reaching the right corner uses the higher, so each corner
                        // curve bends its own way.
                        float my = (index0 == leftCornerIndex) ?
                                Math.max(point1.y, point0.y) : Math.min(point1.y, point0.y);

                        path.cubicTo(point0.x, point0.y, (point1.x + point0.x) / 2.0f, my, point1.x, point1.y);
                    }
                    else
                        path.quadTo(point0.x, point0.y, (point1.x + point0.x) / 2.0f, (point1.y + point0.y) / 2.0f);
                }
            }
            path.lineTo(topPoint.x, topPoint.y);
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * 根据关键点构造闭合轮廓
     */
    public void buildPolygonPath(Path path, float[] points, int[] lipIndices, int ofsPts) {
        try{
            path.reset();

            // Same midpoint-curve method as buildLipPath, without the sharp center corner. It is
            // used for the closed teeth polygon.
            int oindex = lipIndices[0];
            PointF topPoint = new PointF(points[oindex * 2 + ofsPts], points[oindex * 2 + ofsPts + 1]);
            PointF point0 = new PointF(), point1 = new PointF();
            path.moveTo(topPoint.x, topPoint.y);

            int len = lipIndices.length;
            for (int i = 1; i < len; ++i) {
                int index0 = lipIndices[i - 1];
                int index1 = lipIndices[i];

                point0.set(points[index0 * 2 + ofsPts], points[index0 * 2 + ofsPts + 1]);
                point1.set(points[index1 * 2 + ofsPts], points[index1 * 2 + ofsPts + 1]);
                path.quadTo(point0.x, point0.y, (point1.x + point0.x) / 2.0f, (point1.y + point0.y) / 2.0f);
            }
            path.lineTo(topPoint.x, topPoint.y);
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * reset lip and teeth color
     */
    public void resetSelection() {
        try{
            // -1 means no lip color is chosen, so getLipColor falls back to palette entry 0; teeth
            // go back to entry 0.
            lipColorIndex = -1;
            teethColorIndex = 0;
        }
        catch(Exception e){
            AppUtil.handleException(e);
        }
    }

    /**
     * Move selected tuning point
     * @param x
     * @param y
     */
    public void movePoint(float x, float y) {
        try {
            if (selectedIndex >= 0) {
                // The offset is measured from the touch-down point and then clamped so the dragged
                // point stays inside the view-space crop box, shrunk by edgeMargin.
                dragDx = x - downPoint.x;
                dragDy = y - downPoint.y;

                Matrix matrix = view.getViewMatrix();
                float radius = matrix.mapRadius(edgeMargin);
                rect.set(bounds);
                matrix.mapRect(rect);
                // For example, with the box top at 100 and a mapped margin of 20, minY is 120; a
                // point at y 130 dragged by -30 gets dragDy cut to -10.
                float minY = rect.top + radius;
                float maxY = rect.bottom - radius;
                if (points[selectedIndex*2 + 1]+dragDy < minY)
                    dragDy = minY - points[selectedIndex*2 + 1];
                if (points[selectedIndex*2 + 1]+dragDy > maxY)
                    dragDy = maxY - points[selectedIndex*2 + 1];

                float minX = rect.left + radius;
                float maxX = rect.right - radius;
                if (points[selectedIndex*2]+dragDx < minX)
                    dragDx = minX - points[selectedIndex*2];
                if (points[selectedIndex*2]+dragDx > maxX)
                    dragDx = maxX - points[selectedIndex*2];
            }
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Draw over the photo
     * @param canvas
     */
    public void onDraw(Canvas canvas) {
        try {
            if (mode != 0) {
                if(AppMain.isBetaVersion())
                    renderer.setDebug(Log.debugMode);

                // The layer shows the lipstick result over the photo; the tuning points are drawn
                // on top only while the tool is active.
                if (!renderer.isHidden())
                    renderer.draw(canvas);

                if(active) {
                    drawPoints(canvas);
                }

                // 调试情况，绘制显示施加效果的轮廓线
                if (AppMain.isBetaVersion() && Log.debugMode) {
                    dotPaint.setColor(Color.WHITE);
                    if (mode == 11) {
                        buildPolygonPath(path, points, teethIndices, 0);
                        canvas.drawPath(path, dotPaint);
                    } else {
                        if (!mouthOpen) {
                            buildLipPath(path, points, contourIndices, 0);
                            canvas.drawPath(path, dotPaint);
                        } else {
                            buildLipHalfPath(path, points, upperLipIndices, 0, true);
                            canvas.drawPath(path, dotPaint);

                            buildLipHalfPath(path, points, lowerLipIndices, 0, false);
                            canvas.drawPath(path, dotPaint);
                        }
                    }
                }
            }
        }
        catch(Exception e){
            AppUtil.handleException(e);
        }
    }

    /**
     * 根据关键点列表，将一组关键点画入画布
     */
    public void drawPoints(Canvas canvas) {
        try{
            int len = (points.length / 2);
            dotPaint.setColor(Color.GREEN);

            for (int i = 0; i < len; ++i) {
                if (symmetric && (i == rightCornerIndex || i == leftCornerIndex))
                    continue;

                // The selected point is drawn at its dragged position, so it follows the finger
                // before release.
                if (selectedIndex == i) {
                    tmpPoint.x = points[i * 2] + dragDx;
                    tmpPoint.y = points[i * 2 + 1] + dragDy;
                    BeautyHelper.drawViewPts(canvas, tmpPoint.x, tmpPoint.y, view.photoBitmap, view.getViewMatrix());
                }
                else
                    tmpPoint.set(points[i * 2], points[i * 2 + 1]);

                pointPaint.setColor(Color.WHITE);
                if (mode == 11) {
                    if (!isTeethIndex(i))
                        continue;
                } else {
                    // Key points (top, center and corners) get the accent ring color; the rest are
                    // white.
                    if (i == topIndex || i == centerIndex
                            || i == rightCornerIndex || i == leftCornerIndex)
                        pointPaint.setColor(accentColor);

                    // 闭嘴时只显示轮廓点
                    if (!mouthOpen && !isContourIndex(i))
                        continue;
                }

                // A small filled dot marks the landmark itself, and the ring shows the touch area
                // used by selectPointAt.
                canvas.drawCircle(tmpPoint.x, tmpPoint.y, 2.0f, dotPaint);
                canvas.drawCircle(tmpPoint.x, tmpPoint.y, touchRadius, pointPaint);
            }
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Return selected lip color value
     * @return lip color value
     */
    public int getLipColor() {
        // An out-of-range index, including -1, falls back to the first palette color.
        if (lipColorIndex < 0 || lipColorIndex >= PaletteColors.PINK_PALETTE.length)
            return PaletteColors.PINK_PALETTE[0];
        else
            return PaletteColors.PINK_PALETTE[lipColorIndex];
    }

    /**
     * Process tool touch event, comes from main view
     * @param event motion event
     */
    public void onTouchEvent(MotionEvent event) {
        // Inactive means no point handling and no redraw.
        if (!active){
            return;
        }

        try {
            int action = (event.getAction() & MotionEvent.ACTION_MASK);
            switch (action) {
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // A second finger sets state 2, so later moves no longer drag the point.
                    touchState = 2;
                }
                break;

                case MotionEvent.ACTION_POINTER_UP: {
                    releasePoint();
                    touchState = 0;
                }
                break;

                case MotionEvent.ACTION_DOWN: {
                    selectPointAt(event.getX(), event.getY());
                    touchState = 1;
                }
                break;

                case MotionEvent.ACTION_MOVE: {
                    if (touchState == 1)
                        movePoint(event.getX(), event.getY());
                }
                break;

                case MotionEvent.ACTION_UP: {
                    releasePoint();
                    touchState = 0;
                }
                break;

            }// switch.
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }

        view.refreshView();
    }

    /**
     * 初始化各类画笔
     */
    public void initPaints() {
        // The layer is set up with all edit and draw flags off and full alpha, so it only shows
        // its bitmap.
        try{
            renderer.setEditFlags(false, false, false,  false);
            renderer.setDrawFlags(false, false);
            renderer.setAlpha(255);

            pointPaint = new Paint();
            pointPaint.setAntiAlias(true);
            pointPaint.setColor(Color.WHITE);
            float size = AppUtil.dp2Px(1.2f);
            pointPaint.setStrokeWidth(size);
            // Stroke style makes the touch-radius circle a ring rather than a disc.
            pointPaint.setStyle(Paint.Style.STROKE); // circle
            pointPaint.setStrokeJoin(Paint.Join.ROUND); // Joint
            pointPaint.setStrokeCap(Paint.Cap.ROUND); // Cap

            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setDither(true);
            bitmapPaint.setFilterBitmap(true);

            dotPaint = new Paint();
            dotPaint.setAntiAlias(true);
            dotPaint.setColor(Color.WHITE);
            dotPaint.setStyle(Paint.Style.FILL);
        }
        catch(Exception e){
            AppUtil.handleException(e);
        }
    }

    /**
     * 是否是轮廓关键点(有些用于造型,不用画出来)
     */
    public boolean isContourIndex(int key) {
        // Linear search over a short list; returns false before setFaceData has set the indices.
        if(contourIndices == null)
            return false;

        for(int i = 0; i < contourIndices.length; ++i) {
            if(key == contourIndices[i])
                return true;
        }

        return false;
    }

    /**
     * Returns if user has opened mouse or not
     * @return true if user opened the mouse or false
     */
    public boolean isMouthOpen() {
        return mouthOpen;
    }

    /**
     * 是否牙齿关键点
     */
    public boolean isTeethIndex(int key) {
        if(teethIndices == null)
            return false;

        for(int i = 0; i < teethIndices.length; ++i) {
            if(key == teethIndices[i])
                return true;
        }

        return false;
    }

    /**
     * return if selected any point
     **/
    public boolean hasSelection() {
        if(!active)
            return false;

        return (selectedIndex >= 0);
    }

    /**
     * Set current photo is mouth open or not
     * @param open true if user opens his/her mouth
     */
    public void setMouthOpen(boolean open) {
        try {
            this.mouthOpen = open;
            if(mode != 20) {
                onChangeMakeupLipTeeth();
            }
        }
        catch(Exception e){
            AppUtil.handleException(e);
        }
    }

    /**
     * Set lip or teeth color item
     **/
    public void setMakeupItem(MakeupStudio.StyleItem item) {
        try {
            if (mode == 10) {
                teethColorIndex = item.index;

                if(lutBitmap != null && !lutBitmap.isRecycled())
                    lutBitmap.recycle();

                lutBitmap = ResMgr.getBitmapPath(item.path, 1);
                if (lutBitmap != null)
                    lutBitmap.setHasAlpha(true);
            } else {
                lipColorIndex = item.index;
            }

            onChangeMakeupLipTeeth();
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }

        view.refreshView();
    }

    /**
     * Exit lip/teeth adjust, and save decoration lip data from artlayer's canvas
     * @param isApply is commit or revert
     */
    public void commitOrRevert(boolean isApply) {
        try {
            if (isApply) {
                // Only lipstick needs baking here: the layer is drawn through the inverse view
                // matrix, so its view-space placement lands on the right image pixels, and the
                // photo is then sent back to native.
                if (mode != 11 && renderer.hasBitmap()) {
                    Matrix matrix = new Matrix();
                    view.getViewMatrix().invert(matrix);

                    Canvas canvas = new Canvas(view.photoBitmap);
                    renderer.drawTo(canvas, matrix);
                    NativeHelper.nativeSetPhoto(view.photoBitmap, 2);

                    // The edited points are changed back to image space and kept as the new
                    // originalPoints, so the next session starts from the edited outline.
                    matrix.mapPoints(points);
                    System.arraycopy(points, 0, originalPoints, 0, points.length);
                }
            }
            else {
                // A revert restores the color indices saved by the last refreshPoints.
                lipColorIndex = savedState[0];
                teethColorIndex = savedState[1];
            }

            active = false;
            // Mode 0 stops drawing and matrix tracking; the buffers and bitmaps are then released
            // so the next session creates them again.
            mode = 0;
            renderer.clear(); // 清除口红效果渲染

            // 释放资源
            nativeBuffer = null;
            if (maskBitmap != null && !maskBitmap.isRecycled())
                maskBitmap.recycle();
            maskBitmap = null;

            if (lutBitmap != null && !lutBitmap.isRecycled())
                lutBitmap.recycle();
            lutBitmap = null;
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Set face index and landmarks for lip makeup
     */
    public void setFaceData(int indexFace, int faceCount, float[] pts, boolean init) {
        try{
            // The 20 face landmarks that make up the mouth. Their order here defines the local
            // indices 0 to 19 used by all the index arrays below.
            int[] mouthIndices={
                52, 64, 63, 71, 67, 68,
                61, 58, 59, 53, 56, 55,
                65, 66, 62, 70, 69, 57,
                60, 54
            };

            // 取得嘴部关键点的包围盒
            faceIndex = indexFace;
            int ofs = FaceUtil.getLandmarkOffset(faceIndex);
            RectF rect = new RectF();
            // The mouth box from the landmarks is widened upward to the landmark at offset 161 and
            // downward at least to the midpoint of two other landmarks, then clamped to the image.
            FaceUtil.getPtsBox(pts, mouthIndices, ofs, rect, 80.0f);
            rect.top = Math.min(rect.top, pts[ofs + 161]);
            float nosey = (pts[ofs + 1] + pts[ofs + 107]) /2.0f;
            rect.bottom = Math.max(rect.bottom, nosey);

            // bound to image size.
            int imageW = view.getPhotoWidth();
            int imageH = view.getPhotoHeight();

            bounds.left = Math.max(Math.round(rect.left), 0);
            bounds.top = Math.max(Math.round(rect.top), 0);
            bounds.right = Math.min(Math.round(rect.right), imageW-1);
            bounds.bottom = Math.min(Math.round(rect.bottom), imageH-1);

            rect.set(bounds);
            // The drag margin is a tenth of the crop height, so a crop 200 pixels high keeps
            // points 20 image pixels away from its edges.
            edgeMargin = rect.height() / 10.0f;

            // Globalize face points
            originalPoints = new float[40];
            for(int i = 0; i < 20; ++i) {
                // Landmark k in the face data is stored as local point i, taking its x and y from
                // pts at ofs plus 2k.
                originalPoints[i*2] = pts[mouthIndices[i]*2 + ofs];
                originalPoints[i*2 + 1] = pts[mouthIndices[i]*2 + ofs+1];
            }

            // topIndex & centerIndex & leftIndex
            topIndex = 0;
            rightCornerIndex = 12;
            centerIndex = 6;
            leftCornerIndex = 16;
            if (symmetric) {
                upperLipIndices = new int[]{0, 1, 2, 3, 4, 5, 6, 6, 15, 14, 13, 0};
                lowerLipIndices = new int[]{0, 11, 10, 9, 8, 7, 6, 6, 17, 18, 19, 0};
            } else {
                upperLipIndices = new int[]{0, 1, 2, 3, 4, 5, 6, 16, 15, 14, 13, 12};
                lowerLipIndices = new int[]{0, 11, 10,  9, 8, 7, 6, 16, 17, 18, 19, 12};
            }
            // Index Boundary
            contourIndices = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 0};
            teethIndices = new int[]{13, 14, 15, 6, 17, 18, 19, 0, 13};

            // Measure
            lipHeight = FaceUtil.getLipHeight(faceIndex, pts);
            mouthOpen = FaceUtil.isMouthOpen(faceIndex, pts);
            tuneRadius = FaceUtil.getTunePtsR(indexFace, pts);
        }
        catch(Exception e){
            AppUtil.handleException(e);
        }
    }
}
