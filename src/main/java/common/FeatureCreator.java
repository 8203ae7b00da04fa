/*
 * Rebuilds a Feature from a parcel by reading fields until the end position that
 * ParcelReader.beginHeader returns; fields may arrive in any order and unknown ids are skipped.
 */
package common;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

public final class FeatureCreator implements Parcelable.Creator<Feature> {
    /**
     * Field ids: 1 name, 2 int version, 3 long version. A missing long version stays -1, so the
     * feature falls back to its int version.
     */
    @Override
    public Feature createFromParcel(Parcel parcel) {
        // Defaults for absent fields: a null name and int version 0.
        String name = null;
        int intVersion = 0;
        long longVersion = -1;
        int end = ParcelReader.beginHeader(parcel);
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    name = ParcelReader.readString(parcel, header);
                    break;
                case 2:
                    intVersion = ParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    // A repeated id keeps the last value read, as with each field here.
                    longVersion = ParcelReader.readLong(parcel, header);
                    break;
                default:
                    // Unknown ids go to ParcelReader.skipField, so the loop carries on with the
                    // next field header.
                    ParcelReader.skipField(parcel, header);
            }
        }
        ParcelReader.endHeader(parcel, end);
        return new Feature(name, intVersion, longVersion);
    }

    @Override
    public Feature[] newArray(int size) {
        return new Feature[size];
    }
}
