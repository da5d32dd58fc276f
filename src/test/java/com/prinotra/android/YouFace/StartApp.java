/*
 * A JUnit method that starts the app from its launcher intent and follows it screen by screen. It
 * grants the permissions the app would otherwise ask for and seeds the provider with three
 * solid-colour photos in the YouFace bucket. Each started intent with an explicit component is
 * built and run to resumed, then settle lets background work finish before the application's
 * shadow is asked for the next intent. The last screen's decor view is printed as a tree and drawn
 * to a PNG in the folder found through Robolectric's test configuration.
 */
package com.prinotra.android.YouFace;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Start runner (not a test of its own): `mvn -q test -Dtest=StartApp`. Starts the manifest's
 * launcher, follows the activities it starts, prints the visible view tree of the last screen and
 * writes it to <build dir>/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Host parts Robolectric leaves empty: granted permissions, gallery rows.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_MEDIA_IMAGES);
        MediaStoreHost media = MediaStoreHost.install();
        // Three light solid colours, one per seeded photo, so they can be told apart on the
        // screenshot.
        int[] colors = {Color.rgb(230, 170, 160), Color.rgb(150, 180, 220), Color.rgb(200, 220, 150)};
        for (int i = 0; i < colors.length; i++) {
            Bitmap bmp = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(colors[i]);
            media.addPhoto("DCIM/YouFace/", "photo" + i + ".jpg", bmp);
        }

        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // Stops when nothing more was started or when an intent has no explicit component, such as
        // a chooser or a share.
        while (next != null && next.getComponent() != null) {
            System.out.println("Start: " + next.getComponent().getShortClassName());
            // Throws ClassCastException if the component is not an Activity.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next).setup().get();
            settle();
            // The application's shadow sees activities started from any context, not only from the
            // current screen.
            next = shadowOf(app).getNextStartedActivity();
        }

        View root = activity.getWindow().getDecorView();
        printTree(root, "");
        // Uses the decor view's laid-out size.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The build dir is the folder of the resource APK that Robolectric's test config names.
        Properties config = new Properties();
        try (InputStream in = StartApp.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        // The PNG goes next to the resource APK named in the config.
        File out = new File(new File(config.getProperty("android_resource_apk")).getParentFile(), "screen.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screen: " + out);
    }

    // Lets the app's worker threads finish and runs what they post to the main thread.
    private static void settle() throws InterruptedException {
        // 20 rounds of a 25 ms sleep and a main-looper idle, about 500 ms in total.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void printTree(View view, String indent) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // Ids without a resource entry name throw here, and fall back to the numeric id.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            line.append(" \"").append(((TextView) view).getText()).append('"');
        // Position and size are relative to the parent.
        line.append(String.format(" [%d,%d %dx%d]", view.getLeft(), view.getTop(), view.getWidth(), view.getHeight()));
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTree(group.getChildAt(i), indent + "  ");
        }
    }
}
