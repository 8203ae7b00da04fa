/*
 * Wraps one PendingIntent so it can travel in a parcel, written as a single-field object and read
 * back by CREATOR.
 */
package app.auth;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelWriter;
import parcel.ParcelableBase;

/**
 * Parcelable holding a PendingIntent as field 1; a null intent is left out.
 */
public final class IntentHolder extends ParcelableBase {
    public static final Parcelable.Creator<IntentHolder> CREATOR = new IntentHolderCreator();
    private final PendingIntent pendingIntent;

    public IntentHolder(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public PendingIntent getPendingIntent() {
        return this.pendingIntent;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The header position from beginObject must reach finishObject after the field is written.
        int header = ParcelWriter.beginObject(dest);
        ParcelWriter.writeParcelable(dest, 1, this.pendingIntent, flags, false);
        ParcelWriter.finishObject(dest, header);
    }
}
