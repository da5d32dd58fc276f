package filters;

/**
 * Stand-in for the GPU image filters: the crayon filter only keeps its alpha; it renders as the identity.
 */
public class CrayonFilter extends ImageFilter {
    private float alpha;

    public CrayonFilter(float alpha) {
        this.alpha = alpha;
    }
}
