package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for Google's User Messaging Platform (consent; not served here). It answers "consent
 * not required": the consent information updates at once, ads may be requested, and there is no
 * consent or privacy options form to show. It records what it is asked in ConsentInformation.
 */
public class UserMessagingPlatform {
    private static ConsentInformation consentInformation;

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null) {
            consentInformation = new ConsentInformation();
        }
        return consentInformation;
    }

    /** No consent form is required, so the listener is told at once that none was dismissed. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        getConsentInformation(activity).asked.add("consent form");
        listener.onConsentFormDismissed(null);
    }

    /** There is no privacy options form when consent is not required. */
    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        getConsentInformation(activity).asked.add("privacy options form");
        listener.onConsentFormDismissed(new FormError(3, "Privacy options form is not required."));
    }
}
