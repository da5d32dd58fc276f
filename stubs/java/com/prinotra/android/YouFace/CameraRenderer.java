package com.prinotra.android.YouFace;

import android.hardware.Camera;
import android.util.Size;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GL camera renderer of the older camera screen (the real one draws the preview
 * through the GPU image filters). On top of CameraRender it keeps the filter it is given, shows the
 * original by turning the filters off, and reports sizes, drawn frames and preview frames to its
 * frame listener.
 */
public class CameraRenderer extends CameraRender {

    public interface FrameListener {
        void onSizeChanged(int width, int height);
        void onFrameRendered(int width, int height, int rotation);
        void onPreviewFrame(byte[] pixels, Camera camera);
    }

    private FrameListener frameListener;
    private filters.ImageFilter filter;
    private Camera1Helper cameraHelper;

    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    /** The helper whose camera and rotation go with the frames. */
    public void setCameraHelper(Camera1Helper helper) {
        cameraHelper = helper;
    }

    public void showOriginal(boolean original) {
        setFilterEnabled(!original);
    }

    public void setFilter(filters.ImageFilter filter) {
        this.filter = filter;
    }

    public void release() {
        frameListener = null;
        filter = null;
    }

    @Override
    public void onFrame(byte[] nv21, int width, int height, int rotation, boolean mirror) {
        super.onFrame(nv21, width, height, rotation, mirror);
        if (frameListener != null && cameraHelper != null && cameraHelper.getCamera() != null)
            frameListener.onPreviewFrame(nv21, cameraHelper.getCamera());
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
        if (frameListener != null)
            frameListener.onSizeChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        super.onDrawFrame(gl);
        Size size = getFrameSize();
        if (frameListener != null && cameraHelper != null)
            frameListener.onFrameRendered(size.getWidth(), size.getHeight(), cameraHelper.getRotation());
    }
}
