/*
 * Runs the photo makeup editor: it gets a photo from the launching intent, the system photo picker
 * or the recent-photos screen, sends it through the crop screen, hands the bitmap to MakeupView
 * and native code, and detects face landmarks. Only one editor session runs at a time: startEditor
 * stores a nonzero editorMode and starts the native session in a BackgroundTask, dispatchInitBar
 * then builds that mode's tool bar, and finishEditing commits or drops the work and resets
 * editorMode to 0. Sub-bar builders refill the shared subItems strip and render it with
 * buildItemList, while the face tab renders styleItems. Selections are tracked by storing the
 * selected child view in its container's tag.
 */
package com.prinotra.android.YouFace;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.prinotra.android.libapi.AdsMgr;
import com.prinotra.android.libapi.AnimLib;
import com.prinotra.android.libapi.AppShare;
import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.MediaHelper;
import com.prinotra.android.libapi.ResMgr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tasks.BackgroundTask;

public class MakeupStudio extends AppCompatActivity {

    /**
     * Set to this at the start of onCreate and used as the Context for dialogs, intents, toasts
     * and every BackgroundTask.execute call, so nothing that uses it may run before onCreate.
     */
    public MakeupStudio activeInstance = null;

    // Editor status vars
    public String featureType = null; // for the 1st time activity starting!
    /**
     * Multiplies the per-face stride when onCreate sizes landmarkBuffer, so the buffer holds
     * landmark data for at most this many faces.
     */
    private final int maxFaces = 6;
    /**
     * Created in initViews before any binding runs; bindViews calls setHintView on it and nearly
     * every other method reads it, so initViews must come first.
     */
    private MakeupView makeupView = null;
    /**
     * When non-null, showValueHint puts it in front of the number as "prefix: 42"; when null only
     * the bare number is shown.
     */
    private String valueLabelPrefix = null;
    /**
     * Tint for the active tool tab's icon and text, applied by setActiveToolTab through a
     * LightingColorFilter that multiplies the icon colors.
     */
    private final int activeColor = Color.rgb(172, 25, 159);
    /**
     * Tint for inactive tool tabs; bindTabs applies it to every tab icon at start, and
     * setActiveToolTab restores it on the tab being left.
     */
    private final int inactiveColor = Color.rgb(92, 92, 92);
    /**
     * Written by detectLandmarks with the count from native detection; applyFaceSelection shows
     * the face chooser button only when it exceeds 1, and showFaceChooser lays out its grid from
     * it.
     */
    private int faceCount = 0;   // total face count.
    /**
     * Allocated once in onCreate and reused by every detectLandmarks call, which writes its first
     * two slots before passing it to native detection and then hands it to MakeupView.setFaces.
     */
    private float[] landmarkBuffer = null;
    /**
     * Set by the Done button, decor picker results and MakeupView callbacks, and cleared only
     * after a successful saveAndShare; the back key and back button ask to save only while it is
     * true.
     */
    private boolean hasEdits = false;
    /**
     * Built on the first save and then reused, so every later save and share in this screen uses
     * the same gallery file name.
     */
    private String savedFileName = null; // for saved sharing
    /**
     * 0 means no editor is open. startEditor refuses to start while it is nonzero, dispatchInitBar
     * chooses the bar family from it, and finishEditing puts it back to 0.
     */
    public int editorMode = 0;

    // Value hint mapping
    private float valueMin = 0f;
    /**
     * valueRange picks the hint style in showValueHint: 0 hides the hint image, a positive range
     * maps the slider value through valueMin and valueRange into a size, and a negative range
     * shows an alpha hint. finishEditing resets both to 0.
     */
    private float valueRange = 0f;

    // runtime status.
    private int orientation = -1;

    // Main Layout references
    public ViewGroup canvasContainer, editPanel, startPanel, subListPanelTwo, savePanel;

    // Toolbar tab references
    private ViewGroup toolTabRow, lipTab, skinTab, artTab, faceTab, styleListLayout;

    // Toolbar tab option button references
    private TextView titleText = null;
    private TextView subtitleText = null;
    private ViewGroup subListPanel = null;
    /**
     * Holds the item strip rows that buildItemList creates; its tag holds the selected row, and
     * each sub-bar task empties it in onPreExecute before subItems is refilled.
     */
    private ViewGroup itemListContainer = null;
    /**
     * Scrolled by buildItemList so the selected strip row ends up near the horizontal center of
     * the screen.
     */
    private HorizontalScrollView itemScroll = null;

    // Tool Button references.
    private ViewGroup browsPanel, eyesPanel, lipsPanel, blushPanel, hairPanel, featurePanel;
    /**
     * Image of the first look-list row, which initYouLookBar fills with the face original;
     * applyFaceSelection swaps in the newly selected face's original and recycles the bitmap it
     * replaced.
     */
    private ImageView preImageView = null;
    /**
     * Undo and redo clicks call makeupView.dismissHint with true and false; several bars hide both
     * buttons while they are open.
     */
    private ImageButton undoButton = null;
    private ImageButton redoButton = null;
    /**
     * The zoom-in button's click calls makeupView.revertSkin and the zoom-out button's click calls
     * makeupView.resetCurrentTune, as bound in bindViews.
     */
    private ImageButton zoomInButton = null;
    private ImageButton zoomOutButton = null;
    /**
     * Its tag holds "ON" or "OFF"; a click flips the tag and passes the new state to
     * makeupView.setSkinOrFeaturePreview.
     */
    private ImageButton filterToggleButton = null;

    // Feature Editor Slider Panel ref
    private ViewGroup sliderPanel = null;
    /**
     * Three label-and-bar rows built by initSliders; setSliderValues fills them from a tool's
     * presetValues, and the shared listener reads all three on every change.
     */
    private SliderRow[] sliderRows;
    /**
     * Hidden when a drag on seekBarThree ends.
     */
    private TextView sliderValueText = null;
    /**
     * Bars one, two, three and four belong to rows one to four; setSeekProgress takes a percent
     * and scales it to each bar's max.
     */
    private SeekBar seekBarOne = null;
    private TextView valueHintText = null;
    /**
     * Sized and faded by showValueHint to preview the value under the slider, and hidden when the
     * hint has no range.
     */
    private ImageView floatingValueImage = null;
    /**
     * Rows one to four; setRowVisible, showValueRow and setSeekProgress all address them by the
     * numbers 1, 2, 3 and 4.
     */
    private ViewGroup layerOneRow, layerTwoRow, layerThreeRow, layerFourRow;
    /**
     * Row three has no icon view, so showValueRow only shows that row and sets its value.
     */
    private ImageView layerOneIcon, layerTwoIcon, layerFourIcon;
    /**
     * Shown by showValueHint during a drag and hidden by hideValueHint when the drag ends or an
     * editor closes.
     */
    private ViewGroup valueHintPanel = null;
    private SeekBar seekBarFour = null;
    private SeekBar seekBarTwo = null;
    private SeekBar seekBarThree = null;

    // Other tool button references:
    private Button compareToggleButton = null;
    /**
     * Visible only when applyFaceSelection finds more than one face; its click opens
     * showFaceChooser.
     */
    private ImageButton faceChooserButton = null;
    /**
     * Its click calls makeupView.applySkin; setLockEnabled switches its background and enabled
     * state, and the beauty bar shows it for modes 5, 6 and 7.
     */
    private ImageButton lockButton = null;
    /**
     * Its tag holds "ON" or "OFF"; setCompareButton sets the tag from outside and a click flips it
     * and calls makeupView.setPreviewState.
     */
    private ImageButton sideToggleButton = null;
    /**
     * Shown and hidden by the showButton flag of setCompareButton.
     */
    private View dimOverlay = null;
    /**
     * Receives the string resource passed to setCompareButton; a resource id of 0 keeps the
     * current text.
     */
    private TextView compareHintText = null;

    // Loading overlay
    private ViewGroup loadingOverlay = null;
    /**
     * Hidden by showLoading and hideLoading; the overlay's touch listener makes it visible when
     * the user touches the screen while loading.
     */
    private ViewGroup loadingSpinner = null;

    // style list items and item list items
    protected List<StyleItem> styleItems = new ArrayList<>();
    /**
     * Items in the tool strip. getSubItem reads this list, and clearStyleItems recycles its
     * bitmaps.
     */
    private List<StyleItem> subItems = new ArrayList<>();

    /**
     * Text form of the chosen photo's URI, shown only in the debug info dialog.
     */
    private String photoUri = "";

    // Views that show the feature lock state
    private List tabViews = new ArrayList<>();

    // Ads management
    private AdsMgr adsManager;
    /**
     * Thumbnail made by saveToGallery when ads mode is on, shown in the share dialog that
     * showSaveResult opens.
     */
    private Bitmap shareBitmap = null;


    ////////////////////////////////////////////////////

    static class SliderRow {
        /**
         * One of the three slider rows: its container, its label and its bar, all found by
         * initSliders.
         */
        ViewGroup row;
        TextView label;
        SeekBar seekBar;
    }

    /**
     * Values returned by makeupView.getTuneParams that each bar builder applies to its rows and
     * strip.
     */
    static class ToolParams {
        /**
         * Percent for row one; the feature and beauty bars skip row one when it is negative.
         */
        int leftValue;
        /**
         * Percent for row two; the feature bar skips row two when it is negative, and the hair bar
         * always shows it.
         */
        int rightValue;
        /**
         * Percent for row four in the brow fill and hair style bars.
         */
        int centerValue;
        /**
         * Strip index to select; buildItemList marks the matching row, and -1 matches none.
         */
        int selectedIndex;
        /**
         * In the blush texture list it picks which LIGHT_PALETTE color tints every texture; in the
         * brow fill bar a value above 0 presses the side toggle.
         */
        int level;
        /**
         * A nonzero icon makes the feature and beauty bars use showValueRow for the row; 0 shows a
         * plain row.
         */
        int leftIcon;
        int rightIcon;
        /**
         * Three slider values for setSliderValues; when non-null they take priority over
         * selectedIndex when hasSelection is set.
         */
        int[] presetValues = null;
        String titleText = null;
        String subtitleText = null;
        /**
         * When true the builders reapply the stored selection or intensity to makeupView as the
         * bar opens.
         */
        boolean hasSelection = false;
    }

    /**
     * One entry in the look list or the item strip. The label doubles as a tint mode:
     * buildItemList tints "ColorAdd" items with colorValue as an added color and "ColorMul" items
     * by multiplying with it.
     */
    static class StyleItem {
        public int index;
        public String label;
        public int colorValue;
        public boolean enabled;
        /**
         * Asset path the item came from; empty for palette swatches.
         */
        public String path;
        /**
         * Preferred over iconRes when the strip is built; clearStyleItems recycles it for strip
         * items.
         */
        public Bitmap bitmap;
        public boolean selected;
        /**
         * Drawable shown when bitmap is null; palette swatches use it with a tint.
         */
        public int iconRes = 0;
        /**
         * When nonzero, buildItemList stacks this drawable over the main image in a FrameLayout.
         */
        public int overlayRes = 0;

        /**
         * Views recorded by buildItemList and buildStyleList so selection code can change the row
         * background later.
         */
        public View rowView;
        public ImageView iconView;
        public ImageView overlayView;

        public StyleItem() {
        }
    }

    ////////////////////////////////////////////////////////////////////

