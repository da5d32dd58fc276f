package app.res.extra;

/**
 * drawable1 sits 94 below drawable2; only drawable2 to drawable4 step by one.
 */
public abstract class DrawableIds
{
    public static int drawable1 = 2131689585;
    public static int drawable2 = 2131689679;
    public static int drawable3 = 2131689680;
    public static int drawable4 = 2131689681;
}
