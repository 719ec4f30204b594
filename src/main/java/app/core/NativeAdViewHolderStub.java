/*
 * Binder stub that unmarshals incoming transactions for a native ad view holder delegate and
 * dispatches them to abstract methods. Code 1 reads a wrapped view for attachView, code 2 calls
 * release, and code 3 reads a wrapped view for attachSecondaryView. Any other code returns false
 * without writing a reply.
 */
package app.core;

import android.os.Parcel;

public abstract class NativeAdViewHolderStub extends BinderStub implements NativeAdViewHolderDelegate {
    public NativeAdViewHolderStub() {
        super("com.google.android.gms.ads.internal.formats.client.INativeAdViewHolderDelegate");
    }

    @Override
    public final boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1) {
            if (code != 2) {
                if (code != 3) {
                    return false;
                }
                // The strong binder is converted to a WrappedObject before the end-of-data check
                // runs.
                WrappedObject view = WrappedObject.Stub.asInterface(data.readStrongBinder());
                ParcelUtils.checkEnd(data);
                attachSecondaryView(view);
            } else {
                release();
            }
        } else {
            WrappedObject view = WrappedObject.Stub.asInterface(data.readStrongBinder());
            ParcelUtils.checkEnd(data);
            attachView(view);
        }
        // Every handled code writes the no-exception marker before returning true.
        reply.writeNoException();
        return true;
    }
}
