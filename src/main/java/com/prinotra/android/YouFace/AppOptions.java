/*
 * Settings screen with two check boxes whose state is loaded from PrefSave when it opens and
 * written back as soon as the user toggles one; the back control just finishes the activity.
 */
package com.prinotra.android.YouFace;

import android.os.Bundle;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.PrefSave;

/**
 * Options: HD photos and the quick decorations of the camera, kept in PrefSave.
 */

public class AppOptions extends AppCompatActivity
{
    // ------------------------------------------------- //
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.appOptions);
        try {
            findViewById(ViewIds.optionsBack).setOnClickListener(view -> finish());

            // Same default as AppMain.initApp: HD unless the CPU is weak.
            CheckBox chkHighRes = findViewById(ViewIds.optionHighRes);
            // The stored preference is an int flag, 1 meaning on.
            chkHighRes.setChecked(PrefSave.getInt("BeautyImage_HighRes", (!AppMain.weakCpu) ? 1 : 0) == 1);
            chkHighRes.setOnCheckedChangeListener((view, checked) -> {
                // Also sets AppMain.highResLevel in memory so the running app uses the new choice
                // without rereading the preference.
                AppMain.highResLevel = checked ? 1 : 0;
                PrefSave.setInt("BeautyImage_HighRes", AppMain.highResLevel);
            });

            CheckBox chkQuickDeco = findViewById(ViewIds.optionQuickDeco);
            // Defaults to shown (1) when never saved; toggling writes only the preference, nothing
            // in memory.
            chkQuickDeco.setChecked(PrefSave.getInt("Camera_QuickDeco_Show", 1) == 1);
            chkQuickDeco.setOnCheckedChangeListener((view, checked) -> {
                PrefSave.setInt("Camera_QuickDeco_Show", checked ? 1 : 0);
            });
        }
        catch (Exception e) {
            // Any failure while wiring the views goes to AppUtil.handleException and the screen
            // stays open.
            AppUtil.handleException(e);
        }
    }
}
