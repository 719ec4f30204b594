/*
 * Shows a rewarded video through the held mediation adapter. It sets the show option, then calls
 * showVideo.
 */
package app.core;

import android.content.Context;

public final class RewardedVideoShowAction implements ShowAdAction {
    public final AdapterHolder adHandle;

    public RewardedVideoShowAction(AdapterHolder adapterHolder) {
        this.adHandle = adapterHolder;
    }

    @Override
    public final void showAd(boolean showOption, Context context, ShowListener showListener) throws ResultException {
        AdapterHolder holder = this.adHandle;
        try {
            ((MediationAdapter) holder.adapter).setShowOption(showOption);
            ((MediationAdapter) holder.adapter).showVideo();
        } catch (AdapterException e) {
            // Logs the failure, then rethrows it as a ResultException that wraps the
            // AdapterException's cause.
            AdLog.warn("Cannot show rewarded video.", e);
            throw new ResultException(e.getCause());
        }
    }
}
