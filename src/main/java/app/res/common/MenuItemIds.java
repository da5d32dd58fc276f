/*
 * Holds two reassignable static integers, menuItem1 and menuItem2, for other code to read.
 */
package app.res.common;

public abstract class MenuItemIds
{
    public static int menuItem1 = 2131296545;
    public static int menuItem2 = 2131296546;
}
