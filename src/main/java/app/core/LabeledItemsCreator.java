/*
 * Rebuilds LabeledItems from a field-tagged parcel. Each header gives a field id: 2 becomes the
 * text, 3 becomes a typed list of LabeledItem, and any other id is skipped by its size.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class LabeledItemsCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new LabeledItems[size];
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int level = ParcelReader.validateObjectHeader(parcel);
        String text = null;
        ArrayList items = null;
        // Reading stops at the end offset from the object header, so data after this object stays
        // unread. A field absent from the parcel leaves its value null.
        while (parcel.dataPosition() < level) {
            int header = ParcelReader.readHeader(parcel);
            int id = ParcelReader.getFieldId(header);
            if (id == 2) {
                text = ParcelReader.createString(parcel, header);
            } else if (id != 3) {
                ParcelReader.skipUnknownField(parcel, header);
            } else {
                items = ParcelReader.createTypedList(parcel, header, LabeledItem.CREATOR);
            }
        }
        ParcelReader.ensureAtEnd(parcel, level);
        return new LabeledItems(text, items);
    }
}
