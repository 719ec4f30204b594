/*
 * Parcelable message carrying two version numbers, a level, a title and a text, written as five
 * numbered fields between a header start and finish.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableMessage extends AbstractParcelable {
    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // s marks where the header began and is passed back to finishHeader after the five fields
        // are written.
        int s = ParcelWriter.beginHeader(out);
        ParcelWriter.writeInt(out, 1, this.major);
        ParcelWriter.writeInt(out, 2, this.minor);
        ParcelWriter.writeString(out, 3, this.title, false);
        ParcelWriter.writeString(out, 4, this.message, false);
        ParcelWriter.writeInt(out, 5, this.level);
        ParcelWriter.finishHeader(out, s);
    }

    public ParcelableMessage(int major, int minor, int level, String title, String message) {
        super();
        this.major = major;
        this.minor = minor;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    public ParcelableMessage(int code, int level, String title, String message) {
        // Shorter form fixes major at 1 and takes code as minor.
        this(1, code, level, title, message);
    }

    public final int major;
    public final int minor;
    public final String title;
    public final String message;
    public final int level;
    public static final Parcelable.Creator<ParcelableMessage> CREATOR = new ParcelableMessageCreator();
}
