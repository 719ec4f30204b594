/*
 * Walks from the main screen's drawer into the settings, taps preferences that are gated by
 * purchases, and follows their purchase prompts into the shop. TestStore sets which products are
 * priced or owned before openSettings starts the screens, and clearStore removes them after each
 * test. Checks read the shop's buttons through assertOwned, the billing flows those buttons
 * started, and whether the gated preferences prompt or accept.
 */
package com.garteno.heartrate.ui.shop;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.garteno.heartrate.R;
import com.garteno.heartrate.ui.main.MainActivity;
import com.garteno.heartrate.ui.setting.SettingActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.SettingsFragment;
import launch.PhoneHost;
import launch.TestStore;

/** The shop, reached from the purchase prompts of the settings, and the gates of the settings. */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsActivityTest {
    /**
     * Set by openSettings, which each test must call before tap or purchaseFrom.
     */
    MainActivity main;
    SettingActivity settings;
    SettingsFragment fragment;

    @After
    public void clearStore() {
        TestStore.clear();
    }

    void openSettings() {
        main = PhoneHost.startMain().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Builds the settings screen from the intent the drawer tap queued, then idles so its
        // fragment transaction has run before the lookup.
        settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        PhoneHost.idle();
        fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** Taps the preference; returns the dialog it shows, or null. */
    AlertDialog tap(String key) {
        // Reset first so a dialog left over from an earlier tap is not taken for this one; null
        // means this tap showed no dialog.
        ShadowAlertDialog.reset();
        fragment.findPreference(key).performClick();
        PhoneHost.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens the shop with the purchase button of the prompt. */
    RemoveAdsActivity purchaseFrom(AlertDialog prompt) {
        // The neutral button must be the purchase button; its click queues the shop intent that is
        // built next.
        assertEquals(settings.getString(R.string.purchase), prompt.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        RemoveAdsActivity shop = Robolectric.buildActivity(RemoveAdsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        PhoneHost.idle();
        return shop;
    }

    static void assertOwned(boolean owned, Button button) {
        // An owned button shows the purchased text, is not clickable and is light gray. All three
        // must agree with owned, so a half-updated button fails.
        assertEquals(owned, button.getText().toString().equals(button.getContext().getString(R.string.purchased)));
        assertEquals(owned, !button.isClickable());
        assertEquals(owned, button.getCurrentTextColor() == Color.LTGRAY);
    }

    @Test
    public void exportPromptOpensTheShopThatWaitsForTheStore() {
        openSettings();
        RemoveAdsActivity shop = purchaseFrom(tap("export_history"));

        assertEquals(shop.getString(R.string.shop), shop.toolbar.getTitle());
        // No prices came from the store, so the loading overlay stays up and the price is empty; a
        // tap starts no billing flow.
        assertEquals(View.VISIBLE, shop.loadingOverlay.getVisibility());
        assertEquals("", shop.binding.purchasePremiumPrice.getText().toString());
        shop.premiumButton.performClick();
        assertTrue(BillingClient.flows.isEmpty());
        assertOwned(false, shop.premiumButton);
    }

    @Test
    public void shopPricesTheProductsAndEachBuyAnswersBillingUnavailable() throws Exception {
        // history and automeasure get one price and platinum and premium another, so each price
        // field below shows which product it was bound to.
        TestStore.sell("$0.99", "history", "automeasure");
        TestStore.sell("$4.99", "platinum", "premium");
        openSettings();
        RemoveAdsActivity shop = purchaseFrom(tap("export_db"));

        assertEquals(View.GONE, shop.loadingOverlay.getVisibility());
        assertEquals("$4.99", shop.binding.purchaseAllFeaturePrice.getText().toString());
        assertEquals("$4.99", shop.binding.purchasePremiumPrice.getText().toString());
        assertEquals("$0.99", shop.binding.purchaseHistoryPrice.getText().toString());
        assertEquals("$0.99", shop.binding.autoMeasureGooglePrice.getText().toString());
        for (Button button : asList(shop.platinumButton, shop.premiumButton, shop.historyButton, shop.automeasureButton)) {
            button.performClick();
            assertOwned(false, button);
        }
        PhoneHost.idle();
        // Each click starts one flow for a single product, recorded in click order, with an id of
        // TestStore.ID followed by the product name.
        assertEquals(asList(singletonList(TestStore.ID + "platinum"), singletonList(TestStore.ID + "premium"),
                singletonList(TestStore.ID + "history"), singletonList(TestStore.ID + "automeasure")), BillingClient.flows);
        // Nothing was paid: the database and short intervals stay locked.
        assertEquals(settings.getString(R.string.export_history_message), shadowOf(tap("import_db")).getMessage());
        // callChangeListener returns false, so the value 10 is refused while nothing is owned.
        assertFalse(fragment.findPreference("auto_update_interval").callChangeListener("10"));
    }

    @Test
    public void ownedProductsShowPurchasedAndOpenTheirGates() throws Exception {
        TestStore.own("history", true);
        TestStore.own("automeasure", true);
        openSettings();
        // Premium is not owned: CSV/PDF export still prompts, and its shop shows what is owned.
        RemoveAdsActivity shop = purchaseFrom(tap("export_history"));

        assertOwned(true, shop.historyButton);
        assertOwned(true, shop.automeasureButton);
        assertOwned(false, shop.premiumButton);
        assertOwned(false, shop.platinumButton);
        // With history owned, export_db asks for confirmation instead of showing the purchase
        // prompt; with automeasure owned, the interval 10 is accepted.
        AlertDialog confirm = tap("export_db");
        assertEquals(settings.getString(R.string.are_you_sure), shadowOf(confirm).getMessage());
        assertTrue(fragment.findPreference("auto_update_interval").callChangeListener("10"));
    }

    @Test
    public void aNewPurchaseWhoseSignatureCannotBeVerifiedIsNeitherAcknowledgedNorGranted() throws Exception {
        // Bought but not acknowledged. Opening the shop must leave the purchase unacknowledged and
        // the history button not owned, and export_db keeps its prompt.
        Purchase purchase = TestStore.own("history", false);
        openSettings();
        RemoveAdsActivity shop = purchaseFrom(tap("import_db"));

        assertFalse(purchase.isAcknowledged());
        assertOwned(false, shop.historyButton);
        assertEquals(settings.getString(R.string.export_history_message), shadowOf(tap("export_db")).getMessage());
    }
}
