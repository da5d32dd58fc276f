package filters;

import android.graphics.Bitmap;

/**
 * Stand-in for the GPU image filters: the colour lookup-table filter only keeps its table, alpha and
 * intensity; it renders as the identity.
 */
public class LookupFilter extends ImageFilter {
    private Bitmap lookup;
    private float alpha;
    private int intensity;

    public LookupFilter(Bitmap lookup, float alpha) {
        this.lookup = lookup;
        this.alpha = alpha;
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }
}
