/*
 * Applies face and skin retouching to the photo shown in a MakeupView, driven by an integer mode
 * that enterMode sets and exitMode or resetMode clears. Modes 1, 2 and 4 pass three slider values
 * to native routines through applyBeautyParams. Mode 8 applies a filter bitmap and blends it by
 * strength. Modes 5, 6 and 7 collect a drag through onTouchEvent, startStroke, extendStroke and
 * endStroke, then run slim, heal or brush inpainting in photo coordinates. Native work runs in a
 * UiTask that holds the view's object lock, and setFaceData must run before modes 5 to 7 because
 * entering them reads faceRect.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.MathUtil;
import com.prinotra.android.libapi.PrefSave;
import com.prinotra.android.libapi.ResMgr;

import java.nio.ByteBuffer;

import tasks.UiTask;

//==============================================================================
/**
 * 메이크업이 아닌 다른 특징점을 기반으로 하는 미화관련클라스,
 * 예를 들면 얼굴형조절, 미백, 여드름제거등
 */
public class BeautyTune {
    /**
     * Owner view; it supplies the photo bitmap, the shared object lock, the view matrix, the alpha
     * mask and the editor that every method here calls back into.
     */
    private MakeupView makeupView;
    /**
     * 0 means no mode; the branches in this class handle the values 1, 2, 4, 5, 6, 7 and 8, and
     * any other value makes the dispatch methods do nothing.
     */
    private int mode = 0;
    /**
     * faceIndex stays -1 until setFaceData runs; measureFaceSize returns 0 unless 0 <= faceIndex <
     * faceCount.
     */
    private int faceIndex = -1, faceCount = 0;
    /**
     * Flat x,y array: point k of a face sits at offset + 2k and offset + 2k + 1, where the offset
     * comes from AppHelper.getLandmarkOffset.
     */
    private float[] landmarks = null;
    /**
     * Computed once in setFaceData; enterMode uses its left edge and vertical centre to place the
     * on-screen guide.
     */
    private Rect faceRect;
    /**
     * Filter blend amount: reset to 70 whenever mode 8 is entered, updated by onStrengthChanged
     * and passed as the blend to the native merge.
     */
    private int strength = 50;

    // ### 붓으로 유관
    private Path strokePath = new Path();
    /**
     * brushPaint both draws the live stroke preview and serves as the template for the mask stroke
     * in applyInpaintStroke; circlePaint is a solid outline and dashPaint a dashed one for the
     * heal preview.
     */
    private Paint brushPaint, circlePaint, dashPaint;

    //얼룩제거를 할때 붓의 크기
    private float blemishRadius = blemishRadiusBase / 2.0f;
    //여드름제거를 할때 원의 반경
    private float healRadius = healRadiusBase / 2.0f;
    /**
     * Reused across inpaint calls and reallocated only when the mask needs more bytes than it
     * holds.
     */
    private ByteBuffer maskBuffer = null;

    /**
     * Pixel sizes that a slider value of 100 maps to; a slider value of s gives s / 100 of the
     * base.
     */
    private static final float blemishRadiusBase = AppUtil.dp2Px(40);
    private static final float healRadiusBase = AppUtil.dp2Px(60);


    /**
     * Both points are in view coordinates; currentPoint follows the finger, and startPoint is the
     * drag origin in modes 5 and 6 but the last path anchor in mode 7.
     */
    private PointF currentPoint = new PointF();
    private PointF startPoint = new PointF();
    /**
     * A second finger sets the state to 2, which stops stroke extension and makes endStroke do
     * nothing for that gesture.
     */
    private int touchState;             // 0: no touch, 1: one finger down, 2: another finger down

