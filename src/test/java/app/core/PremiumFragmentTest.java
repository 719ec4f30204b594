package app.core;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.garteno.heartrate.App;
import com.garteno.heartrate.R;
import com.garteno.heartrate.ui.main.MainActivity;
import com.google.android.material.navigation.NavigationView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import launch.PhoneHost;
import launch.TestStore;

/** The premium dialog and the premium gates of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PremiumFragmentTest {
    public static class Bus {
        public final List<String> events = new ArrayList<>();

        @Subscribe
        public void on(ActionEvent event) {
            events.add(event.name);
        }

        @Subscribe
        public void on(FilterEvent event) {
            events.add(event.action + " " + event.id);
        }
    }

    @After
    public void clearStore() {
        TestStore.clear();
    }

    static PremiumFragment openFromDrawer(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_shop, 0);
        PhoneHost.idle();
        return (PremiumFragment) main.getSupportFragmentManager().findFragmentByTag("PREMIUM_FRAGMENT");
    }

    static ExportHelper entitlements(MainActivity main) {
        return ((App) main.getApplication()).appComponent.exportHelper();
    }

    @Test
    public void shopItemShowsTheFivePagesAndWaitsForTheStore() {
        MainActivity main = PhoneHost.startMain().get();
        PremiumFragment premium = openFromDrawer(main);

        assertTrue(premium.getDialog().isShowing());
        assertEquals(main.getString(R.string.purchase_premium_title), premium.binding.toolbar.getTitle());
        assertEquals(5, premium.pager.getAdapter().getCount());
        premium.pager.setCurrentItem(2);
        assertEquals(main.getString(R.string.page_3_tilte), premium.binding.titleText.getText());
        assertEquals(0xFFFF2D55, premium.binding.cardView.getCardBackgroundColor().getDefaultColor());
        // The store knows no product: the overlay stays, no price shows and the buttons start no flow.
        assertEquals(View.VISIBLE, premium.loadingOverlay.getVisibility());
        assertEquals(View.GONE, premium.binding.statusText.getVisibility());
        premium.binding.purchaseButton.performClick();
        premium.binding.historyButton.performClick();
        assertTrue(BillingClient.flows.isEmpty());
    }

    @Test
    public void storePricesThePremiumAndABuyAnswersBillingUnavailable() throws Exception {
        TestStore.sell("$1.99", "premium", "history", "platinum", "automeasure");
        MainActivity main = PhoneHost.startMain().get();
        Bus bus = new Bus();
        EventBus.getDefault().register(bus);
        PremiumFragment premium = openFromDrawer(main);

        assertEquals(View.GONE, premium.loadingOverlay.getVisibility());
        assertEquals(main.getString(R.string.purchase_premium_price_desc, "$1.99"), premium.binding.statusText.getText());
        premium.binding.purchaseButton.performClick();
        premium.binding.historyButton.performClick();
        PhoneHost.idle();
        assertEquals(asList(singletonList(TestStore.ID + "premium"), singletonList(TestStore.ID + "history")), BillingClient.flows);
        // Billing is unavailable, so nothing is bought.
        assertFalse(entitlements(main).canAccessHistory());
        assertEquals(View.VISIBLE, premium.binding.purchaseButton.getVisibility());
        assertFalse(bus.events.contains("HIDE_ADS"));
    }

    @Test
    public void premiumGatesStayClosedWhileUnpaid() {
        MainActivity main = PhoneHost.startMain().get();
        Bus bus = new Bus();
        EventBus.getDefault().register(bus);
        ((App) main.getApplication()).appComponent.settingsStore().setAdsEnable(true);

        shadowOf(main).clickMenuItem(R.id.sort_general);
        assertEquals(singletonList("FILTER " + R.id.sort_general), bus.events);
        shadowOf(main).clickMenuItem(R.id.sort_rest);
        PhoneHost.idle();
        assertEquals(1, bus.events.size());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("PREMIUM_FRAGMENT"));
        EventBus.getDefault().post(new ActionEvent("EXPORT_HISTORY"));
        PhoneHost.idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("EXPORT_FRAGMENT"));
        assertTrue(entitlements(main).isExportAllowed());
    }

    @Test
    public void ownedPremiumHidesTheButtonsPostsHideAdsAndOpensItsGates() throws Exception {
        TestStore.own("premium", true);
        // On a new install the main screen checks the store's purchases and stores their flags.
        MainActivity main = PhoneHost.startMain().get();
        Bus bus = new Bus();
        EventBus.getDefault().register(bus);
        ((App) main.getApplication()).appComponent.settingsStore().setAdsEnable(true);
        PremiumFragment premium = openFromDrawer(main);

        assertEquals(View.GONE, premium.binding.purchaseButton.getVisibility());
        assertEquals(View.GONE, premium.binding.historyButton.getVisibility());
        assertEquals(main.getString(R.string.purchase_premium_owned), premium.binding.statusText.getText());
        assertTrue(bus.events.contains("HIDE_ADS"));
        assertFalse(entitlements(main).isExportAllowed());
        shadowOf(main).clickMenuItem(R.id.sort_rest);
        assertTrue(bus.events.contains("FILTER " + R.id.sort_rest));
        EventBus.getDefault().post(new ActionEvent("EXPORT_HISTORY"));
        PhoneHost.idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("EXPORT_FRAGMENT"));
    }
}
