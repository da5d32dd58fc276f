package filters;

/**
 * Stand-in for the GPU image filters: the sharpen filter only keeps its alpha; it renders as the identity.
 */
public class SharpenFilter extends ImageFilter {
    private float alpha;

    public SharpenFilter(float alpha) {
        this.alpha = alpha;
    }
}
