/*
 * Parcelable base that fixes describeContents to 0, so subclasses report no special contents.
 */
package app.core;

import android.os.Parcelable;

public abstract class AbstractParcelable implements Parcelable {
    @Override
    public final int describeContents() {
        return 0;
    }
}
