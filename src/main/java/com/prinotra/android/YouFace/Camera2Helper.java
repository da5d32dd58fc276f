/*
 * Drives a camera2 device for the shared CameraHelper base. startPreview starts a handler thread,
 * picks the camera and sizes, builds a YUV frame reader and a JPEG reader, and opens the device
 * asynchronously. onOpened creates a session with three outputs; once it is configured, a
 * repeating preview request is built and the preview is announced. Zoom, flash, face tracking and
 * tap focus all edit that one previewRequest builder and resend it through updatePreview, while
 * previewCapture reads each result for focus lock and face statistics. A still request returns its
 * JPEG through pictureReader to the stored pictureCallback.
 */
package com.prinotra.android.YouFace;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import com.prinotra.android.libapi.AppUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Camera engine on android.hardware.camera2: preview into the renderer's texture, YUV_420_888
 * frames through an ImageReader, the camera's face statistics, tap focus, crop zoom, flash and JPEG
 * capture. Used only where a camera reports the FULL or LEVEL_3 hardware level.
 */
public class Camera2Helper extends CameraHelper {
    private final CameraManager cameraManager;
    /**
     * Characteristics of the camera opened by startPreview; hasFlash, setFaceMode and focusAt read
     * them.
     */
    private CameraCharacteristics characteristics;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    /**
     * The repeating preview request; every setting change edits this builder and updatePreview
     * sends it again.
     */
    private CaptureRequest.Builder previewRequest;
    /**
     * frameReader feeds preview frames to the listener, pictureReader receives still JPEGs; both
     * are made per preview and closed by stopPreview.
     */
    private ImageReader frameReader, pictureReader;
    private Surface previewSurface;
    /**
     * Camera, session and reader callbacks all run on this thread's handler; it lives until
     * release.
     */
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    /**
     * Sensor active array; the zoom crop and face and focus coordinates are measured against it.
     */
    private Rect activeArray;
    /**
     * Callback of the capture in flight; onPictureImage takes it and clears it.
     */
    private PictureCallback pictureCallback;
    /**
     * Set by focusAt once a focus trigger is sent, cleared when a result reports a locked focus
     * state.
     */
    private boolean focusing = false;

