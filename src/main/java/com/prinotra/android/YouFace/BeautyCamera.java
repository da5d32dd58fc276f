/*
 * Runs a camera screen that shows a live GL preview with a beauty level, a whitening value and a
 * lookup-table filter applied. It saves each captured JPEG to the gallery after re-rendering it
 * with the same filter chain on a worker thread. onCreate reads the saved settings from PrefSave,
 * builds the renderer, the camera helper and the GLSurfaceView, and then initViews wires the
 * controls; onResume opens the camera and onPause releases it. The fields beautyLevel,
 * whitenValue, filterIndex, filterIntensity, timerValue and ratioMode are the shared state: UI
 * handlers change them, persist most of them and call applyFilters, which rebuilds the filter
 * through createFilter and hands it to the renderer. Capture runs takePicture2, then saveImage,
 * then processAndSave, which decodes, rotates, filters and stores the image. The beauty, filter
 * and settings panels are kept mutually exclusive, and each panel's selected button or cell is
 * kept in that panel's view tag.
 */
package com.prinotra.android.YouFace;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prinotra.android.libapi.AdsMgr;
import com.prinotra.android.libapi.AnimLib;
import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.MediaHelper;
import com.prinotra.android.libapi.PrefSave;
import com.prinotra.android.libapi.ResMgr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.res.extra.DrawableIds;

import tasks.BackgroundTask;

public class BeautyCamera extends AppCompatActivity {
    private AspectLayout aspectLayout;
    private ViewGroup container;
    private ViewGroup beautyPanel;
    private ImageView beautyButton;
    private ViewGroup seekBarPanel;
    private ViewGroup filterPanel;
    private ImageView filterButton;
    private ViewGroup settingsPanel;
    private ImageView settingsButton;
    private ImageView beautyPreview;
    private TextView infoText;
    private SeekBar seekBar;

    /**
     * beautyLevel picks one of five levels, where 0 means no beauty filter. whitenValue is the
     * shared seek bar's progress while the beauty panel is open. onCreate overwrites both from
     * PrefSave, with defaults of 2 and 10.
     */
    private int beautyLevel = 0, whitenValue = 0;
    /**
     * filterIndex indexes filterNames and filterThumbs, where 0 means no lookup filter.
     * createFilter divides filterIntensity by 100, so 50 becomes 0.5. Picking a filter cell resets
     * it to 50, and it is never written to PrefSave.
     */
    private int filterIndex = 0, filterIntensity = 50;
    /**
     * Countdown length in seconds before capture; the timer button cycles it through 0, 3 and 6.
     */
    private int timerValue = 0;
    /**
     * 0 is full screen, 1 is 3:4, 2 is 9:16 and 3 is 1:1, as mapped in computeAspectRatio and
     * buildRatioLabel.
     */
    private int ratioMode = 1;
    /**
     * Parallel lists filled in the same loop of loadFilterThumbs, so one index names the same
     * filter in both; populateFilterBar and createFilter depend on that alignment.
     */
    private List<Bitmap> filterThumbs = new ArrayList();
    private List<String> filterNames = new ArrayList();


    private GLSurfaceView previewView;
    private CameraRenderer renderer;
    private Camera1Helper cameraHelper;
    private TimerView timerView;

    /**
     * Set in onCreate and used as the Context by background tasks, toasts, dynamically built views
     * and exception handling.
     */
    public static BeautyCamera instance;

    /**
     * createFilter replaces these on every rebuild; the seek bar listener then adjusts whichever
     * instance was built last. They stay null until the first rebuild that needs them.
     */
    private filters.BeautyFilter makeupFilter = null;
    private filters.LookupFilter filterLookup = null;


    /**
     * Recycles every thumbnail, after taking the filter bar's images that draw them off the screen.
     */
    public void clearBitmaps(){
        try{
            ((ViewGroup)findViewById(ViewIds.filter_bar)).removeAllViews();
            for(int i=0;i<filterThumbs.size();++i) {
                filterThumbs.get(i).recycle();
            }
            filterThumbs.clear();
            filterNames.clear();
        }
        catch(Exception e) {
            AppUtil.handleException(e, instance);
        }
    }

    public void showClickAd(){
        AdsMgr.showClickAdsInsters(instance);
    }

    /**
     * Thumbnails are recycled before finish(); the camera itself is released through onPause and
     * onDestroy.
     */
    public void closeCamera(){
        try{
            clearBitmaps();

            finish();
        }
        catch(Exception e) { AppUtil.handleException(e, instance); }
    }

