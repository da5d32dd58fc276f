/*
 * Holds eighteen reassignable layout integers, layout1 to layout18, which other code reads
 * statically.
 */
package app.res.main;

public abstract class LayoutIds
{
    public static int layout1 = 2131492864;
    public static int layout2 = 2131492866;
    public static int layout3 = 2131492867;
    public static int layout4 = 2131492869;
    public static int layout5 = 2131492875;
    public static int layout6 = 2131492876;
    public static int layout7 = 2131492877;
    public static int layout8 = 2131492878;
    public static int layout9 = 2131492879;
    public static int layout10 = 2131492880;
    public static int layout11 = 2131492881;
    public static int layout12 = 2131492882;
    public static int layout13 = 2131492883;
    public static int layout14 = 2131492885;
    public static int layout15 = 2131492886;
    public static int layout16 = 2131492887;
    /**
     * layout17 is 2131492891 and layout18 is 2131492943, a gap of 52. Field order follows value
     * order, but the values do not rise by a fixed step.
     */
    public static int layout17 = 2131492891;
    public static int layout18 = 2131492943;
}
