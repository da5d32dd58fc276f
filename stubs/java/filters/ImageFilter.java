package filters;

/**
 * Stand-in for the GPU image filters (shader programs that do not run on the host). The base filter
 * is the identity: it leaves the pixels as they are.
 */
public class ImageFilter {
}
