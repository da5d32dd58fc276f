/*
 * Holds thirty-three reassignable view integers, view1 to view33, listed in rising order of value.
 * The abstract class exists only to hold them.
 */
package app.res.main;

public abstract class ViewIds
{
    /**
     * view1 to view3 run consecutively from 2131296296, and then view4 skips to 2131296301.
     */
    public static int view1 = 2131296296;
    public static int view2 = 2131296297;
    public static int view3 = 2131296298;
    public static int view4 = 2131296301;
    public static int view5 = 2131296302;
    public static int view6 = 2131296304;
    public static int view7 = 2131296308;
    public static int view8 = 2131296310;
    public static int view9 = 2131296311;
    public static int view10 = 2131296329;
    public static int view11 = 2131296430;
    public static int view12 = 2131296437;
    public static int view13 = 2131296439;
    public static int view14 = 2131296440;
    public static int view15 = 2131296441;
    public static int view16 = 2131296444;
    public static int view17 = 2131296448;
    public static int view18 = 2131296463;
    public static int view19 = 2131296532;
    public static int view20 = 2131296550;
    public static int view21 = 2131296583;
    public static int view22 = 2131296584;
    public static int view23 = 2131296585;
    public static int view24 = 2131296599;
    public static int view25 = 2131296603;
    public static int view26 = 2131296605;
    public static int view27 = 2131296611;
    public static int view28 = 2131296630;
    public static int view29 = 2131296631;
    /**
     * view30 is 2131296635, the same integer as text63 in TextIds. Code that compares on the value
     * alone cannot tell which of the two fields it came from.
     */
    public static int view30 = 2131296635;
    public static int view31 = 2131296636;
    public static int view32 = 2131296637;
    public static int view33 = 2131296641;
}
