/*
 * Shows an ad through the held mediation adapter, using a Context. It sets the show option first,
 * then calls showWithContext.
 */
package app.core;

import android.content.Context;

public final class ContextShowAdAction implements ShowAdAction {
    public final AdapterHolder adHandle;

    public ContextShowAdAction(AdapterHolder adapterHolder) {
        this.adHandle = adapterHolder;
    }

    @Override
    public final void showAd(boolean showOption, Context context, ShowListener showListener) throws ResultException {
        AdapterHolder holder = this.adHandle;
        try {
            ((MediationAdapter) holder.adapter).setShowOption(showOption);
            ((MediationAdapter) holder.adapter).showWithContext(context);
        } catch (AdapterException e) {
            // The adapter's failure is rethrown as a checked ResultException. It wraps the
            // AdapterException's cause, not the AdapterException itself.
            throw new ResultException(e.getCause());
        }
    }
}
