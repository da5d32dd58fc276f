package com.prinotra.android.YouFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeautyCameraTest.JpegCamera.class)
public class CameraSelfieTest {

    // The shutter saves the 40x30 shot turned upright (30x40) and opens the editor on the saved file;
    // the gallery button picks a photo and opens the editor on that one.
    @Test
    public void shotOrPickedPhotoOpensEditor() throws Exception {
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

        Uri photo = MediaStoreHost.install().addPhoto("DCIM/Camera/", "pick.jpg", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        selfie = Robolectric.buildActivity(CameraSelfie.class).setup().get();
        selfie.findViewById(R.id.btn_cancel).performClick();
        assertEquals(View.GONE, ((ViewGroup) selfie.findViewById(R.id.camera_container)).getChildAt(0).getVisibility());
        ShadowActivity.IntentForResult picker = shadowOf(selfie).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        shadowOf(selfie).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        next = shadowOf(selfie).getNextStartedActivity();
        assertEquals(MakeupStudio.class.getName(), next.getComponent().getClassName());
        assertEquals("PH_MAKEUP", next.getStringExtra("CoMode"));
        assertEquals(photo, next.getData());
        assertTrue(selfie.isFinishing());
    }
}
