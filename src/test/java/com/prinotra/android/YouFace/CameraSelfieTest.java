package com.prinotra.android.YouFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeautyCameraTest.JpegCamera.class)
public class CameraSelfieTest {

    // The shutter saves the 40x30 shot turned upright (30x40) and opens the editor on the saved file.
    @Test
    public void shotOpensEditorOnSavedPhoto() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        CameraSelfie selfie = Robolectric.buildActivity(CameraSelfie.class).setup().get();

        selfie.findViewById(R.id.btn_select).performClick();
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(selfie).getNextStartedActivity();
        }
        assertEquals(MakeupStudio.class.getName(), next.getComponent().getClassName());
        assertEquals("PH_MAKEUP", next.getStringExtra("CoMode"));
        try (FileInputStream in = new FileInputStream(next.getStringExtra("PhotoFile"))) {
            Bitmap saved = BitmapFactory.decodeStream(in);
            assertEquals(30, saved.getWidth());
            assertEquals(40, saved.getHeight());
        }
        assertTrue(selfie.isFinishing());
    }
}