    /**
     * Decodes one thumbnail per file listed under "bfilter_sweet_ics" in the background and keeps
     * the file name of each. createFilter later turns that name into "bfilter_sweet/<name>.png",
     * so the thumbnail names must match the lookup images. When loading ends, onFinished builds
     * the bar and applies the filters.
     */
    public void loadFilterThumbs() {
        Log.d("BeautyCamera", "# doInitFilterBar... ");
        new BackgroundTask() {
            @Override
            protected void onPostExecute(Object result) {
                onFinished((Boolean) result);
            }

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Boolean doInBackground() {
                // An exception stops the loop but keeps the entries loaded so far, and the task
                // still returns true, so onFinished builds the bar from the partial lists.
                try{
                    List<String> paths = new ArrayList();
                    ResMgr.getFilePaths("bfilter_sweet_ics", paths);

                    for(int i=0;i<paths.size();++i) {
                        String path = paths.get(i);
                        Bitmap bmp = ResMgr.getBitmapPath(path, 1);
                        filterThumbs.add(bmp);
                        String name = AppUtil.getNameOfFile(path, true);
                        filterNames.add(name);
                    }
                }
                catch(Exception e) {
                    AppUtil.handleException(e, instance);
                }
                return true;
            }

            // applyFilters runs here, after the names exist, because createFilter reads
            // filterNames.get(filterIndex) to find the lookup image. Nothing before this point
            // applies the restored filter to the preview.
            protected void onFinished(Boolean success){
                // A saved index past the entries that loaded falls back to no filter.
                if(filterIndex >= filterNames.size())
                    filterIndex = 0;
                populateFilterBar();
                // Index 0 is "no filter", so no name is flashed for it.
                if(filterIndex > 0){
                    infoText.setText(filterNames.get(filterIndex));
                    AnimLib.fadeOut(infoText, 2000);
                }
                applyFilters();
            }
        }.execute(instance);
    }

    /**
     * The decode and save run on a plain Thread so the UI is not blocked. The preview restart is
     * requested right away with a delay argument of 1000 and does not wait for the save.
     */
    public void saveImage(final String fileName, final byte[] data, final Camera camera){
        Toast.makeText(instance, "Saving...", Toast.LENGTH_SHORT).show();

        new Thread() {
            public void run() {
                processAndSave(fileName, data, camera);
            }
        }.start();

        cameraHelper.restartPreview(1000);
    }

