/*
 * Exposes two layout ids as literal numbers and two string-array ids from R.array.
 */
package com.prinotra.android.YouFace;

public abstract class LayoutResIds {
    public static int layoutOne = 2130903042;
    public static int layoutTwo = 2130903043;
    public static int notifyTexts = R.array.notifyTexts;
    public static int notifyTitles = R.array.notifyTitles;
}
