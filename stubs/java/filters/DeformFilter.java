package filters;

/**
 * Stand-in for the GPU image filters: the face deform filter; it renders as the identity.
 */
public class DeformFilter extends ImageFilter {
}
