/*
 * A Parcelable sign-in request that carries a format version, an account, an int of scopes and a
 * Google sign-in account. writeToParcel stores them as numbered fields between beginObject and
 * finishObject. CREATOR is the matching Parcelable.Creator used to rebuild instances from a
 * parcel.
 */
package app.core;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class SignInRequest extends ParcelableBase {
    public static final Parcelable.Creator<SignInRequest> CREATOR = new SignInRequestCreator();
    final int version;
    private final Account account;
    private final int scopes;
    private final GoogleSignInAccount signInAccount;

    public SignInRequest(int version,
                         Account account,
                         int scopes,
                         GoogleSignInAccount signInAccount) {
        this.version = version;
        this.account = account;
        this.scopes = scopes;
        this.signInAccount = signInAccount;
    }

    /**
     * New requests are stamped with version 2; the four-argument constructor keeps whatever
     * version it is given, such as one read back from a parcel.
     */
    public SignInRequest(Account account, int scopes, GoogleSignInAccount signInAccount) {
        this(2, account, scopes, signInAccount);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // finishObject needs the position returned here, so all fields must be written between
        // these two calls; field ids 1 to 4 label each value for the reader.
        int start = ParcelWriter.beginObject(parcel);
        ParcelWriter.writeInt(parcel, 1, this.version);
        ParcelWriter.writeParcelable(parcel, 2, this.account, flags, false);
        ParcelWriter.writeInt(parcel, 3, this.scopes);
        ParcelWriter.writeParcelable(parcel, 4, this.signInAccount, flags, false);
        ParcelWriter.finishObject(parcel, start);
    }
}
