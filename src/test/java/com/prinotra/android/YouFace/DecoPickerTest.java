/*
 * Robolectric tests of DecoPicker started from a plain host Activity. setUp first initialises the
 * libapi helpers (PrefSave, AppUtil, MediaHelper, ResMgr) with the host. Each test then builds the
 * picker from an intent, polls the main looper until its grid has loaded, and checks the grid and
 * the result intent. The first test checks a tap's result; the second checks when a tab switch
 * replaces the shown list.
 */
package com.prinotra.android.YouFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.Button;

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

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DecoPickerTest {

    private Activity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // These set-ups must run before a picker is built, since the picker reads preferences,
        // assets and the resource header through them.
        PrefSave.init(host);
        AppUtil.init(host, host.getPackageName());
        MediaHelper.init(host, "YouFace", host.getCacheDir().getPath());
        ResMgr.loadHeader(host, HeaderRes.header);
    }

    // The necklet mode with one tab lists that tab's asset folder; a tap returns the cell's DecoID and DecoPath.
    @Test
    public void tappedItemGoesBackToCaller() throws Exception {
        Intent intent = new Intent(host, DecoPicker.class).putExtra("DecoMode", 3).putExtra("DecoTitle", "Necklets")
                .putExtra("TabCnt", 1).putExtra("TabNames", new String[] {"Necklets"});
        DecoPicker picker = Robolectric.buildActivity(DecoPicker.class, intent).setup().get();
        RecyclerView grid = picker.findViewById(R.id.recycler_view);
        // Polls for up to 200 × 10 ms of real time. Each round idles the looper and lays the grid
        // out at 320x480, because RecyclerView creates child views only during layout, and the
        // click below needs one.
        for (int i = 0; i < 200 && grid.getChildCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            grid.measure(0, 0);
            grid.layout(0, 0, 320, 480);
        }
        assertEquals("Necklets", ((Button) picker.findViewById(R.id.btn_tab1)).getText().toString());
        // Two items for the one tab, read from its asset folder.
        assertEquals(2, grid.getAdapter().getItemCount());

        grid.getChildAt(1).performClick();
        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Cell 1 returns DecoID 1 and the second file of the folder.
        assertEquals(1, shadow.getResultIntent().getIntExtra("DecoID", -1));
        assertEquals("jewel_necklet/02.png", shadow.getResultIntent().getStringExtra("DecoPath"));
    }

    // Another tab while the grid shows items: the shown list stays until that tab's load is done (only tab 0 has a folder).
    @Test
    public void switchedTabKeepsShownListUntilLoaded() throws Exception {
        Intent intent = new Intent(host, DecoPicker.class).putExtra("DecoMode", 3).putExtra("TabCnt", 2)
                .putExtra("TabNames", new String[] {"Necklets", "More"});
        DecoPicker picker = Robolectric.buildActivity(DecoPicker.class, intent).setup().get();
        RecyclerView grid = picker.findViewById(R.id.recycler_view);
        // Only the adapter count is checked here, so no layout pass is needed while waiting.
        for (int i = 0; i < 200 && grid.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, grid.getAdapter().getItemCount());

        picker.findViewById(R.id.btn_tab2).performClick();
        CountDownLatch loaded = new CountDownLatch(1);
        // execute() queues on AsyncTask's serial executor. The latch opening means any background
        // work queued there before it is done, while results posted back from such work still wait
        // for the main looper.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) { loaded.countDown(); return null; }
        }.execute();
        assertTrue(loaded.await(5, TimeUnit.SECONDS));
        // Before the main looper runs, the grid still shows the first tab's two items.
        assertEquals(2, grid.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        // After idle() the second tab's load has replaced the list, and with no folder that tab
        // shows nothing.
        assertEquals(0, grid.getAdapter().getItemCount());
    }
}
