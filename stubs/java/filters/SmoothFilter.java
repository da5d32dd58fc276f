package filters;

/**
 * Stand-in for the GPU image filters: the smoothing filter only keeps its alpha; it renders as the identity.
 */
public class SmoothFilter extends ImageFilter {
    private float alpha;

    public SmoothFilter(float alpha) {
        this.alpha = alpha;
    }
}
