package app.res.extra;

/**
 * Only two ids, and their values differ by one, but nothing here makes that a rule.
 */
public abstract class StyleIds
{
    public static int style1 = 2131492901;
    public static int style2 = 2131492902;
}
