/*
 * Holds sixty-three reassignable integers, text1 to text63, listed in rising order of value. Every
 * field is public, static and not final, so any write changes what each later reader sees. The
 * abstract class has no instance state.
 */
package app.res.theme;

public abstract class TextIds
{
    /**
     * text1 to text33 rise in unbroken steps of one, from 2131296262 to 2131296294. Within this
     * stretch only, text n equals 2131296261 plus n; for example, text33 is 2131296261 plus 33.
     */
    public static int text1 = 2131296262;
    public static int text2 = 2131296263;
    public static int text3 = 2131296264;
    public static int text4 = 2131296265;
    public static int text5 = 2131296266;
    public static int text6 = 2131296267;
    public static int text7 = 2131296268;
    public static int text8 = 2131296269;
    public static int text9 = 2131296270;
    public static int text10 = 2131296271;
    public static int text11 = 2131296272;
    public static int text12 = 2131296273;
    public static int text13 = 2131296274;
    public static int text14 = 2131296275;
    public static int text15 = 2131296276;
    public static int text16 = 2131296277;
    public static int text17 = 2131296278;
    public static int text18 = 2131296279;
    public static int text19 = 2131296280;
    public static int text20 = 2131296281;
    public static int text21 = 2131296282;
    public static int text22 = 2131296283;
    public static int text23 = 2131296284;
    public static int text24 = 2131296285;
    public static int text25 = 2131296286;
    public static int text26 = 2131296287;
    public static int text27 = 2131296288;
    public static int text28 = 2131296289;
    public static int text29 = 2131296290;
    public static int text30 = 2131296291;
    public static int text31 = 2131296292;
    public static int text32 = 2131296293;
    public static int text33 = 2131296294;
    /**
     * After text33 the run breaks: text34 is 2131296303, nine past text33. Later gaps vary, such
     * as the 33 between text39 at 2131296435 and text40 at 2131296468.
     */
    public static int text34 = 2131296303;
    public static int text35 = 2131296305;
    public static int text36 = 2131296306;
    public static int text37 = 2131296312;
    public static int text38 = 2131296313;
    public static int text39 = 2131296435;
    public static int text40 = 2131296468;
    public static int text41 = 2131296473;
    public static int text42 = 2131296526;
    public static int text43 = 2131296527;
    public static int text44 = 2131296542;
    public static int text45 = 2131296543;
    public static int text46 = 2131296565;
    public static int text47 = 2131296566;
    /**
     * text48 to text56 step by one from 2131296615 to 2131296623, and then text57 skips
     * 2131296624.
     */
    public static int text48 = 2131296615;
    public static int text49 = 2131296616;
    public static int text50 = 2131296617;
    public static int text51 = 2131296618;
    public static int text52 = 2131296619;
    public static int text53 = 2131296620;
    public static int text54 = 2131296621;
    public static int text55 = 2131296622;
    public static int text56 = 2131296623;
    public static int text57 = 2131296625;
    public static int text58 = 2131296626;
    public static int text59 = 2131296627;
    public static int text60 = 2131296628;
    public static int text61 = 2131296629;
    public static int text62 = 2131296632;
    /**
     * text63 holds 2131296635, the same integer as view30 in ViewIds, so a lookup by value alone
     * matches either field.
     */
    public static int text63 = 2131296635;
}
