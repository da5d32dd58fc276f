/*
 * Holds three consecutive reassignable integers, padding1 to padding3, starting at 2131165282.
 */
package app.res.settings;

public abstract class PaddingIds
{
    public static int padding1 = 2131165282;
    public static int padding2 = 2131165283;
    public static int padding3 = 2131165284;
}
