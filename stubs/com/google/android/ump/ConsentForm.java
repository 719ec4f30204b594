package com.google.android.ump;

/**
 * Stand-in for the UMP consent form (see UserMessagingPlatform): only its dismissal listener.
 */
public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
