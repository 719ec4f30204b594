package com.google.android.ump;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the UMP consent information (see UserMessagingPlatform): consent is not required.
 * asked lists the requests it was given, in order.
 */
public class ConsentInformation {
    public final List<String> asked = new ArrayList<>();

    public enum PrivacyOptionsRequirementStatus {
        NOT_REQUIRED, REQUIRED, UNKNOWN
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        // Unlike the library, which asks a server and may report failure, this ignores the
        // activity and parameters and calls onSuccess before returning.
        asked.add("consent info update");
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public boolean canRequestAds() {
        return true;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }
}
