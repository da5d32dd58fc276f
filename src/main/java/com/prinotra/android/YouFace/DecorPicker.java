/*
 * The activity shows a tabbed grid of decoration thumbnails and returns the one the user picks to
 * the caller. onCreate reads the intent extras and builds the paints, loadDecoConfigs derives the
 * tabs and grid geometry from the deco type and then calls setupViews, which creates the adapter
 * and grid and binds the tab buttons; each tab selection loads paths on a background task and
 * hands them to DecosAdapter. Tapping a cell calls finishWithResult, which either opens the photo
 * picker or sets a result holding DecoType, DecoPath and DecoIdx, and then finishes. For type 7
 * each cell is a PreviewView that masks a demo picture with the item image.
 */
package com.prinotra.android.YouFace;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinotra.android.libapi.AdsMgr;
import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.MediaHelper;
import com.prinotra.android.libapi.PrefSave;
import com.prinotra.android.libapi.ResMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.res.extra.DrawableIds;
import app.res.common.StringIds;

import tasks.BackgroundTask;

/**
 * The call order onCreate, loadDecoConfigs, setupViews, bindTabButtons, selectTab matters: the
 * adapter only exists after setupViews, and selectTab's result step calls adapter.setItems.
 */
public class DecorPicker extends AppCompatActivity {

    /**
     * Set to this at the start of onCreate and used as the context for dialogs, ads, tasks and new
     * views, so it is null before then.
     */
    public DecorPicker activity = null;
    private String title = "Select an item";

    /**
     * From the DecoNext extra; when it equals "Beauty", finishWithResult finishes without setting
     * a result.
     */
    private String nextTarget = null;
    /**
     * Stays -1 when the DecoType extra is missing, and onCreate then ends the activity; types 0 to
     * 7 each get their own layout in loadDecoConfigs.
     */
    private int decoType = -1;
    private int tabCount = 0;
    private int tabIndex = 0;

    private static String TAB_INDEX_PREFIX = "DcPicker-TabIdx";
    /**
     * Parallel arrays indexed by tab position; bindTabButtons and selectTab index them with values
     * below tabCount.
     */
    private String[] tabNames;
    private String[] tabDirs;

    /**
     * The tab button drawn with the selected background; it stays null when there is only one tab,
     * so selectTab then skips restyling.
     */
    public Button selectedButton = null;
    /**
     * Holds String entries, the special names first and then file paths; after setItems the
     * adapter reads this same list instance.
     */
    private List fileList = new ArrayList<>();
    private DecosAdapter adapter = null;

    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;
    /**
     * When true, special entries and file thumbnails get the full thumbnail background unless a
     * DecoBgrd resource is given.
     */
    private boolean fullBleed = false;
    private int iconRes = 0;

    /**
     * Cell size in pixels, computed in loadDecoConfigs; both stay 0 if that computation throws,
     * and onCreateViewHolder then keeps the default layout params.
     */
    private int itemWidth, itemHeight;
    private int spanCount = 0;
    private int sampleSize = 1;

    /**
     * Each flag adds one special entry at the head of the starting tab's list, in the order None,
     * Blur, Pixelate, Gallery.
     */
    private boolean hasNone = false;
    private boolean hasBlur = false;
    private boolean hasPixelate = false;
    private boolean hasGallery = false;

    /**
     * The tab that receives the special entries; it is fixed in onCreate and only changed when
     * loadDecoConfigs resets an out-of-range index.
     */
    private int startTab = 0;
    private int backgroundRes = 0;
    /**
     * Only used for type 7: the resource behind demoBitmap, which every PreviewView draws behind
     * the item image and onDestroy recycles.
     */
    private int demoMaskRes = 0;
    private Bitmap demoBitmap = null;

    public HashMap tabPrefs = new HashMap<>();

    /**
     * Called on every tab click before the tab switches.
     */
    public void showClickAd() {
        AdsMgr.showClickAdsInsters(activity);
    }

