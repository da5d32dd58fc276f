package com.prinotra.android.YouFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinotra.android.libapi.MediaHelper;
import com.prinotra.android.libapi.PrefSave;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private MediaStoreHost media;
    private Uri older, other, newest;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        media = MediaStoreHost.install();
        older = media.addPhoto("DCIM/YouFace/", "older.jpg", photo(Color.RED));
        other = media.addPhoto("DCIM/Camera/", "other.jpg", photo(Color.GREEN));
        newest = media.addPhoto("DCIM/YouFace/", "newest.jpg", photo(Color.BLUE));
    }

    private static Bitmap photo(int color) {
        Bitmap bmp = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return bmp;
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    // Home -> gallery: only the app's bucket, newest first; a tap shows the photo, the menu deletes it.
    @Test
    public void galleryShowsAndDeletesAppPhotos() throws Exception {
        AppMain home = Robolectric.buildActivity(AppMain.class).setup().get();
        home.findViewById(ViewIds.galleryButton).performClick();
        GalleryPhotos gallery = next(home, GalleryPhotos.class);
        settle();
        GridView grid = gallery.findViewById(ViewIds.gridPhotos);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("newest.jpg", grid.getAdapter().getItem(0));

        grid.performItemClick(null, 0, 0);
        ImageViewer viewer = next(gallery, ImageViewer.class);
        assertEquals("newest.jpg", ((TextView) viewer.findViewById(ViewIds.viewerTitle)).getText().toString());
        assertNotNull(((ImageView) viewer.findViewById(ViewIds.viewerImage)).getDrawable());

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(ViewIds.menuDelete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(ViewIds.btnYes).performClick();
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("older.jpg", grid.getAdapter().getItem(0));
        assertEquals(null, MediaHelper.getImageUriGallery("newest.jpg"));
    }

    // Options: turning HD off lowers the photo size level now and on the next start.
    @Test
    public void optionsTurnHdOff() {
        AppMain home = Robolectric.buildActivity(AppMain.class).setup().get();
        home.findViewById(ViewIds.optionsButton).performClick();
        AppOptions options = next(home, AppOptions.class);
        CheckBox hd = options.findViewById(ViewIds.optionHighRes);
        assertEquals(AppMain.highResLevel == 1, hd.isChecked());
        hd.setChecked(true);
        hd.performClick();
        assertFalse(hd.isChecked());
        assertEquals(0, AppMain.highResLevel);
        assertEquals(0, PrefSave.getInt("BeautyImage_HighRes", 1));
    }

    // The editor's picker (ActionNext "Selector") lists every bucket, newest first, and returns the tapped photo.
    @Test
    public void pickerReturnsTappedPhoto() throws Exception {
        Robolectric.buildActivity(AppMain.class).setup();
        Intent intent = new Intent().putExtra("ActionNext", "Selector").putExtra("MaxPhotos", 1);
        RecentPhotos picker = Robolectric.buildActivity(RecentPhotos.class, intent).setup().get();
        settle();
        GridView grid = picker.findViewById(ViewIds.gridPhotos);
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(other, shadowOf(picker).getResultIntent().getData());
    }

    // An image shared from another app goes through the launcher and home straight to the editor.
    @Test
    public void sharedImageOpensEditor() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, older);
        AppSplash splash = Robolectric.buildActivity(AppSplash.class, share).setup().get();
        AppMain home = next(splash, AppMain.class);
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertEquals(MakeupStudio.class.getName(), edit.getComponent().getClassName());
        assertEquals(older, edit.getData());
        assertEquals("Skip", edit.getStringExtra("GoCrop"));
    }

    // A push notification's tap (type 1) opens the editor on the lipstick feature.
    @Test
    public void pushOpensItsFeature() {
        Intent push = new Intent().putExtra("OpenMode", "AlarmPush").putExtra("OpenType", 1);
        AppSplash splash = Robolectric.buildActivity(AppSplash.class, push).setup().get();
        AppMain home = next(splash, AppMain.class);
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertEquals(MakeupStudio.class.getName(), edit.getComponent().getClassName());
        assertEquals("LipStick", edit.getStringExtra("FeaType"));
    }
}
