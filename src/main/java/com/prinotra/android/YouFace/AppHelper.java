/*
 * Static helpers shared by the app's screens: intents that share photos or text and open store
 * pages or other apps, confirmation dialogs whose buttons run caller callbacks, bitmap scaling and
 * loading, debug drawing of points, face boxes and landmarks over a view, and builders for toolbar
 * views. The public static flags are process-wide settings, and fullLandmarks is the one this file
 * reads: it sets the float stride per face in the two face drawers. The methods keep no state
 * between calls apart from appContext, which init fills.
 */
package com.prinotra.android.YouFace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinotra.android.libapi.AdsMgr;
import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.MediaHelper;
import com.prinotra.android.libapi.ResMgr;

import java.io.File;

/**
 * App-wide helpers: sharing, store links, dialogs, bitmap loading and debug drawing.
 */
public class AppHelper {
    public static int adsMode = 0;              // 0 = no ad dialogs or thumbs
    public static boolean debugMode = false;
    public static boolean limitedMode = false;  // routes the makeup entry through RecentPhotos
    public static boolean modelConfig = false;
    public static boolean fullLandmarks = true; // face blocks of 16 + 212 floats
    public static boolean showLandmarks = true;

    /**
     * Holds the application context rather than the Activity, so keeping it in a static field does
     * not hold on to the activity; null until init runs.
     */
    private static Context appContext = null;

    public static void init(Activity activity) {
        appContext = activity.getApplicationContext();
    }

    public static boolean hasInternet(Context context) {
        return AppUtil.hasInternet(context);
    }

    public static boolean hasWarnOffline() {
        // Always true, so any caller asking whether to warn about being offline gets a yes.
        return true;
    }

