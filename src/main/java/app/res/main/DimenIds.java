/*
 * Holds eleven reassignable dimension integers. The literals come in short runs, such as dimen1
 * and dimen2 at 2131165206 and 2131165207, and then jump.
 */
package app.res.main;

public abstract class DimenIds
{
    public static int dimen1 = 2131165206;
    public static int dimen2 = 2131165207;
    public static int dimen3 = 2131165238;
    public static int dimen4 = 2131165239;
    public static int dimen5 = 2131165243;
    public static int dimen6 = 2131165244;
    public static int dimen7 = 2131165245;
    public static int dimen8 = 2131165329;
    public static int dimen9 = 2131165330;
    public static int dimen10 = 2131165332;
    public static int dimen11 = 2131165333;
}
