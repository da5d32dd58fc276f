/*
 * Drives one legacy Camera for the shared CameraHelper base. init opens the chosen camera only
 * long enough to read its zoom ratios. startPreview opens it for real, picks sizes through the
 * base class and applies zoom, flash and focus settings. It then feeds NV21 frames to the
 * renderer, and passes either raw frames or the camera's own face results to the preview listener.
 * Zoom, flash, face tracking and tap focus each re-read and re-apply Camera.Parameters, and do
 * nothing while camera is null; the tail of the class keeps a stored aspect so reopen, restart and
 * switch reuse it.
 */
package com.prinotra.android.YouFace;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.Size;

import com.prinotra.android.libapi.AppUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Camera engine on the legacy android.hardware.Camera API: preview into the renderer's texture,
 * NV21 preview frames, the camera's own face detection, tap focus, zoom, flash and JPEG capture.
 */
@SuppressWarnings("deprecation")
public class Camera1Helper extends CameraHelper {
    /**
     * The open camera between startPreview and stopPreview, null otherwise; every method that
     * touches the hardware checks it first.
     */
    private Camera camera = null;
    /**
     * Scratch buffer filled by Camera.getCameraInfo; findCameraId overwrites it while scanning, so
     * startPreview fills it again for the chosen id.
     */
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    /**
     * Supported zoom ratios in hundredths, as the camera lists them, in ascending order; null when
     * the camera has no zoom. setZoom turns the wanted ratio into an index into this list.
     */
    private List<Integer> zoomRatios = null;
    /**
     * Mirrors whether startFaceDetection is in effect, so applyFaceTracking never starts or stops
     * detection twice.
     */
    private boolean faceRunning = false;

    public Camera1Helper(Activity activity, boolean front) {
        super(activity, front);
    }

