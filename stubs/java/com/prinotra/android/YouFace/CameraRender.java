package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import java.io.ByteArrayOutputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GL camera renderer (the real one draws the preview with the native engine's beauty,
 * filter, deform and art shaders). This one only keeps what it is given: the preview texture, the
 * last NV21 preview frame, the filter settings. It draws a plain clear colour, and captureFrame
 * returns the last preview frame (turned as shown) or a plain grey frame.
 */
public class CameraRender implements GLSurfaceView.Renderer {

    public interface RenderListener {
        void onError(Exception e);
        void onSurfaceChanged(int frameWidth, int frameHeight);
    }

    public interface CaptureCallback {
        void onCaptured(Bitmap bitmap);
    }

    private final Object lock = new Object();
    private RenderListener listener;
    private SurfaceTexture surfaceTexture;
    private boolean textureAttached = false;
    private byte[] lastFrame;
    private int frameWidth, frameHeight, frameRotation, surfaceWidth, surfaceHeight;
    private boolean frameMirror, filterEnabled = true;
    private Bitmap lookupTexture, artTexture;
    private int beautyLevel, beautyValue, filterStrength, deformIndex, deformValue, artIndex, artValue;

    public void setListener(RenderListener listener) {
        this.listener = listener;
    }

    /** Target of the camera preview, made on first use. */
    public SurfaceTexture getSurfaceTexture() {
        synchronized (lock) {
            if (surfaceTexture == null)
                surfaceTexture = new SurfaceTexture(false);
            return surfaceTexture;
        }
    }

    /** Keeps the last preview frame, its sensor size and how it is turned (and mirrored) when shown. */
    public void onFrame(byte[] nv21, int width, int height, int rotation, boolean mirror) {
        synchronized (lock) {
            lastFrame = nv21;
            frameWidth = width;
            frameHeight = height;
            frameRotation = rotation;
            frameMirror = mirror;
        }
    }

    public void setFilterEnabled(boolean enabled) {
        filterEnabled = enabled;
    }

    public void setLookupTexture(Bitmap bitmap) {
        synchronized (lock) {
            lookupTexture = bitmap;
        }
    }

    public void setFilterParams(int beautyLevel, int beautyValue, Bitmap lookup, int filterStrength, int deformIdx, int deformValue, int artIdx, int artValue, Bitmap artTexture) {
        synchronized (lock) {
            this.beautyLevel = beautyLevel;
            this.beautyValue = beautyValue;
            this.lookupTexture = lookup;
            this.filterStrength = filterStrength;
            this.deformIndex = deformIdx;
            this.deformValue = deformValue;
            this.artIndex = artIdx;
            this.artValue = artValue;
            this.artTexture = artTexture;
        }
    }

    /** Shown size of the last frame, else the surface size, else 720x1280. */
    public Size getFrameSize() {
        synchronized (lock) {
            if (lastFrame != null)
                return (frameRotation == 90 || frameRotation == 270) ? new Size(frameHeight, frameWidth) : new Size(frameWidth, frameHeight);
            if (surfaceWidth > 0 && surfaceHeight > 0)
                return new Size(surfaceWidth, surfaceHeight);
            return new Size(720, 1280);
        }
    }

    /** Calls back on the UI thread with a mutable ARGB_8888 bitmap of getFrameSize(). */
    public void captureFrame(final CaptureCallback callback) {
        Size size = getFrameSize();
        final Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.GRAY);
        synchronized (lock) {
            if (lastFrame != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                new YuvImage(lastFrame, ImageFormat.NV21, frameWidth, frameHeight, null).compressToJpeg(new Rect(0, 0, frameWidth, frameHeight), 90, out);
                Bitmap frame = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
                if (frame != null) {
                    // Turn (and mirror) the sensor frame as shown, then move it back to the origin.
                    Matrix matrix = new Matrix();
                    matrix.postRotate(frameRotation);
                    if (frameMirror)
                        matrix.postScale(-1, 1);
                    RectF bounds = new RectF(0, 0, frameWidth, frameHeight);
                    matrix.mapRect(bounds);
                    matrix.postTranslate(-bounds.left, -bounds.top);
                    canvas.drawBitmap(frame, matrix, null);
                    frame.recycle();
                }
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onCaptured(bitmap));
    }

    public float getZoom() {
        return 1.0f;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        synchronized (lock) {
            surfaceWidth = width;
            surfaceHeight = height;
        }
        GLES20.glViewport(0, 0, width, height);
        if (listener != null)
            listener.onSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        try {
            // Takes each camera image from the texture so the preview keeps running.
            SurfaceTexture texture = getSurfaceTexture();
            if (!textureAttached) {
                int[] names = new int[1];
                GLES20.glGenTextures(1, names, 0);
                texture.attachToGLContext(names[0]);
                textureAttached = true;
            }
            texture.updateTexImage();
        } catch (Exception e) {
            if (listener != null)
                listener.onError(e);
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
