/*
 * Drives the home screen: onCreate sets up the shared helpers and preferences, initLayout wires
 * the feature buttons, and initApp, called last, starts the native library, the image loader,
 * background model loading and push-alarm scheduling. The first onResume (resumeCount 0) updates
 * the launch and offline counters in onFirstLaunch. It then parses the news string left by the
 * splash screen and chooses between a news popup, the news flipper, the rate dialog and offline
 * warnings. Ads stay untouched until enableAds sets adsReady, and camera and notification
 * permissions finish asynchronously in onRequestPermissionsResult.
 */
package com.prinotra.android.YouFace;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.prinotra.android.libapi.AdsMgr;
import com.prinotra.android.libapi.AppShare;
import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.LibNet;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.MediaHelper;
import com.prinotra.android.libapi.PrefSave;
import com.prinotra.android.libapi.ResMgr;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import tasks.BackgroundTask;

/**
 * Activity for the Home screen.
 */

public class AppMain extends AppCompatActivity
{
    /**
     * Runs once when the class is loaded, so the native library is in place before onCreate
     * reaches initApp and the NativeFunc calls.
     */
    static
    {
        System.loadLibrary("YouFace"); // Load .so and init JNI native-functions.
    }

    // ------------------- Permissions & Modes --------------------- //
    private final int permissionRequestCode = 2001;
    /**
     * Sent with the camera permission request; onRequestPermissionsResult matches it and opens the
     * camera once the user grants access.
     */
    private final int cameraRequestCode = 2002;
    /**
     * Sent with the notification permission request; a grant in onRequestPermissionsResult
     * schedules the push alarm.
     */
    private final int notifyRequestCode = 2003;

    // ------------------------ Variables --------------------- //
    private AppMain activity = null;
    /**
     * Built in onCreate on the ads container. It is resumed only once adsReady is true and is
     * destroyed in onDestroy.
     */
    private AdsMgr adsMgr;
    /**
     * Counts onResume calls. Zero marks the first resume after onCreate, which runs launch
     * bookkeeping and news parsing instead of the plain resume path.
     */
    private int resumeCount = 0;
    /**
     * True once a push alarm should be set: either the screen was opened from a push alarm, or
     * notification permission is available.
     */
    private boolean pushScheduled = false;
    /**
     * Set by enableAds after any startup dialog has been handled; onPause and later onResume calls
     * only pause or resume ads when it is true.
     */
    private boolean adsReady = false;
    /**
     * Time of the previous back press in milliseconds. Zero means none yet, so a first press can
     * never count as the second of a pair.
     */
    private long lastBackPressTime = 0;
    /**
     * News popup from showNewsPopupDialog; dismissPopup closes it and sets it back to null.
     */
    private Dialog popupDialog = null;
    /**
     * Offline warning from showOfflineWarning, kept so repeated calls reuse the visible dialog and
     * onDestroy can dismiss it.
     */
    private Dialog offlineDialog = null;

    // Vars to Handle Settings
    public static boolean exitToBackground = true;
    /**
     * When true, parseNetNews shows the flipper with its default page even when no news item is
     * routed to it.
     */
    public static boolean newsFlipEnabled = false;
    /**
     * Set in initApp from the CPU type that the native init returns; it lowers the default
     * high-res level.
     */
    public static boolean weakCpu = false;
    /**
     * Passed to the native model loader, and also names the folder under MediaHelper.appPath that
     * exitApp deletes.
     */
    public static String modelName = "venus";
    /**
     * Restored from preferences in initApp; defaults to 1, or 0 on weak CPUs.
     */
    public static int highResLevel = 1;
    /**
     * Reset to false on every initApp.
     */
    public static boolean hdEnabled = false;

    // ------------------------------------------------- //
    public static boolean isBetaVersion() { return false; }

    // ---------------- Utility methods ---------------- //
    static private void dismissDialog(Dialog popupDialog, View view) { popupDialog.dismiss(); }