    /** The zoom range is read before the first preview: the zoom wheel is built from it. */
    @Override
    public void init(CameraRender renderer, boolean legacy) {
        super.init(renderer, legacy);
        Camera cam = null;
        try {
            int cameraId = findCameraId();
            if (cameraId >= 0) {
                cam = Camera.open(cameraId);
                readZoomRange(cam.getParameters());
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        // The camera is released right away so startPreview can open it again; a failed open
        // leaves cam null and the zoom range unchanged.
        if (cam != null)
            cam.release();
    }

    /** The camera of the wanted facing, else the first one; -1 without cameras. */
    private int findCameraId() {
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            // A camera matches when its being front-facing equals the wanted facing; without a
            // match, id 0 is used even if it faces the other way.
            if ((cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == frontFacing)
                return i;
        }
        return count > 0 ? 0 : -1;
    }

    private void readZoomRange(Camera.Parameters params) {
        zoomRatios = params.isZoomSupported() ? params.getZoomRatios() : null;
        // The last ratio is the largest, e.g. a list ending in 400 gives maxZoom 4.0; no zoom
        // support gives 1.0, and the current zoom is cut down to the new maximum.
        maxZoom = (zoomRatios != null && !zoomRatios.isEmpty()) ? zoomRatios.get(zoomRatios.size() - 1) / 100f : 1.0f;
        zoom = Math.min(zoom, maxZoom);
    }

    @Override
    public void startPreview(double aspect) {
        // A second call while a camera is open is ignored; stopPreview must run first.
        if (camera != null)
            return;
        try {
            int cameraId = findCameraId();
            if (cameraId < 0)
                return;
            // Read again because the scan in findCameraId may have left another camera's info when
            // it fell back to id 0.
            Camera.getCameraInfo(cameraId, cameraInfo);
            // frontFacing follows the camera actually opened, so a fallback to the other facing
            // changes mirroring and the flag passed with pictures.
            frontFacing = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            camera = Camera.open(cameraId);
            rotation = computeRotation(cameraInfo.orientation);

            Camera.Parameters params = camera.getParameters();
            chooseSizes(toSizes(params.getSupportedPreviewSizes()), toSizes(params.getSupportedPictureSizes()), aspect);
            params.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
            params.setPictureSize(pictureSize.getWidth(), pictureSize.getHeight());
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            // Refreshes zoomRatios for the open camera before setZoom indexes into them.
            readZoomRange(params);
            camera.setParameters(params);
            // setZoom and applyFlashMode fetch fresh parameters from the camera, so they run after
            // setParameters; called earlier, their values would be overwritten by params.
            setZoom(zoom);
            applyFlashMode();

            // The display orientation of a front camera compensates its mirror.
            camera.setDisplayOrientation(frontFacing ? (360 - rotation) % 360 : rotation);
            camera.enableShutterSound(shutterSound);
            camera.setPreviewTexture(renderer.getSurfaceTexture());
            // Copied into locals so every frame callback reports the size this preview was started
            // with.
            final int width = previewSize.getWidth(), height = previewSize.getHeight();
            camera.setPreviewCallback((data, cam) -> {
                renderer.onFrame(data, width, height, rotation, frontFacing);
                // Raw frames reach the listener only while the embedded face API is off; with it
                // on, faces come from the detection listener below, so the two paths never both
                // deliver.
                if (previewReady && previewListener != null && !embedFaceApi && isTracking())
                    previewListener.onFrameNv21(data);
            });
            camera.setFaceDetectionListener((faces, cam) -> {
                if (previewListener == null || !embedFaceApi)
                    return;
                // Camera faces use -1000..1000 on both axes.
                Matrix matrix = getFrameMatrix(2000, 2000);
                // preTranslate shifts each point by 1000 before the frame matrix runs, so camera
                // coordinates -1000..1000 enter it as 0..2000, the size passed to getFrameMatrix.
                matrix.preTranslate(1000, 1000);
                List<FaceInfo> list = new ArrayList<FaceInfo>();
                for (Camera.Face face : faces)
                    list.add(toFaceInfo(matrix, face.id, face.rect, face.leftEye, face.rightEye, face.mouth));
                previewListener.onFaces(list);
            });
            camera.startPreview();
            // Camera face detection can only start once the preview runs, hence after
            // startPreview.
            applyFaceTracking();

            // Listeners are told only after every step above succeeded; an exception skips this.
            notifyPreviewOpened();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Converts to android.util.Size so chooseSizes gets the same type from both camera engines.
     */
    private static List<Size> toSizes(List<Camera.Size> sizes) {
        List<Size> list = new ArrayList<Size>();
        for (Camera.Size size : sizes)
            list.add(new Size(size.width, size.height));
        return list;
    }

    @Override
    public void stopPreview(Runnable onStopped) {
        try {
            if (camera != null) {
                // Callbacks are cleared before stopPreview and release so no frame or face
                // callback reaches a released camera; faceRunning drops because releasing ends
                // detection.
                previewReady = false;
                faceRunning = false;
                camera.setPreviewCallback(null);
                camera.setFaceDetectionListener(null);
                camera.stopPreview();
                camera.release();
                camera = null;
                if (previewListener != null)
                    previewListener.onPreviewStopped();
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }

        // onStopped runs even when no camera was open or closing failed.
        if (onStopped != null)
            onStopped.run();
    }

    @Override
    public void takePicture(final PictureCallback callback) {
        if (camera == null)
            return;
        try {
            if (previewListener != null)
                previewListener.onCapture();
            // The camera plays its own shutter sound when enabled.
            camera.enableShutterSound(shutterSound);
            camera.takePicture(null, null, (data, cam) -> {
                try {
                    // Receives the JPEG bytes, the preview's rotation and !frontFacing.
                    callback.onPictureTaken(data, rotation, !frontFacing);
                    // Taking a picture stops the preview.
                    if (camera != null)
                        camera.startPreview();
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            });
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    @Override
    public void setZoom(float zoomRatio) {
        // The zoom is clamped and stored even without an open camera, so startPreview applies it
        // later through setZoom(zoom).
        zoom = Math.max(getMinZoom(), Math.min(getMaxZoom(), zoomRatio));
        if (camera == null || zoomRatios == null)
            return;
        try {
            // The largest listed ratio that does not pass the wanted one.
            int index = 0;
            // Example: zoom 2.5 rounds to 250; with ratios 100, 150, 200, 300 the last ratio not
            // above 250 is 200, index 2. A zoom below the first ratio keeps index 0.
            for (int i = 0; i < zoomRatios.size(); i++) {
                if (zoomRatios.get(i) <= Math.round(zoom * 100))
                    index = i;
            }
            Camera.Parameters params = camera.getParameters();
            params.setZoom(index);
            camera.setParameters(params);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    @Override
    public boolean hasFlash() {
        try {
            List<String> modes = camera != null ? camera.getParameters().getSupportedFlashModes() : null;
            // Flash counts only when auto mode is listed, since applyFlashMode switches between
            // auto and off; no camera or an error gives false.
            return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_AUTO);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        return false;
    }

    @Override
    protected void applyFlashMode() {
        if (camera == null || !hasFlash())
            return;
        try {
            Camera.Parameters params = camera.getParameters();
            // flashMode 2 selects auto flash; any other value turns flash off.
            params.setFlashMode(flashMode == 2 ? Camera.Parameters.FLASH_MODE_AUTO : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    @Override
    protected void applyFaceTracking() {
        if (camera == null)
            return;
        try {
            // Detection is wanted only with the embedded face API, tracking on, and a camera that
            // can detect at least one face.
            boolean wanted = embedFaceApi && isTracking() && camera.getParameters().getMaxNumDetectedFaces() > 0;
            if (wanted && !faceRunning) {
                camera.startFaceDetection();
                faceRunning = true;
            } else if (!wanted && faceRunning) {
                camera.stopFaceDetection();
                faceRunning = false;
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    @Override
    protected boolean focusAt(Rect viewArea, int viewWidth, int viewHeight) {
        if (camera == null || viewWidth <= 0 || viewHeight <= 0)
            return false;
        try {
            Camera.Parameters params = camera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            // Tap focus needs at least one focus area and the auto mode, which it switches to
            // below.
            if (params.getMaxNumFocusAreas() <= 0 || focusModes == null || !focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                return false;

            // View -> shown frame -> camera coordinates (-1000..1000).
            Size frame = getFrameSize();
            Matrix matrix = getFrameMatrix(2000, 2000);
            matrix.preTranslate(1000, 1000);
            Matrix inverse = new Matrix();
            matrix.invert(inverse);
            // preScale acts first on each point, turning view pixels into frame pixels, e.g. a
            // 1080-wide view over a 720-wide frame scales x by 0.667; the inverse then maps frame
            // pixels back to camera coordinates.
            inverse.preScale((float) frame.getWidth() / viewWidth, (float) frame.getHeight() / viewHeight);
            RectF rect = new RectF(viewArea);
            inverse.mapRect(rect);
            // Clamped to -1000..1000 as Camera.Area requires; an area wholly off the frame becomes
            // empty and focus is refused.
            Rect area = new Rect(Math.max(-1000, Math.round(rect.left)), Math.max(-1000, Math.round(rect.top)),
                    Math.min(1000, Math.round(rect.right)), Math.min(1000, Math.round(rect.bottom)));
            if (area.isEmpty())
                return false;

            // Weight 1000 is the largest Camera.Area accepts; the same area drives metering where
            // the camera supports metering areas.
            params.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            if (params.getMaxNumMeteringAreas() > 0)
                params.setMeteringAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            // A running focus scan is cancelled before the new areas and mode are set and a fresh
            // scan starts.
            camera.cancelAutoFocus();
            camera.setParameters(params);
            camera.autoFocus((success, cam) -> {
                // The listener is told whether or not focus succeeded.
                if (focusListener != null)
                    focusListener.onFocusCleared();
            });
            return true;
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        return false;
    }

    // The older camera screen's API: a front camera on its renderer, opened at an aspect that
    // restarts and switches keep.
    private float aspectRatio = 0;

    public Camera1Helper(Activity activity, CameraRenderer renderer) {
        // Front camera, legacy init, then the helper registers itself with the renderer.
        this(activity, true);
        init(renderer, true);
        renderer.setCameraHelper(this);
    }

    public void openCamera(float aspect) {
        // Stored so switchCamera and the delayed restartPreview reuse this aspect.
        aspectRatio = aspect;
        startPreview(aspect);
    }

    public void releaseCamera() {
        release();
    }

    public Camera getCamera() {
        return camera;
    }

    public void changeAspectRatio(float aspect) {
        aspectRatio = aspect;
        restartPreview(aspect);
    }

    /** Aspect (width/height) of the shown frame, else the one asked for. */
    public float getAspectRatio() {
        Size frame = getFrameSize();
        // Example: a 720x1280 frame gives 0.5625; before a frame size is known the stored aspect
        // is returned.
        return frame != null ? (float) frame.getWidth() / frame.getHeight() : aspectRatio;
    }

    public void switchCamera() {
        switchCamera(aspectRatio);
    }

    public void restartPreview(int delayMs) {
        // Posts to the main looper; aspectRatio is read when the restart runs, not when posted,
        // and the cast selects restartPreview(double) rather than this int overload.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> restartPreview((double) aspectRatio), delayMs);
    }

    public boolean isFrontCamera() {
        return frontFacing;
    }
}
