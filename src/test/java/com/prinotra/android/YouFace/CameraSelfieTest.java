/*
 * Robolectric tests of the CameraSelfie screen. The first test taps the shutter twice and expects
 * one MakeupStudio start, then follows that intent through the crop screen back into the editor;
 * it also expects a cancelled gallery pick to bring back a working preview and a picked photo to
 * go straight to the editor. The second test makes the shadowed camera refuse its preview display
 * and expects a toast.
 */
package com.prinotra.android.YouFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * SelfieCamera, built on JpegCamera, shadows Camera for both tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraSelfieTest.SelfieCamera.class)
public class CameraSelfieTest {

    /** Host camera: the 40x30 shot; its preview display can be made to fail. */
    @Implements(Camera.class)
    public static class SelfieCamera extends BeautyCameraTest.JpegCamera {
        /**
         * Shared by all SelfieCamera instances, so a test that sets it must clear it again.
         */
        static boolean noDisplay;

        @Implementation
        protected void setPreviewDisplay(SurfaceHolder holder) {
            // Throwing before super means no display is attached.
            if (noDisplay) throw new RuntimeException("no display");
            super.setPreviewDisplay(holder);
        }
    }

    // A finger tap on the view, as the screen delivers it.
    private static void tap(View v) {
        // Down and up share one timestamp, so the pair reads as a tap, not a long press.
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 1, 1, 0));
        // Runs the click the touch posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The host's surface of the preview: gone, then back at the given size.
    private static void surfaceCycle(SurfaceView preview, boolean destroyFirst) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Calls each registered callback as the system would: destroyed first if asked, then
        // created.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            if (destroyFirst) cb.surfaceDestroyed(holder);
            cb.surfaceCreated(holder);
        }
        // Reports format 0 and a 480x640 surface.
        holder.emitSurfaceChanged(0, 480, 640);
    }

    // The shutter saves the 40x30 shot turned upright (30x40) and opens the editor on it through the crop screen;
    // the gallery button picks a photo and opens the editor on that one.
    @Test
    public void shotOrPickedPhotoOpensEditor() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        Robolectric.buildActivity(AppMain.class).setup(); // the app's start sets up its storage and settings
        CameraSelfie selfie = Robolectric.buildActivity(CameraSelfie.class).setup().get();

        // A quick second tap takes no second shot.
        tap(selfie.findViewById(R.id.btn_select));
        // The second tap comes before the first shot has been handled.
        tap(selfie.findViewById(R.id.btn_select));
        Intent next = null;
        // Polls up to about 3 s of real time for the first started activity.
        for (int i = 0; i < 300 && next == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(selfie).getNextStartedActivity();
        }
        assertEquals(MakeupStudio.class.getName(), next.getComponent().getClassName());
        assertEquals("PH_MAKEUP", next.getStringExtra("CoMode"));
        // The selfie screen finishes once it hands off to the editor.
        assertTrue(selfie.isFinishing());
        // Half a second more, then no further MakeupStudio start may be queued, which proves the
        // second tap took no shot.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (Intent other; (other = shadowOf(selfie).getNextStartedActivity()) != null; )
            assertTrue(other.getComponent() == null || !other.getComponent().getClassName().equals(MakeupStudio.class.getName()));
        // The editor is built from the very intent the selfie screen sent, and it starts the crop
        // screen at once.
        MakeupStudio studio = Robolectric.buildActivity(MakeupStudio.class, next).setup().get();
        Intent crop = shadowOf(studio).getNextStartedActivity();
        assertEquals(CropMaker.class.getName(), crop.getComponent().getClassName());
        CropMaker maker = Robolectric.buildActivity(CropMaker.class, crop).setup().get();
        // CropMaker.photo is static; the wait ends when it holds the upright 30x40 shot.
        for (int i = 0; i < 300 && (CropMaker.photo == null || CropMaker.photo.getHeight() != 40); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(30, CropMaker.photo.getWidth());
        // The crop box is kept so the editor's photo height can be checked against it after OK.
        Rect box = ((CropView) ((ViewGroup) maker.findViewById(R.id.lay_crop_view)).getChildAt(0)).getCropRect();
        maker.findViewById(R.id.btn_ok).performClick();
        // Hands the crop screen's result code and intent to the editor as the answer to its crop
        // request.
        shadowOf(studio).receiveResult(crop, shadowOf(maker).getResultCode(), shadowOf(maker).getResultIntent());
        // Lets the editor's background work finish and post its result.
        AppWait.drain();
        MakeupView view = (MakeupView) ((ViewGroup) studio.findViewById(ViewIds.canvasContainer)).getChildAt(0);
        assertEquals(box.height(), view.getPhotoHeight());

        // A 20x20 photo under DCIM/Camera/ that the picker will return.
        Uri photo = MediaStoreHost.install().addPhoto("DCIM/Camera/", "pick.jpg", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        selfie = Robolectric.buildActivity(CameraSelfie.class).setup().get();
        CameraPreview preview = (CameraPreview) ((ViewGroup) selfie.findViewById(R.id.camera_container)).getChildAt(0);
        // A cancelled pick comes back to the preview, whose surface returns with a camera.
        selfie.findViewById(R.id.btn_cancel).performClick();
        // btn_cancel hides the preview and starts the picker for a result.
        assertEquals(View.GONE, preview.getVisibility());
        ShadowActivity.IntentForResult picker = shadowOf(selfie).getNextStartedActivityForResult();
        shadowOf(selfie).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick shows the preview again and keeps the screen open.
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertTrue(!selfie.isFinishing());
        // After the surface goes and comes back at 480x640, the preview must have a size and a
        // camera that is previewing.
        surfaceCycle(preview, true);
        assertNotNull(preview.getPreviewSize());
        assertTrue(shadowOf(preview.camera).isPreviewing());

        selfie.findViewById(R.id.btn_cancel).performClick();
        assertEquals(View.GONE, preview.getVisibility());
        picker = shadowOf(selfie).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        shadowOf(selfie).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        next = shadowOf(selfie).getNextStartedActivity();
        assertEquals(MakeupStudio.class.getName(), next.getComponent().getClassName());
        assertEquals("PH_MAKEUP", next.getStringExtra("CoMode"));
        // The picked URI is passed on unchanged as the editor's data, in the same PH_MAKEUP mode
        // as a shot.
        assertEquals(photo, next.getData());
        assertTrue(selfie.isFinishing());
    }

    // A preview display the host refuses: the screen says the preview can't start.
    @Test
    public void refusedPreviewDisplayReportsNoPreview() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        CameraSelfie selfie = Robolectric.buildActivity(CameraSelfie.class).setup().get();
        // Set only after setup, so the screen is built normally and the failure hits the surface
        // callbacks.
        SelfieCamera.noDisplay = true;
        try {
            // Created without a prior destroy, as for a fresh surface.
            surfaceCycle((SurfaceView) ((ViewGroup) selfie.findViewById(R.id.camera_container)).getChildAt(0), false);
        } finally {
            SelfieCamera.noDisplay = false;
        }
        // The refused display ends in this toast.
        assertEquals("Can't start preview", ShadowToast.getTextOfLatestToast());
    }
}
