/*
 * Holds three reassignable toolbar integers, toolbar1 to toolbar3, read statically.
 */
package app.res.search;

public abstract class ToolbarIds
{
    public static int toolbar1 = 2131296458;
    public static int toolbar2 = 2131296604;
    public static int toolbar3 = 2131296846;
}
