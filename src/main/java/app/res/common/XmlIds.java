/*
 * Holds one reassignable static integer, xml1, read without creating an instance.
 */
package app.res.common;

public abstract class XmlIds
{
    public static int xml1 = 2131492933;
}
