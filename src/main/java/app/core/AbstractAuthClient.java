/*
 * Abstract client base for auth requests that run through WearableKt.API with its default options.
 * It can be built from an Activity or a plain Context. Subclasses implement the three request
 * methods, each returning a Task.
 */
package app.core;

import android.app.Activity;
import android.content.Context;

public abstract class AbstractAuthClient extends ApiClient {

    /**
     * Redeclares onSession from ViewContracts.Listener, so a Callback gets the same CapabilityInfo
     * notification.
     */
    public interface Callback extends ViewContracts.Listener {
        @Override
        void onSession(CapabilityInfo capabilityInfo);
    }

    public AbstractAuthClient(Activity activity, ApiClient.Settings settings) {
        super(activity, WearableKt.API, WearableKt.Options.DEFAULT, settings);
    }

    public AbstractAuthClient(Context context, ApiClient.Settings settings) {
        super(context, WearableKt.API, WearableKt.Options.DEFAULT, settings);
    }

    public abstract Task requestAuth(String str, int i);

    public abstract Task requestSignOut(Callback callback);

    public abstract Task requestUpdate(Callback callback, String str);
}
