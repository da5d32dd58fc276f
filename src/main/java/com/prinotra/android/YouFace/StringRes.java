/*
 * Holds resource ids that other code reads by field name. Two ids are literal numbers and the rest
 * come from the generated R class, mostly strings plus one color.
 */
package com.prinotra.android.YouFace;

/**
 * Non-final static ints, so readers always see the current assigned value.
 */
public abstract class StringRes {
    /**
     * Written as literal numbers, unlike the R references below; callers get the number exactly as
     * written.
     */
    public static int stringOne = 2131099698;
    public static int stringTwo = 2131099706;
    /**
     * beautyLevel0 through beautyLevel4 form a run of five ids.
     */
    public static int beautyLevel0 = R.string.beautyLevel0;
    public static int beautyLevel1 = R.string.beautyLevel1;
    public static int beautyLevel2 = R.string.beautyLevel2;
    public static int beautyLevel3 = R.string.beautyLevel3;
    public static int beautyLevel4 = R.string.beautyLevel4;
    /**
     * Each tool group has a title and description id; blemish, heal and slim also carry a help
     * title and help message, while reshape, retouch and skin tone do not.
     */
    public static int blemish_desc = R.string.blemish_desc;
    public static int blemish_help_msg = R.string.blemish_help_msg;
    public static int blemish_help_title = R.string.blemish_help_title;
    public static int blemish_title = R.string.blemish_title;
    public static int compareHint = R.string.compareHint;
    public static int deformName1 = R.string.deformName1;
    public static int deformName2 = R.string.deformName2;
    public static int deformName3 = R.string.deformName3;
    public static int deformName4 = R.string.deformName4;
    public static int deformName5 = R.string.deformName5;
    public static int dialogOk = R.string.dialogOk;
    public static int editPhoto = R.string.editPhoto;
    public static int filterNone = R.string.filterNone;
    /**
     * A color id from R.color, not a string, although it sits among strings; pass it to color
     * lookups rather than getString.
     */
    public static int filterTextColor = R.color.filterTextColor;
    public static int heal_desc = R.string.heal_desc;
    public static int heal_help_msg = R.string.heal_help_msg;
    public static int heal_help_title = R.string.heal_help_title;
    public static int heal_title = R.string.heal_title;
    public static int idolFailed = R.string.idolFailed;
    public static int idolHint = R.string.idolHint;
    public static int idolTitle = R.string.idolTitle;
    /**
     * The lip, teeth, sound, tip and hint entries come in on and off pairs.
     */
    public static int lipTuneOff = R.string.lipTuneOff;
    public static int lipTuneOn = R.string.lipTuneOn;
    public static int msgNoStyle = R.string.msgNoStyle;
    public static int noItemSelected = R.string.noItemSelected;
    public static int reshape_desc = R.string.reshape_desc;
    public static int reshape_title = R.string.reshape_title;
    public static int retouch_desc = R.string.retouch_desc;
    public static int retouch_title = R.string.retouch_title;
    public static int savedMessage = R.string.savedMessage;
    public static int showOriginal = R.string.showOriginal;
    public static int skin_tone_desc = R.string.skin_tone_desc;
    public static int skin_tone_title = R.string.skin_tone_title;
    public static int slim_desc = R.string.slim_desc;
    public static int slim_help_msg = R.string.slim_help_msg;
    public static int slim_help_title = R.string.slim_help_title;
    public static int slim_title = R.string.slim_title;
    public static int soundOff = R.string.soundOff;
    public static int soundOn = R.string.soundOn;
    public static int styleLabel = R.string.styleLabel;
    public static int teethTuneOff = R.string.teethTuneOff;
    public static int teethTuneOn = R.string.teethTuneOn;
    /**
     * Timer labels for 3, 6 and 9 seconds, with timerOff following them.
     */
    public static int timer3s = R.string.timer3s;
    public static int timer6s = R.string.timer6s;
    public static int timer9s = R.string.timer9s;
    public static int timerOff = R.string.timerOff;
    public static int tipBeauty = R.string.tipBeauty;
    public static int tipFilters = R.string.tipFilters;
    public static int tipTuneOff = R.string.tipTuneOff;
    public static int tipTuneOn = R.string.tipTuneOn;
    /**
     * The upper-case names match the names in R as they stand.
     */
    public static int HINT_OFF = R.string.HINT_OFF;
    public static int HINT_ON = R.string.HINT_ON;
}
