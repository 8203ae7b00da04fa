/*
 * Parcelable carrying a label, four flags and a Context that crosses process boundaries as a
 * binder. The constructor unwraps the binder back into a Context, and writeToParcel wraps it
 * again. The field ids 1 to 6 written here must match the cases read by ConnectionRequestCreator.
 */
package common;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import dynamic.ObjectUnwrapper;
import dynamic.ObjectWrapper;

import parcel.ParcelWriter;
import parcel.ParcelableBase;

public final class ConnectionRequest extends ParcelableBase {
    public static final Parcelable.Creator<ConnectionRequest> CREATOR = new ConnectionRequestCreator();
    private final Context context;
    private final boolean isActive;
    private final boolean isPrimary;
    private final boolean isEnabled;
    private final boolean isVisible;
    private final String label;

    ConnectionRequest(String label, boolean active, boolean primary, IBinder iBinder, boolean enabled, boolean visible) {
        this.label = label;
        this.isActive = active;
        this.isPrimary = primary;
        // The binder is turned back into the local Context object, so this field holds the Context
        // itself and not the binder.
        this.context = (Context) ObjectUnwrapper.unwrap(ObjectWrapper.Stub.asInterface(iBinder));
        this.isEnabled = enabled;
        this.isVisible = visible;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = ParcelWriter.beginObject(parcel);
        ParcelWriter.writeString(parcel, 1, this.label, false);
        ParcelWriter.writeBoolean(parcel, 2, this.isActive);
        ParcelWriter.writeBoolean(parcel, 3, this.isPrimary);
        // The Context is wrapped into a binder again, so the creator side reads it as field 4 and
        // unwraps it in the constructor.
        ParcelWriter.writeBinder(parcel, 4, (IBinder) ObjectUnwrapper.wrap(this.context), false);
        ParcelWriter.writeBoolean(parcel, 5, this.isEnabled);
        ParcelWriter.writeBoolean(parcel, 6, this.isVisible);
        ParcelWriter.finishObject(parcel, header);
    }
}
