/*
 * Tests the more-apps screen while offline, where it falls back to two built-in entries. The test
 * first registers a package in Robolectric's package manager with a launcher activity, so the
 * screen sees one entry as installed. It then polls until the list has two rows, checks the first
 * row's title, and checks that its Install button opens a market Uri while the second row's Open
 * button starts the registered launcher component.
 */
package com.prinotra.android.YouFace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MoreAppsTest {

    // Offline the list falls back to the two built-in entries: the installed one opens, the other one goes to the store
    @Test
    public void offlineEntriesOpenStoreOrInstalledApp() throws Exception {
        String installed = "com.prinotra.android.BestieCam";
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = installed;
        info.versionCode = 220;
        spm.installPackage(info);
        ComponentName main = new ComponentName(installed, installed + ".Main");
        // Without the activity and its MAIN/LAUNCHER filter the package has no launch intent, so
        // the entry could not be opened.
        spm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(main, filter);

        MoreApps activity = Robolectric.buildActivity(MoreApps.class).setup().get();
        LinearLayout list = activity.findViewById(ViewIds.appList);
        // Polls up to 200 × 10 ms (2 s), stopping as soon as both rows exist.
        for (int i = 0; i < 200 && list.getChildCount() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, list.getChildCount());
        // Row 0 is the built-in entry that is not installed.
        assertEquals("PhotoWonder - Collage Editor", ((TextView) list.getChildAt(0).findViewById(ViewIds.appTitle)).getText().toString());

        Button store = list.getChildAt(0).findViewById(ViewIds.appButton);
        assertEquals("Install", store.getText().toString());
        store.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.prinotra.android.YubiCollage", next.getDataString());

        Button open = list.getChildAt(1).findViewById(ViewIds.appButton);
        assertEquals("Open", open.getText().toString());
        open.performClick();
        // Open starts the exact component registered above.
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }
}
