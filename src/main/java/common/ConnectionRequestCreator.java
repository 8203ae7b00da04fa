/*
 * Rebuilds a ConnectionRequest from a parcel by reading id-tagged fields until the end of the
 * object header. Fields may arrive in any order, and missing ones keep their defaults.
 */
package common;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

public final class ConnectionRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Returns the parcel position where this object ends, which bounds the read loop below.
        int end = ParcelReader.beginHeader(parcel);
        boolean active = false;
        boolean enabled = false;
        boolean visible = false;
        // Defaults apply to any field absent from the parcel: false for the flags and null for the
        // label and binder.
        String label = null;
        boolean primary = false;
        IBinder iBinder = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            // Each id matches the one written by ConnectionRequest.writeToParcel; for example, id
            // 4 carries the Context binder.
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    label = ParcelReader.readString(parcel, header);
                    break;
                case 2:
                    active = ParcelReader.readBoolean(parcel, header);
                    break;
                case 3:
                    primary = ParcelReader.readBoolean(parcel, header);
                    break;
                case 4:
                    iBinder = ParcelReader.readBinder(parcel, header);
                    break;
                case 5:
                    enabled = ParcelReader.readBoolean(parcel, header);
                    break;
                case 6:
                    visible = ParcelReader.readBoolean(parcel, header);
                    break;
                default:
                    // Unknown ids are skipped over rather than rejected, so parcels that carry
                    // extra fields still read.
                    ParcelReader.skipField(parcel, header);
                    break;
            }
        }
        // Checks that reading stopped exactly at the recorded end position.
        ParcelReader.endHeader(parcel, end);
        return new ConnectionRequest(label, active, primary, iBinder, enabled, visible);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ConnectionRequest[size];
    }
}
