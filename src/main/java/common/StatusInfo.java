/*
 * Parcelable holding an enabled flag, a label and two integer codes. The type and mode are passed
 * through TypeMapper and ModeMapper and stored one lower. The getters pass the stored value back
 * through the same mapper, and writeToParcel writes the stored values as fields 3 and 4.
 */
package common;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelWriter;
import parcel.ParcelableBase;

/**
 * Parcelable holding an enabled flag, a label and a type and a mode code.
 */
public final class StatusInfo extends ParcelableBase {
    public static final Parcelable.Creator<StatusInfo> CREATOR = new StatusInfoCreator();
    private final boolean enabled;
    private final int modeCode;
    private final String label;
    private final int typeCode;

    StatusInfo(boolean enabled, String label, int type, int mode) {
        this.enabled = enabled;
        this.label = label;
        // The stored code is the mapper's result minus one, and it is this stored value that gets
        // written to the parcel.
        this.typeCode = TypeMapper.map(type) - 1;
        this.modeCode = ModeMapper.map(mode) - 1;
    }

    public final int getMode() {
        // The stored mode code is what goes back through ModeMapper, not the value given to the
        // constructor.
        return ModeMapper.map(this.modeCode);
    }

    public final int getType() {
        return TypeMapper.map(this.typeCode);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = ParcelWriter.beginObject(parcel);
        ParcelWriter.writeBoolean(parcel, 1, this.enabled);
        ParcelWriter.writeString(parcel, 2, this.label, false);
        ParcelWriter.writeInt(parcel, 3, this.typeCode);
        ParcelWriter.writeInt(parcel, 4, this.modeCode);
        ParcelWriter.finishObject(parcel, header);
    }

    public final String getLabel() {
        return this.label;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }
}
