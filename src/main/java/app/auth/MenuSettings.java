package app.auth;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;
import parcel.ParcelWriter;
import parcel.ParcelableBase;

/**
 * Parcelable settings carried in an AuthResult; it has no fields of its own yet, so it writes only
 * its object header and skips whatever fields it finds when read.
 */
public final class MenuSettings extends ParcelableBase {
    public static final Parcelable.Creator<MenuSettings> CREATOR = new Parcelable.Creator<MenuSettings>() {
        @Override
        public MenuSettings createFromParcel(Parcel parcel) {
            // Every field present is skipped up to the object's end, so the parcel is left just
            // after this object, at AuthResult's next field.
            int end = ParcelReader.beginHeader(parcel);
            while (parcel.dataPosition() < end) {
                ParcelReader.skipField(parcel, ParcelReader.readFieldHeader(parcel));
            }
            ParcelReader.endHeader(parcel, end);
            return new MenuSettings();
        }

        @Override
        public MenuSettings[] newArray(int size) {
            return new MenuSettings[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // An empty object is still written, so readers find a header where AuthResult puts field
        // 1.
        ParcelWriter.finishObject(dest, ParcelWriter.beginObject(dest));
    }
}
