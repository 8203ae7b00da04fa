package dynamic;

import android.os.IBinder;

/**
 * ObjectWrapper over a binder that is not local to this process.
 */
final class ObjectWrapperProxy implements ObjectWrapper {
    private final IBinder remote;

    ObjectWrapperProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        // Returns the binder this proxy was built with, unchanged.
        return this.remote;
    }
}
