package parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Writes an object as id-tagged fields: each field is its id, its byte length, then its value. The
 * object itself is one such field under OBJECT_ID, so a reader can skip what it does not know.
 * A null written with writeNull set is an empty field; without it the field is left out.
 */
public final class ParcelWriter {
    /**
     * beginHeader rejects any object whose header differs from this, so reader and writer must
     * share the value.
     */
    static final int OBJECT_ID = 0x4F424A31;

    private ParcelWriter() {
    }

    /** Returns the position the length is counted from, for finishObject. */
    public static int beginObject(Parcel parcel) {
        // The returned start must go to finishObject after the last field so the length covers
        // them all; nested objects keep their own start.
        return beginField(parcel, OBJECT_ID);
    }

    public static void finishObject(Parcel parcel, int start) {
        finishField(parcel, start);
    }

    public static void writeString(Parcel parcel, int id, String value, boolean writeNull) {
        if (value == null) {
            // With writeNull false nothing is written, and the reader never sees this id.
            writeNull(parcel, id, writeNull);
            return;
        }
        int start = beginField(parcel, id);
        parcel.writeString(value);
        finishField(parcel, start);
    }

    public static void writeList(Parcel parcel, int id, List value, boolean writeNull) {
        if (value == null) {
            writeNull(parcel, id, writeNull);
            return;
        }
        int start = beginField(parcel, id);
        parcel.writeList(value);
        finishField(parcel, start);
    }

    public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags, boolean writeNull) {
        if (value == null) {
            writeNull(parcel, id, writeNull);
            return;
        }
        int start = beginField(parcel, id);
        value.writeToParcel(parcel, flags);
        finishField(parcel, start);
    }

    public static void writeBinder(Parcel parcel, int id, IBinder value, boolean writeNull) {
        if (value == null) {
            writeNull(parcel, id, writeNull);
            return;
        }
        int start = beginField(parcel, id);
        parcel.writeStrongBinder(value);
        finishField(parcel, start);
    }

    public static void writeBoolean(Parcel parcel, int id, boolean value) {
        // Stored as an int field holding 1 or 0.
        writeInt(parcel, id, value ? 1 : 0);
    }

    public static void writeInt(Parcel parcel, int id, int value) {
        int start = beginField(parcel, id);
        parcel.writeInt(value);
        finishField(parcel, start);
    }

    public static void writeLong(Parcel parcel, int id, long value) {
        int start = beginField(parcel, id);
        parcel.writeLong(value);
        finishField(parcel, start);
    }

    private static void writeNull(Parcel parcel, int id, boolean writeNull) {
        if (writeNull) {
            // An empty field of length 0, which ParcelReader reads back as null.
            finishField(parcel, beginField(parcel, id));
        }
    }

    // Writes the id and a length slot that finishField fills in.
    private static int beginField(Parcel parcel, int id) {
        parcel.writeInt(id);
        parcel.writeInt(0);
        // The returned position is just past the length slot, where the value begins.
        return parcel.dataPosition();
    }

    private static void finishField(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        // The slot is the int just before start. Example: id at 0, slot at 4, start 8, value
        // ending at 28, so 20 goes into the slot.
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        // Back to the end so the next field is appended after this one.
        parcel.setDataPosition(end);
    }
}
