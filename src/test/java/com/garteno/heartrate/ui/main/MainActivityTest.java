/*
 * Exercises the main screen under Robolectric: start-up checks against the store, the exit and
 * single-copy guards, tab-dependent menu items and the keep-screen-on flag, drawer and toolbar
 * navigation, banner ads, watch messages, notification actions and the promo dialog. Most tests
 * start the screen through PhoneHost and then drive it with EventBus posts, menu actions or looper
 * time. Results are read back from the default and "app_keys" preferences and from the intents the
 * screen queued. The helpers share the paused main looper, so time only passes when a test calls
 * idleFor, drawFrames or PhoneHost.idle.
 */
package com.garteno.heartrate.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.garteno.heartrate.App;
import com.garteno.heartrate.R;
import com.garteno.heartrate.service.DataLayerListenerService;
import com.garteno.heartrate.ui.about.AboutActivity;
import com.garteno.heartrate.ui.graph.HistoryChartActivity;
import com.garteno.heartrate.ui.graph.HistoryChartActivityTest;
import com.garteno.heartrate.ui.help.WebViewActivity;
import com.garteno.heartrate.ui.setting.SettingActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.core.ActionEvent;
import app.core.AdConfig;
import app.core.AppOpenAdController;
import app.core.MeasureEvent;
import app.core.PremiumFragment;
import launch.PhoneHost;
import launch.TestStore;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One hour in milliseconds, used to place stored times relative to now; for example, 13 * HOUR
     * is 46,800,000 ms.
     */
    static final long HOUR = 3600_000L;

    /** Keeps the events of the bus it is registered on, as names. */
    public static class Events {
        public final List<String> names = new ArrayList<>();

        @Subscribe
        public void on(MeasureEvent event) {
            names.add(event.name);
        }

        /**
         * Registers on the default bus and never unregisters, so the instance keeps collecting for
         * as long as that bus keeps it.
         */
        static Events listen() {
            Events events = new Events();
            EventBus.getDefault().register(events);
            return events;
        }
    }

    /**
     * These default preferences hold the launch bookkeeping (lastVersion, first_launch), the ads
     * and rate switches, and the promo timer that these tests read and preset.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(PhoneHost.app());
    }

    /**
     * A separate preferences file holding the purchase flags PLATINUM_TAG, LICENSELK, HISTORY_TAG
     * and P_AUTO_MEASURE; mode 0 is MODE_PRIVATE.
     */
    static SharedPreferences appKeys() {
        return PhoneHost.app().getSharedPreferences("app_keys", 0);
    }

    static void idleFor(long ms) {
        // Advances the main looper's clock and runs every task due within ms; tasks posted for
        // later stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets drawer animations run: Robolectric draws no frames by itself. */
    static void drawFrames(MainActivity activity) {
        // A 1x1 bitmap is enough, because only the act of drawing the decor view matters and its
        // pixels are never read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // 30 rounds of 50 ms advance the clock by 1500 ms in total, with a draw after each step.
        for (int i = 0; i < 30; i++) {
            idleFor(50);
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    static boolean keepsScreenOn(MainActivity activity) {
        // True only while the window carries FLAG_KEEP_SCREEN_ON; all other window flags are
        // masked off.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    static Intent next(MainActivity activity) {
        // Removes the oldest queued start intent, so each call consumes one; it returns null once
        // the queue is empty.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsMeasureTabAndClearsEntitlementsTheStoreDoesNotKnow() {
        // Flags left from an earlier purchase: the first launch of this version asks the store again.
        appKeys().edit().putBoolean("PLATINUM_TAG", true).putBoolean("LICENSELK", true)
                .putBoolean("HISTORY_TAG", true).putBoolean("P_AUTO_MEASURE", true).commit();
        MainActivity main = PhoneHost.startMain().get();

        // The App keeps the started activity in currentActivity.
        assertSame(main, ((App) PhoneHost.app()).currentActivity);
        assertEquals(main.getString(R.string.app_name), ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        // The pager starts at index 1, the measure tab, between Help at 0 and History at 2.
        assertEquals(1, main.viewPager.getCurrentItem());
        assertEquals("Help", main.binding.tabLayout.getTabAt(0).getText());
        assertEquals("History", main.binding.tabLayout.getTabAt(2).getText());
        assertNotNull(main.measureFragment.presenter);
        assertNotNull(main.presenter);
        // The start stores its version code under lastVersion. Later tests preset this same value
        // with a recent first_launch so that a start is not treated as the first launch of a new
        // version.
        assertEquals(232450210, prefs().getInt("lastVersion", 0));
        assertTrue(prefs().getLong("first_launch", 0) > 0);
        // Each flag is read with a default of true, so the check passes only when the key is
        // stored as false, not when it is merely absent.
        for (String flag : new String[]{"PLATINUM_TAG", "LICENSELK", "HISTORY_TAG", "P_AUTO_MEASURE"}) {
            assertFalse(flag, appKeys().getBoolean(flag, true));
        }
    }

    @Test
    public void purchasesAreReadAgainAfterTwelveHoursOnly() throws Exception {
        // Same version and a first_launch one hour back keep the first start inside the
        // twelve-hour window, so that start must leave the purchase flags unset.
        prefs().edit().putInt("lastVersion", 232450210).putLong("first_launch", System.currentTimeMillis() - HOUR).commit();
        TestStore.own("premium", true);
        TestStore.own("history", false); // not acknowledged
        // A purchase in the PENDING state; after the store is read below, P_AUTO_MEASURE stays
        // false.
        TestStore.own("automeasure", Purchase.PurchaseState.PENDING, true);
        try {
            PhoneHost.startMain();
            assertFalse(appKeys().getBoolean("LICENSELK", false));

            // Moving first_launch 13 hours back passes the twelve-hour mark. This start reads
            // purchases again and resets first_launch to now, as the last assertion checks.
            prefs().edit().putLong("first_launch", System.currentTimeMillis() - 13 * HOUR).commit();
            PhoneHost.startMain();
        } finally {
            // The store is cleared in finally so owned purchases do not carry into other tests,
            // even when a start throws.
            TestStore.clear();
        }
        assertTrue(appKeys().getBoolean("LICENSELK", false));
        assertFalse(appKeys().getBoolean("HISTORY_TAG", true));
        assertFalse(appKeys().getBoolean("P_AUTO_MEASURE", true));
        // PLATINUM_TAG stays false although premium is owned; among these flags, only LICENSELK
        // follows that product.
        assertFalse(appKeys().getBoolean("PLATINUM_TAG", true));
        assertTrue(prefs().getLong("first_launch", 0) > System.currentTimeMillis() - HOUR);
    }

    /**
     * Carries the exit status out of checkExit. As a SecurityException it is unchecked, so it can
     * travel up through the activity's lifecycle calls.
     */
    static class ExitCalled extends SecurityException {
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }

    @Test
    public void withoutTheInstallPermissionTheAppExits() {
        PhoneHost.reset(); // installed, but INTERNET not granted
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, PhoneHost.launcherIntent());
        // System.exit is trapped by a security manager, which Java 17 (the build's) lets a test install.
        SecurityManager previous = System.getSecurityManager();
        ExitCalled exit = null;
        // checkPermission is overridden to allow every permission, so installing this manager
        // changes nothing but exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled(status);
            }
        });
        try {
            // ExitCalled may arrive wrapped inside another RuntimeException, which is why the
            // causes are walked below instead of catching it directly.
            controller.setup();
        } catch (RuntimeException e) {
            // Walks the cause chain until an ExitCalled is found or the chain ends; if none was
            // thrown, exit stays null and the assertion reports it.
            for (Throwable t = e; t != null && exit == null; t = t.getCause()) {
                exit = t instanceof ExitCalled ? (ExitCalled) t : null;
            }
        } finally {
            // Restored in finally so the trap does not outlive this test, even when setup fails in
            // some other way.
            System.setSecurityManager(previous);
        }
        assertNotNull("System.exit was not called", exit);
        // The exit status must be 0, and the activity must also be marked as finishing.
        assertEquals(0, exit.status);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aSecondLauncherCopyFinishes() {
        PhoneHost.reset();
        PhoneHost.grantInstallPermissions();
        ActivityController<MainActivity> copy = Robolectric.buildActivity(MainActivity.class, PhoneHost.launcherIntent());
        // Not the task root: with the launcher intent, the screen finishes during setup.
        shadowOf(copy.get()).setIsTaskRoot(false);
        assertTrue(copy.setup().get().isFinishing());

        // An explicit intent built here, unlike PhoneHost.launcherIntent, keeps the screen open
        // even though it is not the task root.
        ActivityController<MainActivity> fromNotification = Robolectric.buildActivity(MainActivity.class,
                new Intent(PhoneHost.app(), MainActivity.class));
        shadowOf(fromNotification.get()).setIsTaskRoot(false);
        assertFalse(fromNotification.setup().get().isFinishing());
    }

    @Test
    public void tabsSwitchTheirMenuItemsAndKeepScreenOn() {
        MainActivity main = PhoneHost.startMain().get();
        assertTrue(main.feedbackMenuItem.isVisible());
        assertFalse(main.sortMenuItem.isVisible());

        // The flag is set by hand first, so the test can see the tab switch clear it.
        main.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The event carries index 2, and the pager moves to that History tab.
        EventBus.getDefault().post(new MeasureEvent("CHANGE_TAB_FROM_MEASURE", 2));
        assertEquals(2, main.viewPager.getCurrentItem());
        assertTrue(main.sortMenuItem.isVisible());
        assertTrue(main.graphMenuItem.isVisible());
        assertFalse(main.feedbackMenuItem.isVisible() || main.rateMenuItem.isVisible() || main.moreMenuItem.isVisible());
        assertFalse(keepsScreenOn(main));

        main.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Back on the measure tab at index 1, the flag is set again and the rate item shows; index
        // 0 clears the flag once more.
        main.viewPager.setCurrentItem(1);
        assertTrue(keepsScreenOn(main));
        assertTrue(main.rateMenuItem.isVisible());
        main.viewPager.setCurrentItem(0);
        assertFalse(keepsScreenOn(main));
        assertFalse(main.graphMenuItem.isVisible());
    }

    @Test
    public void drawerItemsStartWhatTheySay() {
        MainActivity main = PhoneHost.startMain().get();
        Menu drawer = main.navigationView.getMenu();
        assertFalse(drawer.findItem(R.id.nav_rate).isVisible()); // no measurements yet

        drawer.performIdentifierAction(R.id.nav_user_guide, 0);
        Intent intent = next(main);
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The user guide intent has no extras, unlike privacy below, which passes a title and a
        // url; the page then loads WebViewActivity.USER_GUIDE_URL.
        assertNull(intent.getExtras());
        drawer.performIdentifierAction(R.id.nav_privacy, 0);
        intent = next(main);
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Privacy policy", intent.getStringExtra("title"));
        assertTrue(intent.getStringExtra("url").startsWith("https://"));
        drawer.performIdentifierAction(R.id.nav_history_chart, 0);
        assertEquals(HistoryChartActivity.class.getName(), next(main).getComponent().getClassName());
        drawer.performIdentifierAction(R.id.nav_settings, 0);
        assertEquals(SettingActivity.class.getName(), next(main).getComponent().getClassName());
        drawer.performIdentifierAction(R.id.nav_about, 0);
        assertEquals(AboutActivity.class.getName(), next(main).getComponent().getClassName());
        drawer.performIdentifierAction(R.id.nav_feedback, 0);
        // Feedback wraps a mail intent in a chooser; the mailto target is the intent stored under
        // EXTRA_INTENT.
        Intent mail = next(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        drawer.performIdentifierAction(R.id.nav_more_app, 0);
        assertTrue(next(main).getDataString().startsWith("market://search?q=pub:"));
        drawer.performIdentifierAction(R.id.nav_shop, 0);
        // The premium fragment is added by a transaction, so the looper must run before the
        // fragment can be found by its tag.
        PhoneHost.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("PREMIUM_FRAGMENT") instanceof PremiumFragment);

        // Two stored measurements turn the rate entry on.
        prefs().edit().putBoolean("rate_enable", true).commit();
        // Started again so the drawer is built after rate_enable is set.
        main = PhoneHost.startMain().get();
        drawer = main.navigationView.getMenu();
        assertTrue(drawer.findItem(R.id.nav_rate).isVisible());
        drawer.performIdentifierAction(R.id.nav_rate, 0);
        assertEquals("market://details?id=com.garteno.heartrate", next(main).getDataString());
    }

    @Test
    public void optionsMenuItemsAndTheDrawerButton() {
        MainActivity main = PhoneHost.startMain().get();
        Events events = Events.listen();
        main.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // android.R.id.home is the toolbar's drawer button. Opening the drawer also posts
        // STOP_MEASURE and clears the keep-screen-on flag.
        shadowOf(main).clickMenuItem(android.R.id.home);
        drawFrames(main);
        assertTrue(main.drawerLayout.isDrawerOpen(GravityCompat.START));
        assertTrue(events.names.contains("STOP_MEASURE"));
        assertFalse(keepsScreenOn(main));
        // Back closes the open drawer rather than leaving the screen.
        main.onBackPressed();
        drawFrames(main);
        assertFalse(main.drawerLayout.isDrawerOpen(GravityCompat.START));

        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.about, 0);
        assertEquals(AboutActivity.class.getName(), next(main).getComponent().getClassName());
        menu.performIdentifierAction(R.id.graph_menu, 0);
        assertEquals(HistoryChartActivity.class.getName(), next(main).getComponent().getClassName());
        menu.performIdentifierAction(R.id.rate, 0);
        assertEquals("market://details?id=com.garteno.heartrate", next(main).getDataString());
        menu.performIdentifierAction(R.id.more, 0);
        assertTrue(next(main).getDataString().startsWith("market://search?q=pub:"));
        menu.performIdentifierAction(R.id.feedback, 0);
        assertEquals(Intent.ACTION_CHOOSER, next(main).getAction());
    }

    @Test
    public void lockedFiltersShowTheLockIconUntilPaid() {
        MainActivity main = PhoneHost.startMain().get();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // getCreatedFromResId tells which drawable an item's icon came from. With nothing bought
        // yet, the rest filter carries the lock icon.
        assertEquals(R.drawable.filter_menu_lock, shadowOf(menu.findItem(R.id.sort_rest).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.filter_menu_general, shadowOf(menu.findItem(R.id.sort_general).getIcon()).getCreatedFromResId());

        // Same version and a first_launch of now keep the next start from reading the store, so
        // the hand-set LICENSELK survives that start.
        prefs().edit().putInt("lastVersion", 232450210).putLong("first_launch", System.currentTimeMillis()).commit();
        appKeys().edit().putBoolean("LICENSELK", true).commit();
        main = PhoneHost.startMain().get();
        menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertEquals(R.drawable.filter_menu_rest, shadowOf(menu.findItem(R.id.sort_rest).getIcon()).getCreatedFromResId());
    }

    @Test
    public void adEventsReachTheMainScreen() {
        MainActivity main = PhoneHost.startMain().get();
        // 3000 ms of looper time lets delayed work run; with too few measurements, no banner is
        // created.
        idleFor(3000);
        assertNull(main.bannerAd); // too few measurements for ads

        // Enough measurements: SHOW_ADS loads a banner, which the stand-in does not fill.
        prefs().edit().putBoolean("ads_enable", true).commit();
        EventBus.getDefault().post(new MeasureEvent("SHOW_ADS", -1));
        // The banner request is checked only after 2500 ms, a layout pass of the ad bar and 100 ms
        // more; the two tests below use the same sequence.
        idleFor(2500);
        main.findViewById(R.id.layoutAdd).requestLayout();
        idleFor(100);
        assertTrue(MobileAds.requests.contains("banner " + AdConfig.getBannerAdUnitId()));
        AdView banner = main.bannerAd;
        assertSame(main.findViewById(R.id.layoutAdd), banner.getParent());

        // A full-screen ad opening hides the banner and sets bannerAttached; the matching SHOW
        // event clears bannerAttached again.
        EventBus.getDefault().post(new MeasureEvent("HIDE_BANNER_ADS_OPEN", -1));
        assertEquals(android.view.View.GONE, banner.getVisibility());
        assertTrue(main.bannerAttached);
        EventBus.getDefault().post(new MeasureEvent("SHOW_BANNER_ADS_OPEN", -1));
        assertFalse(main.bannerAttached);

        // Paid: HIDE_ADS takes the ad bar away.
        appKeys().edit().putBoolean("LICENSELK", true).commit();
        // The ad bar is made visible first, so its change to GONE can only come from HIDE_ADS.
        main.findViewById(R.id.layoutAdd).setVisibility(android.view.View.VISIBLE);
        EventBus.getDefault().post(new ActionEvent("HIDE_ADS"));
        idleFor(1000);
        assertEquals(android.view.View.GONE, main.findViewById(R.id.layoutAdd).getVisibility());
    }

    @Test
    public void theBannerComesBackWhenAFullScreenAdCloses() {
        prefs().edit().putBoolean("ads_enable", true).commit();
        MainActivity main = PhoneHost.startMain().get();
        EventBus.getDefault().post(new MeasureEvent("SHOW_ADS", -1));
        idleFor(2500);
        main.findViewById(R.id.layoutAdd).requestLayout();
        idleFor(100);
        AdView banner = main.bannerAd;

        EventBus.getDefault().post(new MeasureEvent("HIDE_BANNER_ADS_OPEN", -1));
        EventBus.getDefault().post(new MeasureEvent("SHOW_BANNER_ADS_OPEN", -1));
        // Visibility is checked after 2500 ms, not right after the SHOW event.
        idleFor(2500);
        assertEquals(android.view.View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void aStoredMeasurementBringsTheBannerAtTheNextStart() throws Exception {
        PhoneHost.reset();
        // Stores one record at the current time, before any start has counted records.
        HistoryChartActivityTest.store(System.currentTimeMillis(), 70);
        // The history tab counts the stored records at the first start; the next start shows ads.
        PhoneHost.startMain();
        // settle lets the first start finish its work before the second start begins.
        PhoneHost.settle();
        MainActivity main = PhoneHost.startMain().get();
        idleFor(2500);
        main.findViewById(R.id.layoutAdd).requestLayout();
        idleFor(100);
        assertTrue(MobileAds.requests.contains("banner " + AdConfig.getBannerAdUnitId()));
    }

    @Test
    public void thePausedMainScreenTakesNoWatchMessages() {
        ActivityController<MainActivity> controller = PhoneHost.startMain();
        // While the screen is resumed, its handler is the one the listener service gives out;
        // pause sets it back to null.
        assertSame(controller.get().handler, DataLayerListenerService.getHandler());
        controller.pause();
        assertNull(DataLayerListenerService.getHandler());
    }

    @Test
    public void measureNowFromANotificationSwitchesToTheMeasureTabAndMeasures() {
        ActivityController<MainActivity> controller = PhoneHost.startMain();
        MainActivity main = controller.get();
        main.viewPager.setCurrentItem(2);
        App app = (App) PhoneHost.app();
        // Counts the logged events first, so only events logged after the new intent are searched
        // below.
        int logged = app.analytics.events.size();
        // newIntent delivers to the running instance rather than building a new one, which the
        // assertSame below checks.
        controller.newIntent(new Intent(main, MainActivity.class)
                .putExtra("EXTRA_ACTION_MEASURE_FROM_NOTIFICATION", "ACTION_MEASURE_NOW"));
        PhoneHost.idle();
        assertSame(main, controller.get());
        assertEquals(1, main.viewPager.getCurrentItem());
        // Measuring sets the keep-screen-on flag, seen together with the switch to tab 1 and the
        // MeasureLogs event.
        assertTrue(keepsScreenOn(main));
        assertTrue(app.analytics.events.subList(logged, app.analytics.events.size()).contains("MeasureLogs"));
    }

    @Test
    public void promoListShowsItsDialogOncePerTwelveHours() throws Exception {
        prefs().edit().putBoolean("getting_started_was_show", true).putBoolean("ads_enable", true).commit();
        ActivityController<MainActivity> controller = PhoneHost.startMain();
        // The first check only starts the 12-hour window.
        long started = prefs().getLong("promo_api_last_update", 0);
        assertTrue(started > System.currentTimeMillis() - HOUR);

        // A local HTTP server on the loopback address; port 0 lets the system pick a free port,
        // which is read back with getAddress().
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        // One dismissible entry with an empty url; the checks below look for a store page built
        // from its packageName.
        byte[] body = "[{\"packageName\":\"com.example.other\",\"title\":\"Other app\",\"message\":\"Try it\",\"url\":\"\",\"dismissible\":true}]"
                .getBytes("UTF-8");
        server.createContext("/promo.json", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            ((AppOpenAdController) controller.get().presenter).bindings.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/promo.json";
            // Moving the stored time 13 hours back puts it past the twelve-hour window, so the
            // recreated screen fetches again.
            prefs().edit().putLong("promo_api_last_update", started - 13 * HOUR).commit();
            // The screen turns: the new screen checks again, with the presenter its loader keeps.
            controller.recreate();
            // The fetch does not finish within a single idle, so the loop sleeps and idles in 10
            // ms steps, up to 500 rounds or about 5 s, until a dialog appears.
            for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                Thread.sleep(10);
                PhoneHost.idle();
            }
        } finally {
            // Stopped in finally with no delay, so the port is released even if no dialog ever
            // appeared.
            server.stop(0);
        }
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Other app", shadowOf(dialog).getTitle());
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        PhoneHost.idle();
        // The new screen also asks for the camera on its own: the store page is among what it opened.
        List<String> opened = new ArrayList<>();
        // Drains every queued start intent; the check below only needs the store page to be among
        // them.
        for (Intent intent; (intent = next(controller.get())) != null; ) {
            opened.add(intent.getDataString());
        }
        assertTrue(opened.contains("market://details?id=com.example.other"));
        // The promoted package name ends up as a key in the default preferences.
        assertTrue(prefs().contains("com.example.other"));
        assertTrue(prefs().getLong("promo_api_last_update", 0) >= started);
    }
}
