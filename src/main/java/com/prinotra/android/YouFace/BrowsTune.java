/*
 * Places a pair of eyebrow texture layers and a pair of blurred mask layers over a face image,
 * fitted to six control points (three per brow) that start from face landmarks and can be dragged
 * while editing. The points array is kept in view coordinates; layout, backup and mask code
 * convert it to image coordinates through the inverted view matrix and back, and onMatrixChanged
 * remaps it and every layer when the view pans or zooms. A mode set by getLevelPoint or saveState
 * decides whether tool, slider and editing calls act on texture (1), color (2), height (3) or
 * opacity (any other value). saveState snapshots points, layers and settings so that restoreState
 * can cancel or keep the edits, and mask bitmaps are built by generateMasks on a background task.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.prinotra.android.libapi.AppUtil;
import tasks.BackgroundTask;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.ResMgr;

public class BrowsTune {
    // 眉设置状态值
    public static float MAX_HEIGHT_LEVEL = 250.0f;
    /**
     * Scale for strength: a slider percent p becomes (int)(p / 100 * 255), so 60% gives 153, and
     * getLevelPoint turns that back into 60. initPaints writes 255 back into this shared static.
     */
    public static float MAX_ALPHA = 255f;
    /**
     * Opacity of both brow layers on the 0..MAX_ALPHA scale; initPaints and reset start it at 125.
     */
    private int strength; // 眉强度值
    /**
     * Height level on the 0..MAX_HEIGHT_LEVEL scale, used as the alpha of both mask layers, so 0
     * leaves the masks invisible, and only a value above 0 lets onLevelChangeDone build them.
     */
    private int browLevel = 0; // 眉高度值
    /**
     * Stays -1 until a texture is chosen; choosing 0 in mode 1 clears both brow layers, and
     * setEditing refuses point editing while this is 0 or less outside mode 3.
     */
    private int textureIndex = -1; // 眉模板索引（0为无）
    /**
     * Index into Helpers.darkColors; -1 means no color picked, and choosing texture 0 resets it to
     * -1.
     */
    private int styleIndex = -1; // 眉颜色索引

    // 左右眉各3个点（共6个点），作为眉图层布局依据，视图坐标
    public float[] points = new float[6 * 2];
    /**
     * handleRadius is the drawn and hit-tested handle size in view pixels; baseRadius is replaced
     * by a landmark-derived size in image units, while baseRadiusLimit and minRadius are fixed dp
     * sizes used to clamp it.
     */
    private float handleRadius, baseRadius, minRadius, baseRadiusLimit;  //标记点参数
    private Paint fillPaint, strokePaint; //标记点画笔

    /**
     * Arch height of each brow, the distance from its middle point to the midpoint of its two
     * ends, measured in image coordinates when landmarks arrive; layoutBrows compares the current
     * arch against it.
     */
    private float leftBrowSize, rightBrowSize;
    /**
     * The right layer receives a horizontally flipped copy of the left layer's template, and the
     * emptiness checks in this class look only at the left layer.
     */
    private BrowLayer leftBrowLayer = new BrowLayer(), rightBrowLayer = new BrowLayer();
    /**
     * Mask layers are drawn beneath the brows; their alpha is browLevel and their bitmaps come
     * from generateMasks.
     */
    private BrowLayer leftMaskLayer = new BrowLayer(), rightMaskLayer = new BrowLayer();

    /**
     * Undo snapshot of the brow layers taken by saveState; onMatrixChanged keeps it aligned with
     * the view like the live layers.
     */
    private BrowLayer savedLeftLayer = new BrowLayer();
    private BrowLayer savedRightLayer = new BrowLayer();
    /**
     * restoreState reads indices 0..3 back in this same order.
     */
    private int[] savedState = new int[4]; //眉状态（textureIndex, styleIndex, strength, browLevel）

    /**
     * 1 selects textures, 2 colors, 3 height; any other value routes sliders to strength.
     */
    private int mode = -1; //-1表示无选择模式
    /**
     * While false, touch events are dropped and no handles are drawn.
     */
    private boolean editing = false; //选中状态
    private final boolean supported = true;
    public final boolean canUndo = true;
    /**
     * Supplies the view matrix, messages, redraws and the editor object used for the loading
     * dialog.
     */
    private MakeupView view = null;

    // 保存时的点备份（图像坐标）
    public float[] originalPoints = null;

    // 标记点拖动相关参数
    private int activePoint = -1;
    /**
     * Pending displacement of the active point since touch down; drawHandles shows it, but points
     * only change on touch up.
     */
    private float dragOffsetY, dragOffsetX; //标记点偏移量
    /**
     * Set by onTouchEvent; only TOUCH_DRAG lets move events reach onTouchMove.
     */
    private int touchState;
    private PointF touchOrigin = new PointF(); //按下时的位置

    /**
     * A second finger switches to TOUCH_ZOOM, after which move events stop dragging until
     * ACTION_UP.
     */
    private final int TOUCH_NONE = 0;
    private final int TOUCH_DRAG = 1;
    private final int TOUCH_ZOOM = 2;

    /** 计算原图层眉区域 */
    private void computeBounds(Rect left, Rect right) {
        // Each brow box spans its three points and is padded by h, half the vertical spread: 2h
        // above, h below, and h to the right for the first brow or to the left for the second.
        // Example: first-brow x from 50 to 150 and y from 100 to 120 give h = 10 and the rectangle
        // (50, 80, 160, 130). The points are read in whatever coordinates they currently hold.
        try{
            // 人脸左眉过扩范围
            float l = points[0];
            float r = points[0];
            float t = points[1];
            float b = points[1];
            for (int i = 1; i < 3; i++) {
                l = Math.min(l, points[2 * i]);
                r = Math.max(r, points[2 * i]);

                t = Math.min(t, points[2 * i + 1]);
                b = Math.max(b, points[2 * i + 1]);
            }
            int h = (int) ((b - t) / 2);
            left.set((int) l, (int) t - 2 * h, (int) r + h, (int) b + h);

            // 人脸右眉过扩范围
            l = points[2 * 3];
            r = points[2 * 3];
            t = points[2 * 3 + 1];
            b = points[2 * 3 + 1];
            for (int i = 4; i < 6; i++) {
                l = Math.min(l, points[2 * i]);
                r = Math.max(r, points[2 * i]);

                t = Math.min(t, points[2 * i + 1]);
                b = Math.max(b, points[2 * i + 1]);
            }
            h = (int) ((b - t) / 2);
            right.set((int) l - h, (int) t - 2 * h, (int) r, (int) b + h);
        } catch (Exception e){
            AppUtil.handleException(e);
        }
    }

    /** 初始化参数和画笔 */
    public void initPaints() {
        // Called from the constructor; the radii are pixel values converted from dp, and
        // updateLandmarks later replaces baseRadius with a landmark-based size.
        touchState = TOUCH_NONE;
        minRadius = AppUtil.dp2Px(5);
        baseRadius = AppUtil.dp2Px(20);
        baseRadiusLimit = AppUtil.dp2Px(9);

        // 初始化所有图层参数
        leftBrowLayer.setMirror(false);
        rightBrowLayer.setMirror(false);
        strength = 125;
        leftBrowLayer.setAlpha(strength);
        rightBrowLayer.setAlpha(strength);

        MAX_ALPHA = 255f;
        leftMaskLayer.setMirror(false);
        rightMaskLayer.setMirror(false);
        // Mask alpha follows browLevel, which is 0 on a fresh instance, so masks start invisible.
        leftMaskLayer.setAlpha(browLevel);
        rightMaskLayer.setAlpha(browLevel);

        float strokeWidth = AppUtil.dp2Px(1);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(0xffffffff);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(0xffffffff);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    /** 恢复默认状态 */
    public void reset() {
        // Returns settings and layers to their defaults but keeps the control points, mode,
        // editing flag and saved snapshot.
        strength = 125;
        textureIndex = -1;
        styleIndex = -1;
        leftBrowLayer.reset();
        rightBrowLayer.reset();
        leftBrowLayer.setAlpha(strength);
        rightBrowLayer.setAlpha(strength);
        browLevel = 0;
        leftMaskLayer.reset();
        rightMaskLayer.reset();
        leftMaskLayer.setAlpha(browLevel);
        rightMaskLayer.setAlpha(browLevel);
    }

    /**------------------------------- 点拖动 --------------------------------**/

    // 按下事件
    public void onTouchDown(float x, float y) {
        try{
            // The first point within handleRadius + 10 pixels of the touch becomes active, so
            // where handles overlap the lower index wins; with handleRadius 15, a touch 24 pixels
            // from a point grabs it. Any pending offset from earlier is dropped.
            touchOrigin.set(x, y);

            // 确定点击的标记点（如果存在）
            activePoint = -1;
            dragOffsetX = dragOffsetY = 0;
            int numPoints = points.length / 2;
            for (int i = 0; i < numPoints; i++) {
                if (!isPointVisible(i)) continue;
                if (AppUtil.spacing(x, y, points[2 * i], points[2 * i + 1]) < handleRadius + 10) {
                    activePoint = i;
                    break;
                }
            }
        } catch (Exception e){
            AppUtil.handleException(e);
        }
    }

    // 是否点可见
    public boolean isPointVisible(int i) {
        // Every point counts as visible, so all six are hit-tested and drawn.
        return true;
    }

    // 是否正在拖动标记点
    public boolean isDraggingPoint() {
        // Touches are ignored while not editing, so no drag can be in progress then.
        if (!editing) {
            return false;
        }
        return activePoint >= 0;
    }

    // 拖动事件
    public void onTouchMove(float x, float y) {
        try{
            // 计算按下偏移量
            float offsetX = x - touchOrigin.x;
            // Offsets are measured from the touch-down position rather than the previous move, so
            // the stored offset is the total displacement and can simply be replaced each time.
            float offsetY = y - touchOrigin.y;

            if (activePoint >= 0) {
                dragOffsetX = offsetX;
                dragOffsetY = offsetY;
            }
        } catch (Exception e){
            AppUtil.handleException(e);
        }
    }

    // 抬起事件
    public void onTouchUp() {
        try{
            // The loop matches at most the active point; with no active point nothing moves and no
            // relayout happens. Clearing activePoint and the offsets afterwards keeps the next
            // gesture from reapplying them.
            int numPoints = points.length / 2;
            for (int i = 0; i < numPoints; i++) {
                if (activePoint != i) continue;

                // 单点拖动完成，应用拖动偏移
                points[2 * i] += dragOffsetX;
                points[2 * i + 1] += dragOffsetY;

                // Only the brow layers follow the moved point; the mask layers keep their
                // placement until generateMasks runs again.
                refreshBrows(); // 重新应用点到人脸
                break;
            }

            activePoint = -1;
            dragOffsetX = dragOffsetY = 0;
        } catch (Exception e){
            AppUtil.handleException(e);
        }
    }

    public void onTouchEvent(MotionEvent event) {
        // While not editing, the event is dropped without a redraw.
        if (!editing) return;
        try{
            // ACTION_MASK strips the pointer index bits so that secondary-pointer actions match
            // their cases.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    onTouchDown(event.getX(), event.getY());
                    touchState = TOUCH_DRAG;
                    break;

                // ACTION_POINTER_UP has no case, so the state stays zoom until ACTION_UP, which
                // still commits any offset dragged before the second finger landed.
                case MotionEvent.ACTION_POINTER_DOWN:
                    touchState = TOUCH_ZOOM;
                    break;

                case MotionEvent.ACTION_UP:
                    onTouchUp();
                    touchState = TOUCH_NONE;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // 拖动模式下，只操作拖动
                    if (touchState == TOUCH_DRAG)
                        onTouchMove(event.getX(), event.getY());
                    break;
            }
        } catch (Exception e){
            AppUtil.handleException(e);
        }

        // 绘制界面UI
        view.invalidate();
    }

    /*使用用户调到的眉配置*/
    public void applyConfig(int textureIndex, String texturePath, int styleIndex, int strength, int browLevel) {
        // All three levels arrive as percents and are scaled as in setLevel: strength 60 becomes
        // 153 of 255, and browLevel 40 becomes 100 of 250. textureIndex is stored and its texture
        // loaded before the levels are applied.
        try {
            // 配置索引
            this.textureIndex = textureIndex;
            // 加载texturePath并应用到图层
            loadTexture(texturePath);

            // 应用透明度参数
            this.strength = (int)(strength / 100.0f * BrowsTune.MAX_ALPHA);
            // A negative percent is stored, but the layers keep their current alpha.
            if (this.strength >= 0) {
                leftBrowLayer.setAlpha(this.strength);
                rightBrowLayer.setAlpha(this.strength);
            }

            // 应用颜色参数
            if (styleIndex >= 0) {
                // Reached only for a non-negative styleIndex; otherwise both the previous color
                // and the previous styleIndex stay.
                int style = styleIndex;
                this.styleIndex = style;
                int color = Helpers.darkColors[style];
                leftBrowLayer.setColor(color);
                rightBrowLayer.setColor(color);
            }

            // The height level, a percent as getLevelPoint reads it.
            this.browLevel = (int)(browLevel / 100.0f * BrowsTune.MAX_HEIGHT_LEVEL);
            leftMaskLayer.setAlpha(this.browLevel);
            rightMaskLayer.setAlpha(this.browLevel);
        } catch (Exception e){
            AppUtil.handleException(e);
        }
    }

    /** 获取当前级别 */
    public Point getLevelPoint(int mode) {
        // Inverse of the percent scaling: strength 153 gives round(153 / 255 * 100) = 60, and
        // browLevel 100 gives 40. It also sets mode, which steers later onToolEvent, setLevel,
        // setEditing and onLevelChangeDone calls; y carries the texture index in mode 1, the style
        // index in other non-height modes, and stays 0 in mode 3.
        Point pt = new Point();
        this.mode = mode;
        if (mode == 3){
            pt.x = Math.round((float)this.browLevel / BrowsTune.MAX_HEIGHT_LEVEL * 100);
        } else {
            pt.x = Math.round((float)this.strength / BrowsTune.MAX_ALPHA * 100);
            pt.y = (this.mode == 1) ? this.textureIndex : this.styleIndex;
        }
        return pt;
    }

    /** 绑定视图 */
    public BrowsTune(MakeupView view) {
        // The view must be non-null, since touch handling, layout and drawing all reach it.
        this.view = view;
        initPaints();
    }

    /** 更新人脸特征点位置 */
    public void updateLandmarks(int idx, float[] landmarks, boolean isLive) {
        // Live frames leave the points untouched.
        if (isLive) return;

        try{
            // Landmarks are interleaved x,y values, and AppHelper.getLandmarkOffset gives where
            // face idx starts. The first brow's point 0 averages the pairs at 34 and 36, and its
            // other two points copy the pairs at 38 and 42; the second brow uses 44, 48 and the
            // average of 50 and 52. The points are mapped to view coordinates at the end.
            int offset = AppHelper.getLandmarkOffset(idx);

            points[0] = (landmarks[34 + offset] + landmarks[36 + offset]) / 2;
            points[1] = (landmarks[35 + offset] + landmarks[37 + offset]) / 2;
            points[2] = landmarks[38 + offset];
            points[3] = landmarks[39 + offset];
            points[4] = landmarks[42 + offset];
            points[5] = landmarks[43 + offset];

            points[6] = landmarks[44 + offset];
            points[7] = landmarks[45 + offset];
            points[8] = landmarks[48 + offset];
            points[9] = landmarks[49 + offset];
            points[10] = (landmarks[50 + offset] + landmarks[52 + offset]) / 2;
            points[11] = (landmarks[51 + offset] + landmarks[53 + offset]) / 2;

            // Measured before the points are mapped to the view, so both sizes are in image units,
            // like the points layoutBrows works with.
            leftBrowSize = AppUtil.spacing(
                    (points[0] + points[4]) / 2, (points[1] + points[5]) / 2, points[2], points[3]);
            rightBrowSize = AppUtil.spacing(
                    (points[6] + points[10]) / 2, (points[7] + points[11]) / 2, points[8], points[9]);

            // 计算编辑点半径
            Matrix m = view.getViewMatrix();
            // The handle base size is a quarter of the distance between the two landmarks averaged
            // into point 0, in image units; mapRadius scales it to the current zoom.
            baseRadius = AppUtil.spacing(landmarks[34 + offset], landmarks[35 + offset],
                    landmarks[36 + offset], landmarks[37 + offset]) / 4;
            handleRadius = Math.min(m.mapRadius(baseRadius), AppUtil.dp2Px(20));
            // The mapped baseRadiusLimit is clamped between minRadius and the smaller of the
            // mapped baseRadius and 20dp: at zoom 2, the 9dp limit maps to 18dp and is kept when
            // baseRadius maps above 20dp.
            handleRadius = AppUtil.clamp(m.mapRadius(baseRadiusLimit), minRadius, handleRadius);

            // 投影到视图视口
            m.mapPoints(points);
        } catch (Exception e){
            AppUtil.handleException(e);
        }
    }

    /** 应用选中的配置 */
    public void onToolEvent(MakeupStudio.ToolEvent e) {
        // In mode 1, index 0 removes the brow and its color, while other indices load
        // e.texturePath; layout happens only for the first texture, as loadTexture shows.
        if (mode == 1){
            textureIndex = e.index;
            if (textureIndex == 0){
                // 清除配置
                styleIndex = -1;

                // 更新图层
                leftBrowLayer.clear();
                rightBrowLayer.clear();
            } else {
                // 应用配置
                loadTexture(e.texturePath);
            }
        } else if (mode == 2){
            // 颜色支持
            if (!leftBrowLayer.isEmpty()){
                // A color is applied only when a brow bitmap exists; otherwise the SELECT_BROWS
                // message is shown.
                int style = e.index;
                styleIndex = style;

                // 更新图层参数
                int color = Helpers.darkColors[style];
                leftBrowLayer.setColor(color);
                rightBrowLayer.setColor(color);
            } else {
                view.showMessage(MessageIds.SELECT_BROWS);
            }
        }

        view.invalidate();
    }

    public void onProgressChanged(boolean fromUser) {}

    public boolean setEditing(boolean editing) {
        // Point editing needs a texture index above 0, except in height mode; the returned flag is
        // what actually took effect.
        if (mode != 3 && editing && textureIndex <= 0) {
            view.showMessage(MessageIds.SELECT_BROWS);
            editing = false;
        }

        this.editing = editing;
        view.invalidate();
        return editing;
    }

    /** 保存当前状态 */
    public void saveState() {
        // Copies the points into originalPoints and maps them to image coordinates through the
        // inverted view matrix, so the backup stays valid across later pans and zooms. It also
        // turns editing off and switches to mode 1.
        try{
            // 保存原始模型点备份
            editing = false;
            mode = 1; //模式跳转到编辑眉型
            touchState = TOUCH_NONE;
            // The backup array is allocated on the first save and reused afterwards.
            if (originalPoints == null) {
                originalPoints = new float[points.length];
            }
            for (int i = 0; i < points.length; i++) {
                originalPoints[i] = points[i];
            }
            Matrix m = new Matrix();
            view.getViewMatrix().invert(m);
            m.mapPoints(originalPoints); //备份原始值

            // 备份图层状态信息
            leftBrowLayer.copyTo(savedLeftLayer);
            rightBrowLayer.copyTo(savedRightLayer);
            savedState[0] = textureIndex;
            savedState[1] = styleIndex;
            savedState[2] = strength;
            savedState[3] = browLevel;
        } catch (Exception e){
            AppUtil.handleException(e);
        }
    }

    /** 恢复或丢弃保存的状态 */
    public void restoreState(boolean backup) {
        // backup false cancels: layers, the four settings, mask alpha and points return to the
        // snapshot, and the brows are laid out again. backup true keeps the edits and clears the
        // saved layers. Either way editing ends and mode returns to -1. An earlier saveState must
        // have created originalPoints.
        try {
            if (!backup){
                leftBrowLayer.setFrom(savedLeftLayer);
                rightBrowLayer.setFrom(savedRightLayer);

                // 恢复状态值
                textureIndex = savedState[0];
                styleIndex = savedState[1];
                strength = savedState[2];
                browLevel = savedState[3];
                leftMaskLayer.setAlpha(browLevel);
                rightMaskLayer.setAlpha(browLevel);

                // 恢复原始模型点备份
                Matrix m = view.getViewMatrix();
                // The view matrix current at restore time maps the image-space backup back to view
                // space, in place, so originalPoints holds view coordinates afterwards.
                m.mapPoints(originalPoints);
                for (int i = 0; i < points.length; i++)
                    points[i] = originalPoints[i];

                refreshBrows(); // 重新应用点到人脸
            } else {
                savedLeftLayer.clear();
                savedRightLayer.clear();
            }

            editing = false;
            // With editing false this never shows a message, and it triggers the redraw.
            setEditing(false);
            mode = -1; //还原初始状态
        } catch (Exception e){
            AppUtil.handleException(e);
        }
    }

    // 应用点到人脸
    public void refreshBrows() {
        // Fits both brow layers to the current points using the left bitmap's size; without a
        // texture nothing happens, and the mask layers are not touched.
        try{
            if (!leftBrowLayer.isEmpty()) {
                layoutBrows(leftBrowLayer.getBitmap(), points, leftBrowLayer, rightBrowLayer);
            }
        } catch (Exception e){
            AppUtil.handleException(e);
        }
    }

    /** 调整强度或高度值 */
    public void setLevel(int first, int second, int progress) {
        // progress is a percent scaled to the range of the current mode: in mode 3, 80 gives
        // browLevel 200 for both mask layers; otherwise 80 gives strength 204 for both brow
        // layers.
        BrowLayer rightLayer;
        int value;
        if (mode == 3) {
            int level = browLevel = (int) (progress / 100.0f * MAX_HEIGHT_LEVEL);
            leftMaskLayer.setAlpha(level);
            rightLayer = rightMaskLayer;
            value = browLevel;
        } else {
            int alpha = strength = (int) (progress / 100.0f * MAX_ALPHA);
            leftBrowLayer.setAlpha(alpha);
            rightLayer = rightBrowLayer;
            value = strength;
        }
        rightLayer.setAlpha(value);
    }

    /** 调整结束 */
    public void onLevelChangeDone(int first, int second, int progress) {
        // Masks are generated when a height change ends with a level above 0 and no mask bitmap
        // yet; after that, height changes only alter mask alpha. Outside height mode it only warns
        // when no brow is loaded.
        if (mode == 3) {
            if (leftMaskLayer.isEmpty() && browLevel > 0) {
                runHealAsync();
            }
        } else if (leftBrowLayer.isEmpty()) {
            view.showMessage(MessageIds.SELECT_BROWS);
        }
        view.invalidate();
    }

    /** 视图矩阵变化时更新图层和标记点 */
    public void onMatrixChanged(Matrix oldMatrix, Matrix newMatrix) {
        // Every layer, including the saved snapshot, follows the view transform. Points go back to
        // image space through the old matrix's inverse and out through the new one: with old zoom
        // 1 and new zoom 2, (100, 50) becomes (200, 100). handleRadius is recomputed with the same
        // clamp as updateLandmarks.
        try {
            leftBrowLayer.updateMatrix(oldMatrix, newMatrix);
            rightBrowLayer.updateMatrix(oldMatrix, newMatrix);
            savedLeftLayer.updateMatrix(oldMatrix, newMatrix);
            savedRightLayer.updateMatrix(oldMatrix, newMatrix);
            leftMaskLayer.updateMatrix(oldMatrix, newMatrix);
            rightMaskLayer.updateMatrix(oldMatrix, newMatrix);
            float maxRadius = Math.min(newMatrix.mapRadius(baseRadius), AppUtil.dp2Px(20));
            handleRadius = AppUtil.clamp(newMatrix.mapRadius(baseRadiusLimit), minRadius, maxRadius);
            Matrix inv = new Matrix();
            oldMatrix.invert(inv);
            inv.mapPoints(points);
            newMatrix.mapPoints(points);
        } catch (Exception e){
            AppUtil.handleException(e);
        }
    }

    //加载眉模板
    public void loadTexture(String strId) {
        // Layout runs only while the left layer has no bounds, so later textures reuse the first
        // placement; it needs only the bitmap's dimensions, which is why it can run before
        // setBitmap.
        try{
            Bitmap browBitmap = ResMgr.getBitmapPath(strId, 1); //原始图层
            if (!leftBrowLayer.hasBounds())
                layoutBrows(browBitmap, points, leftBrowLayer, rightBrowLayer);

            // 设置左侧眉
            leftBrowLayer.setBitmap(browBitmap, false);

            // 设置右侧眉（水平翻转）
            Bitmap browBitmap2 = BitmapHelper.getFlipBitmap(browBitmap, 1);
            // The flipped copy from BitmapHelper.getFlipBitmap lets one template serve both sides.
            rightBrowLayer.setBitmap(browBitmap2, false);
        } catch (Exception e){
            AppUtil.handleException(e);
        }
    }

    /** 使用左右眉点集布局左右图层 */
    private void layoutBrows(Bitmap bmp, float[] pts, BrowLayer layer1, BrowLayer layer2) {
        // Fits each template by mapping two reference points, known in template pixels, onto the
        // brow's end points; the width factor is the actual end-to-end distance over the reference
        // distance. Example: the left pair (10, 40) and (192, 46) lies about 182.1 apart, so a
        // brow 91 pixels long gives a factor near 0.5, and a 200-pixel-wide template spans from x0
        // − 5 to x2 + 4. Both layers must be non-null for the height step at the end.
        try {
            int width = bmp.getWidth(); //模板大小
            int height = bmp.getHeight();
            Matrix inv = new Matrix(); //逆矩阵
            view.getViewMatrix().invert(inv);
            // Converts pts in place from view to image coordinates, and the call at the end maps
            // it back. Everything in between treats pts as image-space values, and refreshBrows
            // passes the live points array.
            inv.mapPoints(pts); //转换到图像坐标

            if (layer1 != null) {
                // 左眉模板中的两个参考点
                float dstRefL1X = 10, dstRefL1Y = 40, dstRefL4X = 192, dstRefL4Y = 46;
                float originalL = AppUtil.spacing(dstRefL1X, dstRefL1Y, dstRefL4X, dstRefL4Y); //参考眉长
                float scaledL = AppUtil.spacing(pts[0], pts[1], pts[2 * 2 + 0], pts[2 * 2 + 1]); //实际眉长
                float resizeFactorL = scaledL / originalL; //宽度缩放比

                float l1 = pts[0] - dstRefL1X * resizeFactorL;
                float r1 = pts[2 * 2 + 0] + (width - dstRefL4X) * resizeFactorL;

                // 两端点的中心
                float centerY = (pts[2 * 0 + 1] + pts[2 * 2 + 1]) / 2;
                // 中间点到两端中心的距离
                float spacingL = AppUtil.spacing((pts[2 * 0 + 0] + pts[2 * 2 + 0]) / 2, centerY, pts[2 * 1 + 0], pts[2 * 1 + 1]);

                // scale compares the current arch with the one measured from the landmarks:
                // unchanged points give 1, a middle point dragged to double the arch gives 2, and
                // a zero reference falls back to 1. Since y grows downward, a middle point below
                // the ends' center gives scaleY 0, and the box top then sits on the higher end
                // point.
                float scale = leftBrowSize != 0 ? spacingL / leftBrowSize : 1.0f;
                // 计算垂直缩放比例
                float scaleY = pts[2 * 1 + 1] > centerY ? 0.0f: scale;

                // Only the top margin uses scaleY; the bottom margin is the template's space below
                // its reference point, scaled by the width factor alone.
                float t1 = Math.min(pts[2 * 0 + 1], pts[2 * 2 + 1]) - dstRefL1Y * resizeFactorL * scaleY;
                float b1 = Math.max(pts[2 * 0 + 1], pts[2 * 2 + 1]) + (height - dstRefL4Y) * resizeFactorL;

                // The rotation is the angle of the actual end-to-end line minus that of the
                // template's reference line, both from AppUtil.calcDegree.
                float degree1 = AppUtil.calcDegree(dstRefL1X, dstRefL1Y, dstRefL4X, dstRefL4Y);
                float degree2 = AppUtil.calcDegree(pts[0], pts[1], pts[2 * 2 + 0], pts[2 * 2 + 1]);

                float[] real = new float[]{l1, t1, r1, b1};
                // The box is built in image coordinates, and only its two corners are mapped back
                // to view space for setRect.
                view.getViewMatrix().mapPoints(real); //投影到视口

                layer1.setRect(real[0], real[1], real[2], real[3]);
                layer1.setRotation(degree2 - degree1);
            }

            if (layer2 != null) {
                // 右眉模板中的两个参考点
                float dstRefL1X = 8, dstRefL1Y = 46, dstRefL4X = 192, dstRefL4Y = 42;

                // The second brow has its own reference pair and uses points 3 and 5 as its ends
                // and point 4 as its middle.
                float originalL = AppUtil.spacing(dstRefL1X, dstRefL1Y, dstRefL4X, dstRefL4Y); //参考眉长
                float scaledL = AppUtil.spacing(pts[2 * 3 + 0], pts[2 * 3 + 1], pts[2 * 5 + 0], pts[2 * 5 + 1]); //实际眉长
                float resizeFactorL = scaledL / originalL; //宽度缩放比

                float l2 = pts[2 * 3 + 0] - dstRefL1X * resizeFactorL;
                float r2 = pts[2 * 5 + 0] + (width - dstRefL4X) * resizeFactorL;

                // 两端点的中心
                float centerY = (pts[2 * 3 + 1] + pts[2 * 5 + 1]) / 2;
                // 中间点到两端中心的距离
                float spacingL = AppUtil.spacing((pts[2 * 3 + 0] + pts[2 * 5 + 0]) / 2, centerY, pts[2 * 4 + 0], pts[2 * 4 + 1]);

                float scale = rightBrowSize != 0 ? spacingL / rightBrowSize : 1.0f;
                // 计算垂直缩放比例
                float scaleY = pts[2 * 4 + 1] > centerY ? 0.0f: scale;

                float t2 = Math.min(pts[2 * 3 + 1], pts[2 * 5 + 1]) - dstRefL1Y * resizeFactorL * scaleY;
                float b2 = Math.max(pts[2 * 3 + 1], pts[2 * 5 + 1]) + (height - dstRefL4Y) * resizeFactorL;

                float degree1 = AppUtil.calcDegree(dstRefL1X, dstRefL1Y, dstRefL4X, dstRefL4Y);
                float degree2 = AppUtil.calcDegree(pts[2 * 3 + 0], pts[2 * 3 + 1], pts[2 * 5 + 0], pts[2 * 5 + 1]);

                float[] real = new float[]{l2, t2, r2, b2};
                view.getViewMatrix().mapPoints(real); //投影到视口

                layer2.setRect(real[0], real[1], real[2], real[3]);
                layer2.setRotation(degree2 - degree1);
            }

            // 左右眉统一高度：平均高度与较小高度的中间值
            float result = ((layer1.getHeight() + layer2.getHeight()) / 2
                    + Math.min(layer1.getHeight(), layer2.getHeight())) / 2;
            // Both layers take the midpoint between their average height and the smaller height:
            // heights 60 and 40 give (50 + 40) / 2 = 45.
            layer1.adjustHeight(result);
            layer2.adjustHeight(result);

            // Returns pts to view coordinates, undoing the inverse mapping at the start.
            view.getViewMatrix().mapPoints(pts);
        } catch (Exception e){
            AppUtil.handleException(e);
        }
    }

    /** 绘制标记点 */
    public void drawHandles(Canvas canvas) {
        // The dragged point is drawn at its pending position and also passed to
        // Helpers.drawPtsViewer with the source image and the view matrix; every point gets a
        // 2-pixel dot and a ring of handleRadius, both stroked in white.
        try{
            int numPoints = points.length / 2;
            for (int i = 0; i < numPoints; i++) {
                if (!isPointVisible(i)) continue;

                float x, y;
                if (activePoint == i) {
                    x = points[2 * i] + dragOffsetX;
                    y = points[2 * i + 1] + dragOffsetY;
                    Helpers.drawPtsViewer(canvas, x, y, view.sourceImage, view.getViewMatrix());
                } else {
                    x = points[2 * i];
                    y = points[2 * i + 1];
                }

                // 绘制点
                canvas.drawCircle(x, y, 2, strokePaint);
                canvas.drawCircle(x, y, handleRadius, strokePaint);
            }
        } catch (Exception e){
            AppUtil.handleException(e);
        }
    }

    /** 应用效果图层 */
    public void drawLayers(Canvas canvas) {
        // Masks go under the brows, and handles go on top only while editing; each pair is drawn
        // or skipped based on its left layer alone.
        try{
            if (!leftMaskLayer.isEmpty()){
                leftMaskLayer.draw(canvas);
                rightMaskLayer.draw(canvas);
            }
            if (!leftBrowLayer.isEmpty()){
                leftBrowLayer.draw(canvas);
                rightBrowLayer.draw(canvas);
            }

            if (editing) {
                drawHandles(canvas); //绘制标记点
            }
        } catch (Exception e){
            AppUtil.handleException(e);
        }
    }

    /** 以逆矩阵绘制眉层 */
    public void drawOverlay(Canvas canvas) {
        // Unlike drawLayers, this skips masks and handles and hands each brow layer the inverse
        // view matrix, the transform from view to image coordinates.
        try{
            Matrix inv = new Matrix(); // 逆矩阵
            view.getViewMatrix().invert(inv);

            if (!leftBrowLayer.isEmpty()){
                //画眉层
                leftBrowLayer.drawTransformed(canvas, inv);
                rightBrowLayer.drawTransformed(canvas, inv);
            }
        } catch (Exception e){
            AppUtil.handleException(e);
        }
    }

    /** 获取效果图（取左图眉层） */
    public Bitmap getResultBitmap() {
        // Returns the left brow layer's bitmap alone; the right side's flipped copy is not part of
        // it.
        return leftBrowLayer.getBitmap();
    }

    /** 异步生成眉Mask图层 */
    public void runHealAsync() { new runHealAsyncHandler().execute(view.getEditor()); }

    // 执行异步修饰
    class runHealAsyncHandler extends BackgroundTask {
        /**
         * The result is not inspected; onDone only hides the loading dialog and redraws.
         */
        @Override
        protected void onPostExecute(Object result) {
            onDone((Boolean) result);
        }

        @Override
        protected void onPreExecute() {
            // The loading dialog is shown for the editor before the work starts and is hidden
            // again in onDone.
            DlgUtil.showLoading(view.getEditor());
        }

        @Override
        protected Boolean doInBackground() {
            // Runs off the UI thread with refresh true, so both masks are laid out again from a
            // copy of points before their bitmaps are built.
            generateMasks(true);
            return null;
        }

        protected void onDone(Boolean result) {
            DlgUtil.hideLoading();
            view.invalidate();
        }
    }

    /** 对指定区域做颜色修复 */
    public void applyHealColor(Bitmap bitmap, int left, int top, int width, int height) {
        // Copies the whole bitmap into an ARGB int array, lets NativeFunc.procHealColor change the
        // given rectangle within it, and writes the array back, so the bitmap must be mutable; the
        // ones generateMasks passes come from Bitmap.createBitmap and are. The array holds one int
        // per pixel of the whole bitmap, not just of the rectangle.
        try {
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            int[] pixels = new int[bmpWidth * bmpHeight];
            bitmap.getPixels(pixels, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);
            NativeFunc.procHealColor(pixels, bmpWidth, bmpHeight, left, top, width, height);
            bitmap.setPixels(pixels, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);
        } catch (Exception e){
            AppUtil.handleException(e);
        }
    }

    /** 生成眉Mask图层 */
    public void generateMasks(boolean refresh) {
        // For each side: lay out the mask layer (always when refresh is true), size a bitmap to
        // the layer's extent in image pixels, stretch the mask template into it, blur its alpha
        // and redraw that alpha in white, run the heal pass over the brow's bounding box, and hand
        // the bitmap to the layer. The second side repeats this with the template flipped.
        try{
            Bitmap maskBmp = ResMgr.getBitmapPath("textures/eyebrow_mask3.png", 1);

            // 布局Mask图层
            // A copy, because layoutBrows maps its points in place while the UI thread reads points.
            if (!leftMaskLayer.hasBounds() || refresh)
                layoutBrows(maskBmp, points.clone(), leftMaskLayer, rightMaskLayer);

            int[] offset = new int[2];
            Matrix inv = new Matrix();
            view.getViewMatrix().invert(inv);

            // 关键点包围区域
            Rect leftRect = new Rect();
            Rect rightRect = new Rect();
            computeBounds(leftRect, rightRect);

            // 计算Mask大小
            int w = (int) inv.mapRadius(leftMaskLayer.getWidth());
            int h = (int) inv.mapRadius(leftMaskLayer.getHeight());
            Bitmap refBm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            Canvas refCanvas = new Canvas(refBm);
            refCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR); //清空画布
            Paint cpaint = new Paint();
            cpaint.setFilterBitmap(true);
            refCanvas.drawBitmap(maskBmp, new Rect(0, 0, maskBmp.getWidth(), maskBmp.getHeight()),
                    new Rect(0, 0, refBm.getWidth(), refBm.getHeight()), cpaint);

            // The blur radius is an eighth of the mask height, so an 80-pixel mask blurs by 10.
            int radius = h / 8; // 模糊半径
            Paint blurPaint = new Paint();
            BlurMaskFilter filter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
            blurPaint.setMaskFilter(filter);
            // extractAlpha returns the blurred alpha as a separate bitmap, with an offset for
            // where it lands since the blur spreads past the original edges; drawing it there with
            // the white paint replaces the template with a soft white shape.
            Bitmap shadowRefBm = refBm.extractAlpha(blurPaint, offset); //Alpha值
            cpaint.setColor(0xffffffff); //混合alpha值到白色
            refCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR); //清空画布
            refCanvas.drawBitmap(shadowRefBm, offset[0], offset[1], cpaint);
            // The temporary alpha bitmap is released once drawn.
            shadowRefBm.recycle();

            // 处理左侧Mask颜色
            applyHealColor(refBm, leftRect.left, leftRect.top, leftRect.width(), leftRect.height());
            leftMaskLayer.setBitmap(refBm, false);

            // 右Mask图层
            BitmapHelper.flipH(maskBmp); //水平翻转

            // 计算Mask大小
            w = (int) inv.mapRadius(rightMaskLayer.getWidth());
            h = (int) inv.mapRadius(rightMaskLayer.getHeight());
            refBm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            refCanvas = new Canvas(refBm);
            refCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR); //清空画布
            cpaint = new Paint();
            cpaint.setFilterBitmap(true);
            refCanvas.drawBitmap(maskBmp, new Rect(0, 0, maskBmp.getWidth(), maskBmp.getHeight()),
                    new Rect(0, 0, refBm.getWidth(), refBm.getHeight()), cpaint);

            radius = h / 8; // 模糊半径
            blurPaint = new Paint();
            blurPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
            shadowRefBm = refBm.extractAlpha(blurPaint, offset);
            cpaint.setColor(0xffffffff);
            refCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            refCanvas.drawBitmap(shadowRefBm, offset[0], offset[1], cpaint);
            shadowRefBm.recycle();

            // 处理右侧Mask颜色
            applyHealColor(refBm, rightRect.left, rightRect.top, rightRect.width(), rightRect.height());
            rightMaskLayer.setBitmap(refBm, false);

            // maskBmp was flipped in place for the second side and is released here.
            maskBmp.recycle();
        } catch (Exception e){
            AppUtil.handleException(e);
        }
    }

}
