/*
 * Checks that an object wrapped by ObjectUnwrapper survives a Parcel round trip as the very same
 * instance, that a null interface unwraps to null, and that a proxy over a plain Binder is
 * rejected with IllegalArgumentException.
 */
package dynamic;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObjectUnwrapperTest {
    @Test
    public void wrappedObjectComesBackThroughAParcel() {
        Object value = new Object();
        Parcel parcel = Parcel.obtain();
        parcel.writeStrongBinder(ObjectUnwrapper.wrap(value).asBinder());
        // Rewinds the parcel so the read starts at the binder just written.
        parcel.setDataPosition(0);
        assertSame(value, ObjectUnwrapper.unwrap(ObjectWrapper.Stub.asInterface(parcel.readStrongBinder())));
        assertNull(ObjectUnwrapper.unwrap(ObjectWrapper.Stub.asInterface(null)));
    }

    @Test
    public void aBinderOfAnotherKindHoldsNoObject() {
        ObjectWrapper proxy = ObjectWrapper.Stub.asInterface(new Binder());
        assertThrows(IllegalArgumentException.class, () -> ObjectUnwrapper.unwrap(proxy));
    }
}
