package filters;

/**
 * Stand-in for the GPU image filters: the whitening filter only keeps its alpha; it renders as the identity.
 */
public class WhitenFilter extends ImageFilter {
    private float alpha;

    public WhitenFilter(float alpha) {
        this.alpha = alpha;
    }
}