    // Installed versionCode of the package, 0 if not installed.
    public static int getAppInstallCode(Context context, String pkg) {
        try {
            // getPackageInfo throws when pkg is not installed; the catch turns that, and any other
            // failure, into 0.
            return context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    // There is no download server: a file counts as downloaded when it is already there.
    public static boolean checkDownloadFile(String url, String path, boolean force) {
        // url and force are not read.
        return new File(path).exists();
    }

    public static void openPlayStore(Activity activity, String pkgOrUrl) {
        try {
            // A value that already starts with market or http is used as the link unchanged;
            // anything else is taken as a package id, so com.example.app becomes a market details
            // link for that id.
            String link = (pkgOrUrl.startsWith("market") || pkgOrUrl.startsWith("http")) ? pkgOrUrl : "market://details?id=" + pkgOrUrl;
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void launchAppPackage(Activity activity, String pkg) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(pkg);
        // getLaunchIntentForPackage returns null when the package is absent or has no launcher
        // entry, and then nothing is started.
        if (intent != null) activity.startActivity(intent);
    }

    public static void shareToInstagram(Activity activity, String nameOrUri) {
        // A content: string is parsed as the URI directly; anything else is treated as a gallery
        // image name and resolved through MediaHelper.
        Uri uri = nameOrUri.startsWith("content:") ? Uri.parse(nameOrUri) : MediaHelper.getImageUriGallery(nameOrUri);
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI without holding storage permission itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // When that one sharing target is installed the intent goes straight to it; otherwise the
        // system chooser lists every app that accepts images.
        if (AppUtil.isAppInstalled(activity, "com.instagram.android")) {
            activity.startActivity(intent.setPackage("com.instagram.android"));
        } else {
            activity.startActivity(Intent.createChooser(intent, null));
        }
    }

    public static void sharePhotoChooser(Activity activity, String name) {
        // name always goes through MediaHelper.getImageUriGallery, with no content: shortcut, and
        // the chooser is always shown.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, MediaHelper.getImageUriGallery(name));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    // Share (text with the store link) or Rate; either then runs onDone. Cancel does nothing.
    public static void showRateShareDlg(Activity activity, Object unused, Runnable onDone) {
        // The package name serves both as the id in the shared store text and as the target for
        // openPlayStore.
        String pkg = activity.getPackageName();
        new AlertDialog.Builder(activity)
                .setMessage("Share or rate the app to unlock this feature.")
                .setPositiveButton("Share", (d, w) -> {
                    Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + pkg);
                    activity.startActivity(Intent.createChooser(intent, null));
                    // onDone runs as soon as the chooser is launched; whether the user actually
                    // shares is not known here.
                    onDone.run();
                })
                .setNeutralButton("Rate", (d, w) -> {
                    openPlayStore(activity, pkg);
                    onDone.run();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Both buttons run after, so the caller continues the same way whether or not the user rates;
     * dismissing with back or an outside tap runs neither.
     */
    public static void showRateLoveDialog(Activity activity, Runnable after) {
        new AlertDialog.Builder(activity)
                .setMessage("Do you like the app? Please rate it.")
                .setPositiveButton("Rate", (d, w) -> {
                    openPlayStore(activity, activity.getPackageName());
                    after.run();
                })
                .setNegativeButton("Later", (d, w) -> after.run())
                .show();
    }

    /**
     * adsMgr is not read. Save runs onSave, Discard finishes the activity without saving, and
     * Cancel only closes the dialog.
     */
    public static void showAskSavingDialog(Activity activity, AdsMgr adsMgr, Runnable onSave) {
        new AlertDialog.Builder(activity)
                .setMessage("Save the changes to the photo?")
                .setPositiveButton("Save", (d, w) -> onSave.run())
                .setNeutralButton("Discard", (d, w) -> activity.finish())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void createNotificationChannel(Context context) {
        // Notification channels exist from API 26 on; on older versions nothing is created.
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel with an id that already exists does not make a second one, so
            // calling this on every start leaves a single channel.
            NotificationChannel channel = new NotificationChannel("YouFace_Channel", "YouFace", NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    public static Bitmap getSaveThumbBitmap(Bitmap bitmap, boolean unused) {
        // Fits the longer side into 300 pixels and never enlarges: 1200x800 gives scale 0.25 and a
        // 300x200 thumb, while 200x100 keeps scale 1. The second parameter is not read.
        float scale = Math.min(1f, 300f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    // Scales the photo so that width * height <= maxArea.
    public static Bitmap getPhotoLimitArea(Bitmap bitmap, long maxArea) {
        // Area changes with the square of the side factor, hence the square root: 4000x3000 with
        // maxArea 3000000 gives sqrt(0.25) = 0.5 and 2000x1500. The long cast keeps width * height
        // from overflowing int.
        double scale = Math.sqrt((double) maxArea / ((long) bitmap.getWidth() * bitmap.getHeight()));
        // The (int) casts round down, so rounding never pushes the area above maxArea; a photo
        // already under maxArea gets a scale above 1 and is enlarged toward it.
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
    }

    public static int getParamInt(int v, float min, float range) {
        // Maps a 0..100 slider value linearly onto min..min + range and rounds: v 50, min 10,
        // range 20 gives 20.
        return Math.round(min + range * v / 100f);
    }

    public static Bitmap loadEditPhoto(Uri uri, String title, boolean unused) {
        try {
            Bitmap bitmap = BitmapHelper.decodeBitmapFromURI(uri, 0, 0);
            if (bitmap == null) return null;
            bitmap = BitmapHelper.modifyImageExif(bitmap, uri, null);
            // Editing draws into this bitmap, so an immutable result is copied to a mutable
            // ARGB_8888 one; a mutable one is returned as is.
            return bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        } catch (Exception e) {
            // Any failure goes to AppUtil.handleException and the caller gets null, the same as
            // when decoding returns null.
            AppUtil.handleException(e);
        }
        return null;
    }

    // Files under the app storage are decoded from disk, anything else from the assets.
    public static Bitmap loadBitmapPath(String path, int sample) {
        // The choice is a plain prefix match on MediaHelper.rootDir; sample is passed unchanged to
        // either decoder.
        return path.startsWith(MediaHelper.rootDir) ? BitmapHelper.decodeBitmapFromFile(path, sample) : ResMgr.getBitmapPath(path, sample);
    }

    public static void setPaintBlur(Paint paint, float r) {
        // A radius of 0 or less removes any mask filter, so one paint can be switched between
        // blurred and sharp.
        paint.setMaskFilter(r > 0 ? new BlurMaskFilter(r, BlurMaskFilter.Blur.NORMAL) : null);
    }

    public static void drawDPtsOnView(Canvas canvas, Matrix matrix, float[] pts, int color) {
        // Maps a copy so the caller's points stay in their own space; the matrix takes them into
        // view space.
        float[] vpts = pts.clone();
        matrix.mapPoints(vpts);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // Points are x,y pairs; the i + 1 bound skips a trailing odd float instead of reading past
        // the end. Each dot has a fixed radius of 3 view pixels.
        for (int i = 0; i + 1 < vpts.length; i += 2) canvas.drawCircle(vpts[i], vpts[i + 1], 3, paint);
    }

    // Landmarks of each face block (header of 16 floats, then 106 x,y points).
    public static void drawDLandmarksOnView(Canvas canvas, Matrix matrix, float[] pts, int faces, boolean numbers) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GREEN);
        // Stride between faces in pts: 16 header floats, plus 212 landmark floats when
        // fullLandmarks is set; with it set, face 2 starts at 456.
        int block = 16 + (fullLandmarks ? 212 : 0);
        // One buffer reused for the 106 mapped points of every face.
        float[] vpts = new float[212];
        for (int f = 0; f < faces; f++) {
            // Reads 106 points right after the face's 16-float header; numbers is not read.
            matrix.mapPoints(vpts, 0, pts, f * block + 16, 106);
            for (int k = 0; k < 106; k++) canvas.drawCircle(vpts[2 * k], vpts[2 * k + 1], 3, paint);
        }
    }

    public static void drawDFacesOnView(Canvas canvas, Matrix matrix, float[] pts, int faces) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        int block = 16 + (fullLandmarks ? 212 : 0);
        for (int f = 0; f < faces; f++) {
            // The first four floats of each face header are taken as left, top, right and bottom.
            RectF rect = new RectF(pts[f * block], pts[f * block + 1], pts[f * block + 2], pts[f * block + 3]);
            // mapRect yields the bounding box of the mapped corners, so under a rotating matrix
            // the drawn box stays axis-aligned and grows.
            matrix.mapRect(rect);
            canvas.drawRect(rect, paint);
        }
    }

    // Vertical item of an icon (iconPx square) over a label in textColor.
    public static View createBarItemView(Activity activity, int iconRes, int iconPx, String label, int padPx, int textColor) {
        LinearLayout item = new LinearLayout(activity);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setPadding(padPx, padPx, padPx, padPx);
        ImageView icon = new ImageView(activity);
        icon.setImageResource(iconRes);
        item.addView(icon, new LinearLayout.LayoutParams(iconPx, iconPx));
        TextView text = new TextView(activity);
        text.setText(label);
        text.setTextColor(textColor);
        // The label keeps default wrap-content parameters; only the icon gets the fixed iconPx
        // square.
        item.addView(text);
        return item;
    }

    public static Button addQuickTabButton(ViewGroup bar, String label, int textColor, View.OnClickListener listener) {
        Button button = new Button(bar.getContext());
        button.setText(label);
        button.setTextColor(textColor);
        button.setOnClickListener(listener);
        // The button goes at the end of bar and is returned so the caller can keep or style it.
        bar.addView(button);
        return button;
    }

    // labels "ON|OFF": the first part shows while the state (tag) is true, the second while false.
    public static View addNewToolButton(ViewGroup bar, int iconRes, String labels, boolean init, View.OnClickListener listener) {
        Button button = new Button(bar.getContext());
        // The icon goes in the top drawable slot, above the text; 0 means no icon.
        if (iconRes != 0) button.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
        // A label with no | gives one part, used for both states since names.length - 1 is then 0.
        String[] names = labels == null ? null : labels.split("\\|");
        // The Boolean tag is the toggle state, read and flipped on each click.
        button.setTag(init);
        if (names != null) button.setText(init ? names[0] : names[names.length - 1]);
        button.setOnClickListener(v -> {
            // The state flips before listener runs, so the listener reads the new state from the
            // view's tag.
            boolean state = !(Boolean) v.getTag();
            v.setTag(state);
            if (names != null) button.setText(state ? names[0] : names[names.length - 1]);
            listener.onClick(v);
        });
        bar.addView(button);
        return button;
    }
}