    /**
     * Euclidean distance between points index1 and index2 of a flat x,y array; with pts {0,0,3,4},
     * indices 0 and 1 give 5.
     */
    public static float calcDistPts(float[] pts, int index1, int index2) {
        double x = pts[index1 * 2] - pts[index2 * 2], y = pts[index1 * 2 + 1] - pts[index2 * 2 + 1];
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Reflects (x, y) through the centre and writes the result at res[off] and res[off+1]; for
     * example, (10,4) about (6,6) gives (2,8).
     */
    public static void calcSymPts(float x, float y, float xCen, float yCen, float[] res, int off) {
        res[off] = xCen * 2 - x;
        res[off + 1] = yCen * 2 - y;
    }

    /**
     * Paints are built once here; enterMode later changes brushPaint's colour, alpha and width for
     * brush mode.
     */
    public BeautyTune(MakeupView p) {
        makeupView = p;
        initPaints();
    }

    // Face size: average of two landmark distances of the selected face
    private int measureFaceSize(int x, int y) {
        int faceSize = 0;
        try {
            // Returns 0 when no face is selected or no landmarks are set, which procImageSlim then
            // passes on as the face size.
            if (faceIndex < 0 || faceIndex >= faceCount || landmarks == null)
                return 0;

            // Each pass reads the offset and rectangle of faceIndex. The first pass always
            // measures, and a later pass measures only when the rectangle contains (x, y) and then
            // ends the loop, so the value returned is that face's size.
            for (int i = 0; i < faceCount; i++) {
                int off = AppHelper.getLandmarkOffset(faceIndex);
                Rect rect = AppHelper.getFaceRect(faceIndex, landmarks);
                if (!rect.contains(x, y) && i != 0)
                    continue;

                // Offsets 70/71 and 78/79 are points 35 and 39, and 178/179 and 186/187 are points
                // 89 and 93; for example, distances 100 and 120 give a size of 110.
                float dist1 = MathUtil.distance(landmarks[off + 70], landmarks[off + 71],
                        landmarks[off + 78], landmarks[off + 79]);
                float dist2 = MathUtil.distance(landmarks[off + 178], landmarks[off + 179],
                        landmarks[off + 186], landmarks[off + 187]);
                faceSize = Math.round((dist1 + dist2) / 2);
                if (i > 0)
                    break;
            }
        } catch (Exception e) {
            // An exception, such as an index past the end of landmarks, is reported, and whatever
            // size was computed so far is returned.
            AppUtil.handleException(e);
        }

        return faceSize;
    }

    /**
     * Runs in the background with the three slider values ps[0..2], so ps needs at least three
     * entries; onDone refreshes the view whether the task succeeded or failed.
     */
    public void procBeautyRetouch(int[] ps) {
        Log.d("BeautyTune", "# procBeautyRetouch...");

        new UiTask() {
            @Override
            protected Boolean doInBackground() {
                // The same lock guards every native call and photo update here and in
                // onStrengthChanged, so only one job touches the native image and makeupView.photo
                // at a time.
                synchronized (makeupView.getObjLock()) {
                    try {
                        int[] params = new int[]{1, 2, 0, ps[0], ps[1], ps[2]};
                        NativeFunc.procGLBeautyLookupAdj(params, params.length, null);
                        // Still inside the lock, so the photo is updated before any other task can
                        // start native work.
                        NativeHelper.nativeGetPhoto(makeupView.photo, 2);
                        return true;
                    } catch (Exception e) {
                        AppUtil.handleException(e);
                    }
                }
                return false;
            }

            @Override
            protected void onPreExecute() {
            }

            // Not an override: onPostExecute calls it with the task's result cast to Boolean.
            protected void onDone(Boolean ret) {
                makeupView.refresh();
            }

            @Override
            protected void onPostExecute(Object result) {
                onDone((Boolean) result);
            }
        }.execute(makeupView.getEditor());
    }

    /**
     * Same flow as procBeautyRetouch, but the three values go at indices 9 to 11 of a 12-entry
     * array, with zeros before them.
     */
    public void procBeautyBalWhiten(int[] ps) {
        Log.d("BeautyTune", "# procBeautyBalWhiten...");

        new UiTask() {
            @Override
            protected Boolean doInBackground() {
                synchronized (makeupView.getObjLock()) {
                    try {
                        int[] params = new int[]{1, 2, 0, 0, 0, 0, 0, 0, 0, ps[0], ps[1], ps[2]};
                        NativeFunc.procGLBeautyLookupAdj(params, params.length, null);
                        NativeHelper.nativeGetPhoto(makeupView.photo, 2);
                        return true;
                    } catch (Exception e) {
                        AppUtil.handleException(e);
                    }
                }
                return false;
            }

            @Override
            protected void onPreExecute() {
            }

            protected void onDone(Boolean ret) {
                makeupView.refresh();
            }

            @Override
            protected void onPostExecute(Object result) {
                onDone((Boolean) result);
            }
        }.execute(makeupView.getEditor());
    }
    /**
     * Loads the named filter image, applies it natively, then blends the result at the given
     * strength; the task returns false only when the bitmap can't be loaded.
     */
    public void procBeautyFilter(String filterName, int blend) {
        Log.d("BeautyTune", "# procBeautyFilter...");

        new UiTask() {
            @Override
            protected Boolean doInBackground() {
                synchronized (makeupView.getObjLock()) {
                    try {
                        String folder = "bfilter_sweet";
                        // For example, a filterName of "rose" loads "bfilter_sweet/rose.jpg".
                        String fileName = String.format("%s/%s.jpg", folder, filterName);
                        Bitmap filterBmp = ResMgr.getBitmapPath(fileName, 1);
                        if (filterBmp == null)
                            return false;

                        int[] params = new int[]{1, 3, 0, 0, 0, 0,
                                filterBmp.getWidth(), filterBmp.getHeight(), 100};
                        NativeFunc.procGLBeautyLookupAdj(params, params.length, filterBmp);
                        // The bitmap is not used again after the native call, so it is recycled
                        // here rather than left for garbage collection.
                        if (!filterBmp.isRecycled())
                            filterBmp.recycle();

                        // onStrengthChanged repeats this same merge, so moving the slider
                        // re-blends the image without reloading the filter.
                        NativeFunc.procMergeInPixels(1, blend, new byte[]{0},
                                0, -1);
                        NativeHelper.nativeGetPhoto(makeupView.photo, 2);
                    } catch (Exception e) {
                        AppUtil.handleException(e);
                    }
                }
                return true;
            }

            @Override
            protected void onPreExecute() {
            }

            // Tells the editor the photo changed so it can update its state before the redraw.
            protected void onDone(Boolean ret) {
                makeupView.finishProcessing();
                makeupView.getEditor().onPhotoChanged();
                makeupView.refresh();
            }

            @Override
            protected void onPostExecute(Object result) {
                onDone((Boolean) result);
            }
        }.execute(makeupView.getEditor());
    }

    /**
     * The arguments are the drag start and end in view coordinates, taken from startPoint and
     * currentPoint by endStroke.
     */
    public void procImageSlim(final float x0, final float y0, float x1, float y1) {
        Log.d("BeautyTune", "# procImageSlim...");


        new UiTask() {
            @Override
            protected Boolean doInBackground() {
                synchronized (makeupView.getObjLock()) {
                    try {
                        // A very short drag counts as a single point
                        boolean isPoint = MathUtil.distance(x0, y0, x1, y1) < 5.0f;
                        // For a point, both endpoints become the start. Dragging from (100,100) to
                        // (103,102) covers about 3.6 px, so it counts as a point and a face size
                        // is measured; dragging to (120,100) uses the end point and a face size of
                        // 0.
                        float tx = isPoint ? x0 : x1;
                        float ty = isPoint ? y0 : y1;

                        // The inverse of the view matrix maps screen to photo pixels; with a view
                        // zoomed 2x, screen (200,100) becomes photo (100,50).
                        Matrix matrix = new Matrix();
                        makeupView.getViewMatrix().invert(matrix);
                        float[] pts = new float[]{x0, y0, tx, ty};
                        matrix.mapPoints(pts);

                        int ix0 = Math.round(pts[0]);
                        int iy0 = Math.round(pts[1]);
                        int ix1 = Math.round(pts[2]);
                        int iy1 = Math.round(pts[3]);

                        int EXPAND = 2;
                        int UNIT_MODE = 2;

                        // measureFaceSize tests rectangle containment, so it must receive photo
                        // coordinates, which is why it is called after the mapping.
                        int faceSize = isPoint ? measureFaceSize(ix0, iy0) : 0;

                        int[] params = new int[]{
                                UNIT_MODE, EXPAND,
                                ix0, iy0, ix1, iy1, faceSize
                        };

                        NativeFunc.procGLSlimEnlarge(params, params.length);
                        NativeHelper.nativeGetPhoto(makeupView.photo, 2);
                        return true;
                    } catch (Exception e) {
                        AppUtil.handleException(e);
                    }
                }
                return false;
            }

            @Override
            protected void onPreExecute() {
            }

            // Unlike the slider modes, a slim marks the editor as modified, and finishEditing and
            // exitMode later act on that.
            protected void onDone(Boolean ret) {
                makeupView.getEditor().onPhotoChanged();
                makeupView.getEditor().setModified(true);
                makeupView.refresh();
            }

            @Override
            protected void onPostExecute(Object result) {
                onDone((Boolean) result);
            }
        }.execute(makeupView.getEditor());
    }
    /**
     * Reshapes the face selected by setFaceData, sending its index with the three slider values.
     */
    public void procFaceReshape(int[] ps) {
        Log.d("BeautyTune", "# procFaceReshape... ");

        new UiTask() {
            @Override
            protected Boolean doInBackground() {
                synchronized (makeupView.getObjLock()) {
                    try {
                        int[] params = new int[]{1, 2, faceIndex, ps[0], ps[1], ps[2]};
                        NativeFunc.procGLFaceTune(params, params.length);

                        NativeHelper.nativeGetPhoto(makeupView.photo, 2);
                        return true;
                    } catch (Exception e) {
                        AppUtil.handleException(e);
                    }
                }
                return false;
            }

            @Override
            protected void onPreExecute() {
            }

            protected void onDone(Boolean ret) {
                makeupView.refresh();
            }

            @Override
            protected void onPostExecute(Object result) {
                onDone((Boolean) result);
            }
        }.execute(makeupView.getEditor());
    }

    /**
     * Inpaints along the stroke that the touch handlers built in strokePath; the path is reset
     * only in onDone, on the UI thread, after the work has finished.
     */
    public void procBrushBlemish() {
        Log.d("BeautyTune", "# procBrushBlemish... ");

        new UiTask() {
            @Override
            protected Boolean doInBackground() {
                synchronized (makeupView.getObjLock()) {
                    // Map the stroke from view to photo coordinates
                    Matrix matrix = new Matrix();
                    makeupView.getViewMatrix().invert(matrix);
                    // Transforms a copy, so strokePath keeps its view coordinates for drawOverlay.
                    Path newPath = new Path(strokePath);
                    newPath.transform(matrix);

                    // mapRadius scales the brush width by the inverse zoom; at 2x zoom, a 40 px
                    // brush becomes 20 photo pixels.
                    float radius = matrix.mapRadius(blemishRadius);
                    applyInpaintStroke(newPath, radius);
                }
                return true;
            }

            @Override
            protected void onPreExecute() {
                // Paired with finishProcessing in onDone, which brackets the busy state around the
                // background work.
                makeupView.startProcessing();
            }

            protected void onDone(Boolean ret) {
                makeupView.finishProcessing();
                makeupView.getEditor().onPhotoChanged();
                strokePath.reset();
                makeupView.getEditor().setModified(true);
                makeupView.refresh();
            }

            @Override
            protected void onPostExecute(Object result) {
                onDone((Boolean) result);
            }
        }.execute(makeupView.getEditor());
    }

    /**
     * (x0, y0) is where the drag started and (x1, y1) where it ended, both in view coordinates;
     * the heal radius is converted to photo pixels the same way as the brush width.
     */
    public void procHealAcne(final float x0, final float y0, final float x1, final float y1) {
        Log.d("BeautyTune", "# procHealAcne...");

        new UiTask() {
            @Override
            protected Boolean doInBackground() {
                synchronized (makeupView.getObjLock()) {
                    try {
                        Matrix matrix = new Matrix();
                        makeupView.getViewMatrix().invert(matrix);
                        float[] pts = new float[]{x0, y0, x1, y1};
                        matrix.mapPoints(pts);

                        int radius = Math.round(matrix.mapRadius(healRadius));

                        int ix0 = Math.round(pts[0]);
                        int iy0 = Math.round(pts[1]);
                        int ix1 = Math.round(pts[2]);
                        int iy1 = Math.round(pts[3]);
                        NativeFunc.procImageHealAcne(ix0, iy0, ix1, iy1, radius);

                        NativeHelper.nativeGetPhoto(makeupView.photo, 2);
                        return true;
                    } catch (Exception e) {
                        AppUtil.handleException(e);
                    }
                }
                return false;
            }

            @Override
            protected void onPreExecute() {
                makeupView.startProcessing();
            }

            protected void onDone(Boolean ret) {
                makeupView.finishProcessing();
                makeupView.getEditor().onPhotoChanged();
                makeupView.getEditor().setModified(true);
                makeupView.refresh();
            }

            @Override
            protected void onPostExecute(Object result) {
                onDone((Boolean) result);
            }
        }.execute(makeupView.getEditor());
    }

    /**
     * Expects the path in photo coordinates and is called under the object lock by
     * procBrushBlemish; the radius becomes the full stroke width.
     */
    public void applyInpaintStroke(Path strokePath, float radius) {
        try {
            Paint paint = new Paint(brushPaint);
            paint.setStrokeWidth(radius);
            // Forces full opacity, so the mask is solid even though brushPaint's preview alpha is
            // 150 or 90.
            paint.setAlpha(255);
            AppHelper.setPaintBlur(paint, 0);

            // Draw the stroke into the alpha mask
            Bitmap maskBmp = makeupView.getAlphaMask();
            // The mask is cleared first, so earlier strokes are never inpainted again.
            maskBmp.eraseColor(0);
            Canvas g = new Canvas(maskBmp);
            g.drawPath(strokePath, paint);
            // Detaches the bitmap from the canvas once drawing is done.
            g.setBitmap(null);

            int bufSize = maskBmp.getByteCount();
            // The buffer only grows: a smaller mask reuses the larger buffer, and rewind makes the
            // copy start at position 0 because copyPixelsToBuffer advances the position.
            if (maskBuffer == null || bufSize > maskBuffer.capacity())
                maskBuffer = ByteBuffer.allocate(bufSize);

            maskBuffer.rewind();
            maskBmp.copyPixelsToBuffer(maskBuffer);
            NativeFunc.procImageInpaint(3, maskBuffer.array(),
                    1, 3);

            NativeHelper.nativeGetPhoto(makeupView.photo, 2);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }


    public void onToggle(boolean enabled) {
    }

    public void onParamsChanged(int[] ps) {
    }

    /**
     * Dispatches slider values to the routine for the current mode, and modes other than 1, 2 and
     * 4 ignore them; each routine starts an async task, so this returns at once.
     */
    public void applyBeautyParams(int[] ps) {
        try {
            if (mode == 1) {
                procBeautyRetouch(ps);
            } else if (mode == 2) {
                procBeautyBalWhiten(ps);
            } else if (mode == 4) {
                procFaceReshape(ps);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void onTouchEvent(MotionEvent event) {
        try {
            // Masking off the pointer index bits lets ACTION_POINTER_DOWN match for any extra
            // finger.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    startStroke(event.getX(), event.getY());
                    touchState = 1;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    touchState = 2;
                    break;

                case MotionEvent.ACTION_MOVE:
                    currentPoint.set(event.getX(), event.getY());
                    // currentPoint follows a second finger as well, but the stroke only grows
                    // while a single finger is down.
                    if (touchState == 1)
                        extendStroke(event.getX(), event.getY());
                    break;

                case MotionEvent.ACTION_UP:
                    // endStroke runs before touchState is cleared, because it acts only while the
                    // state is still 1.
                    endStroke();
                    touchState = 0;
                    break;
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }

        // The view is refreshed after every event, so drawOverlay shows the live stroke or
        // circles.
        makeupView.refresh();
    }

    public void initPaints() {
        try {
            circlePaint = new Paint();
            circlePaint.setAntiAlias(true);
            circlePaint.setColor(Color.WHITE);
            circlePaint.setStrokeWidth(2);
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setStrokeJoin(Paint.Join.ROUND);
            circlePaint.setStrokeCap(Paint.Cap.ROUND);

            dashPaint = new Paint();
            dashPaint.setStrokeWidth(2);
            dashPaint.setStyle(Paint.Style.STROKE);
            dashPaint.setAntiAlias(true);
            dashPaint.setColor(Color.WHITE);
            // Dashes are 10 px on and 5 px off.
            dashPaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));

            brushPaint = new Paint();
            brushPaint.setAntiAlias(true);
            brushPaint.setDither(true);
            brushPaint.setStyle(Paint.Style.STROKE);
            brushPaint.setStrokeJoin(Paint.Join.ROUND);
            brushPaint.setStrokeCap(Paint.Cap.ROUND);
            brushPaint.setColor(Color.WHITE);
            // This starting look is replaced by red with alpha 90 when brush mode 7 is entered.
            brushPaint.setAlpha(150);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Draws only while one finger is down: mode 7 shows the path, and mode 6 shows a solid circle
     * at the start, a dashed circle at the finger and a dashed line between them, with radius
     * healRadius / 2.
     */
    public void drawOverlay(Canvas g) {
        try {
            if (touchState == 1 && mode == 7) {
                g.drawPath(strokePath, brushPaint);
            } else if (touchState == 1 && mode == 6) {
                g.drawCircle(startPoint.x, startPoint.y, healRadius / 2, circlePaint);
                g.drawCircle(currentPoint.x, currentPoint.y, healRadius / 2, dashPaint);
                g.drawLine(startPoint.x, startPoint.y, currentPoint.x, currentPoint.y, dashPaint);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * These are the modes whose edits come from touch strokes rather than slider values.
     */
    public boolean isLocalEditMode() {
        return mode == 5 ||
                mode == 7 ||
                mode == 6;
    }

    /**
     * Every mode records the drag origin, but only brush mode 7 starts a path.
     */
    public void startStroke(float x, float y) {
        try {
            startPoint.set(x, y);
            currentPoint.set(x, y);

            if (mode == 7) {
                strokePath.reset();
                strokePath.moveTo(startPoint.x, startPoint.y);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Adds a quadratic segment once the finger is at least 10 px from the last anchor on either
     * axis, using the anchor as control point and the midpoint as end. From anchor (0,0), a touch
     * at (12,4) ends the segment at (6,2) and moves the anchor to (12,4), while a touch at (5,5)
     * adds nothing.
     */
    public void extendStroke(float x, float y) {
        try {
            currentPoint.set(x, y);

            float distX = Math.abs(currentPoint.x - startPoint.x);
            float distY = Math.abs(currentPoint.y - startPoint.y);

            if (mode == 7) {
                if (Math.abs(distX) >= 10 || Math.abs(distY) >= 10) {
                    strokePath.quadTo(startPoint.x, startPoint.y,
                            (currentPoint.x + startPoint.x) / 2,
                            (currentPoint.y + startPoint.y) / 2);

                    startPoint.x = x;
                    startPoint.y = y;
                }
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Finishes a one-finger gesture by starting the routine for the current mode; in modes 5 and
     * 6, startPoint is still the drag origin because only mode 7 moves it.
     */
    public void endStroke() {
        try {
            if (touchState == 1 && mode == 7) {
                // Joins the path to the last touch, covering the stretch that the midpoint
                // segments leave out.
                strokePath.lineTo(currentPoint.x, currentPoint.y);
                procBrushBlemish();
            } else if (touchState == 1 && mode == 5) {
                procImageSlim(startPoint.x, startPoint.y,
                        currentPoint.x, currentPoint.y);
            } else if (touchState == 1 && mode == 6) {
                procHealAcne(startPoint.x, startPoint.y,
                        currentPoint.x, currentPoint.y);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Shows the same help that enterMode shows on the first visit to each touch mode; acne help
     * reuses the brush image.
     */
    public void showHelp() {
        if (mode == 5) {
            String title = makeupView.getResString(StringRes.slim_help_title);
            String message = makeupView.getResString(StringRes.slim_help_text);
            makeupView.showHelp(title, message, null, ImageRes.help_slim);
        } else if (mode == 7) {
            String title = makeupView.getResString(StringRes.blemish_help_title);
            String message = makeupView.getResString(StringRes.blemish_help_text);
            makeupView.showHelp(title, message, null, ImageRes.help_brush);
        } else if (mode == 6) {
            String title = makeupView.getResString(StringRes.acne_help_title);
            String message = makeupView.getResString(StringRes.acne_help_text);
            makeupView.showHelp(title, message, null, ImageRes.help_brush);
        }
    }

    public void onMatrixChanged(Matrix oldMatrix, Matrix newMatrix) {
    }

    /**
     * Only the slider modes 1, 2 and 4 forward the preview toggle to the editor.
     */
    public void setPreviewEnabled(boolean enable) {
        if (mode == 1 ||
                mode == 2 ||
                mode == 4) {
            makeupView.getEditor().enablePreview(enable);
        }
    }

    /**
     * For modes 7, 6, 5 and 4, fetches the photo with argument 3, then sets it with argument 2, in
     * that order, and marks the editor unmodified; modes 1, 2 and 8 skip this but still refresh.
     */
    public void finishEditing() {
        try {
            if (mode == 7
                    || mode == 6
                    || mode == 5
                    || mode == 4) {
                NativeHelper.nativeGetPhoto(makeupView.photo, 3);
                NativeHelper.nativeSetPhoto(makeupView.photo, 2);
                makeupView.getEditor().setModified(false);
            }
        } catch (Exception e) {
            AppUtil.handleException(e, makeupView.getEditor());
        }

        makeupView.refresh();
    }

    public void onFilterChanged(MakeupStudio.FilterInfo filterInfo) {
        try {
            // Filter changes are ignored unless mode 8 is active.
            if (mode != 8)
                return;

            // Id 0 hides the strength slider and runs a native pixel copy instead of a filter; any
            // other id shows the slider at the current strength and applies the filter
            // asynchronously.
            if (filterInfo.id == 0) {
                makeupView.getEditor().showSlider(1, false);
                NativeHelper.nativeGetPhoto(makeupView.photo, 1);
                NativeFunc.copyPixels(1, 2);
            } else {
                makeupView.getEditor().setSlider(1, strength, 0);
                procBeautyFilter(filterInfo.name, strength);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void onStrengthChanged(int slider, int type, int strengthVal) {
        try {
            if (mode == 7) {
                // Slider value 0 to 100 maps linearly to the brush size. For example, 50 gives
                // half of blemishRadiusBase, and enterMode turns that back into 50.
                blemishRadius = strengthVal / 100.0f * blemishRadiusBase;
                brushPaint.setStrokeWidth(blemishRadius);
            } else if (mode == 6) {
                // Same linear mapping as the brush size: a value of 25 gives a quarter of
                // healRadiusBase.
                healRadius = strengthVal / 100.0f * healRadiusBase;
            } else if (mode == 8) {
                strength = strengthVal;
                // Unlike the other native work, this merge runs synchronously on the calling
                // thread, taking the object lock so it cannot overlap a running task.
                synchronized (makeupView.getObjLock()) {
                    NativeFunc.procMergeInPixels(1, strengthVal, new byte[]{0},
                            0, -1);
                    NativeHelper.nativeGetPhoto(makeupView.photo, 2);
                }
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }

        makeupView.refresh();
    }

    /**
     * Only modes 4 and 5 commit changes through the editor when apply is true; every mode is then
     * reset to 0 unless an exception occurs first.
     */
    public void exitMode(boolean apply) {
        try {
            if (apply && (mode == 4 || mode == 5))
                makeupView.getEditor().applyChanges(true);

            mode = 0;
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Keeps a reference to pts rather than a copy and computes faceRect right away, so enterMode
     * can place guides without recomputing.
     */
    public void setFaceData(int nIndex, int faceCount, float[] pts) {
        try {
            faceIndex = nIndex;
            this.faceCount = faceCount;
            landmarks = pts;
            faceRect = AppHelper.getFaceRect(nIndex, landmarks);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void resetMode() {
        try {
            mode = 0;
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Sets mode before anything else, so the new mode is in effect even if a later step throws;
     * the returned UiInfo carries preset slider values, a slider value or a slider mode, depending
     * on the mode.
     */
    public MakeupStudio.UiInfo enterMode(int modeVal) {
        MakeupStudio.UiInfo uiInfo = new MakeupStudio.UiInfo();
        try {
            mode = modeVal;

            if (mode == 1) {
                uiInfo.params[0] = 40;
                uiInfo.params[1] = 0;
                uiInfo.params[2] = 20;
                uiInfo.showParams = true;
            } else if (mode == 2) {
                uiInfo.params[0] = 20;
                uiInfo.params[1] = 0;
                uiInfo.params[2] = 30;
                uiInfo.showParams = true;
            } else if (mode == 4) {
                uiInfo.params[0] = 20;
                uiInfo.params[1] = 0;
                uiInfo.params[2] = 30;
                uiInfo.showParams = true;
            } else if (mode == 5) {
                //Slim & Enlarge
                Rect faceRect = this.faceRect;
                // The guide sits at the face rectangle's left edge and vertical centre, mapped
                // from photo to screen with the view matrix itself, the opposite direction to the
                // proc methods.
                float[] pts = new float[]{faceRect.left, faceRect.centerY()};
                makeupView.getViewMatrix().mapPoints(pts);
                makeupView.showGuide(pts[0], pts[1], ImageRes.guide_slim);

                // A stored 0 means the help has not been shown yet; it is set to 1 after the first
                // display, and each touch mode uses its own key.
                int hasShownHelp = PrefSave.getInt("Show_Help_Slim", 0);
                if (hasShownHelp == 0) {
                    String title = makeupView.getResString(StringRes.slim_help_title);
                    String message = makeupView.getResString(StringRes.slim_help_text);
                    makeupView.showHelp(title, message, null, ImageRes.help_slim);
                    PrefSave.setInt("Show_Help_Slim", 1);
                }
            } else if (mode == 7) {
                // Slider value from the current brush size
                uiInfo.sliderValue = Math.round(100.0f * blemishRadius / blemishRadiusBase);

                Rect faceRect = this.faceRect;
                float[] pts = new float[]{faceRect.left, faceRect.centerY()};
                makeupView.getViewMatrix().mapPoints(pts);
                makeupView.showGuide(pts[0], pts[1], ImageRes.guide_blemish);

                int hasShownHelp = PrefSave.getInt("Show_Help_Blemish", 0);
                if (hasShownHelp == 0) {
                    String title = makeupView.getResString(StringRes.blemish_help_title);
                    String message = makeupView.getResString(StringRes.blemish_help_text);
                    makeupView.showHelp(title, message, null, ImageRes.help_brush);
                    PrefSave.setInt("Show_Help_Blemish", 1);

                }

                // The preview brush becomes red at alpha 90 with the current width;
                // applyInpaintStroke copies this paint but forces full alpha for the mask.
                brushPaint.setStrokeWidth(blemishRadius);
                AppHelper.setPaintBlur(brushPaint, 0);
                brushPaint.setColor(Color.RED);
                brushPaint.setAlpha(90);

                // The editor's brush range runs from 0 to the base size, which matches a slider
                // value of 100.
                makeupView.getEditor().setBrushRange(0, blemishRadiusBase);
            } else if (mode == 6) {
                // Slider value from the current circle radius
                uiInfo.sliderValue = Math.round(100.0f * healRadius / healRadiusBase);

                Rect faceRect = this.faceRect;
                float[] pts = new float[]{faceRect.left, faceRect.centerY()};
                makeupView.getViewMatrix().mapPoints(pts);
                makeupView.showGuide(pts[0], pts[1], ImageRes.guide_acne);

                int hasShownHelp = PrefSave.getInt("Show_Help_HelAcne", 0);
                if (hasShownHelp == 0) {
                    String title = makeupView.getResString(StringRes.acne_help_title);
                    String message = makeupView.getResString(StringRes.acne_help_text);
                    makeupView.showHelp(title, message, null, ImageRes.help_brush);
                    PrefSave.setInt("Show_Help_HelAcne", 1);

                }

                makeupView.getEditor().setBrushRange(0, healRadiusBase);
            } else if (mode == 8) {
                // Each time mode 8 is entered, strength resets to 70, and that value is shown on
                // the slider.
                uiInfo.sliderValue = strength = 70;
                uiInfo.sliderMode = 1;
                uiInfo.showParams = true;
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }

        return uiInfo;
    }
}
