/*
 * Runs the three-tab main screen (help, measure, history) with a navigation drawer and toolbar
 * menu, and ties in ads, billing state and heart-rate readings delivered by a background service.
 * onCreate builds the layout (drawer first, then the pager), prepares the health connection,
 * enforces the required permission, and on a 12-hour or version-change schedule starts watching
 * purchases. Fragments and this activity talk through EventBus: the activity is registered only
 * between onStart and onStop, handles ActionEvent and MeasureEvent, and posts MeasureEvent,
 * FilterEvent and AppEvent. The static selectedTab is shared by the pager listener, the options
 * menu and saved state to decide which toolbar items are visible. Purchase updates are reduced to
 * four preference flags, and several paths end in showAds, which shows the banner after a short
 * delay.
 */
package com.garteno.heartrate.ui.main;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.Purchase;
import com.garteno.heartrate.App;
import com.garteno.heartrate.R;
import com.garteno.heartrate.billing.BillingClientLifecycle;
import com.garteno.heartrate.service.DataLayerListenerService;
import com.garteno.heartrate.ui.about.AboutActivity;
import com.garteno.heartrate.ui.graph.HistoryChartActivity;
import com.garteno.heartrate.ui.help.WebViewActivity;
import com.garteno.heartrate.ui.setting.SettingActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import app.core.ActivityBindings;
import app.core.ActivityModule;
import app.core.AdBaseActivity;
import app.core.AdConfig;
import app.core.ActionEvent;
import app.core.AdLoaderFactory;
import app.core.AdsHost;
import app.core.AppComponent;
import app.core.AdPresenter;
import app.core.AppOpenAdController;
import app.core.DaggerMainComponent;
import app.core.AppEvent;
import app.core.ExportHelper;
import app.core.FilterEvent;
import app.core.HealthConnectManager;
import app.core.HeartRateRecord;
import app.core.HelpFragment;
import app.core.HistoryFragment;
import app.core.MainBinding;
import app.core.MeasureEvent;
import app.core.MeasureFragment;
import app.core.MeasurePresenter;
import app.core.PermissionHelper;
import app.core.PromoItem;
import app.core.RateDialog;
import app.core.ResultFragment;
import app.core.SettingsStore;
import app.core.TabPagerAdapter;
import app.core.ThemeHelper;

/**
 * Main activity.
 *
 */
public final class MainActivity extends AdBaseActivity implements AdsHost {
    public static final String TAG = "MainActivity";
    public MainBinding binding;
    public ViewPager viewPager = null;
    public TabPagerAdapter pagerAdapter = null;
    public MeasureFragment measureFragment;
    public HistoryFragment historyFragment;
    public DrawerLayout drawerLayout;
    public MenuItem sortMenuItem;
    public MenuItem graphMenuItem;
    public MenuItem feedbackMenuItem;
    public MenuItem rateMenuItem;
    public MenuItem moreMenuItem;
    /**
     * Filled by the component built in injectComponent; onCreate reads it only after
     * super.onCreate has returned.
     */
    @Inject
    SettingsStore preferences;
    @Inject
    HealthConnectManager healthConnectManager;
    public NavigationView navigationView;
    public FrameLayout adFrame = null;
    public Intent navIntent = null;
    public LinearLayout adLayout;
    public boolean pendingRefresh = false;
    /**
     * Static, so it outlives a single activity instance; it defaults to 1 (the measure tab), is
     * written by the pager listener and by restored state, and is read by onCreateOptionsMenu.
     */
    public static int selectedTab = 1;
    public BillingClientLifecycle billingLifecycle;
    @Inject
    AdLoaderFactory presenterFactory;

    @Inject
    ExportHelper appHelper;

