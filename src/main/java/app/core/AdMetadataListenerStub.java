/*
 * Exposes a binder object as an AdMetadataListener, using the local implementation when the binder
 * lives in this process and otherwise wrapping it in an AdMetadataProxy that forwards calls across
 * the binder.
 */
package app.core;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AdMetadataListenerStub extends BinderStub implements
        AdMetadataListener {
    public static AdMetadataListener asInterface(IBinder obj)
    {
        // A null binder yields null rather than a proxy, so callers must handle a missing
        // listener.
        if (obj == null)
            return null;
        IInterface iInterface = obj.queryLocalInterface("com.google.android.gms.ads.internal.client.IAdMetadataListener");
        // queryLocalInterface finds a local object only when one was registered for this
        // descriptor in the same process; if it implements AdMetadataListener, it is used
        // directly.
        if (iInterface instanceof AdMetadataListener) {
            return (AdMetadataListener) iInterface;
        } else {
            return new AdMetadataProxy(obj);
        }
    }

    protected AdMetadataListenerStub()
    {
        super(null);
    }
}
