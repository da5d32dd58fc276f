/*
 * Holds three reassignable integers. bool1 and bool2 are adjacent values, but bool3 is not.
 */
package app.res.theme;

public abstract class BoolIds
{
    public static int bool1 = 2131099701;
    public static int bool2 = 2131099702;
    public static int bool3 = 2131099757;
}
