/*
 * Moves pixels between Android bitmaps and native buffers, and wraps a few native image
 * operations. Photo transfer goes row by row through a one-row int array, while the blur, mosaic
 * and reference methods copy the whole image at once. The curve filter reads a JSON resource,
 * flattens its points and hands them to native code. Every method catches its exceptions and
 * passes them to AppUtil.handleException, so a failure leaves partial output or a default return
 * instead of throwing.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;

import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.ResMgr;

import java.nio.ByteBuffer;

import org.json.JSONObject;

public class NativeHelper {

    // Return bitmap pixels into picture from C++
    public static void nativeGetPhoto(final Bitmap bitmap, final int previewId) {

        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width];

            for(int y=0;y<height;y++) {
                NativeFunc.getRowPixels(previewId, y, pixels);
                // setPixels needs a mutable bitmap; an immutable one throws, and the catch reports
                // it.
                bitmap.setPixels(pixels, 0, width, 0, y, width, 1);
            }
        }
        catch(Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    // Return mask pixels from C++ into the bitmap
    public static void nativeGetPhotoMask(final Bitmap bitmap, final int previewId) {

        try {
            // One byte per pixel is written at y*width+x, which matches a bitmap whose rows are
            // exactly width bytes, such as an alpha-only bitmap. A bitmap with more bytes per
            // pixel gets only its first width*height bytes filled.
            ByteBuffer maskBuffer = ByteBuffer.allocate(bitmap.getByteCount());

            byte[] maskData = maskBuffer.array();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            int[] pixels = new int[width];

            for (int y = 0; y < height; y++) {
                NativeFunc.getRowPixels(previewId, y, pixels);

                for (int x = 0; x < width; x++) {
                    int color = pixels[x];

                    int alpha = (color >> 24) & 0xFF;
                    // Gray level from R,G,B limits the mask value
                    int red = (color >> 16) & 0xFF;
                    int green = (color >> 8) & 0xFF;
                    int blue = (color) & 0xFF;

                    int gray = (red+green+blue)/3;

                    // The mask byte is the smaller of alpha and the RGB average, or 0 when alpha
                    // is 0. For example, 0x80FFFFFF gives min(128, 255) = 128, and 0xFF303030
                    // gives min(255, 48) = 48. The shift and mask keep alpha in 0..255 even when a
                    // set top bit makes the int negative.
                    maskData[y*width+x] = alpha>0 ? (byte)(Math.min(alpha, gray)) : 0;
                }
            }

            // Copy mask data into the pixels of the bitmap
            bitmap.copyPixelsFromBuffer(maskBuffer);
        }
        catch(Exception ex) {
            AppUtil.handleException(ex);
        }
    }



    // Send current photo content to C++ mat
    public static void nativeSetPhoto(final Bitmap bitmap, final int previewId) {

        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width];

            for (int y = 0; y < height; y++) {
                bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
                // Mirrors nativeGetPhoto, sending each row out instead of reading it in.
                NativeFunc.setRowPixels(previewId, y, pixels);
            }
        }
        catch(Exception ex) {
            AppUtil.handleException(ex);
        }
    }


    // Send current photo content to C++ mat to initialize buffers
    public static void nativeInitPhoto(final Bitmap bitmap) {

        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // Init a preview buffer for the input
            NativeFunc.initPhoto(width, height);

            int[] pixels = new int[width];

            for (int y = 0; y < height; y++) {
                bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
                // Rows go to buffer id 0 right after initPhoto has sized the buffers for this
                // width and height.
                NativeFunc.setRowPixels(0, y, pixels);
            }
        }
        catch(Exception ex) {
            AppUtil.handleException(ex);
        }
    }


    // Send a reference image to C++
    public static void setReferImage(final Bitmap bitmap, final int areaId) {

        try {
            int width  = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width*height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            NativeFunc.setReferImage(pixels, width, height, areaId);
        }
        catch(Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    public static Bitmap nativeBlurImage(Bitmap bitmap, int offset) {

        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            NativeFunc.doBlurImage(pixels, width, height, offset);
            // The native call changes pixels in place, and the result is a new bitmap with the
            // input's config. If anything throws, the original bitmap comes back unchanged.
            bitmap = Bitmap.createBitmap(pixels, 0, width, width, height, bitmap.getConfig());
        }
        catch(Exception ex) {
            AppUtil.handleException(ex);
        }

        return  bitmap;
    }

    public static Bitmap nativePixelateImage(Bitmap bitmap, int cropWidth) {
        Bitmap pixelatedBitmap = null;

        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            NativeFunc.doMosaicImage(pixels, width, height, cropWidth);
            pixelatedBitmap = Bitmap.createBitmap(pixels, 0, width, width, height, bitmap.getConfig());
        }
        catch(Exception ex) {
            AppUtil.handleException(ex);
        }

        // Unlike nativeBlurImage, a failure here returns null rather than the input.
        return pixelatedBitmap;
    }

    public static boolean nativeCurveFilter(String data, int channels) {
        boolean result = false;
        int numChannels = 3;

        try {
            float[] array = null;

            byte[] dataBytes = ResMgr.getDataPath(data);
            String dataStr = new String(dataBytes);
            JSONObject rootObj = new JSONObject(dataStr);
            String name = rootObj.optString("name");
            String value = rootObj.optString("value");
            String red = rootObj.optString("red");
            String green = rootObj.optString("green");
            String blue = rootObj.optString("blue");

            // Each curve list is space-separated tokens taken in groups of four, of which only the
            // first two are read. A missing key gives an empty string, which splits to one token
            // and adds no points.
            String[] values = value.split(" ");
            String[] reds = red.split(" ");
            String[] greens = green.split(" ");
            String[] blues = blue.split(" ");

            // A positive value point adds the value channel, a negative one keeps three channels
            for(int i=0;i<values.length-1;i+=4) {
                float y = Float.parseFloat(values[i]);
                // Only the first token of each group is tested. Zeros change nothing, and the
                // first negative one fixes the count at 3 even after a positive one.
                if(y>0) {
                    numChannels = 4;
                }
                else if(y<0) {
                    numChannels = 3;
                    break;
                }
            }

            // The size comes from the red list: 12 red tokens give (6+1)*4 = 28 floats, room for
            // three points in each of four channels. A channel with more points than that overruns
            // the array, which is caught and returns false.
            array = new float[(reds.length/2+1)*numChannels];

            int index = 0;

            // This is value channel only
            if(numChannels == 4) {
                for (int i = 0; i < values.length - 1; i += 4) {
                    float x = Float.parseFloat(values[i]);
                    float y = Float.parseFloat(values[i + 1]);

                    array[index++] = x;
                    array[index++] = y;
                }
            }

            // This is red channel
            for(int i=0;i<reds.length-1;i+=4) {
                float x = Float.parseFloat(reds[i]);
                float y = Float.parseFloat(reds[i + 1]);

                array[index++] = x;
                array[index++] = y;
            }

            // This is green channel
            for(int i=0;i<greens.length-1;i+=4) {
                float x = Float.parseFloat(greens[i]);
                float y = Float.parseFloat(greens[i + 1]);

                array[index++] = x;
                array[index++] = y;
            }

            // This is blue channel
            for(int i=0;i<blues.length-1;i+=4) {
                float x = Float.parseFloat(blues[i]);
                float y = Float.parseFloat(blues[i + 1]);

                array[index++] = x;
                array[index++] = y;
            }

            // When every channel has the same points, count is the floats written per channel;
            // three points each gives 24/4 = 6.
            int groups = index/numChannels;

            // Apply the curve points in C++
            NativeFunc.procCurveFilter(array, groups, numChannels, channels);
            // true only means no exception was thrown; the native return value is ignored.
            result = true;
        }
        catch(Exception ex) {
            AppUtil.handleException(ex);
        }

        return result;
    }

}
