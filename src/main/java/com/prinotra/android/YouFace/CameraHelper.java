package com.prinotra.android.YouFace;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Camera engine shared by the Camera1 and Camera2 helpers: keeps the listeners, flags, zoom, chosen
 * sizes and facing, picks the sizes for an aspect, and turns touches into focus taps and pinch zoom.
 */
public abstract class CameraHelper {

    public interface PreviewListener {
        void onFrameNv21(byte[] nv21Data);
        void onFaces(List<FaceInfo> faces);
        void onFrameYuv420(int frameWidth, int frameHeight, ByteBuffer yBuf, ByteBuffer uBuf, ByteBuffer vBuf, int yRowStride, int uvPixelStride, int uvRowStride, int rotation);
        void onCapture();
        void onPreviewStopped();
        void onPreviewOpened(int frameWidth, int frameHeight, int degrees, boolean isFront);
    }

    public interface FocusListener {
        void onFocusArea(Rect area);
        void onZoomChanged(float zoom, Rect zoomArea, Rect targetArea);
        void onFocusCleared();
    }

    public interface PictureCallback {
        boolean onPictureTaken(byte[] jpegData, int degree, boolean flipIt);
    }

    /** One face in the shown frame: box, id and 5 (x,y) points: eye L, eye R, nose, mouth L, mouth R. */
    public static class FaceInfo {
        public int left, top, right, bottom, faceId;
        public float[] points = new float[10];
    }

    // Feature switches: pinch zoom, tap focus, and face tracking kept on without setFaceTracking.
    protected static boolean zoomFeature = true, focusFeature = true, faceFeature = false;

    protected final Activity activity;
    protected CameraRender renderer;
    protected PreviewListener previewListener;
    protected FocusListener focusListener;
    protected boolean frontFacing, snapMode, shutterSound = true, embedFaceApi, faceTracking, previewReady;
    protected int flashMode = 0, rotation = 0;
    protected float zoom = 1.0f, maxZoom = 1.0f;
    protected Size previewSize, pictureSize;

    private float touchX, touchY, pinchDistance, pinchZoom;
    private boolean pinching = false;

    public static void enableFeatures(boolean zoom, boolean focus, boolean faceTracking) {
        zoomFeature = zoom;
        focusFeature = focus;
        faceFeature = faceTracking;
    }

    public CameraHelper(Activity activity, boolean front) {
        this.activity = activity;
        this.frontFacing = front;
    }

    public void init(CameraRender renderer, boolean legacy) {
        this.renderer = renderer;
    }

    public abstract void startPreview(double aspect);

    /** Stops and releases the camera, tells the listener, then runs onStopped when given. */
    public abstract void stopPreview(Runnable onStopped);

    public abstract void takePicture(PictureCallback callback);

    public abstract void setZoom(float zoomRatio);

    public abstract boolean hasFlash();

    protected abstract void applyFlashMode();

    protected abstract void applyFaceTracking();

    /** Starts a focus on the given area of a view of viewWidth x viewHeight; false when not possible. */
    protected abstract boolean focusAt(Rect viewArea, int viewWidth, int viewHeight);

    public void restartPreview(double aspect) {
        stopPreview(null);
        startPreview(aspect);
    }

    public void switchCamera(double aspect) {
        stopPreview(null);
        frontFacing = !frontFacing;
        startPreview(aspect);
    }

    public void release() {
        stopPreview(null);
    }

    public void onPreviewReady() {
        previewReady = true;
    }

    public void setSnapMode(boolean snapMode) {
        this.snapMode = snapMode;
    }

    public void setShutterSound(boolean enabled) {
        shutterSound = enabled;
    }

    public void setEmbedFaceApi(boolean embed) {
        embedFaceApi = embed;
        applyFaceTracking();
    }

    public boolean isEmbedFaceApi() {
        return embedFaceApi;
    }

    public void setFaceTracking(boolean tracking) {
        faceTracking = tracking;
        applyFaceTracking();
    }

    protected boolean isTracking() {
        return faceTracking || faceFeature;
    }

    public void setFlashMode(int mode) {
        flashMode = mode;
        applyFlashMode();
    }

    public void setPreviewListener(PreviewListener listener) {
        previewListener = listener;
    }

    public void setFocusListener(FocusListener listener) {
        focusListener = listener;
    }

    public float getMinZoom() {
        return 1.0f;
    }

    public float getMaxZoom() {
        return Math.max(maxZoom, getMinZoom());
    }

    public float getZoom() {
        return zoom;
    }

