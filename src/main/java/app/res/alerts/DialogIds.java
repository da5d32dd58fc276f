/*
 * Holds one reassignable static integer, dialog1, read without creating an instance.
 */
package app.res.alerts;

public abstract class DialogIds
{
    public static int dialog1 = 2131296842;
}
