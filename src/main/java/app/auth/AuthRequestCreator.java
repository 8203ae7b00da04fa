/*
 * Rebuilds an AuthRequest from a parcel written as one object of numbered fields. It reads field
 * headers until the object's end and stores each known field in a local, in whatever order the
 * fields arrive.
 */
package app.auth;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.List;

import parcel.ParcelReader;

public final class AuthRequestCreator implements Parcelable.Creator<AuthRequest> {
    /**
     * Field ids 1 to 6 as AuthRequest writes them; unknown ids are skipped.
     */
    @Override
    public AuthRequest createFromParcel(Parcel parcel) {
        // All six start as null, so any field absent from the parcel reaches the constructor as
        // null.
        String name = null;
        String token = null;
        String code = null;
        List scopes = null;
        GoogleSignInAccount account = null;
        PendingIntent pendingIntent = null;
        // beginHeader gives the position where this object ends, and reading stops at that
        // position.
        int end = ParcelReader.beginHeader(parcel);
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    name = ParcelReader.readString(parcel, header);
                    break;
                case 2:
                    token = ParcelReader.readString(parcel, header);
                    break;
                case 3:
                    code = ParcelReader.readString(parcel, header);
                    break;
                case 4:
                    scopes = ParcelReader.readList(parcel, header);
                    break;
                case 5:
                    account = ParcelReader.readParcelable(parcel, header, GoogleSignInAccount.CREATOR);
                    break;
                case 6:
                    pendingIntent = ParcelReader.readParcelable(parcel, header, PendingIntent.CREATOR);
                    break;
                default:
                    // Skipping by the header keeps the read position on the start of the next
                    // field.
                    ParcelReader.skipField(parcel, header);
            }
        }
        // Closes the object at the end position found at the start.
        ParcelReader.endHeader(parcel, end);
        return new AuthRequest(name, token, code, scopes, account, pendingIntent);
    }

    @Override
    public AuthRequest[] newArray(int size) {
        return new AuthRequest[size];
    }
}
