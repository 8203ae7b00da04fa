package common;

/**
 * Holds a byte array; subclasses may build theirs on demand instead.
 */
class ByteArrayWrapper {
    private final byte[] bytes;

    ByteArrayWrapper(byte[] bytes) {
        this.bytes = bytes;
    }

    byte[] getBytes() {
        // Returns the held array itself, not a copy, so changes to it show through.
        return this.bytes;
    }
}
