/*
 * Produces a byte array on demand through the subclass's createBytes and holds it only through a
 * weak reference. The garbage collector may reclaim the array, and a later getBytes call then
 * builds it again.
 */
package common;

import java.lang.ref.WeakReference;

abstract class CachedByteArray extends ByteArrayWrapper {
    /**
     * A shared reference whose get returns null, so the first getBytes call always builds the
     * bytes.
     */
    private static final WeakReference EMPTY_REF = new WeakReference(null);
    private WeakReference cachedBytesRef = EMPTY_REF;

    CachedByteArray(byte[] bytes) {
        super(bytes);
    }

    protected abstract byte[] createBytes();

    // Rebuilds the bytes when the weakly held copy has been collected.
    @Override
    final byte[] getBytes() {
        byte[] bytes;
        // The lock lets concurrent callers share one rebuilt array instead of each one calling
        // createBytes.
        synchronized (this) {
            bytes = (byte[]) this.cachedBytesRef.get();
            if (bytes == null) {
                bytes = createBytes();
                this.cachedBytesRef = new WeakReference(bytes);
            }
        }
        return bytes;
    }
}
