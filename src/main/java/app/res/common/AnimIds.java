/*
 * Groups four animation integers: three fixed literals, and one copied from R.anim when the class
 * is first initialized.
 */
package app.res.common;

import com.prinotra.android.YouFace.R;

public abstract class AnimIds
{
    public static int anim1 = 2131230799;
    public static int anim2 = 2131230800;
    public static int anim3 = 2131230801;
    public static int tipBlink = R.anim.tip_blink;
}
