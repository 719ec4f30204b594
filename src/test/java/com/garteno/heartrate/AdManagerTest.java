/*
 * Checks on Robolectric that, with ads and app-open ads turned on in the default preferences,
 * starting the main screen does several things: it asks for a consent info update and then the
 * consent form, initializes the mobile ads SDK at volume 0.7 and requests an app-open ad for the
 * configured unit. No interstitial is loading or held, and the ad layout stays gone. The install
 * is then marked paid in the "app_keys" preferences and the main screen is started again, with no
 * SDK start and no ad request.
 */
package com.garteno.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.preference.PreferenceManager;

import com.garteno.heartrate.ui.main.MainActivity;
import com.google.android.gms.ads.MobileAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.core.AdConfig;
import app.core.ConsentManager;
import launch.PhoneHost;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    @Test
    public void appOpenAdIsAskedForAfterConsentAndNoneIsServed() {
        // commit rather than apply, so both flags are on disk before the main screen starts and
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(PhoneHost.app()).edit()
                .putBoolean("ads_enable", true).putBoolean("open_ads", true).commit();
        MainActivity main = PhoneHost.startMain().get();
        App app = (App) PhoneHost.app();
        // The list order is checked: the info update is asked before the form.
        assertEquals(Arrays.asList("consent info update", "consent form"),
                ConsentManager.getInstance(app).consentInformation.asked);
        assertTrue(MobileAds.initialized);
        assertEquals(0.7f, MobileAds.appVolume, 0f);
        assertTrue(MobileAds.requests.contains("app_open " + AdConfig.getAdUnitId()));
        assertFalse(app.adManager.isLoading);
        assertNull(app.adManager.interstitialAd);
        assertEquals(View.GONE, main.findViewById(R.id.layoutAdd).getVisibility());

        // Paid: no ad is asked for.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("lastVersion", 232450210).putLong("first_launch", System.currentTimeMillis()).commit();
        // Mode 0 is a private preferences file; its PLATINUM_TAG flag is what marks the install as
        // paid here.
        app.getSharedPreferences("app_keys", 0).edit().putBoolean("PLATINUM_TAG", true).commit();
        PhoneHost.startMain();
        // The first start set this flag and filled the request list; after the paid restart the
        // flag reads false and the list is empty.
        assertFalse(MobileAds.initialized);
        assertTrue(MobileAds.requests.isEmpty());
    }
}
