package app.res.common;

/**
 * Values step by one but break three times: string6 to string7 skips 2131689764, string13 to
 * string14 jumps 32, and string20 to string21 jumps 166.
 */
public abstract class StringIds
{
    public static int string1 = 2131689758;
    public static int string2 = 2131689759;
    public static int string3 = 2131689760;
    public static int string4 = 2131689761;
    public static int string5 = 2131689762;
    public static int string6 = 2131689763;
    public static int string7 = 2131689765;
    public static int string8 = 2131689766;
    public static int string9 = 2131689767;
    public static int string10 = 2131689768;
    public static int string11 = 2131689769;
    public static int string12 = 2131689770;
    public static int string13 = 2131689771;
    public static int string14 = 2131689803;
    public static int string15 = 2131689804;
    public static int string16 = 2131689805;
    public static int string17 = 2131689806;
    public static int string18 = 2131689807;
    public static int string19 = 2131689808;
    public static int string20 = 2131689809;
    public static int string21 = 2131689975;
}
