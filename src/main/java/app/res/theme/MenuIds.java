/*
 * Holds three consecutive reassignable integers, menu1 to menu3, running from 2131492927 to
 * 2131492929.
 */
package app.res.theme;

public abstract class MenuIds
{
    public static int menu1 = 2131492927;
    public static int menu2 = 2131492928;
    public static int menu3 = 2131492929;
}
