/*
 * Keeps the raw resource id of the header in one static int.
 */
package com.prinotra.android.YouFace;

public abstract class HeaderRes {
    public static int header = R.raw.res_header;
}
