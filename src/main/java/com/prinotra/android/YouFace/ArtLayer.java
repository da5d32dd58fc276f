/*
 * One overlay image held as a bitmap plus a view-space rect, a rotation about a pivot given as
 * fractions of that rect, and alpha, opacity and strength factors multiplied into one draw alpha.
 * A gesture runs touchDown, then touchMove or touchScale, then touchUp; touchDown decides with an
 * unrotated hit test whether this layer owns the gesture. When the view matrix changes,
 * onMatrixChanged moves the rect and rotation so the layer keeps its place on the photo, and
 * drawTo maps it back into photo pixels. saveTo and restoreFrom copy geometry, factors and the
 * bitmap reference between instances.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A bitmap placed in a view-space rect with rotation, alpha and touch editing. The tools draw it
 * over the photo on screen (draw) and bake it into the photo through the inverse view matrix
 * (drawTo).
 */
public class ArtLayer {
    /**
     * type and itemIndex are set by callers and not interpreted in this class.
     */
    public int type = 0;
    public Bitmap bitmap = null;
    public int itemIndex = 0;
    /**
     * Partner layer; only stored and returned here.
     */
    private ArtLayer pair = null;

    /**
     * In view pixels and unrotated; an empty rect means not placed, and both draw paths then skip.
     */
    private RectF rect = new RectF();
    /**
     * Width at the last setRect, rescaled by matrix changes but not by setWidth, so width /
     * baseWidth is the user's own resizing of the layer.
     */
    private float baseWidth = 0f;
    private float rotation = 0f, pivotFx = 0.5f, pivotFy = 0.5f;
    /**
     * When on, setWidth scales about a point headRatio of the height down from the top instead of
     * the centre.
     */
    private boolean headOn = false;
    private float headRatio = 0.5f;
    /**
     * alpha 0..255, opacity and strength 0..100; their setters clamp to these ranges.
     */
    private int alpha = 255, opacity = 100, strength = 100;
    /**
     * Shrinks or grows the drawn bitmap inside rect about its centre; rect and hit testing are
     * unaffected.
     */
    private float scale = 1f;
    /**
     * Smallest side, in view pixels, a pinch may shrink the layer to.
     */
    private int minSize = 0;

    // edit flags: move, resize, rotate, handles; draw flags: frame, handles
    private boolean editMove, editResize, editRotate, editHandles;
    private boolean drawFrame, drawHandles;
    private boolean dragMove, dragKeep;
    private boolean active = false, debug = false;
    /**
     * Extra hit margin around rect in view pixels, nonzero only in tune mode.
     */
    private float tuneRadius = 0f;

