/*
 * Binder interface for objects exposed under the IObjectWrapper descriptor string; its Stub turns
 * a raw IBinder into an ObjectWrapper.
 */
package dynamic;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.common.zzb;

public interface ObjectWrapper extends IInterface
{
    abstract class Stub extends zzb implements ObjectWrapper {

        public Stub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        public static ObjectWrapper asInterface(IBinder binder) {
            // A null binder yields null rather than a proxy, so callers must check the result.
            if (binder == null) {
                return null;
            }
            final IInterface queryLocalInterface =
                    binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");

            // A same-process binder yields its local implementation, which is returned without
            // wrapping. If queryLocalInterface gives null or another type, control falls through
            // to the proxy.
            if (queryLocalInterface instanceof ObjectWrapper) {
                return (ObjectWrapper) queryLocalInterface;
            }

            // Remote binder: wrap it in a proxy
            return new ObjectWrapperProxy(binder);
        }
    }
}
