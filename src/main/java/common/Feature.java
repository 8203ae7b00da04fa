/*
 * Value type naming a feature with a version, comparable and parcelable. The effective version is
 * the long version, or the int version when the long value is -1. Equality, hashing, toString and
 * the parcel all use that effective version instead of the raw fields.
 */
package common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;

import parcel.ParcelWriter;
import parcel.ParcelableBase;

/**
 * Represents a feature and its version.
 */
public class Feature extends ParcelableBase {
    public static final Parcelable.Creator<Feature> CREATOR = new FeatureCreator();
    private final String name;
    private final int intVersion;
    private final long longVersion;

    public Feature(String name, int intVersion, long longVersion) {
        this.name = name;
        this.intVersion = intVersion;
        this.longVersion = longVersion;
    }

    public long getVersion() {
        // Example: a Feature built with intVersion 3 and longVersion -1 reports version 3, and one
        // built with longVersion 8 reports 8.
        long version = this.longVersion;
        // Falls back to the int version when no long version is set.
        return version == -1 ? this.intVersion : version;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof Feature) {
            Feature feature = (Feature) obj;
            // Two null names count as equal, and versions are compared in their effective form, so
            // Feature("a", 5, -1) equals Feature("a", 5L).
            if (((getName() != null && getName().equals(feature.getName())) || (getName() == null && feature.getName() == null)) && getVersion() == feature.getVersion()) {
                return true;
            }
        }
        return false;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public final int hashCode() {
        // Hashes the same name and effective version that equals compares, which keeps equal
        // features in the same hash bucket.
        return Objects.hashCode(getName(), Long.valueOf(getVersion()));
    }

    @Override
    public final String toString() {
        Objects.ToStringHelper helper = Objects.toStringHelper(this);
        helper.add("name", getName());
        helper.add("version", Long.valueOf(getVersion()));
        return helper.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = ParcelWriter.beginObject(parcel);
        ParcelWriter.writeString(parcel, 1, getName(), false);
        ParcelWriter.writeInt(parcel, 2, this.intVersion);
        // Field 3 carries the effective version, so a Feature built with only an int version is
        // written with that value in field 3.
        ParcelWriter.writeLong(parcel, 3, getVersion());
        ParcelWriter.finishObject(parcel, header);
    }

    /**
     * This constructor sets intVersion to -1, so the effective version is always longVersion.
     */
    public Feature(String name, long longVersion) {
        this.name = name;
        this.longVersion = longVersion;
        this.intVersion = -1;
    }
}
