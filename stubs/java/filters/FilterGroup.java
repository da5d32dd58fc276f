package filters;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the GPU image filters: a chain of filters applied in order. prepare() builds the GPU
 * programs in the real one; there is nothing to build on the host.
 */
public class FilterGroup extends ImageFilter {
    private final List<ImageFilter> filters = new ArrayList<ImageFilter>();

    public void addFilter(ImageFilter filter) {
        filters.add(filter);
    }

    public void prepare() {
    }
}
