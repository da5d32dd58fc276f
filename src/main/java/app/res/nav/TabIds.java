/*
 * Holds two reassignable integers, tab1 and tab2, whose values are not adjacent.
 */
package app.res.nav;

public abstract class TabIds
{
    public static int tab1 = 2131296474;
    public static int tab2 = 2131296552;
}
