/*
 * Holds one reassignable integer, progress1, read through the class statically.
 */
package app.res.sync;

public abstract class ProgressIds
{
    public static int progress1 = 2131296845;
}