    public Size getPictureSize() {
        return pictureSize;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    /** Preview size as shown: width and height swap at 90 and 270 degrees. */
    public Size getFrameSize() {
        if (previewSize == null)
            return null;
        return (rotation == 90 || rotation == 270) ? new Size(previewSize.getHeight(), previewSize.getWidth()) : previewSize;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean isBackCamera() {
        return !frontFacing;
    }

    /** Degrees that turn the sensor image upright on the display (the front image is mirrored after). */
    protected int computeRotation(int sensorOrientation) {
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        return frontFacing ? (sensorOrientation + degrees) % 360 : (sensorOrientation - degrees + 360) % 360;
    }

    /**
     * Picks the preview size whose shown aspect (width/height) is closest to aspect, 0 meaning the
     * screen's aspect, and the largest picture size of the preview's ratio. Needs rotation set.
     */
    protected void chooseSizes(List<Size> previewSizes, List<Size> pictureSizes, double aspect) {
        if (aspect <= 0) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            aspect = (double) metrics.widthPixels / metrics.heightPixels;
        }
        // Sizes are listed in sensor orientation, so a turned frame compares with the inverse.
        double target = (rotation == 90 || rotation == 270) ? 1 / aspect : aspect;
        previewSize = closestSize(previewSizes, target);
        pictureSize = closestSize(pictureSizes, (double) previewSize.getWidth() / previewSize.getHeight());
    }

    private static Size closestSize(List<Size> sizes, double ratio) {
        Size best = null;
        double bestDiff = 0;
        for (Size size : sizes) {
            double diff = Math.abs((double) size.getWidth() / size.getHeight() - ratio);
            // Ratios within 0.01 count as equal, and then the larger size wins.
            if (best == null || diff < bestDiff - 0.01
                    || (diff <= bestDiff + 0.01 && size.getWidth() * size.getHeight() > best.getWidth() * best.getHeight())) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * Maps sensor-oriented coordinates (0..srcWidth, 0..srcHeight) to the shown frame
     * (getFrameSize()): turned by rotation and mirrored for the front camera.
     */
    protected Matrix getFrameMatrix(float srcWidth, float srcHeight) {
        Size frame = getFrameSize();
        boolean turned = rotation == 90 || rotation == 270;
        Matrix matrix = new Matrix();
        matrix.setTranslate(-srcWidth / 2, -srcHeight / 2);
        matrix.postRotate(rotation);
        if (frontFacing)
            matrix.postScale(-1, 1);
        matrix.postScale(frame.getWidth() / (turned ? srcHeight : srcWidth), frame.getHeight() / (turned ? srcWidth : srcHeight));
        matrix.postTranslate(frame.getWidth() / 2f, frame.getHeight() / 2f);
        return matrix;
    }

    /** Face of the camera API (sensor coordinates mapped by matrix) as a FaceInfo of the shown frame. */
    protected FaceInfo toFaceInfo(Matrix matrix, int faceId, Rect bounds, Point eyeL, Point eyeR, Point mouth) {
        FaceInfo face = new FaceInfo();
        RectF rect = new RectF(bounds);
        matrix.mapRect(rect);
        face.left = Math.round(rect.left);
        face.top = Math.round(rect.top);
        face.right = Math.round(rect.right);
        face.bottom = Math.round(rect.bottom);
        face.faceId = faceId;
        if (eyeL != null && eyeR != null && mouth != null) {
            float[] pts = {eyeL.x, eyeL.y, eyeR.x, eyeR.y, 0, 0, mouth.x, mouth.y, mouth.x, mouth.y};
            matrix.mapPoints(pts);
            // Eye L is the eye on the left of the shown frame.
            if (pts[0] > pts[2]) {
                float x = pts[0], y = pts[1];
                pts[0] = pts[2]; pts[1] = pts[3];
                pts[2] = x; pts[3] = y;
            }
            // The APIs give no nose: it is put halfway from the eyes' middle to the mouth.
            pts[4] = (pts[0] + pts[2] + 2 * pts[6]) / 4;
            pts[5] = (pts[1] + pts[3] + 2 * pts[7]) / 4;
            face.points = pts;
        }
        return face;
    }

    /** A tap focuses on its area; two fingers pinch the zoom between getMinZoom and getMaxZoom. */
    public void onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                pinching = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    pinching = true;
                    pinchDistance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                    pinchZoom = zoom;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pinching && zoomFeature && event.getPointerCount() >= 2 && pinchDistance > 0) {
                    float distance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                    float newZoom = Math.max(getMinZoom(), Math.min(getMaxZoom(), pinchZoom * distance / pinchDistance));
                    if (newZoom != zoom) {
                        setZoom(newZoom);
                        if (focusListener != null) {
                            // zoomArea is the part of the view that the zoom keeps in sight.
                            Rect target = new Rect(0, 0, v.getWidth(), v.getHeight());
                            int halfW = Math.round(target.width() / newZoom / 2), halfH = Math.round(target.height() / newZoom / 2);
                            Rect zoomArea = new Rect(target.centerX() - halfW, target.centerY() - halfH, target.centerX() + halfW, target.centerY() + halfH);
                            focusListener.onZoomChanged(newZoom, zoomArea, target);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
                if (!pinching && focusFeature && Math.hypot(event.getX() - touchX, event.getY() - touchY) < slop) {
                    int half = Math.min(v.getWidth(), v.getHeight()) / 8;
                    int x = Math.round(touchX), y = Math.round(touchY);
                    Rect area = new Rect(x - half, y - half, x + half, y + half);
                    if (focusAt(area, v.getWidth(), v.getHeight()) && focusListener != null)
                        focusListener.onFocusArea(area);
                }
                break;
        }
    }

    /** Runs the opened callback on the UI thread. */
    protected void notifyPreviewOpened() {
        final int width = previewSize.getWidth(), height = previewSize.getHeight(), degrees = rotation;
        final boolean front = frontFacing;
        activity.runOnUiThread(() -> {
            if (previewListener != null)
                previewListener.onPreviewOpened(width, height, degrees, front);
        });
    }
}
