/*
 * Holds a sign-in request: a name, a token, a code, a required scope list, an optional account and
 * a PendingIntent. It writes them to a Parcel as tagged fields, and CREATOR supplies the reader.
 * Equality and hashing cover all six values.
 */
package app.auth;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.Preconditions;

import java.util.List;

import parcel.ParcelableBase;
import parcel.ParcelWriter;

public final class AuthRequest extends ParcelableBase {
    public static final Parcelable.Creator<AuthRequest> CREATOR = new AuthRequestCreator();
    private final String name;

    private final String token;

    private final String code;

    private final List scopes;

    private final PendingIntent pendingIntent;

    private final GoogleSignInAccount account;

    public AuthRequest(String name, String token, String code, List scopes, GoogleSignInAccount account, PendingIntent pendingIntent) {
        this.name = name;
        this.token = token;
        this.code = code;
        // Only scopes is checked, and checkNotNull throws on a null list before the object is
        // built; every other argument may be null.
        this.scopes = Preconditions.checkNotNull(scopes);
        this.pendingIntent = pendingIntent;
        this.account = account;
    }

    public String getToken() {
        return this.token;
    }

    public List getScopes() {
        return this.scopes;
    }

    public PendingIntent getPendingIntent() {
        return this.pendingIntent;
    }

    public String getName() {
        return this.name;
    }

    public GoogleSignInAccount getAccount() {
        return this.account;
    }

    public boolean equals(Object that) {
        if (!(that instanceof AuthRequest)) {
            return false;
        }
        AuthRequest r = (AuthRequest) that;
        // Objects.equal treats two nulls as equal, so null fields still compare. A null or foreign
        // argument fails the instanceof test and gives false.
        return Objects.equal(this.name, r.name) && Objects.equal(this.token, r.token) && Objects.equal(this.code, r.code) && Objects.equal(this.scopes, r.scopes) && Objects.equal(this.pendingIntent, r.pendingIntent) && Objects.equal(this.account, r.account);
    }

    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal requests get equal hash codes.
        return Objects.hashCode(new Object[]{this.name, this.token, this.code, this.scopes, this.pendingIntent, this.account});
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Values are tagged with ids 1 to 6. The header returned here must be handed back to
        // finishObject after the last field, and flags is passed on to the nested account and
        // PendingIntent.
        int header = ParcelWriter.beginObject(dest);
        ParcelWriter.writeString(dest, 1, getName(), false);
        ParcelWriter.writeString(dest, 2, getToken(), false);
        ParcelWriter.writeString(dest, 3, this.code, false);
        ParcelWriter.writeList(dest, 4, getScopes(), false);
        ParcelWriter.writeParcelable(dest, 5, getAccount(), flags, false);
        ParcelWriter.writeParcelable(dest, 6, getPendingIntent(), flags, false);
        ParcelWriter.finishObject(dest, header);
    }
}
