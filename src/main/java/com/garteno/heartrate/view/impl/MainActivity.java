/*
 * Runs the app's main screen: a three-page ViewPager (help, measure, history) with a toolbar menu
 * and a navigation drawer, plus the sync, ads, consent and billing hooks around it. onCreate
 * builds the layout, attaches the helper and checks services. Billing starts at most once per 12
 * hours, or when the stored version code differs; its purchase lists then set the unlock flags in
 * preferences. Event-bus messages, received only between onStart and onStop, switch tabs, show or
 * hide the banner and rerun the consent check. The handler is given to the data-layer service only
 * between onResume and onPause, and the static currentTab decides which toolbar items show.
 */
package com.garteno.heartrate.view.impl;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.Purchase;
import com.garteno.heartrate.App;
import com.garteno.heartrate.R;
import com.garteno.heartrate.billing.BillingClientLifecycle;
import com.garteno.heartrate.wearservice.DataLayerListenerService;
import com.google.ads.consent.ConsentInformation;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;

import org.greenrobot.eventbus.Subscribe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import common.ActionBarView;
import common.ActionEvent;
import common.ActivityHelper;
import common.ActivityMainBinding;
import common.AdsEvent;
import common.AdsInitializer;
import common.AppComponent;
import common.AppUtils;
import common.BasePresenter;
import common.DataEvent;
import common.DrawableUtils;
import common.EventDispatcher;
import common.FilterEvent;
import common.HelpFragment;
import common.HistoryFragment;
import common.HistoryRecord;
import common.IconDrawable;
import common.IconType;
import common.Injected;
import common.LatestMeasure;
import common.MainComponentFactory;
import common.MainModule;
import common.MainPresenter;
import common.MainRepository;
import common.MainView;
import common.MeasureFragment;
import common.MeasurePresenter;
import common.PresenterFactory;
import common.ResultFragment;
import common.ServiceInfo;
import common.ServiceStatus;
import common.TabPagerAdapter;
import common.ThemeUtils;
import common.ValueObserver;

public final class MainActivity extends BaseActivity<MainPresenter, MainView> implements MainView {
	/**
	 * Both are set in setupViewPager and setupTabs, which onCreate reaches through initLayout;
	 * they stay null until then, which is why onNewIntent checks viewPager.
	 */
	public TabPagerAdapter pagerAdapter = null;
	public ViewPager viewPager = null;
	public static final String TAG = "MainActivity";

	@Injected
	public
	PresenterFactory<MainPresenter> presenterRef;
	@Injected
	public ActivityHelper helper;
	public ActivityMainBinding binding;
	public MeasureFragment measureFragment;
	public HistoryFragment historyFragment;
	public FrameLayout contentFrame;
	public NavigationView navView;
	public DrawerLayout drawerLayout;
	private DrawerLayout.DrawerListener drawerListener;
	/**
	 * Holds a drawer destination only until startActivity runs; the drawer listener clears it
	 * right after.
	 */
	public Intent pendingIntent = null;
	public MenuItem sortMenuItem;
	public MenuItem graphMenuItem;
	public MenuItem feedbackMenuItem;
	public MenuItem rateMenuItem;
	public MenuItem moreMenuItem;
	/**
	 * Page index following the order in setupTabs: 0 help, 1 measure, 2 history. It is static, so
	 * every instance shares it; it is saved under "tab" in onSaveInstanceState and read back in
	 * setupViewPager.
	 */
	public static int currentTab = 1;

	/**
	 * Instance of the {@link BillingClientLifecycle} class.
	 */
	public BillingClientLifecycle billingLifecycle;

	/**
	 * Lets the consent branch of onEvent rebuild the navigation at most once; onResume sets it
	 * back to false.
	 */
	public boolean consentChecked = false;

