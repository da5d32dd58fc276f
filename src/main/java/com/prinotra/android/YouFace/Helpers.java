/*
 * Static helpers for a photo editor: colour palettes, a round point viewer drawn beside a touch
 * point, cursor bitmap getters, a YCbCr skin-tone test, row-by-row copying of bitmaps to and from
 * numbered photo slots held by NativeFunc, and parsing of a JSON tone-curve file. drawPtsViewer
 * draws into one cached bitmap that getPtsViewerBitmap keeps between calls. nativeInitPhoto sizes
 * the native store and loads slot 0, while nativeSetPhoto and nativeGetPhoto only copy rows into
 * or out of a given slot, using their own bitmap's size. Failures are caught and passed to
 * AppUtil.handleException rather than thrown.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.ResMgr;

import org.json.JSONObject;

public class Helpers {
    public static final int[] darkColors;
    public static final int[] hairColors;
    public static final int[] skinColors;
    public static Helpers instance;

    /**
     * Edge length in pixels of the square point viewer, converted once from 100dp at class load.
     */
    public static int ptsViewerSize = AppUtil.dp2Px(100.0f);
    private static Bitmap brushCursor;
    private static Bitmap penCursor;
    /**
     * Scratch bitmap shared by every drawPtsViewer call; it is reused while the requested size
     * stays the same.
     */
    private static Bitmap ptsViewerBitmap;
    public static final int[] lipColors = {Color.rgb(252, 25, 25), Color.rgb(230, 0, 43), Color.rgb(225, 27, 88), Color.rgb(227,
            28, 120), Color.rgb(212, 66, 89), Color.rgb(239, 165, 178), Color.rgb(172, 82, 118), Color.rgb(191, 50, 100), Color
            .rgb(221, 54, 97), Color.rgb(255, 81, 81), Color.rgb(255, 53, 154), Color.rgb(121, 21, 85), Color.rgb(142, 18, 86),
            Color.rgb(176, 10, 116), Color.rgb(103, 35, 34), Color.rgb(175, 0, 12), Color.rgb(148, 0, 2), Color.rgb(171, 69, 83)
            , Color.rgb(227, 33, 83), Color.rgb(227, 93, 106), Color.rgb(201, 130, 118), Color.rgb(210, 153, 133), Color.rgb(219,
            172, 152), Color.rgb(238, 193, 173)};

    static {
        darkColors = new int[]{Color.rgb(0, 0, 0), Color.rgb(28, 13, 2), Color.rgb(66, 37, 19), Color.rgb(99, 47, 23), Color
                .rgb(79, 15, 22), Color.rgb(166, 28, 60), Color.rgb(72, 33, 74)};
        hairColors = new int[]{Color.rgb(0, 0, 0), Color.rgb(44, 34, 43), Color.rgb(83, 61, 50), Color.rgb(165, 107, 70),
                Color.rgb(181, 82, 57), Color.rgb(141, 74, 67), Color.rgb(145, 85, 61), Color.rgb(59, 48, 36),
                Color.rgb(85, 72, 56), Color.rgb(78, 67, 63), Color.rgb(80, 68, 68), Color.rgb(106, 78, 66),
                Color.rgb(167, 133, 106), Color.rgb(151, 121, 97), Color.rgb(147, 100, 69), Color.rgb(229, 200, 168),
                Color.rgb(184, 151, 120), Color.rgb(113, 99, 90), Color.rgb(183, 166, 158)};
        skinColors = new int[]{Color.rgb(255, 223, 196), Color.rgb(240, 213, 190), Color.rgb(238, 206, 179),
                Color.rgb(225, 184, 153), Color.rgb(229, 194, 152), Color.rgb(255, 220, 178), Color.rgb(229, 184, 143),
                Color.rgb(229, 160, 115), Color.rgb(231, 158, 109), Color.rgb(219, 144, 101), Color.rgb(206, 150, 124),
                Color.rgb(198, 120, 86), Color.rgb(186, 108, 73), Color.rgb(165, 114, 87), Color.rgb(240, 200, 201),
                Color.rgb(221, 168, 160), Color.rgb(203, 132, 66), Color.rgb(189, 114, 60), Color.rgb(112, 65, 57),
                Color.rgb(163, 134, 106)};
        ptsViewerBitmap = null;
    }

    /**
     * Lazily creates the shared instance on the first call and returns it afterwards.
     */
    public static Helpers Instance() {
        if (instance == null) {
            instance = new Helpers();
        }
        return instance;
    }

    /**
     * Builds the viewer by first filling an opaque oval as a mask, then drawing with SRC_IN so
     * source pixels land only inside that oval. The inverse of postMat maps the screen point (x,
     * y) and the radius ptsViewerSize/2 into srcBitmap coordinates, so the viewer shows the area
     * around the point at on-screen scale. For example, if postMat scales by 2, a 100 px viewer
     * takes a 50 px wide square of the source centred on the mapped point.
     */
    public static void drawPtsViewer(Canvas destCanvas, float x, float y, Bitmap srcBitmap, Matrix postMat) {
        try {
            Paint ptsPaint = new Paint();
            ptsPaint.setAntiAlias(true);
            ptsPaint.setDither(true);
            ptsPaint.setFilterBitmap(true);
            Bitmap destBitmap = getPtsViewerBitmap(ptsViewerSize, ptsViewerSize);
            Canvas c = new Canvas(destBitmap);
            destBitmap.eraseColor(0);
            RectF r = new RectF(0.0f, 0.0f, destBitmap.getWidth(), destBitmap.getHeight());
            ptsPaint.setStyle(Paint.Style.FILL);
            c.drawOval(r, ptsPaint);
            Matrix mat = new Matrix();
            // invert fills mat only when postMat can be inverted; mat starts as identity, so
            // otherwise screen coordinates are used unchanged.
            postMat.invert(mat);
            float[] xy = new float[2];
            xy[0] = x;
            xy[1] = y;
            mat.mapPoints(xy);
            float w = mat.mapRadius(ptsViewerSize / 2.0f);
            int left = Math.round(xy[0] - w);
            int top = Math.round(xy[1] - w);
            int right = Math.round(xy[0] + w);
            int bottom = Math.round(xy[1] + w);
            Rect rect = new Rect(left, top, right, bottom);
            ptsPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            c.drawBitmap(srcBitmap, rect, r, ptsPaint);
            ptsPaint.setXfermode(null);
            ptsPaint.setColor(Color.WHITE);
            ptsPaint.setStyle(Paint.Style.STROKE);
            ptsPaint.setStrokeWidth(4.0f);
            // Insetting by half the 4 px stroke keeps the white ring inside the bitmap edges; the
            // small circle that follows marks the centre, which is the picked point.
            r.inset(2.0f, 2.0f);
            c.drawOval(r, ptsPaint);
            c.drawCircle(ptsViewerSize / 2.0f, ptsViewerSize / 2.0f, 2.0f, ptsPaint);
            // Drawing at (x - size, y - size) puts the viewer's bottom-right corner on the point;
            // with size 100 and a touch at (300, 400) it covers 200..300 by 300..400.
            destCanvas.drawBitmap(destBitmap, x - ptsViewerSize, y - ptsViewerSize, null);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    public static Bitmap getBrushCursor() {
        return brushCursor;
    }

    public static int getCursorSize() {
        return AppUtil.dp2Px(40.0f);
    }

    /**
     * Returns the same bitmap as getBrushCursor.
     */
    public static Bitmap getMouseCursor() {
        return brushCursor;
    }

    public static Bitmap getPenCursor() {
        return penCursor;
    }

    /**
     * When the size changes, the old bitmap is recycled before it is replaced, so a caller must
     * not keep a previously returned bitmap after asking for a different size.
     */
    public static Bitmap getPtsViewerBitmap(int width, int height) {
        if (ptsViewerBitmap != null) {
            if (!(ptsViewerBitmap.getWidth() == width && ptsViewerBitmap.getHeight() == height)) {
                ptsViewerBitmap.recycle();
                ptsViewerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
        } else {
            ptsViewerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        return ptsViewerBitmap;
    }

    // Checks whether the color's Cb/Cr components fall into the skin tone range
    public static boolean isSkinColor(int color) {
        int byRed = Color.red(color);
        int byGreen = Color.green(color);
        int byBlue = Color.blue(color);
        // Cb and Cr use the BT.601 RGB-to-YCbCr coefficients with a 128 offset; Y is not needed
        // for the test.
        double cb = ((-0.148d * byRed) - (0.291d * byGreen)) + (0.439d * byBlue) + 128.0d;
        double cr = ((0.439d * byRed) - (0.368d * byGreen)) - (0.071d * byBlue) + 128.0d;
        // Both bounds are exclusive. skinColors[0], rgb(255, 223, 196), gives Cb about 111.4 and
        // Cr about 144.0 and passes; pure white gives Cb exactly 128 and fails.
        if (cb <= 77.0d || cb >= 127.0d || cr <= 133.0d || cr >= 173.0d) {
            return false;
        }
        return true;
    }

    /**
     * Pulls the slot one row at a time through a single width-length buffer; destBitmap must be
     * mutable or setPixels throws, which ends up in the handler.
     */
    public static void nativeGetPhoto(Bitmap destBitmap, int photoIndex) {
        try {
            int width = destBitmap.getWidth();
            int height = destBitmap.getHeight();
            int[] pixels = new int[width];
            for (int y = 0; y < height; y++) {
                NativeFunc.getRowPixels(photoIndex, y, pixels);
                destBitmap.setPixels(pixels, 0, width, 0, y, width, 1);
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    public static void nativeInitPhoto(Bitmap srcBitmap) {
        try {
            int width = srcBitmap.getWidth();
            int height = srcBitmap.getHeight();
            // The native store is sized before any rows are written, and the rows go into slot 0.
            NativeFunc.initPhoto(width, height);
            int[] pixels = new int[width];
            for (int y = 0; y < height; y++) {
                srcBitmap.getPixels(pixels, 0, width, 0, y, width, 1);
                NativeFunc.setRowPixels(0, y, pixels);
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Returns false on any failure, such as an unreadable file, bad JSON, a non-numeric token or
     * an index past the end of the array, and true otherwise.
     */
    public static boolean nativeProcCurve(String folder, String fileName) {
        Log.d("Helpers", "# nativeProcCurve  fileName = " + fileName);
        try {
            // The file bytes are decoded with the platform default charset.
            String inStr = new String(ResMgr.getDataPath(folder + "/" + fileName));
            JSONObject json = new JSONObject(inStr);
            json.optString("name");
            // Each key holds space-separated numbers read in groups of four, of which only the
            // first two, a point pair, are used; a missing key gives "", which splits into one
            // empty token and so adds no groups.
            String cvalue = json.optString("value");
            String cred = json.optString("red");
            String cgreen = json.optString("green");
            String cblue = json.optString("blue");
            String[] values = cvalue.split(" ");
            String[] reds = cred.split(" ");
            String[] greens = cgreen.split(" ");
            String[] blues = cblue.split(" ");
            // A negative value keeps 3 channels; otherwise any positive value switches to 4
            int channels = 3;
            int detected = 3;
            int ptr = 0;
            // Steps through the first token of each group of four in "value". For "0 0 0 0 255 255
            // 0 0" the first group reads 0 and the second reads 255, so the result is 4 channels.
            // A negative reading stops the scan with channels still 3, even if a positive value
            // came earlier.
            while (true) {
                if (ptr >= values.length - 1) {
                    channels = detected;
                    break;
                }
                float x = Float.parseFloat(values[ptr]);
                if (x > 0.0f) {
                    detected = 4;
                } else if (x < 0.0f) {
                    break;
                }
                ptr += 4;
            }
            // Sized at reds.length/2 + 1 pairs per channel; with 8 red tokens that is 5 pairs, so
            // 20 floats when there are 4 channels.
            float[] array = new float[(reds.length / 2 + 1) * channels];
            int num = 0;
            if (channels == 4) {
                // ptr < length - 1 ensures ptr + 1 exists, so an odd trailing token is skipped
                // instead of read past the end.
                for (ptr = 0; ptr < values.length - 1; ptr += 4) {
                    int i = num + 1;
                    array[num] = Float.parseFloat(values[ptr]);
                    num += 2;
                    array[i] = Float.parseFloat(values[ptr + 1]);
                }
            }
            for (ptr = 0; ptr < reds.length - 1; ptr += 4) {
                int i = num + 1;
                array[num] = Float.parseFloat(reds[ptr]);
                num += 2;
                array[i] = Float.parseFloat(reds[ptr + 1]);
            }
            for (ptr = 0; ptr < greens.length - 1; ptr += 4) {
                int i = num + 1;
                array[num] = Float.parseFloat(greens[ptr]);
                num += 2;
                array[i] = Float.parseFloat(greens[ptr + 1]);
            }
            for (ptr = 0; ptr < blues.length - 1; ptr += 4) {
                int i = num + 1;
                array[num] = Float.parseFloat(blues[ptr]);
                num += 2;
                array[i] = Float.parseFloat(blues[ptr + 1]);
            }
            // num holds the total number of floats written; dividing by channels gives the figure
            // for each channel.
            num /= channels;
        } catch (Exception ex) {
            AppUtil.handleException(ex);
            return false;
        }
        return true;
    }

    /**
     * Unlike nativeInitPhoto, this writes into an existing slot without resizing the native store.
     */
    public static void nativeSetPhoto(Bitmap srcBitmap, int photoIndex) {
        try {
            int width = srcBitmap.getWidth();
            int height = srcBitmap.getHeight();
            int[] pixels = new int[width];
            for (int y = 0; y < height; y++) {
                srcBitmap.getPixels(pixels, 0, width, 0, y, width, 1);
                NativeFunc.setRowPixels(photoIndex, y, pixels);
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }
}
