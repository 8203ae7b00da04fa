/*
 * Rebuilds an IntentHolder from a Parcel by scanning tagged fields up to the end position read
 * from the header. It keeps the PendingIntent under id 1 and skips every other id, so the holder
 * gets null when that field is absent.
 */
package app.auth;

import android.app.PendingIntent;
import android.os.Parcel;

import parcel.ParcelReader;

public final class IntentHolderCreator implements android.os.Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        int end= ParcelReader.beginHeader(parcel);
        PendingIntent pendingIntent = null;
        while (parcel.dataPosition() < end) {
            int header= ParcelReader.readFieldHeader(parcel);
            if (ParcelReader.getFieldId(header) != 1)
                ParcelReader.skipField(parcel, header);
            else
                pendingIntent=ParcelReader.readParcelable(parcel, header, PendingIntent.CREATOR);
        }
        ParcelReader.endHeader(parcel, end);
        return new IntentHolder(pendingIntent);
    }
    public final Object[] newArray(int size) { return new IntentHolder[size]; }
}
