/*
 * A surface view that opens a camera when its surface is created, preferring the first
 * front-facing one when the static flag is set. It applies the first supported picture and preview
 * sizes and sets the display orientation from the camera's mounting angle and the display
 * rotation. surfaceChanged starts the preview, and surfaceDestroyed stops and releases the camera.
 * The context must be an Activity, because the orientation and error paths cast it.
 */
package com.prinotra.android.YouFace;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.util.List;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Static, so it is shared by all instances. It is read only when a surface is created while no
     * camera is open.
     */
    public static boolean preferFrontCamera = true;

    /**
     * Null before the first surface is created and again after surfaceDestroyed.
     */
    public Camera camera;
    private Context context;
    private SurfaceHolder holder;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Stays 0 when the front camera is not preferred, and is passed to
            // applyDisplayOrientation. If no camera faces front, camera remains null, the next
            // call throws, and the catch finishes the activity.
            int cameraId = 0;
            if (camera == null) {
                if (preferFrontCamera) {
                    // Find and open the front-facing camera
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                        Camera.getCameraInfo(i, info);
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            cameraId = i;
                            camera = Camera.open(i);
                            break;
                        }
                    }
                } else
                    camera = Camera.open();

                camera.setPreviewDisplay(this.holder);
                Camera.Parameters parameters = camera.getParameters();

                List<Camera.Size> pictureSizeList = parameters.getSupportedPictureSizes();
                for (int i = 0; i<pictureSizeList.size(); ++i) {
                    Camera.Size size = pictureSizeList.get(i);
                    Log.d("CameraView", String.format("Picture Size: w = %d, h = %d", size.width, size.height));
                }

                // Takes the first supported entry, whatever order the device lists them in.
                parameters.setPictureSize(pictureSizeList.get(0).width, pictureSizeList.get(0).height);
                //match the display orientation
                applyDisplayOrientation(cameraId, camera);

                List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();
                for (int i = 0; i<previewSizeList.size(); ++i) {
                    Camera.Size size = previewSizeList.get(i);
                    Log.d("CameraView", String.format("Preview Size: w = %d, h = %d", size.width, size.height));
                }

                parameters.setPreviewSize(previewSizeList.get(0).width, previewSizeList.get(0).height);

                //apply parameters.
                camera.setParameters(parameters);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Error occurred!", Toast.LENGTH_LONG).show();
            ((Activity)context).finish();
        }
    }

    /**
     * Front cameras add the display rotation to their mounting angle and then mirror it; back
     * cameras subtract it. For example, a front camera mounted at 270 with rotation 0 gives
     * (270+0)%360=270, then (360-270)%360=90. A back camera at 90 with rotation 90 gives
     * (90-90+360)%360=0. The +360 keeps the result non-negative.
     */
    public void applyDisplayOrientation(int cameraId, Camera camera) {
        android.hardware.Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        int degrees;
        int rotation = ((Activity)context).getWindowManager().getDefaultDisplay()
                .getRotation();
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: degrees = 0;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // The camera is stopped and released in this order, and the field is nulled so the
            // next surfaceCreated opens it again.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // With camera null (opening failed in surfaceCreated, which finishes the activity) there is
        // nothing to start.
        if (camera == null) return;
        // Reapplies the current parameters unchanged before starting the preview.
        Camera.Parameters parameters = camera.getParameters();
        camera.setParameters(parameters);
        camera.startPreview();
    }

    /**
     * The context must be an Activity, because it is cast when setting orientation and when
     * finishing after an error.
     */
    protected CameraView(Context context) {
        super(context);
        this.context = context;
        holder = getHolder();
        holder.addCallback(this);
    }
}
