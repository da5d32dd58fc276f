/*
 * Holds one reassignable static integer, badge1, read without creating an instance.
 */
package app.res.badge;

public abstract class BadgeIds
{
    public static int badge1 = 2131296524;
}
