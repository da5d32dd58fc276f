/*
 * Holds eight reassignable array integers. array1 to array7 run consecutively from 2131689517,
 * while array8 stands apart at 2131689824.
 */
package app.res.theme;

public abstract class ArrayIds
{
    public static int array1 = 2131689517;
    public static int array2 = 2131689518;
    public static int array3 = 2131689519;
    public static int array4 = 2131689520;
    public static int array5 = 2131689521;
    public static int array6 = 2131689522;
    public static int array7 = 2131689523;
    public static int array8 = 2131689824;
}
