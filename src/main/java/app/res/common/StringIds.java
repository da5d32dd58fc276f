/*
 * Collects integer ids for strings in one place. string1 to string21 are fixed literals, and every
 * other field copies its value from R.string when the class is first initialized. Every field is
 * public, static and not final, so any code can overwrite one, and later readers then get the new
 * value rather than the R.string source. The class is abstract, so callers use only its static
 * fields and never create an instance.
 */
package app.res.common;

import com.prinotra.android.YouFace.R;

/**
 * Has no instance members, so it serves only as a namespace for the static fields below.
 */
public abstract class StringIds
{
    /**
     * The literals mostly step by one, but not always. string6 is 2131689763 and string7 is
     * 2131689765, and string13 at 2131689771 jumps to string14 at 2131689803. No id here can be
     * found from a neighbour by adding a fixed offset.
     */
    public static int string1 = 2131689758;
    public static int string2 = 2131689759;
    public static int string3 = 2131689760;
    public static int string4 = 2131689761;
    public static int string5 = 2131689762;
    public static int string6 = 2131689763;
    public static int string7 = 2131689765;
    public static int string8 = 2131689766;
    public static int string9 = 2131689767;
    public static int string10 = 2131689768;
    public static int string11 = 2131689769;
    public static int string12 = 2131689770;
    public static int string13 = 2131689771;
    public static int string14 = 2131689803;
    public static int string15 = 2131689804;
    public static int string16 = 2131689805;
    public static int string17 = 2131689806;
    public static int string18 = 2131689807;
    public static int string19 = 2131689808;
    public static int string20 = 2131689809;
    public static int string21 = 2131689975;
    /**
     * From here, each field copies the matching R.string int once, when the class is initialized.
     * A later change to that source field would not reach these copies.
     */
    public static int invalid_deco_type = R.string.invalid_deco_type;
    public static int msgDeleteFailed = R.string.msgDeleteFailed;
    public static int no_decos = R.string.no_decos;
    public static int noticeDesc = R.string.noticeDesc;
    public static int noticeTitle = R.string.noticeTitle;
    public static int select_item = R.string.select_item;
    public static int tab_acce = R.string.tab_acce;
    public static int tab_basic = R.string.tab_basic;
    public static int tab_beauty = R.string.tab_beauty;
    public static int tab_caty = R.string.tab_caty;
    public static int tab_cine = R.string.tab_cine;
    public static int tab_comm = R.string.tab_comm;
    public static int tab_crys = R.string.tab_crys;
    public static int tab_cute = R.string.tab_cute;
    public static int tab_days = R.string.tab_days;
    public static int tab_delic = R.string.tab_delic;
    public static int tab_dress = R.string.tab_dress;
    public static int tab_facy = R.string.tab_facy;
    public static int tab_family = R.string.tab_family;
    public static int tab_flower = R.string.tab_flower;
    public static int tab_fun = R.string.tab_fun;
    public static int tab_garden = R.string.tab_garden;
    public static int tab_glass = R.string.tab_glass;
    public static int tab_glit = R.string.tab_glit;
    public static int tab_halo = R.string.tab_halo;
    public static int tab_love = R.string.tab_love;
    public static int tab_magz = R.string.tab_magz;
    public static int tab_natu = R.string.tab_natu;
    public static int tab_note = R.string.tab_note;
    public static int tab_novel = R.string.tab_novel;
    public static int tab_popu = R.string.tab_popu;
    public static int tab_pretty = R.string.tab_pretty;
    public static int tab_prom = R.string.tab_prom;
    public static int tab_roma = R.string.tab_roma;
    public static int tab_sketch = R.string.tab_sketch;
    public static int tab_spec = R.string.tab_spec;
    public static int tab_style = R.string.tab_style;
    public static int tab_tato = R.string.tab_tato;
    public static int tab_vinta = R.string.tab_vinta;
    public static int tab_wder = R.string.tab_wder;
    public static int tab_xmas = R.string.tab_xmas;
}
