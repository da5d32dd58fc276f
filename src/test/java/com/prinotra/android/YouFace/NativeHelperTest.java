/*
 * Tests the native image routines and two AppUtil helpers under Robolectric. The static block
 * loads the "YouFace" library before any test runs; if loading fails, class initialisation fails
 * and every test here errors. photo builds an opaque bitmap with a varying pixel pattern and
 * pixels reads all pixels back as an array, so buffer contents can be compared exactly. The native
 * tests hand a photo over with nativeInitPhoto and then read buffers back or run landmark
 * detection on it, relying on the photo stored by that call.
 */
package com.prinotra.android.YouFace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.prinotra.android.libapi.AppUtil;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeHelperTest {

    static {
        // Must be on java.library.path of the test JVM.
        System.loadLibrary("YouFace");
    }

    private static Bitmap photo(int w, int h) {
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++)
            px[i] = 0xFF000000 | (i * 7919);
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int[] pixels(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    // The photo handed to the native side comes back unchanged as original and as committed copy
    @Test
    public void photoRoundTripsThroughNativeBuffers() {
        Bitmap src = photo(131, 97);
        NativeHelper.nativeInitPhoto(src);

        // Buffers 0 and 1 are the original and the committed copy.
        for (int id : new int[]{0, 1}) {
            Bitmap back = Bitmap.createBitmap(131, 97, Bitmap.Config.ARGB_8888);
            NativeHelper.nativeGetPhoto(back, id);
            // The message names the buffer that differs.
            assertArrayEquals("buffer " + id, pixels(src), pixels(back));
        }
    }

    @Test
    public void detectsOneFaceCentredInPhoto() {
        NativeHelper.nativeInitPhoto(photo(400, 300));
        // The float buffer holds (16 + 212) × 6 = 1368 values, filled by detection and read
        // through FaceUtil offsets.
        float[] buf = new float[(16 + 212) * 6];

        assertEquals(1, NativeFunc.detectImageLandmark(buf));
        Rect face = FaceUtil.getFaceRect(0, buf);
        // Centre (200, 150) is half of the 400 × 300 photo.
        assertEquals(200, face.centerX());
        assertEquals(150, face.centerY());
        // nose tip: the face centre the editor zooms to
        int nose = FaceUtil.getLandmarkOffset(0) + 2 * 86;
        // Within half a pixel of the photo's horizontal centre.
        assertEquals(200f, buf[nose], 0.5f);
        assertTrue(face.contains((int) buf[nose], (int) buf[nose + 1]));
    }

    @Test
    public void findsNoFaceInPhotoUnder100px() {
        NativeHelper.nativeInitPhoto(photo(99, 300));
        // 99 px wide is below the size at which any face is reported.
        assertEquals(0, NativeFunc.detectImageLandmark(new float[(16 + 212) * 6]));
    }

    // The app's integer codes decode back to the value for any sign; a stream arriving in parts reads whole
    @Test
    public void appUtilCodesRoundTripAndStreamsReadWhole() {
        // Includes −1 and the extremes, where sign handling would show in a round trip.
        for (int v : new int[]{-1, -123456, Integer.MIN_VALUE, 0x7fffffff, 42})
            assertEquals(v, AppUtil.decodeInt(AppUtil.encodeInt(v)));
        for (long v : new long[]{-1L, -9876543210L, Long.MIN_VALUE, 0x7fffffffffffffffL, 42L})
            assertEquals(v, AppUtil.decodeLong(AppUtil.encodeLong(v)));

        // The two parts "a\n" and "b\n" are read as one stream and come back as "ab", without the
        // newlines.
        assertEquals("ab", AppUtil.streamToString(new SequenceInputStream(
                new ByteArrayInputStream("a\n".getBytes()), new ByteArrayInputStream("b\n".getBytes()))));
    }
}
