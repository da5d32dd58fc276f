package filters;

/**
 * Stand-in for the GPU image filters: the beauty (smooth + whiten) filter only keeps its level and
 * whitening value; it renders as the identity.
 */
public class BeautyFilter extends ImageFilter {
    private int level;
    private int whiten;

    public BeautyFilter(int level) {
        this.level = level;
    }

    public void setWhiten(int whiten) {
        this.whiten = whiten;
    }
}
