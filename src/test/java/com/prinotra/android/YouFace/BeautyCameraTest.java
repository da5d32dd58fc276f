/*
 * Robolectric test that drives the BeautyCamera screen through its controls and a timed shot. It
 * registers a front and a back camera, shadows Camera so a shot yields a real 40x30 JPEG,
 * initialises the app's static helpers against a plain host activity and installs MediaStoreHost.
 * Each control is clicked or its slider listener called, then the test checks the info text, the
 * value saved in PrefSave and, through reflection, the renderer's state. Last, it polls the image
 * collection until the timed shot appears as one row whose decoded image is upright.
 */
package com.prinotra.android.YouFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;

/**
 * Both shadows apply to this whole test class: JpegCamera for the shot, HostParameters taken from
 * CameraTakerTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BeautyCameraTest.JpegCamera.class, CameraTakerTest.HostParameters.class})
public class BeautyCameraTest {

    /** Host part: a camera whose shot is a 40x30 JPEG (Robolectric's gives no bytes). */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Calls only the jpeg callback, synchronously; shutter and raw are never invoked.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Width 40 against height 30 lets the test see a 90-degree turn in the saved file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            // The Camera argument is null, so the receiving code gets only the bytes.
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    // Lets the worker threads finish and the main thread run what is due within the next second.
    private static void settle() throws InterruptedException {
        // After the task queue is drained, ten 100 ms steps of looper time make the one-second
        // window, and the 20 ms sleeps give other threads room to post.
        AppWait.drain();
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static Object rendered(BeautyCamera camera, String field) {
        // Reads a private field of the private renderer field, so renaming either breaks the test.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "renderer"), field);
    }

    // The controls of the front camera screen, each with its effect, then a timed shot with the front
    // camera (sensor turned 270 degrees) lands in the gallery upright: 30x40.
    @Test
    public void controlsThenTimedCaptureSavesTurnedPhotoToGallery() throws Exception {
        // Id 0 is front with sensor orientation 270, id 1 back with 90.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            info.orientation = id == 0 ? 270 : 90;
            ShadowCamera.addCameraInfo(id, info);
        }
        // The static helpers are set up on this activity before the screen under test is built.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PrefSave.init(host);
        AppUtil.init(host, host.getPackageName());
        MediaHelper.init(host, "YouFace", host.getCacheDir().getPath());
        ResMgr.loadHeader(host, HeaderRes.header);
        MediaStoreHost.install();

        BeautyCamera camera = Robolectric.buildActivity(BeautyCamera.class).setup().get();
        settle();
        Camera1Helper helper = ReflectionHelpers.getField(camera, "cameraHelper");
        // The screen starts on camera 0, the front one, with a preview 480 high.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(480, helper.getCamera().getParameters().getPreviewSize().height);
        TextView info = camera.findViewById(ViewIds.txt_info);
        SeekBar slider = camera.findViewById(ViewIds.seekbar_value);
        // Taking the listener the screen set lets the test move the slider as a user's drag would,
        // with fromUser true.
        OnSeekBarChangeListener sliding = shadowOf(slider).getOnSeekBarChangeListener();

        // Beauty level 3, whitened 40 by the slider.
        camera.findViewById(ViewIds.btn_beauty).performClick();
        assertEquals(View.VISIBLE, camera.findViewById(ViewIds.beauty_panel).getVisibility());
        camera.findViewById(ViewIds.beauty_level_3).performClick();
        assertEquals("Beauty 3", info.getText().toString());
        // Each choice is expected in PrefSave under the screen's key.
        assertEquals(3, PrefSave.getInt("Camera_Beauty_Level", 0));
        sliding.onProgressChanged(slider, 40, true);
        // Progress change, then touch release, as at the end of a drag.
        sliding.onStopTrackingTouch(slider);
        assertEquals(40, PrefSave.getInt("Camera_Whiten_Value", 0));
        // Beauty alone leaves a single BeautyFilter on the renderer.
        assertTrue(rendered(camera, "filter") instanceof filters.BeautyFilter);

        // The filter bar's first filter, after none, joins the beauty filter on the renderer at 50, then 70.
        camera.findViewById(ViewIds.btn_filter).performClick();
        // Opening the filter bar hides the beauty panel.
        assertEquals(View.GONE, camera.findViewById(ViewIds.beauty_panel).getVisibility());
        ((ViewGroup) camera.findViewById(ViewIds.filter_bar)).getChildAt(1).performClick();
        // Child 0 of the bar is no filter, so child 1 is the first filter and index 1 is saved.
        assertEquals("Candy", info.getText().toString());
        assertEquals(1, PrefSave.getInt("Camera_Beauty_Filter", 0));
        // The slider now shows filter intensity, starting at 50.
        assertEquals(50, slider.getProgress());
        // Beauty plus a filter are combined into a FilterGroup.
        assertTrue(rendered(camera, "filter") instanceof filters.FilterGroup);
        sliding.onProgressChanged(slider, 70, true);
        // The new intensity reaches filterLookup on the progress change alone, with no touch
        // release.
        assertEquals(70, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "filterLookup"), "intensity"));

        // Ratio 3:4 -> 9:16 reopens the camera with a 16:9 preview and shapes the frame; switch reopens it
        // at the back, then at the front.
        camera.findViewById(ViewIds.btn_ratio).performClick();
        assertEquals("9:16", info.getText().toString());
        // 9:16 is saved as ratio index 2.
        assertEquals(2, PrefSave.getInt("Camera_Image_Ratio", 0));
        // The reopened camera's preview is 720 high, against 480 before.
        assertEquals(720, helper.getCamera().getParameters().getPreviewSize().height);
        View frame = camera.findViewById(ViewIds.aspect_layout);
        // Runs the layout pass so the frame's size is current.
        shadowOf(Looper.getMainLooper()).idle();
        // 9/16 is 0.5625; the frame must match within 0.01.
        assertEquals(9 / 16f, frame.getWidth() / (float) frame.getHeight(), 0.01f);
        camera.findViewById(ViewIds.btn_switch_camera).performClick();
        // Each switch reopens the other camera: back (1), then front (0).
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        camera.findViewById(ViewIds.btn_switch_camera).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // Holding Original turns the filters off until released.
        View original = camera.findViewById(ViewIds.btn_original);
        // A raw press, not a click, since Original acts only while held.
        original.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals("Original", info.getText().toString());
        // filterEnabled is false only while the button is down.
        assertFalse((Boolean) rendered(camera, "filterEnabled"));
        original.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue((Boolean) rendered(camera, "filterEnabled"));

        // Timer 3 s: the shutter counts down 3, 2, 1 before the shot.
        camera.findViewById(ViewIds.btn_timer).performClick();
        assertEquals("Timer: 3s", info.getText().toString());
        assertEquals(3, PrefSave.getInt("Camera_Timer_Value", 0));
        // With the timer set, capture first shows the countdown, starting at 3.
        camera.findViewById(ViewIds.btn_capture).performClick();
        assertEquals(View.VISIBLE, camera.findViewById(ViewIds.timer_view).getVisibility());
        assertEquals("3", ((TextView) camera.findViewById(ViewIds.txtTimer)).getText().toString());
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME};
        // No row yet: the shot waits for the countdown.
        assertEquals(0, host.getContentResolver().query(MediaHelper.imagesUri, columns, null, null, null).getCount());
        Cursor rows = null;
        Bitmap saved = null;
        // The row is there before the save thread has written the photo's bytes.
        for (int i = 0; i < 300 && saved == null; i++) {
            Thread.sleep(10);
            // Each round advances 100 ms of main-thread time, so the 300 rounds cover far more
            // than the 3 s countdown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            rows = host.getContentResolver().query(MediaHelper.imagesUri, columns, null, null, null);
            // While the row exists but its bytes are not written, opening throws or decoding
            // returns null, and polling goes on.
            if (rows.moveToFirst()) try (InputStream in = host.getContentResolver().openInputStream(android.content.ContentUris.withAppendedId(MediaHelper.imagesUri, rows.getLong(0)))) {
                saved = BitmapFactory.decodeStream(in);
            } catch (Exception notYetWritten) { }
        }
        // The countdown view is hidden again after the shot.
        assertEquals(View.GONE, camera.findViewById(ViewIds.timer_view).getVisibility());
        assertEquals(1, rows.getCount());
        // Name is YFCam_, twelve digits, then .jpg.
        assertTrue(rows.getString(1).matches("YFCam_\\d{12}\\.jpg"));
        // 40x30 from the front sensor at 270 degrees is saved 30 wide and 40 high.
        assertEquals(30, saved.getWidth());
        assertEquals(40, saved.getHeight());
    }
}
