package dynamic;

import android.os.IBinder;

/**
 * Wraps an object in a binder so it can travel in a parcel within this process; unwrap gives the
 * object back.
 */
public final class ObjectUnwrapper extends ObjectWrapper.Stub {
    private final Object value;

    private ObjectUnwrapper(Object value) {
        this.value = value;
    }

    public static ObjectWrapper wrap(Object value) {
        // Each call makes a new binder, so wrapping one object twice gives two distinct wrappers.
        return new ObjectUnwrapper(value);
    }

    /**
     * Returns null for a null wrapper; a binder from another process holds no object of ours.
     */
    public static Object unwrap(ObjectWrapper wrapper) {
        if (wrapper == null) {
            return null;
        }
        IBinder binder = wrapper.asBinder();
        // Only a binder made by wrap in this process is an ObjectUnwrapper instance, and a proxy
        // for another process's binder is not.
        if (binder instanceof ObjectUnwrapper) {
            return ((ObjectUnwrapper) binder).value;
        }
        throw new IllegalArgumentException("Not a wrapper from this process: " + binder);
    }
}