    public static boolean isHardwareSupport(Context context) {
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            for (String id : manager.getCameraIdList()) {
                Integer level = manager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // Only FULL and LEVEL_3 count, on any camera; an error gives false.
                if (level != null && (level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL || level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3))
                    return true;
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        return false;
    }

    public Camera2Helper(Activity activity, boolean front) {
        super(activity, front);
        cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    }

    /** The zoom range is read before the first preview: the zoom wheel is built from it. */
    @Override
    public void init(CameraRender renderer, boolean legacy) {
        super.init(renderer, legacy);
        try {
            String cameraId = findCameraId();
            if (cameraId != null)
                readZoomRange(cameraManager.getCameraCharacteristics(cameraId));
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /** The camera of the wanted facing, else the first one; null without cameras. */
    private String findCameraId() throws Exception {
        String cameraId = null;
        for (String id : cameraManager.getCameraIdList()) {
            Integer facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            // A camera without a facing value counts as not front-facing; the first match wins,
            // else the first listed id, and an empty list gives null.
            boolean isFront = facing != null && facing == CameraMetadata.LENS_FACING_FRONT;
            if (isFront == frontFacing)
                return id;
            if (cameraId == null)
                cameraId = id;
        }
        return cameraId;
    }

    private void readZoomRange(CameraCharacteristics chars) {
        Float maxDigital = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // Digital zoom only; a missing value gives 1.0, and the current zoom is cut to the
        // maximum.
        maxZoom = maxDigital != null ? maxDigital : 1.0f;
        zoom = Math.min(zoom, maxZoom);
    }

    @Override
    public void startPreview(double aspect) {
        // cameraDevice is set only in onOpened, so this sees a preview that has finished opening.
        if (cameraDevice != null)
            return;
        try {
            // The thread is made once and reused across restarts; release ends it.
            if (cameraThread == null) {
                cameraThread = new HandlerThread("Camera2Helper");
                cameraThread.start();
                cameraHandler = new Handler(cameraThread.getLooper());
            }

            String cameraId = findCameraId();
            if (cameraId == null)
                return;

            characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            frontFacing = facing != null && facing == CameraMetadata.LENS_FACING_FRONT;
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // A missing sensor orientation is taken as 0.
            rotation = computeRotation(orientation != null ? orientation : 0);
            activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            readZoomRange(characteristics);

            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Preview sizes come from SurfaceTexture outputs and picture sizes from JPEG outputs.
            chooseSizes(Arrays.asList(map.getOutputSizes(SurfaceTexture.class)), Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), aspect);

            // Two images let acquireLatestImage drop a stale frame while one is still held.
            frameReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
            frameReader.setOnImageAvailableListener(reader -> onFrameImage(reader), cameraHandler);
            pictureReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 1);
            pictureReader.setOnImageAvailableListener(reader -> onPictureImage(reader), cameraHandler);

            SurfaceTexture texture = renderer.getSurfaceTexture();
            // The texture's buffers take the chosen preview size.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            previewSurface = new Surface(texture);

            // Opening is asynchronous; the session is created from onOpened on the camera thread,
            // and on disconnect or error the device is closed and forgotten so a later
            // startPreview can open again.
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    createSession();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    cameraDevice = null;
                }
            }, cameraHandler);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    private void createSession() {
        try {
            // pictureReader is part of the session so still captures can target it without
            // reconfiguring.
            List<Surface> outputs = Arrays.asList(previewSurface, frameReader.getSurface(), pictureReader.getSurface());
            cameraDevice.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        // stopPreview may have closed the device while the session was
                        // configuring; then nothing is set up.
                        if (cameraDevice == null)
                            return;
                        captureSession = session;
                        previewRequest = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        // The repeating request draws to the texture and the frame reader, never
                        // to pictureReader.
                        previewRequest.addTarget(previewSurface);
                        previewRequest.addTarget(frameReader.getSurface());
                        previewRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        // The crop applies whatever zoom was stored before the session existed.
                        previewRequest.set(CaptureRequest.SCALER_CROP_REGION, getCropRegion());
                        setAeMode(previewRequest);
                        setFaceMode(previewRequest);
                        updatePreview();

                        notifyPreviewOpened();
                    } catch (Exception e) {
                        AppUtil.handleException(e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            }, cameraHandler);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    private final CameraCaptureSession.CaptureCallback previewCapture = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // Either locked state, focused or not, ends a tap focus; the listener is told on the
            // UI thread.
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            if (focusing && afState != null && (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)) {
                focusing = false;
                activity.runOnUiThread(() -> {
                    if (focusListener != null)
                        focusListener.onFocusCleared();
                });
            }

            Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
            // Faces go to the listener only while the embedded face API tracks; onFaces runs on
            // the camera thread.
            if (faces != null && embedFaceApi && isTracking() && previewListener != null) {
                Matrix matrix = getFrameMatrix(activeArray.width(), activeArray.height());
                // preTranslate makes the active array's corner the origin before the frame matrix
                // applies, matching the size passed to getFrameMatrix.
                matrix.preTranslate(-activeArray.left, -activeArray.top);
                List<FaceInfo> list = new ArrayList<FaceInfo>();
                for (Face face : faces)
                    list.add(toFaceInfo(matrix, face.getId(), face.getBounds(), face.getLeftEyePosition(), face.getRightEyePosition(), face.getMouthPosition()));
                previewListener.onFaces(list);
            }
        }
    };

    private void updatePreview() {
        try {
            // Before the session is configured there is nothing to send; changes wait in fields
            // until createSession builds the request.
            if (captureSession != null && previewRequest != null)
                captureSession.setRepeatingRequest(previewRequest.build(), previewCapture, cameraHandler);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    private void onFrameImage(ImageReader reader) {
        // Only the newest frame is taken; older queued ones are dropped.
        Image image = reader.acquireLatestImage();
        if (image == null)
            return;
        try {
            // Raw frames go out only while the embedded face API is off; with it on, faces come
            // from capture results instead.
            if (previewReady && previewListener != null && !embedFaceApi && isTracking()) {
                Image.Plane[] planes = image.getPlanes();
                ByteBuffer yBuf = planes[0].getBuffer(), uBuf = planes[1].getBuffer(), vBuf = planes[2].getBuffer();
                // In YUV_420_888 the U and V planes share row and pixel strides, so plane 1's pair
                // describes both.
                previewListener.onFrameYuv420(image.getWidth(), image.getHeight(), yBuf, uBuf, vBuf, planes[0].getRowStride(),
                        planes[1].getPixelStride(), planes[1].getRowStride(), rotation);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        // Closed even after a failure, so the reader, limited to two images, keeps delivering.
        image.close();
    }

    private void onPictureImage(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image == null)
            return;
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        // The bytes are copied out so the image can be closed before the callback runs.
        byte[] jpegData = new byte[buffer.remaining()];
        buffer.get(jpegData);
        image.close();

        PictureCallback callback = pictureCallback;
        // Cleared before the call, so each capture answers one callback at most.
        pictureCallback = null;
        if (callback != null)
            callback.onPictureTaken(jpegData, rotation, !frontFacing);
    }

    @Override
    public void stopPreview(Runnable onStopped) {
        try {
            // Read before closing, so onPreviewStopped fires only when a device had been open.
            boolean wasOpen = cameraDevice != null;
            previewReady = false;
            focusing = false;
            // Session, then device, then readers and surface are closed; the thread stays for the
            // next startPreview.
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (frameReader != null) {
                frameReader.close();
                frameReader = null;
            }
            if (pictureReader != null) {
                pictureReader.close();
                pictureReader = null;
            }
            if (previewSurface != null) {
                previewSurface.release();
                previewSurface = null;
            }
            if (wasOpen && previewListener != null)
                previewListener.onPreviewStopped();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }

        // onStopped runs even when nothing was open or closing failed.
        if (onStopped != null)
            onStopped.run();
    }

    @Override
    public void release() {
        super.release();
        if (cameraThread != null) {
            // quitSafely lets callbacks already queued finish; the next startPreview makes a new
            // thread.
            cameraThread.quitSafely();
            cameraThread = null;
        }
    }

    @Override
    public void takePicture(PictureCallback callback) {
        if (cameraDevice == null || captureSession == null)
            return;
        try {
            if (previewListener != null)
                previewListener.onCapture();
            // The click is played here through MediaActionSound, and only when shutterSound is
            // set.
            if (shutterSound)
                new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);

            // Stored before the capture so onPictureImage finds it when the JPEG arrives.
            pictureCallback = callback;
            CaptureRequest.Builder request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Targets only pictureReader while the repeating preview keeps running; no result
            // callback is needed since the JPEG arrives through the reader.
            request.addTarget(pictureReader.getSurface());
            request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            request.set(CaptureRequest.SCALER_CROP_REGION, getCropRegion());
            setAeMode(request);
            captureSession.capture(request.build(), null, cameraHandler);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /** Centre part of the sensor that the zoom keeps. */
    private Rect getCropRegion() {
        // Example: a 4000x3000 array with its corner at 0,0 and zoom 2 gives halves 1000 and 750,
        // so the crop runs from 1000,750 to 3000,2250; zoom 1 keeps the whole array.
        int halfW = Math.round(activeArray.width() / zoom / 2), halfH = Math.round(activeArray.height() / zoom / 2);
        return new Rect(activeArray.centerX() - halfW, activeArray.centerY() - halfH, activeArray.centerX() + halfW, activeArray.centerY() + halfH);
    }

    @Override
    public void setZoom(float zoomRatio) {
        // Clamped and stored even before a session exists; createSession then applies it through
        // getCropRegion.
        zoom = Math.max(getMinZoom(), Math.min(getMaxZoom(), zoomRatio));
        if (previewRequest != null && activeArray != null) {
            previewRequest.set(CaptureRequest.SCALER_CROP_REGION, getCropRegion());
            updatePreview();
        }
    }

    @Override
    public boolean hasFlash() {
        Boolean available = characteristics != null ? characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) : null;
        // A camera without the key counts as having no flash.
        return available != null && available;
    }

    private void setAeMode(CaptureRequest.Builder request) {
        // Auto flash only when flashMode is 2 and the camera has a flash; otherwise plain auto
        // exposure.
        request.set(CaptureRequest.CONTROL_AE_MODE, (flashMode == 2 && hasFlash()) ? CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH : CaptureRequest.CONTROL_AE_MODE_ON);
    }

    @Override
    protected void applyFlashMode() {
        if (previewRequest != null) {
            setAeMode(previewRequest);
            updatePreview();
        }
    }

    /** Face statistics in the best mode the camera has while the embedded face API tracks, else off. */
    private void setFaceMode(CaptureRequest.Builder request) {
        int mode = CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF;
        int[] modes = characteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
        // Face-detect modes rise from off through simple to full, so the largest listed value is
        // the fullest mode.
        if (embedFaceApi && isTracking() && modes != null) {
            for (int m : modes)
                mode = Math.max(mode, m);
        }
        request.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, mode);
    }

    @Override
    protected void applyFaceTracking() {
        if (previewRequest != null) {
            setFaceMode(previewRequest);
            updatePreview();
        }
    }

    @Override
    protected boolean focusAt(Rect viewArea, int viewWidth, int viewHeight) {
        if (captureSession == null || previewRequest == null || viewWidth <= 0 || viewHeight <= 0)
            return false;
        try {
            Integer maxRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
            // The camera must accept at least one AF region.
            if (maxRegions == null || maxRegions <= 0)
                return false;

            // View -> shown frame -> sensor (active array) coordinates.
            Size frame = getFrameSize();
            Matrix matrix = getFrameMatrix(activeArray.width(), activeArray.height());
            matrix.preTranslate(-activeArray.left, -activeArray.top);
            Matrix inverse = new Matrix();
            matrix.invert(inverse);
            // preScale turns view pixels into frame pixels first, then the inverse maps frame
            // pixels back to active-array coordinates.
            inverse.preScale((float) frame.getWidth() / viewWidth, (float) frame.getHeight() / viewHeight);
            RectF rect = new RectF(viewArea);
            inverse.mapRect(rect);
            Rect area = new Rect(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
            // intersect clips the area to the array and refuses focus when the two do not overlap.
            if (!area.intersect(activeArray))
                return false;

            MeteringRectangle[] regions = {new MeteringRectangle(area, MeteringRectangle.METERING_WEIGHT_MAX)};
            previewRequest.set(CaptureRequest.CONTROL_AF_REGIONS, regions);
            // Switching the repeating request to auto mode first lets the trigger below start a
            // single scan.
            previewRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            updatePreview();

            // One request starts the focus scan; the preview results tell when it locks.
            previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            // Sent as a one-off capture through previewCapture, so its result is checked for focus
            // lock too.
            captureSession.capture(previewRequest.build(), previewCapture, cameraHandler);
            // Reset to idle so the repeating preview does not restart the scan with every frame.
            previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            // previewCapture watches results for a locked state while this is set.
            focusing = true;
            return true;
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        return false;
    }
}
