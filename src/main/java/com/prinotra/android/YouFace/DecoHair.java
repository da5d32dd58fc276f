/*
 * Places a hairstyle image over a face in the photo editor, tints it, lets the user move and
 * rotate it with a handle, and warps it with swipes. setPoints takes face landmarks into view
 * coordinates. loadHair fits a hair PNG to those landmarks, and updateColorFilter tints it through
 * hairPaint. onTouchEvent and the drag helpers move it, and drawHair paints it. points and bounds
 * are kept in view coordinates through the host's photo matrix, while copyTo and copyFrom move
 * them through image coordinates so a backup survives zoom and pan. enable must run before
 * applyHair, because it creates the backup that applyHair restores or frees.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.MotionEvent;

import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.PrefSave;
import com.prinotra.android.libapi.ResMgr;

public class DecoHair {
    private PhotoEditView host;

    /**
     * Editing sub-mode: 1 routes slider and selection events to brightness and hairstyle, 2 routes
     * them to hue and colour preset, and -1 is set once applyHair finishes.
     */
    private int mode = -1;
    /**
     * Five x,y pairs in view coordinates: four face landmarks and, in slots 8 and 9, the drag
     * handle.
     */
    private float[] points = null;
    private Bitmap hairBitmap = null;
    private boolean shortHair = true;
    /**
     * Face tilt in degrees, baked into the bitmap when loadHair draws the template; the user's own
     * turn is kept separately in angle.
     */
    private float rotation = 0;
    private RectF bounds = new RectF();
    private int hairId = 0;
    private int hue = 0;
    /**
     * Preset index into Helpers.hairColors, or -1 when the colour came from setHue.
     */
    private int colorIndex = 2;
    private int color = Helpers.hairColors[colorIndex];
    private int brightness = 80;

    private Paint outlinePaint;
    private Paint dashPaint;
    private Paint bitmapPaint;
    private Paint hairPaint;
    private float handleRadius;
    private Bitmap handleBitmap = null;
    private boolean helpShown = false;
    private boolean touchable = false;
    private String hairName;
    /**
     * Snapshot in image coordinates taken by enable, used by applyHair to undo or discard.
     */
    private DecoHair backup = null;

    /**
     * Rotates pt in place about (cenX, cenY). With screen y pointing down, a positive angle turns
     * clockwise, so (10,0) turned 90 degrees about the origin becomes (0,10).
     */
    private void rotatePoint(float cenX, float cenY, float angle, PointF pt) {
        try {
            double sina = Math.sin(Math.toRadians(angle));
            double cosa = Math.cos(Math.toRadians(angle));

            float dx = pt.x - cenX;
            float dy = pt.y - cenY;

            float newX = (float) (dx * cosa - dy * sina) + cenX;
            float newY = (float) (dx * sina + dy * cosa) + cenY;

            pt.x = newX;
            pt.y = newY;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Angle in degrees of the line from the second pointer to the first, in the range -180 to 180;
     * it needs two pointers down.
     */
    private float angleOf(MotionEvent ev) {
        double dx = ev.getX(0) - ev.getX(1);
        double dy = ev.getY(0) - ev.getY(1);

        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    /**
     * A null host skips paint setup; enable builds its backup this way, and copyTo later gives the
     * backup its own hairPaint.
     */
    public DecoHair(PhotoEditView photoEditView) {
        host = photoEditView;
        if(host != null) {
            initPaints();
        }
    }

    public void initPaints() {
        touchMode = NONE;
        // A 12dp handle radius; checkHandleTouch accepts presses within this radius plus 10
        // pixels.
        handleRadius = AppUtil.dp2Px(12);
        float bw = AppUtil.dp2Px(1);

        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStrokeWidth(bw);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);

        dashPaint = new Paint();
        dashPaint.setStrokeWidth(1.5f);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setAntiAlias(true);
        dashPaint.setColor(Color.parseColor("#a7a7a7"));
        dashPaint.setPathEffect(new DashPathEffect(new float[] { 10, 5 }, 0));

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setFilterBitmap(true);

        hairPaint = new Paint();
        hairPaint.setAntiAlias(true);
        hairPaint.setDither(true);
        hairPaint.setFilterBitmap(true);
    }

    public void setHandleBitmap(Bitmap bm) {
        handleBitmap = bm;
    }

    /**
     * Takes the x,y pairs at indices 0, 54, 32 and 124 of the landmark array, derives a handle
     * point from them and the tilt from pairs 0 and 4, then maps all of them into view
     * coordinates.
     */
    public void setPoints(int imageRot, float[] points1, boolean isRoll) {
        try {
            if(!isRoll) {
                points = new float[10];
                points[0] = points1[0];
                points[1] = points1[1];
                points[2] = points1[54];
                points[3] = points1[55];
                points[4] = points1[32];
                points[5] = points1[33];
                points[6] = points1[124];
                points[7] = points1[125];

                float w = AppUtil.spacing(points[2], points[3], points[6], points[7]); // 이마~뒤머리 넓이
                // The handle sits above the second landmark by the same distance, at the x given
                // by AppUtil.getXPos along the line through the second and fourth landmarks.
                float y = points[3] - w;
                float x = AppUtil.getXPos(y, points[2], points[3], points[6], points[7]);
                points[8] = x;     // 손잡이의 x축
                points[9] = y;     // 손잡이의 y축
                rotation = AppUtil.calcDegree(points[0], points[1], points[4], points[5]);

                // Stores the photo matrix used for this mapping, so that updateBaseMatrix can undo
                // it later.
                baseMatrix = new Matrix(host.getPhotoMatrix());
                baseMatrix.mapPoints(points);
            }
            // When isRoll is true the points are left as they were, and only onClear runs, which
            // does nothing.
            if(isRoll) onClear();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restores state from a snapshot made by copyTo. It shares the snapshot's bitmap, paint and
     * bounds object rather than copying them, and maps the snapshot's image coordinates back into
     * view coordinates in place. Copying into points needs this object's array to be at least as
     * long as the snapshot's.
     */
    public void copyFrom(DecoHair deco) {
        try {
            hairId = deco.hairId;
            hue = deco.hue;
            colorIndex = deco.colorIndex;
            color = deco.color;
            brightness = deco.brightness;
            hairName = deco.hairName;
            shortHair = deco.shortHair;

            angle = deco.angle;
            rotation = deco.rotation;
            hairPaint = deco.hairPaint;
            if(hairBitmap != null) hairBitmap.recycle();
            hairBitmap = deco.hairBitmap;
            host.getPhotoMatrix().mapPoints(deco.points);
            for(int i = 0; i < points.length; i++) {
                points[i] = deco.points[i];
            }
            bounds = deco.bounds;
            host.getPhotoMatrix().mapRect(bounds);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deep-copies paint, bitmap, points and bounds into deco, converting points and bounds to
     * image coordinates through the inverted photo matrix, so the snapshot stays valid if the view
     * zooms or pans.
     */
    public void copyTo(DecoHair deco) {
        try {
            deco.hairId = hairId;
            deco.hue = hue;
            deco.colorIndex = colorIndex;
            deco.color = color;
            deco.brightness = brightness;
            deco.hairName = hairName;
            deco.shortHair = shortHair;
            deco.angle = angle;
            deco.rotation = rotation;
            deco.hairPaint = new Paint(hairPaint);
            if(hairBitmap != null) {
                deco.hairBitmap = hairBitmap.copy(hairBitmap.getConfig(), true);
            } else {
                deco.hairBitmap = null;
            }
            deco.points = new float[points.length];
            for(int i = 0; i < points.length; i++) {
                deco.points[i] = points[i];
            }
            Matrix matrix = new Matrix();
            host.getPhotoMatrix().invert(matrix);
            matrix.mapPoints(deco.points);

            deco.bounds = new RectF(bounds);
            matrix.mapRect(deco.bounds);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A non-negative colorMode picks a preset, and an out-of-range index falls back to preset 0. A
     * negative colorMode is a hue, so -30 gives hue 30, which is 108 degrees.
     */
    public void setHair(int id, String hname, int bright, int colorMode) {
        try {
            brightness = bright;
            if(colorMode >= 0) {
                if (colorMode >= Helpers.hairColors.length) colorMode = 0;
                colorIndex = colorMode;
                color = Helpers.hairColors[colorIndex];
            } else {
                setHue(Math.abs(colorMode));
            }
            hairId = id;
            loadHair(hname);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs the native warp on a copy of the pixels and writes them back, so the bitmap must be
     * mutable. It returns false only when an exception is caught.
     */
    public boolean warpHair(Bitmap bitmap, int[] points1) {
        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

            NativeFunc.procWarpHair(pixels, w, h, points1);

            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Moves points and bounds from the previous view matrix to the new one: the inverse of
     * baseMatrix takes them back to image coordinates, then matrix maps them again. baseMatrix
     * must already have been set by setPoints.
     */
    public void updateBaseMatrix(Matrix matrix) {
        try {
            Matrix inv = new Matrix();
            baseMatrix.invert(inv);
            inv.mapRect(bounds);
            inv.mapPoints(points);

            matrix.mapRect(bounds);
            matrix.mapPoints(points);

            baseMatrix = new Matrix(matrix);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Bitmap getHairBitmap() {
        return hairBitmap;
    }

    /**
     * Fits and draws a hair template. The target bitmap and bounds are rebuilt only when there is
     * no bitmap yet or the template switches between short and long; otherwise the new template is
     * redrawn into the existing bitmap at the same place.
     */
    public void loadHair(String name) {
        try {
            String hairFile = "face_hairs/" + name + ".png";
            Bitmap bitmap = ResMgr.getBitmapPath(hairFile, 1);
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Templates shorter than 650 pixels count as short hair, which changes the anchor
            // table and how top and bottom are derived.
            boolean sh = h < 650;
            hairName = name;

            if(hairBitmap == null || sh != shortHair) {
                float[] deltas = new float[] { 167, 355, 295, 361, 429, 360, 292, 486 };
                float[] deltas1 = new float[] { 200, 250, 292, 254, 387, 254, 289, 344 };
                if (!sh) { deltas = deltas1; }

                // Points are taken to image coordinates for the fitting, so the bitmap size is
                // measured in image pixels.
                Matrix matrix1 = new Matrix();
                host.getPhotoMatrix().invert(matrix1);
                matrix1.mapPoints(points);

                // The scale is the landmark distance between pairs 0 and 4 divided by the matching
                // anchor distance in the template. For example, a scale of 0.5 puts left at
                // points[0] minus half of deltas[0].
                float wBase = AppUtil.spacing(deltas[0], deltas[1], deltas[4], deltas[5]);
                float wPt = AppUtil.spacing(points[0], points[1], points[4], points[5]);
                float scale = wPt/wBase;
                float left = points[0] - deltas[0] * scale;
                float right = points[4] + (w - deltas[4]) * scale;

                // Short hair hangs from the higher of landmarks 0 and 4; long hair is placed from
                // landmark pair 3 and its anchor in deltas[7].
                float top, bottom;
                if(sh) {
                    top = Math.min(points[1], points[5]) - deltas[3] * scale;
                    bottom = Math.max(points[1], points[5]) + (h - deltas[3])*scale;
                } else {
                    top = points[7] - deltas[7] * scale;
                    bottom = points[7] + (h - deltas[7])*scale;
                }

                bounds.set(left, top, right, bottom);

                int bw = (int)bounds.width();
                int bh = (int)bounds.height();
                if(hairBitmap != null) hairBitmap.recycle();
                hairBitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
                shortHair = sh;
                // Back to view coordinates, matching how points and bounds are kept everywhere
                // else.
                host.getPhotoMatrix().mapRect(bounds);
                host.getPhotoMatrix().mapPoints(points);
            }
            Canvas canvas = new Canvas(hairBitmap);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            Rect srcRect = new Rect(0, 0, w, h);
            Rect dstRect = new Rect(0, 0, hairBitmap.getWidth(), hairBitmap.getHeight());

            // The template is turned by the face tilt about the bitmap centre; for long hair the
            // pivot is raised by a sixth of the height.
            float cx = dstRect.width()/2;
            float cy = dstRect.height()/2;
            if(!sh) {
                cy -= dstRect.height()/6;
            }

            canvas.save();
            canvas.rotate(rotation, cx, cy);
            canvas.drawBitmap(bitmap, srcRect, dstRect, bitmapPaint);
            canvas.restore();

            bitmap.recycle();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onConfirm(boolean confirm) {}

    public void onClear() {}

    /**
     * Turning touch on with no hair selected shows a message and leaves touch off. The hint
     * appears once per enable call, at one eighth of the bounds width and half its height.
     */
    public boolean setTouchable(boolean touchable1) {
        try {
            if(touchable1 && hairId <= 0) {
                host.showMessage(EditorMessages.noHairSelected);
                touchable1 = false;
            }
            if(touchable1 && hairId > 0 && !helpShown) {
                float cx = bounds.left + bounds.width() / 8;
                float cy = bounds.top + bounds.height() / 2;
                host.showHint(cx, cy, DrawableIds.hairTouchHint);
                helpShown = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        touchable = touchable1;
        host.invalidate();
        return touchable;
    }

    /**
     * nProgress goes to brightness in mode 1 and to hue in mode 2; nothing happens until a hair is
     * chosen.
     */
    public void onScroll(int index, int value, int nProgress) {
        if(hairId <= 0) return;
        if(mode == 1) {
            setBrightness(nProgress);
        } else if(mode == 2) {
            setHue(nProgress);
        }
    }

    public void onScrollEnd(int index, int value, int progress) {
        if(hairId <= 0) host.showMessage(EditorMessages.noHairSelected);
    }

    /**
     * Puts the tool in hairstyle mode with touch off, shows the help dialog only the first time
     * (tracked by a preference), and snapshots the current state into backup for applyHair.
     */
    public void enable() {
        try {
            helpShown = false;
            touchable = false;
            touchMode = NONE;
            mode = 1;
            if(PrefSave.getInt("Show_Help_Hair", 0) == 0) {
                MakeupStudio.showHelpDialog(EditorMessages.helpHairTitle, EditorMessages.helpHairText, DrawableIds.helpHairImage);
                PrefSave.setInt("Show_Help_Hair", 1);
            }
            if(backup == null) backup = new DecoHair(null);
            copyTo(backup);
            updateColorFilter();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps a 0 to 100 slider value onto the hue wheel at full saturation and value; 50 gives 180
     * degrees, which is cyan.
     */
    public void setHue(int hueValue) {
        try {
            float h = hueValue / 100f * 360f;
            float s = 1f;
            float v = 1f;
            float[] hsv = new float[]{h, s, v};
            color = Color.HSVToColor(hsv);
            hue = hueValue;
            colorIndex = -1;
            updateColorFilter();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setBrightness(int value) {
        brightness = value;
        updateColorFilter();
    }

    /**
     * The first matrix adds a third of the tint colour's channels to each pixel, so pure red adds
     * 85 to red. The second scales contrast about mid-grey, and postConcat applies it after the
     * tint.
     */
    public void updateColorFilter() {
        try {
            int r = 0, g = 0, b = 0;
            // A transparent tint leaves r, g and b at zero, so only the contrast step has any
            // effect.
            if(color != Color.TRANSPARENT) {
                r = (color & 0xff0000) / 0xffff;
                g = (color & 0xff00) / 0x100;
                b = color & 0xff;
            }
            float[] colorMatrix = new float[] {
                    1f, 0f, 0f, 0f, r/3f,
                    0f, 1f, 0f, 0f, g/3f,
                    0f, 0f, 1f, 0f, b/3f,
                    0f, 0f, 0f, 1f, 0f
            };
            ColorMatrix cmtx = new ColorMatrix();
            ColorMatrix cmtx2 = new ColorMatrix();
            cmtx.set(colorMatrix);
            // Brightness 60 gives a magnitude of 1 and an offset of 0, which is no change.
            // Brightness 80 gives 0.4 × 0.6 + 1 = 1.24 and an offset of (−0.62 + 0.5) × 255 =
            // −30.6.
            float magnitude = (brightness - 60) / 50f * 60 / 100f + 1;
            float additional = (0.5f * -magnitude + 0.5f) * 255;

            cmtx2.set(new float[]{ magnitude, 0, 0, 0, additional, 0,
                    magnitude, 0, 0, additional, 0, 0, magnitude, 0,
                    additional, 0, 0, 0, 1, 0 });
            cmtx.postConcat(cmtx2);
            hairPaint.setColorFilter(new ColorMatrixColorFilter(cmtx));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showHelp() {
        MakeupStudio.showHelpDialog(EditorMessages.helpHairTitle, EditorMessages.helpHairText, DrawableIds.helpHairImage);
    }

    /**
     * Cancelling copies the backup back; confirming keeps the current state and frees the backup's
     * bitmap. Either way touch is turned off and mode returns to -1.
     */
    public void applyHair(boolean apply) {
        try {
            if(!apply) {
                copyFrom(backup);
            } else {
                if(backup.hairBitmap != null) backup.hairBitmap.recycle();
                backup.hairBitmap = null;
            }
            touchable = false;
            mode = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns colour settings to their defaults and drops the bitmap; points, bounds and angles
     * keep their values.
     */
    public void reset() {
        try {
            hairId = 0;
            hue = 0;
            colorIndex = 2;
            color = Helpers.hairColors[colorIndex];
            brightness = 80;
            if(hairBitmap != null) hairBitmap.recycle();
            hairBitmap = null;
            hairPaint.setColorFilter(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * User rotation in degrees about the bounds centre, applied at draw time on top of the
     * baked-in face tilt.
     */
    public float angle = 0f;
    /**
     * Rotation of the gesture in progress, folded into angle by endDrag.
     */
    public float angleDelta = 0f;
    private float touchAngle;
    private float offsetX, offsetY;
    private boolean dragging = false;
    private RectF dstRect = new RectF();
    private Rect srcRect = new Rect();
    /**
     * The photo matrix that points and bounds were last mapped with.
     */
    private Matrix baseMatrix = null;
    private PointF touchDown = new PointF();
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    private int touchMode = NONE;

    /**
     * Offset from the press point, shown by drawHair and drawHandle until endDrag commits it.
     */
    public void moveBy(float x, float y) {
        offsetX = x - touchDown.x;
        offsetY = y - touchDown.y;
    }

    /**
     * With two pointers, the first pointer moves the hair and the change in angle between the
     * pointers rotates it.
     */
    public void dragRotate(MotionEvent motionEvent) {
        try {
            offsetX = motionEvent.getX(0) - touchDown.x;
            offsetY = motionEvent.getY(0) - touchDown.y;
            angleDelta = angleOf(motionEvent) - touchAngle;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A pending offset is committed only while dragging, but angleDelta is always folded into
     * angle.
     */
    public void endDrag() {
        try {
            // Every x,y pair shifts, including the handle, so it moves with the hair.
            if (dragging) {
                bounds.offset(offsetX, offsetY);
                int len = points.length/2;
                for (int i = 0; i < len; i++) {
                    points[i*2] += offsetX;
                    points[i*2+1] += offsetY;
                }
            }
            dragging = false;
            offsetY = offsetX = 0;

            angle += angleDelta;
            angleDelta = 0f;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A drag starts only if the press lands near the handle; elsewhere, a press and release
     * becomes a warp swipe.
     */
    public void checkHandleTouch(float x, float y) {
        try {
            dragging = false;
            offsetY = offsetX = 0;

            float hx = points[8], hy = points[9];
            float d = AppUtil.spacing(x, y, hx, hy);

            if(d < handleRadius + 10) {
                dragging = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws in image coordinates, rotated by the display angle as drawHair shows it.
     */
    public void drawHairOutline(Canvas canvas) {
        try {
            if(hairBitmap == null) return;

            // Maps bounds back to image coordinates so the bitmap lands on the photo itself; the
            // rotation leaves out any angleDelta still in progress.
            RectF tmpDstRect = new RectF(bounds);

            Matrix inv = new Matrix();
            host.getPhotoMatrix().invert(inv);
            inv.mapRect(tmpDstRect);

            srcRect.set(0, 0, hairBitmap.getWidth(), hairBitmap.getHeight());
            canvas.save();
            canvas.rotate(angle, tmpDstRect.centerX(), tmpDstRect.centerY());
            canvas.drawBitmap(hairBitmap, srcRect, tmpDstRect, hairPaint);
            canvas.restore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * While dragging, the hair is drawn at the offset without changing bounds, rotated by the
     * committed angle plus the live gesture angle.
     */
    public void drawHair(Canvas canvas) {
        if(hairBitmap == null) return;

        try {
            dstRect.set(bounds);
            if (dragging) dstRect.offset(offsetX, offsetY);

            float cx = dstRect.left + dstRect.width() / 2;
            float cy = dstRect.top + dstRect.height() / 2;

            canvas.save();
            canvas.rotate(angle + angleDelta, cx, cy);
            srcRect.set(0, 0, hairBitmap.getWidth(), hairBitmap.getHeight());
            canvas.drawBitmap(hairBitmap, srcRect, dstRect, hairPaint);
            canvas.restore();

            if(touchable) drawHandle(canvas);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The handle follows the drag offset. It is drawn with hairPaint, so the colour filter tints
     * it as well.
     */
    public void drawHandle(Canvas canvas) {
        try {
            float hx = points[8] + offsetX;
            float hy = points[9] + offsetY;

            if(handleBitmap != null) {
                dstRect.set(hx - handleRadius, hy - handleRadius, hx + handleRadius, hy + handleRadius);
                srcRect.set(0, 0, handleBitmap.getWidth(), handleBitmap.getHeight());
                canvas.drawBitmap(handleBitmap, srcRect, dstRect, hairPaint);
            }

            canvas.drawCircle(hx, hy, 2, outlinePaint);
            // A dashed ring at 1.5 times the handle radius marks where a press can grab the
            // handle.
            canvas.drawCircle(hx, hy, handleRadius *3/2, dashPaint);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only for two-finger moves that rotate the hair. With no pointer-up case, ZOOM
     * stays set until the last finger lifts.
     */
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if(!touchable) return false;

        boolean ret = false;
        try {
            // Get the action that was done on this event.
            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {

                // The press point is stored before the handle check, because moveBy and dragRotate
                // measure offsets from it.
                case MotionEvent.ACTION_DOWN: {
                    touchDown.set(motionEvent.getX(), motionEvent.getY());
                    touchMode = DRAG;
                    checkHandleTouch(motionEvent.getX(), motionEvent.getY());
                    break;
                }
                // The finger angle at the moment the second finger lands is the baseline for
                // angleDelta.
                case MotionEvent.ACTION_POINTER_DOWN: {
                    touchMode = ZOOM;
                    touchAngle = angleOf(motionEvent);
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    if(touchMode == DRAG && dragging) {
                        moveBy(motionEvent.getX(), motionEvent.getY());
                    } else if(touchMode == ZOOM && dragging) {
                        ret = true;
                        dragRotate(motionEvent);
                    }
                    break;
                // A one-finger release away from the handle that has travelled at least 5dp is a
                // warp swipe.
                case MotionEvent.ACTION_UP:
                    if(touchMode == DRAG && !dragging) {
                        float gestureSlop = AppUtil.dp2Px(5);
                        float diff = AppUtil.spacing(touchDown.x, touchDown.y, motionEvent.getX(), motionEvent.getY());
                        if(diff >= gestureSlop) {
                            PointF ptDown = new PointF(touchDown.x, touchDown.y);
                            PointF ptUp = new PointF(motionEvent.getX(), motionEvent.getY());
                            // The bitmap is drawn rotated by angle, so both ends of the swipe are
                            // turned back by -angle about the bounds centre to land on unrotated
                            // bitmap pixels.
                            if(angle != 0) {
                                float cx = bounds.left + bounds.width() / 2;
                                float cy = bounds.top + bounds.height() / 2;
                                rotatePoint(cx, cy, -angle, ptDown);
                                rotatePoint(cx, cy, -angle, ptUp);
                            }
                            warpInRect(ptDown.x, ptDown.y, ptUp.x, ptUp.y);
                        }
                    }
                    endDrag();
                    touchMode = NONE;
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Both ends must lie inside bounds in view coordinates. The warp runs off the main thread
     * behind a loading dialog, and the view is invalidated when it finishes.
     */
    public void warpInRect(float ax, float ay, float bx, float by) {
        if(!bounds.contains(ax, ay) || !bounds.contains(bx, by)) return;

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... maps) {
                return doWarp();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                finishWarp(result);
            }

            protected Boolean doWarp() {
                try {
                    Matrix inv = new Matrix();
                    host.getPhotoMatrix().invert(inv);
                    float[] pts = new float[6];
                    pts[0] = ax;
                    pts[1] = ay;
                    pts[2] = bx;
                    pts[3] = by;
                    pts[4] = bounds.left;
                    pts[5] = bounds.top;
                    inv.mapPoints(pts);

                    // The points become pixel positions inside the bitmap, which loadHair sized to
                    // bounds in image coordinates. For example, bounds left at 100 and a touch at
                    // 160 give x = 60.
                    int[] pts1 = new int[4];
                    for(int i = 0; i < pts1.length; i++) {
                        if(i%2 == 0) pts1[i] = (int)(pts[i] - pts[4]);
                        else pts1[i] = (int)(pts[i] - pts[5]);
                    }
                    warpHair(hairBitmap, pts1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Reports success even if the warp threw, so finishWarp always hides the dialog
                // and redraws.
                return true;
            }

            protected void finishWarp(Boolean result) {
                super.onPostExecute(result);
                DlgUtil.hideLoading();
                host.invalidate();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                DlgUtil.showLoading(host.activity);
            }
        }.execute();

    }

    /**
     * In mode 1, selection id 0 removes the hair and any other id loads that hairstyle by name. In
     * mode 2, the id is taken directly as a preset colour index.
     */
    public void onHairChanged(MakeupStudio.MakeupSelection sel) {
        if(mode == 1) {
            if(sel.id == 0) {
                if(hairBitmap != null) hairBitmap.recycle();
                hairBitmap = null;
                hairId = 0;
            } else {
                hairId = sel.id;
                loadHair(sel.name);
            }
        } else if(mode == 2) {
            colorIndex = sel.id;
            color = Helpers.hairColors[colorIndex];
            updateColorFilter();
            if(hairId <= 0) host.showMessage(EditorMessages.noHairSelected);
        }
        host.invalidate();
    }

    /**
     * Only action 0, a horizontal flip done in place on the bitmap, is handled; other values just
     * redraw.
     */
    public void flipHair(int action) {
        switch (action) {
            case 0:
                if(hairBitmap != null) {
                    BitmapHelper.flipH(hairBitmap);
                } else {
                    host.showMessage(EditorMessages.noHairSelected);
                }
                break;
        }
        host.invalidate();
    }

    /**
     * Switches mode and returns the slider value and selection for it: brightness and hairId in
     * mode 1, hue and colorIndex in mode 2, and (0,0) otherwise.
     */
    public Point getHairPoint(int newMode) {
        Point point = new Point();
        mode = newMode;
        if(newMode == 1) {
            point.x = brightness;
            point.y = hairId;
        } else if(newMode == 2) {
            point.x = hue;
            point.y = colorIndex;
        }
        return point;
    }

}
