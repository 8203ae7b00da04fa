package parcel;

import android.os.Parcelable;

/**
 * Base of the parcelables that write themselves with ParcelWriter; none of them carries file
 * descriptors.
 */
public abstract class ParcelableBase implements Parcelable {
    @Override
    public int describeContents() {
        // 0 declares no file descriptors in the parcel; a subclass writing one must override this.
        return 0;
    }
}
