package app.core;

public abstract class AbstractParcelable implements ParcelableEntity {
    @Override
    public final int describeContents() {
        // Zero means the parcel carries no file descriptors or other special objects.
        return 0;
    }
}
