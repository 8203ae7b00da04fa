/*
 * Round-trips AuthRequest, IntentHolder and AuthResult through a Parcel and checks that each value
 * read back matches what was written.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthParcelsTest {
    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T read = creator.createFromParcel(parcel);
        // The reader must consume exactly the bytes the writer produced; a field left unread or
        // read past the end fails here.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
        return read;
    }

    @Test
    public void eachParcelableReadsBackThroughItsCreator() {
        // PendingIntent.getActivity needs a mutability flag on recent Android levels, so
        // FLAG_IMMUTABLE is given.
        PendingIntent intent = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE);
        // The null third argument also checks that a null field survives the parcel.
        AuthRequest request = new AuthRequest("name", "token", null, Arrays.asList("games", "email"),
                new GoogleSignInAccount("id-1"), intent);
        assertEquals(request, roundTrip(request, AuthRequest.CREATOR));

        assertEquals(intent, roundTrip(new IntentHolder(intent), IntentHolder.CREATOR).getPendingIntent());

        // The status 7 read back shows the int field survives next to the nested MenuSettings and
        // the account string.
        AuthResult result = roundTrip(new AuthResult(new MenuSettings(), "account", 7), AuthResult.CREATOR);
        assertNotNull(result.getMenuSettings());
        assertEquals("account", result.getAccount());
        assertEquals(7, result.getStatus());
    }
}
