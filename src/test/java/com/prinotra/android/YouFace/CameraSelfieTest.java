package com.prinotra.android.YouFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeautyCameraTest.JpegCamera.class)
public class CameraSelfieTest {

    // The shutter saves the 40x30 shot turned upright (30x40) and opens the editor on it through the crop screen;
    // the gallery button picks a photo and opens the editor on that one.
    @Test
    public void shotOrPickedPhotoOpensEditor() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        Robolectric.buildActivity(AppMain.class).setup(); // the app's start sets up its storage and settings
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
        assertTrue(selfie.isFinishing());
        MakeupStudio studio = Robolectric.buildActivity(MakeupStudio.class, next).setup().get();
        Intent crop = shadowOf(studio).getNextStartedActivity();
        assertEquals(CropMaker.class.getName(), crop.getComponent().getClassName());
        CropMaker maker = Robolectric.buildActivity(CropMaker.class, crop).setup().get();
        for (int i = 0; i < 300 && (CropMaker.photo == null || CropMaker.photo.getHeight() != 40); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(30, CropMaker.photo.getWidth());
        Rect box = ((CropView) ((ViewGroup) maker.findViewById(R.id.lay_crop_view)).getChildAt(0)).getCropRect();
        maker.findViewById(R.id.btn_ok).performClick();
        shadowOf(studio).receiveResult(crop, shadowOf(maker).getResultCode(), shadowOf(maker).getResultIntent());
        AppWait.drain();
        MakeupView view = (MakeupView) ((ViewGroup) studio.findViewById(ViewIds.canvasContainer)).getChildAt(0);
        assertEquals(box.height(), view.getPhotoHeight());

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