    /**
     * Binds the shared seek bar and the five level buttons. It needs beautyPanel, beautyPreview
     * and seekBarPanel, which initViews looks up before calling it.
     */
    public void initBeautyLevels() {
        seekBarIcon = (ImageView)findViewById(ViewIds.img_seekbar_icon);

        seekBar = (SeekBar)findViewById(ViewIds.seekbar_value);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
                // setProgress calls made while switching panels also reach this method with
                // fromUser false; the return keeps them from overwriting whitenValue or
                // filterIntensity.
                if(!fromUser) return;
                
                infoText.setText(progress+"");
                infoText.setVisibility(View.VISIBLE);
                
                // One seek bar serves two panels, so the visible panel decides which value it
                // edits, with the beauty panel checked first. When neither panel is open, the
                // progress is only shown as text.
                if(beautyPanel.getVisibility() == View.VISIBLE) {
                    whitenValue = progress;
                    // Whitening is saved on every step, while filter intensity is kept only in
                    // memory.
                    PrefSave.setInt("Camera_Whiten_Value", whitenValue);
                    if(makeupFilter != null)
                        makeupFilter.setWhiten(whitenValue);
                }
                else
                if(filterPanel.getVisibility() == View.VISIBLE) {
                    filterIntensity = progress;
                    filterLookup.setIntensity(filterIntensity);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            // Values were already pushed into the current filter objects during the drag; on
            // release, applyFilters rebuilds the whole chain from the fields.
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                infoText.setVisibility(View.GONE);
                
                applyFilters();
            }
        });
        seekBar.setProgress(whitenValue);

        // Parallel arrays indexed by level 0 to 4. beautyIcons[0] is never displayed, because
        // level 0 clears the preview image.
        int[] levelIds = new int[] {
            ViewIds.beauty_level_0, ViewIds.beauty_level_1, ViewIds.beauty_level_2, ViewIds.beauty_level_3, ViewIds.beauty_level_4
        };

        int[] beautyIcons = new int[] {
            DrawableIds.ic_beauty_level_0, DrawableIds.ic_beauty_level_1, DrawableIds.ic_beauty_level_2,
            DrawableIds.ic_beauty_level_3, DrawableIds.ic_beauty_level_4
        };

        // The panel's tag holds the selected level button. It is cleared here and then set again
        // by the loop for the restored level.
        beautyPanel.setTag(null);

        // The count of 5 matches the length of both arrays.
        for(int i=0;i<5;++i)
        {
            final View button = this.findViewById(levelIds[i]);
            final int index = i;
            button.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View arg0) {
                    // show ads
                    showClickAd();

                    // showClickAd above runs even when the tapped level is already selected, since
                    // this early return comes after it.
                    View activeButton = (View)beautyPanel.getTag();
                    if(activeButton == button) return;
                    
                    if(activeButton != null)
                        activeButton.setBackgroundDrawable(null);
                        
                    beautyPanel.setTag(button);
                    button.setBackgroundResource(DrawableIds.bg_level_selected);

                    // For example, tapping level 3 shows "Beauty 3" and beautyIcons[3], stores 3
                    // in beautyLevel and PrefSave, and opens the seek bar at whitenValue with the
                    // whiten icon.
                    if(index == 0){
                        infoText.setText("None");
                        beautyPreview.setImageDrawable(null);
                        beautyPreview.setBackgroundDrawable(null);
                    }
                    else{
                        infoText.setText("Beauty " + index);
                        beautyPreview.setImageResource(beautyIcons[index]);
                        beautyPreview.setBackgroundResource(DrawableIds.bg_level_selected);
                    }

                    AnimLib.fadeOut(infoText, 2000);

                    beautyLevel = index;
                    PrefSave.setInt("Camera_Beauty_Level", beautyLevel);

                    // Whitening only has an effect with a beauty level above 0, so the slider is
                    // hidden at level 0.
                    if(beautyLevel > 0){
                        seekBarPanel.setVisibility(View.VISIBLE);
                        seekBar.setProgress(whitenValue);
                        seekBarIcon.setImageResource(DrawableIds.ic_whiten);
                    }
                    else seekBarPanel.setVisibility(View.GONE);

                    applyFilters();
                }
            });
            
            // Restores the highlight and preview icon for the saved level without going through
            // onClick, so no ad is shown and applyFilters is not called here.
            if(beautyLevel == i){
                beautyPanel.setTag(button);
                button.setBackgroundResource(DrawableIds.bg_level_selected);
                
                if(i == 0){
                    beautyPreview.setImageDrawable(null);
                    beautyPreview.setBackground(null);
                }
                else{
                    beautyPreview.setImageResource(beautyIcons[i]);
                    beautyPreview.setBackgroundResource(DrawableIds.bg_level_selected);
                }
            }
        }
    }

    /**
     * Appends one 65dp cell per filter name, holding a 45dp thumbnail and a one-line white label,
     * to filter_bar. It adds cells without removing existing ones; clearBitmaps is what empties
     * the bar.
     */
    public void populateFilterBar() {
        ViewGroup filterBar = (ViewGroup)findViewById(ViewIds.filter_bar);

        try{
            int imgW = AppUtil.dp2Px(45);
            int margin = AppUtil.dp2Px(2);
            int cellW = AppUtil.dp2Px(65);
            int cellH = AppUtil.dp2Px(65);

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(cellW, cellH);

            for(int i=0;i<filterNames.size();++i)
            {
                final int index = i;
    
                final LinearLayout row = new LinearLayout(instance);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setGravity(Gravity.CENTER);
                row.setLayoutParams(param);
                row.setPadding(0, margin, 0, margin);
                row.setClickable(true);
                row.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View arg0) {
                        // show ads
                        showClickAd();
                        
                        try{
                            // The filter panel's tag holds the selected cell, the same way the
                            // beauty panel's tag holds the selected level button.
                            ViewGroup currentCell = (ViewGroup)filterPanel.getTag();
                            if(currentCell != null) {
                                if(currentCell == row)
                                    return;
                                currentCell.setBackgroundDrawable(null);
                            }

                            // select current cell
                            filterPanel.setTag(row);
                            row.setBackgroundResource(DrawableIds.bg_item_selected);
        
                            infoText.setText(filterNames.get(index));
                            AnimLib.fadeOut(infoText, 2000);
        
                            filterIndex = index;
                            PrefSave.setInt("Camera_Beauty_Filter", filterIndex);
                            // Picking a filter always restarts its intensity at 50. For example,
                            // tapping cell 4 stores 4 in filterIndex and PrefSave, and
                            // createFilter then uses an intensity of 50 / 100 = 0.5.
                            if(filterIndex > 0){
                                seekBarPanel.setVisibility(View.VISIBLE);
                                filterIntensity = 50;
                                seekBar.setProgress(filterIntensity);
                                seekBarIcon.setImageResource(DrawableIds.ic_intensity);
                            }
                            else seekBarPanel.setVisibility(View.GONE);

                            applyFilters();
                        }
                        catch(Exception e) { AppUtil.handleException(e, instance); }
                    }
                });
    
                // onFinished has already clamped filterIndex to the loaded count, so a stale saved
                // index ends up highlighting cell 0.
                if(filterIndex == i){
                    filterPanel.setTag(row);
                    row.setBackgroundResource(DrawableIds.bg_item_selected);
                }

                LinearLayout.LayoutParams imgParam = new LinearLayout.LayoutParams(imgW, imgW);

                ImageView img = new ImageView(instance);
                img.setLayoutParams(imgParam);
                img.setScaleType(ScaleType.FIT_CENTER);
                int imgPad = AppUtil.dp2Px(2);
                img.setPadding(imgPad,imgPad,imgPad,imgPad);
                // Uses the same index i as filterNames, which relies on the two lists staying
                // parallel.
                img.setImageBitmap(this.filterThumbs.get(i));
                row.addView(img);
    
                LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                
                TextView text = new TextView(instance);
                text.setLayoutParams(textParam);
                text.setMaxLines(1);
                text.setTextColor(Color.WHITE);
                text.setTextSize(11);
                text.setText(this.filterNames.get(i));
                row.addView(text);
                
                filterBar.addView(row);
            }
        }
        catch(Exception e) { AppUtil.handleException(e, instance); }
    }

    /**
     * Looks up the views, installs every handler, restores button icons and tags from the fields
     * read in onCreate, and then calls initBeautyLevels and loadFilterThumbs. It must run after
     * setContentView and after the PrefSave reads.
     */
    public void initViews()
    {
        beautyPanel = (ViewGroup) findViewById(ViewIds.beauty_panel);
        beautyButton = (ImageView) findViewById(ViewIds.btn_beauty);
        beautyPreview = (ImageView) findViewById(ViewIds.img_beauty_preview);
        filterPanel = (ViewGroup) findViewById(ViewIds.filter_panel);
        filterButton = (ImageView) findViewById(ViewIds.btn_filter);
        settingsPanel = (ViewGroup) findViewById(ViewIds.settings_panel);
        settingsButton = (ImageView) findViewById(ViewIds.btn_settings);
        seekBarPanel = (ViewGroup) findViewById(ViewIds.seekbar_panel);

        infoText = (TextView) findViewById(ViewIds.txt_info);

        timerView = (TimerView) findViewById(ViewIds.timer_view);
        // timerListener is a field initialised when the activity is constructed, so it is already
        // non-null here.
        timerView.setTimerListener(timerListener);

        ImageButton btn = (ImageButton) findViewById(ViewIds.btn_switch_camera);
        btn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // show ads
                showClickAd();

                // After the switch, updateAspectRatio reads the helper's ratio again for the newly
                // opened camera.
                cameraHelper.switchCamera();
                updateAspectRatio();
            }
        });

        btn = (ImageButton) findViewById(ViewIds.btn_close);
        btn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0) {
                closeCamera();
            }
        });

        final ImageButton ratioBtn = (ImageButton) findViewById(ViewIds.btn_ratio);
        ratioBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0) {
                try {
                    // The button's tag holds the current mode: R34 becomes R916, then R11, then
                    // RFull, then R34 again, matching ratioMode values 1, 2, 3, 0. The restore
                    // block below sets the tag before any click can happen.
                    String tag = (String)ratioBtn.getTag();
                    if(tag.equals("R34")) {
                        ratioBtn.setImageResource(DrawableIds.ic_ratio_9_16);
                        ratioBtn.setTag("R916");
                        ratioMode = 2;
                    }
                    else
                    if(tag.equals("R916")) {
                        ratioBtn.setImageResource(DrawableIds.ic_ratio_1_1);
                        ratioBtn.setTag("R11");
                        ratioMode = 3;
                    }
                    else
                    if(tag.equals("R11")) {
                        ratioBtn.setImageResource(DrawableIds.ic_ratio_full);
                        ratioBtn.setTag("RFull");
                        ratioMode = 0;
                    }
                    else
                    if(tag.equals("RFull")) {
                        ratioBtn.setImageResource(DrawableIds.ic_ratio_3_4);
                        ratioBtn.setTag("R34");
                        ratioMode = 1;
                    }
                    PrefSave.setInt("Camera_Image_Ratio", ratioMode);

                    if(timerValue == 0)
                        infoText.setText(buildRatioLabel());
                    else
                        infoText.setText(buildRatioLabel());

                    AnimLib.fadeOut(infoText, 2000);

                    // The helper receives the numeric ratio; for example, ratioMode 2 gives 9/16 =
                    // 0.5625, and full screen gives 0. The layout is then resized from the ratio
                    // the helper reports back.
                    cameraHelper.changeAspectRatio(computeAspectRatio());

                    updateAspectRatio();
                    
                    // The filter is reapplied 500 ms after the ratio change instead of
                    // immediately.
                    ratioBtn.postDelayed(new Runnable() {
                        public void run() {
                            applyFilters();
                        }
                    }, 500);
                }
                catch(Exception e) {AppUtil.handleException(e);}
            }
        });

        // Restores the icon and tag from the saved ratioMode; any value other than 1, 2 or 3 shows
        // full screen.
        if(ratioMode == 1) {
            ratioBtn.setImageResource(DrawableIds.ic_ratio_3_4);
            ratioBtn.setTag("R34");
        }
        else
        if(ratioMode == 2) {
            ratioBtn.setImageResource(DrawableIds.ic_ratio_9_16);
            ratioBtn.setTag("R916");
        }
        else
        if(ratioMode == 3) {
            ratioBtn.setImageResource(DrawableIds.ic_ratio_1_1);
            ratioBtn.setTag("R11");
        }
        else {
            ratioBtn.setImageResource(DrawableIds.ic_ratio_full);
            ratioBtn.setTag("RFull");
        }

        // The timer tag cycles OFF, 3S, 6S and back to OFF. Leaving 6S cancels a countdown in
        // progress before timerValue becomes 0.
        final ImageButton timerBtn = (ImageButton) findViewById(ViewIds.btn_timer);
        timerBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0) {
                try {
                    String tag = (String)timerBtn.getTag();
                    if(tag.equals("OFF")) {
                        timerBtn.setImageResource(DrawableIds.ic_timer_3s);
                        timerBtn.setTag("3S");
                        timerValue = 3;
                    }
                    else
                    if(tag.equals("3S")) {
                        timerBtn.setImageResource(DrawableIds.ic_timer_6s);
                        timerBtn.setTag("6S");
                        timerValue = 6;
                    }
                    else
                    if(tag.equals("6S")) {
                        timerBtn.setImageResource(DrawableIds.ic_timer_off);
                        timerBtn.setTag("OFF");
                        if(timerValue > 0)
                            timerView.cancel();
                        timerValue = 0;
                    }
                    PrefSave.setInt("Camera_Timer_Value", timerValue);

                    if(timerValue == 0)
                        infoText.setText("Timer: OFF");
                    else
                        infoText.setText("Timer: " + timerValue + "s");
    
                    AnimLib.fadeOut(infoText, 2000);
                }
                catch(Exception e) {
                    Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
                    AppUtil.handleException(e);
                }
            }
        });

        // Restores the timer icon and tag from the timerValue loaded in onCreate; the click
        // handler above reads that tag.
        if(timerValue == 0) {
            timerBtn.setImageResource(DrawableIds.ic_timer_off);
            timerBtn.setTag("OFF");
        }
        else
        if(timerValue == 3) {
            timerBtn.setImageResource(DrawableIds.ic_timer_3s);
            timerBtn.setTag("3S");
        }
        else
        if(timerValue == 6) {
            timerBtn.setImageResource(DrawableIds.ic_timer_6s);
            timerBtn.setTag("6S");
        }

        ImageButton stBtn = (ImageButton) findViewById(ViewIds.btn_more);
        stBtn.setOnClickListener(new OnClickListener(){
          @Override
            public void onClick(View arg0) {
            // show ads
            showClickAd();

            showSettingsDialog();
          }
        });

        ImageButton originalButton = (ImageButton) findViewById(ViewIds.btn_original);

        // holding the button shows the unfiltered preview
        originalButton.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        infoText.setText("Original");
                        AnimLib.fadeOut(infoText, 1000);
                        renderer.showOriginal(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        renderer.showOriginal(false);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        // Opening the settings panel first closes whichever of the filter or beauty panel is open,
        // so at most one of the three is shown. A second tap closes it.
        settingsButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // show click ad
                showClickAd();

                if(filterPanel.getVisibility() == View.VISIBLE){
                    filterPanel.setVisibility(View.GONE);
                    filterButton.setBackgroundResource(DrawableIds.bg_button_normal);
                }
                else if(beautyPanel.getVisibility() == View.VISIBLE){
                    beautyPanel.setVisibility(View.GONE);
                    beautyButton.setBackgroundResource(DrawableIds.bg_button_normal);
                }

                if(settingsPanel.getVisibility() == View.GONE) {
                    settingsPanel.setVisibility(View.VISIBLE);
                    settingsButton.setBackgroundResource(DrawableIds.bg_item_selected);

                    AnimLib.flyIn(settingsPanel, 500, AnimLib.Direction.BOTTOM);
                }
                else {
                    settingsPanel.setVisibility(View.GONE);
                    settingsButton.setBackgroundResource(DrawableIds.bg_button_normal);
                }
            }
        });

        // Besides toggling the panel, this shows the seek bar with whitenValue when a beauty level
        // is active, and hides it when the panel closes.
        beautyButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // show click ad
                showClickAd();

                if(filterPanel.getVisibility() == View.VISIBLE){
                    filterPanel.setVisibility(View.GONE);
                    filterButton.setBackgroundResource(DrawableIds.bg_button_normal);
                }
                else if(settingsPanel.getVisibility() == View.VISIBLE){
                    settingsPanel.setVisibility(View.GONE);
                    settingsButton.setBackgroundResource(DrawableIds.bg_button_normal);
                }

                if(beautyPanel.getVisibility() == View.GONE) {
                    beautyPanel.setVisibility(View.VISIBLE);
                    beautyButton.setBackgroundResource(DrawableIds.bg_item_selected);

                    AnimLib.flyIn(beautyPanel, 500, AnimLib.Direction.BOTTOM);

                    if(beautyLevel > 0){
                        seekBarPanel.setVisibility(View.VISIBLE);
                        seekBar.setProgress(whitenValue);
                        seekBarIcon.setImageResource(DrawableIds.ic_whiten);
                    }
                    else seekBarPanel.setVisibility(View.GONE);
                }
                else {
                    beautyPanel.setVisibility(View.GONE);
                    beautyButton.setBackgroundResource(DrawableIds.bg_button_normal);
                    seekBarPanel.setVisibility(View.GONE);
                }
            }
        });

        // Mirrors the beauty toggle, but the seek bar is loaded with filterIntensity and shown
        // only when a filter is selected.
        filterButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // show click ad
                showClickAd();

                if(beautyPanel.getVisibility() == View.VISIBLE){
                    beautyPanel.setVisibility(View.GONE);
                    beautyButton.setBackgroundResource(DrawableIds.bg_button_normal);
                }
                else if(settingsPanel.getVisibility() == View.VISIBLE){
                    settingsPanel.setVisibility(View.GONE);
                    settingsButton.setBackgroundResource(DrawableIds.bg_button_normal);
                }

                if(filterPanel.getVisibility() == View.GONE) {
                    filterPanel.setVisibility(View.VISIBLE);
                    filterButton.setBackgroundResource(DrawableIds.bg_item_selected);

                    AnimLib.flyIn(filterPanel, 500, AnimLib.Direction.BOTTOM);

                    if(filterIndex > 0){
                        seekBarPanel.setVisibility(View.VISIBLE);
                        seekBar.setProgress(filterIntensity);
                        seekBarIcon.setImageResource(DrawableIds.ic_intensity);
                    }
                    else seekBarPanel.setVisibility(View.GONE);
                }
                else {
                    filterPanel.setVisibility(View.GONE);
                    filterButton.setBackgroundResource(DrawableIds.bg_button_normal);
                    seekBarPanel.setVisibility(View.GONE);
                }
            }
        });

        // Closes an open filter or beauty panel before capture. With a timer set, TimerView counts
        // down and onTimerFinished calls takePicture2; otherwise the picture is taken at once.
        ImageButton captureBtn = (ImageButton) findViewById(ViewIds.btn_capture);
        captureBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0) {
                if(filterPanel.getVisibility() == View.VISIBLE) {
                    filterPanel.setVisibility(View.GONE);
                    filterButton.setBackgroundResource(DrawableIds.bg_button_normal);
                }
                else
                if(beautyPanel.getVisibility() == View.VISIBLE) {
                    beautyPanel.setVisibility(View.GONE);
                    beautyButton.setBackgroundResource(DrawableIds.bg_button_normal);
                }

                if(timerValue > 0)
                    timerView.start(timerValue);
                else
                    takePicture2();
            }
        });

        // initBeautyLevels must come first because it binds seekBar and seekBarIcon.
        // loadFilterThumbs returns before loading finishes, and its onFinished applies the first
        // filter.
        initBeautyLevels();
        loadFilterThumbs();
    }

    /**
     * Assigned in initBeautyLevels; it switches between the whiten and intensity icons depending
     * on what the shared seek bar edits.
     */
    private ImageView seekBarIcon;

    /**
     * Returns width divided by height for the mode; for example, mode 1 gives 3/4 = 0.75. Full
     * screen, and any unknown mode, gives 0.
     */
    private float computeAspectRatio() {
        float ratio = 0;

        if(ratioMode == 0){
            ratio = 0;
        }
        else
        if(ratioMode == 1){
            ratio = (float)3/4;
        }
        else
        if(ratioMode == 2){
            ratio = (float)9/16;
        }
        else
        if(ratioMode == 3){
            ratio = (float)1/1;
        }

        return ratio;
    }

    /**
     * Uses the same mode mapping as computeAspectRatio; an unknown mode yields an empty label.
     */
    private String buildRatioLabel() {
        String text = "";

        if(ratioMode == 0){
            text += "Full";
        }
        else
        if(ratioMode == 1){
            text += "3:4";
        }
        else
        if(ratioMode == 2){
            text += "9:16";
        }
        else
        if(ratioMode == 3){
            text += "1:1";
        }

        return text;
    }

    /**
     * The file name is fixed at the moment of the press, for example YFCam_ followed by twelve
     * date-time digits and .jpg. Only the third callback, which receives the JPEG bytes, does any
     * work; the shutter and raw callbacks are empty.
     */
    public void takePicture2() {
        try{
            // The literal '.jpg' is quoted so the formatter copies it unchanged.
            final String fileName = "YFCam_" + new SimpleDateFormat("yyMMddHHmmss'.jpg'").format(new Date());

            cameraHelper.getCamera().takePicture(new ShutterCallback() {
                @Override
                public void onShutter() {
                }
            }, new PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                }
            }, new PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    saveImage(fileName, data, camera);
                }
            });
        }
        catch(Exception e) { AppUtil.handleException(e); }
    }

    /**
     * The layout takes its ratio from the camera helper, not from ratioMode, so the preview frame
     * matches what the helper actually chose.
     */
    public void updateAspectRatio(){
        try{
            // aspect layout enclose the preview view
            aspectLayout.setAspectRatio(cameraHelper.getAspectRatio());
        }
        catch(Exception e) { AppUtil.handleException(e, instance); }
    }

    /**
     * Runs on the worker thread started by saveImage. The JPEG is decoded, rotated and mirrored
     * into a BitmapComposer sized for the rotated image, filtered with a fresh chain from
     * createFilter, rendered and saved. Returns false if any step throws.
     */
    public boolean processAndSave(final String fileName, byte[] data, Camera camera) {
        try{
            Bitmap rawBmp;
            if(AppMain.highResLevel == 1)
                rawBmp = BitmapHelper.decodeBitmapFromData(data, 0, 0);
            else
                rawBmp = BitmapHelper.decodeBitmapFromData(data, 1200, 1600);

            int rotation = cameraHelper.getRotation();
            boolean isMirrored = cameraHelper.isFrontCamera();

            int bmpW, bmpH;
            // A quarter turn swaps the dimensions; for example, a 1600x1200 decode with rotation
            // 90 gives a 1200x1600 composer.
            if(Math.abs(rotation) == 90 || Math.abs(rotation) == 270){
                // new size is height * width
                bmpW = rawBmp.getHeight();
                bmpH = rawBmp.getWidth();
            }
            else{
                bmpW = rawBmp.getWidth();
                bmpH = rawBmp.getHeight();
            }

            // create compositor object with processed size
            filters.BitmapComposer bmpCompositer = new filters.BitmapComposer();
            bmpCompositer.init(bmpW, bmpH);
            // The mirror flag comes from isFrontCamera. rawBmp is recycled right after this call,
            // so nothing later may touch it.
            bmpCompositer.setBitmap(rawBmp, rotation, isMirrored, false);

            // release memory
            rawBmp.recycle();

            // The chain is built from the current fields; it is separate from the instance the
            // preview renderer holds, and it also replaces makeupFilter and filterLookup.
            filters.ImageFilter filter = createFilter();

            if(filter != null){
                // A FilterGroup is prepared before the composer uses it; a single filter is passed
                // as is.
                if(filter instanceof filters.FilterGroup){
                    ((filters.FilterGroup)filter).prepare();
                }
                bmpCompositer.setFilter(filter);
            }

            bmpCompositer.render();

            // The result is taken before release(), saved at quality 100 and then recycled.
            Bitmap newBmp = bmpCompositer.getBitmap();

            bmpCompositer.release();

            MediaHelper.saveImageGallery(newBmp, fileName, 100);
            newBmp.recycle();

            return true;
        }
        catch(Exception e) { AppUtil.handleException(e, instance); return false; }
    }

    /**
     * Shows the settings dialog at the top right, offset 5dp from the right and 50dp from the top;
     * a tap outside dismisses it.
     */
    public void showSettingsDialog() {
        Dialog dialog = new Dialog(this, app.res.extra.StyleIds.popup_dialog);
        dialog.setContentView(LayoutIds.dialog_camera_settings);

        dialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams mParams = dialog.getWindow().getAttributes();
        mParams.gravity = Gravity.TOP|Gravity.RIGHT;
        mParams.x = AppUtil.dp2Px(5);
        mParams.y = AppUtil.dp2Px(50);
        dialog.show();
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try{
            // volume keys act as shutter
            int action = event.getAction();
            int keyCode = event.getKeyCode();
            // Both volume keys act as a shutter on key down. Returning true on key up as well
            // consumes the whole press, so the volume does not change and onKeyDown never sees
            // these keys.
            if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (action == KeyEvent.ACTION_DOWN){
                    takePicture2();
                }
                return true;
            }
       
            if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (action == KeyEvent.ACTION_DOWN){
                    takePicture2();
                }
                return true;
            }
        }
        catch(Exception e) { AppUtil.handleException(e, instance); }
        
        return super.dispatchKeyEvent(event);
    }

    /**
     * setContentView must come before any findViewById, and instance must be set before anything
     * uses it as a Context. The settings are read before initViews, which restores the UI from
     * them; on a first run, these defaults give level 2, whitening 10, no filter, no timer and
     * 3:4.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.beauty_camera);

        instance = this;

        try{
            beautyLevel = PrefSave.getInt("Camera_Beauty_Level", 2);
            filterIndex = PrefSave.getInt("Camera_Beauty_Filter", 0);
            whitenValue = PrefSave.getInt("Camera_Whiten_Value", 10);
            timerValue = PrefSave.getInt("Camera_Timer_Value", 0);
            ratioMode = PrefSave.getInt("Camera_Image_Ratio", 1);

            renderer = new CameraRenderer();
            renderer.setFrameListener(new CameraRenderer.FrameListener(){
                @Override
                public void onSizeChanged(int width, int height) {}
                @Override
                public void onFrameRendered(int width, int height, int rotation) {}
                @Override
                public void onPreviewFrame(byte[] pixels, Camera camera) {
                    camera.getParameters().getPreviewSize();
                    cameraHelper.getRotation();
                }
            });

            // The helper gets the renderer here; the camera itself is opened only in onResume.
            cameraHelper = new Camera1Helper(instance, renderer);
            
            previewView = new GLSurfaceView(this);
            // Requests an OpenGL ES 2 context with 8-bit RGBA, a 16-bit depth buffer and no
            // stencil buffer. Continuous mode redraws every frame without needing requestRender.
            previewView.setEGLContextClientVersion(2);
            previewView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            previewView.getHolder().setFormat(PixelFormat.RGBA_8888);
            previewView.setRenderer(renderer);
            previewView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            previewView.requestRender();
            // Gives the preview the same hold-to-compare gesture as the original button.
            previewView.setOnTouchListener(new OnTouchListener() {
                 public boolean onTouch(View v, MotionEvent event) {
                     switch (event.getAction()) {
                         case MotionEvent.ACTION_DOWN:
                             infoText.setText("Original");
                             AnimLib.fadeOut(infoText, 1000);
                             renderer.showOriginal(true);
                             break;
                         case MotionEvent.ACTION_UP:
                         case MotionEvent.ACTION_CANCEL:
                             renderer.showOriginal(false);
                             break;
                         default:
                             break;
                     }
                     return true;
                 }
             });

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // aspect layout enclose the preview view
            container = (ViewGroup) findViewById(ViewIds.preview_container);
            aspectLayout = (AspectLayout) findViewById(ViewIds.aspect_layout);
            // The preview fills aspectLayout, and updateAspectRatio sets that layout's ratio.
            aspectLayout.addView(previewView, layoutParams);
        }
        catch(Exception e) { AppUtil.handleException(e); }

        // Called outside the try block, so the views are wired even if the camera setup above
        // threw.
        initViews();

        AdsMgr.onAdsCreate(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera is released in onPause too, so releaseCamera can be called twice in a row on
        // exit.
        renderer.release();
        cameraHelper.releaseCamera();
    }

    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {     
        // Back closes one open panel per press, checking filter, then settings, then beauty; only
        // when none is open does it close the camera screen.
        if(keyCode == KeyEvent.KEYCODE_BACK) 
        {
            if(filterPanel.getVisibility() == View.VISIBLE){
                filterPanel.setVisibility(View.GONE);
                filterButton.setBackgroundResource(DrawableIds.bg_button_normal);
                seekBarPanel.setVisibility(View.GONE);
            }
            else if(settingsPanel.getVisibility() == View.VISIBLE){
                settingsPanel.setVisibility(View.GONE);
                settingsButton.setBackgroundResource(DrawableIds.bg_button_normal);
            }
            else if(beautyPanel.getVisibility() == View.VISIBLE){
                beautyPanel.setVisibility(View.GONE);
                beautyButton.setBackgroundResource(DrawableIds.bg_button_normal);
                seekBarPanel.setVisibility(View.GONE);
            }
            else closeCamera();
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        // The camera is released whenever the activity leaves the foreground and reopened in
        // onResume.
        cameraHelper.releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is reopened with the current ratio mode, and the layout then follows the
        // ratio the helper reports.
        cameraHelper.openCamera(computeAspectRatio());
        updateAspectRatio();

        AdsMgr.onAdsResume(this, null, null);
    }

    /**
     * Only the end of the countdown matters here; onTick ignores the remaining seconds.
     */
    private final TimerView.TimerListener timerListener = new TimerView.TimerListener(){
        @Override
        public void onTick(int seconds){
        }

        @Override
        public void onTimerFinished(){
            takePicture2();
        }
    };

    /**
     * Picks one of four chains from beautyLevel and filterIndex. For example, level 2 with filter
     * 3 gives a FilterGroup of BeautyFilter(2) with the whitening applied, followed by the lookup
     * "bfilter_sweet/<name 3>.png" at 0.5. Level 0 with filter 0 gives a plain ImageFilter. If any
     * step throws, the method returns null.
     */
    private filters.ImageFilter createFilter(){
        try{
            if(beautyLevel > 0 && filterIndex > 0){
                filters.FilterGroup filterGroup = new filters.FilterGroup();

                makeupFilter = new filters.BeautyFilter(beautyLevel);
                makeupFilter.setWhiten(whitenValue);
                filterGroup.addFilter(makeupFilter);

                // The image path comes from the file name kept by loadFilterThumbs, so filterIndex
                // must be within filterNames.
                String path = String.format("%s/%s.png", "bfilter_sweet", filterNames.get(filterIndex));
                float intensity = (float)filterIntensity / 100;
                filterLookup = (filters.LookupFilter)TexelHelper.getLookupFilter(path, intensity);
                filterGroup.addFilter(filterLookup);

                return filterGroup;
            }
            else if(beautyLevel > 0){
                makeupFilter = new filters.BeautyFilter(beautyLevel);
                makeupFilter.setWhiten(whitenValue);
                return makeupFilter;
            }
            else if(filterIndex > 0){
                String path = String.format("%s/%s.png", "bfilter_sweet", filterNames.get(filterIndex));
                float intensity = (float)filterIntensity / 100;
                filterLookup = (filters.LookupFilter)TexelHelper.getLookupFilter(path, intensity);
                return filterLookup;
            }
            else{
                return new filters.ImageFilter();
            }
        }
        catch(Exception e) { AppUtil.handleException(e, instance); }
        
        return null;
    }
    
    /**
     * When createFilter returns null, the renderer keeps its previous filter. The beauty and
     * filter button icons are refreshed from the fields either way.
     */
    private void applyFilters(){
        try{
            filters.ImageFilter filter = createFilter();
            if(filter != null)
                renderer.setFilter(filter);

            if(beautyLevel>0)
                beautyButton.setImageResource(DrawableIds.ic_beauty_on);
            else
                beautyButton.setImageResource(DrawableIds.ic_beauty_off);

            if(filterIndex>0)
                filterButton.setImageResource(DrawableIds.ic_filter_on);
            else
                filterButton.setImageResource(DrawableIds.ic_filter_off);
        }
        catch(Exception e) { AppUtil.handleException(e, instance); }
    }
}
