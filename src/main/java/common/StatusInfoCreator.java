/*
 * Rebuilds a StatusInfo from a parcel, reading fields until the end position that
 * ParcelReader.beginHeader returns; field order does not matter and unknown ids are skipped.
 */
package common;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

public final class StatusInfoCreator implements Parcelable.Creator<StatusInfo> {
    /**
     * Field ids: 1 enabled, 2 label, 3 type code, 4 mode code, as StatusInfo writes them.
     */
    @Override
    public StatusInfo createFromParcel(Parcel parcel) {
        // Absent fields stay false, null, 0 and 0 in that order.
        boolean enabled = false;
        String label = null;
        int type = 0;
        int mode = 0;
        int end = ParcelReader.beginHeader(parcel);
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    enabled = ParcelReader.readBoolean(parcel, header);
                    break;
                case 2:
                    label = ParcelReader.readString(parcel, header);
                    break;
                case 3:
                    type = ParcelReader.readInt(parcel, header);
                    break;
                case 4:
                    // Type and mode codes go to the constructor exactly as read; a repeated id
                    // keeps the last value.
                    mode = ParcelReader.readInt(parcel, header);
                    break;
                default:
                    // Unknown ids are passed to ParcelReader.skipField so reading continues with
                    // the next field header.
                    ParcelReader.skipField(parcel, header);
            }
        }
        ParcelReader.endHeader(parcel, end);
        return new StatusInfo(enabled, label, type, mode);
    }

    @Override
    public StatusInfo[] newArray(int size) {
        return new StatusInfo[size];
    }
}