    // touch state
    private boolean touched = false;
    /**
     * Values captured at touchDown that pinch deltas are applied to.
     */
    private float lastX, lastY, startW, startH, startRotation;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ArtLayer() {
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2f);
    }

    public ArtLayer(int type) {
        this();
        this.type = type;
    }

    /** Drawing into the layer bitmap needs a mutable one, so an immutable bitmap is copied. */
    public void setBitmap(Bitmap bm, boolean recycleOld) {
        if (bm != null && !bm.isMutable()) bm = bm.copy(Bitmap.Config.ARGB_8888, true);
        // The old bitmap is recycled only when asked and only if it is a different object, so
        // passing the current bitmap back does not destroy it.
        if (recycleOld && bitmap != null && bitmap != bm && !bitmap.isRecycled()) bitmap.recycle();
        bitmap = bm;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean hasBitmap() {
        return bitmap != null && !bitmap.isRecycled();
    }

    public boolean isEmpty() {
        return !hasBitmap();
    }

    public boolean isHidden() {
        // Also hidden when the combined alpha comes out 0, as with opacity 0 or strength 0.
        return !hasBitmap() || getPaintAlpha() == 0;
    }

    public boolean hasBounds() {
        return !rect.isEmpty();
    }

    public void setRect(RectF r) {
        rect.set(r);
        // The only place besides onMatrixChanged that changes baseWidth.
        baseWidth = r.width();
    }

    public void setRotation(float deg) {
        setRotation(deg, 0.5f, 0.5f);
    }

    /** The pivot is given as fractions of the rect's width and height. */
    public void setRotation(float deg, float pivotFx, float pivotFy) {
        rotation = deg;
        this.pivotFx = pivotFx;
        this.pivotFy = pivotFy;
    }

    public void setHeadRatio(boolean on, float ratio) {
        headOn = on;
        headRatio = ratio;
    }

    public void setAlpha(int alpha) {
        this.alpha = Math.max(0, Math.min(255, alpha));
    }

    public int getAlpha() {
        return alpha;
    }

    public void setOpacity(float percent) {
        // Clamped then rounded, so 99.6 is stored as 100.
        opacity = Math.round(Math.max(0f, Math.min(100f, percent)));
    }

    public int getOpacity() {
        return opacity;
    }

    public void setStrength(int value) {
        strength = Math.max(0, Math.min(100, value));
    }

    public int getStrength() {
        return strength;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getWidth() {
        return rect.width();
    }

    public float getBaseWidth() {
        return baseWidth;
    }

    /** Resizes about the centre (or the head line) keeping the aspect. */
    public void setWidth(float w) {
        // An empty rect gives no factor to scale by, so the call is ignored.
        if (rect.width() <= 0) return;
        float k = w / rect.width();
        float cx = rect.centerX();
        float cy = headOn ? rect.top + rect.height() * headRatio : rect.centerY();
        // Each edge keeps its distance ratio to (cx, cy): a 100x200 rect at top 0 with headRatio
        // 0.25 has cy 50, and a new width of 50 gives top 25 and bottom 125.
        rect.set(cx - (cx - rect.left) * k, cy - (cy - rect.top) * k,
                cx + (rect.right - cx) * k, cy + (rect.bottom - cy) * k);
    }

    public void setMinSize(int size) {
        minSize = size;
    }

    public void setEditFlags(boolean move, boolean resize, boolean rotate, boolean handles) {
        editMove = move;
        editResize = resize;
        editRotate = rotate;
        editHandles = handles;
    }

    public void setDrawFlags(boolean frame, boolean handles) {
        drawFrame = frame;
        drawHandles = handles;
    }

    public void setDragMode(boolean drag, boolean keep) {
        dragMove = drag;
        dragKeep = keep;
    }

    /** An active layer takes touches and shows its frame. */
    public void setActive(boolean active) {
        this.active = active;
        // Deactivating drops any gesture in progress, so later moves do nothing.
        if (!active) touched = false;
    }

    public boolean isActive() {
        return active;
    }

    /** Tune mode makes the layer take touches, with a hit margin of the mapped radius. */
    public void setTuneMode(boolean on, float radius, Matrix m) {
        // mapRadius turns the radius into view pixels under m; switching off resets the margin to
        // 0.
        tuneRadius = on ? m.mapRadius(radius) : 0f;
        setActive(on);
    }

    public void beginSession() {
        touched = false;
    }

    public void touchDown(float x, float y) {
        lastX = x;
        lastY = y;
        startW = rect.width();
        startH = rect.height();
        // touchScale works from these start values rather than compounding each pinch step.
        startRotation = rotation;

        float[] p = {x, y};
        Matrix m = new Matrix();
        // Rotates the touch point back about the pivot so it can be tested against the unrotated
        // rect.
        m.setRotate(-rotation, pivotX(), pivotY());
        m.mapPoints(p);
        RectF hit = new RectF(rect);
        // A negative inset grows the hit rect by tuneRadius on each side.
        hit.inset(-tuneRadius, -tuneRadius);
        // Only an active layer with a live bitmap can become touched.
        touched = active && hasBitmap() && hit.contains(p[0], p[1]);
    }

    /** The touched layer follows the pointer when moving or dragging is enabled. */
    public void touchMove(float x, float y) {
        // The raw view-space delta is applied, since rect is stored unrotated in view space.
        if (touched && (editMove || dragMove)) rect.offset(x - lastX, y - lastY);
        lastX = x;
        lastY = y;
    }

    public void touchUp() {
        touched = false;
    }

    public boolean isTouched() {
        return touched;
    }

    /** Pinch: size and angle change from the values at touch down. */
    public void touchScale(float dSpacing, float dAngle) {
        if (editResize && startW > 0 && startH > 0) {
            // Size ratio from the pinch spacing, raised so the shorter start side stays at least
            // minSize: startW 200, startH 100, minSize 50 and dSpacing -180 give max(0.1, 0.5) =
            // 0.5, a width of 100.
            float k = Math.max((startW + dSpacing) / startW, minSize / Math.min(startW, startH));
            setWidth(startW * k);
        }
        // Absolute from the start angle, so repeated moves do not add up.
        if (editRotate) rotation = startRotation + dAngle;
    }

    public void draw(Canvas canvas) {
        if (isHidden() || !hasBounds()) return;
        canvas.save();
        // Rotating the canvas about the pivot turns bitmap, frame and handles together while rect
        // stays axis-aligned.
        canvas.rotate(rotation, pivotX(), pivotY());
        drawBitmap(canvas);
        if (active && drawFrame) {
            linePaint.setColor(Color.WHITE);
            canvas.drawRect(rect, linePaint);
        }
        if (active && drawHandles) {
            linePaint.setColor(Color.WHITE);
            // Handle radius is fixed in view pixels.
            float r = 8f;
            canvas.drawCircle(rect.left, rect.top, r, linePaint);
            canvas.drawCircle(rect.right, rect.top, r, linePaint);
            canvas.drawCircle(rect.left, rect.bottom, r, linePaint);
            canvas.drawCircle(rect.right, rect.bottom, r, linePaint);
        }
        if (debug) {
            linePaint.setColor(Color.MAGENTA);
            canvas.drawRect(rect, linePaint);
        }
        canvas.restore();
    }

    /** Bakes the layer into the photo: inverseView maps view to photo pixels. */
    public void drawTo(Canvas canvas, Matrix inverseView) {
        if (isHidden() || !hasBounds()) return;
        canvas.save();
        // Concatenating the inverse first means rotation is applied in view space and the result
        // then mapped into photo pixels.
        canvas.concat(inverseView);
        canvas.rotate(rotation, pivotX(), pivotY());
        drawBitmap(canvas);
        canvas.restore();
    }

    /** Follows the view matrix: undo the old one, apply the new one. */
    public void onMatrixChanged(Matrix old, Matrix now) {
        if (!hasBounds()) return;
        Matrix m = new Matrix();
        old.invert(m);
        // m takes a point from the old view to the new one: old view to photo, then photo to new
        // view.
        m.postConcat(now);
        float w = rect.width();
        m.mapRect(rect);
        // baseWidth scales by the same ratio, so a zoom leaves width / baseWidth unchanged.
        if (w > 0) baseWidth *= rect.width() / w;
        float[] v = {1f, 0f};
        m.mapVectors(v);
        // A unit x vector mapped through m reveals any rotation in the change; atan2 turns it into
        // degrees, 0 for pure scale and shift.
        rotation += (float) Math.toDegrees(Math.atan2(v[1], v[0]));
    }

    public void clear() {
        // Rotation, pivot and the three factors are kept; reset clears those too.
        bitmap = null;
        itemIndex = 0;
        rect.setEmpty();
        touched = false;
    }

    public void reset() {
        // headRatio, scale, minSize, the edit and draw flags and active are left as they are.
        clear();
        rotation = 0f;
        pivotFx = pivotFy = 0.5f;
        headOn = false;
        alpha = 255;
        opacity = 100;
        strength = 100;
    }

    /**
     * Drops the bitmap. It is not recycled here: saveTo shares the reference with a snapshot that
     * may still restore it.
     */
    public void release() {
        clear();
        active = false;
    }

    public void saveTo(ArtLayer to) {
        // The bitmap reference is shared, not copied; headOn, headRatio, scale, type, flags and
        // the pair are not copied.
        to.bitmap = bitmap;
        to.rect.set(rect);
        to.baseWidth = baseWidth;
        to.rotation = rotation;
        to.pivotFx = pivotFx;
        to.pivotFy = pivotFy;
        to.alpha = alpha;
        to.opacity = opacity;
        to.strength = strength;
        to.itemIndex = itemIndex;
    }

    public void restoreFrom(ArtLayer from) {
        // Goes through saveTo, so both directions cover the same fields.
        from.saveTo(this);
    }

    public void setPair(ArtLayer pair) {
        this.pair = pair;
    }

    public ArtLayer getPair() {
        return pair;
    }

    /**
     * path is not stored.
     */
    public void setItem(int index, String path) {
        itemIndex = index;
    }

    /**
     * Replaces the bitmap with a copy whose longer side is at most maxSide; soften > 0 fades its
     * edges with a blur of that radius.
     */
    public void render(int soften, int maxSide) {
        if (!hasBitmap()) return;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // k never exceeds 1, so the bitmap only shrinks: 2000x1000 with maxSide 500 gives k 0.25
        // and 500x250, and each side keeps at least 1 pixel.
        float k = Math.min(1f, (float) maxSide / Math.max(w, h));
        w = Math.max(1, Math.round(w * k));
        h = Math.max(1, Math.round(h * k));

        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        // A null source rect draws the whole bitmap scaled into the new size.
        c.drawBitmap(bitmap, null, new Rect(0, 0, w, h), paint);
        if (soften > 0) {
            Bitmap mask = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
            Paint mp = new Paint(Paint.ANTI_ALIAS_FLAG);
            mp.setMaskFilter(new BlurMaskFilter(soften, BlurMaskFilter.Blur.NORMAL));
            // The mask is a rect inset by soften and blurred by soften, so its alpha falls toward
            // 0 at the borders.
            new Canvas(mask).drawRect(soften, soften, w - soften, h - soften, mp);
            Paint dp = new Paint();
            dp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            // DST_IN keeps each drawn pixel only as far as the mask's alpha, fading the image
            // edges.
            c.drawBitmap(mask, 0, 0, dp);
        }
        c.setBitmap(null);
        // The previous bitmap is not recycled here; rect is unchanged.
        bitmap = out;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    private float pivotX() {
        return rect.left + rect.width() * pivotFx;
    }

    private float pivotY() {
        return rect.top + rect.height() * pivotFy;
    }

    private int getPaintAlpha() {
        // Multiplies the three factors with integer division: 255, 50 and 100 give 255 * 50 * 100
        // / 10000 = 127.
        return alpha * opacity * strength / 10000;
    }

    private void drawBitmap(Canvas canvas) {
        // Margins that resize the destination about the centre: scale 0.8 on a 100-wide rect
        // leaves 10 on each side.
        float dw = rect.width() * (1f - scale) / 2f, dh = rect.height() * (1f - scale) / 2f;
        RectF dst = new RectF(rect.left + dw, rect.top + dh, rect.right - dw, rect.bottom - dh);
        // The shared paint gets the combined alpha on every draw.
        paint.setAlpha(getPaintAlpha());
        canvas.drawBitmap(bitmap, null, dst, paint);
    }
}