	/**
	 * Messages with what 111 carry a heart rate in arg1 and a Long timestamp in obj. They become a
	 * HistoryRecord that is posted as "update_last_his", the history-needs-update flag is cleared,
	 * and a list refresh is posted. Any exception, such as obj not being a Long, is swallowed.
	 * Runnables posted through postDelayed skip this callback and simply run.
	 */
	public final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			if (message.what == 111) {
				try {
					HistoryRecord record = new HistoryRecord();
					record.setHeartRate(message.arg1);
					record.setTimestamp((Long) message.obj);
					EventDispatcher.getDefault().post(new DataEvent("update_last_his", record));
					preferences.setHistoryNeedsUpdate(false);
					EventDispatcher.getDefault().post(new DataEvent("update_history_list", null));
				} catch (Exception e) {
				}
			}
			return true;
		}
	});

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to the helper after the superclass has seen it.
		helper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first; only a second press leaves the activity.
		if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawers();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and before initLayout inflates views, so the
		// inflated views pick it up.
		ThemeUtils.apply(this);
		super.onCreate(savedInstanceState);

		initLayout(savedInstanceState);

		helper.attach(this);
		helper.onCreate(savedInstanceState);

		cancelSyncNotification();

		analytics = ((App) getApplication()).getAnalytics();
		Bundle params = new Bundle();
		params.putString("item_category", "screen");
		params.putString("item_name", "Main Activity");
		analytics.logEvent("view_item", params);

		AdsInitializer ads = new AdsInitializer(this, adsManager);

		checkPlayServices();

		finishIfLauncherDuplicate();

		adsManager.init();

		//Save Last Open App Version
		String version = AppUtils.getVersionName(this);
		// Only a real version name is stored; the "unknown" result is skipped.
		if (!version.contentEquals("unknown")) {
			preferences.setLastOpenVersion(version);
		}

		//Check Last Check Remote
		boolean requestChecking = false;
		long lastCheckTime = preferences.getLastRemoteCheck();
		// A stored 0 (first run) only records the current time, so no check is requested on first
		// launch. Example: last check at T and now T plus 13 hours gives requestChecking true and
		// a new stamp.
		if (lastCheckTime == 0) {
			lastCheckTime = System.currentTimeMillis();
			preferences.setLastRemoteCheck(lastCheckTime);
		} else {
			// 12 hours
			if (System.currentTimeMillis() >= (lastCheckTime + 43200000L)) {
				requestChecking = true;
				preferences.setLastRemoteCheck(System.currentTimeMillis());
			}
		}

		// The stamp is already updated even when no network is available, so a missed check waits
		// another 12 hours. Storing the constant afterwards means a version mismatch triggers
		// billing setup only once.
		if ((requestChecking || preferences.getVersionCode() != 232450185) && AppUtils.isNetworkAvailable(this)) {
			setupBilling();
			preferences.setVersionCode(232450185);
		}
	}

	/**
	 * Finishes the activity and exits the process when the availability check does not report 1.
	 */
	public class PlayServicesChecker {
		public PlayServicesChecker() {
		}

		public void verifyAndExit() {
			// Any result other than 1 finishes the activity and ends the process; there is no
			// retry.
			int result = ServiceStatus.check(MainActivity.this, ServiceInfo.get(), 1);
			if (result != 1) {
				finish();
				System.exit(0);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);

		sortMenuItem = menu.findItem(R.id.sort_menu);
		Drawable icon = new IconDrawable(this).icon(GoogleMaterial.Icon.gmd_filter_list).color(Color.WHITE).sizeDp(20);
		sortMenuItem.setIcon(icon);
		graphMenuItem = menu.findItem(R.id.graph_menu);
		icon = new IconDrawable(this).icon(GoogleMaterial.Icon.gmd_insert_chart).color(Color.WHITE).sizeDp(20);
		graphMenuItem.setIcon(icon);
		feedbackMenuItem = menu.findItem(R.id.feedback);
		rateMenuItem = menu.findItem(R.id.rate);
		moreMenuItem = menu.findItem(R.id.more);

		// Tab 2 (history) shows sort and graph and hides feedback, rate and more; every other tab
		// does the reverse. The page listener in setupTabs keeps this in step after the menu
		// exists.
		if (currentTab != 2) {
			sortMenuItem.setVisible(false);
			graphMenuItem.setVisible(false);
		} else {
			feedbackMenuItem.setVisible(false);
			rateMenuItem.setVisible(false);
			moreMenuItem.setVisible(false);
		}

		menu.findItem(R.id.sort_none).setIcon(DrawableUtils.getDrawable(this, R.drawable.filter_menu_all));
		menu.findItem(R.id.sort_general).setIcon(DrawableUtils.getDrawable(this, R.drawable.filter_menu_general));

		// Non-premium users see lock icons on the four premium filters; choosing one still goes
		// through applySortFilter, which opens the premium dialog.
		if (adsManager.isPremium()) {
			menu.findItem(R.id.sort_rest).setIcon(DrawableUtils.getDrawable(this, R.drawable.filter_menu_rest));
			menu.findItem(R.id.sort_after_ex).setIcon(DrawableUtils.getDrawable(this, R.drawable.filter_menu_aft_ex));
			menu.findItem(R.id.sort_before_ex).setIcon(DrawableUtils.getDrawable(this, R.drawable.filter_menu_bf_ex));
			menu.findItem(R.id.sort_heavy_ex).setIcon(DrawableUtils.getDrawable(this, R.drawable.filter_menu_hv_ex));
		} else {
			menu.findItem(R.id.sort_rest).setIcon(DrawableUtils.getDrawable(this, R.drawable.filter_menu_lock));
			menu.findItem(R.id.sort_after_ex).setIcon(DrawableUtils.getDrawable(this, R.drawable.filter_menu_lock));
			menu.findItem(R.id.sort_before_ex).setIcon(DrawableUtils.getDrawable(this, R.drawable.filter_menu_lock));
			menu.findItem(R.id.sort_heavy_ex).setIcon(DrawableUtils.getDrawable(this, R.drawable.filter_menu_lock));
		}

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		binding = null;
	}

	@Subscribe
	public void onEvent(final AdsEvent event) {
		if (event.action.equalsIgnoreCase("HIDE_ADS")) {
			// hideAds runs one second later on the main-thread handler.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideAds();
				}
			}, 1000);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return this new intent rather than the one that first started
		// the activity.
		setIntent(intent);

		Intent i = getIntent();
		if (i != null) {
			String action = i.getStringExtra("EXTRA_ACTION_MEASURE_FROM_NOTIFICATION");
			if (action != null) {
				if (action.equalsIgnoreCase("ACTION_MEASURE_NOW")) {
					// The notification action jumps to the measure page (index 1) and starts a
					// measurement if the fragment's presenter exists; otherwise it is quietly
					// ignored.
					if (viewPager != null && measureFragment != null) {
						viewPager.setCurrentItem(1);
						if (measureFragment.presenter != null)
							((MeasurePresenter) measureFragment.presenter).startMeasure();
					}
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			drawerLayout.openDrawer(GravityCompat.START);
		} else if (id == R.id.rate) {
			AppUtils.rateApp(this);
		} else if (id == R.id.about) {
			startActivity(new Intent(this, AboutActivity.class));
		} else if (id == R.id.graph_menu) {
			startActivity(new Intent(this, HistoryChartActivity.class));
		} else if (id == R.id.feedback) {
			AppUtils.sendFeedback(this);
		} else if (id == R.id.more) {
			try {
				startActivity(AppUtils.getMoreAppsIntent());
			} catch (Exception e) {
			}
		} else if (id == R.id.sort_none || id == R.id.sort_general || id == R.id.sort_rest || id == R.id.sort_after_ex || id == R.id.sort_before_ex || id == R.id.sort_heavy_ex) {
			applySortFilter(id);
		}

		// Every branch falls through, so the return value always comes from the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		helper.onPause();
		// Detaching the handler stops service messages from reaching this activity while it is
		// paused; onResume attaches it again.
		DataLayerListenerService.setHandler(null);

		ResultFragment resultFragment = (ResultFragment) getSupportFragmentManager().
				findFragmentByTag("RESULT_FRAGMENT");
		if (resultFragment != null) {
			resultFragment.onHostPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (preferences.shouldOpenHistory()) {
			// This reaches this activity's own subscriber because onStart, which registers it,
			// runs before onResume.
			EventDispatcher.getDefault().post(new ActionEvent("CHANGE_TAB_FROM_MEASURE", 2));
		}

		cancelSyncNotification();

		if (preferences.isSyncEnabled() && !preferences.isSyncConnected()) {
			// A reconnect is tried only while sync is on but not connected, and only if the helper
			// has made no attempt yet.
			if (helper.connectAttempts < 1) {
				helper.attach(this);
				helper.connect();
			}
		}

		DataLayerListenerService.setHandler(handler);

		try {
			if (preferences.isHistoryNeedsUpdate()) {
				EventDispatcher.getDefault().post(new DataEvent("update_history_list", null));
			}
		} catch (Exception e) {
		}

		// Reopens the consent guard for the next CHECK_EU_CONSENT event.
		consentChecked = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tab", currentTab);
		helper.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registration comes before the post, so this activity receives its own consent-check
		// event.
		EventDispatcher.getDefault().register(this);
		EventDispatcher.getDefault().post(new ActionEvent("CHECK_EU_CONSENT", -1));

		helper.onStart();
	}

	@Override
	public void onStop() {
		// Unregistering before super.onStop stops events from arriving once the activity is
		// stopped.
		EventDispatcher.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public PresenterFactory<MainPresenter> getPresenter() {
		return presenterRef;
	}

	@Override
	public void startPurchase(AppComponent removeAdsRequest) {
		// Builds the main component from the given app component and injects into this activity,
		// filling the @Injected fields.
		MainComponentFactory.builder().appComponent(removeAdsRequest).mainModule(new MainModule(new MainRepository())).build().inject(this);
	}

	@Override
	public void onLatestMeasure(List<LatestMeasure> dataLatestMeasure) {
		// Only the first entry is used; an empty list changes nothing.
		if (dataLatestMeasure.size() > 0) {
			LatestMeasure latestMeasure = dataLatestMeasure.get(0);

			String latestTime = latestMeasure.getTime();
			// A notification needs all of the following: a time other than "none", 12 hours
			// (43200000 ms) since the last measure check, no dismissal for that time value, no
			// premium, and no installed package named by the time string.
			if (!latestTime.equalsIgnoreCase("none") && System.currentTimeMillis() >= preferences.getLastMeasureCheck() + 43200000L && !preferences.isMeasureDismissed(latestTime) &&
					!adsManager.isPremium() && !AppUtils.isPackageInstalled(this, latestTime)) {
				showAutoMeasureNotification(latestMeasure.getTitle(), latestMeasure.getMessage(), latestMeasure.getTime(), latestMeasure.getBpm(), latestMeasure.getState(), latestMeasure.getNote(), latestMeasure.getDate());
			}

			// The check time and id are stored for any non-empty list, even when no notification
			// was shown.
			preferences.setLastMeasureCheck(System.currentTimeMillis());
			preferences.setLatestMeasureId(latestMeasure.getId());
		}
	}

	@Override
	public void checkVersionUpgrade() {
		if (AppUtils.isNetworkAvailable(this)) {
			if (preferences.isAutoCheckEnabled() && !adsManager.isPremium()) {

				long lastCheck = preferences.getLastMeasureCheck();
				// A stored 0 stamps the current time, so the first call loads only if the stored
				// version code is below the constant.
				if (lastCheck == 0) {
					lastCheck = System.currentTimeMillis();
					preferences.setLastMeasureCheck(lastCheck);
				}

				if (System.currentTimeMillis() >= (lastCheck + 43200000L) || preferences.getVersionCode() < 232450116) {
					if (presenter != null)
						((MainPresenter) presenter).loadLatestMeasure();

					if (preferences.getVersionCode() < 232450116) {
						int versionCode = 0;
						try {
							PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
							versionCode = pInfo.versionCode;
						} catch (PackageManager.NameNotFoundException ex) {
						}
						// If the package lookup fails, 0 is stored, so the version condition stays
						// true on later calls.
						preferences.setVersionCode(versionCode);
					}
				}
			}
		}
	}

	public final void cancelSyncNotification() {
		NotificationManager notificationManager =
				(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels notification 4 locally, then sends a DISMISS intent to a service carrying the
		// same id.
		notificationManager.cancel(4);

		Intent intentCon = new Intent("com.garteno.heartrate.synchronizednotifications.DISMISS");
		intentCon.putExtra("notification-id", 4);
		int flagMutable = 0;
		// FLAG_IMMUTABLE is added only above API 30; older versions get FLAG_UPDATE_CURRENT alone.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
			flagMutable = PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pendingDelete = PendingIntent.getService(this, 0, intentCon, (PendingIntent.FLAG_UPDATE_CURRENT | flagMutable));
		try {
			pendingDelete.send();
		} catch (PendingIntent.CanceledException e) {

		}
	}

	public final void finishIfLauncherDuplicate() {
		if (!isTaskRoot()) {
			// Android launched another instance of the root activity into an existing task
			//  so just quietly finish and go away, dropping the user back into the activity
			//  at the top of the stack (ie: the last state of this task)
			Intent intent = getIntent();
			String intentAction = intent.getAction();
			// Only a LAUNCHER plus MAIN start finishes the duplicate; other intents, such as one
			// from a notification, keep this instance.
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
				finish();
			}
		}
	}

	public final void checkPlayServices() {
		new PlayServicesChecker().verifyAndExit();
	}

	public final void setupNavigation() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBarView actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeIndicator(R.drawable.ic_menu);
			actionBar.setShowHomeAsUp(true);
		}

		// Set up the navigation drawer.
		drawerLayout = findViewById(R.id.drawer_layout);
		// setupNavigation also runs from the consent check, so the old listener is removed first
		// to stop the callbacks from stacking.
		if (drawerListener != null) {
			drawerLayout.removeDrawerListener(drawerListener);
		}
		drawerListener = new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				if (bannerContainer != null) {
					// INVISIBLE hides the banner while the drawer moves but keeps its space in the
					// layout.
					bannerContainer.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				// Opening the drawer stops any running measurement and lets the screen turn off
				// again.
				EventDispatcher.getDefault().post(new ActionEvent("STOP_MEASURE", -1));
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				if (bannerContainer != null) {
					bannerContainer.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onDrawerStateChanged(int newState) {
			}
		};
		drawerLayout.addDrawerListener(drawerListener);

		navView = findViewById(R.id.nav_view);
		navView.setNavigationItemSelectedListener(
				new NavigationView.OnNavigationItemSelectedListener() {
					@Override
					public boolean onNavigationItemSelected(MenuItem menuItem) {
						// Destination items go through pendingIntent and are started once.
						// Feedback and rate act directly with pendingIntent null. Returning false
						// leaves the item unselected in the drawer.
						drawerLayout.closeDrawers();
						if (menuItem.getItemId() == R.id.nav_settings) {
							pendingIntent = new Intent(MainActivity.this, SettingActivity.class);
						} else if (menuItem.getItemId() == R.id.nav_about) {
							pendingIntent = new Intent(MainActivity.this, AboutActivity.class);
						} else if (menuItem.getItemId() == R.id.nav_history_chart) {
							pendingIntent = new Intent(MainActivity.this, HistoryChartActivity.class);
						} else if (menuItem.getItemId() == R.id.nav_shop) {
							pendingIntent = null;
							pendingIntent = new Intent(MainActivity.this, RemoveAdsActivity.class);
						} else if (menuItem.getItemId() == R.id.nav_feedback) {
							pendingIntent = null;
							AppUtils.sendFeedback(MainActivity.this);
						} else if (menuItem.getItemId() == R.id.nav_more_app) {
							pendingIntent = AppUtils.getMoreAppsIntent();
						} else if (menuItem.getItemId() == R.id.nav_privacy) {
							pendingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.example/privacy.html"));
						} else if (menuItem.getItemId() == R.id.nav_rate) {
							pendingIntent = null;
							AppUtils.rateApp(MainActivity.this);
						}

						if (pendingIntent != null) {
							startActivity(pendingIntent);
							pendingIntent = null;
						}

						return false;
					}
				});

		// Icons are matched to menu items by index in setMenuIcons, so this order must follow the
		// nav menu's item order.
		IconType[] icons = {GoogleMaterial.Icon.gmd_insert_chart, GoogleMaterial.Icon.gmd_settings,
				GoogleMaterial.Icon.gmd_shopping_cart,
				GoogleMaterial.Icon.gmd_info, GoogleMaterial.Icon.gmd_feedback,
				GoogleMaterial.Icon.gmd_more, GoogleMaterial.Icon.gmd_lock, GoogleMaterial.Icon.gmd_star};
		setMenuIcons(navView.getMenu(), icons);

		// The rate entry is hidden when rate prompts are disabled.
		if (!adsManager.isRateEnabled()) {
			MenuItem menuShop = navView.getMenu().findItem(R.id.nav_rate);
			if (menuShop != null)
				menuShop.setVisible(false);
		}
	}

	public final void setMenuIcons(Menu menu, IconType[] icons) {
		// Items that have a submenu get no icon but still take up their index in icons; a menu
		// longer than the array would overrun it.
		for (int i = 0; i < menu.size(); i++) {
			if (!menu.getItem(i).hasSubMenu()) {
				IconDrawable materialDrawableIcon = new IconDrawable(this, icons[i]).
						color((getResources().getColor(R.color.drawer_dark_primary_icon)));
				menu.getItem(i).setIcon(materialDrawableIcon);
			}

		}
	}

	public final void setupBilling() {
		billingLifecycle = ((App) getApplication()).getBillingLifecycle();
		// Adding the billing object as an observer ties it to this activity's lifecycle. The
		// purchases observer is also scoped to this activity and passes only non-null lists to
		// applyPurchases.
		getLifecycle().addObserver(billingLifecycle);
		billingLifecycle.purchases.observe(this, new ValueObserver<List<Purchase>>() {
			@Override
			public void onChanged(List<Purchase> purchases) {
				if (purchases != null) {
					applyPurchases(purchases);
				}
			}
		});
	}

	public final void applySortFilter(int id) {
		// Without premium only "none" and "general" filters go out as a FilterEvent; the rest open
		// the premium dialog.
		if (!adsManager.isPremium() && id != R.id.sort_none && id != R.id.sort_general) {
			super.showPremiumDialog();
		} else {
			EventDispatcher.getDefault().post(new FilterEvent("FILTER", id));
		}
	}

	public final void initLayout(Bundle savedInstanceState) {
		binding = ActivityMainBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());

		contentFrame = binding.contentFrame;
		LinearLayout mainContainer = binding.mainContainer;

		// Navigation is set up before the view pager, so the toolbar and drawer exist when the
		// tabs attach.
		setupNavigation();
		setupViewPager(savedInstanceState);
	}

	public final void setupTabs(ViewPager pViewPager) {
		// The order of addFragment sets the page indices used elsewhere: 1 in onNewIntent, 2 for
		// the history menu items.
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		pagerAdapter.addFragment(new HelpFragment(), getString(R.string.tab_help));
		measureFragment = new MeasureFragment();
		pagerAdapter.addFragment(measureFragment, getString(R.string.tab_measure));
		historyFragment = new HistoryFragment();
		pagerAdapter.addFragment(historyFragment, getString(R.string.tab_history));
		pViewPager.setAdapter(pagerAdapter);
		pViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentTab = position;
				System.err.println(position);
				if (sortMenuItem != null) {
					sortMenuItem.setVisible(position == 2);
				}
				if (graphMenuItem != null) {
					graphMenuItem.setVisible(position == 2);
				}
				// rate and more are assigned together with feedback in onCreateOptionsMenu, so
				// checking feedback covers all three.
				if (feedbackMenuItem != null) {
					if (position != 2) {
						feedbackMenuItem.setVisible(true);
						rateMenuItem.setVisible(true);
						moreMenuItem.setVisible(true);
					} else {
						feedbackMenuItem.setVisible(false);
						rateMenuItem.setVisible(false);
						moreMenuItem.setVisible(false);
					}
				}

				// Leaving for the help or history page lets the screen turn off again.
				if (position == 2 || position == 0) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
						  int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		pagerAdapter.refresh();
	}

	public final void applyPurchases(List<Purchase> purchases) {
		Map<String, Boolean> bought = new HashMap<>();
		// A purchase counts only when ˊ() returns 1 and ᐝ() is true; it is keyed by the first
		// entry of ˏ().
		for (Purchase purchase : purchases) {
			if (purchase.ˊ() == 1) {
				boolean ack = purchase.ᐝ();
				if (ack) {
					bought.put((String) purchase.ˏ().get(0), true);
				}
			}
		}

		// Each product id sets its flag and its absence clears it. Example: one qualifying premium
		// purchase gives premium true, the other three false, and one showAds call. An empty list,
		// or one where nothing qualifies, clears all four flags and calls showAds.
		if (bought.size() > 0) {
			if (bought.containsKey("com.garteno.heartrateplus.platinum")) {
				preferences.setPlatinum(true);
				showAds();
			} else {
				preferences.setPlatinum(false);
			}

			if (bought.containsKey("com.garteno.heartrateplus.premium")) {
				preferences.setPremium(true);
				showAds();
			} else {
				preferences.setPremium(false);
			}

			if (bought.containsKey("com.garteno.heartrateplus.history")) {
				preferences.setHistoryUnlocked(true);
			} else {
				preferences.setHistoryUnlocked(false);
			}

			if (bought.containsKey("com.garteno.heartrateplus.automeasure")) {
				preferences.setAutoMeasureUnlocked(true);
			} else {
				preferences.setAutoMeasureUnlocked(false);
			}
		} else {
			preferences.setPlatinum(false);
			preferences.setPremium(false);
			preferences.setHistoryUnlocked(false);
			preferences.setAutoMeasureUnlocked(false);
			showAds();
		}
	}

	public final void setupViewPager(Bundle savedInstance) {
		viewPager = binding.viewPager;
		// A limit of 2 keeps all three pages alive, so the measure and history fragments keep
		// their state when off screen.
		viewPager.setOffscreenPageLimit(2);
		if (viewPager != null) {
			setupTabs(viewPager);
		}

		TabLayout tabLayout = binding.tabLayout;
		tabLayout.setupWithViewPager(viewPager);

		// A saved tab is restored; otherwise the pager opens on the measure page (1).
		if (savedInstance != null) {
			currentTab = savedInstance.getInt("tab");
			viewPager.setCurrentItem(currentTab);
		} else {
			int defaultTab = 1;
			viewPager.setCurrentItem(defaultTab);
		}
	}

	@Override
	public void showAds() {
		// Nothing happens unless the ads manager allows ads. Analytics collection is turned on,
		// and the banner appears 2 seconds later unless a HIDE_BANNER event has set bannerHidden.
		if (adsManager.canShowAds()) {
			analytics.setCollectionEnabled(true);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (bannerContainer != null && !bannerHidden) {
						bannerContainer.setVisibility(View.VISIBLE);
					}
				}
			}, 2000);
		}
	}

	@Subscribe
	public void onEvent(final ActionEvent event) {
		if (event.action.equalsIgnoreCase("CHANGE_TAB_FROM_MEASURE")) {
			// The event value is used directly as the page index, such as 2 for history.
			viewPager.setCurrentItem(event.value);
			new StringBuilder().append("Change tab: ").append(event.value);
		} else if (event.action.equalsIgnoreCase("SHOW_ADS")) {
			showAds();
		} else if (event.action.equalsIgnoreCase("SHOW_BANNER_ADS_OPEN")) {
			// bannerHidden is cleared before showAds, so the delayed runnable will show the
			// banner.
			bannerHidden = false;
			showAds();
		} else if (event.action.equalsIgnoreCase("HIDE_BANNER_ADS_OPEN")) {
			bannerHidden = true;
			if (bannerContainer != null)
				bannerContainer.setVisibility(View.GONE);
		} else if (event.action.equalsIgnoreCase("CHECK_EU_CONSENT")) {
			// Only non-premium users are checked, and only when consent is required or the user is
			// in the EEA. A status reading "UNKNOWN" that has not been handled since the last
			// onResume marks the check as done and rebuilds the navigation.
			if (!adsManager.isPremium()) {
				if (preferences.isConsentRequired()) {
					if (ConsentInformation.getInstance(this).getConsentStatus().toString().
							equalsIgnoreCase("UNKNOWN") && !consentChecked) {
						consentChecked = true;
						setupNavigation();
					}
				} else if (preferences.isInEea()) {
					if (ConsentInformation.getInstance(this).getConsentStatus().toString().
							equalsIgnoreCase("UNKNOWN") && !consentChecked) {
						consentChecked = true;
						setupNavigation();
					}
				}
			}
		}
	}
}
