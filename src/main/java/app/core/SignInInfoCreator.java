/*
 * Rebuilds SignInInfo from a field-tagged parcel. Fields 1, 2, 4 and 5 are strings, 3 and 7 are
 * nested parcelables read with their own creators, and 6 is a boxed Float; unknown ids are
 * skipped. Values go to the constructor in field-id order, so any field absent from the parcel
 * arrives as null.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class SignInInfoCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        String firstString = null;
        String secondString = null;
        SignInDetails details = null;
        String thirdString = null;
        String fourthString = null;
        Float f = null;
        SignInExtras extras = null;
        // Field order in the parcel does not matter, because each header names its id; a repeated
        // id overwrites the earlier value. For example, headers 6 then 1 set f first and
        // firstString second. The loop stops at the end offset, and ensureAtEnd then checks the
        // position.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    firstString = ParcelReader.createString(parcel, header);
                    break;
                case 2:
                    secondString = ParcelReader.createString(parcel, header);
                    break;
                case 3:
                    details = (SignInDetails) ParcelReader.createParcelable(parcel, header, SignInDetails.CREATOR);
                    break;
                case 4:
                    thirdString = ParcelReader.createString(parcel, header);
                    break;
                case 5:
                    fourthString = ParcelReader.createString(parcel, header);
                    break;
                case 6:
                    // Read as a boxed Float, so an absent field stays null rather than becoming 0.
                    f = ParcelReader.readFloatObject(parcel, header);
                    break;
                case 7:
                    extras = (SignInExtras) ParcelReader.createParcelable(parcel, header, SignInExtras.CREATOR);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new SignInInfo(firstString, secondString, details, thirdString, fourthString, f, extras);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        return new SignInInfo[i];
    }
}
