package common;

/**
 * Exposes the two ByteWrappers instances as one shared static array.
 */
abstract class WrapperConstants {
    static final ByteArrayWrapper[] values = new ByteArrayWrapper[]{ByteWrappers.first, ByteWrappers.second};
}
