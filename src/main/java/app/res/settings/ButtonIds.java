/*
 * Holds one reassignable integer, button1, read through the class statically.
 */
package app.res.settings;

public abstract class ButtonIds
{
    public static int button1 = 2131296476;
}
