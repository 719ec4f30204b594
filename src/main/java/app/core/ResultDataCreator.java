/*
 * Rebuilds ResultData from a field-tagged parcel. Field 1 is a string, field 2 is a DataHolder
 * read with its own creator, and any other field is skipped by its header size. Fields absent from
 * the parcel stay null. newArray supplies a typed ResultData array for the Parcelable framework.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.data.DataHolder;

public final class ResultDataCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        String text = null;
        DataHolder dataHolder = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    text = ParcelReader.createString(parcel, header);
                    break;
                case 2:
                    dataHolder = (DataHolder) ParcelReader.createParcelable(parcel, header, DataHolder.CREATOR);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Checks that reading ended exactly at the end offset given by the object header.
        ParcelReader.ensureAtEnd(parcel, end);
        return new ResultData(text, dataHolder);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        return new ResultData[i];
    }
}
