/*
 * Robolectric tests of DecorPicker: the grid it builds from its intent extras, and the result it
 * returns. initApp does the helper set-up, including DecorMgr.init, before any picker is built,
 * and openPicker waits until the grid has child views. The tests cover a plain item pick, a tab
 * switch whose list is replaced only once the main looper runs, and the Gallery cell. That cell
 * forwards the photo picked in a started activity.
 */
package com.prinotra.android.YouFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.MediaHelper;
import com.prinotra.android.libapi.PrefSave;
import com.prinotra.android.libapi.ResMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DecorPickerTest {

    private Activity host;

    // The set-up AppMain does before any picker opens (PrefSave, AppUtil, MediaHelper, ResMgr, DecorMgr).
    @Before
    public void initApp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        PrefSave.init(host);
        AppUtil.init(host, host.getPackageName());
        MediaHelper.init(host, "YouFace", host.getCacheDir().getPath());
        ResMgr.loadHeader(host, HeaderRes.header);
        // The type ids 4 and 8 that the tests pass as DecoType are among the types registered
        // here.
        DecorMgr.init(host, new int[] {4, 1, 8}, new String[] {"dcart_", "frames_", "fstyle_"},
                new int[] {2, 3, 2}, new String[] {null, null, null});
    }

    private DecorPicker openPicker(Intent intent) throws Exception {
        DecorPicker picker = Robolectric.buildActivity(DecorPicker.class, intent).setup().get();
        RecyclerView grid = picker.findViewById(ViewIds.grid_view);
        // Polls for up to 200 × 10 ms of real time. The grid is laid out at 320x480 each round
        // because RecyclerView makes child views only during layout. If it stays empty, the picker
        // is still returned and a later getChildAt gives null.
        for (int i = 0; i < 200 && grid.getChildCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            grid.measure(0, 0);
            grid.layout(0, 0, 320, 480);
        }
        return picker;
    }

    // The glasses tab as the editor opens it: None first, then the tab folder's files; a click returns the item.
    @Test
    public void pickedItemGoesBackToCaller() throws Exception {
        // The same call gives the tab names when the flag is false and the asset folders when it
        // is true.
        String[] tabs = DecorMgr.getTabs(4, "_eglass", false);
        String[] dirs = DecorMgr.getTabs(4, "_eglass", true);
        Intent intent = new Intent(host, DecorPicker.class).putExtra("DecoType", 4).putExtra("HasNone", true)
                .putExtra("TabCnt", tabs.length).putExtra("TabIdx", 0).putExtra("TabNames", tabs).putExtra("TabDirs", dirs);
        DecorPicker activity = openPicker(intent);
        RecyclerView grid = activity.findViewById(ViewIds.grid_view);
        // None plus the first tab folder's two files.
        assertEquals(3, grid.getAdapter().getItemCount());

        // DecoIdx counts the None cell, so cell 2 is index 2 and the folder's second file.
        grid.getChildAt(2).performClick();
        ShadowActivity picker = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, picker.getResultCode());
        Intent result = picker.getResultIntent();
        assertEquals(4, result.getIntExtra("DecoType", -1));
        assertEquals(2, result.getIntExtra("DecoIdx", -1));
        assertEquals("dcart_glass_eglass/item_02.png", result.getStringExtra("DecoPath"));
    }

    // A second tab: the shown list stays as it is until the tab's load is done, then holds that tab's files only.
    @Test
    public void switchedTabShowsItsItems() throws Exception {
        Intent intent = new Intent(host, DecorPicker.class).putExtra("DecoType", 4).putExtra("HasNone", true).putExtra("TabCnt", 2)
                .putExtra("TabIdx", 0).putExtra("TabNames", new String[] {"Glasses", "Hats"})
                .putExtra("TabDirs", new String[] {"dcart_glass_eglass", "dcart_prom_hats"});
        DecorPicker activity = openPicker(intent);
        RecyclerView grid = activity.findViewById(ViewIds.grid_view);
        activity.findViewById(ViewIds.tab_btn_1).performClick();
        // The worker's load is done, but the grid keeps its three items until its result runs on
        // the main looper.
        assertTrue(AppWait.workerDone());
        assertEquals(3, grid.getAdapter().getItemCount());

        shadowOf(Looper.getMainLooper()).idle();
        // After idle() the list holds the Hats folder's two files.
        assertEquals(2, grid.getAdapter().getItemCount());
        // The new items have no child views until the grid is laid out again.
        grid.measure(0, 0);
        grid.layout(0, 0, 320, 480);
        grid.getChildAt(1).performClick();
        // Cell 1 returns DecoIdx 1 and the Hats folder's second file.
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("DecoIdx", -1));
        assertEquals("dcart_prom_hats/item_02.png", shadowOf(activity).getResultIntent().getStringExtra("DecoPath"));
    }

    // The face-style picker's Gallery cell returns the photo picked in the system picker, with index -1.
    @Test
    public void galleryCellReturnsPickedPhoto() throws Exception {
        Intent intent = new Intent(host, DecorPicker.class).putExtra("DecoType", 8).putExtra("HasGallery", true);
        DecorPicker activity = openPicker(intent);
        RecyclerView grid = activity.findViewById(ViewIds.grid_view);
        // Three cells, with the Gallery cell first at 0.
        assertEquals(3, grid.getAdapter().getItemCount());

        grid.getChildAt(0).performClick();
        ShadowActivity picker = shadowOf(activity);
        // The Gallery tap starts an activity for a result. receiveResult plays the system picker
        // returning one photo URI.
        ShadowActivity.IntentForResult pick = picker.getNextStartedActivityForResult();
        picker.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals(Activity.RESULT_OK, picker.getResultCode());
        // Index -1 marks a gallery photo, and DecoPath carries the URI as a string.
        assertEquals(-1, picker.getResultIntent().getIntExtra("DecoIdx", 0));
        assertEquals("content://media/external/images/media/7", picker.getResultIntent().getStringExtra("DecoPath"));
    }
}
