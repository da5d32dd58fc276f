package filters;

/**
 * Stand-in for the GPU image filters: the sketch filter only keeps its alpha; it renders as the identity.
 */
public class SketchFilter extends ImageFilter {
    private float alpha;

    public SketchFilter(float alpha) {
        this.alpha = alpha;
    }
}
