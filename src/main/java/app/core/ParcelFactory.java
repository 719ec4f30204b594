/*
 * Parcelable creator that rebuilds ParcelWrapper objects from a parcel and makes typed arrays for
 * them.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

 public final class ParcelFactory implements Parcelable.Creator
{

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new ParcelWrapper(parcel);
    }

    @Override
    public final Object[] newArray(int i) {
        // Entries of the new array are null until filled.
        return new ParcelWrapper[i];
    }
}
