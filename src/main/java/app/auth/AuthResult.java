/*
 * Writes a menu-settings object, an account string and an integer status into a parcel as one
 * object of numbered fields, and CREATOR reads them back into a new AuthResult.
 */
package app.auth;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelWriter;
import parcel.ParcelableBase;

/**
 * Parcelable result: menu settings, account and status under field ids 1 to 3, as ResultCreator
 * reads them.
 */
public final class AuthResult extends ParcelableBase {
    public static final Parcelable.Creator<AuthResult> CREATOR = new ResultCreator();
    private final MenuSettings menuSettings;
    private final String account;
    private final int status;

    public AuthResult(MenuSettings menuSettings, String account, int status) {
        this.menuSettings = menuSettings;
        this.account = account;
        this.status = status;
    }

    public MenuSettings getMenuSettings() {
        return this.menuSettings;
    }

    public String getAccount() {
        return this.account;
    }

    public int getStatus() {
        return this.status;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // beginObject returns the header position that finishObject needs to complete the object,
        // so every field write must come between the two calls.
        int header = ParcelWriter.beginObject(dest);
        ParcelWriter.writeParcelable(dest, 1, this.menuSettings, flags, false);
        ParcelWriter.writeString(dest, 2, this.account, false);
        // The status is always written, including zero.
        ParcelWriter.writeInt(dest, 3, this.status);
        ParcelWriter.finishObject(dest, header);
    }
}
