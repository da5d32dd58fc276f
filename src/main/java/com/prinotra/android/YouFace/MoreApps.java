/*
 * Shows a screen that lists other apps. Each app gets an inflated row with an icon, a title, an
 * optional subtitle, a badge and a banner, plus a button that reads install, update or open. The
 * list is kept in a static field shared by every instance. When that field is null, onCreate
 * starts a background load that fetches the list, downloads icon and banner images into a local
 * folder, picks fallback icons, stores the result and then fills the rows. Otherwise the cached
 * list is drawn at once, and a null or empty list is replaced by two built-in entries first.
 */
package com.prinotra.android.YouFace;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.LibNet;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.MediaHelper;

import java.util.ArrayList;
import java.util.List;

import common.AppInfo;
import tasks.BackgroundTask;

public class MoreApps extends AppCompatActivity {
    /**
     * Points to this same instance once onCreate runs. The click lambdas and the background task
     * read it, so it must be set before either is created.
     */
    private MoreApps activity = null;

    /**
     * Process-wide cache kept across screens. It is null until a load finishes, and it is then set
     * to whatever the load produced, which may be null or a partly processed list after a failure.
     */
    private static List appList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.moreApps);

        this.activity = this;

        this.setupButtons();

        // Only a null cache starts a fetch. A stored empty list is reused and shows the built-in
        // entries without fetching again.
        if(appList == null) {
            this.loadMoreApps();
        }
        else {
            this.populateAppList(appList);
        }
    }

    private void populateAppList(List list) {
        try {
            // Only the local parameter is replaced, so the static cache keeps its null or empty
            // value and the fallback is rebuilt on each draw.
            if (list == null || list.size() <= 0) {
                list = new ArrayList();

                AppInfo appInfo = new AppInfo();
                appInfo.title = "PhotoWonder - Collage Editor";
                appInfo.category = "PHOTO";
                appInfo.packageName = "com.prinotra.android.YubiCollage";
                appInfo.versionCode = "502";
                appInfo.marketUrl = "market://details?id=com.prinotra.android.YubiCollage";
                appInfo.iconUrl = "none";
                // These entries never pass through the downloader, so their rows always show
                // defaultIconRes.
                appInfo.defaultIconRes = ResourceIds.icAppOwn;
                list.add(appInfo);

                appInfo = new AppInfo();
                appInfo.title = "BestieCam - AI Beauty Enhancer";
                appInfo.category = "PHOTO";
                appInfo.packageName = "com.prinotra.android.BestieCam";
                appInfo.versionCode = "220";
                appInfo.marketUrl = "market://details?id=com.prinotra.android.BestieCam";
                appInfo.iconUrl = "none";
                appInfo.defaultIconRes = ResourceIds.icAppFirst;
                list.add(appInfo);
            }

            LinearLayout layoutAppList = findViewById(ViewIds.appList);
            for (int i = 0; i < list.size(); i++) {
                AppInfo appInfo = (AppInfo) list.get(i);

                View childView = createAppView(appInfo);
                if (childView != null) {
                    // Each row goes in at position i, so rows keep list order ahead of any views
                    // already in the layout.
                    layoutAppList.addView(childView, i);
                }
            }
        }
        catch(Exception ex) {
            // An exception here stops the loop, leaving only the rows added so far.
            AppUtil.handleException(ex);
        }
    }

    private View createAppView(AppInfo app) {
        try {
            Log.d("MoreApps", "# populateAppLayout app = " + app.title);

            // A code above 0 counts as installed. For example, installed 500 with list 502 gives
            // the update text, installed 502 gives open, and not installed gives install.
            int installCode = AppHelper.getAppInstallCode(this.activity, app.packageName);
            int newCode = AppUtil.parseInt(app.versionCode);

            Log.d("MoreApps", " Install code = " + installCode + ". New code = " + newCode);

            // Initialize the install and button text whether the app was already installed
            int appInstalled = installCode > 0 ? 1 : 0;
            String strButton = getString(BrowStrings.install);

            if (appInstalled == 1) {
                // Installed app: one text if a newer version is available, another otherwise
                strButton = installCode < newCode ? getString(BrowStrings.update) : getString(BrowStrings.open);
            }

            // Create a button click listener
            Runnable buttonClick = () -> {
                // The click uses appInstalled as computed when the row was built, so installing or
                // removing the app while the screen is open does not change what a click does.
                try {
                    // If current app, just close this screen
                    if (getPackageName().equals(app.packageName)) {
                        finish();
                    } else {
                        // Open app if already installed.
                        if (appInstalled == 1) {
                            // Any installed app is launched, including one whose button reads
                            // update; only an app that is not installed goes to its store page.
                            AppHelper.launchAppPackage(activity, app.packageName);
                            return;
                        } else {
                            AppHelper.openPlayStore(activity, app.packageName);
                        }
                    }
                } catch(Exception ex) {
                    AppUtil.handleException(ex);
                }
            };

            LayoutInflater layoutInflater = LayoutInflater.from(getBaseContext());
            View childView = layoutInflater.inflate(LayoutIds.moreAppsItem, null);

            // Load icon image either local or network ones
            ImageView imageIcon = childView.findViewById(ViewIds.appIcon);

            // Set icon bitmap
            if (app.iconBitmap != null) {
                imageIcon.setImageBitmap(app.iconBitmap);
            }
            else {
                // Set default icon image resource
                if(app.defaultIconRes != -1) {
                    // Used when there is no downloaded bitmap; -1 means no per-app resource, which
                    // falls through to the generic icon.
                    imageIcon.setImageResource(app.defaultIconRes);
                }
                else {
                    imageIcon.setImageResource(ResourceIds.icAppDefault);
                }
            }

            // Set the title text
            TextView textTitle = childView.findViewById(ViewIds.appTitle);
            textTitle.setText(app.title);

            // A subtitle that is null or the text none, in any letter case, leaves the subtitle
            // view as the layout defines it.
            if(app.subtitle != null && !app.subtitle.equalsIgnoreCase("none")) {
                TextView textSub = childView.findViewById(ViewIds.appSubtitle);
                textSub.setText(app.subtitle);
                textSub.setVisibility(View.VISIBLE);
            }

            // Display New icon if the app upgrade is available.
            if(installCode < newCode) {
                // The badge needs both a listed code above the install code and the category NEW
                // in any case. For example, installed 500 with listed 502 and category new shows
                // it, while installed 502 does not.
                if(app.category != null && app.category.equalsIgnoreCase("NEW")) {
                    ImageView newIcon = childView.findViewById(ViewIds.appNewBadge);
                    newIcon.setImageResource(ResourceIds.icBadgeNew);
                    newIcon.setVisibility(View.VISIBLE);
                }
            }

            Button button = childView.findViewById(ViewIds.appButton);
            button.setText(strButton);
            // Click handling lives in the runnable so the banner can reuse it through
            // performClick.
            button.setOnClickListener((view) -> buttonClick.run());

            if (app.bannerBitmap != null) {
                ImageView imageBanner = childView.findViewById(ViewIds.appBanner);
                imageBanner.setImageBitmap(app.bannerBitmap);
                imageBanner.setVisibility(View.VISIBLE);
                // A banner appears only when one was downloaded, and tapping it fires the button's
                // action.
                imageBanner.setOnClickListener((view) -> button.performClick());
            }

            return childView;
        }
        catch(Exception ex) {
            AppUtil.handleException(ex);
        }

        return null;
    }

    // Setup all buttons for click actions
    public void setupButtons() {
        ViewGroup trHome = findViewById(ViewIds.backArea);
        // The back area and the back button both just finish the activity.
        trHome.setOnClickListener((view) -> finish());

        Button buttonBack = findViewById(ViewIds.backButton);
        buttonBack.setOnClickListener((view) -> finish());
    }

    // Load the app list from network
    public void loadMoreApps() {

        Log.d("MoreApps", "# doGetMoreApps...");

        // The anonymous task keeps the fetched list in its own field so the completion step can
        // store it. The loading dialog opened in onPreExecute is closed in onLoaded whatever the
        // result.
        new BackgroundTask() {
            private List loaded = null;

            @Override
            protected void onPostExecute(Object result) {
                onLoaded((Boolean) result);
            }

            @Override
            protected void onPreExecute() {
                DlgUtil.showLoading(MoreApps.getActivity(MoreApps.this));
            }

            @Override
            protected Boolean doInBackground() {
                try {
                    // Get app list from the server
                    loaded = LibNet.doGetMoreApps();

                    // Start downloading icon and banner images
                    String iconDir = MediaHelper.rootDir + "/AppsNet";
                    MediaHelper.createFolder(iconDir);

                    // A null list from the server throws here. The catch returns false and
                    // onLoaded stores null, so the next onCreate fetches again while this screen
                    // shows the built-in entries.
                    for(int i=0;i<loaded.size();i++) {
                        AppInfo app = (AppInfo) loaded.get(i);
                        String iconUrl = app.iconUrl != null ? app.iconUrl.trim() : null;

                        if(iconUrl != null && !iconUrl.equalsIgnoreCase("none")) {
                            int start = iconUrl.lastIndexOf('/');
                            // The local name is the text after the last slash, so img/a.png is
                            // saved as AppsNet/a.png. A URL without a slash keeps its whole text,
                            // and two URLs ending in the same name share one file.
                            String iconFile = iconDir+"/"+iconUrl.substring(start+1);

                            if(AppHelper.checkDownloadFile(iconUrl, iconFile, false)) {
                                // A bitmap is decoded only when checkDownloadFile reports success.
                                // Otherwise iconBitmap stays as it was, and the title-based
                                // fallback below applies.
                                app.iconBitmap = BitmapHelper.decodeBitmapFromFile(iconFile, 1);
                            }
                        }

                        // Download banner image
                        String bannerUrl = app.bannerUrl != null ? app.bannerUrl.trim() : null;
                        if(bannerUrl != null && !bannerUrl.equalsIgnoreCase("none")) {
                            int start = bannerUrl.lastIndexOf('/');
                            String bannerFile = iconDir+"/"+bannerUrl.substring(start+1);

                            if(AppHelper.checkDownloadFile(bannerUrl, bannerFile, false)) {
                                app.bannerBitmap = BitmapHelper.decodeBitmapFromFile(bannerFile, 1);
                            }
                        }

                        // Set default resource icon according to the app name
                        if(app.iconBitmap == null) {
                            // Titles without a known prefix keep whatever defaultIconRes they
                            // already carry. A null title throws and ends processing of the rest
                            // of the list.
                            if (app.title.startsWith("YouFace")) {
                                app.defaultIconRes = ResourceIds.icAppSecond;
                            } else if (app.title.startsWith("BestieCam")) {
                                app.defaultIconRes = ResourceIds.icAppFirst;
                            } else if (app.title.startsWith("PhotoWonder")) {
                                app.defaultIconRes = ResourceIds.icAppOwn;
                            }
                        }
                    }

                    return true;
                }

                catch (Exception ex) {
                    AppUtil.handleException(ex);
                }

                return false;
            }

            protected void onLoaded(Boolean result) {
                DlgUtil.hideLoading();
                // The list is stored even when the background step returned false, so a failure
                // after the fetch leaves a partly processed list in the cache.
                setAppList(loaded);
                fillAppList(MoreApps.this, getAppList());
            }
        }.execute(this.activity);
    }

    /**
     * These static accessors let the anonymous task reach the instance field and the shared cache
     * through the outer class.
     */
    static MoreApps getActivity(MoreApps moreApps) {
        return moreApps.activity;
    }

    static void fillAppList(MoreApps moreApps, List list) {
        moreApps.populateAppList(list);
    }

    static List getAppList() {
        return appList;
    }

    static void setAppList(List list) {
        appList = list;
    }

}
