/*
 * Rebuilds an AuthResult from a Parcel by reading tagged fields until the header's end position.
 * Id 1 gives MenuSettings, id 2 a string and id 3 an int status; unknown ids are skipped.
 */
package app.auth;

import android.os.Parcel;

import parcel.ParcelReader;

public final class ResultCreator implements android.os.Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        // These defaults stay when a field is missing, so an empty object yields null values and
        // status 0. A repeated id keeps its last value.
        String account = null;
        int status = 0;
        MenuSettings menuSettings = null;
        int end = ParcelReader.beginHeader(parcel);
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    menuSettings = ParcelReader.readParcelable(parcel, header, MenuSettings.CREATOR);
                    break;
                case 2:
                    account = ParcelReader.readString(parcel, header);
                    break;
                case 3:
                    status = ParcelReader.readInt(parcel, header);
                    break;
                default:
                    ParcelReader.skipField(parcel, header);
            }
        }
        ParcelReader.endHeader(parcel, end);
        return new AuthResult(menuSettings, account, status);
    }

    public final Object[] newArray(int size) {
        return new AuthResult[size];
    }
}
