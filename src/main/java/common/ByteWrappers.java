package common;

/**
 * The two wrappers WrapperConstants lists. No caller reads their bytes, so they hold none.
 */
final class ByteWrappers {
    /**
     * Each wrapper gets its own empty array, so the two are distinct objects.
     */
    static final ByteArrayWrapper first = new ByteArrayWrapper(new byte[0]);
    static final ByteArrayWrapper second = new ByteArrayWrapper(new byte[0]);

    private ByteWrappers() {
    }
}
