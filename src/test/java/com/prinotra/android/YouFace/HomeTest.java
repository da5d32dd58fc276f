/*
 * Robolectric tests that drive the app's screens the way a user would, from the launcher activity
 * through home to the picker, gallery, options, camera permission flow, more-apps list,
 * shared-image entry and push notification. Before each test, setUp grants notification permission
 * and installs a fresh MediaStoreHost holding three JPEGs; their insertion order fixes their
 * modification times and so their newest-first order. Screens are followed with next, which pops
 * the intent an activity started and builds the target from it, and settle lets background loading
 * finish before a grid or list is checked. AppHelper.limitedMode and AppMain.highResLevel are
 * static, so their values outlive a single test.
 */
package com.prinotra.android.YouFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.prinotra.android.libapi.MediaHelper;
import com.prinotra.android.libapi.PrefSave;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private MediaStoreHost media;
    /**
     * Row Uris set in setUp and compared against the Uris that intents and results carry.
     */
    private Uri older, other, newest;

    @Before
    public void setUp() throws Exception {
        // Granted before any activity starts, because posting the push notification needs this
        // permission on recent platform levels.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A new provider for each test, so rows added or deleted by one test do not leak into the
        // next.
        media = MediaStoreHost.install();
        // Inserted in this order, the three rows get date_modified 1, 2 and 3, so newest sorts
        // first and older last.
        older = media.addPhoto("DCIM/YouFace/", "older.jpg", photo(Color.RED));
        // Same display name as newest but in the Camera bucket, so the gallery test can check that
        // only the YouFace copy is listed and deleted.
        other = media.addPhoto("DCIM/Camera/", "newest.jpg", photo(Color.GREEN));
        newest = media.addPhoto("DCIM/YouFace/", "newest.jpg", photo(Color.BLUE));
    }

    private static Bitmap photo(int color) {
        // A small solid-colour image; sharedImageOpensEditor relies on the red one keeping its
        // colour after JPEG compression.
        Bitmap bmp = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return bmp;
    }

    private static void settle() throws InterruptedException {
        // AppWait is drained first, then 20 rounds of a 20 ms sleep and a main-looper idle (about
        // 400 ms) run whatever the workers post back.
        AppWait.drain();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Fails with a NullPointerException if `from` started nothing, which makes a missing
        // navigation visible as an error.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the returned screen is laid out and ready for
        // findViewById.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    // The system permission dialog's answer, returned to the activity that asked.
    private static void answerPermission(Activity activity, int result) {
        // The permission request arrives as a started activity, so it is popped here before a
        // later getNextStartedActivity check can see it.
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    // Launcher -> home: titles in their fonts, every button shown; no news arrives (offline server), so
    // no news popup and the flipper stays empty (newsFlipEnabled is off).
    @Test
    public void launchShowsHome() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher screen forwards to home and finishes at once.
        AppSplash splash = Robolectric.buildActivity(AppSplash.class, launch).setup().get();
        assertTrue(splash.isFinishing());
        AppMain home = next(splash, AppMain.class);
        TextView title = home.findViewById(ViewIds.titleText);
        assertEquals("YouFace", title.getText().toString());
        // Only checks that a custom typeface was applied, not which one.
        assertNotEquals(Typeface.DEFAULT, title.getTypeface());
        assertNotEquals(Typeface.DEFAULT, ((TextView) home.findViewById(ViewIds.subtitleText)).getTypeface());
        for (int id : new int[] {ViewIds.optionsButton, ViewIds.makeupButton, ViewIds.cosplayButton, ViewIds.cameraButton,
                ViewIds.galleryButton, ViewIds.moreAppsButton, ViewIds.looksButton, ViewIds.lipstickButton,
                ViewIds.hairDyeButton, ViewIds.skinSmoothButton})
            assertTrue(home.findViewById(id).isShown() && ((TextView) home.findViewById(id)).getText().length() > 0);
        // The debug entry stays hidden in this build.
        assertEquals(View.GONE, home.findViewById(ViewIds.debugButton).getVisibility());
        // Moving the clock 11 s ahead lets any delayed news popup or flip fire before the checks
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, ((ViewFlipper) home.findViewById(ViewIds.newsFlipper)).getChildCount());
    }

    // Limited mode: each feature button asks for a photo first, then opens the editor with its feature.
    @Test
    public void featureButtonsPickPhotoThenOpenEditor() throws Exception {
        AppMain home = Robolectric.buildActivity(AppMain.class).setup().get();
        int[] buttons = {ViewIds.makeupButton, ViewIds.cosplayButton, ViewIds.looksButton, ViewIds.lipstickButton,
                ViewIds.hairDyeButton, ViewIds.skinSmoothButton};
        // Paired with buttons by index; the makeup button sends no FeaType extra, so null is
        // expected for it.
        String[] types = {null, "FaceArt", "FaceStyle", "LipStick", "HairDye", "SkinSmooth"};
        // Static flag; the finally block restores it so later tests run outside limited mode.
        AppHelper.limitedMode = true;
        try {
            for (int i = 0; i < buttons.length; i++) {
                home.findViewById(buttons[i]).performClick();
                RecentPhotos picker = next(home, RecentPhotos.class);
                assertEquals("Pick a photo", ((TextView) picker.findViewById(ViewIds.txtTitle)).getText().toString());
                // The grid fills in the background, so tapping position 0 before settle would find
                // no item.
                settle();
                ((GridView) picker.findViewById(ViewIds.gridPhotos)).performItemClick(null, 0, 0);
                Intent edit = shadowOf(picker).getNextStartedActivity();
                assertEquals(MakeupStudio.class.getName(), edit.getComponent().getClassName());
                assertEquals(types[i], edit.getStringExtra("FeaType"));
                // Position 0 is the newest photo, date_modified 3, because the picker sorts newest
                // first.
                assertEquals(newest, edit.getData());
            }
        } finally {
            AppHelper.limitedMode = false;
        }
    }

    // Camera: asks for CAMERA; a denial shows the message, a grant opens the camera.
    @Test
    public void cameraAsksPermission() {
        AppMain home = Robolectric.buildActivity(AppMain.class).setup().get();
        View camera = home.findViewById(ViewIds.cameraButton);
        camera.performClick();
        // Only the first permission of the last request is checked.
        assertEquals(Manifest.permission.CAMERA, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(home, PackageManager.PERMISSION_DENIED);
        assertEquals(home.getString(BrowStrings.cameraDenied), ShadowToast.getTextOfLatestToast());
        // After a denial nothing else may start: the request was already popped by
        // answerPermission, so null here means no camera screen.
        assertNull(shadowOf(home).getNextStartedActivity());

        // A second click issues a fresh request, which the grant answers.
        camera.performClick();
        answerPermission(home, PackageManager.PERMISSION_GRANTED);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(CameraTaker.class.getName(), open.getComponent().getClassName());
        assertEquals("NEW", open.getStringExtra("CoMode"));
    }

    // More apps from home: the offline list has the two built-in entries.
    @Test
    public void moreAppsFromHome() throws Exception {
        AppMain home = Robolectric.buildActivity(AppMain.class).setup().get();
        home.findViewById(ViewIds.moreAppsButton).performClick();
        MoreApps more = next(home, MoreApps.class);
        // The offline list is built off the main thread, so its rows exist only after settle.
        settle();
        assertEquals(2, ((LinearLayout) more.findViewById(ViewIds.appList)).getChildCount());
    }

    // Back warns once and leaves on a second press right after. Offline, on the 20th offline launch in a row (the
    // 5th over the limit: earlier launches' counters stored) with a forcing news flag, both offline dialogs show.
    @Test
    public void backTwiceLeavesAndOfflineWarnings() {
        AppMain home = Robolectric.buildActivity(AppMain.class).setup().get();
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        // Leaving may be done by finishing or by moving the task back; either counts, and neither
        // may happen on the first press.
        assertFalse(home.isFinishing() || shadowOf(home).isTaskMovedToBack());
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing() || shadowOf(home).isTaskMovedToBack());

        Application app = RuntimeEnvironment.getApplication();
        // No active network makes the next home start see the device as offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // commit() writes synchronously, so the home built on the next line already reads these
        // counters.
        app.getSharedPreferences("PrefSave", 0).edit().putInt("App_Offline_Count", 19)
                .putInt("App_ShowForce_Count", 4).putInt("App_NewsPopup_Force", 2).commit();
        Robolectric.buildActivity(AppMain.class).setup();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Counts every dialog shown in this test; the first home showed none, so both come from
        // the offline start.
        assertEquals(2, shown.size());
        assertEquals(home.getString(BrowStrings.offlineNotice),
                ((TextView) shown.get(0).findViewById(ViewIds.dialogMessage)).getText().toString());
        // The notice dialog offers a single button.
        assertEquals(View.GONE, shown.get(0).findViewById(ViewIds.altButton).getVisibility());
        assertEquals(home.getString(BrowStrings.offlineMessage),
                ((TextView) shown.get(1).findViewById(ViewIds.dialogMessage)).getText().toString());
        // Confirming the offline message while offline ends in the no-internet toast.
        shown.get(1).findViewById(ViewIds.okButton).performClick();
        assertEquals(home.getString(BrowStrings.noInternet), ShadowToast.getTextOfLatestToast());
    }

    // Home -> gallery: only the app's bucket, newest first; a tap shows the photo, the menu shares and deletes it,
    // not its namesake in another folder.
    @Test
    public void galleryShowsAndDeletesAppPhotos() throws Exception {
        AppMain home = Robolectric.buildActivity(AppMain.class).setup().get();
        home.findViewById(ViewIds.galleryButton).performClick();
        GalleryPhotos gallery = next(home, GalleryPhotos.class);
        settle();
        GridView grid = gallery.findViewById(ViewIds.gridPhotos);
        // Two, not three: the Camera-bucket photo is left out.
        assertEquals(2, grid.getAdapter().getCount());
        // Adapter items are display names, so "newest.jpg" here is the YouFace copy (date_modified
        // 3).
        assertEquals("newest.jpg", grid.getAdapter().getItem(0));

        grid.performItemClick(null, 0, 0);
        ImageViewer viewer = next(gallery, ImageViewer.class);
        assertEquals("newest.jpg", ((TextView) viewer.findViewById(ViewIds.viewerTitle)).getText().toString());
        assertNotNull(((ImageView) viewer.findViewById(ViewIds.viewerImage)).getDrawable());

        for (int item : new int[] {ViewIds.menuShare, ViewIds.menuInstagram}) {
            // The listener is called directly to open the item menu for position 0 without a real
            // long press.
            grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
            ShadowDialog.getLatestDialog().findViewById(item).performClick();
            Intent share = shadowOf(gallery).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, share.getAction());
            // The chooser wraps the send intent, whose stream must be the YouFace row Uri rather
            // than the namesake in Camera.
            assertEquals(newest, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        }
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(ViewIds.menuDelete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(ViewIds.btnYes).performClick();
        // The row disappears from the shown list at once after Yes.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("older.jpg", grid.getAdapter().getItem(0));
        // Lookup by display name now finds nothing, even though another photo with that name still
        // exists.
        assertEquals(null, MediaHelper.getImageUriGallery("newest.jpg"));
        // Queried by its row Uri, the Camera photo is still present: one row.
        assertEquals(1, media.query(other, null, null, null, null).getCount());

        // Back on the screen after a photo was saved: the shown list stays until the reload's result, then has it.
        media.addPhoto("DCIM/YouFace/", "latest.jpg", photo(Color.WHITE));
        // Pausing and resuming the gallery starts a reload of its list.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(gallery);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(gallery);
        // The worker has finished, but its result is still queued on the main looper, so the
        // adapter keeps the old count of 1 until settle runs it.
        assertTrue(AppWait.workerDone());
        assertEquals(1, grid.getAdapter().getCount());
        settle();
        assertEquals(2, grid.getAdapter().getCount());
        // latest.jpg gets date_modified 4 and so comes first.
        assertEquals("latest.jpg", grid.getAdapter().getItem(0));
    }

    // Options: turning HD off lowers the photo size level now and on the next start; quick decorations off.
    @Test
    public void optionsTurnHdOff() {
        AppMain home = Robolectric.buildActivity(AppMain.class).setup().get();
        home.findViewById(ViewIds.optionsButton).performClick();
        AppOptions options = next(home, AppOptions.class);
        CheckBox hd = options.findViewById(ViewIds.optionHighRes);
        // The box starts in step with the static level, whatever an earlier test left there.
        assertEquals(AppMain.highResLevel == 1, hd.isChecked());
        // Forcing it on first makes the click below always turn HD off.
        hd.setChecked(true);
        hd.performClick();
        assertFalse(hd.isChecked());
        assertEquals(0, AppMain.highResLevel);
        // The change is saved at once under this key (default 1 if absent).
        assertEquals(0, PrefSave.getInt("BeautyImage_HighRes", 1));
        CheckBox quickDeco = options.findViewById(ViewIds.optionQuickDeco);
        assertTrue(quickDeco.isChecked());
        quickDeco.performClick();
        assertEquals(0, PrefSave.getInt("Camera_QuickDeco_Show", 1));
        // Resetting the static to 1 and starting home again shows that the saved 0 is read back at
        // start.
        AppMain.highResLevel = 1;
        Robolectric.buildActivity(AppMain.class).setup();
        assertEquals(0, AppMain.highResLevel);
    }

    // The editor's picker (ActionNext "Selector") lists every bucket, newest first, and returns the tapped photo.
    @Test
    public void pickerReturnsTappedPhoto() throws Exception {
        Robolectric.buildActivity(AppMain.class).setup();
        Intent intent = new Intent().putExtra("ActionNext", "Selector").putExtra("MaxPhotos", 1);
        RecentPhotos picker = Robolectric.buildActivity(RecentPhotos.class, intent).setup().get();
        settle();
        GridView grid = picker.findViewById(ViewIds.gridPhotos);
        // All three rows are listed here, including the Camera bucket.
        assertEquals(3, grid.getAdapter().getCount());
        // Newest first gives newest, other, older, so position 1 is other (date_modified 2).
        grid.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(other, shadowOf(picker).getResultIntent().getData());
    }

    // An image shared from another app goes through the launcher and home straight to the editor, which shows it.
    @Test
    public void sharedImageOpensEditor() throws Exception {
        // older is the red photo, so its pixels identify it in the editor.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, older);
        AppSplash splash = Robolectric.buildActivity(AppSplash.class, share).setup().get();
        AppMain home = next(splash, AppMain.class);
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertEquals(MakeupStudio.class.getName(), edit.getComponent().getClassName());
        assertEquals(older, edit.getData());
        // A shared image skips the crop step.
        assertEquals("Skip", edit.getStringExtra("GoCrop"));
        MakeupStudio studio = Robolectric.buildActivity(MakeupStudio.class, edit).setup().get();
        settle();
        ViewGroup canvas = studio.findViewById(ViewIds.canvasContainer);
        // The editor starts nothing further, such as a picker or crop screen.
        assertNull(shadowOf(studio).getNextStartedActivity());
        Bitmap shown = ((MakeupView) canvas.getChildAt(0)).photoBitmap;
        // The centre pixel is checked with tolerances, since JPEG shifts solid colours slightly.
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16); // the red photo
    }

    // Home schedules the push alarm (12 h); its broadcast posts the notification whose tap opens the launcher,
    // then home, then the editor on the feature of the push type (first message: type 0, looks).
    @Test
    public void pushAlarmNotifiesAndOpensFeature() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(AppMain.class).setup();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // 12 h is 43,200,000 ms after now, with 1 s of slack for time spent starting home.
        assertEquals(12 * 3600 * 1000, alarm.triggerAtTime - SystemClock.elapsedRealtime(), 1000);
        alarms.fireAlarm(alarm);
        // Idling runs the receiver that the fired alarm's broadcast reaches, which posts the
        // notification.
        shadowOf(Looper.getMainLooper()).idle();
        Notification note = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("New looks", note.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(note.getLargeIcon()); // the icon of push type 0

        // The saved intent of the notification's tap is replayed through the launcher as the
        // system would.
        Intent push = shadowOf(note.contentIntent).getSavedIntent();
        AppSplash splash = Robolectric.buildActivity(AppSplash.class, push).setup().get();
        AppMain home = next(splash, AppMain.class);
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertEquals(MakeupStudio.class.getName(), edit.getComponent().getClassName());
        assertEquals("FaceStyle", edit.getStringExtra("FeaType"));
    }
}
