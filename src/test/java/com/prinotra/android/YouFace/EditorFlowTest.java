/*
 * Drives the editor end to end under Robolectric, one user path per test. Before each test the
 * home screen is built, its Makeup button clicked and the intent it starts is kept; each test then
 * builds MakeupStudio from a copy of that intent and plays the picker, crop screen, dialogs and
 * share targets by hand. Test photos are painted in four coloured quadrants and added to the
 * gallery through MediaStoreHost. Work on other threads is awaited with waitFor, which drains
 * AppWait and idles the main looper in rounds. Started activities are popped with next, and their
 * results are handed back with pick, in the order the app starts them.
 */
package com.prinotra.android.YouFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.prinotra.android.libapi.AppShare;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EditorFlowTest {
    /**
     * Quadrant colours in the order photo paints them: top-left, top-right, bottom-left,
     * bottom-right.
     */
    private static final int RED = Color.RED, BLUE = Color.BLUE, GREEN = Color.GREEN, YELLOW = Color.YELLOW;
    private Application app;
    /**
     * Set up fresh in openHome; photo adds every test image to the gallery through it.
     */
    private MediaStoreHost media;
    /**
     * Tests copy it with new Intent(studioIntent) before adding data, so later opens in the same
     * test still start from the plain intent.
     */
    private Intent studioIntent;

    // Home screen first (it sets up prefs, storage, assets), then its Makeup button's intent.
    @Before
    public void openHome() throws Exception {
        app = RuntimeEnvironment.getApplication();
        media = MediaStoreHost.install();
        AppMain home = Robolectric.buildActivity(AppMain.class).setup().get();
        // A condition that never holds makes waitFor run all 10 rounds, about 200 ms of sleeps
        // with looper idles, so the home screen's background setup can finish before the click.
        waitFor(() -> false, 10);
        home.findViewById(ViewIds.makeupButton).performClick();
        // Pops started activities up to the editor's, discarding anything the home screen started
        // earlier, so later next calls see only what the editor starts.
        studioIntent = next(MakeupStudio.class.getName());
    }

    // Idles the main looper until cond holds (BackgroundTask and AsyncTask work on real threads).
    private static void waitFor(BooleanSupplier cond, int rounds) throws InterruptedException {
        AppWait.drain();
        // Each round checks cond, idles the main looper so posted callbacks run, then sleeps 20 ms
        // so worker threads can progress.
        for (int i = 0; i < rounds && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs whether cond held or the rounds ran out; a timeout is not reported
        // here and shows up only in the caller's following assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Default bound of 250 rounds, about 5 seconds of sleep in all.
        waitFor(cond, 250);
    }

    // The next started activity whose class or action is `what`; null if none.
    private Intent next(String what) {
        Intent intent;
        // getNextStartedActivity removes each intent from the shadow's queue, so intents skipped
        // while searching are lost; callers must ask in the order the activities were started.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // Matches an implicit intent by its action (picker, send, chooser) or an explicit one
            // by its component class name.
            if (what.equals(intent.getAction()) || intent.getComponent() != null && what.equals(intent.getComponent().getClassName()))
                return intent;
        }
        return null;
    }

    // A photo in the gallery: four coloured quadrants (red, blue / green, yellow).
    private Uri photo(int w, int h) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        int[] colors = {RED, BLUE, GREEN, YELLOW};
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            // Quadrant i sits at column i % 2 and row i / 2; for 400x300, i = 3 (yellow) spans x
            // 200 to 400 and y 150 to 300.
            canvas.drawRect((i % 2) * w / 2f, (i / 2) * h / 2f, (i % 2 + 1) * w / 2f, (i / 2 + 1) * h / 2f, paint);
        }
        // Returns the gallery Uri that tests pass as intent data or as a picker result.
        return media.addPhoto("DCIM/Camera/", "photo" + w + "x" + h + ".jpg", bmp);
    }

    private MakeupStudio open(Intent intent) throws InterruptedException {
        MakeupStudio studio = Robolectric.buildActivity(MakeupStudio.class, intent).setup().get();
        // Setup alone does not finish the photo load, so this waits at most 50 rounds for the
        // loading indicator to go.
        waitFor(() -> !studio.isLoadingShown(), 50);
        return studio;
    }

    private static MakeupView view(MakeupStudio studio) {
        // Searches the container's children for the MakeupView instead of relying on its index;
        // returns null if none has been added yet.
        ViewGroup canvas = studio.findViewById(ViewIds.canvasContainer);
        for (int i = 0; i < canvas.getChildCount(); i++)
            if (canvas.getChildAt(i) instanceof MakeupView) return (MakeupView) canvas.getChildAt(i);
        return null;
    }

    // The crop screen the editor launched, with its photo loaded.
    private CropMaker openCrop(Intent crop) throws InterruptedException {
        assertNotNull(crop);
        CropMaker maker = Robolectric.buildActivity(CropMaker.class, crop).setup().get();
        // CropMaker.photo is a static field, read straight from the class; the wait ends once the
        // crop screen has its photo.
        waitFor(() -> CropMaker.photo != null);
        return maker;
    }

    private static CropView cropView(CropMaker maker) {
        // The crop view is the first child of lay_crop_view.
        return (CropView) ((ViewGroup) maker.findViewById(R.id.lay_crop_view)).getChildAt(0);
    }

    private static void pick(Activity activity, Intent request, int code, Intent data) {
        // request must be the very intent the activity started, because the shadow matches it to
        // find the request code.
        shadowOf(activity).receiveResult(request, code, data);
    }

    // Editor ready on a face photo: data Uri with GoCrop=Skip, as the camera's Edit and a shared image open it.
    private MakeupStudio openOnPhoto(int w, int h) throws Exception {
        // GoCrop=Skip makes the editor load the photo without starting the crop screen.
        MakeupStudio studio = open(new Intent(studioIntent).setData(photo(w, h)).putExtra("GoCrop", "Skip"));
        // Returns only once face detection has found a face, so the tools can be used.
        waitFor(() -> view(studio).getFaceCnt() > 0);
        return studio;
    }

    // A real edit: the first blush style, kept with Done.
    private void blush(MakeupStudio studio) throws InterruptedException {
        studio.findViewById(ViewIds.btnBlush).performClick();
        ViewGroup items = studio.findViewById(ViewIds.itemListContainer);
        // Child 1 is clicked next, so the strip must hold at least two children first.
        waitFor(() -> items.getChildCount() > 1);
        items.getChildAt(1).performClick();
        waitFor(() -> false, 5);
        studio.findViewById(ViewIds.btnDone).performClick();
        // editorMode 0 is the state after Done; lockedToolOpensAfterShare reads 3 once the lips
        // tool is open.
        waitFor(() -> studio.editorMode == 0, 20);
    }

    // The gallery keeps JPEGs: colours come back within a few steps.
    private static void assertColor(int expected, int actual) {
        // Sums the absolute channel differences, ignoring alpha; expected 0xFF0000 against
        // 0xF00A05 gives 15 + 10 + 5 = 30, which fails the bound of 24.
        int diff = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(Integer.toHexString(actual), diff < 24);
    }

    /**
     * Exact per-pixel comparison with no tolerance, looping over a's size, so b must be at least
     * as large.
     */
    private static int changedPixels(Bitmap a, Bitmap b) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++) if (a.getPixel(x, y) != b.getPixel(x, y)) n++;
        return n;
    }

    // Hands the crop screen's result (or its cancel) back to the editor.
    private void returnCrop(MakeupStudio studio, Intent request, CropMaker maker) throws InterruptedException {
        // The crop screen must have finished on its own, through OK, Skip or back, before its
        // result is read.
        assertTrue(maker.isFinishing());
        // Code and intent are whatever CropMaker set, so a cancel reaches the editor the same way
        // a result does.
        pick(studio, request, shadowOf(maker).getResultCode(), shadowOf(maker).getResultIntent());
        waitFor(() -> !studio.isLoadingShown());
    }

    // Job 1: picker → crop screen (rotate, flip, the four modes) → OK → the cropped photo in the editor.
    @Test
    public void pickedPhotoIsCroppedIntoEditor() throws Exception {
        MakeupStudio studio = open(studioIntent);
        // Opened without data, the editor starts the system photo picker first.
        Intent picker = next(MediaStore.ACTION_PICK_IMAGES);
        pick(studio, picker, Activity.RESULT_OK, new Intent().setData(photo(400, 300)));
        // The picked photo goes to the crop screen, not straight into the editor.
        Intent request = next(CropMaker.class.getName());
        CropMaker maker = openCrop(request);
        CropView crop = cropView(maker);

        maker.findViewById(R.id.btn_rotate_right).performClick();
        // A quarter turn swaps the sides: 400x300 becomes 300 wide.
        assertEquals(300, CropMaker.photo.getWidth());
        assertColor(RED, CropMaker.photo.getPixel(299, 0)); // red top-left went to the top-right
        maker.findViewById(R.id.btn_rotate_left).performClick();
        assertEquals(400, CropMaker.photo.getWidth());
        // Flipping both ways acts as a half turn, moving the yellow bottom-right quadrant to (0,
        // 0).
        maker.findViewById(R.id.btn_flip_h).performClick();
        maker.findViewById(R.id.btn_flip_v).performClick();
        assertColor(YELLOW, CropMaker.photo.getPixel(0, 0));
        // Reference equality: the view must hold the very bitmap the crop screen turned.
        assertTrue(crop.photoBitmap == CropMaker.photo); // the screen shows the turned photo

        maker.findViewById(R.id.btn_crop_mode1).performClick(); // Original: the photo's 4:3
        Rect r = crop.getCropRect();
        // The 0.02 tolerance absorbs integer rounding of the rect; 401x300, for example, gives
        // about 1.337.
        assertEquals(4 / 3f, r.width() / (float) r.height(), 0.02f);
        maker.findViewById(R.id.btn_crop_mode2).performClick(); // Free keeps the box
        assertEquals(r, crop.getCropRect());
        maker.findViewById(R.id.btn_crop_mode4).performClick(); // 3:4
        r = crop.getCropRect();
        assertEquals(3 / 4f, r.width() / (float) r.height(), 0.02f);
        maker.findViewById(R.id.btn_crop_mode3).performClick(); // 1:1
        r = crop.getCropRect();
        assertEquals(r.width(), r.height(), 1);

        maker.findViewById(R.id.btn_ok).performClick();
        returnCrop(studio, request, maker);
        Bitmap edited = view(studio).photoBitmap;
        // The editor's photo has the size of the last box, the 1:1 one, so the mode chosen just
        // before OK decides the crop.
        assertEquals(r.width(), edited.getWidth());
        assertEquals(r.height(), edited.getHeight());
        // The flipped orientation carries into the editor: its top-left pixel is yellow.
        assertColor(YELLOW, edited.getPixel(0, 0));
        assertEquals(1, view(studio).getFaceCnt());
        assertFalse(studio.isFinishing());
    }

    // Job 1, other ways out: Skip returns the whole photo; a cancelled crop or picker closes the editor.
    @Test
    public void cropSkipKeepsPhotoAndCancelClosesEditor() throws Exception {
        MakeupStudio studio = open(studioIntent);
        pick(studio, next(MediaStore.ACTION_PICK_IMAGES), Activity.RESULT_OK, new Intent().setData(photo(300, 400)));
        Intent request = next(CropMaker.class.getName());
        CropMaker maker = openCrop(request);
        maker.findViewById(R.id.btn_skip).performClick();
        returnCrop(studio, request, maker);
        // Skip hands back the full 300x400 photo.
        assertEquals(300, view(studio).photoBitmap.getWidth());
        assertEquals(400, view(studio).photoBitmap.getHeight());

        // Each scenario builds a new editor from the same intent, which starts the picker again.
        MakeupStudio second = open(studioIntent);
        pick(second, next(MediaStore.ACTION_PICK_IMAGES), Activity.RESULT_OK, new Intent().setData(photo(300, 400)));
        request = next(CropMaker.class.getName());
        maker = openCrop(request);
        // The back control cancels the crop, and the editor finishes on that result.
        maker.findViewById(R.id.lay_back).performClick();
        returnCrop(second, request, maker);
        assertTrue(second.isFinishing());

        MakeupStudio third = open(studioIntent);
        // A cancelled picker with null data closes the editor without starting the crop screen.
        pick(third, next(MediaStore.ACTION_PICK_IMAGES), Activity.RESULT_CANCELED, null);
        assertTrue(third.isFinishing());
    }

    // Jobs 1, 2 and 7: a data Uri with GoCrop=Skip loads without the crop screen; the stand-in's one
    // face is selected and the photo centred in the view; the face chooser stays hidden for one face.
    @Test
    public void dataUriLoadsAndFaceIsCentred() throws Exception {
        MakeupStudio studio = openOnPhoto(300, 400);
        // next empties the queue while searching, so null means no crop screen was started at all.
        assertNull(next(CropMaker.class.getName()));
        MakeupView view = view(studio);
        assertEquals(1, view.getFaceCnt());
        assertEquals(0, view.getFaceId());
        RectF face = new RectF(FaceUtil.getFaceRect(0, view.facePoints));
        // Maps the face rect from photo coordinates into view pixels; its centre must lie within 1
        // px of the view's centre.
        view.getViewMatrix().mapRect(face);
        assertEquals(view.getWidth() / 2f, face.centerX(), 1f);
        assertEquals(view.getHeight() / 2f, face.centerY(), 1f);
        assertEquals(View.GONE, studio.findViewById(ViewIds.btnChooseFace).getVisibility());
    }

    // Job 2: no face → the dialog; Choose photo opens RecentPhotos, whose pick is cropped and searched
    // again; Exit closes the editor.
    @Test
    public void photoWithoutFaceOffersAnotherOrExit() throws Exception {
        // The test relies on this 80x80 photo yielding no face, so the no-face dialog appears.
        MakeupStudio studio = open(new Intent(studioIntent).setData(photo(80, 80)).putExtra("GoCrop", "Skip"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(ViewIds.dialogBtnPositive).performClick();
        Intent recent = next(RecentPhotos.class.getName());
        // Added after the first photo, so it is the newest gallery entry; the grid then holds two
        // photos and cell 0 must be this one.
        Uri newest = photo(90, 90);
        RecentPhotos photos = Robolectric.buildActivity(RecentPhotos.class, recent).setup().get();
        GridView grid = photos.findViewById(ViewIds.gridPhotos);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        grid.performItemClick(null, 0, 0);
        // The item click sets the picked Uri as RecentPhotos' result.
        assertEquals(newest, shadowOf(photos).getResultIntent().getData());

        pick(studio, recent, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
        Intent request = next(CropMaker.class.getName());
        CropMaker maker = openCrop(request);
        maker.findViewById(R.id.btn_skip).performClick();
        returnCrop(studio, request, maker);
        // Searching the re-picked photo again also finds no face, so a new dialog replaces the
        // first.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());
        again.findViewById(ViewIds.dialogBtnNegative).performClick();
        assertTrue(studio.isFinishing());
    }

    // Job 7: holding the big button shows the original photo and its label; release brings the edit back.
    @Test
    public void holdShowsOriginal() throws Exception {
        MakeupStudio studio = openOnPhoto(300, 400);
        MakeupView view = view(studio);
        // Copied so that later edits to the view's bitmap cannot alter the reference.
        Bitmap original = view.photoBitmap.copy(Bitmap.Config.ARGB_8888, false);
        blush(studio);
        Bitmap edited = view.photoBitmap.copy(Bitmap.Config.ARGB_8888, false);
        assertTrue(changedPixels(original, edited) > 0);

        View hold = studio.findViewById(ViewIds.btnHoldOriginal);
        // Raw touch events instead of a click, since the original shows only while the finger is
        // down.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        waitFor(() -> false, 3);
        // An exact match: during the hold the view shows the pre-edit pixels.
        assertEquals(0, changedPixels(original, view.photoBitmap));
        assertEquals(View.VISIBLE, studio.findViewById(ViewIds.originalLabel).getVisibility());
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> false, 3);
        assertEquals(0, changedPixels(edited, view.photoBitmap));
        assertEquals(View.GONE, studio.findViewById(ViewIds.originalLabel).getVisibility());
    }

    private int galleryRows() {
        // Counts saved editor photos by display-name prefix; try-with-resources closes the cursor.
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media.DISPLAY_NAME + " LIKE 'YFPhoto_%'", null, null)) {
            return c.getCount();
        }
    }

    // Job 8: Save writes the photo and shows the saved panel, whose Instagram and Share buttons send it;
    // back with new edits asks to save, and Save there replaces the gallery file and closes the editor.
    @Test
    public void saveShareAndBackAsksToSave() throws Exception {
        MakeupStudio studio = openOnPhoto(300, 400);
        blush(studio);
        studio.findViewById(ViewIds.btnSave).performClick();
        waitFor(() -> studio.savePanel.isShown());
        assertEquals(View.VISIBLE, studio.savePanel.getVisibility());
        // One gallery row after the first save.
        assertEquals(1, galleryRows());
        assertTrue(((TextView) studio.findViewById(ViewIds.savedFileText)).getText().toString().contains("YFPhoto_"));

        // Registers a package under the targeted share button's package name, so the app finds it
        // installed.
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        instagram.applicationInfo = new ApplicationInfo();
        instagram.applicationInfo.packageName = instagram.packageName;
        instagram.versionCode = 1;
        shadowOf(app.getPackageManager()).installPackage(instagram);
        studio.findViewById(ViewIds.btnShareInstagram).performClick();
        Intent send = next(Intent.ACTION_SEND);
        assertEquals("com.instagram.android", send.getPackage());
        // Kept so the chooser's stream can be checked to be the same saved file.
        Uri saved = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(saved);
        studio.findViewById(ViewIds.btnShareMore).performClick();
        Intent chooser = next(Intent.ACTION_CHOOSER);
        assertEquals(saved, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        // Closes the saved panel before the toolbar's Share button is used.
        studio.findViewById(ViewIds.saveBackButton).performClick();
        studio.findViewById(ViewIds.btnShare).performClick();
        Intent[] shared = new Intent[1];
        // The one-element array lets the lambda keep the intent it popped, because next removes
        // every intent it returns.
        waitFor(() -> (shared[0] = next(Intent.ACTION_CHOOSER)) != null);
        assertNotNull(shared[0]);

        blush(studio);
        // A new edit after saving leaves unsaved changes, so back asks instead of finishing.
        studio.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertFalse(studio.isFinishing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(studio::isFinishing);
        // Still one row after the second save: the editor replaced its earlier file instead of
        // adding one.
        assertEquals(1, galleryRows());
        assertEquals(studio.getString(BrowStrings.msgPhotoSaved), ShadowToast.getTextOfLatestToast());
    }

    // Job 9: a locked tool says so offline, else asks for the app's share/rate flow; sharing unlocks it.
    @Test
    public void lockedToolOpensAfterShare() throws Exception {
        AppShare.setShareCfg("0-60-0-50-1-1-1"); // the server's config: features lock from day 0
        MakeupStudio studio = openOnPhoto(300, 400);
        View lips = studio.findViewById(ViewIds.btnLips);
        // The current network info is kept for restoring; setting null makes the app see no
        // connection.
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        lips.performClick();
        assertEquals(studio.getString(BrowStrings.msgNoInternet), ShadowToast.getTextOfLatestToast());
        // Offline, only a toast appears and no share dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(net).setActiveNetworkInfo(online);
        lips.performClick();
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(share.isShowing());
        // The dialog alone does not open the tool; editorMode stays 0.
        assertEquals(0, studio.editorMode);
        share.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two rounds give the positive button's work time to start the share chooser.
        waitFor(() -> false, 2);
        assertNotNull(next(Intent.ACTION_CHOOSER));
        lips.performClick();
        // After the share, the same click opens the lips tool, mode 3.
        assertEquals(3, studio.editorMode);
    }
}
