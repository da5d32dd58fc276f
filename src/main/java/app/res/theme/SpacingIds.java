/*
 * Holds ten reassignable spacing integers in rising order. spacing1 and spacing2 are adjacent at
 * 2131165275 and 2131165276, and then the values jump to 2131165311.
 */
package app.res.theme;

public abstract class SpacingIds
{
    public static int spacing1 = 2131165275;
    public static int spacing2 = 2131165276;
    public static int spacing3 = 2131165311;
    public static int spacing4 = 2131165314;
    public static int spacing5 = 2131165317;
    public static int spacing6 = 2131165319;
    public static int spacing7 = 2131165320;
    public static int spacing8 = 2131165321;
    public static int spacing9 = 2131165322;
    public static int spacing10 = 2131165323;
}