    // ------------------------------------------------- //
    private boolean checkCameraPermission()
    {
        // Returns true when camera permission is already granted. Otherwise it starts the system
        // request and returns false, and the camera is opened later from
        // onRequestPermissionsResult. An exception is reported and the method returns true.
        try {
            int perInfo = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
            if (perInfo != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA},
                    cameraRequestCode
                );
                // False tells the caller not to open the camera now.
                return false;
            }
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
        return true;
    }

    // ------------------------------------------------- //
    private boolean checkNotificationPermission()
    {
        try {
            // Notification permission is only a runtime permission from API 33, so older devices
            // count as granted without a request.
            if (Build.VERSION.SDK_INT < 33) return true;

            final String permission = "android.permission.POST_NOTIFICATIONS";
            int perInfo = ContextCompat.checkSelfPermission(activity, permission);
            if (perInfo != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                    new String[]{permission}, notifyRequestCode
                );
                // False leaves pushScheduled unset; onRequestPermissionsResult calls setPushNotify
                // if the user grants the permission.
                return false;
            }
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
        return true;
    }

    // ------------------------------------------------- //
    private void dismissPopup()
    {
        try {
            // The null check lets the method run when no popup exists, and the field is cleared
            // either way so the next popup starts fresh.
            if (popupDialog != null && popupDialog.isShowing())
                popupDialog.dismiss();
            popupDialog = null;
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    // ------------------------------------------------- //
    private void parseNetNews(final String txtNews)
    {
        // Reads the news text fetched by the splash screen and decides which startup UI to show.
        // On each normal path, either a dialog receives enableAds as its completion callback or
        // enableAds is called directly, so ads start after any popup has been dealt with.
        Log.d("AppMain", "# parseNetNews...");
        try {
            // Null means no news arrived: warn if offline, enable ads, and show the default
            // flipper if it is enabled.
            if (txtNews == null) {
                // Get connection and show offline-news.
                if (!AppHelper.hasInternet(activity))
                    showOfflineWarning();
                enableAds();
                if (newsFlipEnabled)
                    showNewsFlipper(null, null, null);
                return;
            }
            // Fields are separated by pipes; the bracketed regex matches a literal pipe, because a
            // bare | would split between every character. For example
            // "0|AppUrl|img.png|News|None|Hi" gives six fields.
            String[] s = txtNews.split("[|]");
            boolean popupShown = false;
            boolean flipperShown = false;
            // Text with fewer than six fields skips the news item but still goes through the
            // flipper, rate and ads steps below.
            if (s != null && s.length > 5)
            {
                // Parse the Data to an array.
                final int newsPopType = AppUtil.parseInt(s[0].trim());
                final String newsActTitle = s[1].trim();
                String newsImageUrl = s[2].trim();
                final String newsActForce = s[3].trim();
                final String newsTitle = s[4].trim();
                final String newsMsg = s[5].trim();

                // Get news-image from URL and generate thumb by saving/loading.
                Bitmap newsBmp = null;
                // Only http or https URLs are fetched. The image is stored under appPath/news/
                // with the URL's file name and decoded from that file, so a failed download leaves
                // newsBmp null.
                if (newsImageUrl.startsWith("http:") || newsImageUrl.startsWith("https:")) {
                    String sFile = AppUtil.getFileName(newsImageUrl);
                    String savePath = MediaHelper.appPath + "news/" + sFile;
                    Log.d("AppMain", " Checking news file: " + savePath);
                    boolean hasFile = AppHelper.checkDownloadFile(newsImageUrl, savePath, false);
                    if (hasFile)
                        newsBmp = BitmapHelper.decodeBitmapFromFile(savePath, 1);
                }

                // A flipper item needs both a decoded image and an action word starting with News;
                // anything else goes to the popup, even without an image.
                if (newsBmp != null && newsActForce.startsWith("News")) {
                    // Show on news-flipper only!
                    String packageApp = getPackageName();
                    // The second field is used as a package when it contains a dot and is not
                    // AppUrl; otherwise the store link points at this app.
                    if (!newsActTitle.equals("AppUrl") && newsActTitle.indexOf(".") >= 0)
                        packageApp = newsActTitle;
                    final String pkg_name = packageApp;

                    // Tapping the news page opens the store entry for the chosen package.
                    showNewsFlipper(newsMsg, newsBmp, () -> AppHelper.openPlayStore(activity, pkg_name));
                    flipperShown = true;
                } else {
                    // Show on news-popup dialog. Auto show news-flipper after that.
                    showNewsPopupDialog(newsPopType, newsActTitle, newsActForce, newsTitle, newsMsg, newsBmp, this::enableAds);
                    popupShown = true;
                }
            }
            // The default flipper is shown only when the news item did not already fill it.
            if (!flipperShown && newsFlipEnabled)
                showNewsFlipper(null, null, null);
            // Check Auto show rate if there is no popup shown.
            if (!popupShown) {
                // The rate dialog appears when the launch total is a multiple of 15, for example
                // on launches 15 and 30. onFirstLaunch runs just before this in onResume, so the
                // total already includes the current launch.
                int run = PrefSave.getInt("App_Launch_Total", 0);
                if ((run % 15) == 0) {
                    AppHelper.showRateLoveDialog(activity, this::enableAds);
                    popupShown = true;
                }
            }
            // Ads are enabled here only when no dialog will call enableAds on close.
            if (!popupShown) enableAds();
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    private void enableAds()
    {
        // Set before resuming, so that from now on onPause and later resumes manage the ads. The
        // null check covers an onCreate that failed before adsMgr was built.
        adsReady = true;
        if (adsMgr != null)
            adsMgr.resume(2);
    }

    // ------------------------------------------------- //
    private void openCamera()
    {
        try {
            // Callers must have confirmed camera permission first, either through
            // checkCameraPermission or through the permission result.
            Intent intent = new Intent(activity, CameraTaker.class);
            intent.putExtra("CoMode", "NEW");
            startActivity(intent);
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    // ------------------------------------------------- //
    private void openGallery()
    {
        try {
            // Opens the photo gallery screen with CoMode set to Start.
            Intent intent = new Intent(activity, GalleryPhotos.class);
            intent.putExtra("CoMode", "Start");
            startActivity(intent);
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    // ------------------------------------------------- //
    private void openMakeupStudio(String type)
    {
        // In limited mode the user first picks exactly one photo from recent photos, and
        // ActionNext forwards it to the makeup studio; otherwise the studio opens directly.
        // FeaType is added only for a non-null type, so null opens the studio without a preset
        // feature.
        try {
            // Limited mode: pick one photo first.
            if (AppHelper.limitedMode) {
                Intent intent = new Intent(activity, RecentPhotos.class);
                intent.putExtra("CoMode", "Makeup");
                // DO SOME FEATURE NAME!
                if (type != null) intent.putExtra("FeaType", type);
                intent.putExtra("MaxPhotos", 1);
                intent.putExtra("ActionNext", "MakeupStudio");
                intent.putExtra("ActionTitle", getString(BrowStrings.pickPhotoTitle));
                startActivity(intent);
            } else {
                Intent intent = new Intent(activity, MakeupStudio.class);
                intent.putExtra("CoMode", "Makeup");
                // DO SOME FEATURE NAME!
                if (type != null) intent.putExtra("FeaType", type);
                startActivity(intent);
            }
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    // ------------------------------------------------- //
    public static boolean isWeakCpu() { return weakCpu; }

    // ------------------------------------------------- //
    public static void loadResDecor(Activity activity)
    {
        // Static so that prepareApiData can call it from its background task with only an
        // Activity. Within each init call the arrays have matching lengths (three for the decor
        // prefixes, five for the overlay suffixes), so adding a group means extending every array
        // in that call. TYPE_HATBOW appears twice, paired with two different suffixes.
        try {
            // Init data for Res Header.
            ResMgr.loadHeader(activity, HeaderRes.header);
            // Init datas for Res Decor.
            DecorMgr.init(activity, new int[] {4, 1, 8},
                    new String[] {"dcart_", "frames_", "fstyle_"},
                    new int[] {2, 3, 2},
                    new String[] {null, null, null});
            // Init Cfg-type for FacyLive.
            FacyLive.initCfgTypes(new int[] {FacyLive.TYPE_EXTRA, FacyLive.TYPE_NECKLE, FacyLive.TYPE_EGLASS, FacyLive.TYPE_HATBOW, FacyLive.TYPE_HATBOW},
                new String[] {"_fpaint", "_neckle", "_eglass", "_hbow", "_hats"});
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    // ---------------- Main methods ---------------- //
    /**
     * Show and handle Offline v-dialog.
     */
    public boolean showOfflineWarning()
    {
        // Shows a non-cancellable offline dialog only when the last news popup was stored with
        // force flag 2 by showNewsPopupDialog. Returns true when such a dialog is showing or was
        // just shown, and false when the flag differs or building fails.
        Log.d("AppMain", "# checkShowWarnNewsOffline...");
        try {
            int forceInt = PrefSave.getInt("App_NewsPopup_Force", 0);
            if (forceInt != 2) return false;
            // Reuses the visible dialog, so repeated resumes while offline do not stack copies.
            if (offlineDialog != null && offlineDialog.isShowing()) return true;

            Dialog popupDialog = new Dialog(activity, ResourceIds.popupStyle);
            popupDialog.setContentView(LayoutIds.infoDialog);
            // The dialog cannot be cancelled, and retry is the only button left visible; retry
            // opens the store listing once a connection exists but does not dismiss the dialog.
            popupDialog.setCancelable(false);
            // Set default Data.
            TextView dlgTitle = popupDialog.findViewById(ViewIds.dialogTitle);
            dlgTitle.setText(BrowStrings.offlineTitle);
            ImageView dlgImage = popupDialog.findViewById(ViewIds.dialogImage);
            dlgImage.setImageResource(ResourceIds.defaultLogo);
            TextView dlgMessage = popupDialog.findViewById(ViewIds.dialogMessage);
            dlgMessage.setText(BrowStrings.offlineMessage);

            Button btnRateLove = popupDialog.findViewById(ViewIds.closeButton);
            btnRateLove.setVisibility(View.GONE);
            Button btnShowApp = popupDialog.findViewById(ViewIds.okButton);
            btnShowApp.setText(BrowStrings.retry);
            btnShowApp.setOnClickListener(view -> {
                // Without a connection the button only shows a toast and the dialog stays open.
                if (!AppHelper.hasInternet(activity)) {
                    DlgUtil.showToast(activity, getString(BrowStrings.noInternet));
                    return;
                }
                // Go to app link on Google Play.
                String packageApp = getPackageName();
                AppHelper.openPlayStore(activity, packageApp);
            });
            btnShowApp.setVisibility(View.VISIBLE);
            Button btnOtherApps = popupDialog.findViewById(ViewIds.altButton);
            btnOtherApps.setVisibility(View.GONE);
            Button btnDismiss = popupDialog.findViewById(ViewIds.cancelButton);
            btnDismiss.setVisibility(View.GONE);

            popupDialog.show();
            // Stored so the next call can detect the visible dialog and onDestroy can dismiss it.
            offlineDialog = popupDialog;
            return true;
        }
        catch (Exception e) {
            AppUtil.handleException(e);
            return false;
        }
    }

    // ------------------------------------------------- //
    public void clearPushNotify()
    {
        // Cancels any pending push alarm and removes all notifications posted by the app. For
        // AlarmManager.cancel to find the alarm, the PendingIntent must match the one from
        // setPushNotify in target class and request code 1435. Intent extras are not part of that
        // match.
        Log.d("AppMain", "# clearPushNotify...");
        try {
            Intent intent = new Intent(activity, PushReceiver.class);
            // From API 31 a PendingIntent must declare its mutability; setPushNotify uses the same
            // flags.
            int flags = Build.VERSION.SDK_INT >= 31 ?
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                    PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent sender = PendingIntent.getBroadcast(activity, 1435, intent, flags);
            AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sender);

            NotificationManager notifyMgr = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            notifyMgr.cancelAll();
        }
        catch(Exception e) {
            AppUtil.handleException(e);
        }
    }

    // ------------------------------------------------- //
    public void onFirstLaunch()
    {
        // Called from the first onResume. It keeps three counters in preferences: total launches,
        // consecutive offline launches, and how many of those launches reached the offline
        // threshold.
        Log.d("AppMain", "# doActionFirstLaunch... ");
        try {
            int offlineCount = PrefSave.getInt("App_Offline_Count", 0);
            int forceCount = PrefSave.getInt("App_ShowForce_Count", 0);
            int runCnt = PrefSave.getInt("App_Launch_Total", 0);
            long cTime = System.currentTimeMillis();
            // The stored install time defaults to the current time, so getting that exact value
            // back means nothing was saved yet, and it is written now.
            long fTime = PrefSave.getLong("App_Install_Time", cTime);
            if (fTime == cTime) PrefSave.setLong("App_Install_Time", cTime);
            // Any online launch resets both offline counters; an offline launch extends the streak
            // by one.
            if (AppHelper.hasInternet(activity)) {
                offlineCount = 0;
                forceCount = 0;
            } else offlineCount++;
            runCnt++;
            // Update values to PrefSave.
            PrefSave.setInt("App_Launch_Total", runCnt);
            PrefSave.setInt("App_Offline_Count", offlineCount);

            // Example: the 20th offline launch in a row gives offlineCount 20 and forceCount 1.
            // Each further offline launch adds one, so on the 24th forceCount reaches 5 and
            // isForce becomes true.
            final int OFFLINE_MIN = 20;
            if (offlineCount >= OFFLINE_MIN && !AppHelper.hasInternet(activity))
                forceCount++;
            PrefSave.setInt("App_ShowForce_Count", forceCount);

            // # Show warning dialog #.
            Log.addMsg(String.format("RunCnt: %d. OffCnt: %d", runCnt, offlineCount));
            // With isForce the offline dialog hides its cancel button, so only a successful retry
            // closes it.
            if (offlineCount >= OFFLINE_MIN) {
                boolean isForce = (forceCount >= 5);
                if (!isBetaVersion() && AppHelper.hasWarnOffline()) {
                    showOfflineDialog(isForce);
                }
            }
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    // ------------------------------------------------- //
    public void prepareApiData(final boolean loadDecor)
    {
        Log.d("AppMain", "# doPrepareApiData... " + loadDecor);
        // Loads decor resources (only when loadDecor is true), then the native detector models,
        // then checks for online decor, all inside BackgroundTask's doInBackground. A failure is
        // only reported through handleException, and onPostExecute ignores the result.
        new BackgroundTask<Boolean>(){
            @Override
            protected void onPreExecute() { }

            @Override
            protected Boolean doInBackground() {
                try {
                    // Load Res-Decor if needed.
                    if (loadDecor) loadResDecor(activity);
                    // Load Models for Detector and Beautifier.
                    NativeFunc.setDetType(0);
                    // setDetType is called immediately before loadAppModel, and that order is kept
                    // here.
                    NativeFunc.loadAppModel(MediaHelper.appPath, modelName, AppHelper.modelConfig);
                    // Check download Decor online if needed!
                    DecorMgr.checkDownloadDecorOnline();
                    return true;
                }
                catch (Exception e) {
                    AppUtil.handleException(e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
            }
        }.execute(activity);
    }

    // ------------------------------------------------- //
    public void exitApp()
    {
        // Shuts down native state and ads, deletes the model folder, finishes the activity and
        // then kills the process.
        try {
            NativeFunc.exitApp();
            AdsMgr.onExitApp();
            // Clear cached folder if needed!
            String cachePath = MediaHelper.appPath + modelName + "/";
            MediaHelper.deleteFolder(cachePath);

            finish();
            // Try to kill completed process!
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        catch(Exception e) {
            AppUtil.handleException(e);
        }
    }

    // ------------------------------------------------- //
    public void initApp(final boolean afterCrash)
    {
        // Called last in onCreate, after PrefSave, MediaHelper and the layout are ready, because
        // it reads preferences, starts model loading and may launch other screens.
        Log.d("AppMain", "# initApp...");
        try {
            // The returned CPU type indexes the modelNames table below; 1 (ARM7) and 3 (x86) mark
            // the device as weak.
            int cpuType = NativeFunc.initApp(isBetaVersion());
            weakCpu = (cpuType == 1 || cpuType == 3); // ARM7 or x86_32!
            if (Log.enabled) {
                final String[] modelNames = {"Unknown", "ARM7", "ARM8", "x86", "x86_64"};
                Log.addMsg(String.format("CPU type: %s. Weak device: %b", modelNames[cpuType], weakCpu));
            }
            // Restore settings for HD & MaxSize.
            highResLevel = PrefSave.getInt("BeautyImage_HighRes", (!weakCpu) ? 1 : 0);
            hdEnabled = false;
            Log.d("AppMain", " Photo MaxSz = 1600, HD = 2048");

            // Configures the shared ImageLoader singleton: memory cache entries sized to 170x170,
            // disk cache entries to 256x256, one cached size per image in memory, MD5 file names,
            // and last-in-first-out task order so the newest requests load first.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity)
                    .memoryCacheExtraOptions(170, 170)
                    .diskCacheExtraOptions(256, 256, null)
                    .threadPriority(3)
                    .denyCacheImageMultipleSizesInMemory()
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .build();
            ImageLoader.getInstance().init(config);

            // Init data for API/DecorMgr/Resource.
            prepareApiData(afterCrash);

            // Check-handle CoMode after startup!
            Intent intent = getIntent();
            // CoMode PushAlarm maps the push type to a feature screen and marks the push as
            // scheduled without asking for notification permission. CoMode External passes the
            // shared image URI straight to the makeup studio with GoCrop set to Skip.
            String coMode = intent.getStringExtra("CoMode");
            if (coMode != null && coMode.equalsIgnoreCase("PushAlarm")) {
                int pushType = intent.getIntExtra("PushType", -1);
                handlePushType(pushType);
                pushScheduled = true;
            }
            else if (coMode != null && coMode.equalsIgnoreCase("External")) {
                Uri dUri = intent.getData();
                if (dUri != null) {
                    Intent outIntent = new Intent(activity, MakeupStudio.class);
                    outIntent.putExtra("CoMode", "Makeup");
                    outIntent.putExtra("GoCrop", "Skip");
                    outIntent.setData(dUri);
                    startActivity(outIntent);
                }
            }

            // Init push notify.
            clearPushNotify();
            // Pending alarms are cleared first; one new alarm is then set when the permission is
            // present or the launch came from a push. If the permission request is still open,
            // onRequestPermissionsResult schedules the alarm later.
            if (!pushScheduled)
                pushScheduled = checkNotificationPermission();
            if (pushScheduled)
                setPushNotify();

            // Seeds the app's random generator once per start.
            AppUtil.seedRand();

            // Beta-only diagnostics: GL errors and logs are routed to the app log, and version,
            // screen size, language and hardware acceleration are recorded.
            if (isBetaVersion()) {
                GLFUtil.setDebugListener(new GLFUtil.DebugListener() {
                    @Override
                    public void onError(Exception e) {
                        AppUtil.handleException(e);
                    }
                    @Override
                    public void onLog(String tag, String msg) {
                        Log.d(tag, msg);
                    }
                });
                int apiLevel = Build.VERSION.SDK_INT;
                String deviceVer = String.format("App version: %s. Device API=%d.", AppUtil.versionName, apiLevel);
                Log.addTst(activity, deviceVer);
                Size screenSize = AppUtil.getScreenSize(activity);
                Log.addMsg(String.format("Screen: [%d, %d].", screenSize.getWidth(), screenSize.getHeight()));
                Log.addMsg("Language: " + AppUtil.getLangFlag());
                // Check hardware-Accelerated enabled!
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // Hardware acceleration is read after a 100 ms delay on the main looper.
                    Log.addMsg("HW Accelerated: "+ getWindow().getDecorView().isHardwareAccelerated());
                }, 100);
                Log.startupMode = false;
            }
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    // ------------------------------------------------- //
    public void initLayout()
    {
        // Binds each home button to its destination. Most feature buttons go through
        // openMakeupStudio with a FeaType name, and the camera button waits for the permission
        // check.
        Log.d("AppMain", "# initLayout... ");
        try {
            if (isBetaVersion()) {
                View btnHelp = findViewById(ViewIds.debugButton);
                btnHelp.setOnClickListener(view -> {
                });
            }
            View btnOpt = findViewById(ViewIds.optionsButton);
            btnOpt.setOnClickListener(view -> {
                startActivity(new Intent(activity, AppOptions.class));
            });

            findViewById(ViewIds.makeupButton).setOnClickListener(view -> openMakeupStudio(null));

            findViewById(ViewIds.cosplayButton).setOnClickListener(view -> openMakeupStudio("FaceArt"));

            findViewById(ViewIds.cameraButton).setOnClickListener(view -> {
                // If permission is missing, the request starts here and onRequestPermissionsResult
                // opens the camera.
                if (checkCameraPermission())
                openCamera();
            });

            findViewById(ViewIds.galleryButton).setOnClickListener(view -> openGallery());
            findViewById(ViewIds.moreAppsButton).setOnClickListener(view -> {
                startActivity(new Intent(activity, MoreApps.class));
            });

            findViewById(ViewIds.looksButton).setOnClickListener(view -> openMakeupStudio("FaceStyle"));
            findViewById(ViewIds.lipstickButton).setOnClickListener(view -> openMakeupStudio("LipStick"));
            findViewById(ViewIds.hairDyeButton).setOnClickListener(view -> openMakeupStudio("HairDye"));

            findViewById(ViewIds.skinSmoothButton).setOnClickListener(view -> openMakeupStudio("SkinSmooth"));

            /* Set custom fonts for the title texts.
             * Check assets->fonts.
             */
            TextView titleView = findViewById(ViewIds.titleText);
            // Fonts are loaded from assets after all buttons are bound, so a missing font file
            // only skips the styling; the exception is caught and reported.
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Jester.ttf");
            titleView.setTypeface(font);

            TextView ptitleView = findViewById(ViewIds.subtitleText);
            font = Typeface.createFromAsset(getAssets(), "fonts/Wedding.ttf");
            ptitleView.setTypeface(font);
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    // -------------------------------------------------------------------- //
    /**
     * Handle click Push-button action!
     * @return true if handled OK.
     */
    public boolean handlePushType(int pushType)
    {
        // Maps push types 0 to 4 to the action prefixes that handlePushAction understands. Other
        // values do nothing but still return true; false comes only from an exception.
        try {
            if (pushType == 0)
                handlePushAction("Looks:");
            else if (pushType == 1)
                handlePushAction("Lipstick:");
            else if (pushType == 2)
                handlePushAction("Cosplay:");
            else if (pushType == 3)
                handlePushAction("Camera:");
            else if (pushType == 4)
                handlePushAction("HairDye:");
        }
        catch (Exception e) {
            AppUtil.handleException(e);
            return false;
        }
        return true;
    }

    /**
     * Handler PushActionCode!
     * @param mAction is action String value for Push.
     */

    public void handlePushAction(String mAction)
    {
        // Actions are matched by prefix. Strings starting with market or http go to the store, the
        // feature prefixes match those built by handlePushType, and an unknown string does
        // nothing. A null action throws and the catch reports it.
        try {
            // Handle Push-alarm action here!
            if (mAction.startsWith("market") || mAction.startsWith("http")) {
                // Open URL to the Google Playstore with app-URI!
                AppHelper.openPlayStore(activity, mAction);
            }
            else if (mAction.startsWith("Looks:")) {
                openMakeupStudio("FaceStyle");
            }
            else if (mAction.startsWith("Lipstick:")) {
                openMakeupStudio("LipStick");
            }
            else if (mAction.startsWith("Cosplay:")) {
                openMakeupStudio("FaceArt");
            }
            else if (mAction.startsWith("Camera:")) {
                // 1. Check camera-permission
                if (checkCameraPermission())
                // 2. Open camera Taker.
                openCamera();
            }
            else if (mAction.startsWith("HairDye:")) {
                openMakeupStudio("HairDye");
            }
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    // ------------------------------------------------- //
    public void setPushNotify()
    {
        // Schedules one wake-up alarm that fires PushReceiver after twelve hours (10 seconds in
        // beta), moving through the notification texts one step per call.
        Log.d("AppMain", "# setPushNotify...");
        try {
            final long ONE_MINUTE = 60;
            final long ONE_HOUR = ONE_MINUTE * 60;
            final long TWELVE_HOUR = ONE_HOUR * 12;
            // delayTime is in seconds: 12 × 60 × 60 = 43200. It is multiplied by 1000 below to
            // give milliseconds.
            long delayTime = isBetaVersion() ? 10 : TWELVE_HOUR;

            // Load messages for notification.
            final String[] title = getResources().getStringArray(LayoutResIds.notifyTitles);
            final String[] array = getResources().getStringArray(LayoutResIds.notifyTexts);
            // The stored index advances by one per call and wraps to 0. For example, with 5 texts
            // a stored 4 becomes 5, which is out of range and resets to 0. The initial -1 makes
            // the first call use index 0. The titles array must have at least as many entries as
            // the texts array, because both are read at pushIdx.
            int pushIdx = PrefSave.getInt("AlarmPush_MsgIdx", -1);

            pushIdx++;
            if (pushIdx < 0 || pushIdx >= array.length) pushIdx = 0;
            PrefSave.setInt("AlarmPush_MsgIdx", pushIdx);

            // Set push notify.
            Intent intent = new Intent(this, PushReceiver.class);
            intent.putExtra("alarm_type", pushIdx);
            intent.putExtra("alarm_title", title[pushIdx]);
            intent.putExtra("alarm_text", array[pushIdx]);

            int flags = Build.VERSION.SDK_INT >= 31 ?
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                PendingIntent.FLAG_UPDATE_CURRENT;
            // Same request code and target as clearPushNotify, so that method can cancel this
            // alarm; FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent.
            PendingIntent sIntent = PendingIntent.getBroadcast(activity, 1435, intent, flags);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Elapsed-realtime time counts from boot, so clock changes do not shift the alarm; the
            // WAKEUP type wakes the device, and setAndAllowWhileIdle lets the alarm fire in idle
            // mode.
            long atTime = SystemClock.elapsedRealtime() + delayTime * 1000;
            alarmManager.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP, atTime, sIntent);
            Log.d("AppMain", " Set push done! id=" + pushIdx + ". Msg: " + array[pushIdx]);
        }
        catch (SecurityException ex) {
            AppUtil.handleException(ex);
        }
        catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    // ------------------------------------------------- //
    public void showNewsFlipper(final String sText, final Bitmap theBmp, final Runnable aTask)
    {
        // Rebuilds the flipper pages 10 seconds after the call and then flips every 10 seconds.
        // Pages come from the predefined arrays, plus one page for the downloaded news image when
        // both the bitmap and the click task are given.
        Log.d("AppMain", "# showNewsFlipper ... ");
        final Activity activity = AppMain.this;
        ViewFlipper flipView = activity.findViewById(ViewIds.newsFlipper);
        // Add flipped views with delay!
        flipView.postDelayed(() -> {
            try
            {
                // Old pages are removed first, so repeated calls replace the pages instead of
                // adding to them.
                flipView.removeAllViews();

                ViewGroup.LayoutParams imageLP = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                // Prepare Res-DATA for News onDefine!
                int[] NEWS_LOGO = {ResourceIds.newsLogo};
                // NEWS_LOGO, NEWS_TEXT and POINT_TO are read at the same index: index i gives the
                // image, caption and click action of predefined page i, and a null action leaves
                // that page without a click handler.
                int[] NEWS_TEXT = {BrowStrings.newsDefault};
                Runnable[] POINT_TO = {null};

                int count = NEWS_LOGO.length;
                // Example: one predefined page plus a news item gives count 2, and index 1 is the
                // news page, which shows theBmp and sText.
                if (aTask != null && theBmp != null) count++;

                int pad = AppUtil.dp2Px(7);
                int pad1 = AppUtil.dp2Px(1);
                int txtSize = AppUtil.dp2Px(21);

                // Pages are added from the highest index down, so the news page is added first and
                // appears before the predefined one.
                for (int i = count - 1; i >= 0; i--) {
                    FrameLayout pageLayout = new FrameLayout(activity);
                    pageLayout.setPadding(pad1, pad1, pad1, pad1);
                    // Image logo for popup-screen!
                    ImageView imageView = new ImageView(activity);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Clipping to the outline lets the rounded background shape crop the image.
                    imageView.setClipToOutline(true);
                    imageView.setBackgroundResource(ResourceIds.roundBackground);
                    if (i < NEWS_LOGO.length) {
                        imageView.setImageResource(NEWS_LOGO[i]);
                    }
                    else {
                        imageView.setImageBitmap(theBmp);
                    }
                    // Display frame text!
                    TextView txtView = new TextView(activity);
                    txtView.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                    txtView.setPadding(pad, pad, pad, pad);
                    txtView.setTextColor(Color.WHITE);
                    // The size is given in pixels because txtSize was already converted from 21
                    // dp.
                    txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
                    txtView.setShadowLayer(2, 0, 0, Color.DKGRAY);
                    // Set text for predefine images!
                    if (i < NEWS_LOGO.length) {
                        txtView.setText(NEWS_TEXT[i]);
                    } else {
                        txtView.setText(sText);
                    }
                    // Add flip-views to layout.
                    pageLayout.addView(imageView, imageLP);
                    pageLayout.addView(txtView);
                    pageLayout.setBackgroundResource(ResourceIds.pageBackground);

                    // Add click actions!
                    if (i < NEWS_LOGO.length) {
                        if (POINT_TO[i] != null) {
                            final int idx = i;
                            pageLayout.setOnClickListener(view -> { POINT_TO[idx].run(); });
                        }
                    } else if (aTask != null) {
                        pageLayout.setOnClickListener(view -> { aTask.run(); });
                    }
                    // Add flipper pages to FlipView.
                    flipView.addView(pageLayout, imageLP);
                }
                // Set animation for flipper-view.
                flipView.setInAnimation(activity, AttrIds.flipperIn);
                flipView.setOutAnimation(activity, AttrIds.flipperOut);
                flipView.setFlipInterval(10000);
                flipView.startFlipping();
            }
            catch (Exception e) {
                AppUtil.handleException(e);
            }
        }, 10000);
    }

    // ------------------------------------------------- //
    public void showNewsPopupDialog(final int popupFlag, final String defaultPkg,
        final String actionName, final String titleText, final String messageText,
        final Bitmap newsBmp, final Runnable runAfter)
    {
        Log.d("AppMain", "# showNewsPopupDialog...");
        try {
            // Check if user have installed this app before!
            String actionPkg = (!defaultPkg.equals("AppUrl") && defaultPkg.indexOf(".") >= 0) ? defaultPkg : getPackageName();
            // A flag-0 popup is skipped when the target app is installed at or above the version
            // after the dash in actionName. For example, Update-120 with installed code 130 skips
            // it; with no dash any installed version skips it. runAfter still runs on skip, so ads
            // get enabled. The flag is saved below for showOfflineWarning, which only warns for
            // flag 2.
            if (popupFlag == 0) { // Skip if app had been installed!
                String marPackage = AppUtil.getAppPackage(actionPkg);
                int verCode = AppHelper.getAppInstallCode(activity, marPackage);
                if (verCode > 0) {
                    // Found app was installed! Compare versions...
                    String[] newActs = actionName.split("-");
                    int newVersion = (newActs != null && newActs.length > 1) ? AppUtil.parseInt(newActs[1]) : 0;
                    if (verCode >= newVersion) {
                        Log.toast(activity, "Skip newsPopup! Cuz app was installed newer! " + verCode);
                        if (runAfter != null) runAfter.run();
                        return;
                    }
                }
            }
            // -------------------------------------- //

            // Display information on v-dialog!
            popupDialog = new Dialog(AppMain.this, ResourceIds.popupStyle);
            popupDialog.setCancelable(false);
            popupDialog.setCanceledOnTouchOutside(false);
            LayoutInflater infl = LayoutInflater.from(this);
            ViewGroup dlgLayout = (ViewGroup)infl.inflate(LayoutIds.newsPopup, null);
            // Limit the size of the dialog!
            Size scrSize = AppUtil.getScreenSize(this);
            // Width is the screen width minus 40 dp; height is twice the width, capped at the
            // screen height minus 200 dp. For example, 1080x2340 px at density 3 gives width 960
            // and height min(1920, 1740) = 1740.
            int dWid = scrSize.getWidth() - AppUtil.dp2Px(40);
            int dHei = Math.min(dWid * 2, scrSize.getHeight() - AppUtil.dp2Px(200));
            // Show popup dialog with maxSize, not exceed screen bounds!
            popupDialog.setContentView(dlgLayout, new ViewGroup.LayoutParams(dWid, dHei));
            // Save news-force for next handle!
            PrefSave.setInt("App_NewsPopup_Force", popupFlag);

            // Init layout for button.
            if (popupFlag == 0) {
                // Close and cancel buttons are wired only for flag 0, and only then does the
                // action button dismiss the dialog. With other flags the non-cancellable dialog
                // stays open after the store is opened.
                Button rateLove = popupDialog.findViewById(ViewIds.closeButton);
                rateLove.setOnClickListener(view -> {
                    if (runAfter != null) runAfter.run();
                    dismissPopup();
                });
                rateLove.setVisibility(View.VISIBLE);

                Button cancelBtn = popupDialog.findViewById(ViewIds.cancelButton);
                cancelBtn.setText(BrowStrings.cancel);
                cancelBtn.setOnClickListener(view -> {
                    if (runAfter != null) runAfter.run();
                    dismissPopup();
                });
                cancelBtn.setVisibility(View.VISIBLE);
            }
            // ---------------------------------- //
            if (newsBmp != null)
            {
                ImageView imgView = popupDialog.findViewById(ViewIds.newsImage);
                imgView.setImageBitmap(newsBmp);
            }

            TextView txtView = popupDialog.findViewById(ViewIds.titleText);
            // A title or message starting with None is hidden, so the news text can leave either
            // one out.
            if (titleText == null || titleText.startsWith("None"))
                txtView.setVisibility(View.GONE);
            else
                txtView.setText(titleText);

            txtView = popupDialog.findViewById(ViewIds.dialogMessage);
            if (messageText == null || messageText.startsWith("None"))
                txtView.setVisibility(View.GONE);
            else
                txtView.setText(messageText);
            // Handle News action.
            Button newsButton = popupDialog.findViewById(ViewIds.actionButton);
            int actText = BrowStrings.defaultAction;
            // The button label comes from the action word's prefix; any other word keeps the
            // default label.
            if (actionName.startsWith("Update")) {
                actText = BrowStrings.update;
            } else if (actionName.startsWith("Trynow")) {
                actText = BrowStrings.tryNow;
            } else if (actionName.startsWith("Install")) {
                actText = BrowStrings.install;
            }
            newsButton.setText(actText);
            newsButton.setOnClickListener(view -> {
                // runAfter runs on every press, so with non-zero flags repeated presses call it
                // again.
                if (runAfter != null) runAfter.run();
                if (popupFlag == 0) dismissPopup();
                AppHelper.openPlayStore(activity, actionPkg);
            });
            // Show v-dialog.
            popupDialog.show();
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    // ------------------------------------------------- //
    public void showOfflineDialog(final boolean forceQuit)
    {
        // Builds a non-cancellable offline notice from the shared info layout. Retry closes it
        // only once a connection exists, and forceQuit keeps the cancel button hidden so retry is
        // the only way out. Unlike showOfflineWarning, this dialog is not kept in a field, so
        // onDestroy does not dismiss it.
        try {
            Dialog dialog = new Dialog(activity, ResourceIds.popupStyle);
            dialog.setContentView(LayoutIds.infoDialog);
            dialog.setCancelable(false);
            // Set default Data.
            TextView dlgTitle = dialog.findViewById(ViewIds.dialogTitle);
            dlgTitle.setText(BrowStrings.offlineTitle);
            ImageView dlgImage = dialog.findViewById(ViewIds.dialogImage);
            dlgImage.setImageResource(ResourceIds.defaultLogo);
            TextView dlgMessage = dialog.findViewById(ViewIds.dialogMessage);
            dlgMessage.setText(BrowStrings.offlineNotice);
            // Handle button Actions!
            Button actButton = dialog.findViewById(ViewIds.closeButton);
            actButton.setVisibility(View.GONE);
            // Retry Button.
            Button retryButton = dialog.findViewById(ViewIds.okButton);
            retryButton.setText(BrowStrings.retry);
            retryButton.setBackgroundResource(ResourceIds.retryBackground);
            retryButton.setTextColor(Color.WHITE);
            retryButton.setOnClickListener(view -> {
                if (!AppHelper.hasInternet(activity)) {
                    DlgUtil.showToast(activity, getString(BrowStrings.noInternet));
                    return;
                }
                DlgUtil.showToast(activity, getString(BrowStrings.retry));
                dialog.dismiss();
            });
            Button btnCancel = dialog.findViewById(ViewIds.altButton);
            btnCancel.setVisibility(View.GONE);

            if (!forceQuit) {
                btnCancel.setText(BrowStrings.cancel);
                btnCancel.setOnClickListener(view -> {
                    dialog.dismiss();
                });
                btnCancel.setVisibility(View.VISIBLE);
            }
            Button btnContact = dialog.findViewById(ViewIds.cancelButton);
            btnContact.setVisibility(View.GONE);
            // Show dialog.
            dialog.show();
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    // ---------------------------- FUNCTION CALLBACK ------------------------------- //
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.appMain);
        // Assigned before any helper runs, because the helpers, dialogs and permission checks use
        // this field as their context.
        activity = this;
        try {
            resumeCount = 0; // Reset the first App-Launch for resume() methods!
            exitToBackground = true;
            Log.init(isBetaVersion(), 3);
            // Check if the app was restarted without saved context.
            // This call must come before PrefSave.init!
            boolean hasSaveInfo = PrefSave.hasContextSave();
            final boolean afterCrash = !hasSaveInfo;
            Log.d("AppMain", "# onCreate! Gold = true, Crash = "+ afterCrash);
            // Continue init shared-data for APP!
            PrefSave.init(activity);
            AppUtil.init(activity);
            // Only init if APP is not Crash Case!
            if (!hasSaveInfo) {
                // Runs when PrefSave reports no saved context: networking and ads are set up
                // globally, and exitToBackground is cleared so that a double back press exits the
                // process.
                LibNet.init("youface", isBetaVersion());
                AdsMgr.init(activity, null);
                exitToBackground = false;
            }
            // Init Layouts for the program.
            ViewGroup adsContainer = findViewById(ViewIds.adsContainer);
            this.adsMgr = new AdsMgr(this, adsContainer);

            AppShare.init();
            AppHelper.init(activity);
            BitmapHelper.init(activity);
            String cachePath = AppUtil.getCachePath(activity);
            // Must come before initApp, because prepareApiData, exitApp and parseNetNews build
            // paths from MediaHelper.appPath.
            MediaHelper.init(activity, "YouFace", cachePath);

            initLayout();
            // The last function call in onCreate!
            initApp(afterCrash);
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    // ------------------------------------------------- //
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d("AppMain", "# onDestroy... ");
        try {
            // Destroys the ads and dismisses the tracked offline dialog so its window does not
            // outlive the activity.
            if (adsMgr != null)
                adsMgr.destroy();
            if (offlineDialog != null)
                offlineDialog.dismiss();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------- //
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The first back press stores the time and shows a toast. A second press within 2000 ms
        // either backgrounds the task or exits, depending on exitToBackground. For example,
        // presses at 0.0 s and 1.5 s leave the screen; at 0.0 s and 2.5 s the second press only
        // restarts the timer.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            //if back button is pressed
            long currentTime = System.currentTimeMillis();
            if( lastBackPressTime > 0 &&
                currentTime - lastBackPressTime < 2000)
            {
                if (exitToBackground) { // Move the task to background.
                    moveTaskToBack(true);
                } else {
                    exitApp();
                }
                lastBackPressTime = currentTime;
                return true;
            }
            lastBackPressTime = currentTime;
            Toast.makeText(activity, "Press again to exit", Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // ------------------------------------------------- //
    @Override
    protected void onPause()
    {
        super.onPause();
        try {
            Log.d("AppMain", "# onPause... ");
            // Before enableAds the ads were never resumed, so there is nothing to pause.
            if (!adsReady || adsMgr == null)
                return;
            adsMgr.pause();
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    // ------------------------------------------------- //
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // Both request methods ask for a single permission, so only grantResults[0] is read.
            // An interrupted request with an empty array throws here, and the catch reports it.
            if (requestCode == cameraRequestCode) { // Process camera request code.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    DlgUtil.showToast(activity, getString(BrowStrings.cameraDenied));
                }
            } else if (requestCode == notifyRequestCode) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A granted notification permission schedules the push alarm right away.
                    pushScheduled = true;
                    setPushNotify();
                }
            }
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    // ------------------------------------------------- //
    @Override
    protected void onResume()
    {
        super.onResume();
        try {
            Log.d("AppMain", "# onResume... "+ resumeCount);
            // The first resume runs the launch bookkeeping before parsing news, so the rate check
            // sees this launch already counted. Later resumes only recheck the connection and
            // resume ads that were already enabled.
            if (resumeCount == 0) {
                onFirstLaunch();
                // Parse&show net-news after first launch!
                parseNetNews(AppSplash.netNews);
            }
            else {
                // Check show offline Dialog.
                if (!AppHelper.hasInternet(activity))
                    showOfflineWarning();
                // Resume ads when coming back from other Activity.
                if (adsReady && adsMgr != null) adsMgr.resume(2);
            }
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
        // Incremented outside the try, so a failed first resume still moves later resumes onto the
        // plain path.
        resumeCount++;
    }

}
