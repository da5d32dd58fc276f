/*
 * Declares the Java side of a native library as static native methods with no Java bodies. They
 * cover camera preview setup and frames, GL surface lifecycle and drawing, filter, makeup and edit
 * steps, face detection, and pixel transfer into and out of native buffers chosen by an id. Calls
 * fail with UnsatisfiedLinkError unless the library has been loaded in the process. NativeHelper
 * drives the pixel transfer methods one bitmap row at a time and passes array layouts that the
 * native side must agree with.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class NativeFunc {

    public static native int exitApp();

    public static native int initApp(boolean photoMode);

    public static native void onPreviewOpened(int previewWidth, int previewHeight, int degree, boolean facing);

    public static native void onPreviewStop();

    // Pass a YUV preview frame
    public static native int onPreviewFrameYuv420(int width, int height,
                                                      ByteBuffer YBuf, ByteBuffer UBuf, ByteBuffer VBuf,
                                                      int YRowStride, int uvRowStride, int rotation, int pixelStride);

    // Convert a YUV frame into NV21 bytes
    public static native int convertYuv420ToNv21(int width, int height,
                                                     ByteBuffer YBuf, ByteBuffer UBuf, ByteBuffer VBuf,
                                                     int YRowStride, int uvRowStride, int rotation, int pixelStride,
                                                     byte[] nv21Data);

    /**
     * Takes a whole NV21 frame in one array, as an alternative to the separate plane buffers
     * above.
     */
    public static native int onPreviewFrameNv21(byte[] data);

    public static native void onAIMakerStart(int filterId, int orientation);

    public static native void onAIMakerFinish(int filterId);

    public static native void onCameraExit();

    public static native int setCameraMakeup(boolean enable);

    public static native int setCameraDebug(boolean enable, boolean overlayOnly, Bitmap overlay);

    public static native int onCameraStart(boolean resetPanel, int panelCount);

    public static native int onEditorStart(int editorId, boolean resetPanel);

    public static native void onEditorFinish(int editorId);

    public static native void onCameraGLSurfaceCreated();

    public static native void onCameraGLSurfaceChanged(int width, int height);

    public static native void onCameraGLDrawFrame(int cameraFace);

    public static native void onCameraGLLookupChanged(int lookupIndex);

    public static native void onCameraGLSeekbarChanged(int filterId, int orientation, int seekBarId, int progress);

    public static native void onCameraGLApplyFilter(int[] filterParams, int filterId);

    public static native void onCameraGLSurfaceStopped();

    public static native int procGLCameraFilterOnCapture(int[] filterParams, int filterId, Bitmap bgBitmap, Bitmap shapeBitmap);

    public static native int procGLAutoYouLook(int[] params, int level, Bitmap maskBitmap);

    /**
     * NativeHelper.setReferImage passes the whole image as width*height ARGB ints in row-major
     * order.
     */
    public static native int setReferImage(int[] pixels, int width, int height, int areaId);

    public static native int procGLAutoBeauty(int[] params, int level, Bitmap maskBitmap);

    public static native int procGLBeautyLookupAdj(int[] params, int seekId, Bitmap filterBitmap);

    public static native int procGLSlimEnlarge(int[] params, int seekId);

    public static native int procGLFaceReshape(int[] params, int seekId);

    public static native int procGLFaceTune(int[] params, int toolId);

    public static native int procGLIdolStyle(float[] params, int orient, Bitmap filterBitmap);

    public static native int procGLWaxClean(Bitmap filterBitmap, int filterId, int width);

    public static native void procMergeInPixels(int prewidth, int preheight, byte[] preData, int width, int height);

    /**
     * NativeHelper.nativeCurveFilter fills data with x,y float pairs, channel after channel, and
     * passes count as the float total divided by numChannels.
     */
    public static native int procCurveFilter(float[] data, int count, int numChannels, int channels);

    public static native int procMakeupLipstick(float[] data, Bitmap lipBitmap, Bitmap lipBitmap2, Bitmap lipBitmap3);

    public static native int procMakeupHairDye(float[] data);

    public static native int procMakeupTeeth(float[] data, Bitmap wtBitmap, Bitmap wtBitmap2);

    public static native int procMakeupDcBrows(float[] data, int[] pixels, Bitmap shapeBitmap);

    public static native int procMakeupWaBrows(float[] data, Bitmap shapeBitmap);

    public static native int procImageDyeColor(Bitmap dyeBitmap, int dyeColor, int dyeLevel);

    public static native int procImageEffect(int effectId, float level, byte[] effectData, int transType);

    public static native int procImageAISmooth(int width, int height, int smoothLevel);

    public static native int procImageAIEnhance(int width, int height, int enhanceLevel);

    public static native int procImageAIHairClr(int width, int height, int[] pixels);

    public static native int procImageInpaint(int radius, Bitmap bgBitmap, int bgWidth, int transType);

    public static native int procImageHealAcne(int healx, int healy, int radius, int transType, int prevId);

    public static native void setDetType(int detType);

    public static native void setDbgArea(boolean settingPos);

    public static native int detectImageFacial(float[] facialParams);

    /**
     * NativeHelper.nativeInitPhoto calls this with the bitmap size before writing its rows into
     * buffer id 0.
     */
    public static native int initPhoto(int width, int height);

    /**
     * Fills pixels with the given row of the buffer chosen by previewId; NativeHelper passes an
     * array exactly one bitmap width long.
     */
    public static native void getRowPixels(int previewId, int row, int[] pixels);

    /**
     * The reverse of getRowPixels: copies one row of ARGB ints into the chosen buffer.
     */
    public static native void setRowPixels(int previewId, int row, int[] pixels);

    /**
     * NativeHelper reads the same array back after this call, so the result is expected in place
     * in pixels.
     */
    public static native void doBlurImage(int[] pixels, int width, int height, int offset);

    /**
     * Also works on pixels in place; NativeHelper builds the mosaic bitmap from the array
     * afterwards.
     */
    public static native void doMosaicImage(int[] pixels, int width, int height, int cropWidth);

    public static native int procImageAICartoon(int[] cartoonParams, int cartoonHats, Bitmap cartoondata);

    public static native void copyPixels(int fromId, int exchangeId);

    public static native void loadAppModel(String appPath, String modelName, boolean picCamera);

    public static native void setLogLevel(int nLogLevel);

    public static native int getCameraFaces(int[] pixels, int detectCrop);

    public static native int detectImageLandmark(float[] levelParams);

}
