/*
 * Tests open the premium dialog from the main screen's drawer and check how it reacts to what the
 * test store sells or owns. TestStore.sell or TestStore.own must run before the main screen
 * starts, because that store state shapes the price, the owned status and the buttons.
 * openFromDrawer opens the dialog and finds it by its fragment tag, and entitlements reads the
 * unlocked features through the app component. Bus records ActionEvent names from the default
 * EventBus, and BillingClient.flows is read as the product lists of the purchase flows that were
 * started. clearStore empties the store after each test so no product carries into the next one.
 */
package app.core;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.garteno.heartrate.App;
import com.garteno.heartrate.R;
import com.garteno.heartrate.ui.graph.HistoryChartActivity;
import com.garteno.heartrate.ui.main.MainActivity;
import com.google.android.material.navigation.NavigationView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import launch.PhoneHost;
import launch.TestStore;

/** The premium dialog and the premium gates of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PremiumFragmentTest {
    /**
     * Collects the name of each ActionEvent in arrival order; the tests register it after the main
     * screen has started, so only events posted from then on are recorded.
     */
    public static class Bus {
        public final List<String> events = new ArrayList<>();

        @Subscribe
        public void on(ActionEvent event) {
            events.add(event.name);
        }
    }

    /**
     * Runs after every test, passed or failed, so products sold or owned in one test never reach
     * the next.
     */
    @After
    public void clearStore() {
        TestStore.clear();
    }

    /**
     * Fires the drawer's shop item as a tap would, then idles the main looper so the fragment
     * transaction commits before the lookup by tag; the cast passes null through if no fragment
     * has that tag.
     */
    static PremiumFragment openFromDrawer(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_shop, 0);
        PhoneHost.idle();
        return (PremiumFragment) main.getSupportFragmentManager().findFragmentByTag("PREMIUM_FRAGMENT");
    }

    static ExportHelper entitlements(MainActivity main) {
        // The export helper from the app's component, queried here for which paid features are
        // unlocked.
        return ((App) main.getApplication()).appComponent.exportHelper();
    }

    @Test
    public void shopItemShowsTheFivePagesAndWaitsForTheStore() {
        MainActivity main = PhoneHost.startMain().get();
        PremiumFragment premium = openFromDrawer(main);

        assertTrue(premium.getDialog().isShowing());
        assertEquals(main.getString(R.string.purchase_premium_title), premium.binding.toolbar.getTitle());
        // With no product configured, the pager still holds all five pages.
        assertEquals(5, premium.pager.getAdapter().getCount());
        // Index 2 is the third page, because pager positions count from zero; that is why its
        // title is page_3.
        premium.pager.setCurrentItem(2);
        assertEquals(main.getString(R.string.page_3_tilte), premium.binding.titleText.getText());
        assertEquals(0xFFFF2D55, premium.binding.cardView.getCardBackgroundColor().getDefaultColor());
        // The store knows no product: the overlay stays, no price shows and the buttons start no flow.
        assertEquals(View.VISIBLE, premium.loadingOverlay.getVisibility());
        assertEquals(View.GONE, premium.binding.statusText.getVisibility());
        // Both buttons are tapped with nothing for sale, so the empty flow list proves neither one
        // starts billing without a product.
        premium.binding.purchaseButton.performClick();
        premium.binding.historyButton.performClick();
        assertTrue(BillingClient.flows.isEmpty());
    }

    @Test
    public void storePricesThePremiumAndABuyAnswersBillingUnavailable() throws Exception {
        // One price for four products; the dialog shows the premium price, and each button buys
        // its own product.
        TestStore.sell("$1.99", "premium", "history", "platinum", "automeasure");
        MainActivity main = PhoneHost.startMain().get();
        Bus bus = new Bus();
        EventBus.getDefault().register(bus);
        PremiumFragment premium = openFromDrawer(main);

        assertEquals(View.GONE, premium.loadingOverlay.getVisibility());
        assertEquals(main.getString(R.string.purchase_premium_price_desc, "$1.99"), premium.binding.statusText.getText());
        // Each click should start exactly one flow with a single product id, the TestStore.ID
        // prefix plus the product name; idle lets any queued launch run before the list is read.
        premium.binding.purchaseButton.performClick();
        premium.binding.historyButton.performClick();
        PhoneHost.idle();
        assertEquals(asList(singletonList(TestStore.ID + "premium"), singletonList(TestStore.ID + "history")), BillingClient.flows);
        // Billing is unavailable, so nothing is bought.
        assertFalse(entitlements(main).canAccessHistory());
        // A flow that ends with billing unavailable grants nothing, so the buy button stays and no
        // HIDE_ADS event is posted.
        assertEquals(View.VISIBLE, premium.binding.purchaseButton.getVisibility());
        assertFalse(bus.events.contains("HIDE_ADS"));
    }

    /** Runs the action, and asserts that it shows a new premium dialog on the activity. */
    static void opensTheDialog(FragmentActivity activity, Runnable action) {
        // Captures whatever premium fragment is already shown, so the identity check below passes
        // only when the action adds a new one and not when the old one is found again.
        Fragment before = activity.getSupportFragmentManager().findFragmentByTag("PREMIUM_FRAGMENT");
        action.run();
        PhoneHost.idle();
        Fragment after = activity.getSupportFragmentManager().findFragmentByTag("PREMIUM_FRAGMENT");
        assertTrue(after instanceof PremiumFragment && after != before);
    }

    @Test
    public void lockedFeaturesOpenTheDialogWhileUnpaid() {
        MainActivity main = PhoneHost.startMain().get();
        SettingsStore settings = ((App) main.getApplication()).appComponent.settingsStore();
        // Enables ads, so posting the show_buy_premium event brings up the alert with the premium
        // offer.
        settings.setAdsEnable(true);
        // The "ads could not display" dialog offers the premium dialog.
        EventBus.getDefault().post(new MeasureEvent("show_buy_premium", -1));
        PhoneHost.idle();
        // The neutral button of that latest alert is the one that opens the premium dialog.
        opensTheDialog(main, () -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick());
        // The chart's export menu.
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_history_chart, 0);
        // Robolectric records the chart intent instead of starting it, so the test builds the
        // chart activity from that recorded intent.
        HistoryChartActivity chart = Robolectric.buildActivity(HistoryChartActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        opensTheDialog(chart, () -> shadowOf(chart).clickMenuItem(R.id.export_menu));
    }

    @Test
    public void ownedPremiumHidesTheButtonsAndPostsHideAds() throws Exception {
        // Marks premium as already owned in the store before the main screen starts, so the
        // startup purchase check finds it.
        TestStore.own("premium", true);
        // On a new install the main screen checks the store's purchases and stores their flags.
        MainActivity main = PhoneHost.startMain().get();
        Bus bus = new Bus();
        EventBus.getDefault().register(bus);
        PremiumFragment premium = openFromDrawer(main);

        // Owned premium hides both buy buttons, shows the owned text and posts HIDE_ADS, which the
        // Bus sees because it is registered before the dialog opens.
        assertEquals(View.GONE, premium.binding.purchaseButton.getVisibility());
        assertEquals(View.GONE, premium.binding.historyButton.getVisibility());
        assertEquals(main.getString(R.string.purchase_premium_owned), premium.binding.statusText.getText());
        assertTrue(bus.events.contains("HIDE_ADS"));
    }
}
