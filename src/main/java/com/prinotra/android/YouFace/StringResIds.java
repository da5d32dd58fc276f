package com.prinotra.android.YouFace;

/**
 * Non-final static ints, so readers always see the current assigned value.
 */
public abstract class StringResIds {
    public static int stringOne = 2131099698;
    public static int stringTwo = 2131099706;


}
