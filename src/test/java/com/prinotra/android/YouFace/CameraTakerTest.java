/*
 * Robolectric tests that drive the camera screen from the home screen and check what it shows,
 * stores and saves. The shadow classes HostCamera and HostParameters stand in for the device
 * camera: they supply the preview sizes, zoom ratios and flash modes, and a solid JPEG on capture.
 * HostCamera.opened is static and shared with sendFrame and the assertions. Each test starts with
 * the @Before setup, then calls openCamera, and then acts through the helpers event, swipe, drag,
 * sendFrame and pickDeco. settle must follow any action whose effect is posted to a worker thread
 * or the main looper. Results are read from PrefSave keys, camera parameters, views and the
 * gallery rows that savedPhotos returns.
 */
package com.prinotra.android.YouFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prinotra.android.libapi.MediaHelper;
import com.prinotra.android.libapi.PrefSave;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraTakerTest.HostCamera.class, CameraTakerTest.HostParameters.class})
public class CameraTakerTest {

    /** Host camera: remembers the camera the app opened; its JPEG is a photo of the picture size. */
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera {
        /**
         * Only assigned in open, and never cleared between tests. After a camera switch it holds
         * the most recently opened camera, which is the one sendFrame feeds and the assertions
         * read.
         */
        static Camera opened;
        /**
         * The Camera this shadow wraps, so takePicture can read the parameters the app set on it.
         */
        @RealObject private Camera real;

        @Implementation
        protected static Camera open(int cameraId) {
            // Delegates to ShadowCamera for the real open and records the result, so the app still
            // gets a working camera.
            return opened = ShadowCamera.open(cameraId);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The size comes from the parameters the app chose, so a saved photo's size shows
            // which picture size the app asked for. For example, 600x800 gives a 600x800 JPEG.
            Camera.Size size = real.getParameters().getPictureSize();
            Bitmap photo = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            // A uniform colour; the tests check only the photo's size, not its pixels.
            photo.eraseColor(Color.rgb(40, 160, 90));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), real);
        }
    }

    /** Host camera parameters: 16:9, 4:3 and 1:1 previews, zoom up to 4x, flash off/auto. */
    @Implements(Camera.Parameters.class)
    public static class HostParameters extends ShadowCamera.ShadowParameters {
        @Implementation
        protected List<Camera.Size> getSupportedPreviewSizes() {
            // Camera.Size is an inner class and needs a Camera instance; Shadow.newInstanceOf
            // makes one without running Camera's constructor.
            Camera cam = Shadow.newInstanceOf(Camera.class);
            // The order is 16:9, 4:3, 1:1. Test 1 expects the saved ratio 1 to give the 640x480
            // size, and the first ratio-list entry to give 720x720.
            return Arrays.asList(cam.new Size(1280, 720), cam.new Size(640, 480), cam.new Size(720, 720));
        }

        @Implementation
        protected boolean isZoomSupported() {
            return true;
        }

        @Implementation
        protected List<Integer> getZoomRatios() {
            // Ratios are in hundredths and the app sets the zoom by list index, so index 2 (200)
            // is the 2.0x that the pinch in test 1 expects.
            return Arrays.asList(100, 150, 200, 300, 400);
        }

        @Implementation
        protected List<String> getSupportedFlashModes() {
            // With only off and auto offered, one press of the flash button in test 1 moves the
            // mode to auto.
            return Arrays.asList(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_AUTO);
        }
    }

    static {
        // Runs when the class loads, before any test. If the library can't be loaded, class
        // initialisation fails and every test in the class errors.
        System.loadLibrary("YouFace");
    }

    private Application app;
    // Built fresh by startHome for each test; openCamera clicks its camera button.
    private AppMain home;
    private CameraTaker camera;
    // Replaced on every openCamera; reopenCamera uses it to tear the current screen down.
    private ActivityController<CameraTaker> cameraCtl;

    // Host parts: the back (0) and front (1) cameras, the CAMERA grant, the gallery; then the home screen.
    @Before
    public void startHome() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The loop index doubles as the facing value: CAMERA_FACING_BACK is 0 and
            // CAMERA_FACING_FRONT is 1.
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            info.canDisableShutterSound = true;
            ShadowCamera.addCameraInfo(id, info);
        }
        // Installed before the home activity is built, so anything the activity does with the
        // gallery during setup already goes through it.
        MediaStoreHost.install();
        // setup() runs create, start and resume, so the camera button is laid out and clickable.
        home = Robolectric.buildActivity(AppMain.class).setup().get();
    }

    // The home camera button, then the activity it starts.
    private void openCamera() {
        home.findViewById(ViewIds.cameraButton).performClick();
        Intent next;
        // Skips any other activities the click started. If none targets CameraTaker, the loop ends
        // with next null and the next line fails with a NullPointerException.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(CameraTaker.class.getName()))
                break;
        }
        assertEquals("NEW", next.getStringExtra("CoMode"));
        // The activity is built from the intent the app itself sent, so its extras are the real
        // ones.
        cameraCtl = Robolectric.buildActivity(CameraTaker.class, next).setup();
        camera = cameraCtl.get();
        // Gives the camera open and the first preview layout time to finish before tests read
        // parameters or sizes.
        settle();
    }

    // Closes the camera screen and opens it again from home.
    private void reopenCamera() {
        // The whole lifecycle teardown runs before a new screen is built. What the old screen
        // writes on the way out is then in place when the next openCamera reads it.
        cameraCtl.pause().stop().destroy();
        openCamera();
    }

    // Picks grid cell `cell` of the decoration picker the camera started, on its tab button `tab`
    // (0: the tab it opens on), and hands the result back.
    private void pickDeco(int tab, int cell) {
        // Must follow a click that started the picker for a result; otherwise the
        // started-for-result entry is null and this line throws.
        Intent more = shadowOf(camera).getNextStartedActivityForResult().intent;
        DecorPicker picker = Robolectric.buildActivity(DecorPicker.class, more).setup().get();
        settle();
        // tab is a view id, not an index. 0 keeps the tab the picker opened on.
        if (tab != 0) {
            picker.findViewById(tab).performClick();
            settle();
        }
        RecyclerView grid = picker.findViewById(ViewIds.grid_view);
        // Waits for at most 50 settles, each about 1 s of looper time, until the grid has laid out
        // the cell. If it never does, getChildAt returns null and the click throws.
        for (int i = 0; i < 50 && grid.getChildCount() <= cell; i++)
            settle();
        grid.getChildAt(cell).performClick();
        // The original request intent is passed back so the camera can match the result to its
        // request.
        shadowOf(camera).receiveResult(more, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    // Lets worker threads finish and the main thread run what is due within the next second.
    private static void settle() {
        // Waits for AppWait's worker threads first, so that work they post to the main thread is
        // already queued when the looper runs.
        try { AppWait.drain(); } catch (InterruptedException e) { throw new RuntimeException(e); }
        // Runs 10 rounds of 100 ms, 1 s of looper time in all. A real 20 ms sleep before each
        // round lets background threads post results between rounds.
        for (int i = 0; i < 10; i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    // The cast to T happens at the caller's assignment, so a wrong view type there throws
    // ClassCastException.
    private <T extends View> T view(int id) {
        return camera.findViewById(id);
    }

    private View child(int id, int index) {
        // Index is the child's position in the layout, so reordering the layout changes which
        // control the tests press.
        return ((ViewGroup) camera.findViewById(id)).getChildAt(index);
    }

    private String hint() {
        return ((TextView) view(ViewIds.hintText)).getText().toString();
    }

    private FaceOverlayView overlay() {
        // The face overlay is expected as the second child of the preview layout.
        return (FaceOverlayView) child(ViewIds.previewLayout, 1);
    }

    private int drawableRes(int id) {
        // Reads the resource the button's drawable was inflated from. After a reopen, this tells
        // which icon each bar button restored.
        return shadowOf(((ImageButton) view(id)).getDrawable()).getCreatedFromResId();
    }

    private static MotionEvent event(long down, int action, float... xy) {
        // Coordinates come in x,y pairs, so 4 values make 2 pointers. An odd last value is dropped
        // by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow their index, so the ids match the pointer index used in
            // ACTION_POINTER_DOWN.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time comes from the caller so the events of one gesture share it; the event time is
        // the current uptime. The remaining arguments set meta and button state 0, precision 1,
        // and device, edge flags, source and flags 0.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    // A finger moved from (x1,y1) to (x2,y2) in 40 ms.
    private static void swipe(View v, float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, x1, y1));
        for (int i = 1; i <= 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Four moves, each a quarter of the way. For 250→50 in x they land at 200, 150, 100
            // and 50, with 10 ms of looper time before each, 40 ms in total.
            v.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4));
        }
        v.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, x2, y2));
    }

    // A finger on the bar at the given fraction of its width.
    private static void drag(SeekBar bar, float fraction) {
        long down = SystemClock.uptimeMillis();
        // The touch is at the fraction of the bar's width on its vertical middle. A bar that
        // hasn't been laid out has width 0, so every fraction touches x = 0.
        float x = bar.getWidth() * fraction, y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, x, y));
        // No move events are sent; the bar has to take its position from the down event alone.
        bar.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, x, y));
    }

    // A camera frame (NV21) of the preview size: a grey ramp.
    private static void sendFrame() {
        // Reads the size from the camera last opened, so the frame matches the current ratio after
        // a ratio change or switch.
        Camera.Size size = HostCamera.opened.getParameters().getPreviewSize();
        // NV21 is a full Y plane (w*h) followed by interleaved V/U at a quarter resolution
        // (w*h/2). For 720x720 that is 518400 + 259200 = 777600 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < size.width * size.height; i++)
            nv21[i] = (byte) (i % size.width * 255 / size.width);
        // Chroma 128 is the neutral value, so the frame has no colour.
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        ((ShadowCamera) Shadow.extract(HostCamera.opened)).invokePreviewCallback(nv21);
    }

    // The gallery's photos as decoded bitmaps, by name.
    private List<Bitmap> savedPhotos(List<String> names) throws Exception {
        // names is an output parameter: each row's display name is appended in the same order as
        // the returned bitmaps.
        List<Bitmap> photos = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME}, null, null, "_id")) {
            while (c.moveToNext()) {
                names.add(c.getString(1));
                try (InputStream in = app.getContentResolver().openInputStream(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(c.getString(0)).build())) {
                    photos.add(BitmapFactory.decodeStream(in));
                }
            }
        }
        return photos;
    }

    // Job 1: the preview opens at the saved ratio; swipes change filter and beauty; the bar controls
    // change their state, and a new camera screen opens with them.
    @Test
    public void previewSwipesAndControlsAreRemembered() {
        // Ratio 1 selects the 4:3 preview. Since the screen is portrait, the view's width to
        // height is 480/640 = 0.75.
        PrefSave.setInt("Camera_Capture_Ratio", 1);
        openCamera();
        View preview = view(ViewIds.previewLayout);
        assertEquals(480, HostCamera.opened.getParameters().getPreviewSize().height);
        assertEquals(0.75f, preview.getWidth() / (float) preview.getHeight(), 0.01f);

        // A mostly horizontal right-to-left swipe (−200 px in x, +10 px in y) steps to the next
        // filter, index 1 ("Candy"), which is also written to the preferences.
        swipe(preview, 250, 200, 50, 210);
        assertEquals("Candy", hint());
        assertEquals(1, PrefSave.getInt("Camera_Beauty_Filter", 0));
        settle(); // a pause between the swipes
        // A mostly vertical upward swipe (−200 px in y) changes the beauty level instead of the
        // filter.
        swipe(preview, 150, 300, 160, 100);
        assertEquals(app.getString(StringRes.beautyLevel3), hint());

        view(ViewIds.ratioButton).performClick();
        // The first entry of the ratio list is 1:1, so the preview size becomes 720x720 and the
        // view turns square.
        child(ViewIds.ratioList, 0).performClick();
        settle();
        assertEquals(720, HostCamera.opened.getParameters().getPreviewSize().width);
        assertEquals(preview.getWidth(), preview.getHeight());

        view(ViewIds.timerButton).performClick();
        child(ViewIds.timerList, 1).performClick();
        view(ViewIds.flashButton).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, HostCamera.opened.getParameters().getFlashMode());
        view(ViewIds.soundButton).performClick();
        assertEquals(app.getString(StringRes.soundOff), hint());

        // A pinch from 100 px to 200 px apart doubles the zoom and shows the zoom panel.
        long down = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 110, 200));
        // The second finger's index 1 goes in the action's pointer-index bits. The fingers start
        // 100 px apart (110 and 210).
        preview.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 200, 210, 200));
        // The fingers are now 200 px apart (60 and 260), twice the start distance. That maps to
        // the 2.0x ratio at zoom index 2.
        preview.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, 60, 200, 260, 200));
        assertEquals(View.VISIBLE, view(ViewIds.zoomPanel).getVisibility());
        assertEquals("2.0", ((TextView) view(ViewIds.zoomText)).getText().toString());
        assertEquals(2, HostCamera.opened.getParameters().getZoom());
        view(ViewIds.zoomButton).performClick();
        assertEquals(View.GONE, view(ViewIds.zoomPanel).getVisibility());

        view(ViewIds.switchButton).performClick();
        settle();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // The hint shows only while the touch button is held; the up event releases it.
        View original = view(ViewIds.touchButton);
        original.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 10, 10));
        assertEquals(app.getString(StringRes.showOriginal), hint());
        original.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 10, 10));

        camera.finish();
        // A new screen must come back with the camera, ratio, timer, flash, sound and filter
        // chosen above, read from the saved state.
        openCamera();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(720, HostCamera.opened.getParameters().getPreviewSize().width);
        assertEquals(ResourceIds.ratio11, drawableRes(ViewIds.ratioButton));
        assertEquals(ResourceIds.timer3, drawableRes(ViewIds.timerButton));
        assertEquals(ResourceIds.flashAuto, drawableRes(ViewIds.flashButton));
        assertEquals(ResourceIds.soundOff, drawableRes(ViewIds.soundButton));
        assertEquals("Candy", hint());
    }

    // Job 2: the beauty panel picks a level and the filter panel a filter; the level bar sets the
    // strength of the one open.
    @Test
    public void beautyAndFilterPanelsSetLevelFilterAndStrength() {
        openCamera();
        view(ViewIds.beautyButton).performClick();
        settle();
        SeekBar level = view(ViewIds.levelSeekBar);
        assertEquals(View.VISIBLE, view(ViewIds.beautyPanel).getVisibility());
        assertEquals(View.VISIBLE, view(ViewIds.levelBarLayout).getVisibility());
        // The fifth child of the beauty panel sets level 4, and the level is stored in the
        // preferences at once.
        child(ViewIds.beautyPanel, 4).performClick();
        assertEquals(app.getString(StringRes.beautyLevel4), hint());
        assertEquals(4, PrefSave.getInt("Camera_Beauty_Level", 0));
        // The level bar, shown with the beauty panel, sets the beauty strength, and the hint shows
        // the number.
        drag(level, 0.9f);
        assertTrue(level.getProgress() > 80);
        assertEquals(String.valueOf(level.getProgress()), hint());

        view(ViewIds.filterButton).performClick();
        settle();
        // Opening the filter panel hides the beauty panel and the level bar.
        assertEquals(View.GONE, view(ViewIds.beautyPanel).getVisibility());
        assertEquals(View.GONE, view(ViewIds.levelBarLayout).getVisibility());
        child(ViewIds.filterList, 1).performClick();
        assertEquals("Candy", hint());
        // Picking Candy sets the bar to 85 for that filter. The drag after it checks that the bar
        // now sets the filter's strength.
        assertEquals(85, level.getProgress());
        settle();
        drag(level, 0.2f);
        assertTrue(level.getProgress() < 30);
        assertEquals(String.valueOf(level.getProgress()), hint());
    }

    // Job 3: the tabs list frames and face items, a tap applies one, and More opens the decoration
    // picker whose pick is applied; None, in the list or the "..." picker, removes items, also for
    // the next start.
    @Test
    public void quickDecorationsApplyItemsAndPickerResult() throws Exception {
        openCamera();
        RecyclerView list = view(ViewIds.quickDecoList);
        // The frames tab is open: None, a frame, and the More cell last.
        assertEquals(3, list.getAdapter().getItemCount());
        list.getChildAt(1).performClick();
        assertNotNull(overlay().getDecoFrame());

        // Tab 1 holds the face items, and the open tab is stored in the preferences.
        child(ViewIds.quickDecoTabs, 1).performClick();
        settle();
        assertEquals(1, PrefSave.getInt("Camera_QuickDeco_TabId", 0));
        list.getChildAt(1).performClick();
        assertEquals("dcart_acce_neckle/item_01.png", overlay().getCatfunItem().path);

        // Cell 2 is More here. It starts the decoration picker for a result, and pickDeco taps the
        // picker's third cell.
        list.getChildAt(2).performClick();
        pickDeco(0, 2);
        assertEquals("dcart_acce_neckle/item_02.png", overlay().getCatfunItem().path);
        reopenCamera();
        assertEquals("dcart_acce_neckle/item_02.png", overlay().getCatfunItem().path);
        ((RecyclerView) view(ViewIds.quickDecoList)).getChildAt(0).performClick();
        assertFalse(overlay().hasFacyItems());

        // Glasses come from the "..." tab's picker, on its Glasses tab; its None takes them off.
        ViewGroup tabs = view(ViewIds.quickDecoTabs);
        // The last tab is the "..." tab, which opens the picker directly.
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
        // tab_btn_2 is a view id of the picker's tab buttons; on it, cell 0 is the first pair of
        // glasses.
        pickDeco(ViewIds.tab_btn_2, 0);
        assertEquals("dcart_glass_eglass/item_01.png", overlay().getGlassItem().path);
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
        // On the tab the picker opens on, cell 0 is None.
        pickDeco(0, 0);
        assertFalse(overlay().hasFacyItems());
        reopenCamera();
        assertFalse(overlay().hasFacyItems());
    }

    // Job 4: the deform and art bars pick an effect and its amount; with an effect on, the shutter
    // saves the rendered frame (the preview as shown), not the camera's JPEG.
    @Test
    public void deformAndArtBarsApplyTheirEffect() throws Exception {
        openCamera();
        view(ViewIds.decoButton).performClick();
        settle();
        SeekBar deform = view(ViewIds.deformSeekBar), art = view(ViewIds.artSeekBar);
        // The deform bar stays hidden until an effect is picked from its panel.
        assertEquals(View.GONE, deform.getVisibility());
        // The third effect of the deform panel starts at amount 50.
        child(ViewIds.deformBarPanel, 2).performClick();
        settle();
        assertEquals(50, deform.getProgress());
        drag(deform, 0.9f);
        assertTrue(deform.getProgress() > 80);
        // Another effect starts again from its default amount.
        child(ViewIds.deformBarPanel, 3).performClick();
        assertEquals(50, deform.getProgress());
        // The fifth effect of the art panel starts at amount 65.
        child(ViewIds.artBarPanel, 4).performClick();
        settle();
        assertEquals(View.VISIBLE, art.getVisibility());
        assertEquals(65, art.getProgress());
        drag(art, 0.3f);
        assertTrue(art.getProgress() < 40);

        // A preview frame has to exist before the shutter, since with an effect on the saved photo
        // is the rendered frame.
        sendFrame();
        view(ViewIds.shutterButton).performClick();
        settle();
        List<Bitmap> photos = savedPhotos(new ArrayList<>());
        assertEquals(1, photos.size());
        assertEquals(720, photos.get(0).getWidth());
        // 720x1280 is the 1280x720 preview standing upright, not the camera's JPEG size.
        assertEquals(1280, photos.get(0).getHeight());
    }

    // Job 5: with a timer the shutter captures after the countdown; the camera's photo is saved
    // upright to the gallery and the saved layout shows. The volume key captures at once, and the
    // save dialog's Edit opens the studio on that photo.
    @Test
    public void shutterSavesToGalleryAndEditOpensStudio() throws Exception {
        PrefSave.setInt("Camera_Timer_Value", 3);
        // A timer of 3 means 3 seconds.
        PrefSave.setInt("Camera_Type_Font", 0);
        openCamera();
        view(ViewIds.shutterButton).performClick();
        assertEquals(View.VISIBLE, view(ViewIds.timerView).getVisibility());
        // 2 s of looper time is still inside the 3 s countdown, so nothing may be saved yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<String> names = new ArrayList<>();
        assertEquals(0, savedPhotos(names).size());
        // settle adds 1 s more, which ends the countdown and lets the capture and save finish.
        settle();
        List<Bitmap> photos = savedPhotos(names);
        assertEquals(1, photos.size());
        assertEquals(600, photos.get(0).getWidth());
        assertEquals(800, photos.get(0).getHeight());
        assertEquals(View.VISIBLE, view(ViewIds.saveLayout).getVisibility());
        assertEquals("File: " + names.get(0), ((TextView) view(ViewIds.saveFileText)).getText().toString());
        view(ViewIds.saveBackButton).performClick();
        assertEquals(View.GONE, view(ViewIds.saveLayout).getVisibility());

        // A static flag. The volume-key capture here is checked through the save dialog; the
        // finally restores 0 so later tests don't inherit the value.
        AppHelper.adsMode = 1;
        try {
            camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
            settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(ViewIds.dialogEditButton).performClick();
        } finally {
            AppHelper.adsMode = 0;
        }
        names.clear();
        assertEquals(2, savedPhotos(names).size());
        Intent edit = shadowOf(camera).getNextStartedActivity();
        assertEquals(MakeupStudio.class.getName(), edit.getComponent().getClassName());
        // The studio gets the gallery URI of the second photo, the one the volume key just took.
        assertEquals(MediaHelper.getImageUriGallery(names.get(1)), edit.getData());
        settle();
        assertTrue(camera.isFinishing());
    }

    // Job 6: back closes the open panel (bottom, then top) before it leaves the camera.
    @Test
    public void backClosesPanelsThenLeaves() {
        openCamera();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The effect panel is open when the screen starts, so the first back press only closes it.
        assertEquals(View.VISIBLE, view(ViewIds.effectPanel).getVisibility());
        camera.dispatchKeyEvent(back);
        assertEquals(View.GONE, view(ViewIds.effectPanel).getVisibility());
        view(ViewIds.ratioButton).performClick();
        assertEquals(View.VISIBLE, view(ViewIds.ratioPanel).getVisibility());
        camera.dispatchKeyEvent(back);
        settle();
        // The second back press closes the top ratio panel and still leaves the screen open.
        assertEquals(View.GONE, view(ViewIds.ratioPanel).getVisibility());
        assertFalse(camera.isFinishing());
        camera.dispatchKeyEvent(back);
        settle();
        assertTrue(camera.isFinishing());
    }
}
