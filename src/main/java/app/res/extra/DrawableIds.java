/*
 * Gathers drawable-related integer ids. drawable1 to drawable4 are literals, and every other field
 * copies an R.drawable value when the class is first initialized. The fields are public, static
 * and not final, so a write from anywhere replaces the value that every later reader gets. The
 * abstract class carries no instance state and only holds these values.
 */
package app.res.extra;

import com.prinotra.android.YouFace.R;

public abstract class DrawableIds
{
    /**
     * drawable1 at 2131689585 is 94 below drawable2 at 2131689679, while drawable2 to drawable4
     * run consecutively. These ids therefore do not form one contiguous range.
     */
    public static int drawable1 = 2131689585;
    public static int drawable2 = 2131689679;
    public static int drawable3 = 2131689680;
    public static int drawable4 = 2131689681;
    public static int bg_button_normal = R.drawable.bg_button_normal;
    public static int bg_item_selected = R.drawable.bg_item_selected;
    public static int bg_level_selected = R.drawable.bg_level_selected;
    /**
     * cropCenter and cropCorner use names that differ from their sources, crop_center and
     * crop_corner, so a search by one spelling misses the other.
     */
    public static int cropCenter = R.drawable.crop_center;
    public static int cropCorner = R.drawable.crop_corner;
    public static int demo_classic = R.drawable.demo_classic;
    public static int hilight_01 = R.drawable.hilight_01;
    public static int ic_beauty_level_0 = R.drawable.ic_beauty_level_0;
    public static int ic_beauty_level_1 = R.drawable.ic_beauty_level_1;
    public static int ic_beauty_level_2 = R.drawable.ic_beauty_level_2;
    public static int ic_beauty_level_3 = R.drawable.ic_beauty_level_3;
    public static int ic_beauty_level_4 = R.drawable.ic_beauty_level_4;
    public static int ic_beauty_off = R.drawable.ic_beauty_off;
    public static int ic_beauty_on = R.drawable.ic_beauty_on;
    public static int ic_blur = R.drawable.ic_blur;
    public static int ic_filter_off = R.drawable.ic_filter_off;
    public static int ic_filter_on = R.drawable.ic_filter_on;
    public static int ic_intensity = R.drawable.ic_intensity;
    public static int ic_none = R.drawable.ic_none;
    public static int ic_pixelate = R.drawable.ic_pixelate;
    public static int ic_ratio_1_1 = R.drawable.ic_ratio_1_1;
    public static int ic_ratio_3_4 = R.drawable.ic_ratio_3_4;
    public static int ic_ratio_9_16 = R.drawable.ic_ratio_9_16;
    public static int ic_ratio_full = R.drawable.ic_ratio_full;
    public static int ic_timer_3s = R.drawable.ic_timer_3s;
    public static int ic_timer_6s = R.drawable.ic_timer_6s;
    public static int ic_timer_off = R.drawable.ic_timer_off;
    public static int ic_whiten = R.drawable.ic_whiten;
    public static int tab_normal = R.drawable.tab_normal;
    public static int tab_selected = R.drawable.tab_selected;
    public static int thumb_bg = R.drawable.thumb_bg;
    public static int thumb_bg_full = R.drawable.thumb_bg_full;
    public static int ic_gallery = R.drawable.ic_gallery;
}