    private ActivityResultLauncher<PickVisualMediaRequest> pickMediaLauncher =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                try {
                    // A null uri means the picker closed without a choice; with no photo to edit
                    // the screen finishes.
                    if (uri != null) {
                        // Cropping starts before photoUri is stored; photoUri is only read by the
                        // debug info dialog.
                        launchCrop(uri);
                        photoUri = uri.toString();
                    } else
                        finish();
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            });

    final ActivityResultLauncher<Intent> recentPhotosLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Results other than RESULT_OK are ignored, and an OK result without a URI also
                // does nothing.
                if (result.getResultCode() == RESULT_OK) {
                    Uri imgUri = result.getData().getData();
                    if (imgUri != null) {
                        // The chosen photo follows the same crop path as a photo from the intent,
                        // so detection runs again on it.
                        launchCrop(imgUri);
                        photoUri = imgUri.toString();
                    }
                }
            });

    /**
     * Handles the main crop screen. The cropped bitmap is taken from CropMaker rather than from
     * the result intent, so it is fetched on cancel as well and recycled there.
     */
    private ActivityResultLauncher<Intent> cropLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    try {
                        if (result.getResultCode() == RESULT_OK) {
                            Intent intent = result.getData();
                            // Both a bitmap and the CropAction extra are needed; if either is
                            // missing the user gets a toast and the screen finishes, since there
                            // is no photo to edit.
                            String cropAction = intent.getStringExtra("CropAction");
                            Bitmap resultPhoto = CropMaker.getClearPhoto();
                            if (resultPhoto != null && cropAction != null) {
                                // Hands the crop to setEditPhoto, which scales it, initializes
                                // native code and starts landmark detection.
                                setEditPhoto(resultPhoto, null, null);
                            } else {
                                DlgUtil.showToast(activeInstance, getString(BrowStrings.msgCropFailed));
                                finish();
                            }
                        } else {
                            // On cancel the crop result is fetched and recycled, and the screen
                            // finishes because no photo was loaded.
                            Bitmap resultBitmap = CropMaker.getClearPhoto();
                            if (resultBitmap != null) resultBitmap.recycle();
                            finish();
                        }
                    } catch (Exception e) {
                        AppUtil.handleException(e);
                    }
                }
            });

    /**
     * Shared by initDecorBar, launchDecorPicker and launchGalleryPicker. DecoType 1 sets an
     * overlay path, DecoType 8 sets the feature image, and any other type is passed to
     * setDArtTexture with its index and path.
     */
    private ActivityResultLauncher<Intent> decorLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    try {
                        if (result.getResultCode() == RESULT_OK) {
                            Intent intent = result.getData();
                            int repType = intent.getIntExtra("DecoType", -1);
                            int repIndex = intent.getIntExtra("DecoIdx", -1);
                            String itemPath = intent.getStringExtra("DecoPath");
                            Log.d("MakeupStudio", "# onDecorPicker itemPath = " + itemPath);

                            if (repType == 1) {
                                makeupView.setOverlayPath(itemPath, true);
                            } else if (repType == 8) {
                                // Under DecoType 8 an index of -1 means itemPath is a URI string,
                                // so the image goes through launchCropIdol and reaches the view
                                // later through idolCropLauncher.
                                if (repIndex == -1) {
                                    Uri newUri = Uri.parse(itemPath);
                                    launchCropIdol(newUri);
                                } else {
                                    makeupView.setFeatureImage(itemPath, null);
                                }
                            } else {
                                makeupView.setDArtTexture(repType, repIndex, itemPath);
                            }
                            // Any OK result counts as an edit, so leaving afterwards asks to save.
                            hasEdits = true;
                        }
                    } catch (Exception e) {
                        AppUtil.handleException(e); // abnormal!
                    }
                }
            });

    /**
     * Handles the 1024 by 1024 crop started by launchCropIdol; a good crop becomes the feature
     * image, and a missing bitmap after an OK result shows a toast.
     */
    private ActivityResultLauncher<Intent> idolCropLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    try {
                        // A RESULT_OK without the CropAction extra is handled like a cancel.
                        if (result.getResultCode() == RESULT_OK
                                && result.getData().getStringExtra("CropAction") != null) {
                            Bitmap croppedBitmap = CropMaker.getClearPhoto();
                            if (croppedBitmap == null) {
                                DlgUtil.showToast(activeInstance, getString(BrowStrings.msgCropFailed));
                            } else {
                                makeupView.setFeatureImage(null, croppedBitmap);
                            }
                        } else {
                            CropMaker.getClearPhoto(); // clears the cropped photo.
                        }
                    } catch (Exception e) {
                        AppUtil.handleException(e); // abnormal!
                    }
                }
            });

    /**
     * 0 until the first save; saveToGallery deletes the old gallery entry of the same name from
     * the second save on, so repeated saves replace one file.
     */
    private int saveCount = 0;

    ////////////////////////////////////////

    private boolean checkFeatureAccess() {
        // Two gates in order: a config-locked feature needs internet, and a locked feature shows
        // the rate-and-share dialog whose callback unlocks everything. Both return false, so the
        // user taps the tool again after unlocking.
        if(isCfgLocked() && !AppHelper.hasInternet(activeInstance)) {
            DlgUtil.showToast(activeInstance, getString(BrowStrings.msgNoInternet));
            return false;
        }
        // Check featured lock
        if (isFeatureLocked()) {
            AppHelper.showRateShareDlg(activeInstance, null, () -> {
                unlockAllFeatures();
            });
            return false;
        }
        return true;
    }

    /**
     * Registers the view and sets its background by the lock state.
     * @param v
     */
    private void applyLockBackground(View v) {
        try {
            // Every call appends the view to tabViews, so unlockAllFeatures can repaint it later;
            // calling it twice on one view adds it twice.
            tabViews.add(v);
            // Feature lock wins over config lock; with neither lock the normal background is used.
            if (isFeatureLocked())
                v.setBackgroundResource(ResourceIds.bgLocked);
            else if (isCfgLocked())
                v.setBackgroundResource(ResourceIds.bgUnlocked);
            else
                v.setBackgroundResource(ResourceIds.bgNormal);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     *
     * @param faceIndex
     */
    private void applyFaceSelection(int faceIndex) {
        try {
            // The view selects the face first, because the chooser icon and the face original read
            // below depend on the selection.
            makeupView.selectFace(faceIndex);
            faceChooserButton.setVisibility(View.GONE);
            // The chooser button stays hidden for one face; with more it shows the icon returned
            // for index -1, which the chooser dialog uses to show all faces.
            if (faceCount > 1) {
                faceChooserButton.setImageBitmap(makeupView.getFaceIcon(-1));
                faceChooserButton.setVisibility(View.VISIBLE);
            }
            // The ImageView is given the new bitmap before the old one is recycled, so it never
            // draws a recycled bitmap.
            if (preImageView != null) {
                Bitmap drawn = ((BitmapDrawable) preImageView.getDrawable()).getBitmap();
                preImageView.setImageBitmap(makeupView.getFaceOriginal());
                if (drawn != null)
                    drawn.recycle();
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     *
     * @param origin
     * @param uriStr
     */
    private void setEditPhoto(Bitmap origin, String uriStr, float[] rectf) {
        try {
            Bitmap realPhoto = origin;
            // The longest-edge budget is 2048 pixels in high-res mode and 1600 otherwise; it is
            // squared into an area budget below.
            int maxEdge = AppMain.highResLevel > 0 ? 2048 : 1600;

            long photoArea = realPhoto.getWidth() * realPhoto.getHeight();
            long maxArea = maxEdge * maxEdge;
            // Photos are reduced only when their area exceeds the budget by more than 20 percent.
            // With maxEdge 1600 the budget is 2,560,000 and the limit 3,072,000, so a 2000 by 1600
            // photo (3,200,000) is reduced and 1800 by 1600 (2,880,000) is kept.
            if (photoArea > Math.round(maxArea * 1.2f))
                realPhoto = AppHelper.getPhotoLimitArea(realPhoto, maxArea);

            // Beta builds show the photo size
            if (AppMain.isBetaVersion()) {
                String betaInfo = String.format("Photo [%d, %d]", realPhoto.getWidth(), realPhoto.getHeight());
                Log.toast(activeInstance, betaInfo);
            }
            // Both callers shown pass null for uriStr.
            makeupView.pendingTitle = uriStr;
            makeupView.setBitmap(realPhoto);
            // Native code gets the same bitmap the view holds, before detection, since detection
            // reads the photo through native calls.
            NativeHelper.nativeInitPhoto(realPhoto);
            // false makes detection run applyPresetFromFeature afterwards, so the tool named by
            // the intent's FeaType opens once faces are found.
            detectLandmarks(false);

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    private void clearStyleItems() {
        try {
            // Bitmaps are recycled before the list is cleared, so views still showing them must be
            // gone; each sub-bar task removes the strip's views in onPreExecute before calling
            // this.
            for (int j = 0; j < subItems.size(); j++) {

                StyleItem item = subItems.get(j);
                if (item.bitmap != null)
                    item.bitmap.recycle();
                item.bitmap = null;
            }
            subItems.clear();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     *
     * @param val
     */
    private void showValueHint(int val) {
        try {
            // The bare or prefixed value is used as is when there is no range; the mapped value
            // replaces it below when a range is set.
            String valText = (valueLabelPrefix == null) ? ("" + val) : (valueLabelPrefix + ": " + val);
            // A zero range hides the preview image and only the text is shown.
            if (valueRange == 0)
                floatingValueImage.setVisibility(View.GONE);
            else {
                int mappedValue = val;
                if (valueRange > 0)
                    // Map val to custom param value
                    mappedValue = AppHelper.getParamInt(val, valueMin, valueRange);
                valText = (valueLabelPrefix == null) ? ("" + mappedValue) : (valueLabelPrefix + ": " + mappedValue);
                // A negative range keeps the image at a fixed 150 dp and shows the value through
                // transparency instead.
                int imageSize = valueRange > 0 ? mappedValue : AppUtil.dp2Px(150f); // mapping size.
                RelativeLayout.LayoutParams prlps = new RelativeLayout.LayoutParams(imageSize, imageSize);
                prlps.addRule(RelativeLayout.CENTER_IN_PARENT);
                floatingValueImage.setLayoutParams(prlps);
                floatingValueImage.setVisibility(View.VISIBLE);
                if (valueRange > 0) {
                    floatingValueImage.setAlpha(1f);
                    floatingValueImage.setImageResource(ResourceIds.hintSizeImage);
                } else {
                    // The alpha follows the slider directly: a value of 40 gives 0.4 opacity.
                    floatingValueImage.setAlpha(val / 100f);
                    floatingValueImage.setImageResource(ResourceIds.hintAlphaImage);
                }
            }
            valueHintText.setText(valText);
            // The panel stays up until hideValueHint runs, which the seek listeners call when a
            // drag ends.
            valueHintPanel.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    private void hideValueHint() {
        valueHintPanel.setVisibility(View.GONE);
    }

    private void initDebugTools() {
        // Only built in beta builds with Log.debugTools on. Toggle buttons keep their state as a
        // Boolean tag that each handler reads after the click.
        try {
            ViewGroup debugPanel = findViewById(ViewIds.debugToolPanel);
            debugPanel.setVisibility(View.VISIBLE);

            // Feature Viewer
            AppHelper.addNewToolButton(debugPanel, ResourceIds.icDebugInfo, null, false, (View v) -> {
                String viewerInfo = makeupView.toString();
                // Joins the view's own description with the photo URI and the current frame path.
                String finalInfo = String.format("%s\nPhotoUri: %s.\nFramePath: %s.", viewerInfo, photoUri, makeupView.currentPath);
                Log.alertDlg(activeInstance, "Viewer Info", finalInfo);
            });

            // Debug face log
            AppHelper.addNewToolButton(debugPanel, ResourceIds.icDebugFace, "ON|OFF", Log.debugFace, (View v) -> {
                boolean bEnabled = (Boolean) v.getTag();
                Log.toast(activeInstance, "Turn Dbg-Face = " + bEnabled);
                // The flag is stored before the repaint so the next draw picks it up.
                Log.debugFace = bEnabled;
                makeupView.refreshView(); // repaint.
            });

            // Debug area
            AppHelper.addNewToolButton(debugPanel, ResourceIds.icDebugArea, "ON|OFF", Log.debugArea, (View v) -> {
                boolean bEnabled = (Boolean) v.getTag();
                Log.toast(activeInstance, "Turn Dbg-Area = " + bEnabled);
                Log.debugArea = bEnabled;
                // The area flag goes to native code as well as the log flag, then the view
                // repaints.
                NativeFunc.setDbgArea(bEnabled);
                makeupView.refreshView(); // repaint.
            });

            // Debug toast
            AppHelper.addNewToolButton(debugPanel, 0, "TSM|TSM", Log.debugToast, (View v) -> {
                boolean bEnabled = (Boolean) v.getTag();
                Log.toast(activeInstance, "Turn Dbg-Toast = " + bEnabled);
                Log.debugToast = bEnabled;
            });

            AppHelper.addNewToolButton(debugPanel, ResourceIds.icDebugFile, null, false, (View v) -> {
                makeupView.debugFile();
            });

            AppHelper.addNewToolButton(debugPanel, ResourceIds.icDebugCmd, null, false, (View v) -> {
                makeupView.debugCommand();
            });

            // rate me.
            AppHelper.addNewToolButton(debugPanel, ResourceIds.icRate, null, false, (View v) -> {
                // Same rate-and-share dialog that checkFeatureAccess shows, with the same unlock
                // callback.
                AppHelper.showRateShareDlg(activeInstance, null, () -> {
                    unlockAllFeatures();
                });
            });

            AppHelper.addNewToolButton(debugPanel, 0, "ICF", false, (View v) -> {
                try {
                    // Asks native code to write its photo into photoBitmap with action 1.
                    NativeHelper.nativeGetPhoto(makeupView.photoBitmap, 1);
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            });
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }


    public void bindMainMenuButtons() {
        // Binds the makeup tool buttons; each starts an editor with a mode and sub value that
        // dispatchInitBar routes to a bar. Only lips and brows are gated and given lock
        // backgrounds.
        try {
            // Blush
            ViewGroup btnBlush = findViewById(ViewIds.btnBlush);
            btnBlush.setOnClickListener((View v) -> {
                showInterstitialAd();
                // Mode 4 with sub value 1 opens the blush bar on its style tab.
                startEditor(4, 1, -1);
            });

            // Lips
            ViewGroup btnLips = findViewById(ViewIds.btnLips);
            btnLips.setOnClickListener((View v) -> {
                // A false return means a lock dialog or toast is showing, so neither the ad nor
                // the editor starts.
                if (!checkFeatureAccess())
                    return;
                showInterstitialAd();
                // Mode 3 with sub value 2 selects the lips shine tab.
                startEditor(3, 2, -1);
            });
            applyLockBackground(btnLips);

            // Teeth
            ViewGroup btnTeeth = findViewById(ViewIds.btnTeeth);
            btnTeeth.setOnClickListener((View v) -> {
                showInterstitialAd();
                // Sub value 11 inside mode 3 is routed to initTeethBar rather than the lips bar.
                startEditor(3, 11, -1);
            });

            // Hair
            ViewGroup btnHair = findViewById(ViewIds.btnHair);
            btnHair.setOnClickListener((View v) -> {
                showInterstitialAd();
                startEditor(5, 1, -1);
            });

            // Brows
            ViewGroup btnBrows = findViewById(ViewIds.btnBrows);
            btnBrows.setOnClickListener((View v) -> {
                if (!checkFeatureAccess())
                    return;
                showInterstitialAd();
                startEditor(1, 1, -1);
            });
            applyLockBackground(btnBrows);

            // Eyes
            ViewGroup btnEyeBall = findViewById(ViewIds.btnEyeBall);
            btnEyeBall.setOnClickListener((View v) -> {
                showInterstitialAd();
                // Sub value 5 makes initEyesBar skip its tabs and build the eye ball strip
                // directly.
                startEditor(2, 5, -1);
            });

            ViewGroup btnEyeShadow = findViewById(ViewIds.btnEyeShadow);
            btnEyeShadow.setOnClickListener((View v) -> {
                showInterstitialAd();
                // Sub value 4 selects the eye shadow tab.
                startEditor(2, 4, -1);
            });
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }


    /**
     *
     * @param curVal
     */
    public void initBlushBar(int curVal) {
        Log.d("MakeupStudio", "# initMkBlushEbar...");
        // Each tab stores itself in the panel tag when clicked, resets the previously tagged tab,
        // and builds the matching sub bar. The tab whose value equals curVal is clicked in code,
        // which builds the first strip; if no value matches, no strip is built.
        try {
            titleText.setText(BrowStrings.titleBlush);
            blushPanel.setVisibility(View.VISIBLE);
            // Tab values in the order of imageIds: style tab 1, color tab 2.
            int[] setVals = {1, 2};

            // Make tab buttons
            int[] imageIds = {ViewIds.blushStyleTab, ViewIds.blushColorTab};
            for (int i = 0; i < imageIds.length; i++) {
                int swVal = i;
                ViewGroup btnImage = findViewById(imageIds[i]);
                btnImage.setOnClickListener((View v) -> {
                    try {
                        showInterstitialAd();
                        ViewGroup vp = (ViewGroup) blushPanel.getTag();
                        if (vp != null)
                            vp.setBackgroundResource(ResourceIds.bgNormal);
                        blushPanel.setTag(btnImage);
                        btnImage.setBackgroundResource(ResourceIds.bgSelected);
                        // initSubBlushBar builds textures for value 1 and color swatches for any
                        // other value.
                        initSubBlushBar(4, setVals[swVal]);
                    } catch (Exception e) {
                        AppUtil.handleException(e);
                    }
                });

                if (curVal == setVals[i]) {
                    // The code click runs the same listener, so it also shows an interstitial and
                    // builds the sub bar.
                    btnImage.performClick();
                }
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     *
     * @param curVal
     */
    public void initBrowsBar(int curVal) {
        Log.d("MakeupStudio", "# initMkBrowsEbar...");
        // Same tab pattern as the blush bar, with style, color and fill tabs mapped to brow values
        // 1, 2 and 3.
        try {
            titleText.setText(getString(BrowStrings.titleBrows));
            browsPanel.setVisibility(View.VISIBLE);
            int[] setVals = {1, 2, 3};

            // Make tab buttons
            int[] imageIds = {ViewIds.browStyleTab, ViewIds.browColorTab, ViewIds.browFillTab};
            for (int i = 0; i < imageIds.length; i++) {
                int swVal = i;
                ViewGroup btnImage = findViewById(imageIds[i]);
                btnImage.setOnClickListener((View v) -> {
                    try {
                        showInterstitialAd();
                        ViewGroup vp = (ViewGroup) browsPanel.getTag();
                        if (vp != null)
                            vp.setBackgroundResource(ResourceIds.bgNormal);
                        browsPanel.setTag(btnImage);
                        btnImage.setBackgroundResource(ResourceIds.bgSelected);
                        // The first argument becomes the mode passed to buildItemList, which only
                        // enlarges rows for mode 10.
                        initBrowBar(1, setVals[swVal]);
                    } catch (Exception e) {
                        AppUtil.handleException(e);
                    }
                });

                // Proc to init bar.
                if (curVal == setVals[i]) {
                    btnImage.performClick();
                }
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     *
     * @param curVal
     */
    public void initEyesBar(int curVal) {
        Log.d("MakeupStudio", "# initMkEyesEbar...");
        // Value 5 opens the eye ball strip in the feature panel without the eye tabs; any other
        // value uses the five eye tabs.
        try {
            titleText.setText(getString(BrowStrings.titleEyes));
            if (curVal == 5) {
                featurePanel.setVisibility(View.VISIBLE);
                subtitleText.setText(BrowStrings.hintEyeBall);
                initEyesSubBar(2, curVal); // forced
                return;
            }

            eyesPanel.setVisibility(View.VISIBLE);
            // Values follow the tab order in imageIds, so liner is 1, lid 3, lash 2, shadow 4 and
            // glitter 6; these are the codes initEyesSubBar uses to choose an asset folder.
            int[] setVals = {1, 3, 2, 4, 6};
            int[] imageIds = {ViewIds.eyeLinerTab, ViewIds.eyeLidTab, ViewIds.eyeLashTab, ViewIds.eyeShadowTab, ViewIds.eyeGlitterTab};
            for (int i = 0; i < imageIds.length; i++) {
                int swVal = i;
                ViewGroup btnImage = findViewById(imageIds[i]);
                // Every tab is reset to the normal background before a match is clicked, since the
                // panel may keep a highlight from an earlier session.
                btnImage.setBackgroundResource(ResourceIds.bgNormal);
                btnImage.setOnClickListener((View v) -> {
                    try {
                        showInterstitialAd();
                        View vp = (View) eyesPanel.getTag();
                        if (vp != null)
                            vp.setBackgroundResource(ResourceIds.bgNormal);
                        btnImage.setBackgroundResource(ResourceIds.bgSelected);
                        eyesPanel.setTag(btnImage);
                        initEyesSubBar(2, setVals[swVal]);
                    } catch (Exception e) {
                        AppUtil.handleException(e);
                    }
                });

                // Proc to init bar.
                if (curVal == setVals[i]) {
                    btnImage.performClick();
                }
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     *
     * @param mode
     * @param curVal
     */
    public void initFeatureBar(int mode, int curVal) {
        Log.d("MakeupStudio", "# initMkFeatureEbar... ");
        // Called through dispatchInitBar with the sub value as mode and the item index as curVal.
        // Mode 1 opens the gallery picker for a feature image, and mode 2 shows three preset
        // sliders.
        try {
            ToolParams params = makeupView.getTuneParams(mode, curVal);
            featurePanel.setVisibility(View.VISIBLE);
            // The lock button is disabled when the bar opens.
            setLockEnabled(false);
            if (mode == 1) {
                zoomOutButton.setVisibility(View.VISIBLE);
                // The picker result arrives in decorLauncher as DecoType 8.
                launchGalleryPicker();
            } else if (mode == 2) {
                setToggleState(true, false);
                filterToggleButton.setVisibility(View.VISIBLE);
                filterToggleButton.setImageResource(ResourceIds.icFilterToggle);
                filterToggleButton.setBackgroundResource(ResourceIds.bgActive);
                // The tag starts at "ON" so the first click turns the preview off.
                filterToggleButton.setTag("ON");
                String[] titles = {getString(BrowStrings.labelFeatureFirst), getString(BrowStrings.labelFeatureSecond), getString(BrowStrings.labelFeatureThird)};
                setSliderPanelVisible(true);
                setSliderValues(titles, params.presetValues);
            }

            // apply 1st level value & visibility
            if (params.leftValue >= 0) {
                if (params.leftIcon != 0)
                    showValueRow(1, params.leftValue, params.leftIcon);
                else {
                    setRowVisible(1, true);
                    setSeekProgress(1, params.leftValue);
                }
            }

            // apply 2nd level value & visibility
            if (params.rightValue >= 0) {
                if (params.rightIcon != 0)
                    showValueRow(2, params.rightValue, params.rightIcon);
                else {
                    setRowVisible(2, true);
                    setSeekProgress(2, params.rightValue);
                }
            }

            // try to select feature filter.
            if (params.hasSelection) {
                // Preset slider values take priority; only without them is the stored strip index
                // applied.
                if (params.presetValues != null)
                    makeupView.setSwatches(params.presetValues);
                else if (params.selectedIndex >= 0) {
                    StyleItem styleItem = getSubItem(params.selectedIndex);
                    makeupView.applyItem(styleItem);
                }
            }
            if (params.titleText != null)
                titleText.setText(params.titleText);
            if (params.subtitleText != null)
                subtitleText.setText(params.subtitleText);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     *
     * @param curVal
     */
    public void initHairBar(int curVal) {
        Log.d("MakeupStudio", "# initMkHairEbar...");
        // Same tab pattern as the blush bar: the dye tab maps to value 1 and the style tab to
        // value 2 in initHairSubBar.
        try {
            titleText.setText(getString(BrowStrings.titleHair));
            hairPanel.setVisibility(View.VISIBLE);
            int[] setVals = {1, 2};

            // Make tab buttons
            int[] imageIds = {ViewIds.hairDyeTab, ViewIds.hairStyleTab};
            for (int i = 0; i < imageIds.length; i++) {
                int swVal = i;
                ViewGroup btnImage = findViewById(imageIds[i]);
                btnImage.setOnClickListener((View v) -> {
                    try {
                        showInterstitialAd();
                        ViewGroup vp = (ViewGroup) hairPanel.getTag();
                        if (vp != null)
                            vp.setBackgroundResource(ResourceIds.bgNormal);
                        hairPanel.setTag(btnImage);
                        btnImage.setBackgroundResource(ResourceIds.bgSelected);
                        initHairSubBar(5, setVals[swVal]);
                    } catch (Exception e) {
                        AppUtil.handleException(e);
                    }
                });
                if (curVal == setVals[i]) {
                    btnImage.performClick(); // Init sub tool panel
                }
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     *
     * @param curVal
     */
    public void initLipsBar(int curVal) {
        Log.d("MakeupStudio", "# initMkLipsEbar...");
        // Same tab pattern with six tabs mapped to values 1 to 6; each value picks the swatch icon
        // and overlay in initLipsSubBar.
        try {
            titleText.setText(BrowStrings.titleLips);
            lipsPanel.setVisibility(View.VISIBLE);
            int[] setVals = {1, 2, 3, 4, 5, 6};

            int[] imageIds = {ViewIds.lipsColorTab, ViewIds.lipsShineTab, ViewIds.lipsGlitterTab, ViewIds.lipsGlossTab, ViewIds.lipsWetTab, ViewIds.lipsHoloTab};
            for (int i = 0; i < imageIds.length; i++) {
                int swVal = i;
                ViewGroup btnImage = findViewById(imageIds[i]);
                btnImage.setOnClickListener((View v) -> {
                    try {
                        showInterstitialAd();
                        ViewGroup vp = (ViewGroup) lipsPanel.getTag();
                        if (vp != null)
                            vp.setBackgroundResource(ResourceIds.bgNormal);
                        lipsPanel.setTag(btnImage);
                        btnImage.setBackgroundResource(ResourceIds.bgSelected);
                        initLipsSubBar(3, setVals[swVal]);
                    } catch (Exception e) {
                        AppUtil.handleException(e);
                    }
                });
                if (curVal == setVals[i]) {
                    btnImage.performClick(); // Init sub tool panel
                }
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     *
     * @param curVal
     */
    public void initTeethBar(int curVal) {
        Log.d("MakeupStudio", "# initMkTeethBar...");
        // Reached through dispatchInitBar with curVal 11, which is passed to getTuneParams as the
        // mode. The bar has one intensity row and no strip or undo.
        try {
            ToolParams params = makeupView.getTuneParams(curVal, -1);
            featurePanel.setVisibility(View.VISIBLE);
            undoButton.setVisibility(View.GONE);
            redoButton.setVisibility(View.GONE);
            titleText.setText(BrowStrings.titleTeeth);
            subtitleText.setText(BrowStrings.hintTeeth);
            setToggleState(true, false);
            makeupView.toggleTune(false);

            setRowVisible(1, true);
            setSeekProgress(1, params.leftValue);

            if (params.hasSelection) {
                // A stored selection is applied at once with a start value of 0 and the stored
                // percent.
                makeupView.setTuneIntensity(1, 0, params.leftValue);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * assume this is only for sliders
     *
     */
    public void initSliders() {
        try {
            // Builds the three slider rows with one shared listener. User drags send all three
            // values to setPalette live and to setSwatches when the drag ends. setSliderValues
            // changes progress from code, which does not reach makeupView because fromUser is
            // false.
            sliderPanel = findViewById(ViewIds.sliderPanel);

            SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress set from code, such as by setSliderValues, is ignored here.
                    if (!fromUser) return;
                    try {
                        int[] values = {
                            sliderRows[0].seekBar.getProgress(),
                            sliderRows[1].seekBar.getProgress(),
                            sliderRows[2].seekBar.getProgress()};
                        makeupView.setPalette(values);
                    } catch (Exception e) { e.printStackTrace(); }
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        int[] values = {
                            sliderRows[0].seekBar.getProgress(),
                            sliderRows[1].seekBar.getProgress(),
                            sliderRows[2].seekBar.getProgress()};
                        makeupView.setSwatches(values);
                    } catch (Exception e) { e.printStackTrace(); }
                }
            };

            // The three id arrays line up by index, one entry per row.
            int[] rowIds = {ViewIds.sliderRowOne, ViewIds.sliderRowTwo, ViewIds.sliderRowThree};
            int[] labelIds = {ViewIds.sliderLabelOne, ViewIds.sliderLabelTwo, ViewIds.sliderLabelThree};
            int[] seekIds = {ViewIds.sliderSeekOne, ViewIds.sliderSeekTwo, ViewIds.sliderSeekThree};

            sliderRows = new SliderRow[3];
            for (int i = 0; i < 3; i++) {
                SliderRow row = new SliderRow();
                row.row = findViewById(rowIds[i]);
                row.label = findViewById(labelIds[i]);
                row.seekBar = findViewById(seekIds[i]);
                row.seekBar.setOnSeekBarChangeListener(sliderListener);
                sliderRows[i] = row;
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     *
     * @param labels
     * @param values
     */
    public void setSliderValues(String[] labels, int[] values) {
        try {
            // Labels and values must match in length; otherwise the rows keep whatever they showed
            // before.
            if (labels == null || values == null || labels.length != values.length)
                return; // do nothing!

            // Extra labels past the three rows are dropped. With two labels rows 0 and 1 are
            // filled and row 2 is hidden below.
            int count = Math.min(sliderRows.length, labels.length);
            for (int i = 0; i < count; i++) {
                sliderRows[i].row.setVisibility(View.VISIBLE);
                sliderRows[i].label.setText(labels[i]);
                sliderRows[i].seekBar.setProgress(values[i]);
            }

            for (int i = count; i < sliderRows.length; i++) {
                sliderRows[i].row.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     *
     * @param selIndex
     */
    public void buildStyleList(int selIndex) {
        try {
            // Look-list rows are 62 dp squares with 46 dp images and a 5 dp left margin; all rows
            // share one margin params object.
            int fixSize = AppUtil.dp2Px(62);
            int imgSize = AppUtil.dp2Px(46);
            int dotSize = AppUtil.dp2Px(2);
            ViewGroup.MarginLayoutParams prl1 = new LinearLayout.LayoutParams(fixSize, fixSize); // linear-layout
            prl1.setMargins(AppUtil.dp2Px(5), 0, 0, 0); // add margin

            for (int i = 0; i < styleItems.size(); i++) {
                StyleItem item = styleItems.get(i);

                LinearLayout listRowLayout = new LinearLayout(activeInstance);
                listRowLayout.setOrientation(LinearLayout.VERTICAL);
                listRowLayout.setGravity(Gravity.CENTER);
                listRowLayout.setLayoutParams(prl1);
                listRowLayout.setClickable(true);
                listRowLayout.setBackgroundResource(ResourceIds.bgNormal);
                listRowLayout.setOnClickListener((View v) -> {
                    try {
                        ViewGroup preSelect = (ViewGroup) styleListLayout.getTag();
                        // The container tag holds the selected row, so tapping it again does
                        // nothing.
                        if (preSelect == listRowLayout)
                            return;
                        if (preSelect != null)
                            preSelect.setBackgroundResource(ResourceIds.bgNormal);
                        styleListLayout.setTag(listRowLayout);
                        listRowLayout.setBackgroundResource(ResourceIds.bgStyleSelected);
                        // onStyleSelected refreshes the original for row 0 and opens the feature
                        // editor for other rows.
                        onStyleSelected(item);
                    } catch (Exception e) {
                        AppUtil.handleException(e);
                    }
                });

                // The initial selection is only highlighted here; onStyleSelected does not run for
                // it.
                if (i == selIndex) {
                    styleListLayout.setTag(listRowLayout);
                    listRowLayout.setBackgroundResource(ResourceIds.bgStyleSelected);
                }

                // Add List View image
                LinearLayout.LayoutParams prl2 = new LinearLayout.LayoutParams(imgSize, imgSize); // linear-layout
                ImageView listRowImage = new ImageView(activeInstance);
                listRowImage.setLayoutParams(prl2);
                listRowImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                listRowImage.setPadding(0, dotSize, 0, dotSize);
                listRowImage.setImageBitmap(item.bitmap);
                listRowLayout.addView(listRowImage); // Add image

                // The first row shows the face original, so its ImageView is kept for
                // applyFaceSelection to refresh when the face changes.
                if (i == 0)
                    preImageView = listRowImage;

                // add title text
                LinearLayout.LayoutParams prl3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                TextView listRowText = new TextView(activeInstance);
                listRowText.setLayoutParams(prl3);
                listRowText.setMaxLines(1);
                listRowText.setTextColor(Color.parseColor("#464646"));
                listRowText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                listRowText.setText((item.label));
                listRowLayout.addView(listRowText); // Add title text

                // add layout view.
                item.rowView = listRowLayout;
                styleListLayout.addView(listRowLayout);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public boolean isCfgLocked() {
        // Both lock checks read AppShare flags under id 1; checkFeatureAccess and
        // applyLockBackground combine them.
        return AppShare.isFeatureCfgLock(1);
    }

    public boolean isFeatureLocked() {
        return AppShare.isFeaLock(1);
    }

    /**
     *
     * @param action
     */
    public void updatePreview(int action) {
        runOnUiThread(() -> {
            // Runs on the UI thread because it redraws the view and is called from touch handlers.
            // Native code writes its photo into photoBitmap with the given action code before the
            // view invalidates.
            NativeHelper.nativeGetPhoto(makeupView.photoBitmap, action);
            makeupView.invalidate();
        });
    }

    ////////////////////////////////////////////////////////////////

    public void onStyleSelected(StyleItem styleItem) {
        try {
            // Index 0 is the original look: native state and the view are refreshed and no editor
            // starts.
            int pos = styleItem.index;
            if (pos == 0) {
                makeupView.refreshNative();
                makeupView.refreshView();
                return;
            }

            // Other looks open the feature editor, so dispatchInitBar calls initFeatureBar with
            // sub value 2 and the look index.
            startEditor(20, 2, pos);

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     *
     * @param doSave
     */
    public void finishEditing(boolean doSave) {
        try {
            // Order matters: the edit panel returns, editorMode goes back to 0 so a new editor can
            // start, the view and native code are told whether to keep the work, and native code
            // writes the result back into photoBitmap.
            startPanel.setVisibility(View.GONE); // hide start layout.
            editPanel.setVisibility(View.VISIBLE); // Show back edit view.
            AnimLib.fadeIn(editPanel, 1200);
            int lastMode = editorMode;
            editorMode = 0;
            makeupView.endEditing(doSave);
            NativeFunc.onEditorFinish(doSave ? 1 : 0); // notify.
            // Hair mode 5 also started an AI session in startEditor, so it gets the matching
            // finish call.
            if (lastMode == 5)
                NativeFunc.onAIMakerFinish(1);
            NativeHelper.nativeGetPhoto(makeupView.photoBitmap, 1);
            // The strip's bitmaps are recycled and its row views dropped, and the hint mapping
            // goes back to 0, which hides the hint image.
            clearStyleItems();
            itemListContainer.removeAllViews();
            setFaceAdjust(0f, 0f);
            hideValueHint();// hide the hint.
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        // Outside the try so the view repaints even when a step above throws.
        makeupView.refreshView();
    }

    /**
     *
     *
     * @param mode
     * @param subMode
     * @param itemIndex
     */

    public void startEditor(int mode, int subMode, int itemIndex) {
        Log.d("MakeupStudio", "# onEditorStart... " + mode);
        try {
            // A second tap while a session is open is ignored until finishEditing resets
            // editorMode.
            if (editorMode != 0) {
                return; // prevent restart!
            }

            // Init basic values
            editorMode = mode;
            editPanel.setVisibility(View.GONE);
            startPanel.setVisibility(View.VISIBLE);
            AnimLib.fadeIn(startPanel, 1200); // lets show start

            // Every sub panel, value row and tool button is hidden so the new bar starts clean;
            // the bar builders then show only what they use.
            browsPanel.setVisibility(View.GONE);
            eyesPanel.setVisibility(View.GONE);
            lipsPanel.setVisibility(View.GONE);
            hairPanel.setVisibility(View.GONE);
            blushPanel.setVisibility(View.GONE);
            layerOneRow.setVisibility(View.GONE);
            layerTwoRow.setVisibility(View.GONE);
            layerThreeRow.setVisibility(View.GONE);
            layerFourRow.setVisibility(View.GONE);

            setSliderPanelVisible(false);
            subListPanel.setVisibility(View.GONE);
            lockButton.setVisibility(View.GONE);
            setToggleState(false, false);
            setCompareButton(false, false, 0);
            featurePanel.setVisibility(View.GONE);
            zoomOutButton.setVisibility(View.GONE);
            zoomInButton.setVisibility(View.GONE);
            filterToggleButton.setVisibility(View.GONE);

            undoButton.setVisibility(View.GONE);
            redoButton.setVisibility(View.GONE);
            subtitleText.setVisibility(View.VISIBLE);

            new BackgroundTask() {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Boolean doInBackground() {
                    try {
                        // Native session start is done in the task's doInBackground step; the hair
                        // mode also starts an AI session.
                        NativeFunc.onEditorStart(mode, false);
                        if (mode == 5)
                            NativeFunc.onAIMakerStart(11, 1);
                    } catch (Exception e) {
                        AppUtil.handleException(e);
                    }
                    // Always true, so the bar is built even if the native start threw.
                    return true;
                }

                @Override
                protected void onPostExecute(Object result) {
                    onFinished((Boolean) result);
                }

                protected void onFinished(Boolean bResult) {
                    // The view mode is set only after the native start, then dispatchInitBar
                    // builds the bar for editorMode.
                    makeupView.setMode(editorMode);
                    dispatchInitBar(subMode, itemIndex);
                }
            }.execute(activeInstance);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     *
     * @param subMode
     * @param itemIndex
     */
    public void dispatchInitBar(int subMode, int itemIndex) {
        // editorMode picks the bar family and subMode the sub tool inside it. In mode 3, sub value
        // 11 is teeth. In mode 10, sub value 8 is the filter list. Mode 11 is decor and mode 20
        // the feature bar. Any other mode builds nothing.
        try {
            if (editorMode == 1)
                initBrowsBar(subMode);
            else if (editorMode == 2)
                initEyesBar(subMode);
            else if (editorMode == 3) {
                if (subMode == 11)
                    initTeethBar(subMode);
                else
                    initLipsBar(subMode);
            } else if (editorMode == 4)
                initBlushBar(subMode);
            else if (editorMode == 5)
                initHairBar(subMode);
            else if (editorMode == 10) {
                // In mode 10 the sub value becomes the beauty bar mode and itemIndex becomes its
                // curVal.
                if (subMode == 8)
                    initFilterBar(subMode);
                else
                    initBeautyBar(subMode, itemIndex);
            } else if (editorMode == 11)
                initDecorBar(subMode, true);
            else if (editorMode == 20)
                initFeatureBar(subMode, itemIndex);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     *
     * @param photoName
     */
    public boolean saveToGallery(String photoName, int quality) {
        try {
            // The makeup is rendered into photoBitmap before it is written, so the saved file
            // holds the edits.
            makeupView.renderMakeup();
            // From the second save on, the earlier gallery entry with the same name is deleted
            // first, so one file is replaced instead of adding copies.
            if (saveCount > 0)
                MediaHelper.deleteImageGallery(photoName, null); // force remove.
            saveCount++;
            MediaHelper.saveImageGallery(makeupView.photoBitmap, photoName, quality);

            // Classic thumb draw
            if (AppHelper.adsMode > 0)
                shareBitmap = AppHelper.getSaveThumbBitmap(makeupView.photoBitmap, true);
            return true;
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        return false;
    }

    public void applyPresetFromFeature() {
        // Runs once after the first successful detection and opens the tool named by the intent's
        // FeaType; any other or missing value just builds the look list with its first row
        // selected.
        try {
            if (featureType != null && featureType.equals("FaceStyle")) {
                // The look list is built with no selection, then feature editor sub value 1 opens
                // the gallery picker for a face image.
                initYouLookBar(-1);
                startEditor(20, 1, -1);
            } else if (featureType != null && featureType.equals("LipStick")) {
                setActiveToolTab(lipTab);
                startEditor(3, 3, -1);
            } else if (featureType != null && featureType.equals("HairDye")) {
                setActiveToolTab(lipTab);
                startEditor(5, 1, -1);
            } else if (featureType != null && featureType.equals("SkinSmooth")) {
                setActiveToolTab(skinTab);
                // Mode 10 with sub value 1 opens the beauty bar in smoothing mode with curVal 1.
                startEditor(10, 1, 1);
            } else if (featureType != null && featureType.equals("FaceTune")) {
                setActiveToolTab(skinTab);
                startEditor(10, 4, -1);
            } else if (featureType != null && featureType.equals("FaceArt")) {
                setActiveToolTab(artTab);
                // Mode 11 with sub value 11 opens the face paint decor picker.
                startEditor(11, 11, -1);
            } else {
                initYouLookBar(0);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void releaseResources() {
        try {
            // The view is taken out of its container before it releases its resources.
            canvasContainer.removeAllViews();
            makeupView.release();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void showInterstitialAd() {
        // Every tool tap and strip tap calls this; how often an ad actually appears is decided
        // inside AdsMgr.
        AdsMgr.showClickAdsInsters(activeInstance);
    }

    /**
     * @param type
     */
    public void initFilterBar(int type) {
        Log.d("MakeupStudio", "# doInitSbarBetFilter... ");
        // Builds the filter strip. Only type 8 reads asset paths; other types leave the list
        // empty, so no strip is shown. dispatchInitBar only calls it with 8.
        new BackgroundTask() {
            ToolParams toolParams = null;

            @Override
            protected void onPostExecute(Object result) {
                onFinished((Boolean) result);
            }

            @Override
            protected void onPreExecute() {
                // Old rows are removed before doInBackground recycles the bitmaps they show.
                itemListContainer.removeAllViews();
                toolParams = makeupView.getTuneParams(type, -1);
                showLoading();
            }

            @Override
            protected Boolean doInBackground() {
                try {
                    clearStyleItems();
                    List<String> paths = new ArrayList<>();
                    int decType;
                    if (type == 8) {
                        ResMgr.getFilePaths("bfilter_sweet_ics", paths);
                        decType = 1;
                    } else {
                        decType = 2;
                    }
                    for (int i = 0; i < paths.size(); i++) {

                        // prepare items
                        String path = paths.get(i);
                        StyleItem item = new StyleItem();
                        item.index = i;
                        item.path = path;
                        item.bitmap = ResMgr.getBitmapPath(path, decType);
                        item.label = AppUtil.getNameOfFile(path, true);
                        subItems.add(item);

                    }

                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
                return true;
            }

            protected void onFinished(Boolean bResult) {
                hideLoading();
                try {
                    subListPanel.setVisibility(View.GONE);
                    if (subItems.size() > 0) {
                        // editorMode is 10 here, so buildItemList gives the rows labels and the
                        // larger size, and with type 8 it uses plain backgrounds.
                        buildItemList(editorMode, type, toolParams);
                        subListPanel.setVisibility(View.VISIBLE);
                        AnimLib.flyIn(subListPanel, 500, AnimLib.Direction.BOTTOM);
                    }
                    featurePanel.setVisibility(View.VISIBLE);
                    titleText.setText(BrowStrings.titleFilter);
                    subtitleText.setText(BrowStrings.hintFilter);

                    setRowVisible(1, true);
                    setSeekProgress(1, toolParams.leftValue);
                    // A stored filter index is reapplied through the strip item, which is null if
                    // that index is not in the list.
                    if (toolParams.hasSelection) {
                        StyleItem styleItem = getSubItem(toolParams.selectedIndex);
                        makeupView.applyItem(styleItem);
                    }
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            }
        }.execute(activeInstance);
    }

    public void unlockAllFeatures() {
        try {
            // The shared flag is set first so later lock checks pass, then each registered view is
            // repainted as unlocked.
            AppShare.setShared(1);

            // Now make(activate) all locked ui elements
            for (View image : (List<View>) tabViews) {
                image.setBackgroundResource(ResourceIds.bgUnlocked);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     *
     * @param type
     * @param curVal
     */
    public void initSubBlushBar(int type, int curVal) {
        Log.d("MakeupStudio", "# doInitBarSubMkBlush subMode = " + curVal);
        // Value 1 builds blush textures, each tinted with the palette color at toolParams.level;
        // any other value builds LIGHT_PALETTE swatches.
        new BackgroundTask() {
            ToolParams toolParams = null;

            @Override
            protected void onPostExecute(Object result) {
                onFinished((Boolean) result);
            }

            @Override
            protected void onPreExecute() {
                itemListContainer.removeAllViews();
                // Tune params are read before doInBackground, which uses toolParams.level when it
                // tints textures.
                toolParams = makeupView.getTuneParams(curVal, -1);
                showLoading();
            }

            @Override
            protected Boolean doInBackground() {
                try {
                    clearStyleItems();

                    // Color items only
                    if (curVal != 1) {
                        for (int i = 0; i < PaletteColors.LIGHT_PALETTE.length; i++) {
                            StyleItem item = new StyleItem();
                            item.index = i;
                            // "ColorMul" makes buildItemList multiply the swatch icon by the
                            // palette color.
                            item.label = "ColorMul";
                            item.colorValue = PaletteColors.LIGHT_PALETTE[i]; // assign color value.
                            item.bitmap = null;
                            item.iconRes = ResourceIds.icColorSwatch;
                            subItems.add(item);
                        }
                        return true;
                    }
                    List<String> paths = new ArrayList<>();
                    ResMgr.getFilePaths("face_blush", paths);
                    for (int i = 0; i < paths.size(); i++) {
                        String path = paths.get(i);
                        StyleItem item = new StyleItem();
                        item.index = i;
                        item.path = path;
                        item.bitmap = ResMgr.getBitmapPath(path, 2);
                        // "ColorAdd" makes buildItemList draw the texture in the flat color. With
                        // level 2 every texture takes LIGHT_PALETTE[2], and a level past the
                        // palette leaves colorValue at 0.
                        item.label = "ColorAdd";
                        if (toolParams.level < PaletteColors.LIGHT_PALETTE.length)
                            item.colorValue = PaletteColors.LIGHT_PALETTE[toolParams.level];
                        subItems.add(item);
                    }
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
                return true;
            }

            protected void onFinished(Boolean bResult) {
                hideLoading();
                try {
                    subListPanel.setVisibility(View.GONE);
                    if (!subItems.isEmpty()) {
                        // The type argument, 4 from initBlushBar, becomes the mode in
                        // buildItemList.
                        buildItemList(type, curVal, toolParams);
                        subListPanel.setVisibility(View.VISIBLE);
                        AnimLib.flyIn(subListPanelTwo, 700, AnimLib.Direction.BOTTOM);
                    }
                    setToggleState(true, false);
                    makeupView.toggleTune(false);

                    setRowVisible(1, true);
                    setSeekProgress(1, toolParams.leftValue);
                    // The stored index is reapplied only when it is 0 or more.
                    if (toolParams.hasSelection && toolParams.selectedIndex >= 0) {
                        StyleItem styleItem = getSubItem(toolParams.selectedIndex);
                        makeupView.applyItem(styleItem);
                    }
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            }
        }.execute(activeInstance);
    }

    /**
     *
     * @param isAdd
     */
    public void selectNoneStyle(boolean isAdd) {
        try {
            // Clears the look list highlight; with isAdd the first row, the original look, is
            // highlighted instead. It does not call onStyleSelected.
            ViewGroup preSelect = (ViewGroup) styleListLayout.getTag();
            if (preSelect != null)
                preSelect.setBackgroundResource(ResourceIds.bgNormal);
            styleListLayout.setTag(null);
            if (isAdd) {
                // The look list must already be built, since the first item's row view is read
                // here.
                StyleItem item = getStyleItem(0); // grab 1st style item.
                styleListLayout.setTag(item.rowView);
                item.rowView.setBackgroundResource(ResourceIds.bgStyleSelected);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     *
     * @param decType
     * @param curVal
     */
    public void initBrowBar(int decType, int curVal) {
        Log.d("MakeupStudio", "# doInitBarBrow... ");
        // Value 1 builds brow textures, value 2 builds DARK_PALETTE swatches and value 3, the fill
        // tab, builds no strip and shows the fill row instead.
        new BackgroundTask() {
            ToolParams toolParams = null;

            @Override
            protected void onPostExecute(Object result) {
                onFinished((Boolean) result);
            }

            @Override
            protected void onPreExecute() {
                itemListContainer.removeAllViews();
                toolParams = makeupView.getTuneParams(curVal, -1);
                showLoading();
            }

            @Override
            protected Boolean doInBackground() {
                try {
                    clearStyleItems();
                    int repType;

                    List<String> paths = new ArrayList<>();
                    if (curVal == 1) {
                        ResMgr.getFilePaths("eyes_brow", paths);
                        repType = 4;
                    } else {
                        if (curVal == 2) {
                            // Color items
                            for (int i = 0; i < PaletteColors.DARK_PALETTE.length; i++) {
                                StyleItem item = new StyleItem();
                                item.index = i;
                                item.label = "ColorMul";
                                item.colorValue = PaletteColors.DARK_PALETTE[i]; // assign color value.
                                item.bitmap = null;
                                item.iconRes = ResourceIds.icColorSwatch;
                                subItems.add(item);
                            }
                        }
                        repType = 1;
                    }

                    for (int i = 0; i < paths.size(); i++) {

                        // prepare items
                        String path = paths.get(i);
                        StyleItem item = new StyleItem();
                        item.index = i;
                        item.path = path;
                        // The first texture is decoded with type 1 and the rest with type 4.
                        item.bitmap = ResMgr.getBitmapPath(path, i == 0 ? 1 : repType);
                        item.label = AppUtil.getNameOfFile(path, true);
                        subItems.add(item);
                    }
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
                return true;
            }

            protected void onFinished(Boolean bResult) {
                hideLoading();
                try {
                    subListPanel.setVisibility(View.GONE);
                    if (subItems.size() > 0) {
                        buildItemList(decType, curVal, toolParams);
                        subListPanel.setVisibility(View.VISIBLE);
                        AnimLib.flyIn(subListPanel, 500, AnimLib.Direction.BOTTOM);
                    }
                    setToggleState(true, false);
                    makeupView.toggleTune(false);

                    setRowVisible(1, true);
                    setSeekProgress(1, toolParams.leftValue);
                    if (curVal == 3) {
                        // For the fill tab the dim overlay appears when a brow is selected (index
                        // above 0), and the side toggle starts pressed when the level is above 0.
                        boolean hasLevel = toolParams.level > 0;
                        setCompareButton(toolParams.selectedIndex > 0, hasLevel, BrowStrings.hintBrowCompare);
                        if (toolParams.hasSelection)
                            makeupView.setTuneIntensity(1, 0, toolParams.leftValue);
                        // Row four shows the fill percent from centerValue with the fill icon.
                        showValueRow(4, toolParams.centerValue, ResourceIds.icBrowFill);
                    } else {
                        // Other tabs hide the fill row and the compare controls, then reapply any
                        // stored strip selection.
                        setRowVisible(4, false);
                        setCompareButton(false, false, 0);
                        if (toolParams.hasSelection && toolParams.selectedIndex >= 0) {
                            StyleItem styleItem = getSubItem(toolParams.selectedIndex);
                            makeupView.applyItem(styleItem);
                        }
                    }
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            }
        }.execute(activeInstance);
    }

    /**
     *
     *
     * @param action
     */
    public void saveAndShare(int action) {
        Log.d("MakeupStudio", "# procSaveSharePhoto... ");
        // Saves in a task, then chooses the follow-up by action: 0 shows the save panel, 1 opens a
        // share chooser and 2 shows a toast and closes the screen. The back key and back button
        // use 2 after the user agrees to save.
        new BackgroundTask() {
            @Override
            protected void onPostExecute(Object result) {
                onFinished((Boolean) result);
            }

            @Override
            protected void onPreExecute() {
                DlgUtil.showLoading(activeInstance);
            }

            @Override
            protected Boolean doInBackground() {
                try {
                    if (savedFileName == null) {
                        // The quoted part of the pattern is literal, so the name is "YFPhoto_"
                        // plus twelve date and time digits plus ".png".
                        SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss'.png'");
                        savedFileName = "YFPhoto_" + df.format(new Date()); // auto filled...
                    }
                    if (!saveToGallery(savedFileName, 100))
                        return false;

                    // After saving, native code writes its photo back into photoBitmap with action
                    // 1.
                    NativeHelper.nativeGetPhoto(makeupView.photoBitmap, 1);
                    return true;
                } catch (Exception e) {
                    AppUtil.handleException(e); // abortion
                }
                return false;
            }

            protected void onFinished(Boolean bSaved) {
                DlgUtil.hideLoading();
                if (bSaved) {
                    if (action == 0) {
                        showSaveResult();
                    } else if (action == 1) {
                        AppHelper.sharePhotoChooser(activeInstance, savedFileName);
                    } else if (action == 2) {
                        DlgUtil.showToast(activeInstance, getString(BrowStrings.msgPhotoSaved));
                        finish();
                    }
                    // hasEdits is cleared only after a successful save; a failed save leaves it
                    // set, so leaving still asks to save.
                    hasEdits = false;
                    makeupView.refreshView();
                }
            }
        }.execute(activeInstance);
    }

    /**
     *
     * @param decType
     * @param curVal
     */
    public void initEyesSubBar(int decType, int curVal) {
        Log.d("MakeupStudio", "# doInitBarEyes... ");
        // Values 1 to 6 each read one eye asset folder; any other value leaves the list empty and
        // no strip is shown.
        new BackgroundTask() {
            ToolParams toolParams = null;

            @Override
            protected void onPostExecute(Object result) {
                onFinished((Boolean) result);
            }

            @Override
            protected void onPreExecute() {
                itemListContainer.removeAllViews();
                toolParams = makeupView.getTuneParams(curVal, -1);
                showLoading();
            }

            @Override
            protected Boolean doInBackground() {
                try {
                    clearStyleItems();
                    int repType = 4;
                    List<String> paths = new ArrayList<>();
                    if (curVal == 1) {
                        ResMgr.getFilePaths("eyes_eline", paths);
                    } else if (curVal == 2) {
                        ResMgr.getFilePaths("eyes_elash", paths);
                    } else if (curVal == 3) {
                        ResMgr.getFilePaths("eyes_edlid", paths);
                    } else if (curVal == 4) {
                        ResMgr.getFilePaths("eyes_eshad", paths);
                    } else if (curVal == 5) {
                        ResMgr.getFilePaths("eyes_eball", paths);
                    } else if (curVal == 6) {
                        ResMgr.getFilePaths("eyes_eglit", paths);
                    } else {
                        repType = 2;
                    }
                    for (int i = 0; i < paths.size(); i++) {
                        // prepare items
                        String path = paths.get(i);
                        StyleItem item = new StyleItem();
                        item.index = i;
                        item.path = path;

                        // The first item is decoded with type 1 and the rest with type 4.
                        item.bitmap = ResMgr.getBitmapPath(path, i == 0 ? 1 : repType);
                        item.label = AppUtil.getNameOfFile(path, true);
                        subItems.add(item);
                    }
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
                return true;
            }

            protected void onFinished(Boolean bResult) {
                hideLoading();
                try {
                    subListPanel.setVisibility(View.GONE);
                    if (subItems.size() > 0) {
                        buildItemList(decType, curVal, toolParams);
                        subListPanel.setVisibility(View.VISIBLE);
                        AnimLib.flyIn(subListPanel, 500, AnimLib.Direction.BOTTOM);
                    }
                    setRowVisible(1, true);
                    setSeekProgress(1, toolParams.leftValue);
                    setToggleState(true, false);
                    makeupView.toggleTune(false);
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            }
        }.execute(activeInstance);
    }

    /**
     *
     * @param view
     */
    public void setActiveToolTab(ViewGroup view) {
        try {
            // Tab views form a tag chain: tab container to tab button, button to icon, icon to
            // label. The toolTabRow tag holds the active container.
            ViewGroup active = (ViewGroup) toolTabRow.getTag();
            if (active != null) {
                // The old tab is only tinted inactive here; the tab click handlers hide its
                // container before calling this.
                ViewGroup rowTab = (ViewGroup) active.getTag();
                rowTab.setBackgroundResource(ResourceIds.bgNormal);
                ImageView tabIcon = (ImageView) rowTab.getTag();
                tabIcon.setColorFilter(new LightingColorFilter(inactiveColor, 1));
                TextView tabText = (TextView) tabIcon.getTag();
                tabText.setTextColor(inactiveColor);
                toolTabRow.setTag(null);
            }
            // A null view only deactivates the current tab.
            if (view != null) {
                ViewGroup rowTab = (ViewGroup) view.getTag();
                ImageView tabIcon = (ImageView) rowTab.getTag();
                tabIcon.setColorFilter(new LightingColorFilter(activeColor, 1));
                TextView tabText = (TextView) tabIcon.getTag();
                tabText.setTextColor(activeColor);
                rowTab.setBackgroundResource(ResourceIds.bgTabActive);
                toolTabRow.setTag(view);
                view.setVisibility(View.VISIBLE);
                AnimLib.flyIn(view, 500, AnimLib.Direction.BOTTOM);
            }
            toolTabRow.invalidate();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     *
     * @param mode
     * @param curVal
     */
    public void initHairSubBar(int mode, int curVal) {
        Log.d("MakeupStudio", "# doInitSbarMkHair... ");
        // Value 1 builds hair color swatches; value 2 builds a "None" item followed by the same
        // colors. Any other value gives an empty strip.
        new BackgroundTask() {
            ToolParams toolParams = null;

            @Override
            protected void onPostExecute(Object result) {
                onFinished((Boolean) result);
            }

            @Override
            protected void onPreExecute() {
                itemListContainer.removeAllViews();
                toolParams = makeupView.getTuneParams(curVal, -1);
                showLoading();
            }

            @Override
            protected Boolean doInBackground() {
                try {
                    clearStyleItems();
                    if (curVal == 1) {
                        // Color items
                        for (int i = 0; i < PaletteColors.HAIR_PALETTE.length; i++) {
                            StyleItem item = new StyleItem();
                            item.index = i;
                            item.label = "ColorMul";
                            item.colorValue = PaletteColors.HAIR_PALETTE[i]; // assign color value.
                            item.bitmap = null;
                            item.iconRes = ResourceIds.icHairSwatch;
                            subItems.add(item);
                        }
                        return true;
                    }
                    if (curVal == 2) {
                        // "None" item first, then color items
                        for (int i = 0; i < PaletteColors.HAIR_PALETTE.length + 1; i++) {
                            StyleItem item = new StyleItem();
                            item.index = i;
                            item.label = i == 0 ? "None" : "ColorMul";
                            // The None item shifts the colors by one, so item 3 takes
                            // HAIR_PALETTE[2].
                            item.colorValue = i == 0 ? 0 : PaletteColors.HAIR_PALETTE[i - 1]; // assign color value.
                            item.bitmap = null;
                            item.iconRes = i == 0 ? ResourceIds.icNone : ResourceIds.icHairStyleSwatch;
                            subItems.add(item);
                        }
                        return true;
                    }
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
                return true;
            }

            protected void onFinished(Boolean bResult) {
                hideLoading();
                try {
                    subListPanel.setVisibility(View.GONE);
                    if (subItems.size() > 0) {
                        buildItemList(mode, curVal, toolParams);
                        subListPanel.setVisibility(View.VISIBLE);
                        AnimLib.flyIn(subListPanel, 500, AnimLib.Direction.BOTTOM);
                    }

                    setToggleState(true, false);
                    makeupView.toggleTune(false);
                    // Row four appears for the style tab only when a color, not None, is stored
                    // (index above 0).
                    if (curVal == 2) {
                        if (toolParams.selectedIndex > 0)
                            showValueRow(4, toolParams.centerValue, ResourceIds.icHairLevel);
                    }
                    // Both intensity rows are shown for every hair tab.
                    setRowVisible(1, true);
                    setSeekProgress(1, toolParams.leftValue);

                    setRowVisible(2, true);
                    setSeekProgress(2, toolParams.rightValue);
                    if (toolParams.hasSelection && toolParams.selectedIndex >= 0) {
                        StyleItem styleItem = getSubItem(toolParams.selectedIndex);
                        makeupView.applyItem(styleItem);
                    }

                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            }
        }.execute(activeInstance);
    }

    /**
     *
     * @param title
     * @param subtitle
     */
    public void setTitles(String title, String subtitle) {
        try {
            // A null argument keeps the current text.
            if (title != null)
                titleText.setText(title);
            if (subtitle != null)
                subtitleText.setText(subtitle);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     *
     * @param type
     * @param curVal
     */
    public void initLipsSubBar(int type, int curVal) {
        Log.d("MakeupStudio", "# doInitBarSubMkLips... ");
        // Any value other than 10 builds PINK_PALETTE swatches whose icon and overlay depend on
        // the value; value 10 builds lip art textures.
        new BackgroundTask() {
            ToolParams toolParams = null;

            @Override
            protected void onPostExecute(Object result) {
                onFinished((Boolean) result);
            }

            @Override
            protected void onPreExecute() {
                // Here the loading overlay is shown before the old rows are removed.
                showLoading();
                itemListContainer.removeAllViews();
                toolParams = makeupView.getTuneParams(curVal, -1);
            }

            @Override
            protected Boolean doInBackground() {
                try {
                    clearStyleItems();
                    if (curVal != 10) {
                        // Color items, icons by sub mode
                        for (int i = 0; i < PaletteColors.PINK_PALETTE.length; i++) {
                            StyleItem item = new StyleItem();
                            item.index = i;
                            item.label = "ColorMul";
                            item.colorValue = PaletteColors.PINK_PALETTE[i]; // assign color value.
                            item.bitmap = null;
                            // Values 4 and 5 share the base and gloss images, and 2 and 6 share
                            // the shape and holo images.
                            if (curVal == 1) {
                                item.iconRes = ResourceIds.icLipsColor;
                            } else if (curVal == 2) {
                                item.iconRes = ResourceIds.icLipsShape;
                                item.overlayRes = ResourceIds.icLipsHolo;
                            } else if (curVal == 3) {
                                item.iconRes = ResourceIds.icLipsBase;
                                item.overlayRes = ResourceIds.icLipsGlitter;
                            } else if (curVal == 4) {
                                item.iconRes = ResourceIds.icLipsBase;
                                item.overlayRes = ResourceIds.icLipsGloss;
                            } else if (curVal == 5) {
                                item.iconRes = ResourceIds.icLipsBase;
                                item.overlayRes = ResourceIds.icLipsGloss;
                            } else if (curVal == 6) {
                                item.iconRes = ResourceIds.icLipsShape;
                                item.overlayRes = ResourceIds.icLipsHolo;
                            }

                            subItems.add(item);
                        }
                        return true;
                    }

                    List<String> paths = new ArrayList<>();
                    ResMgr.getFilePaths("lips_lipart", paths); // prepare lips art
                    for (int i = 0; i < paths.size(); i++) {

                        // prepare items
                        String path = paths.get(i);
                        StyleItem item = new StyleItem();
                        item.index = i;
                        item.path = path;
                        // The first lip art is decoded with type 1 and the rest with type 2.
                        item.bitmap = ResMgr.getBitmapPath(path, i == 0 ? 1 : 2);
                        item.label = AppUtil.getNameOfFile(path, true);
                        subItems.add(item);
                    }
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
                return true;
            }

            protected void onFinished(Boolean bResult) {
                hideLoading();
                try {
                    subListPanel.setVisibility(View.GONE);
                    if (!subItems.isEmpty()) {
                        buildItemList(type, curVal, toolParams);
                        subListPanel.setVisibility(View.VISIBLE);
                        AnimLib.flyIn(subListPanelTwo, 700, AnimLib.Direction.BOTTOM);
                    }
                    setToggleState(true, false);
                    makeupView.toggleTune(false);
                    setRowVisible(1, true);
                    setSeekProgress(1, toolParams.leftValue);
                    if (toolParams.hasSelection && toolParams.selectedIndex >= 0) {
                        StyleItem styleItem = getSubItem(toolParams.selectedIndex);
                        makeupView.applyItem(styleItem);
                    }
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            }
        }.execute(activeInstance);
    }

    /**
     *
     * @param min
     * @param range
     */
    public void setFaceAdjust(float min, float range) {
        // finishEditing calls this with 0 and 0, which hides the hint image.
        valueMin = min;
        valueRange = range;
    }

    /**
     *
     * @param selIndex
     */
    public void initYouLookBar(int selIndex) {
        Log.d("MakeupStudio", "# doInitYouLookBar... ");
        // Adds one item per asset path to styleItems without clearing it; the face tab calls this
        // only while the list is empty.
        new BackgroundTask() {
            @Override
            protected void onPostExecute(Object result) {
                onFinished((Boolean) result);
            }

            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected Boolean doInBackground() {
                try {
                    List<String> paths = new ArrayList<>();
                    ResMgr.getFilePaths("auto_makeup_ics", paths);
                    for (int i = 0; i < paths.size(); i++) {

                        // prepare items
                        String path = paths.get(i);
                        StyleItem info = new StyleItem();
                        info.index = i;
                        info.path = path;

                        // The first item is always be original.
                        if (i == 0)
                            info.bitmap = makeupView.getFaceOriginal();
                        else
                            info.bitmap = ResMgr.getBitmapPath(path, 1);
                        info.label = AppUtil.getNameOfFile(path, true);
                        // All items are built with enabled set to false.
                        info.enabled = false;
                        styleItems.add(info);
                    }
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
                return true;
            }

            protected void onFinished(Boolean bResult) {
                hideLoading();
                try {
                    StyleItem item;
                    buildStyleList(selIndex);
                    // Only an index from 1 to size minus 1 opens an editor; 0 and -1 just
                    // highlight or leave the list.
                    if (selIndex > 0 && selIndex < styleItems.size()) {
                        item = getStyleItem(selIndex);
                        onStyleSelected(item);
                    }

                    // The face tab is activated last, after its list exists.
                    setActiveToolTab(faceTab); // Notify the selected

                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            }
        }.execute(activeInstance);
    }

    /**
     *
     * @param which
     * @param val
     */
    public void setSeekProgress(int which, int val) {
        try {
            if (which == 1) {
                // The argument is a percent scaled to the bar's max: 35 on a bar with max 200
                // gives round(70.0) = 70.
                int progress = Math.round((float) val * seekBarOne.getMax() / 100f);
                seekBarOne.setProgress(progress);
            }
            else if (which == 2) {
                int progress = Math.round((float) val * seekBarTwo.getMax() / 100f);
                seekBarTwo.setProgress(progress);
            } else if (which == 4) {
                int progress = Math.round((float) val * seekBarFour.getMax() / 100f);
                seekBarFour.setProgress(progress);
            } else if (which == 3) {
                int progress = Math.round((float) val * seekBarThree.getMax() / 100f);
                seekBarThree.setProgress(progress);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        // The view repaints after every call, even for an unknown row number.
        makeupView.refreshView();
    }

    /**
     *
     * @param applyPreset
     */
    public void detectLandmarks(boolean applyPreset) {
        Log.d("MakeupStudio", "# doLandmarkDetection...");
        new BackgroundTask() {
            @Override
            protected void onPostExecute(Object result) {
                onFinished((Boolean) result);
            }

            @Override
            protected void onPreExecute() {
                // Drawing is paused during detection; it resumes only when at least one face is
                // found.
                makeupView.setSkipDraw(true);
                showLoading();
            }

            @Override
            protected Boolean doInBackground() {
                // Reset first so a failed native call leaves the count at 0 and the no-face dialog
                // appears.
                faceCount = 0;
                try {
                    landmarkBuffer[0] = 0;
                    landmarkBuffer[1] = 6;
                    faceCount = NativeFunc.detectImageLandmark(landmarkBuffer);
                    makeupView.setFaces(faceCount, landmarkBuffer, applyPreset);
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
                // Returns false for no faces or a failed detection.
                return faceCount > 0; // need to show dialog if no face!
            }

            protected void onFinished(Boolean bResult) {
                hideLoading();
                try {
                    if (!bResult) {
                        // Drawing stays paused, and the dialog only offers another photo or
                        // leaving.
                        showNoFaceDialog(); // Show the face-less dialog to user.
                        return;
                    }

                    makeupView.setSkipDraw(false);
                    int validIndex = makeupView.getFaceId();
                    // An out-of-range stored face id falls back to face 0, for example -1 becomes
                    // 0.
                    if (validIndex < 0 || validIndex >= makeupView.getFaceCnt())
                        validIndex = 0;
                    applyFaceSelection(validIndex); // Update UI with validIndex
                    // Only the first detection of a photo opens the intent's tool.
                    if (!applyPreset)
                        applyPresetFromFeature();
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
                makeupView.refreshView();
            }
        }.execute(activeInstance);
    }

    public void setLockEnabled(boolean isOn) {
        // Background and enabled state always change together.
        try {
            if (isOn)
                lockButton.setBackgroundResource(ResourceIds.bgLockOn);
            else
                lockButton.setBackgroundResource(ResourceIds.bgLockOff);
            lockButton.setEnabled(isOn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * @param fileURI
     */
    public void loadNewPhoto(Uri fileURI, String uriTitle) {
        Log.d("MakeupStudio", "# doLoadNewPhoto  fileURI = " + fileURI);
        // Used when the intent asks to skip cropping; the photo is loaded in the task, and a null
        // result shows a warning and finishes the screen.
        new BackgroundTask() {

            @Override
            protected void onPostExecute(Object result) {
                onFinished((Bitmap) result);
            }

            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected Bitmap doInBackground() {
                return AppHelper.loadEditPhoto(fileURI, uriTitle, false);
            }

            protected void onFinished(Bitmap bmPhoto) {
                hideLoading();
                if (bmPhoto != null)
                    setEditPhoto(bmPhoto, null, null);
                else {
                    DlgUtil.showWarnDlg(activeInstance, "Failed to load photo! Please try again.", "Open photo");
                    finish();
                }

            }
        }.execute(activeInstance);
    }

    /**
     * show the face choose dialog
     */
    public void showFaceChooser() {
        Log.d("MakeupStudio", "# showChooseFacesDialog ... ");
        // Shows a dialog with all faces in a preview and a grid of face buttons, three per row; a
        // tap selects that face at once through applyFaceSelection.
        try {
            final Dialog dialog = new Dialog(this, ResourceIds.popupStyle);
            dialog.setContentView(LayoutIds.dialogChooseFaces);
            dialog.setCanceledOnTouchOutside(true);

            ImageView preFace = dialog.findViewById(ViewIds.facePreview);
            preFace.setImageBitmap(makeupView.getFaceIcon(-1)); // Show all faces.

            // Add global listeners
            ImageButton btnCancel = dialog.findViewById(ViewIds.btnClose);
            btnCancel.setOnClickListener((View v) -> {
                dialog.dismiss();
            });

            // Add face buttons
            final ViewGroup rowContainer = dialog.findViewById(ViewIds.faceRowContainer);

            int faceSize = AppUtil.dp2Px(50);
            int faceMargin = AppUtil.dp2Px(5);
            ViewGroup.MarginLayoutParams param = new LinearLayout.LayoutParams(faceSize, faceSize); // left right top bottom
            param.setMargins(faceMargin, faceMargin, faceMargin, faceMargin);

            LinearLayout.LayoutParams prl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            prl.gravity = Gravity.CENTER_HORIZONTAL;
            int padding = AppUtil.dp2Px(2);
            int faceId = makeupView.getFaceId();

            // Rows are the face count divided by 3, rounded up: 5 faces give 1 + 1 = 2 rows.
            int rowCount = faceCount / 3 + (faceCount % 3 > 0 ? 1 : 0); // rows
            for (int i = 0; i < rowCount; i++) {
                LinearLayout rowLayout = new LinearLayout(this);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.setGravity(Gravity.CENTER); //  center in row
                rowLayout.setPadding(padding, padding, padding, padding);

                // add three face buttons in rows
                for (int j = 0; j < 3; j++) {

                    // Faces fill the grid row by row, so face 4 sits in row 1, column 1.
                    int index = i * 3 + j;
                    if (index < faceCount) {
                        ImageButton faceButton = new ImageButton(this);
                        faceButton.setScaleType(ImageView.ScaleType.FIT_XY);
                        faceButton.setImageBitmap(makeupView.getFaceIcon(index));
                        faceButton.setPadding(padding, padding, padding, padding);
                        faceButton.setBackgroundResource(ResourceIds.bgOutline);

                        // The current face starts highlighted and is stored in the container tag
                        // as the selection.
                        if (index == faceId) {
                            faceButton.setBackgroundResource(ResourceIds.bgOutlineSelected);
                            rowContainer.setTag(faceButton);
                        }
                        faceButton.setOnClickListener((View v) -> {
                            View previous = (View) rowContainer.getTag();
                            if (previous != null) {
                                // Tapping the face that is already selected does nothing.
                                if (previous == faceButton) return;
                                previous.setBackgroundResource(ResourceIds.bgOutline);
                            }
                            rowContainer.setTag(faceButton);
                            faceButton.setBackgroundResource(ResourceIds.bgOutlineSelected);

                            // Changing face here
                            applyFaceSelection(index);
                            preFace.setImageBitmap(makeupView.getFaceIcon(index)); // Show the select face.
                        });
                        rowLayout.addView(faceButton, param);
                    } else {

                        // Add dummy place holder!
                        if (i > 0) {
                            View dumbView = new View(this);
                            rowLayout.addView(dumbView, param);
                        }
                    }
                }
                rowContainer.addView(rowLayout, prl);
            }

            // Adjust dialog layout
            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
            // The dialog is placed from the top left, 10 dp in and 90 dp down.
            wmlp.gravity = Gravity.TOP | Gravity.LEFT;
            wmlp.x = AppUtil.dp2Px(10); // Left margin
            wmlp.y = AppUtil.dp2Px(90); // Top margin
            dialog.getWindow().setAttributes(wmlp);
            dialog.show();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     *
     * @param index
     * @return
     */
    public StyleItem getSubItem(int index) {
        // Reads subItems, the item strip. Returns null when index is out of range, including -1.
        return (index >= 0 && index < subItems.size()) ? subItems.get(index) : null;
    }

    /**
     *
     * @param visible
     * @param on
     */
    public void setToggleState(boolean visible, boolean on) {
        try {
            // visible shows the button and on sets it on.
            compareToggleButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (on) {
                compareToggleButton.setBackgroundResource(ResourceIds.bgButtonOn);
                compareToggleButton.setTag("ON");
            } else {
                compareToggleButton.setBackgroundResource(ResourceIds.bgButtonOff);
                compareToggleButton.setTag("OFF");
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     *
     * @param index
     * @return
     */
    public StyleItem getStyleItem(int index) {
        // Reads styleItems, the look list. Returns null when index is out of range.
        return (index >= 0 && index < styleItems.size()) ? styleItems.get(index) : null;
    }

    public void showLoading() {
        try {
            // The overlay starts transparent without the spinner; a touch while loading makes it
            // dim and shows the spinner. While it is shown the back key is swallowed.
            loadingOverlay.setBackground(null);
            loadingSpinner.setVisibility(View.GONE);
            loadingOverlay.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }


    /**
     *
     *
     * @param imgUri
     */
    public void launchCropIdol(Uri imgUri) {
        Log.d("MakeupStudio", "# handleCropIdolFace..." + imgUri);
        try {
            // The result is a 1024 by 1024 crop returned through idolCropLauncher, which sets it
            // as the feature image.
            Intent intent = new Intent(activeInstance, CropMaker.class);
            intent.putExtra("ShowTitle", getString(BrowStrings.titleCropIdol));
            intent.putExtra("HasSkip", true);
            intent.putExtra("ShowTool", "All");
            intent.putExtra("ReqSizeW", 1024); // force result size!
            intent.putExtra("ReqSizeH", 1024); // force result size!
            intent.setData(imgUri);
            idolCropLauncher.launch(intent);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void showNoFaceDialog() {
        try {
            // The dialog cannot be cancelled, so the user must choose another photo or leave the
            // screen.
            final Dialog dialog = new Dialog(activeInstance, ResourceIds.popupStyle);
            dialog.setContentView(LayoutIds.dialogNoFace);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            TextView titleText = dialog.findViewById(ViewIds.dialogTitle);
            titleText.setText(BrowStrings.titleNoFace);

            TextView hintText = dialog.findViewById(ViewIds.dialogMessage);
            hintText.setText(BrowStrings.msgNoFace);

            ImageView tipIcon = dialog.findViewById(ViewIds.dialogIcon);
            tipIcon.setImageResource(ResourceIds.icNoFace);

            Button cameraButton = dialog.findViewById(ViewIds.btnClose);
            cameraButton.setVisibility(View.GONE);

            // Choose photo
            Button replaceButton = dialog.findViewById(ViewIds.dialogBtnPositive);
            replaceButton.setText(BrowStrings.btnChoosePhoto);
            replaceButton.setVisibility(View.VISIBLE);
            replaceButton.setOnClickListener((View v) -> {
                dialog.dismiss();
                // The new photo goes through recentPhotosLauncher and the crop screen, which runs
                // detection again.
                launchRecentPhotos();
            });

            Button okButton = dialog.findViewById(ViewIds.dialogBtnNegative);
            okButton.setText(BrowStrings.btnExit);
            okButton.setVisibility(View.VISIBLE);
            okButton.setOnClickListener((View v) -> {
                dialog.dismiss();
                finish();
            });
            dialog.show();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }


    }

    /**
     *
     * @param imgUri
     */
    public void launchCrop(Uri imgUri) {
        try {
            // With a URI the crop screen loads that image; with null it crops the current
            // photoBitmap, passed through CropMaker.setPhoto.
            Intent intent = new Intent(activeInstance, CropMaker.class);
            intent.putExtra("ShowTitle", getString(BrowStrings.titleCropPhoto));
            intent.putExtra("ShowTool", "All");
            intent.putExtra("HasSkip", true);
            if (imgUri != null) {
                intent.setData(imgUri);
            } else
                CropMaker.setPhoto(makeupView.photoBitmap);
            cropLauncher.launch(intent);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void showSaveResult() {
        try {
            // The listeners are bound again on every save; each set replaces the one before.
            savePanel.setVisibility(View.VISIBLE);
            TextView filePath = findViewById(ViewIds.savedPathText);
            TextView fileName = findViewById(ViewIds.savedFileText);
            String lastPath = "Saved in: /DCIM/YouFace";
            filePath.setText(lastPath);
            fileName.setText("File: " + savedFileName);

            // Set back Button
            ImageButton back = findViewById(ViewIds.saveBackButton);
            back.setOnClickListener((View v) -> {
                savePanel.setVisibility(View.GONE);
            });

            // Set forward Button
            ImageButton forward = findViewById(ViewIds.saveDoneButton);
            forward.setOnClickListener((View v) -> {
                finish();
            });

            // Set close button
            ImageButton close = findViewById(ViewIds.saveCloseButton);
            close.setOnClickListener((View v) -> {
                savePanel.setVisibility(View.GONE);
            });

            // Add buttons
            Button btnInstagram = findViewById(ViewIds.btnShareInstagram);
            btnInstagram.setOnClickListener((View v) -> {
                AppHelper.shareToInstagram(activeInstance, savedFileName);
            });

            Button btnShare = findViewById(ViewIds.btnShareMore);
            btnShare.setOnClickListener((View v) -> {
                AppHelper.sharePhotoChooser(activeInstance, savedFileName);
            });

            // In ads mode a dialog shows the saved thumbnail and a banner. It cannot be closed
            // until its OK button appears 3000 ms later.
            if (AppHelper.adsMode > 0) {
                final Dialog dialog = new Dialog(this, ResourceIds.popupStyle);
                dialog.setContentView(LayoutIds.dialogShareSaved);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);

                // show share photo after save.
                ImageView sharePreview = dialog.findViewById(ViewIds.dialogImage);
                sharePreview.setVisibility(View.VISIBLE);
                sharePreview.setImageBitmap(shareBitmap);
                TextView hintText = dialog.findViewById(ViewIds.dialogMessage);
                hintText.setText(BrowStrings.msgSavedShare);

                Button okButton = dialog.findViewById(ViewIds.dialogBtnOk);
                okButton.setText(BrowStrings.btnOk);
                okButton.setVisibility(View.GONE);
                okButton.setOnClickListener((View v) -> {
                    dialog.dismiss();
                });
                // The OK button shows up after a delay
                okButton.postDelayed(() -> {
                    dialog.setCancelable(true);
                    okButton.setVisibility(View.VISIBLE);
                }, 3000);

                ViewGroup adLayout = dialog.findViewById(ViewIds.adContainer);
                adsManager.showBanner(adLayout);
                dialog.show();
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * @param  mode
     * @param autoSelect
     */
    public void initDecorBar(int mode, boolean autoSelect) {
        String tabTitle = null;
        try {
            // With autoSelect the tune row is set up and mode 12 also gets a hair color strip; in
            // every case the decor picker then opens with tabs for the mode.
            if(autoSelect) {
                ToolParams toolParams = makeupView.getTuneParams(mode, -1);
                if(mode == 12) {
                    itemListContainer.removeAllViews();
                    clearStyleItems();
                    // "None" item first, then hair colors
                    for (int i = 0; i < PaletteColors.HAIR_PALETTE.length + 1; i++) {
                        StyleItem item = new StyleItem();
                        item.index = i;
                        item.label = i == 0 ? "None" : "ColorMul";
                        item.colorValue = i == 0 ? 0 : PaletteColors.HAIR_PALETTE[i - 1]; // assign color value.
                        item.bitmap = null;
                        item.iconRes = i == 0 ? ResourceIds.icNone : ResourceIds.icHairStyleSwatch;
                        subItems.add(item);
                    }
                    if (subItems.size() > 0) {
                        buildItemList(editorMode, mode, toolParams);
                        subListPanel.setVisibility(View.VISIBLE);
                        AnimLib.flyIn(subListPanel, 500, AnimLib.Direction.BOTTOM);
                    }
                }

                featurePanel.setVisibility(View.VISIBLE);
                zoomOutButton.setVisibility(View.VISIBLE);
                undoButton.setVisibility(View.GONE);
                redoButton.setVisibility(View.GONE);
                setToggleState(true, false);
                makeupView.toggleTune(false);

                // this is tune intensity bar...
                setRowVisible(1, true);
                setSeekProgress(1, toolParams.leftValue);
            }

            String tabPrefix;
            String tabHint;
            // Each decor mode picks an asset tab prefix, title and hint; an unknown mode leaves
            // all three null and the picker opens without tabs.
            if (mode == 4) {
                tabPrefix = "_ears";
                tabTitle = getString(BrowStrings.titleEars);
                tabHint = getString(BrowStrings.hintEars);
            } else if (mode == 2) {
                tabPrefix = "_hbow";
                tabTitle = getString(BrowStrings.titleHairBow);
                tabHint = getString(BrowStrings.hintHairBow);
            } else if (mode == 1) {
                tabPrefix = "_eglass";
                tabTitle = getString(BrowStrings.titleGlasses);
                tabHint = getString(BrowStrings.hintGlasses);
            } else if (mode == 3) {
                tabPrefix = "_neckle";
                tabTitle = getString(BrowStrings.titleNecklace);
                tabHint = getString(BrowStrings.hintNecklace);
            } else if (mode == 10) {
                tabPrefix = "_fmask";
                tabTitle = getString(BrowStrings.titleFaceMask);
                tabHint = getString(BrowStrings.hintFaceMask);
            } else if (mode == 11) {
                tabPrefix = "_fpaint";
                tabTitle = getString(BrowStrings.titleFacePaint);
                tabHint = getString(BrowStrings.hintFacePaint);
            } else if (mode == 12) {
                tabPrefix = "_wigs";
                tabTitle = getString(BrowStrings.titleWigs);
                tabHint = getString(BrowStrings.hintWigs);
            } else {
                tabPrefix = null;
                tabHint = null;
            }
            titleText.setText(tabTitle);
            subtitleText.setText(tabHint);
            Intent intent = new Intent(activeInstance, DecorPicker.class);
            // The picker always opens with DecoType 4 here; decorLauncher passes that type on to
            // setDArtTexture.
            intent.putExtra("DecoType", 4);
            intent.putExtra("HasNone", true);
            if(tabHint != null)
                intent.putExtra("DecoTitle", tabHint);
            if (tabPrefix != null) {
                // Tab names and tab folders come from the same prefix, and all tab extras are
                // added only when names exist.
                String[] tabs = DecorMgr.getTabs(4, tabPrefix, false);
                String[] dirs = DecorMgr.getTabs(4, tabPrefix, true);
                if (tabs != null) {
                    intent.putExtra("TabCnt", tabs.length);
                    intent.putExtra("TabIdx", 0);
                    intent.putExtra("TabNames", tabs);
                    intent.putExtra("TabDirs", dirs);
                }
            }
            decorLauncher.launch(intent);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     *
     * @param toShow
     */
    public void setSliderPanelVisible(boolean toShow) {
        sliderPanel.setVisibility(toShow ? View.VISIBLE : View.GONE);
    }

    /**
     *
     *
     * @param repType
     * @param repIndex
     * @param hasNone
     */
    public void launchDecorPicker(int repType, int repIndex, boolean hasNone) {
        try {
            // The decor button uses type 1 with no index, so the result sets an overlay path in
            // decorLauncher.
            Intent intent = new Intent(activeInstance, DecorPicker.class);
            intent.putExtra("DecoType", repType);
            intent.putExtra("HasNone", hasNone);
            intent.putExtra("TabIdx", repIndex);
            decorLauncher.launch(intent);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     *
     * @param which
     * @param val
     * @param iconId
     */
    public void showValueRow(int which, int val, int iconId) {
        try {
            // Row three has no icon, so only its row is shown before its value is set.
            if (which == 1) {
                layerOneIcon.setImageResource(iconId);
                layerOneIcon.setVisibility(View.VISIBLE);
                layerOneRow.setVisibility(View.VISIBLE);
            } else if (which == 2) {
                layerTwoIcon.setImageResource(iconId);
                layerTwoIcon.setVisibility(View.VISIBLE);
                layerTwoRow.setVisibility(View.VISIBLE);
            } else if (which == 4) {
                layerFourIcon.setImageResource(iconId);
                layerFourIcon.setVisibility(View.VISIBLE);
                layerFourRow.setVisibility(View.VISIBLE);
            } else if (which == 3) {
                layerThreeRow.setVisibility(View.VISIBLE);
            }
            // setSeekProgress repaints the view, and the view repaints again after the try.
            setSeekProgress(which, val);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        makeupView.refreshView();
    }

    public void launchGalleryPicker() {
        try {
            // Init the values
            String hintString = getString(BrowStrings.titleFaceStylePicker);

            // Init related intent.
            Intent intent = new Intent(activeInstance, DecorPicker.class);
            // Type 8 with HasGallery lets the user pick a face image; decorLauncher sends a
            // gallery pick to launchCropIdol and a listed image straight to the view.
            intent.putExtra("DecoType", 8);
            intent.putExtra("DecoTitle", hintString);
            intent.putExtra("HasNone", false); // No none!
            intent.putExtra("HasGallery", true);
            decorLauncher.launch(intent);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     *
     * @param level
     * @param toShow
     */
    public void setRowVisible(int level, boolean toShow) {
        if (level == 1) {
            // Row numbers other than 1 to 4 are ignored.
            layerOneRow.setVisibility(toShow ? View.VISIBLE : View.GONE);
        } else if (level == 2) {
            layerTwoRow.setVisibility(toShow ? View.VISIBLE : View.GONE);
        } else if (level == 4) {
            layerFourRow.setVisibility(toShow ? View.VISIBLE : View.GONE);
        } else if (level == 3) {
            layerThreeRow.setVisibility(toShow ? View.VISIBLE : View.GONE);
        }
    }

    public void launchPhotoPicker() {
        try {
            // Launch the photo picker and let the user choose only images.
            pickMediaLauncher.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * operate for compare
     *
     * @param showButton
     * @param pressed
     * @param hintId
     */
    public void setCompareButton(boolean showButton, boolean pressed, int hintId) {
        try {
            // showButton drives the dim overlay, and pressed sets the side toggle's background and
            // tag.
            dimOverlay.setVisibility(showButton ? View.VISIBLE : View.GONE);
            if (pressed) {
                sideToggleButton.setBackgroundResource(ResourceIds.bgSideOn);
                sideToggleButton.setTag("ON");
            } else {
                sideToggleButton.setBackgroundResource(ResourceIds.bgSideOff);
                sideToggleButton.setTag("OFF");
            }
            // A hint id of 0 keeps the current hint text.
            if (hintId != 0) {
                compareHintText.setText(hintId);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // orientation starts at -1, so the first change always relayouts; later calls relayout
            // only when the orientation value changes.
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;
                Log.d("MakeupStudio", "# onConfigurationChanged! New orientation = " + orientation);

                // The relayout runs 300 ms later through the canvas container.
                canvasContainer.postDelayed(() -> {
                    makeupView.refreshLayout(true, true);
                }, 300);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityMakeupStudio);
        // Stored before any other setup, since ads, views and tasks all use it as their Context.
        activeInstance = this;

        try {
            // About ads showing...
            adsManager = new AdsMgr(this, null);
            if (AppHelper.adsMode > 0)
                adsManager.requestAds(null); // initialize.

            // allocate landmark memory.
            landmarkBuffer = new float[(16 + (AppHelper.fullLandmarks ? 212 : 0)) * maxFaces];

            // update Action
            Intent intent = getIntent();
            intent.getStringExtra("CoMode");
            // Read before the photo loads; applyPresetFromFeature reads it after the first
            // detection.
            featureType = intent.getStringExtra("FeaType");

            // Init the activity here.
            initViews();

            // init the UI values
            Uri imgUri = intent.getData();
            if (imgUri != null) {
                String startMode = intent.getStringExtra("GoCrop");

                // "Skip", in any case, loads the photo without cropping; any other value goes to
                // the crop screen.
                if (startMode != null && startMode.equalsIgnoreCase("Skip")) {
                    loadNewPhoto(imgUri, null); // Load with no crop function.
                } else
                    launchCrop(imgUri);

                photoUri = imgUri.toString();
            } else {

                // go choose photo
                launchPhotoPicker();
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Ads are destroyed first, then the makeup view is removed and released.
            adsManager.destroy();
            releaseResources();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is handled in order: ignored while loading, cancels an open editor, hides the
            // save panel, asks to save pending edits, and otherwise finishes.
            if (loadingOverlay.isShown())
                return true; // block the event if still loading!
            if (startPanel.isShown()) {
                finishEditing(false);
            } else if (savePanel.isShown()) {
                savePanel.setVisibility(View.GONE);
            } else if (hasEdits) {
                // If the user agrees, saveAndShare(2) saves and then finishes the screen.
                AppHelper.showAskSavingDialog(activeInstance, adsManager, () -> {
                    saveAndShare(2);
                });
            } else {
                finish();
            }
            return true; // do not process back key!
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ads pause and resume with the screen.
        adsManager.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adsManager.resume(-1);
    }


    // switch to recent photos activities
    public void launchRecentPhotos() {
        try {
            Intent intent = new Intent(activeInstance, RecentPhotos.class);
            // The recent photos screen is limited to one photo and returns it to
            // recentPhotosLauncher.
            intent.putExtra("ActionNext", "Selector");
            intent.putExtra("MaxPhotos", 1);
            recentPhotosLauncher.launch(intent);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     *
     * @return
     */
    public boolean isLoadingShown() {
        return loadingOverlay.isShown();
    }

    public void hideLoading() {
        try {
            // Also removes the dim background and spinner a touch may have added, so the next
            // showLoading starts transparent.
            loadingOverlay.setVisibility(View.GONE);
            loadingOverlay.setBackground(null);
            loadingSpinner.setVisibility(View.GONE);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    //////////////////////////////////////////////////////////
    // UI Views  components

    //////////////////////////////////

    public void bindToolButtons() {
        try {
            // Values follow imageIds: smoothing 1, tone 2, face tune 4, reshape 5, slim 7 and body
            // 6. All open editor 10, and 4 and 6 are gated and marked by lock state.
            int[] setVals = {1, 2, 4, 5, 7, 6};
            int[] imageIds = {ViewIds.btnSkinSmooth, ViewIds.btnSkinTone, ViewIds.btnFaceTune, ViewIds.btnReshape, ViewIds.btnSlim, ViewIds.btnBodyTune};
            for (int i = 0; i < imageIds.length; i++) {
                int swVal = i;
                ViewGroup btnImage = findViewById(imageIds[i]);
                btnImage.setOnClickListener((View v) -> {
                    // Gated tools check access first; both branches start the same editor, and the
                    // ad comes after the start.
                    if (setVals[swVal] == 4 || setVals[swVal] == 6) {
                        if (!checkFeatureAccess())
                            return;
                        startEditor(10, setVals[swVal], -1);
                    } else
                        startEditor(10, setVals[swVal], -1);
                    showInterstitialAd();
                });
                if (setVals[i] == 4 || setVals[i] == 6)
                    applyLockBackground(btnImage);
            }

            ViewGroup filterButton = findViewById(ViewIds.btnBeautyFilter);
            filterButton.setOnClickListener((View v) -> {
                showInterstitialAd();
                // Mode 10 with sub value 8 opens the filter strip.
                startEditor(10, 8, -1);
            });
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     *
     * @param mode
     * @param curVal
     */
    public void initBeautyBar(int mode, int curVal) {
        Log.d("MakeupStudio", "# initBeautyTuneEbar... ");
        // Modes 1, 2 and 4 show the filter toggle and three preset sliders; modes 5, 6 and 7 show
        // the revert button and the lock button. The lock button starts disabled.
        try {
            ToolParams params = makeupView.getTuneParams(mode, curVal);
            featurePanel.setVisibility(View.VISIBLE);
            setLockEnabled(false);
            if (mode == 1) {
                filterToggleButton.setVisibility(View.VISIBLE);
                filterToggleButton.setImageResource(ResourceIds.icFilterToggle);
                filterToggleButton.setBackgroundResource(ResourceIds.bgActive);
                filterToggleButton.setTag("ON");

                String[] titles = {getString(BrowStrings.labelSmoothFirst), getString(BrowStrings.labelSmoothSecond), getString(BrowStrings.labelSmoothThird)};
                setSliderPanelVisible(true);
                setSliderValues(titles, params.presetValues);
            } else if (mode == 2) {
                filterToggleButton.setVisibility(View.VISIBLE);
                filterToggleButton.setImageResource(ResourceIds.icFilterToggle);
                filterToggleButton.setBackgroundResource(ResourceIds.bgActive);
                filterToggleButton.setTag("ON");

                setSliderPanelVisible(true);
                String[] titles = {getString(BrowStrings.labelToneFirst), getString(BrowStrings.labelToneSecond), getString(BrowStrings.labelToneThird)};
                setSliderValues(titles, params.presetValues);
            } else if (mode == 5) {
                zoomInButton.setVisibility(View.VISIBLE);
                lockButton.setVisibility(View.VISIBLE);
            } else if (mode == 4) {
                filterToggleButton.setVisibility(View.VISIBLE);
                filterToggleButton.setImageResource(ResourceIds.icFilterToggle);
                filterToggleButton.setBackgroundResource(ResourceIds.bgActive);
                filterToggleButton.setTag("ON");

                String[] titles = {getString(BrowStrings.labelTuneFirst), getString(BrowStrings.labelTuneSecond), getString(BrowStrings.labelTuneThird)};
                setSliderPanelVisible(true);
                setSliderValues(titles, params.presetValues);

            } else if (mode == 7) {
                zoomInButton.setVisibility(View.VISIBLE);
                lockButton.setVisibility(View.VISIBLE);
            } else if (mode == 6) {
                zoomInButton.setVisibility(View.VISIBLE);
                lockButton.setVisibility(View.VISIBLE);
            }

            // apply 1st level value & visibility
            if (params.leftValue >= 0) {
                if (params.leftIcon != 0)
                    showValueRow(1, params.leftValue, params.leftIcon);
                else {
                    setRowVisible(1, true);
                    setSeekProgress(1, params.leftValue);
                }
            }

            // try to select feature filter.
            if (params.hasSelection) {
                // Preset slider values take priority over a stored strip index.
                if (params.presetValues != null)
                    makeupView.setSwatches(params.presetValues);
                else if (params.selectedIndex >= 0) {
                    StyleItem styleItem = getSubItem(params.selectedIndex);
                    makeupView.applyItem(styleItem);
                }
            }
            if (params.titleText != null)
                titleText.setText(params.titleText);
            if (params.subtitleText != null)
                subtitleText.setText(params.subtitleText);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void bindBottomButtons() {
        try {
            // Decor values follow imageIds: mask 10, paint 11, wigs 12, hair bow 2, necklace 3,
            // glasses 1. All open editor 11, and paint and wigs are gated.
            int[] setVals = {10, 11, 12, 2, 3, 1};
            int[] imageIds = {ViewIds.btnFaceMask, ViewIds.btnFacePaint, ViewIds.btnWigs, ViewIds.btnHairBow, ViewIds.btnNecklace, ViewIds.btnEyeGlasses};
            for (int i = 0; i < imageIds.length; i++) {
                int swVal = i;
                ViewGroup btnImage = findViewById(imageIds[i]);
                btnImage.setOnClickListener((View v) -> {
                    if (setVals[swVal] == 11 || setVals[swVal] == 12) {
                        if (!checkFeatureAccess())
                            return;
                        startEditor(11, setVals[swVal], -1);
                    } else
                        startEditor(11, setVals[swVal], -1);
                    showInterstitialAd();
                });
                if (setVals[i] == 11 || setVals[i] == 12)
                    applyLockBackground(btnImage);
            }

            findViewById(ViewIds.btnDecorPicker).setOnClickListener((View v) -> {
                showInterstitialAd();
                // Opens the decor picker as type 1, so the result sets an overlay.
                launchDecorPicker(1, -1, true);
            });
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void bindViews() {
        // Finds the editor widgets and wires the seek bars and toggles. It must run after
        // initViews has created makeupView, since it calls setHintView.
        try {
            // Init Tool Panels...
            titleText = findViewById(ViewIds.titleText);

            browsPanel = findViewById(ViewIds.browsPanel);
            eyesPanel = findViewById(ViewIds.eyesPanel);
            lipsPanel = findViewById(ViewIds.lipsPanel);
            blushPanel = findViewById(ViewIds.blushPanel);
            hairPanel = findViewById(ViewIds.hairPanel);
            featurePanel = findViewById(ViewIds.featurePanel);
            layerThreeRow = findViewById(ViewIds.layerThreeRow);

            subtitleText = findViewById(ViewIds.subtitleText);
            subListPanel = findViewById(ViewIds.subListPanel);
            itemListContainer = findViewById(ViewIds.itemListContainer);
            itemScroll = findViewById(ViewIds.itemScroll);

            // hint overlay used by the makeup view
            ImageView hintOverlay = findViewById(ViewIds.hintOverlay);
            makeupView.setHintView(hintOverlay);

            valueHintPanel = findViewById(ViewIds.valueHintPanel);
            valueHintText = findViewById(ViewIds.valueHintText);
            floatingValueImage = findViewById(ViewIds.valueHintImage);
            sliderValueText = findViewById(ViewIds.layerThreeLabel);

            layerOneRow = findViewById(ViewIds.layerOneRow);
            layerOneIcon = findViewById(ViewIds.layerOneIcon);
            seekBarOne = findViewById(ViewIds.seekBarOne);
            seekBarOne.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Each bar records its progress when a drag starts. During the drag setTuneParam
                // gets that start and the live value, and setTuneIntensity gets the start and
                // final value when the drag ends.
                int startValue = 0;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser)
                        return;
                    makeupView.setTuneParam(1, startValue, progress);
                    showValueHint(progress); // show the popup value
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    startValue = seekBar.getProgress();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    makeupView.setTuneIntensity(1, startValue, progress);
                    hideValueHint(); // hide the popup value
                }
            });

            layerTwoRow = findViewById(ViewIds.layerTwoRow);
            layerTwoIcon = findViewById(ViewIds.layerTwoIcon);
            seekBarTwo = findViewById(ViewIds.seekBarTwo);

            seekBarTwo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int startValue = 0;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser)
                        return;
                    makeupView.setTuneParam(2, startValue, progress);
                    showValueHint(progress); // show the popup value
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    startValue = seekBar.getProgress();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    makeupView.setTuneIntensity(2, startValue, progress);
                    hideValueHint(); // hide the popup value
                }
            });

            layerFourRow = findViewById(ViewIds.layerFourRow);
            layerFourIcon = findViewById(ViewIds.layerFourIcon);
            seekBarFour = findViewById(ViewIds.seekBarFour);
            seekBarFour.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int startValue = 0;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser)
                        return;
                    makeupView.setTuneParam(4, startValue, progress);
                    showValueHint(progress); // show the popup value
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    startValue = seekBar.getProgress();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    makeupView.setTuneIntensity(4, startValue, progress);
                    hideValueHint(); // hide the popup value
                }
            });


            // Level three works in percent of the bar's max
            seekBarThree = findViewById(ViewIds.seekBarThree);
            seekBarThree.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int startValue = 0;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser)
                        return;
                    // Bar three works in percent of its max: progress 73 on a max of 200 gives
                    // round(36.5) = 37.
                    int mapped = Math.round((progress * 100f) / seekBar.getMax());
                    makeupView.setTuneParam(3, startValue, mapped);
                    showValueHint(mapped); // show the popup value
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    startValue = Math.round((seekBar.getProgress() * 100f) / seekBar.getMax());
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    sliderValueText.setVisibility(View.GONE);
                    int progress = Math.round((seekBar.getProgress() * 100f) / seekBar.getMax());
                    makeupView.setTuneIntensity(3, startValue, progress);
                    hideValueHint(); // hide the popup value
                }
            });

            compareToggleButton = findViewById(ViewIds.btnCompareToggle);
            compareToggleButton.setOnClickListener((View v) -> {
                try {
                    // The tag is only set to "ON" when toggleTune(true) returns true; otherwise
                    // the button stays off.
                    String nameTag = (String) compareToggleButton.getTag();
                    if (nameTag == null || nameTag.equals("OFF")) {
                        if (makeupView.toggleTune(true)) {
                            compareToggleButton.setBackgroundResource(ResourceIds.bgButtonOn);
                            compareToggleButton.setTag("ON");
                        }
                    } else {
                        compareToggleButton.setBackgroundResource(ResourceIds.bgButtonOff);
                        compareToggleButton.setTag("OFF");
                        makeupView.toggleTune(false);
                    }
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            });

            // Shows a different preview while pressed
            ImageButton pressButton = findViewById(ViewIds.btnShowOriginal);
            pressButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Pressing pauses the view's drawing and shows native preview 1; releasing
                    // resumes drawing and shows preview 2. Returning true keeps the touch from
                    // reaching other views.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        makeupView.setSkipDraw(true);
                        pressButton.setBackgroundResource(ResourceIds.bgOutlinePressed);
                        updatePreview(1);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        makeupView.setSkipDraw(false);
                        pressButton.setBackgroundResource(ResourceIds.bgOutline);
                        updatePreview(2);
                    }
                    return true;
                }
            });

            lockButton = findViewById(ViewIds.btnLock);
            lockButton.setOnClickListener((View v) -> {
                makeupView.applySkin();
            });
            dimOverlay = findViewById(ViewIds.comparePanel);
            compareHintText = findViewById(ViewIds.compareHint);

            sideToggleButton = findViewById(ViewIds.btnSideToggle);
            sideToggleButton.setOnClickListener((View v) -> {
                try {
                    String nameTag = (String) sideToggleButton.getTag();
                    // A missing tag counts as off, so the first click turns the preview on.
                    boolean isOn = (nameTag != null && nameTag.equals("ON"));
                    isOn = !isOn; // toggle the on off effect.

                    if (isOn) {
                        sideToggleButton.setBackgroundResource(ResourceIds.bgSideOn);
                        sideToggleButton.setTag("ON");
                    } else {
                        sideToggleButton.setBackgroundResource(ResourceIds.bgSideOff);
                        sideToggleButton.setTag("OFF");
                    }
                    makeupView.setPreviewState(isOn);
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            });

            // Keeps touches from reaching the views below
            featurePanel.setOnTouchListener((View v, MotionEvent ev) -> true);

            undoButton = findViewById(ViewIds.btnUndo);
            undoButton.setOnClickListener((View v) -> {
                try {
                    showInterstitialAd();
                    makeupView.dismissHint(true);
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            });

            redoButton = findViewById(ViewIds.btnRedo);
            redoButton.setOnClickListener((View v) -> {
                try {
                    showInterstitialAd();
                    makeupView.dismissHint(false);
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            });

            zoomInButton = findViewById(ViewIds.btnZoomIn);
            zoomInButton.setOnClickListener((View v) -> {
                makeupView.revertSkin();
            });

            zoomOutButton = findViewById(ViewIds.btnZoomOut);
            zoomOutButton.setOnClickListener((View v) -> {
                makeupView.resetCurrentTune();
            });

            filterToggleButton = findViewById(ViewIds.btnFilterToggle);
            filterToggleButton.setOnClickListener((View v) -> {
                try {
                    String nameTag = (String) filterToggleButton.getTag();
                    boolean isOn = (nameTag != null && nameTag.equals("ON"));
                    isOn = !isOn; // toggle the on off effect.

                    if (isOn) {
                        filterToggleButton.setBackgroundResource(ResourceIds.bgActive);
                        filterToggleButton.setTag("ON");
                    } else {
                        filterToggleButton.setBackgroundResource(ResourceIds.bgNormal);
                        filterToggleButton.setTag("OFF");
                    }
                    makeupView.setSkinOrFeaturePreview(isOn);
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            });

            // Add bottom bar button process
            Button doneButton = findViewById(ViewIds.btnDone);
            doneButton.setOnClickListener((View v) -> {
                // Done marks the photo as edited before the session is committed.
                showInterstitialAd();
                hasEdits = true;
                finishEditing(true);
            });

            Button cancelButton = findViewById(ViewIds.btnCancel);
            cancelButton.setOnClickListener((View v) -> {
                // Cancel ends the session without keeping its changes.
                finishEditing(false);
            });

            // Init the loading related
            loadingOverlay = findViewById(ViewIds.loadingOverlay);
            // The loading overlay and spinner start hidden.
            loadingOverlay.setVisibility(View.GONE);

            loadingSpinner = findViewById(ViewIds.loadingSpinner);
            loadingSpinner.setVisibility(View.GONE);

            // A touch while loading dims the screen and shows the spinner
            loadingOverlay.setOnTouchListener((View sender, MotionEvent event) -> {
                // Both paths return true, so the overlay takes every touch while it is visible.
                if (loadingOverlay.isShown() && !loadingSpinner.isShown()) {
                    loadingOverlay.setBackgroundResource(ResourceIds.bgLoadingDim);
                    loadingSpinner.setVisibility(View.VISIBLE);
                    return true;
                }
                return true;
            });

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     *
     * @param mode
     * @param curVal
     */
    public void buildItemList(int mode, int curVal, ToolParams params) {
        try {
            // Change item size here!
            int dotSize = AppUtil.dp2Px(5);
            int fixSize;
            int imgSize;
            boolean isHorzItem;

            // Use special bigger icons
            if (mode == 10) {
                fixSize = AppUtil.dp2Px(60);
                imgSize = AppUtil.dp2Px(40);
                dotSize = AppUtil.dp2Px(2);
                isHorzItem = true;
            } else {
                fixSize = AppUtil.dp2Px(52);
                imgSize = AppUtil.dp2Px(48);
                isHorzItem = false;
            }

            boolean isNoneEnabled = true;
            // Only the filter strip (mode 10, value 8) uses plain backgrounds; every other strip
            // uses the item backgrounds.
            if (mode == 10 && curVal == 8)
                isNoneEnabled = false;

            // set the active container for shift position.
            itemListContainer.setTag(null);

            ViewGroup.MarginLayoutParams prl1 = new LinearLayout.LayoutParams(fixSize, fixSize);
            prl1.setMargins(AppUtil.dp2Px(5), 0, 0, 0);
            for (int i = 0; i < subItems.size(); i++) {
                StyleItem item = subItems.get(i);

                LinearLayout listRowLayout = new LinearLayout(activeInstance);
                listRowLayout.setOrientation(LinearLayout.VERTICAL);
                listRowLayout.setGravity(Gravity.CENTER);
                listRowLayout.setLayoutParams(prl1);
                listRowLayout.setClickable(true);
                listRowLayout.setBackgroundResource(isNoneEnabled ? ResourceIds.bgItemNormal : ResourceIds.bgNormal);
                boolean isNone = isNoneEnabled;
                listRowLayout.setOnClickListener((View v) -> {
                    showInterstitialAd();
                    try {
                        item.selected = false;

                        // a click on the selected item does nothing
                        ViewGroup prevView = (ViewGroup) itemListContainer.getTag();
                        // A tap on the row that is already selected changes nothing and does not
                        // reapply it.
                        if (prevView == listRowLayout)
                            return;
                        if (prevView != null) {
                            prevView.setBackgroundResource(isNone ? ResourceIds.bgItemNormal : ResourceIds.bgNormal);
                            itemListContainer.setTag(null); // just clear the selection info.
                        }
                        item.selected = true;
                        listRowLayout.setBackgroundResource(isNone ? ResourceIds.bgItemSelected : ResourceIds.bgActive);
                        itemListContainer.setTag(listRowLayout);
                        makeupView.applyItem(item);
                    } catch (Exception e) {
                        AppUtil.handleException(e);
                    }
                });

                // The stored index only highlights its row here; the bar builders apply the item
                // themselves.
                if (params.selectedIndex == i) {
                    item.selected = true;
                    listRowLayout.setBackgroundResource(isNoneEnabled ? ResourceIds.bgItemSelected : ResourceIds.bgActive);
                    itemListContainer.setTag(listRowLayout);
                }

                // Keep track of the selection item
                item.rowView = listRowLayout;

                // Add List View image
                LinearLayout.LayoutParams prl2 = new LinearLayout.LayoutParams(imgSize, imgSize);
                ImageView listRowImage = new ImageView(activeInstance);
                listRowImage.setLayoutParams(prl2);
                ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
                listRowImage.setScaleType(scaleType);
                listRowImage.setPadding(dotSize, dotSize, dotSize, dotSize);
                // A LightingColorFilter multiplies each channel and then adds a color. "ColorAdd"
                // uses a near-zero multiplier, so the image becomes the flat color. "ColorMul"
                // tints by multiplying: with colorValue 0xFF8080 a gray 0x808080 pixel becomes
                // about 0x804040.
                if (item.label.equals("ColorAdd"))
                    listRowImage.setColorFilter(new LightingColorFilter(1, item.colorValue));
                else if (item.label.equals("ColorMul"))
                    listRowImage.setColorFilter(new LightingColorFilter(item.colorValue, 0x000000));

                // Keep center images
                item.iconView = listRowImage;

                // A bitmap is used first and the icon resource only without one; an item with
                // neither shows an empty image.
                if (item.bitmap != null) {
                    listRowImage.setImageBitmap(item.bitmap); // Add image from bitmap first.
                } else if (item.iconRes != 0) {
                    listRowImage.setImageResource(item.iconRes); // then use shape icon instead!
                }

                // add overlay image
                if (item.overlayRes != 0) {
                    // The image and its overlay are stacked in a frame that replaces the plain
                    // image in the row.
                    FrameLayout imgFrame = new FrameLayout(this);
                    imgFrame.setLayoutParams(prl2);
                    imgFrame.addView(listRowImage);

                    ImageView holoImage = new ImageView(activeInstance);
                    holoImage.setScaleType(scaleType);
                    holoImage.setPadding(dotSize, dotSize, dotSize, dotSize);
                    holoImage.setImageResource(item.overlayRes);
                    imgFrame.addView(holoImage);
                    item.overlayView = holoImage;
                    listRowLayout.addView(imgFrame);
                } else
                    listRowLayout.addView(listRowImage);

                if (isHorzItem && item.label != null) {
                    LinearLayout.LayoutParams prl3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    TextView listText = new TextView(activeInstance);
                    listText.setLayoutParams(prl3);
                    listText.setMaxLines(1);
                    listText.setTextColor(Color.rgb(92, 92, 92));
                    listText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    listText.setText((item.label));
                    listRowLayout.addView(listText); // Add image text
                }
                itemListContainer.addView(listRowLayout);
            }

            // Delay scroll to center position!
            ViewGroup activeView = (ViewGroup) itemListContainer.getTag();
            if (activeView != null) {
                itemListContainer.postDelayed(() -> {
                    try {
                        Size screenSize = AppUtil.getScreenSize(activeInstance);
                        int halfWidth = screenSize.getWidth() / 2;
                        int halfPart = activeView.getLeft() + activeView.getWidth() / 2;
                        int pixelValue = halfPart - halfWidth;
                        itemScroll.smoothScrollTo(pixelValue, 0);
                    } catch (Exception e) {
                        e.printStackTrace(); // do nothing!
                    }
                }, 100);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void initViews() {
        // Creates the makeup view with callbacks that mark edits, then binds every panel.
        // bindViews needs makeupView and initSliders needs the slider rows; any failure finishes
        // the screen.
        try {
            // Init main layouts.
            canvasContainer = findViewById(ViewIds.canvasContainer);
            editPanel = findViewById(ViewIds.editPanel);
            startPanel = findViewById(ViewIds.startPanel);
            savePanel = findViewById(ViewIds.savePanel);
            subListPanelTwo = findViewById(ViewIds.subListPanelTwo);

            // Create the makeupView!
            makeupView = new MakeupView(this) {
                @Override
                public void onEditFinished() {
                    // Edits finished in the view count as edits, so leaving asks to save.
                    hasEdits = true;
                }

                @Override
                public void loadPhoto(String path) {
                    // A photo loaded into the view refreshes its flare region with 20, marks an
                    // edit and redraws the container.
                    makeupView.updateFlareRegion(20);
                    hasEdits = true;
                    canvasContainer.invalidate();
                }
            };

            // Add layer to container
            RelativeLayout.LayoutParams prl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            prl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            canvasContainer.addView(makeupView, prl);

            // Back button asks to save pending edits
            ViewGroup closeSaveBtn = findViewById(ViewIds.btnBack);
            closeSaveBtn.setOnClickListener((View v) -> {
                // With edits pending the user is asked to save; agreeing runs saveAndShare(2),
                // which finishes after saving.
                if (hasEdits) {
                    AppHelper.showAskSavingDialog(activeInstance, adsManager, () -> {
                        saveAndShare(2);
                    });
                } else
                    finish();
            });

            // Init share button
            ImageButton btnShare = findViewById(ViewIds.btnShare);
            btnShare.setOnClickListener((View v) -> {
                saveAndShare(1);
            });

            // Init save button
            ImageButton btnSave = findViewById(ViewIds.btnSave);
            btnSave.setOnClickListener((View v) -> {
                saveAndShare(0);
            });

            // Init big hold button processing.
            TextView textOverlay = findViewById(ViewIds.originalLabel);
            Button bigHoldButton = findViewById(ViewIds.btnHoldOriginal);
            bigHoldButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Holding shows the original label, pauses drawing and asks native code for
                    // preview 0; releasing restores drawing and preview 1.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        textOverlay.setVisibility(View.VISIBLE);
                        bigHoldButton.setBackgroundResource(ResourceIds.bgButtonOn);
                        makeupView.setSkipDraw(true);
                        updatePreview(0);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        textOverlay.setVisibility(View.GONE);
                        bigHoldButton.setBackgroundResource(ResourceIds.bgButtonOff);
                        makeupView.setSkipDraw(false);
                        updatePreview(1);
                    }
                    return true;
                }
            });

            faceChooserButton = findViewById(ViewIds.btnChooseFace);
            faceChooserButton.setOnClickListener((View v) -> {
                showInterstitialAd();
                showFaceChooser();
            });

            bindTabs();
            bindMainMenuButtons();
            bindToolButtons();
            bindBottomButtons();
            bindViews();
            initSliders();

            // The beta version may show debug info
            if (AppMain.isBetaVersion() && Log.debugTools) {
                initDebugTools();
            }

        } catch (Exception e) {
            AppUtil.handleException(e);
            finish(); // do exit if goes wrong!
        }
    }

    public void bindTabs() {
        // Finds the four tool tabs and sets up the tag chain setActiveToolTab follows: tab
        // container to button, button to icon, icon to label. Each tab button hides the current
        // tab's container before it activates its own.
        try {
            // Set active tab status group
            toolTabRow = findViewById(ViewIds.toolTabRow);
            lipTab = findViewById(ViewIds.lipTab);
            skinTab = findViewById(ViewIds.skinTab);
            artTab = findViewById(ViewIds.artTab);
            faceTab = findViewById(ViewIds.faceTab);
            styleListLayout = findViewById(ViewIds.styleListLayout);

            // Init of the Style face tab!
            ViewGroup mainTabFace = findViewById(ViewIds.tabFaceButton);
            mainTabFace.setOnClickListener((View v) -> {
                showInterstitialAd();
                View active = (View) toolTabRow.getTag();
                if (active == faceTab) return; // already used now!
                if (active != null)
                    active.setVisibility(View.GONE);

                // The face tab builds its look list lazily on the first tap; initYouLookBar
                // activates the tab when it finishes.
                if (styleItems.isEmpty()) {
                    initYouLookBar(0);
                    return;
                }
                setActiveToolTab(faceTab);
            });

            // set default color for tab-container.
            ImageView tabFaceImage = findViewById(ViewIds.tabFaceIcon);
            TextView tabFaceText = findViewById(ViewIds.tabFaceText);
            tabFaceImage.setColorFilter(new LightingColorFilter(inactiveColor, 1));
            // Tag chain for the face tab used by setActiveToolTab.
            faceTab.setTag(mainTabFace);
            mainTabFace.setTag(tabFaceImage);
            tabFaceImage.setTag(tabFaceText);

            // init none style button...
            View noStyleRow = findViewById(ViewIds.noStyleRow);
            noStyleRow.setOnClickListener((View v) -> {
                try {
                    View preSelect = (ViewGroup) styleListLayout.getTag();
                    if (preSelect != null)
                        preSelect.setBackgroundResource(ResourceIds.bgNormal);

                    styleListLayout.setTag(null);
                    styleListLayout.setTag(noStyleRow);
                    noStyleRow.setBackgroundResource(ResourceIds.bgStyleSelected);

                    // The no-style row opens feature editor sub value 1, which starts the gallery
                    // picker for a face image.
                    startEditor(20, 1, -1);
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            });

            // Lips bar..........
            ViewGroup mainTabLips = findViewById(ViewIds.tabLipsButton);
            mainTabLips.setOnClickListener((View v) -> {
                showInterstitialAd();
                View active = (View) toolTabRow.getTag();
                if (active == lipTab) return; // already used now!
                if (active != null)
                    active.setVisibility(View.GONE);
                setActiveToolTab(lipTab);
            });

            // add label colors
            ImageView tabLipsImage = findViewById(ViewIds.tabLipsIcon);
            TextView tabLipsText = findViewById(ViewIds.tabLipsText);
            tabLipsImage.setColorFilter(new LightingColorFilter(inactiveColor, 1));
            // Tag chain for the lips tab.
            lipTab.setTag(mainTabLips);
            mainTabLips.setTag(tabLipsImage);
            tabLipsImage.setTag(tabLipsText);

            // skin tab button....
            ViewGroup mainTabSkin = findViewById(ViewIds.tabSkinButton);
            mainTabSkin.setOnClickListener((View v) -> {
                showInterstitialAd();
                View active = (View) toolTabRow.getTag();
                if (active == skinTab) return; // already used now!
                if (active != null)
                    active.setVisibility(View.GONE);
                setActiveToolTab(skinTab);
            });

            // skin tab labels
            ImageView tabSkinImage = findViewById(ViewIds.tabSkinIcon);
            TextView tabSkinText = findViewById(ViewIds.tabSkinText);
            tabSkinImage.setColorFilter(new LightingColorFilter(inactiveColor, 1));
            // Tag chain for the skin tab.
            skinTab.setTag(mainTabSkin);
            mainTabSkin.setTag(tabSkinImage);
            tabSkinImage.setTag(tabSkinText);

            ViewGroup mainTabArt = findViewById(ViewIds.tabArtButton);
            mainTabArt.setOnClickListener((View v) -> {
                showInterstitialAd();
                View active = (View) toolTabRow.getTag();
                if (active == artTab) return; // already used now!
                if (active != null)
                    active.setVisibility(View.GONE);
                setActiveToolTab(artTab);
            });

            // add label colors
            ImageView tabArtImage = findViewById(ViewIds.tabArtIcon);
            TextView tabArtText = findViewById(ViewIds.tabArtText);
            tabArtImage.setColorFilter(new LightingColorFilter(inactiveColor, 1));
            // Tag chain for the art tab.
            artTab.setTag(mainTabArt);
            mainTabArt.setTag(tabArtImage);
            tabArtImage.setTag(tabArtText);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

}