    @Subscribe
    public void onEvent(ActionEvent adEvent) {
        final MainActivity self = this;
        if (adEvent.name.equalsIgnoreCase("HIDE_ADS")) {
            // A posted Runnable runs directly on the handler's thread and is never passed to
            // handleMessage, so the what-111 filter in the callback does not apply to it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runHideAdsAction(self);
                }
            }, 1000);
        }
        if (adEvent.name.equalsIgnoreCase("EXPORT_HISTORY")) {
            if (appHelper.canAccessHistory()) {
                super.showExportFragment();
            } else {
                showPremiumFragment();
            }
        }

    }

    @Subscribe
    public void onEvent(MeasureEvent measureEvent) {
        if (measureEvent.name.equalsIgnoreCase("CHANGE_TAB_FROM_MEASURE")) {
            viewPager.setCurrentItem(measureEvent.value);
        } else if (measureEvent.name.equalsIgnoreCase("SHOW_ADS")) {
            showAds();
        } else if (measureEvent.name.equalsIgnoreCase("SHOW_BANNER_ADS_OPEN")) {
            bannerAttached = false;
            showAds();
        } else if (measureEvent.name.equalsIgnoreCase("HIDE_BANNER_ADS_OPEN")) {
            // Set before hiding so that a pending delayed runShowAdsAction sees the flag and
            // leaves the banner hidden.
            bannerAttached = true;
            if(bannerAd != null){
                bannerAd.setVisibility(View.GONE);
            }
        } else if (measureEvent.name.equalsIgnoreCase("CHECK_EU_CONSENT")) {
            appHelper.isPremiumUser();
        }
    }

    /**
     * These static accessors serve the anonymous listeners. The menu item getters return null
     * until onCreateOptionsMenu has run, which the pager listener checks.
     */
    public static MenuItem getFeedbackMenuItem(MainActivity activity) {
        return activity.feedbackMenuItem;
    }

    public static MenuItem getGraphMenuItem(MainActivity activity) {
        return activity.graphMenuItem;
    }

    public static DrawerLayout getDrawerLayout(MainActivity activity) {
        return activity.drawerLayout;
    }

    public static MenuItem getMoreMenuItem(MainActivity activity) {
        return activity.moreMenuItem;
    }

    public static MenuItem getRateMenuItem(MainActivity activity) {
        return activity.rateMenuItem;
    }

    public static Intent getNavIntent(MainActivity activity) {
        return activity.navIntent;
    }

    public static MenuItem getSortMenuItem(MainActivity activity) {
        return activity.sortMenuItem;
    }

    /**
     * The drawer listener stores its target here, starts it, then clears it back to null.
     */
    public static void setNavIntent(MainActivity activity, Intent navIntent) {
        activity.navIntent = navIntent;
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Finishes this instance when it is not the root of its task and was started by a MAIN plus
     * LAUNCHER intent, leaving the activities already in the task in place.
     */
    public final void finishIfNotRootLauncher() {
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
                finish();
            }
        }
    }

    /**
     * Main activity create method.
     *
     * @param savedInstanceState bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and before setupLayout inflates any view, so the theme is
        // in effect for the whole layout.
        ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        setupLayout(savedInstanceState);

        // Permissions are requested only while isGoogleFitNew is set; results come back through
        // onActivityResult, which forwards them to the same manager.
        healthConnectManager.initialize(this, null);
        if (preferences.isGoogleFitNew()) {
            healthConnectManager.requestPermissions();
        }
        cancelSyncNotification();

        // showAds dereferences analytics, so it has to be assigned before any path can reach
        // showAds.
        analytics = ((App) getApplication()).getAnalytics();
        Bundle bundle = new Bundle();
        bundle.putString("item_category", "screen");
        bundle.putString("item_name", "Main Activity");
        analytics.logEvent("view_item", bundle);


        // Constructed only for what its constructor does; the instance is not kept.
        new RateDialog(this, appHelper);
        // exit if the required permission is not granted
        checkPermissionOrExit();

        // finish() only schedules the close, so the rest of onCreate still runs afterwards.
        finishIfNotRootLauncher();
        appHelper.checkHeartRateSensor();


        // The serial is stored only when it is not the literal "unknown".
        final String deviceSerial = ExportHelper.getDeviceSerial(this);
        if (!deviceSerial.contentEquals("unknown")) {
            preferences.setSerial(deviceSerial);
        }

        // The first-launch preference works as a last-check timestamp. On the first run it is only
        // recorded with no check; later, once 12 hours have passed, it is moved to now and a check
        // is due. For example, stored 1,000,000 ms gives a check at 44,200,000 ms or later.
        long firstLaunch = preferences.getFirstLaunch();
        boolean needCheck = false;
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            preferences.setFirstLaunch(firstLaunch);
            needCheck = false;
        } else {
            // re-check every 12 hours
            if(System.currentTimeMillis() >= firstLaunch + 43200000L){
                firstLaunch = System.currentTimeMillis();
                preferences.setFirstLaunch(firstLaunch);
                needCheck = true;
            }
        }
        // Billing is observed when the 12-hour check is due or the stored version differs from the
        // fixed code, and only with a network. The version is saved only after observing, so an
        // offline launch tries again next time.
        if(needCheck || preferences.getLastVersion() != 232450210){
            if (ExportHelper.isNetworkAvailable(this)) {
                observeBilling();
                preferences.setLastVersion(232450210);
            }
        }

        // This local shadows the adLayout field; the container is hidden only for premium users.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.layoutAdd);
        if(adLayout != null && appHelper.isPremiumUser()){
            adLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // Registered in onStart and unregistered in onStop, so events reach the activity only
        // while it is visible. CHECK_EU_CONSENT is posted after registering so this activity's own
        // subscriber receives it.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new MeasureEvent("CHECK_EU_CONSENT", -1));
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the health connection handle results of its own permission or sign-in requests.
        healthConnectManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and leaves the screen only when the drawer is already
        // shut.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    public final void setupDrawer() {
        // The home button gets the menu icon; pressing it reaches onOptionsItemSelected as
        // android.R.id.home, which opens the drawer.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float slideOffset) {
                // INVISIBLE keeps the banner's layout space while the drawer slides over it, and
                // onDrawerClosed sets it back to VISIBLE.
                if (getDrawerBannerView(MainActivity.this) != null) {
                    getSlideBannerView(MainActivity.this).setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerClosed(View view) {
                if (getOpenBannerView(MainActivity.this) != null) {
                    getOpenedBannerView(MainActivity.this).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onDrawerOpened(View view) {
                // Opening the drawer stops any running measurement and lets the screen sleep
                // again.
                EventBus.getDefault().post(new MeasureEvent("STOP_MEASURE", -1));
                MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Each branch either stores an intent to start or clears navIntent and acts
                // directly. Items with no branch leave it null, because it is cleared after every
                // start.
                getDrawerLayout(MainActivity.this).closeDrawers();
                if (menuItem.getItemId() == R.id.nav_settings) {
                    MainActivity.setNavIntent(MainActivity.this, new Intent(MainActivity.this, SettingActivity.class));
                } else if (menuItem.getItemId() == R.id.nav_about) {
                    MainActivity.setNavIntent(MainActivity.this, new Intent(MainActivity.this, AboutActivity.class));
                } else if (menuItem.getItemId() == R.id.nav_user_guide) {
                    MainActivity.setNavIntent(MainActivity.this, new Intent(MainActivity.this, WebViewActivity.class));
                } else if (menuItem.getItemId() == R.id.nav_history_chart) {
                    MainActivity.setNavIntent(MainActivity.this, new Intent(MainActivity.this, HistoryChartActivity.class));
                } else if (menuItem.getItemId() == R.id.nav_shop) {
                    MainActivity.setNavIntent(MainActivity.this, null);
                    MainActivity.super.showPremiumFragment();
                } else if (menuItem.getItemId() == R.id.nav_feedback) {
                    MainActivity.setNavIntent(MainActivity.this, null);
                    ExportHelper.sendFeedbackEmail(MainActivity.this);
                } else if (menuItem.getItemId() == R.id.nav_more_app) {
                    MainActivity.setNavIntent(MainActivity.this, ExportHelper.getPublisherMarketIntent());
                } else if (menuItem.getItemId() == R.id.nav_privacy) {
                    MainActivity.setNavIntent(MainActivity.this, new Intent(MainActivity.this, WebViewActivity.class));
                    // Privacy reuses the web view screen with url and title extras; the user guide
                    // opens the same screen without extras.
                    getNavIntent(MainActivity.this).putExtra("url", "https://app.example/privacy.html");
                    getNavIntent(MainActivity.this).putExtra("title", getString(R.string.privacy));
                } else if (menuItem.getItemId() == R.id.nav_rate) {
                    MainActivity.setNavIntent(MainActivity.this, null);
                    ExportHelper.openPlayStoreListing(MainActivity.this);
                }
                if (MainActivity.getNavIntent(MainActivity.this) != null) {
                    try {
                        // Any exception from starting the target is ignored, and navIntent is
                        // cleared either way.
                        startActivity(getNavIntent(MainActivity.this));
                    } catch (Exception exception) {
                    }
                    MainActivity.setNavIntent(MainActivity.this, null);
                }
                // Returning false leaves the tapped item unhighlighted in the drawer.
                return false;
            }
        });
        // Icons are matched to drawer items by position, so this order must follow the menu's item
        // order. There are nine entries, and a menu with more top-level items would index past the
        // end.
        IIcon[] drawIconArray = {GoogleMaterial.Icon.gmd_help, GoogleMaterial.Icon.gmd_insert_chart, GoogleMaterial.Icon.gmd_settings, GoogleMaterial.Icon.gmd_shopping_cart, GoogleMaterial.Icon.gmd_info, GoogleMaterial.Icon.gmd_feedback, GoogleMaterial.Icon.gmd_more, GoogleMaterial.Icon.gmd_lock, GoogleMaterial.Icon.gmd_star};
        applyDrawerIcons(navigationView.getMenu(), drawIconArray);
        // Runs after the icons are set, so hiding the item does not shift the index-to-icon
        // pairing.
        if (!appHelper.isRateEnabled()) {
            MenuItem menuItem = navigationView.getMenu().findItem(R.id.nav_rate);
            if (menuItem != null) {
                menuItem.setVisible(false);
            }
        }
    }

    public final void applyDrawerIcons(Menu menu, IIcon[] data) {
        // An item with a submenu gets no icon but still uses up its index in data.
        for (int i = 0; i < menu.size(); i++) {
            if (!menu.getItem(i).hasSubMenu()) {
                menu.getItem(i).setIcon(new IconicsDrawable(this, data[i]).color(getResources().getColor(R.color.drawer_dark_primary_icon)));
            }
        }
    }




    public class PermissionGate {
        public PermissionGate() {
        }

        public void exitIfPermissionDenied() {
            // The check uses request code 1 and treats any result other than 1 as a refusal.
            // System.exit ends the process at once, so nothing after checkPermissionOrExit in
            // onCreate runs in that case.
            if (PermissionHelper.checkPermission(MainActivity.this, AdConfig.getRequiredPermission(), 1) != 1) {
                MainActivity.this.finish();
                System.exit(0);
            }
        }
    }

    public final void checkPermissionOrExit() {
        new PermissionGate().exitIfPermissionDenied();
    }



    public final void setupLayout(Bundle savedInstanceState) {
        // The binding stays valid until onDestroy sets it to null. The ad containers are taken
        // from it here, and the drawer is set up before the pager, whose tabs and fragments come
        // next.
        binding = MainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        adFrame = binding.adFrame;
        adLayout = binding.adLayout;
        setupDrawer();
        setupViewPager(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items are kept in fields so the pager listener can toggle them later. On the history
        // tab (2) sort and graph show while feedback, rate and more are hidden; every other tab
        // shows the opposite set.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        sortMenuItem = menu.findItem(R.id.sort_menu);
        sortMenuItem.setIcon(new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_filter_list).color(Color.WHITE).sizeDp(20));
        graphMenuItem = menu.findItem(R.id.graph_menu);
        graphMenuItem.setIcon(new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_insert_chart).color(Color.WHITE).sizeDp(20));
        feedbackMenuItem = menu.findItem(R.id.feedback);
        rateMenuItem = menu.findItem(R.id.rate);
        moreMenuItem = menu.findItem(R.id.more);
        if (selectedTab != 2) {
            sortMenuItem.setVisible(false);
            graphMenuItem.setVisible(false);
        } else {
            feedbackMenuItem.setVisible(false);
            rateMenuItem.setVisible(false);
            moreMenuItem.setVisible(false);
        }

        menu.findItem(R.id.sort_none).setIcon(AppCompatResources.getDrawable(this, R.drawable.filter_menu_all));
        menu.findItem(R.id.sort_general).setIcon(AppCompatResources.getDrawable(this, R.drawable.filter_menu_general));
        // Non-premium users see a lock icon on the four filters that applySortFilter refuses them;
        // none and general always keep their own icons.
        if (appHelper.isPremiumUser()) {
            menu.findItem(R.id.sort_rest).setIcon(AppCompatResources.getDrawable(this, R.drawable.filter_menu_rest));
            menu.findItem(R.id.sort_after_ex).setIcon(AppCompatResources.getDrawable(this, R.drawable.filter_menu_aft_ex));
            menu.findItem(R.id.sort_before_ex).setIcon(AppCompatResources.getDrawable(this, R.drawable.filter_menu_bf_ex));
            menu.findItem(R.id.sort_heavy_ex).setIcon(AppCompatResources.getDrawable(this, R.drawable.filter_menu_hv_ex));
        } else {
            menu.findItem(R.id.sort_rest).setIcon(AppCompatResources.getDrawable(this, R.drawable.filter_menu_lock));
            menu.findItem(R.id.sort_after_ex).setIcon(AppCompatResources.getDrawable(this, R.drawable.filter_menu_lock));
            menu.findItem(R.id.sort_before_ex).setIcon(AppCompatResources.getDrawable(this, R.drawable.filter_menu_lock));
            menu.findItem(R.id.sort_heavy_ex).setIcon(AppCompatResources.getDrawable(this, R.drawable.filter_menu_lock));
        }
        return true;
    }

    /**
     * Option menu item selected.
     *
     * @param item selected menu item
     * @return result of the superclass handler
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every branch falls through to the superclass handler, whose result is returned.
        if (id == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
        } else if (id == R.id.rate) {
            ExportHelper.openPlayStoreListing(this);
        } else if (id == R.id.about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.graph_menu) {
            startActivity(new Intent(this, HistoryChartActivity.class));
        } else if (id == R.id.feedback) {
            ExportHelper.sendFeedbackEmail(this);
        } else if (id == R.id.more) {
            try {
                startActivity(ExportHelper.getPublisherMarketIntent());
            } catch (Exception exception) {
            }
        } else if (id == R.id.sort_none || id == R.id.sort_general || id == R.id.sort_rest || id == R.id.sort_after_ex || id == R.id.sort_before_ex || id == R.id.sort_heavy_ex) {
            // All six filter ids go through one gate, and premium access is checked there rather
            // than here.
            applySortFilter(id);
        }
        return super.onOptionsItemSelected(item);
    }

    public final void applySortFilter(int sort) {
        // None and general are free; the other four need premium. For example, a non-premium user
        // picking sort_rest gets the premium screen and no FilterEvent. The event carries the menu
        // id itself as its value.
        if (appHelper.isPremiumUser() || sort == R.id.sort_none || sort == R.id.sort_general) {
            EventBus.getDefault().post(new FilterEvent("FILTER", sort));
        } else {
            super.showPremiumFragment();
        }
    }





    public final void setupViewPager(Bundle savedInstanceState) {
        viewPager = binding.viewPager;
        // A limit of 2 on each side of the current page keeps all three tabs' fragments alive at
        // once.
        viewPager.setOffscreenPageLimit(2);
        if (viewPager != null) {
            setupTabs(viewPager);
        }
        binding.tabLayout.setupWithViewPager(viewPager);
        // A restored state brings back the saved tab; a fresh start opens the measure tab (index
        // 1).
        if (savedInstanceState != null) {
            selectedTab = savedInstanceState.getInt("tab");
            viewPager.setCurrentItem(selectedTab);
            return;
        }
        viewPager.setCurrentItem(1);
    }

    public final void setupTabs(ViewPager viewPager) {
        // This insertion order fixes the indices 0 help, 1 measure, 2 history that the menu logic,
        // CHANGE_TAB_FROM_MEASURE and onNewIntent all depend on.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new HelpFragment(), getString(R.string.tab_help));
        measureFragment = new MeasureFragment();
        pagerAdapter.addFragment(measureFragment, getString(R.string.tab_measure));
        historyFragment = new HistoryFragment();
        pagerAdapter.addFragment(historyFragment, getString(R.string.tab_history));
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // The static tab is updated first so that a menu rebuilt later picks the same item
                // set.
                MainActivity.selectedTab = position;
                System.err.println(position);
                if (getSortMenuItem(MainActivity.this) != null) {
                    getSortMenuItem(MainActivity.this).setVisible(position == 2);
                }
                if (getGraphMenuItem(MainActivity.this) != null) {
                    getGraphMenuItem(MainActivity.this).setVisible(position == 2);
                }
                if (getFeedbackMenuItem(MainActivity.this) != null) {
                    if (position != 2) {
                        getFeedbackMenuItem(MainActivity.this).setVisible(true);
                        // Rate and more are not checked for null separately because
                        // onCreateOptionsMenu assigns them together with feedback.
                        getRateMenuItem(MainActivity.this).setVisible(true);
                        getMoreMenuItem(MainActivity.this).setVisible(true);
                    } else {
                        getFeedbackMenuItem(MainActivity.this).setVisible(false);
                        getRateMenuItem(MainActivity.this).setVisible(false);
                        getMoreMenuItem(MainActivity.this).setVisible(false);
                    }
                }
                // The help and history tabs let the screen sleep; selecting the measure tab leaves
                // the flag as it is.
                if (position == 2 || position == 0) {
                    MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
        pagerAdapter.refresh();
    }

    @Override
    public void onDestroy() {
        // The binding is dropped after super.onDestroy so that no view references outlive the
        // activity.
        super.onDestroy();
        binding = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused the screen may sleep, the health connection is closed, and the service
        // loses its handler, so no readings are delivered until onResume sets it again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        healthConnectManager.disconnect();
        DataLayerListenerService.setHandler(null);
        // The result fragment is found by tag and released only if it is currently attached.
        Fragment fg = getSupportFragmentManager().findFragmentByTag("RESULT_FRAGMENT");
        if (fg != null) {
            ((ResultFragment) fg).release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted to this activity's own subscriber, which is already registered since onStart, and
        // switches to the history tab.
        if (preferences.isAutoOpenHistory()) {
            EventBus.getDefault().post(new MeasureEvent("CHANGE_TAB_FROM_MEASURE", 2));
        }
        cancelSyncNotification();
        // Reattaches the handler removed in onPause so new service readings reach handleMessage
        // again.
        DataLayerListenerService.setHandler(this.handler);
        // Any exception while checking or posting the history refresh is ignored.
        try {
            if (preferences.isUpdateHistory()) {
                EventBus.getDefault().post(new AppEvent("update_history_list", null));
            }
        } catch (Exception exception) {
        }
        pendingRefresh = false;
    }


    @Override
    public AdLoaderFactory createPresenterFactory() {
        return presenterFactory;
    }

    @Override
    public void injectComponent(AppComponent appComponent) {
        // Builds the activity component on top of the app component and injects the @Inject fields
        // of this activity.
        DaggerMainComponent.builder().appComponent(appComponent).activityModule(new ActivityModule(new ActivityBindings())).build().inject(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in setupViewPager.
        outState.putInt("tab", selectedTab);
        healthConnectManager.onSaveInstanceState(outState);
    }



    // Receives new measurements from the data layer service
    public final Handler handler = new Handler(new Handler.Callback() {
        // Only messages with what 111 are handled. arg1 carries the heart rate, and obj must be a
        // Long timestamp. A wrong type or any other exception is swallowed and the message is
        // dropped. Every message is reported as handled.
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 111) {
                try {
                    // Two events are posted: the single new record goes out first, then a full
                    // list refresh. The update-last flag is cleared between them.
                    HeartRateRecord record = new HeartRateRecord();
                    record.setResult(msg.arg1);
                    record.setTimeTested((Long) msg.obj);
                    EventBus.getDefault().post(new AppEvent("update_last_his", record));
                    preferences.setUpdateLast(false);
                    EventBus.getDefault().post(new AppEvent("update_history_list", null));
                } catch (Exception ignored) {
                }
            }
            return true;
        }
    });



    @Override
    public void showAds() {
        // Nothing happens unless the ad condition holds. Analytics collection is then enabled, and
        // the banner logic runs two seconds later on the main handler.
        if (appHelper.isShowAdsCondition()) {
            analytics.setAnalyticsCollectionEnabled(true);
            final MainActivity self = this;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runShowAdsAction(self);
                }
            }, 2000);
        }
    }

    /**
     * All four accessors return the same banner view, which may be null; the drawer listener
     * checks for that before use.
     */
    public static AdView getDrawerBannerView(MainActivity activity) {
        return activity.bannerAd;
    }

    public static AdView getSlideBannerView(MainActivity activity) {
        return activity.bannerAd;
    }

    public static AdView getOpenBannerView(MainActivity activity) {
        return activity.bannerAd;
    }

    public static AdView getOpenedBannerView(MainActivity activity) {
        return activity.bannerAd;
    }

    public static void runHideAdsAction(MainActivity activity) {
        activity.attachBannerListener();
    }

    public static void runShowAdsAction(MainActivity activity) {
        // Both the hide and show paths attach the banner listener first.
        activity.attachBannerListener();
        // A banner hidden by HIDE_BANNER_ADS_OPEN is shown again, unless it was hidden since.
        if (activity.bannerAd != null && !activity.bannerAttached && activity.appHelper.isExportAllowed()) {
            activity.bannerAd.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void handlePromoItems(List promoItems) {
        if (promoItems.size() > 0) {
            PromoItem promoItem = (PromoItem) promoItems.get(0);
            String packageName = promoItem.getPackageName();
            if (!packageName.equalsIgnoreCase("none")) {
                if (System.currentTimeMillis() >= preferences.getPromoApiLastUpdate() + 43200000L) {
                    if (!preferences.hasSetting(packageName) && !appHelper.isPremiumUser() && !ExportHelper.isPackageInstalled(this, packageName)) {
                        showPromoDialog(promoItem.getTitle(), promoItem.getMessage(), promoItem.getPackageName(), promoItem.getUrl(), promoItem.getWidth(), promoItem.getHeight(), promoItem.isDismissible());
                    }
                }
            }
            // The timestamp and ad allocation are saved for any non-empty list, even when no
            // dialog shows. For example, with the last update at T, a list at T plus 6 hours shows
            // nothing and moves the timestamp, so the next dialog waits until T plus 18 hours.
            preferences.setPromoApiLastUpdate(System.currentTimeMillis());
            preferences.setPromoAllocationFacebookAds(promoItem.getFacebookAllocation());
        }
    }

    public final void cancelSyncNotification() {
        // Removes notification id 4 locally, then sends the DISMISS action with the same id to a
        // service inside this package.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(4);
        Intent actionIntent = new Intent("com.garteno.heartrate.synchronizednotifications.DISMISS");
        actionIntent.putExtra("notification-id", 4);
        actionIntent.setPackage(getPackageName());
        // Above API level R a PendingIntent needs an explicit mutability flag, so FLAG_IMMUTABLE
        // is added there.
        PendingIntent dismissIntent = PendingIntent.getService(this, 0, actionIntent, Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            dismissIntent.send();
        } catch (PendingIntent.CanceledException e) {
        }
    }

    @Override
    public void checkAppVersion() {
        // Runs only with a network, after the getting-started screen has been shown, and for
        // non-premium users.
        if (ExportHelper.isNetworkAvailable(this) && preferences.isGettingStartedWasShow() && !appHelper.isPremiumUser()) {
            long lastUpdate = preferences.getPromoApiLastUpdate();
            // A zero timestamp is set to now, so the first call does not count as 12 hours
            // overdue. It shares this timestamp with handlePromoItems.
            if (lastUpdate == 0) {
                lastUpdate = System.currentTimeMillis();
                preferences.setPromoApiLastUpdate(lastUpdate);
            }
            // Refreshes the app-open ad controller when 12 hours have passed or the stored version
            // is below the fixed threshold.
            if (System.currentTimeMillis() >= lastUpdate + 43200000L || preferences.getLastVersion() < 232450116) {
                AdPresenter openAd = presenter;
                if (openAd != null) {
                    ((AppOpenAdController) openAd).refresh();
                }
                if (preferences.getLastVersion() < 232450116) {
                    int versionCode = 0;
                    try {
                        // If the package lookup fails, 0 is stored, which stays below the
                        // threshold.
                        versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    preferences.setLastVersion(versionCode);
                }
            }
        }
    }

    public final void observeBilling() {
        // Registering the billing object as a lifecycle observer ties it to this activity.
        // Observing with this as owner delivers updates only while the activity is at least
        // started, and stops them at destroy.
        billingLifecycle = ((App) getApplication()).getBillingLifecycle();
        getLifecycle().addObserver(billingLifecycle);
        billingLifecycle.purchaseLiveData.observe(this, new Observer() {
            public void onPurchasesChanged(List list) {
                // Null lists are ignored; an empty list still reaches applyPurchases and clears
                // every flag.
                if (list != null) {
                    MainActivity.forwardPurchases(MainActivity.this, list);
                }
            }

            @Override
            public void onChanged(Object value) {
                onPurchasesChanged((List) value);
            }
        });
    }

    public static void forwardPurchases(MainActivity activity, List purchases) {
        activity.applyPurchases(purchases);
    }

    public final void applyPurchases(List purchases) {
        // Only purchases with state 1 (purchased, not pending) that are acknowledged count, and
        // only the first product id of each is used as the key.
        HashMap<String, Boolean> hashMap = new HashMap<>();
        for (Purchase purchaseItem : (List<Purchase>) purchases) {
            if (purchaseItem.getPurchaseState() == 1 && purchaseItem.isAcknowledged()) {
                hashMap.put(purchaseItem.getProducts().get(0), Boolean.TRUE);
            }
        }
        // Each flag is true only when its product id is present. Platinum or premium also triggers
        // showAds. For example, a lone acknowledged history purchase sets only the history flag
        // and does not call showAds. No qualifying purchases clears all four flags and calls
        // showAds.
        if (hashMap.size() > 0) {
            if (hashMap.containsKey("com.garteno.heartrateplus.platinum")) {
                preferences.setPlatinumTag(true);
                showAds();
            } else {
                preferences.setPlatinumTag(false);
            }
            if (hashMap.containsKey("com.garteno.heartrateplus.premium")) {
                preferences.setLicenseLk(true);
                showAds();
            } else {
                preferences.setLicenseLk(false);
            }
            if (hashMap.containsKey("com.garteno.heartrateplus.history")) {
                preferences.setHistoryTag(true);
            } else {
                preferences.setHistoryTag(false);
            }
            if (hashMap.containsKey("com.garteno.heartrateplus.automeasure")) {
                preferences.setAutoMeasure(true);
            } else {
                preferences.setAutoMeasure(false);
            }
        } else {
            preferences.setPlatinumTag(false);
            preferences.setLicenseLk(false);
            preferences.setHistoryTag(false);
            preferences.setAutoMeasure(false);
            showAds();
        }
    }

    /**
     * setIntent makes later getIntent calls return the newest intent. ACTION_MEASURE_NOW from a
     * notification switches to the measure tab, and starts a measurement when
     * measureFragment.presenter is set.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent != null) {
            String extraIntent = intent.getStringExtra("EXTRA_ACTION_MEASURE_FROM_NOTIFICATION");
            if(extraIntent != null) {
                if (extraIntent.equalsIgnoreCase("ACTION_MEASURE_NOW")) {
                    // Both exist only after setupLayout has run in onCreate; before that the
                    // notification action is ignored.
                    if (viewPager != null && measureFragment != null) {
                        viewPager.setCurrentItem(1);
                        AdPresenter app = measureFragment.presenter;
                        if(app != null) {
                            ((MeasurePresenter) app).startMeasurement();
                        }
                    }
                }
            }
        }
    }
}
