/*
 * Exposes dimension resource ids as mutable static ints, three as literal numbers and three read
 * from the generated R.dimen class.
 */
package com.prinotra.android.YouFace;

public abstract class DimenResIds {
    public static int dimenOne = 2131165285;
    public static int dimenTwo = 2131165286;
    public static int dimenThree = 2131165296;
    public static int filterTextSize = R.dimen.filterTextSize;
    public static int item_margin = R.dimen.item_margin;
    public static int item_padding = R.dimen.item_padding;
}
