package com.prinotra.android.YouFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.MediaStore;

import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.MediaHelper;
import com.prinotra.android.libapi.PrefSave;
import com.prinotra.android.libapi.ResMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeautyCameraTest.JpegCamera.class)
public class BeautyCameraTest {

    /** Host part: a camera whose shot is a 40x30 JPEG (Robolectric's gives no bytes). */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    // A shot with the front camera (sensor turned 270 degrees) lands in the gallery upright: 30x40.
    @Test
    public void captureSavesTurnedPhotoToGallery() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PrefSave.init(host);
        AppUtil.init(host, host.getPackageName());
        MediaHelper.init(host, "YouFace", host.getCacheDir().getPath());
        ResMgr.loadHeader(host, HeaderRes.header);
        MediaStoreHost.install();

        BeautyCamera camera = Robolectric.buildActivity(BeautyCamera.class).setup().get();
        camera.findViewById(ViewIds.btn_capture).performClick();
        Cursor rows = null;
        for (int i = 0; i < 300 && (rows == null || rows.getCount() == 0); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            rows = host.getContentResolver().query(MediaHelper.imagesUri, new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME}, null, null, null);
        }
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertTrue(rows.getString(1).matches("YFCam_\\d{12}\\.jpg"));
        try (InputStream in = host.getContentResolver().openInputStream(android.content.ContentUris.withAppendedId(MediaHelper.imagesUri, rows.getLong(0)))) {
            Bitmap saved = BitmapFactory.decodeStream(in);
            assertEquals(30, saved.getWidth());
            assertEquals(40, saved.getHeight());
        }
    }
}
