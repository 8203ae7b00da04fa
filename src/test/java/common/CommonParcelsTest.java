/*
 * Checks the parcel readers and writers: round trips of Feature, StatusInfo and ConnectionRequest,
 * a hand-built parcel with an unknown field and a missing one, two bad headers, and a
 * CachedByteArray that builds its bytes once.
 */
package common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import dynamic.ObjectUnwrapper;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import parcel.ParcelWriter;

@RunWith(RobolectricTestRunner.class)
public class CommonParcelsTest {
    /**
     * Returns the parcel rewound to its start, ready for a creator to read.
     */
    private static Parcel write(Parcelable value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }

    /**
     * Reads a private field by reflection; getDeclaredField finds only fields declared on the
     * object's own class.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void eachParcelableReadsBackThroughItsCreator() throws Exception {
        Feature feature = new Feature("feature", 3, -1);
        assertEquals(feature, Feature.CREATOR.createFromParcel(write(feature)));

        // Type 2 and mode 1 are stored as codes; the round trip keeps both.
        StatusInfo status = new StatusInfo(true, "label", 2, 1);
        StatusInfo read = StatusInfo.CREATOR.createFromParcel(write(status));
        assertEquals(status.getType(), read.getType());
        assertEquals(status.getMode(), read.getMode());
        assertEquals("label", read.getLabel());
        assertTrue(read.isEnabled());

        Context context = RuntimeEnvironment.getApplication();
        ConnectionRequest request = new ConnectionRequest("label", true, false,
                ObjectUnwrapper.wrap(context).asBinder(), false, true);
        ConnectionRequest copy = ConnectionRequest.CREATOR.createFromParcel(write(request));
        assertSame(context, field(copy, "context"));
        assertEquals("label", field(copy, "label"));
        assertEquals(true, field(copy, "isActive"));
        assertEquals(true, field(copy, "isVisible"));
    }

    @Test
    public void unknownFieldsAreSkippedAndMissingOnesKeepTheirDefaults() {
        Parcel parcel = Parcel.obtain();
        // beginObject returns the header position that finishObject needs to fill in the object's
        // length.
        int header = ParcelWriter.beginObject(parcel);
        // Field id 9 is not a Feature field, so the reader must skip it by its length.
        ParcelWriter.writeString(parcel, 9, "from a newer writer", false);
        ParcelWriter.writeInt(parcel, 2, 5);
        ParcelWriter.finishObject(parcel, header);
        parcel.setDataPosition(0);
        // No long version (field 3): the feature falls back to its int version.
        assertEquals(new Feature(null, 5, -1), Feature.CREATOR.createFromParcel(parcel));
    }

    @Test
    public void badHeadersAreRejected() {
        Parcel notAnObject = Parcel.obtain();
        // Two plain ints in place of an object header make the reader throw.
        notAnObject.writeInt(42);
        notAnObject.writeInt(0);
        notAnObject.setDataPosition(0);
        assertThrows(BadParcelableException.class, () -> Feature.CREATOR.createFromParcel(notAnObject));

        Parcel truncated = write(new Feature("feature", 3, -1));
        // Cutting the last 4 bytes leaves the header's length pointing past the end of the data.
        truncated.setDataSize(truncated.dataSize() - 4);
        assertThrows(BadParcelableException.class, () -> Feature.CREATOR.createFromParcel(truncated));
    }

    @Test
    public void cachedBytesAreBuiltOnceWhileHeld() {
        // A one-element array lets the anonymous subclass count calls from inside its method.
        int[] builds = {0};
        // The empty array given to the constructor is not what getBytes returns; the bytes come
        // from createBytes.
        CachedByteArray cached = new CachedByteArray(new byte[0]) {
            @Override
            protected byte[] createBytes() {
                builds[0]++;
                return new byte[] {1, 2};
            }
        };
        byte[] bytes = cached.getBytes();
        assertArrayEquals(new byte[] {1, 2}, bytes);
        // A second call returns the same array without building again, so builds stays at 1.
        assertSame(bytes, cached.getBytes());
        assertEquals(1, builds[0]);
    }
}
