package com.prinotra.android.YouFace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;


@RunWith(RobolectricTestRunner.class)
public class EditorToolsTest {

    private MakeupStudio studio;
    private MakeupView view;

    // A plain skin-coloured photo opened the way AppMain opens an external photo (CoMode External).
    @Before
    public void openPhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "face.png");
        Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(220, 170, 150));
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent start = new Intent(app, AppMain.class).putExtra("CoMode", "External").setData(Uri.fromFile(file));
        Robolectric.buildActivity(AppMain.class, start).setup();
        AppWait.drain();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MakeupStudio.class.getName(), next.getComponent().getClassName());
        studio = Robolectric.buildActivity(MakeupStudio.class, next).setup().get();
        view = (MakeupView) ((ViewGroup) studio.findViewById(ViewIds.canvasContainer)).getChildAt(0);
        settle(() -> view.getFaceCnt() > 0, 200);
        AppWait.drain();
    }

    // Looks tab: a look row opens its three sliders and Done keeps the look's makeup in the photo;
    // row 0 brings the original back; the face-style row picks a style in the decoration picker.
    @Test
    public void looksTab() throws Exception {
        ViewGroup looks = studio.findViewById(ViewIds.styleListLayout);
        assertEquals(3, looks.getChildCount());
        int[] original = pixels(view.photoBitmap);

        looks.getChildAt(1).performClick();
        AppWait.drain();
        assertTrue(studio.findViewById(ViewIds.sliderRowThree).isShown());
        for (int bar : new int[] {ViewIds.sliderSeekOne, ViewIds.sliderSeekTwo, ViewIds.sliderSeekThree})
            slide(bar, 80);
        AppWait.drain();
        click(ViewIds.btnDone);
        assertFalse(Arrays.equals(original, pixels(view.photoBitmap)));

        looks.getChildAt(0).performClick();
        assertArrayEquals(original, pixels(view.photoBitmap));

        click(ViewIds.noStyleRow);
        AppWait.drain();
        Intent result = pick(8, 1);
        assertEquals("fstyle_basic/idol_01.png", result.getStringExtra("DecoPath"));
        AppWait.drain();
        assertEquals(studio.getString(StringRes.idolTitle), ((TextView) studio.findViewById(ViewIds.titleText)).getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast()); // no "style failed" toast
        click(ViewIds.btnDone);
        assertArrayEquals(original, pixels(view.photoBitmap));
    }

    // Makeup tab: each tool opens its panel, takes a style or colour and its slider; Cancel leaves
    // the photo as it was, Done bakes the app-drawn layers (blush, brows, eyeballs, eye shadow) into
    // it, while lips, teeth and hair dye are the native engine's (its stand-in leaves pixels as they are).
    @Test
    public void makeupTab() throws Exception {
        click(ViewIds.tabLipsButton);
        assertTrue(studio.findViewById(ViewIds.lipTab).isShown());
        int[][] tools = {{ViewIds.btnBlush, ViewIds.blushPanel, 1}, {ViewIds.btnLips, ViewIds.lipsPanel, 0},
                {ViewIds.btnTeeth, ViewIds.featurePanel, 0}, {ViewIds.btnHair, ViewIds.hairPanel, 0},
                {ViewIds.btnBrows, ViewIds.browsPanel, 1}, {ViewIds.btnEyeBall, ViewIds.featurePanel, 1},
                {ViewIds.btnEyeShadow, ViewIds.eyesPanel, 1}};
        for (int[] tool : tools) {
            int[] before = pixels(view.photoBitmap);
            boolean shown = useTool(tool[0], tool[1], ViewIds.btnCancel);
            assertTrue(shown || tool[2] == 0); // the app-drawn style showed over the photo
            assertArrayEquals(before, pixels(view.photoBitmap));
            useTool(tool[0], tool[1], ViewIds.btnDone);
            assertEquals(tool[2] == 1, !Arrays.equals(before, pixels(view.photoBitmap)));
        }
    }

    // Skin tab: smooth, tone and face tune open their three sliders; reshape, spot and acne are
    // brushes stroked on the face whose result the lock button keeps; the beauty filter strip
    // applies each filter with its strength slider, which no filter hides. All are native work: the
    // stand-in keeps the pixels.
    @Test
    public void skinTab() throws Exception {
        click(ViewIds.tabSkinButton);
        assertTrue(studio.findViewById(ViewIds.skinTab).isShown());
        int[] original = pixels(view.photoBitmap);
        TextView title = studio.findViewById(ViewIds.titleText);
        int[][] sliders = {{ViewIds.btnSkinSmooth, StringRes.retouch_title}, {ViewIds.btnSkinTone, StringRes.skin_tone_title},
                {ViewIds.btnFaceTune, StringRes.reshape_title}};
        for (int[] tool : sliders) {
            click(tool[0]);
            AppWait.drain();
            assertEquals(studio.getString(tool[1]), title.getText().toString());
            assertTrue(studio.findViewById(ViewIds.sliderRowThree).isShown());
            slide(ViewIds.sliderSeekTwo, 60);
            AppWait.drain();
            click(ViewIds.btnDone);
            AppWait.drain();
        }
        int[][] brushes = {{ViewIds.btnReshape, StringRes.slim_title}, {ViewIds.btnSlim, StringRes.blemish_title},
                {ViewIds.btnBodyTune, StringRes.heal_title}};
        View lock = studio.findViewById(ViewIds.btnLock);
        for (int[] tool : brushes) {
            click(tool[0]);
            AppWait.drain();
            assertEquals(studio.getString(tool[1]), title.getText().toString());
            Dialog help = ShadowDialog.getLatestDialog(); // first-use help, at a width that keeps it readable
            assertEquals(1, ((TextView) help.findViewById(ViewIds.tipsTitle)).getLineCount());
            assertTrue(help.findViewById(ViewIds.tipsOk).getHeight() > 0 && help.findViewById(ViewIds.tipsClose).getHeight() > 0);
            help.findViewById(tool[0] == ViewIds.btnSlim ? ViewIds.tipsClose : ViewIds.tipsOk).performClick();
            assertFalse(help.isShowing());
            RectF face = faceOnScreen();
            stroke(face.centerX(), face.centerY(), face.centerX() + 15, face.centerY() + 10);
            AppWait.drain();
            assertTrue(lock.isEnabled());
            click(ViewIds.btnLock);
            assertFalse(lock.isEnabled());
            click(ViewIds.btnDone);
            AppWait.drain();
        }
        click(ViewIds.btnBeautyFilter);
        AppWait.drain();
        ViewGroup filters = studio.findViewById(ViewIds.itemListContainer);
        SeekBar strength = studio.findViewById(ViewIds.seekBarOne);
        for (int cell : new int[] {2, 1, 0, 1}) { // Peach, Candy, no filter, Candy again
            filters.getChildAt(cell).performClick();
            AppWait.drain();
            assertEquals(cell > 0, strength.isShown());
            assertEquals(cell > 0 ? 70 : 30, strength.getProgress()); // an applied filter resets its strength
            if (cell == 0) assertArrayEquals(original, pixels(view.photoBitmap));
            else slide(ViewIds.seekBarOne, 30);
        }
        assertTrue(slideWaitsForLock(ViewIds.seekBarOne, 30)); // the strength merge waits for a filter task's lock
        click(ViewIds.btnDone);
        AppWait.drain();
        assertArrayEquals(original, pixels(view.photoBitmap));
    }

    // Art tab: each face item is picked in its tab of the decoration picker and drawn over the
    // photo centred on the face; with the tune switch on, a drag moves it. The frames button's
    // frame is drawn over the photo.
    @Test
    public void artTab() throws Exception {
        click(ViewIds.tabArtButton);
        assertTrue(studio.findViewById(ViewIds.artTab).isShown());
        int[] buttons = {ViewIds.btnFaceMask, ViewIds.btnFacePaint, ViewIds.btnWigs, ViewIds.btnHairBow,
                ViewIds.btnNecklace, ViewIds.btnEyeGlasses};
        String[] tabs = {"_fmask/", "_fpaint/", "_wigs/", "_hbow/", "_neckle/", "_eglass/"};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            AppWait.drain();
            int[] before = shot();
            assertTrue(pick(4, 1).getStringExtra("DecoPath").contains(tabs[i]));
            AppWait.drain();
            Rect placed = changedBox(before, shot());
            assertEquals(faceOnScreen().centerX(), placed.exactCenterX(), 3f);

            click(ViewIds.btnCompareToggle);
            stroke(placed.centerX(), placed.centerY(), placed.centerX() + 20, placed.centerY() + 10);
            click(ViewIds.btnCompareToggle);
            Rect moved = changedBox(before, shot());
            assertEquals(placed.right + 20, moved.right, 1);
            assertEquals(placed.bottom + 10, moved.bottom, 1);
            click(ViewIds.btnDone);
            AppWait.drain();
        }

        click(ViewIds.btnDecorPicker);
        String path = pick(1, 1).getStringExtra("DecoPath");
        Bitmap frame = BitmapFactory.decodeStream(studio.getAssets().open(path));
        RectF shown = view.getShowRect();
        assertEquals(frame.getPixel(1, 1), shot()[((int) shown.top + 1) * view.getWidth() + (int) shown.left + 1]);
    }

    // Hair dye: a drag of the dye strength slider while a dye pass holds the editor's lock waits
    // for the pass, so the merge never runs on the buffers the pass is writing.
    @Test
    public void hairDyeStrengthWaitsForDyePass() throws Exception {
        click(ViewIds.tabLipsButton);
        click(ViewIds.btnHair);
        AppWait.drain();
        assertTrue(studio.findViewById(ViewIds.hairPanel).isShown());
        assertTrue(slideWaitsForLock(ViewIds.seekBarOne, 40));
    }

    // A slide made while another task holds the editor's lock for 300 ms: true when it waited.
    private boolean slideWaitsForLock(int seekBar, int value) throws Exception {
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.atomic.AtomicBoolean passDone = new java.util.concurrent.atomic.AtomicBoolean();
        Thread pass = new Thread(() -> {
            synchronized (view.getObjLock()) {
                held.countDown();
                try { Thread.sleep(300); } catch (InterruptedException e) { return; }
                passDone.set(true);
            }
        });
        pass.start();
        held.await();
        slide(seekBar, value);
        boolean waited = passDone.get();
        pass.join();
        return waited;
    }

    // A new detection with fewer faces leaves no stale icon for the current face.
    @Test
    public void faceIconAfterFewerFaces() {
        view.selectFace(0);
        view.setFaces(0, view.facePoints, false);
        assertNull(view.getFaceIcon(-1));
    }

    // The landmark box (the lips' mask box) holds points left of or above the photo.
    @Test
    public void landmarkBoxWithNegativeCoordinates() {
        RectF box = new RectF();
        FaceUtil.getPtsBox(new float[] {-20, -10, 30, 40, -5, 5}, new int[] {0, 1, 2}, 0, box, 0);
        assertEquals(new RectF(-20, -10, 30, 40), box);
    }

    // The detected face's rect in view pixels.
    private RectF faceOnScreen() {
        RectF face = new RectF(FaceUtil.getFaceRect(0, view.facePoints));
        view.getViewMatrix().mapRect(face);
        return face;
    }

    // One-finger drag on the photo view, from (x0, y0) to (x1, y1) in a few steps.
    private void stroke(float x0, float y0, float x1, float y1) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 4; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The photo view as drawn on screen.
    private int[] shot() {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return pixels(shot);
    }

    // Bounding box of the pixels that differ between two shots of the view.
    private Rect changedBox(int[] a, int[] b) {
        int w = view.getWidth();
        Rect box = new Rect(w, a.length, -1, -1);
        for (int i = 0; i < a.length; i++)
            if (a[i] != b[i]) box.set(Math.min(box.left, i % w), Math.min(box.top, i / w),
                    Math.max(box.right, i % w + 1), Math.max(box.bottom, i / w + 1));
        return box;
    }

    // Opens a tool by its button, checks its panel, picks the strip's second item (if it has one),
    // drags slider one and ends with Done or Cancel; tells whether the view showed a change. The face
    // tools (all but hair) show the face zoomed, and closing one shows the whole photo again.
    private boolean useTool(int button, int panel, int end) throws Exception {
        click(button);
        AppWait.drain();
        assertTrue(studio.findViewById(panel).isShown());
        assertEquals(button != ViewIds.btnHair, view.getShowRect().width() > view.getWidth());
        int[] opened = shot();
        ViewGroup items = studio.findViewById(ViewIds.itemListContainer);
        if (items.getChildCount() > 1) {
            items.getChildAt(1).performClick();
            AppWait.drain();
        }
        slide(ViewIds.seekBarOne, 80);
        AppWait.drain();
        boolean shown = !Arrays.equals(opened, shot());
        click(end);
        AppWait.drain();
        assertTrue(view.getShowRect().width() <= view.getWidth());
        return shown;
    }

    private void click(int id) {
        studio.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A user drag of a slider to value.
    private void slide(int id, int value) {
        SeekBar bar = studio.findViewById(id);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(value);
        l.onProgressChanged(bar, value, true);
        l.onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Opens the decoration picker the editor started, picks grid cell `cell` and hands the result back.
    private Intent pick(int type, int cell) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(studio).getNextStartedActivityForResult();
        assertEquals(type, started.intent.getIntExtra("DecoType", -1));
        DecorPicker picker = Robolectric.buildActivity(DecorPicker.class, started.intent).setup().get();
        RecyclerView grid = picker.findViewById(ViewIds.grid_view);
        settle(() -> {
            grid.measure(0, 0);
            grid.layout(0, 0, 320, 480);
            return grid.getChildCount() > cell;
        }, 200);
        grid.getChildAt(cell).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        shadowOf(studio).receiveResult(started.intent, shadowOf(picker).getResultCode(), result);
        return result;
    }

    private static int[] pixels(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    // Idles the main looper while the app's worker threads run, until done or the bound.
    private static void settle(java.util.function.BooleanSupplier done, int bound) throws InterruptedException {
        for (int i = 0; i < bound && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
