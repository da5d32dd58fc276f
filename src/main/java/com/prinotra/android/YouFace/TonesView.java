/*
 * An image view that tints its drawable through a color matrix built from contrast, brightness,
 * saturation and hue. Each setter clamps its value, stores it in the public field and rebuilds the
 * whole filter through applyColorFilter. Writing a field directly therefore has no visible effect
 * until the next setter call. The getSeek methods map each value onto 0-100 for a slider, with
 * each neutral value landing at 50.
 */
package com.prinotra.android.YouFace;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import com.prinotra.android.libapi.MathUtil;

public class TonesView extends androidx.appcompat.widget.AppCompatImageView {

    /**
     * Limits used by setBrightness and setContrast, which clamp to plus or minus these values.
     */
    protected float maxContrast = 128;
    protected float maxBrightness = 128;

    public float contrast = 0;
    public float brightness = 0;
    public float saturation = 1;
    public float hue = 0;

    public TonesView(Context context) {
        super(context);
    }

    // Rotates the hue around the luminance axis
    public static ColorMatrix adjustHueColor(float hue) {
        ColorMatrix m = new ColorMatrix();
        try {
            // Clamps to plus or minus 180 degrees and converts to radians, so 90 becomes pi/2.
            // Zero leaves the identity matrix, as does an exception.
            hue = Math.max(-180, Math.min(180, hue));
            float rad = (hue / 180) * (float) Math.PI;
            float cosVal = (float) Math.cos(rad);
            float sinVal = (float) Math.sin(rad);
            float lumR = 0.213f;
            float lumG = 0.715f;
            float lumB = 0.072f;

            if (rad != 0) {
                m.postConcat(new ColorMatrix(new float[]{
                        lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                        lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                        lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
                        0, 0, 0, 1, 0,
                        0, 0, 0, 0, 1,
                }));
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        return m;
    }

    /**
     * Chains the stages with postConcat, so contrast applies first, then brightness, saturation
     * and hue. Zero contrast, brightness or hue skips that stage. A negative saturation skips the
     * saturation stage, and a saturation of 1 leaves colors unchanged.
     */
    public static ColorMatrix getAdjustColorMatrix(float contrast, float brightness, float saturation, float hue) {
        ColorMatrix cm = new ColorMatrix();

        try {
            if (contrast != 0) {
                // Treats contrast as a percent scale about mid-grey. For 50, t = 1.5 and the
                // offset is (-0.75+0.5)*255 = -63.75. For -50, t = 0.5 and the offset of 63.75 is
                // positive, so it is halved to 31.875.
                float t = contrast / 100 + 1;
                float translate = (-.5f * t + .5f) * 255f;
                if( translate>0 ) translate /= 2;

                ColorMatrix contrastMatrix = new ColorMatrix();
                contrastMatrix.set(new float[]{
                        t, 0, 0, 0, translate,
                        0, t, 0, 0, translate,
                        0, 0, t, 0, translate,
                        0, 0, 0, 1, 0
                });
                cm.postConcat(contrastMatrix);
            }

            if (brightness != 0) {
                ColorMatrix brightMatrix = new ColorMatrix();

                // Adds the same offset, in 0-255 units, to each color channel and leaves alpha
                // alone.
                brightMatrix.set(new float[]{
                        1, 0, 0, 0, brightness,
                        0, 1, 0, 0, brightness,
                        0, 0, 1, 0, brightness,
                        0, 0, 0, 1, 0
                });

                cm.postConcat(brightMatrix);
            }

            if (saturation >= 0) {
	            ColorMatrix satMatrix = new ColorMatrix();
	            satMatrix.setSaturation(saturation);
	            cm.postConcat(satMatrix);
            }

            if( hue!=0 )
                cm.postConcat(adjustHueColor(hue));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return cm;
    }

    protected void applyColorFilter() {
        try {
            ColorMatrix cm = getAdjustColorMatrix(contrast, brightness, saturation, hue);
            ColorFilter colorFilter = new ColorMatrixColorFilter(cm);

            clearColorFilter();
            setColorFilter(colorFilter);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With the default limit of 128 the range is 256, so -128 maps to 0, 0 to 50 and 128 to 100.
     */
    public int getSeekBrightness() {
        float range = maxBrightness*2;
        return Math.round((brightness+range/2) / range * 100);
    }

    public int getSeekContrast() {
        float range = maxContrast*2;
        return Math.round((contrast+range/2) / range * 100);
    }

    /**
     * For example, a hue of -90 maps to (90/360)*100 = 25.
     */
    public int getSeekHue() {
        float range = 360;
        return Math.round((hue+180)/range*100);
    }

    /**
     * Saturation from 0 to 2 maps to 0 to 100, so the neutral value 1 gives 50.
     */
    public int getSeekSaturate() {
        float range = 2;
        return Math.round(saturation/range*100);
    }

    public void setBrightness(float brightness) {
        this.brightness = MathUtil.clamp(brightness, -maxBrightness, maxBrightness);
        applyColorFilter();
    }

    public void setContrast(float contrast) {
        this.contrast = MathUtil.clamp(contrast, -maxContrast, maxContrast);
        applyColorFilter();
    }

    public void setHueColor(float hue) {
        this.hue = MathUtil.clamp(hue, -180.0F, 180.0F);
        applyColorFilter();
    }

    public void setSaturate(float saturation) {
        this.saturation = MathUtil.clamp(saturation, 0.0F, 2.0F);
        applyColorFilter();
    }
}
