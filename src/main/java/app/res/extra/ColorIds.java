/*
 * Holds five consecutive reassignable integers, color1 to color5, running from 2131296339 to
 * 2131296343.
 */
package app.res.extra;

public abstract class ColorIds
{
    public static int color1 = 2131296339;
    public static int color2 = 2131296340;
    public static int color3 = 2131296341;
    public static int color4 = 2131296342;
    public static int color5 = 2131296343;
}
