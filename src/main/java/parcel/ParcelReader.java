/*
 * Reads objects that ParcelWriter lays out as id-tagged fields, each id followed by its byte
 * length. beginHeader checks the object's id and returns where the object ends. readFieldHeader
 * and getFieldId then identify each field, which a typed read or skipField consumes. endHeader
 * checks that reading stopped exactly at the object's end. Every typed read first finds the
 * field's end through fieldEnd, then jumps there after decoding. So a value shorter or longer than
 * its recorded length still leaves the parcel at the next header.
 */
package parcel;

import android.os.BadParcelableException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Reads what ParcelWriter wrote. A field header is the field's id; its byte length follows it, and
 * every read ends at the field's end. An empty field reads as null.
 */
public final class ParcelReader {
    private ParcelReader() {
    }

    /** Checks the object header and returns the position where the object ends. */
    public static int beginHeader(Parcel parcel) {
        // The object's header is read like a field's: the id here, then the length inside
        // fieldEnd. So the end is counted from just after the length slot, the same start
        // ParcelWriter.beginField returns.
        int header = readFieldHeader(parcel);
        if (getFieldId(header) != ParcelWriter.OBJECT_ID) {
            throw new BadParcelableException("Bad object header: " + Integer.toHexString(header));
        }
        int end = fieldEnd(parcel, header);
        // Example: a header at 0, length slot at 4 and length 40 give end 48. If dataSize is 44,
        // the object claims bytes the parcel lacks and is refused before any field is read.
        if (end > parcel.dataSize()) {
            throw new BadParcelableException("Object ends at " + end + ", past the parcel's " + parcel.dataSize());
        }
        return end;
    }

    public static void endHeader(Parcel parcel, int end) {
        // Stopping short of the end or running past it both throw, so this belongs after the last
        // field, with the value beginHeader returned.
        if (parcel.dataPosition() != end) {
            throw new BadParcelableException("Read ended at " + parcel.dataPosition() + ", object ends at " + end);
        }
    }

    public static int readFieldHeader(Parcel parcel) {
        return parcel.readInt();
    }

    public static int getFieldId(int header) {
        // The header int is the id unchanged.
        return header;
    }

    public static void skipField(Parcel parcel, int header) {
        // The header must already be read; this consumes the length int and jumps past the value
        // without decoding it.
        parcel.setDataPosition(fieldEnd(parcel, header));
    }

    public static String readString(Parcel parcel, int header) {
        int end = fieldEnd(parcel, header);
        // A field written as null has length 0, so the position already equals end once the length
        // is read; that is how null is told apart from a value.
        String value = end == parcel.dataPosition() ? null : parcel.readString();
        parcel.setDataPosition(end);
        return value;
    }

    public static ArrayList readList(Parcel parcel, int header) {
        int end = fieldEnd(parcel, header);
        // List elements are resolved with this class's loader.
        ArrayList value = end == parcel.dataPosition() ? null : parcel.readArrayList(ParcelReader.class.getClassLoader());
        parcel.setDataPosition(end);
        return value;
    }

    public static <T> T readParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int end = fieldEnd(parcel, header);
        // The creator reads the body from the current position; whatever it leaves unread up to
        // end is skipped.
        T value = end == parcel.dataPosition() ? null : creator.createFromParcel(parcel);
        parcel.setDataPosition(end);
        return value;
    }

    public static IBinder readBinder(Parcel parcel, int header) {
        int end = fieldEnd(parcel, header);
        IBinder value = end == parcel.dataPosition() ? null : parcel.readStrongBinder();
        parcel.setDataPosition(end);
        return value;
    }

    public static boolean readBoolean(Parcel parcel, int header) {
        // Any non-zero int reads as true, matching the 1 and 0 writeBoolean stores.
        return readInt(parcel, header) != 0;
    }

    public static int readInt(Parcel parcel, int header) {
        int end = fieldEnd(parcel, header);
        // The int is read without comparing it to the field's length; the jump to end then skips
        // any extra bytes.
        int value = parcel.readInt();
        parcel.setDataPosition(end);
        return value;
    }

    public static long readLong(Parcel parcel, int header) {
        int end = fieldEnd(parcel, header);
        long value = parcel.readLong();
        parcel.setDataPosition(end);
        return value;
    }

    // Reads the field's length; a negative one would move the reader backwards.
    private static int fieldEnd(Parcel parcel, int header) {
        // Must run right after the header, since it consumes the length int. Example: position 12
        // after the length and size 8 give end 20.
        int size = parcel.readInt();
        if (size < 0) {
            throw new BadParcelableException("Field " + getFieldId(header) + " has a negative length " + size);
        }
        return parcel.dataPosition() + size;
    }
}
