/*
 * Holds four reassignable integers, icon1 to icon4, whose values rise but not evenly.
 */
package app.res.theme;

public abstract class IconIds
{
    public static int icon1 = 2131230955;
    public static int icon2 = 2131230957;
    public static int icon3 = 2131230959;
    public static int icon4 = 2131231174;
}