    /**
     * btn may be null, in which case only the list reloads; the tabIndex parameter hides the field
     * of the same name inside the task.
     */
    public void selectTab(int tabIndex, Button btn) {

        if(btn != null) {
            if (selectedButton != null) {
                selectedButton.setBackgroundResource(DrawableIds.tab_normal);
            }

            selectedButton = btn;
            selectedButton.setBackgroundResource(DrawableIds.tab_selected);
        }

        new BackgroundTask() {
            // Filled on the worker thread and read only in showResult, so fileList, which the
            // adapter reads, is changed only on the main thread.
            List loaded = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                DlgUtil.showLoading(activity);
            }

            @Override
            protected Boolean doInBackground() {
                try {
                    // With startTab 0, HasNone and HasGallery, tab 0 lists "None", "Gallery" and
                    // then its files, while every other tab lists only files.
                    if (tabIndex == startTab) {
                        if (hasNone) loaded.add("None");
                        if (hasBlur) loaded.add("Blur");
                        if (hasPixelate) loaded.add("Pixelate");
                        if (hasGallery) loaded.add("Gallery");
                    }

                    // Files are appended after any special entries into this task's own list;
                    // showResult moves it into fileList on the main thread.
                    ResMgr.getFilePaths(tabDirs[tabIndex], loaded);

                } catch (Exception e) {
                    // The task still returns true, so whatever was collected before the exception
                    // is shown.
                    AppUtil.handleException(e);
                }

                return true;
            }

            @Override
            protected void onPostExecute(Object arg) {
                showResult((Boolean) arg);
            }

            protected void showResult(Boolean result) {
                DlgUtil.hideLoading();

                // Cleared and refilled rather than replaced, so the adapter and finishWithResult
                // keep reading the same list.
                fileList.clear();
                fileList.addAll(loaded);
                // sampleSize is passed to the adapter as the sample size used when decoding
                // bitmaps. setItems stores fileList itself, not a copy.
                adapter.setItems(fileList, sampleSize);
            }
        }.execute(activity);
    }

    /**
     * Used to restore the tab in onCreate and to save it on each click and in loadDecoConfigs; for
     * type 3 it gives "DcPicker-TabIdx-3".
     */
    public String tabPrefKey(int dcType) {
        return String.format("%s-%d", DecorPicker.TAB_INDEX_PREFIX, dcType);
    }

    /**
     * Maps indexes 1 to 6 to their buttons; 0 and any other value, including 7 or more, fall back
     * to tab_btn_0.
     */
    public int tabButtonId(int tabIndex) {
        int buttonId = ViewIds.tab_btn_0;
        switch (tabIndex) {
            case 1: buttonId = ViewIds.tab_btn_1; break;
            case 2: buttonId = ViewIds.tab_btn_2; break;
            case 3: buttonId = ViewIds.tab_btn_3; break;
            case 4: buttonId = ViewIds.tab_btn_4; break;
            case 5: buttonId = ViewIds.tab_btn_5; break;
            case 6: buttonId = ViewIds.tab_btn_6; break;
        }
        return buttonId;
    }

    private void bindTabButtons() {

        try {
            ViewGroup tabsGroup = findViewById(ViewIds.tabs_layout);
            ViewGroup contentGroup = findViewById(ViewIds.content_layout);

            // With zero or one tab the bar is hidden and selectedButton stays null, so no tab is
            // highlighted.
            if (tabCount <= 1) {

                // if only one tab, then hide tabs area.
                tabsGroup.setVisibility(View.GONE);

                // add bottom padding to content area
                contentGroup.setPadding(0, 0, 0, AppUtil.dp2Px(5));

            } else {
                // show tabs area.
                tabsGroup.setVisibility(View.VISIBLE);

                // add bottom padding to content area for tab buttons.
                contentGroup.setPadding(0, 0, 0, AppUtil.dp2Px(45));

                // With tabNames {"Frames", "Stickers"}, buttons 0 and 1 are shown with those
                // labels and tags 0 and 1.
                for (int i = 0; i < tabCount; i++) {
                    Button btn = findViewById(tabButtonId(i));
                    // The tag carries the tab index so the click handler can read it back from the
                    // view.
                    btn.setTag(i);
                    btn.setText(tabNames[i]);
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            showClickAd();

                            // Updates the field, so later reads such as saving the preference use
                            // the new tab.
                            tabIndex = (int) v.getTag();

                            // save tab index as user prefered.
                            PrefSave.setInt(tabPrefKey(decoType), tabIndex);

                            selectTab(tabIndex, btn);
                        }
                    });

                    // Remembers the current tab's button so the selectTab call below highlights
                    // it.
                    if(i == tabIndex) selectedButton = btn;
                }
            }

            // The first load of the current tab; it runs in both branches.
            selectTab(tabIndex, selectedButton);

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Settles tab names, directories, scale type, full bleed, sample size and cell size for the
     * deco type, then builds the views.
     */
    private void loadDecoConfigs() {
        Log.d("DecosPicker", "## doLoadDecoConfigs dcType = " + decoType);

        try {
            // if tab count not specified, then defines configs by decoType...

            if (tabCount <= 0) {
                // Tabs come from DecorMgr only when the intent gave no TabCnt. The false/true flag
                // picks names versus directories.
                tabNames = DecorMgr.getTabs(decoType, false);
                tabDirs = DecorMgr.getTabs(decoType, true);
                // A null name array gives a count of 0, which leads to the toast and finish below.
                tabCount = (tabNames != null) ? tabNames.length : 0;
            }

            if (tabCount <= 0) {
                DlgUtil.showToast(activity, getString(StringIds.no_decos));
                finish();
                return;
            }

            // keep tab index in range...
            if (tabIndex < 0 || tabIndex >= tabCount) {
                tabIndex = 0;
                startTab = 0;
            }

            // Writes the corrected index back so an out-of-range saved value is not restored next
            // time.
            PrefSave.setInt(tabPrefKey(decoType), tabIndex);

            int screenWidth = AppUtil.screenWidth;

            // do not support full bleed except specified decoType.
            fullBleed = false;

            spanCount = 2;
            sampleSize = 1;

            // Cell height as a multiple of cell width; 1.2 remains for types 0 and 1.
            float screenRatio = 1.2f;

            if (decoType == 0) {
                scaleType = ImageView.ScaleType.FIT_XY;
                fullBleed = true;
                sampleSize = 4;

                // For type 0, names and directories are always reloaded from DecorMgr, even when
                // the intent supplied them.
                tabNames = DecorMgr.getTabs(0, false);
                tabDirs = DecorMgr.getTabs(0, true);

            } else if (decoType == 1) {
                scaleType = ImageView.ScaleType.FIT_XY;
                fullBleed = true;
                sampleSize = 4;

            } else if (decoType == 2) {
                scaleType = ImageView.ScaleType.FIT_CENTER;
                spanCount = 3;
                screenRatio = 1.0f;

            } else if (decoType == 3) {
                scaleType = ImageView.ScaleType.FIT_CENTER;
                spanCount = 2;
                screenRatio = 1.0f;

            } else if (decoType == 4) {
                scaleType = ImageView.ScaleType.FIT_CENTER;
                spanCount = 2;
                screenRatio = 1.0f;

            } else if (decoType == 5) {
                scaleType = ImageView.ScaleType.CENTER_INSIDE;
                screenRatio = 1.0f;

            } else if (decoType == 6) {
                scaleType = ImageView.ScaleType.FIT_XY;
                fullBleed = true;
                sampleSize = 2;
                screenRatio = 1.0f;

            } else if (decoType == 7) {
                scaleType = ImageView.ScaleType.FIT_XY;
                screenRatio = 1.0f;
                sampleSize = 2;
                // The demo picture comes from the DemoMask extra when given, else from the
                // built-in resource.
                if (demoMaskRes != 0) {
                    demoBitmap = BitmapFactory.decodeResource(getResources(), demoMaskRes);
                } else {
                    demoBitmap = BitmapFactory.decodeResource(getResources(), DrawableIds.demo_classic);
                }
            } else {
                screenRatio = 1.0f;
            }

            // At 1080 pixels wide, if dp2Px(2) returns 6, three columns give (1080 - 18) / 3 = 354
            // with height 354; two columns at ratio 1.2 give 534 wide and round(640.8) = 641 high.
            int cw = (screenWidth - AppUtil.dp2Px(2) * spanCount) / spanCount;
            itemWidth = cw;
            itemHeight = Math.round(screenRatio * cw);

        } catch (Exception e) {
            AppUtil.handleException(e);
        }

        // setupViews still runs if config loading threw. The default scale type, span and sample
        // size are used in that case.
        setupViews();
    }

    /**
     * itemIdx is an adapter position, and it indexes fileList because the adapter shows that list.
     */
    private void finishWithResult(int itemIdx) {

        try {
            String path = (String)fileList.get(itemIdx);

            // The Gallery entry opens the photo picker; its result is sent back by galleryLauncher.
            if (path.equals("Gallery")) {
                galleryLauncher.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
                return;
            }

            // When the caller asked for "Beauty", no result is set, so the caller sees the default
            // canceled result.
            if (nextTarget == null || !nextTarget.equals("Beauty")) {

                Intent result = new Intent();

                result.putExtra("DecoType", decoType);
                result.putExtra("DecoPath", path);
                result.putExtra("DecoIdx", itemIdx);

                setResult(RESULT_OK, result);
            }

            finish();

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    // A picked photo goes back with DecoIdx -1 and its URI as DecoPath.
    private ActivityResultLauncher<PickVisualMediaRequest> galleryLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
        // The uri is null when the user leaves the picker without choosing, and the activity then
        // stays open; the launcher is registered in a field initializer, which is before onCreate
        // as registerForActivityResult requires.
        if (uri != null) {
            Intent result = new Intent();
            result.putExtra("DecoType", decoType);
            result.putExtra("DecoPath", uri.toString());
            result.putExtra("DecoIdx", -1);
            setResult(RESULT_OK, result);
            finish();
        }
    });

    /**
     * Draws a backdrop cropped to the view's aspect ratio and then the item image through
     * maskPaint, so with DST_IN the backdrop stays visible only where the item image is opaque.
     */
    public class PreviewView extends androidx.appcompat.widget.AppCompatImageView {

        private Bitmap backdropBitmap;
        private Bitmap imageBitmap;

        public PreviewView(Context context) {
            super(context);

            // set view's layer type as software.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        /**
         * Computes a centered crop of the backdrop with the view's aspect ratio: a 1000x500
         * backdrop in a 300x300 view gives (250, 0, 750, 500), and a 500x1000 backdrop gives (0,
         * 250, 500, 750).
         */
        private void computeCropRect(Rect srcRect) {
            try {
                int bW = backdropBitmap.getWidth();
                int bH = backdropBitmap.getHeight();

                float bRate = ((float) bW / (float) bH);
                float sRate = (float)getWidth() / (float)getHeight();

                int l, t, r, b;
                l = t = r = b = 0;

                if (bRate >= sRate) {
                    int cw = (int) (bH * sRate);
                    l = (bW - cw) / 2;
                    r = l + cw;
                    t = 0;
                    b = bH;
                } else {
                    int ch = (int) (bW / sRate);
                    t = (bH - ch) / 2;
                    b = t + ch;
                    l = 0;
                    r = bW;
                }

                srcRect.set(l, t, r, b);

            } catch (Exception e) {
                AppUtil.handleException(e);
            }
        }

        /**
         * Stores the references as given; onDraw reads them and bindItem resets them on every
         * bind.
         */
        public void setBitmaps(Bitmap backdrop, Bitmap image) {
            backdropBitmap = backdrop;
            imageBitmap = image;
        }

        protected void onDraw(Canvas canvas) {

            try {
                // Skips drawing before the view has been laid out.
                if(getWidth() <= 0 || getHeight() <= 0) {
                    return;
                }

                // The "None" entry sets both bitmaps to null, so the plain ImageView draws its
                // ic_none resource.
                if(imageBitmap == null && backdropBitmap == null) {
                    super.onDraw(canvas);
                    return;
                }

                // The top padding serves as the inset on all four sides, since onCreateViewHolder
                // pads the view equally.
                int m = getPaddingTop();

                dimRect.set(m, m, getWidth() - m, getHeight() - m);
                srcRect.set(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());

                if(backdropBitmap == null) {
                    canvas.drawBitmap(imageBitmap, srcRect, dimRect, bitmapPaint);

                } else {
                    // cropRect is the source crop of the backdrop. It is drawn scaled into
                    // dimRect.
                    computeCropRect(cropRect);

                    canvas.drawBitmap(backdropBitmap, cropRect, dimRect, bitmapPaint);
                    // Drawn after the backdrop so the DST_IN paint trims the backdrop to the
                    // item's shape.
                    canvas.drawBitmap(imageBitmap, srcRect, dimRect, maskPaint);
                }

            } catch (Exception e) {
                AppUtil.handleException(e);
            }

        }
    }

    /**
     * Paints and rects owned by the activity and reused by every PreviewView's onDraw; drawing
     * runs on the main thread, one view at a time.
     */
    private Paint bitmapPaint;
    private Paint maskPaint;

    private Rect srcRect = new Rect();
    private Rect cropRect = new Rect();
    private Rect dimRect = new Rect();

    public class DecosViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbView;
        View itemView;
        Button button;

        public DecosViewHolder (View v) {
            super(v);

            try {
                // for type 7, we use custom view.
                if (decoType == 7) {
                    // Type 7 rows are the LinearLayout built in onCreateViewHolder with the
                    // PreviewView as its first child; button stays null for them.
                    LinearLayout parent = (LinearLayout) v;
                    thumbView = (ImageView) parent.getChildAt(0);
                } else {
                    thumbView = (ImageView) v.findViewById(ViewIds.thumb_image);
                    button = (Button) v.findViewById(ViewIds.item_button);
                }

                itemView = v;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position can be NO_POSITION while the adapter is updating, and such
                        // clicks are ignored.
                        int itemIdx = getAdapterPosition();
                        if (itemIdx != RecyclerView.NO_POSITION) {
                            finishWithResult(itemIdx);
                        }
                    }
                });

            } catch (Exception e) {
                AppUtil.handleException(e);
            }
        }
    }

    /**
     * Grid adapter over the picker's entries; it decodes a bitmap per bound cell and recycles it
     * when the cell is recycled.
     */
    public class DecosAdapter extends RecyclerView.Adapter {

        private List items = new ArrayList<>();
        /**
         * Its own copy of the sample size, set only through setItems.
         */
        private int sampleSize = 1;

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public DecosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;

            try {
                // for type 7, we use custom view.
                if (decoType == 7) {
                    // The same padding is applied to the PreviewView and its wrapper, which
                    // PreviewView.onDraw relies on when it uses the top padding as the inset.
                    int padVal = (int)getResources().getDimension(DimenResIds.item_padding);
                    int marginVal = (int)getResources().getDimension(DimenResIds.item_margin);

                    PreviewView pvView = new PreviewView(activity);
                    pvView.setPadding(padVal, padVal, padVal, padVal);

                    LinearLayout layout = new LinearLayout(activity);
                    layout.setPadding(padVal, padVal, padVal, padVal);

                    LinearLayout.MarginLayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    params.setMargins(marginVal, marginVal, marginVal, marginVal);

                    layout.addView(pvView, params);

                    layout.setBackgroundResource(DrawableIds.hilight_01);

                    view = layout;

                } else {
                    // Inflated without a parent; the size set below replaces the missing layout
                    // params when a cell size was computed.
                    view = LayoutInflater.from(getBaseContext()).inflate(LayoutIds.decos_item, null);

                    if (decoType == 3) {
                        int padding = AppUtil.dp2Px(20);
                        view.setPadding(padding, padding, padding, padding);
                    }
                }

                // The product is positive only when both sizes were computed.
                if(itemWidth * itemHeight > 0) {
                    view.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
                }

            } catch (Exception e) {
                AppUtil.handleException(e);
            }

            return new DecosViewHolder(view);
        }

        /**
         * Chooses a resource icon for the special entries and decodes a bitmap for file paths;
         * decoded bitmaps are kept in the view's tag so recycleItem can free them.
         */
        public void bindItem(DecosViewHolder holder, int position) {

            try {

                String path = (String) items.get(position);

                // For type 7, preview the demo image masked by the item.
                if (decoType == 7) {
                    PreviewView pvView = (PreviewView)holder.thumbView;
                    pvView.setTag(null);

                    // Compared in upper case, so "None" from selectTab matches.
                    if(path.toUpperCase().equals("NONE")) {
                        pvView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        pvView.setImageResource(DrawableIds.ic_none);
                        pvView.setBitmaps(null, null);

                    } else {
                        Bitmap bitmap = ResMgr.getBitmapPath(path, sampleSize);
                        pvView.setBitmaps(demoBitmap, bitmap);
                        // Only the item bitmap is tagged, so recycling the cell never recycles the
                        // shared demoBitmap.
                        pvView.setTag(bitmap);
                    }

                    pvView.setBackgroundResource(DrawableIds.thumb_bg_full);

                } else {

                    ImageView imgView = holder.thumbView;

                    imgView.setTag(null);

                    if (path.toUpperCase().equals("NONE")) {
                        imgView.setImageResource(DrawableIds.ic_none);
                        imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        if(fullBleed) {
                            imgView.setBackgroundResource(DrawableIds.thumb_bg_full);
                        }else{
                            imgView.setBackgroundResource(DrawableIds.thumb_bg);
                        }

                    } else if (path.toUpperCase().equals("BLUR")) {
                        imgView.setImageResource(DrawableIds.ic_blur);
                        imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        if(fullBleed) {
                            imgView.setBackgroundResource(DrawableIds.thumb_bg_full);
                        }else{
                            imgView.setBackgroundResource(DrawableIds.thumb_bg);
                        }

                    } else if (path.toUpperCase().equals("PIXELATE")) {
                        imgView.setImageResource(DrawableIds.ic_pixelate);
                        imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        if(fullBleed) {
                            imgView.setBackgroundResource(DrawableIds.thumb_bg_full);
                        }else{
                            imgView.setBackgroundResource(DrawableIds.thumb_bg);
                        }

                    } else if (path.toUpperCase().equals("GALLERY")) {
                        imgView.setImageResource(DrawableIds.ic_gallery);
                        imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imgView.setBackgroundResource(DrawableIds.thumb_bg);

                    } else {
                        // support customized image
                        Bitmap bitmap = null;

                        // Paths under MediaHelper.rootDir are decoded from the file system; every
                        // other path goes through ResMgr.
                        if (path.startsWith(MediaHelper.rootDir)) {
                            bitmap = BitmapHelper.decodeBitmapFromFile(path, sampleSize);
                        } else {
                            bitmap = ResMgr.getBitmapPath(path, sampleSize);
                        }

                        imgView.setImageBitmap(bitmap);
                        imgView.setScaleType(scaleType);

                        // A DecoBgrd resource from the intent takes precedence over the full-bleed
                        // background.
                        if(backgroundRes != 0) {
                            imgView.setBackgroundResource(backgroundRes);
                        }else if(fullBleed) {
                            imgView.setBackgroundResource(DrawableIds.thumb_bg_full);
                        }else{
                            imgView.setBackground(null);
                        }

                        imgView.setTag(bitmap);
                    }
                }

            } catch (Exception e) {
                AppUtil.handleException(e);
            }
        }

        /**
         * Special entries set the tag to null, so only bitmaps decoded in bindItem are recycled
         * here.
         */
        public void recycleItem(DecosViewHolder holder) {
            super.onViewRecycled(holder);

            try{
                ImageView imgView = holder.thumbView;

                // clear src before recycling its bitmap.
                imgView.setImageBitmap(null);

                Bitmap bitmap = (Bitmap) imgView.getTag();
                if(bitmap != null) {
                    bitmap.recycle();
                }
            } catch (Exception e) {
                AppUtil.handleException(e);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((DecosViewHolder) holder, position);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            recycleItem((DecosViewHolder) holder);
        }

        /**
         * Keeps the list reference it is given, so clearing and refilling fileList changes what
         * the adapter shows.
         */
        public void setItems(List _items, int size) {
            items = _items;
            sampleSize = size;
            notifyDataSetChanged();
        }
    }

    private void setupViews() {
        // set title bar...
        ((ViewGroup)findViewById(ViewIds.title_bar)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        ((Button) findViewById(ViewIds.btn_close)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(ViewIds.title_text)).setText(title);

        // set title icon ...
        ImageView iconView = findViewById(ViewIds.title_icon);

        if(iconRes != 0) {
            iconView.setImageResource(iconRes);
            // A multiply of 0 plus an add of white turns every pixel white while keeping alpha, so
            // the icon shows as a white silhouette.
            iconView.setColorFilter(new LightingColorFilter(0, 0xFFFFFFFF));

            iconView.setVisibility(View.VISIBLE);
        }

        // bind grid view...
        adapter = new DecosAdapter();

        RecyclerView gridView = findViewById(ViewIds.grid_view);
        gridView.setAdapter(adapter);

        // Uses the span count from loadDecoConfigs, which stays 0 if that method threw before
        // setting it.
        GridLayoutManager lm = new GridLayoutManager(activity, spanCount);
        gridView.setLayoutManager(lm);

        // bind tabs...
        bindTabButtons();
    }

    /**
     * The return after an invalid type leaves onCreate at once, so loadDecoConfigs and the ads
     * never run for it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(LayoutIds.decos_picker);

        activity = this;

        try {
            Intent prevIntent = getIntent();

            decoType = prevIntent.getIntExtra("DecoType", -1);
            if(decoType < 0) {
                DlgUtil.showToast(activity, getString(StringIds.invalid_deco_type));
                finish();
                return;
            }

            title = prevIntent.getStringExtra("DecoTitle");
            nextTarget = prevIntent.getStringExtra("DecoNext");

            iconRes = prevIntent.getIntExtra("DecoIcon", 0);
            backgroundRes = prevIntent.getIntExtra("DecoBgrd", 0);
            demoMaskRes = prevIntent.getIntExtra("DemoMask", 0);

            hasNone = prevIntent.getBooleanExtra("HasNone", false);
            hasBlur = prevIntent.getBooleanExtra("HasBlur", false);
            hasPixelate = prevIntent.getBooleanExtra("HasPixel", false);
            hasGallery = prevIntent.getBooleanExtra("HasGallery", false);

            // get dynamic tabs if exists.
            tabCount = prevIntent.getIntExtra("TabCnt", 0);
            // Names and directories are read only when TabCnt is positive; otherwise
            // loadDecoConfigs asks DecorMgr for them.
            if(tabCount > 0) {
                tabNames = prevIntent.getStringArrayExtra("TabNames");
                tabDirs = prevIntent.getStringArrayExtra("TabDirs");
            }

            // get start tab index if specified
            tabIndex = prevIntent.getIntExtra("TabIdx", -1);
            // A missing TabIdx falls back to the index saved for this deco type, or 0 on first
            // use.
            if(tabIndex < 0) {
                // recover last user prefered setting...
                tabIndex = PrefSave.getInt(tabPrefKey(decoType), 0);
            }

            if(title == null || title.isEmpty()) {
                title = getString(StringIds.select_item);
            }

            // The starting tab decides which tab gets the special entries; loadDecoConfigs resets
            // it with tabIndex when that is out of range.
            startTab = tabIndex;

            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            // Filtering smooths the backdrop and images when onDraw scales them into the cell.
            bitmapPaint.setFilterBitmap(true);
            bitmapPaint.setDither(true);

            maskPaint = new Paint();
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        } catch (Exception e) {
            AppUtil.handleException(e);
        }

        // Runs even when reading extras threw, using whatever fields were set before the
        // exception.
        loadDecoConfigs();

        AdsMgr.onAdsCreate(activity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Only type 7 decodes demoBitmap, so for other types this is null and skipped.
            if(demoBitmap != null) {
                demoBitmap.recycle();
            }
            demoBitmap = null;

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        AdsMgr.onAdsPause(activity, (ViewGroup) findViewById(ViewIds.ads_layout));
    }

    @Override
    protected void onResume() {
        super.onResume();

        AdsMgr.onAdsResume(activity, (ViewGroup) findViewById(ViewIds.ads_layout), null);
    }

}
