/*
 * Opens one camera as soon as the view is built, preferring the first front-facing one, and reads
 * its supported preview and picture size lists, which every later size search walks. The surface
 * callbacks then drive it: surfaceCreated binds the camera to the holder, reopening it if needed;
 * surfaceChanged records the size and restarts the preview; surfaceDestroyed releases the camera.
 * A restart picks the preview size, derives the picture size from it, applies orientation and both
 * sizes, and starts the preview. A preview size that fails is removed from the list before
 * retrying, and the listener hears of success.
 */
package com.prinotra.android.YouFace;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.prinotra.android.libapi.Log;

import java.util.Iterator;
import java.util.List;

/**
 * Surface view that owns one camera, opened in the constructor (again when a surface is created
 * after a release) and released when the surface is destroyed. It picks a preview size and a
 * picture size close to the surface's aspect ratio.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Set by restartPreview and null after a failed attempt. findPictureSize and
     * configureParameters both read it, so it must be chosen before either runs.
     */
    protected Camera.Size previewSize;
    /**
     * Derived from previewSize by findPictureSize. It is either an exact match or the picture size
     * with the nearest aspect ratio.
     */
    protected Camera.Size pictureSize;

    protected Activity activity;
    private LayoutMode layoutMode;
    protected Camera camera;
    /**
     * Filled by openCamera. restartPreview removes entries that fail to start, so after retries it
     * can hold fewer sizes than the camera reports until openCamera reads it again.
     */
    protected List<Camera.Size> previewSizes;
    protected List<Camera.Size> pictureSizes;
    private SurfaceHolder holder;

    /**
     * Store surface view sizes.
     */
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;

    public enum LayoutMode {
        FitToParent,
        NoBlank
    };

    /**
     * Camera Id currently used.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int defaultCameraId = -1;

    public CameraPreview(Activity context) {
        super(context);
        this.activity = context;
        this.layoutMode = LayoutMode.NoBlank;
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        //find front camera.
        cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int infosize = Camera.getNumberOfCameras();
        for (int i = 0; i<infosize; ++i) {//find front camera
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        openCamera();
    }
    /**
     * Any failure shows a toast and finishes the activity. camera stays null only if the open call
     * itself throws; a failure in getParameters leaves it set.
     */
    public void openCamera() {
        try {
            // Before Gingerbread the no-argument open is used, so cameraId has no effect there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                camera = Camera.open(cameraId);
            } else {
                camera = Camera.open();
            }
            Camera.Parameters parameters = camera.getParameters();
            previewSizes = parameters.getSupportedPreviewSizes();
            pictureSizes = parameters.getSupportedPictureSizes();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "Error occurred!", Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }
    /**
     * Nulling the field is what makes surfaceCreated reopen the camera. If camera is already null,
     * the resulting exception is caught and only printed.
     */
    private void releaseCamera() {
        try {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by restartPreview only after startPreview has returned without an exception.
     */
    OnPreviewStartedListener listener = null;
    public void setListener(OnPreviewStartedListener l) {
        listener = l;
    }
    /**
     * Decides whether findBestPreviewSize swaps the surface dimensions, and which orientation
     * string is set before Froyo.
     */
    public boolean isPortrait() {
        return((activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT));
    }

    /**
     * Does nothing while the camera is released, for example between surfaceDestroyed and the next
     * surfaceCreated.
     */
    public void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        if (camera != null)
            camera.setOneShotPreviewCallback(callback);
    }
    public void setPreviewCallback(Camera.PreviewCallback callback) {
        if (camera != null)
            camera.setPreviewCallback(callback);
    }
    public Camera.Size getPreviewSize() { return previewSize; }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // surfaceDestroyed released the camera, so a surface created again reopens it.
            if (camera == null)
                openCamera();
            camera.setPreviewDisplay(this.holder);
        } catch (Exception e) {
            e.printStackTrace();
            // Releasing and nulling here lets the next surfaceCreated try a fresh open.
            if (camera != null)
                camera.release();
            camera = null;
            Toast.makeText(activity, "Error occurred!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        surfaceWidth = w;
        surfaceHeight = h;
        // Every size change, including the first one after creation, stops and restarts the
        // preview with sizes chosen for the new dimensions.
        restartPreview(w, h);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    /**
     * Restart the preview for the given surface size, dropping preview sizes that fail.
     */
    private void restartPreview(int w, int h) {
        try {
            // The preview is stopped first, so the new sizes are applied to a camera that is not
            // previewing.
            camera.stopPreview();

            Log.d("CameraPreview", "Desired Preview Size - w: " + w + ", h: " + h);

            boolean isPortrait = isPortrait();
            Camera.Parameters parameters = camera.getParameters();
            previewSize = findBestPreviewSize(isPortrait, w, h);
            // The picture size search needs the chosen preview size, so these two calls must stay
            // in this order.
            pictureSize = findPictureSize(previewSize);
            this.configureParameters(parameters, isPortrait);
            camera.startPreview();
        } catch (Exception e) {
            Log.w("CameraPreview", "Failed to start preview: " + e.getMessage());
            // Only a failed size is dropped and retried; a failure before any size was chosen,
            // such as with no camera, is not retried.
            boolean removed = previewSizes.remove(previewSize);
            previewSize = null;
            // Each retry removes one entry, so the recursion depth is at most the list length. For
            // example, with three sizes where the first two fail, the third call succeeds. If no
            // size was found, remove(null) returns false and the chain stops.
            if (removed && previewSizes.size() > 0) {
                restartPreview(w, h);
                return;
            } else {
                Toast.makeText(activity, "Can't start preview", Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Both failure branches return early, so the listener fires once per chain, and only
        // after a preview has started.
        if (listener != null)
            listener.onPreviewStarted();
    }

    /**
     * Returns the supported preview size whose width/height ratio is closest to the surface's. For
     * example, a portrait 1080x1920 surface gives 1920/1080 ≈ 1.778; 640x480 (1.333) differs by
     * 0.444 and 1280x720 (1.778) by 0, so 1280x720 wins. It returns null when the list is empty.
     */
    protected Camera.Size findBestPreviewSize(boolean isPortrait, int w, int h) {
        float screenRatio;
        float previewRatio;
        Camera.Size bestSize = null;
        float bestRatioDiff = Float.MAX_VALUE;
        float ratioDiff;

        // In portrait the dimensions are swapped before dividing, so a 1080x1920 surface is
        // compared like a 1920x1080 one.
        if (!(isPortrait))
            screenRatio = (float) w / (float) h;
        else
            screenRatio = (float) h / (float) w;

        Log.d("CameraPreview", "Listing all supported preview sizes");
        for (Camera.Size s : previewSizes) {
            Log.d("CameraPreview", "  w: " + s.width + ", h: " + s.height);
        }
        Log.d("CameraPreview", "Listing all supported picture sizes");
        for (Camera.Size s : pictureSizes) {
            Log.d("CameraPreview", "  w: " + s.width + ", h: " + s.height);
        }


        // Pick the preview size with the closest aspect-ratio
        for (Camera.Size s : previewSizes) {
            previewRatio = (float) s.width / (float) s.height;
            ratioDiff = Math.abs(screenRatio - previewRatio);
            // The strict less-than keeps the earliest size among equal differences.
            if (ratioDiff < bestRatioDiff) {
                bestSize = s;
                bestRatioDiff = ratioDiff;
            }
        }

        if (bestSize != null)
            return bestSize;
        return null;
    }

    /**
     * Looks first for a picture size equal to the preview size, comparing width and height.
     * Otherwise it takes the one with the nearest ratio. For example, preview 1280x720 against
     * [4000x3000 (1.333), 1920x1080 (1.778)] yields 1920x1080. It returns null when the picture
     * list is empty.
     */
    protected Camera.Size findPictureSize(Camera.Size size) {
        //check picture size.
        Camera.Size pictureSize = null;
        //try to find same size with preview size,
        Iterator iter = pictureSizes.iterator();
        while (iter.hasNext()) {
            Camera.Size s = (Camera.Size)iter.next();
            if (s.equals(size)) {
                pictureSize = s;
                break;
            }
        }
        //did not find same size, find closest ratio.
        if (pictureSize == null) {
            Log.d("CameraPreview", "Same picture size not found.");
            float selectSize = Float.MAX_VALUE;
            float screenRatio = (float) size.width / size.height;
            float sizeRatio;
            for (Camera.Size s : pictureSizes) {
                sizeRatio = (float) s.width / (float) s.height;
                // The same variable now holds the ratio difference, not the ratio.
                sizeRatio = Math.abs(screenRatio - sizeRatio);
                if (sizeRatio < selectSize) {
                    selectSize = sizeRatio;
                    pictureSize = s;
                }
            }
        }
        return pictureSize;
    }

    /**
     * A null previewSize or pictureSize throws here, inside restartPreview's try, and is handled
     * by its catch. The parameters are applied only after both sizes are set, and restartPreview
     * starts the preview afterwards.
     */
    protected void configureParameters(Camera.Parameters parameters, boolean isPortrait) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            if (isPortrait)
                parameters.set("orientation", "portrait");
            else
                parameters.set("orientation", "landscape");
        } else {
            // The initial 90 covers ROTATION_0. The other cases map 90→0, 180→270 and 270→180, so
            // a device turned to ROTATION_90 shows the preview unrotated.
            int degrees = 90;
            switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    degrees = 0;
                    break;
                case Surface.ROTATION_180:
                    degrees = 270;
                    break;
                case Surface.ROTATION_270:
                    degrees = 180;
                    break;
                default:
                    break;
            }
            camera.setDisplayOrientation(degrees);
        }
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        Log.d("CameraPreview", "Preview Actual Size - w: " + previewSize.width + ", h: " + previewSize.height);
        Log.d("CameraPreview", "Picture Actual Size - w: " + pictureSize.width + ", h: " + pictureSize.height);
        camera.setParameters(parameters);
    }

    public interface OnPreviewStartedListener {
        public void onPreviewStarted();
    }
}
