/*
 * Holds two style literals and two values copied from R.style at class initialization, all of them
 * reassignable.
 */
package app.res.extra;

import com.prinotra.android.YouFace.R;

public abstract class StyleIds
{
    public static int style1 = 2131492901;
    public static int style2 = 2131492902;
    public static int dialogTheme = R.style.dialogTheme;
    public static int popup_dialog = R.style.popup_dialog;
}
