/*
 * Main screen of a heart-rate app: three swipeable tabs (home, measure, history), a navigation
 * drawer, an options menu, and a banner ad area shown only to unlicensed users. onCreate runs in a
 * fixed order: it loads preferences and checks permissions, may start a background promotion
 * fetch, sends one analytics screen hit, then builds the drawer, tabs and banner. onResume and
 * onPause attach and detach per-visit state: ad views, the measuring session's connection, and the
 * data-layer handler. Licence state, the ad-network split and the last-seen version live in
 * preferences and are copied into fields by loadPreferences. The promotion fetch writes them back
 * when it finishes and then rebuilds the banner.
 */
package com.garteno.heartrateplus;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.SSLContext;

import o.AppCompatActivity;
import o.AppPrefs;
import o.AppSettings;
import o.AppEvent;
import o.AppInitializer;
import o.AdLoadListener;
import o.AnalyticsCore;
import o.Analytics;
import o.BoolParser;
import o.ClassLoaderHelper;
import o.CrashReporter;
import o.DataCallback;
import o.DialogClickListener;
import o.Drawer;
import o.DrawerBuilder;
import o.DrawerItem;
import o.DrawerItemListener;
import o.DrawerListener;
import o.DividerDrawerItem;
import o.EventBus;
import o.FontAwesome;
import o.FragmentManager;
import o.FragmentPagerAdapter;
import o.FragmentTransaction;
import o.GmsAdListener;
import o.HeartRateSettings;
import o.HistoryFragment;
import o.HitBuilders;
import o.HitTask;
import o.HomeFragment;
import o.LicenseManager;
import o.MeasureFragment;
import o.MeasureSession;
import o.PageChangeListener;
import o.PermissionChecker;
import o.PermissionRequester;
import o.PrimaryDrawerItem;
import o.RegistryListener;
import o.SecondaryDrawerItem;
import o.ServiceRegistry;
import o.StartupTasks;
import o.Subscribe;
import o.TabLayout;
import o.TaskDispatcher;
import o.TestDataFragment;
import o.Tracker;
import o.UiEvent;
import o.UpdateCallback;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainTabActivity extends AppCompatActivity {

	/**
	 * Delta table read by decodeChars: each entry turns the previous character code into the next
	 * one.
	 */
	private static final short[] charData = {32, -84, -55, 65, 284, 298, 359, 242, 279, 303, 303, 298, 289, 299, 291, 360, 238, 299, 300, 279, 294, 298, 313, 277, 311, 285, 300, 287, 298, 365, 265, 276, 288, 291, 322, 283, 295, 329, 262, 279, 307, 283, 309, 285, 291, 381,
			-382};
	private static int charKey = 246;

	/**
	 * Source table for decodeBytes; arguments taken from its own entries also choose the lengths
	 * and offsets used when reading it.
	 */
	private static final byte[] byteData = {12, 33, -1, -59, -11, 35, -20, -33, 18, -31, 55, -50, 46, -42, 26, -8, 9, 30, -16, 8, 12, -40, 19, 31, -1, -45, 39, 36, -23, 23, -27, -22, 26, -24, 26, 38, -66, 34, 8, 31, -6, -27, -2, -29, 38, -35, 42, 17, -16, -35, 42, 19,
			6, 2, 1, 1, 8, -5, 8, 2, 2, 1, 1, 3, 1, 0, 4, 0, -39, 43, 6, 4, -4, 4, 2, 4, -2, 4, -1, 4, 2, 6, 3, -6, -10, 2, 6, -1, 59, 13, 2, -48, -13, 9, 61, -70, 15, 6, -13, 3, 8, 14, -15, 0, 2, 0, 74, -51, -10, 4, 64, -56, -3, 12, 1, -17, 76, -64,
			10, -6, 67, -63, 0, 5, 4, 0, 16, -13, 2, 67, 12, -76, 70, 12, -76, 4, 54, -50, -13, 2, 69, -65, -3, 21, 55, -9, 3, 0, 6, 7, 2, 0, 1, 2, 5, 2, -5, 1, 8, -1, 7, 3, -6, 6, -2, 0, 9, 3, -3, 1, 7, 3};

	/**
	 * Static, so it outlives the activity; onSaveInstanceState saves it under "tab" and
	 * setupViewPager restores it.
	 */
	public static int currentTab = 1;
	private static final String TAG = MainTabActivity.class.getSimpleName();

	private MeasureFragment measureFragment;
	private Analytics analytics;
	private Tracker tracker;
	private AdView facebookAdView;
	private com.google.android.gms.ads.AdView googleAdView;
	private AppPrefs prefs;
	private HistoryFragment historyFragment;

	/**
	 * Holds the three tab fragments in the order home, measure, history; onResume throws it away
	 * and rebuilds it when the session toggle changes.
	 */
	private TabPagerAdapter tabAdapter = null;
	private ViewPager viewPager = null;

	/**
	 * Copies of the "LICENSELK" and "SERVERCHECK" preferences, refreshed by loadPreferences on
	 * create and on every resume.
	 */
	private boolean licensed = false;
	private boolean serverChecked = false;

	/**
	 * Store page opened by the upgrade menu item; its data URI is set in onCreate.
	 */
	private Intent storeIntent = new Intent(Intent.ACTION_VIEW);

	private Drawer drawer = null;

	/**
	 * Session toggle value the tabs were last built for; onResume rebuilds the tabs when
	 * AppSettings.sessionToggle differs from it.
	 */
	private boolean lastSessionFlag = false;
	/**
	 * Kept so that onResume can pass the creation bundle to setupViewPager when it rebuilds the
	 * tabs later.
	 */
	private Bundle savedState = null;
	private int lastVersion = 0;

	/**
	 * Given to DataLayerListenerService at the end of onResume and cleared in onPause, so it is
	 * registered only while the activity is resumed.
	 */
	private Handler resultHandler = new Handler(new DataCallback(this));

	private Date lastDate = null;
	private int retryLimit = 16;
	private boolean sessionStarted = false;

	private Handler updateHandler = new Handler(new UpdateCallback(this));

	private AlertDialog dialog = null;
	/**
	 * Percentage threshold for choosing the Facebook banner, with -1 as the default; setupAds
	 * compares a random number from 0 to 99 against it.
	 */
	private int facebookAllocation = -1;

	/**
	 * Guards that let loadGoogleAd and loadFacebookAd run once per setupAds pass; setupAds resets
	 * both to false.
	 */
	private boolean adRequested = false;
	private boolean bannerShown = false;

	/**
	 * Static setter for the private flag; once the flag is true, later loadGoogleAd calls do
	 * nothing until setupAds clears it.
	 */
	public static boolean markAdRequested(MainTabActivity activity) {
		activity.adRequested = true;
		return true;
	}

	/**
	 * Static setter for the private flag; once the flag is true, later loadFacebookAd calls do
	 * nothing until setupAds clears it.
	 */
	public static boolean markBannerShown(MainTabActivity activity) {
		activity.bannerShown = true;
		return true;
	}

	/**
	 * Static entry points that let listener classes outside the activity start a banner load of
	 * either kind.
	 */
	public static void requestGoogleAd(MainTabActivity activity) {
		activity.loadGoogleAd();
	}

	public static Drawer getDrawer(MainTabActivity activity) {
		return activity.drawer;
	}

	public static void requestFacebookAd(MainTabActivity activity) {
		activity.loadFacebookAd();
	}

	public static Intent getStoreIntent(MainTabActivity activity) {
		return activity.storeIntent;
	}

	public static HistoryFragment getHistoryFragment(MainTabActivity activity) {
		return activity.historyFragment;
	}

	public static AlertDialog getDialog() {
		return null;
	}

	public static String getTag() {
		return TAG;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registers for @Subscribe events such as onEvent; onStop unregisters, so events arrive
		// only between onStart and onStop.
		EventBus.getDefault().register(this);
		
		FlurryAgent.onStartSession(this, AppSettings.flurryKey);
		
		MeasureSession session = MeasureSession.getInstance();
		// Reconnects only when a session connection already exists and AppSettings.adsEnabled is
		// set.
		if (!(session.connection == null)) {
			if (AppSettings.adsEnabled) {
				session.prepare();
				session.connection.connect();
			}
		}
	}

	@Override
	protected void onStop() {
		EventBus.getDefault().unregister(this);
		FlurryAgent.onEndSession(this);
		
		super.onStop();
	}

	@Override
	protected void onPause() {
		// The Google banner is paused here and resumed in onResume, so it does no work while the
		// activity is hidden.
		if (googleAdView != null) {
			googleAdView.pause();
		}
		
		// Clears keep-screen-on so the display can sleep once the activity leaves the foreground.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		MeasureSession session = MeasureSession.getInstance();
		// Disconnects only a connection that exists and is live; onStart and onResume reconnect
		// it.
		if (!(session.connection == null) && session.connection.isConnected()) {
			session.connection.disconnect();
		}
		
		DataLayerListenerService.setHandler(null);
		super.onPause();
		
		// The test data fragment is looked up by its tag; when it is absent, nothing is done.
		Fragment currentFrag = getSupportFragmentManager().findFragmentByTag("TEST_DATA");
		if (currentFrag != null) {
			((TestDataFragment) currentFrag).setActive(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume removes notification 4 and reloads preferences, so licence changes made
		// elsewhere take effect here.
		cancelNotification();
		loadPreferences();
		if (googleAdView != null) {
			googleAdView.resume();
			// A licence bought while the activity was paused hides whichever banner views already
			// exist.
			if (licensed) {
				googleAdView.setVisibility(LinearLayout.GONE);
			}
		}
		if (facebookAdView != null) {
			if (licensed) {
				facebookAdView.setVisibility(AdView.GONE);
			}
		}
		// Rebuilds the pager only when a refresh is requested and the session toggle changed since
		// the last build. The old measure and history fragments are removed in separate
		// transactions before new ones are created, so stale instances don't stay in the fragment
		// manager.
		if (AppSettings.needsRefresh && AppSettings.sessionToggle != lastSessionFlag) {
			tabAdapter.fragments.clear();
			tabAdapter.titles.clear();
			tabAdapter = null;
			viewPager = null;
			FragmentManager fm = getSupportFragmentManager();
			if (measureFragment != null) {
				FragmentTransaction measureTransaction = fm.beginTransaction();
				measureTransaction.remove(measureFragment);
				measureTransaction.commit();
			}
			if (historyFragment != null) {
				FragmentTransaction historyTransaction = fm.beginTransaction();
				historyTransaction.remove(historyFragment);
				historyTransaction.commit();
			}
			// Reuses the bundle from onCreate, so a rebuilt pager returns to the saved tab rather
			// than the default one.
			setupViewPager(savedState);
			lastSessionFlag = AppSettings.sessionToggle;
		}
		
		// Index 1 is the measure tab, because setupTabAdapter adds home, measure and history in
		// that order.
		if (measureFragment == null) {
			measureFragment = (MeasureFragment) tabAdapter.fragments.get(1);
		}
		
		// Asks the history tab to reload its list. The pending flag is cleared only if the post
		// did not throw.
		try {
			EventBus.getDefault().post(new UiEvent("update_history_list", -1));
			AppSettings.setHistoryPending(false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (AppSettings.adsEnabled) {
			if (!AppSettings.adsRemoved) {
				// Reconnects the ad session at most while it has had fewer than two retries.
				// Setting its activity first gives it this instance.
				if (MeasureSession.getInstance().retries < 2) {
					MeasureSession.getInstance().activity = this;
					MeasureSession session = MeasureSession.getInstance();
					session.prepare();
					session.connection.connect();
				}
			}
		}

		// Removes the reminder alarm when reminders are off; a reminderTime of -1 starts the
		// measurement alarm.
		if (!AppSettings.reminderEnabled) {
			AlarmHelper.cancelReminder(this);
		}
		
		if (AppSettings.reminderTime == -1) {
			AlarmHelper.startMeasurementAlarm(this);
		}
    	
    	DataLayerListenerService.setHandler(resultHandler);
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// Stores the intent first, so later getIntent calls see it. Only the "ACTION_MEASURE_NOW"
		// extra (case-insensitive) triggers an action.
		setIntent(intent);
		Intent newIntent = getIntent();
		if (newIntent != null) {
			String newString = newIntent.getStringExtra("EXTRA_ACTION_MEASURE_FROM_NOTIFICATION");
			if (newString != null) {
				if (newString.equalsIgnoreCase("ACTION_MEASURE_NOW")) {
					if (viewPager != null) {
						if (measureFragment != null) {
							// Switches to the measure tab (index 1) before starting, and only when
							// both the pager and the fragment already exist.
							viewPager.setCurrentItem(1);
							measureFragment.startMeasurement();
						}
					}
				}
			}
		}
	}
	
	private void cancelNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Removes notification id 4 locally, then sends a DISMISS request with the same id so the
		// paired notification is dismissed as well.
		notificationManager.cancel(4);
		
		Intent cancelIntent = new Intent("com.garteno.heartrate.synchronizednotifications.DISMISS");
        cancelIntent.putExtra("notification-id", 4);
        PendingIntent pendingCancelIntent = PendingIntent.getService(this, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        try {
			pendingCancelIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the Google banner; a Facebook banner is destroyed only when loadGoogleAd or
		// loadFacebookAd replaces it.
		if (googleAdView != null) {
			googleAdView.destroy();
		}

		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request 100 is the camera request from requestCameraPermission. Anything other than
		// exactly one granted result shows the blocking dialog.
		if (requestCode == 100) {
			if (!(grantResults.length == 1) || !(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				showPermissionDialog(true);
			} else {
				// On a grant, the start dialog is closed and either measuring begins or the start
				// dialog is shown once, depending on HeartRateSettings.dialogShown.
				EventBus.getDefault().post(new AppEvent("close_start_dialog", -1));
				if (HeartRateSettings.dialogShown) {
					EventBus.getDefault().post(new AppEvent("start_hr", -1));
				} else {
					EventBus.getDefault().post(new AppEvent("show_start_dialog", -1));
					HeartRateSettings.setDialogShown(true);
	            }
			}
		}
		// Request 101 is the body-sensors request from requestBodySensorsPermission. On a grant,
		// it does the licence prompt that checkPermissions skipped, records the session flag, then
		// starts measuring or shows the start dialog.
		if (requestCode == 101) {
			if (!(grantResults.length == 1) || !(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				showPermissionDialog(false);
			} else {
				LicenseManager.promptLicense(this);
				lastSessionFlag = AppSettings.sessionToggle;
				EventBus.getDefault().post(new AppEvent("close_start_dialog", -1));
				if (HeartRateSettings.hrReady) {
					EventBus.getDefault().post(new AppEvent("start_hr", -1));
				} else {
					EventBus.getDefault().post(new AppEvent("show_start_dialog", -1));
					HeartRateSettings.setDialogShown(false);
	            }
			}
		}
	}

	/**
	 * The flag picks between the heart-rate-feature text and the camera text. The dialog can't be
	 * cancelled, so the user must press OK and DialogClickListener handles what happens next.
	 */
	private void showPermissionDialog(boolean notifyAdvanced) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainTabActivity.this);
		if (notifyAdvanced) {
			builder.setTitle(getString(R.string.heartrate_feature_title));
			builder.setMessage(getString(R.string.heartrate_feature_permission_message));
		} else {
			builder.setTitle(getString(R.string.permission_camera_title));
			builder.setMessage(getString(R.string.permission_camera_message));
		}
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.button_ok, new DialogClickListener(this));
		builder.show();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Kept in a field for later pager rebuilds in onResume.
		savedState = savedInstanceState;

		CrashReporter.start(this, new Crashlytics());

		// The registry singleton is created only once, but its listener is replaced on every
		// create so it refers to the current activity.
		if (ServiceRegistry.instance == null) {
			ServiceRegistry.instance = new ServiceRegistry(this);
		}
		ServiceRegistry.instance.listener = new RegistryListener(this);
		
		// The measuring session is a singleton that outlives the activity, so it is given this
		// instance and its saved state is restored before anything else uses it.
		MeasureSession.getInstance().activity = this;
		MeasureSession.getInstance().restoreState(savedInstanceState);
		
		cancelNotification();
		
		// prefs must exist before loadPreferences reads it; the licensed and lastVersion fields it
		// fills are used by the checks just below.
		prefs = new AppPrefs(this);
		AppPrefs.init();
		loadPreferences();

		LicenseManager.init(this);
		
		AppSettings.init(this);
		HeartRateSettings.init(this);
		
		// May request a runtime permission; the answer arrives later in
		// onRequestPermissionsResult.
		checkPermissions();

		if (!serverChecked && !licensed) {
			LicenseManager.isLicensed(this);
		}

		// The promotion fetch runs only when licensed, the heart-rate prerequisites are ready, and
		// the LICENSELK preference is false.
		if (LicenseManager.isLicensed(this)) {
			if (HeartRateSettings.hrReady) {
				if (!licensed) {
					// Fetch promotions at most every 12 hours unless the stored version is outdated
					if (System.currentTimeMillis() >= prefs.getLong("lastUpdateTime", 0)+(1000*60*60*12) || lastVersion < 69) {
						// Example: 1000*60*60*12 = 43,200,000 ms, so a fetch stored at time T
						// allows the next one at T + 43,200,000, unless lastVersion is below 69.
						new AppInitializer();

						// Decodes a string from byteData, drops its first 11 characters, and
						// Base64-decodes the rest into the keys text used in the URL.
						byte[] data = Base64.decode(decodeBytes((byte) byteData[54], (short) byteData[65], (byte) byteData[27]).intern().substring(11).getBytes(), Base64.DEFAULT);
						String keys = new String(data);

						byte formatKey = (byte) byteData[65];
						// The format string is decoded from byteData; its two placeholders take
						// the device key and the keys text.
						String url = String.format(decodeBytes(formatKey, (short) (formatKey | 0x50), (byte) byteData[65]).intern(), LicenseManager.getDeviceKey(this), keys);

						// Below Honeycomb it uses plain execute; from Honeycomb on, the task goes
						// to the shared thread pool executor.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							new FetchPromoTask().execute(url);
						} else {
							FetchPromoTask task = new FetchPromoTask();
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
						}

						// On the first run after an old stored version, it saves the real version
						// code and the current flags, so the "< 69" forced fetch does not repeat.
						// A NameNotFoundException leaves the version at 0.
						if (lastVersion < 69) {
							int versionCode = 0;
							try {
								versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
							lastVersion = versionCode;

							AppPrefs.edit().putBoolean("LICENSELK", licensed).commit();
							AppPrefs.edit().putBoolean("SERVERCHECK", serverChecked).commit();
							AppPrefs.edit().putInt("allocation_facebook", facebookAllocation).commit();
							AppPrefs.edit().putInt("lastVersion", lastVersion).commit();
						}
					}
				}
			}
		}

		// Sets the screen name "&cd" on the tracker, so the hit built below is reported under that
		// name.
		analytics = Analytics.getInstance(this);
		tracker = analytics.newTracker("UA-XXXXXXXX-X");
		
		storeIntent.setData(Uri.parse("samsungapps://SellerDetail/exampleseller"));
		
		Tracker screenTracker = tracker;
		if (!TextUtils.isEmpty("&cd")) {
			screenTracker.params.put("&cd", "Main Tab Activity");
		}

		// Sends a screen view hit through the tracker's dispatcher
		Tracker hitTracker = tracker;
		Map<String, String> hit = new HitBuilders.ScreenViewBuilder().build();
		long hitTime = hitTracker.core.clock.currentTimeMillis();
		AnalyticsCore optOutCore = hitTracker.core;
		// Both the opt-out and dry-run reads require an analytics instance that exists and is
		// initialized; otherwise onCreate throws.
		if (optOutCore.analytics == null) {
			throw new NullPointerException("null reference");
		}
		if (!optOutCore.analytics.initialized) {
			throw new IllegalArgumentException("Analytics instance not initialized");
		}
		boolean appOptOut = optOutCore.analytics.appOptOut;
		AnalyticsCore dryRunCore = hitTracker.core;
		if (dryRunCore.analytics == null) {
			throw new NullPointerException("null reference");
		}
		if (!dryRunCore.analytics.initialized) {
			throw new IllegalArgumentException("Analytics instance not initialized");
		}
		boolean dryRun = dryRunCore.analytics.dryRun;
		HashMap<String, String> hitParams = new HashMap<>();
		// Merge order: tracker params first, then the built hit's params, which overwrite
		// duplicates. Extra params only fill keys still missing and are cleared after the merge.
		Tracker.copyParams(hitTracker.params, hitParams);
		Tracker.copyParams(hit, hitParams);
		// A missing "useSecure" param goes to BoolParser as null.
		boolean useSecure = BoolParser.parse((String) hitTracker.params.get("useSecure"));
		Tracker.copyMissingParams(hitTracker.extraParams, hitParams);
		hitTracker.extraParams.clear();
		String hitType = hitParams.get("t");
		// A hit with no type "t" or no tracking id "tid" is discarded through the logger and not
		// dispatched.
		if (TextUtils.isEmpty(hitType)) {
			AnalyticsCore logCore = hitTracker.core;
			AnalyticsCore.checkInitialized(logCore.logger);
			logCore.logger.discardHit(hitParams, "Missing hit type parameter");
		} else {
			String trackingId = hitParams.get("tid");
			if (TextUtils.isEmpty(trackingId)) {
				AnalyticsCore logCore = hitTracker.core;
				AnalyticsCore.checkInitialized(logCore.logger);
				logCore.logger.discardHit(hitParams, "Missing tracking id parameter");
			} else {
				// The hit counter "&a" is updated while holding the tracker's lock, so concurrent
				// hits don't lose increments.
				synchronized (hitTracker) {
					if ("screenview".equalsIgnoreCase(hitType) || "pageview".equalsIgnoreCase(hitType)
							|| "appview".equalsIgnoreCase(hitType) || TextUtils.isEmpty(hitType)) {
						int hitCount = Integer.parseInt((String) hitTracker.params.get("&a")) + 1;
						// Example: a stored "&a" of Integer.MAX_VALUE - 1 becomes
						// Integer.MAX_VALUE, which restarts the counter at 1.
						int nextCount = hitCount >= Integer.MAX_VALUE ? 1 : hitCount;
						hitTracker.params.put("&a", Integer.toString(nextCount));
					}
				}
				AnalyticsCore dispatchCore = hitTracker.core;
				if (dispatchCore.dispatcher == null) {
					throw new NullPointerException("null reference");
				}
				TaskDispatcher dispatcher = dispatchCore.dispatcher;
				// The hit is sent on the dispatcher's executor, so onCreate does not wait for it.
				HitTask hitTask = new HitTask(hitTracker, hitParams, hitType, hitTime, dryRun, useSecure, trackingId);
				dispatcher.executor.submit(hitTask);
			}
		}
		
        setContentView(R.layout.activity_main);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// The drawer is attached to the toolbar with the default toggle. Selected position -1
		// leaves no item highlighted.
		DrawerBuilder activityBuilder = new DrawerBuilder().withActivity(this).withDefaultLayout();
		activityBuilder.toolbar = toolbar;
		DrawerBuilder drawerBuilder = activityBuilder.withDefaultToggle();
		drawerBuilder.selectedItemPosition = -1;

		// Eight slots: four primary items, a divider, then three secondary items. Identifiers 1 to
		// 7 tell the click listener which item was chosen, and the shop item has id 7 even though
		// it is fourth.
		DrawerItem[] drawerItems = new DrawerItem[8];

		PrimaryDrawerItem settingsItem = new PrimaryDrawerItem();
		// nameRes holds a string resource id; name is set to null so that resource supplies the
		// label.
		settingsItem.nameRes = 2131230863;
		settingsItem.name = null;
		settingsItem.icon = FontAwesome.Icon.faw_cog;
		settingsItem.identifier = 1;
		settingsItem.selectable = false;
		drawerItems[0] = settingsItem;

		PrimaryDrawerItem infoItem = new PrimaryDrawerItem();
		infoItem.nameRes = 2131230787;
		infoItem.name = null;
		infoItem.icon = FontAwesome.Icon.faw_info_circle;
		infoItem.identifier = 2;
		infoItem.selectable = false;
		drawerItems[1] = infoItem;

		PrimaryDrawerItem removeAdsItem = new PrimaryDrawerItem();
		removeAdsItem.nameRes = 2131230851;
		removeAdsItem.name = null;
		removeAdsItem.icon = FontAwesome.Icon.faw_times_circle;
		removeAdsItem.identifier = 3;
		removeAdsItem.selectable = false;
		// Remove-ads is disabled when the LICENSELK flag loaded above is true.
		removeAdsItem.enabled = !licensed;
		drawerItems[2] = removeAdsItem;

		PrimaryDrawerItem shopItem = new PrimaryDrawerItem();
		shopItem.nameRes = 2131230867;
		shopItem.name = null;
		shopItem.icon = FontAwesome.Icon.faw_shopping_cart;
		shopItem.identifier = 7;
		shopItem.selectable = false;
		drawerItems[3] = shopItem;

		drawerItems[4] = new DividerDrawerItem();

		SecondaryDrawerItem feedbackItem = new SecondaryDrawerItem();
		feedbackItem.nameRes = 2131230816;
		feedbackItem.name = null;
		feedbackItem.icon = FontAwesome.Icon.faw_bullhorn;
		feedbackItem.identifier = 4;
		feedbackItem.selectable = false;
		drawerItems[5] = feedbackItem;

		SecondaryDrawerItem shareItem = new SecondaryDrawerItem();
		shareItem.nameRes = 2131230838;
		shareItem.name = null;
		shareItem.icon = FontAwesome.Icon.faw_external_link;
		shareItem.identifier = 5;
		shareItem.selectable = false;
		drawerItems[6] = shareItem;

		SecondaryDrawerItem rateItem = new SecondaryDrawerItem();
		rateItem.nameRes = 2131230848;
		rateItem.name = null;
		rateItem.icon = FontAwesome.Icon.faw_star;
		rateItem.identifier = 6;
		rateItem.selectable = false;
		drawerItems[7] = rateItem;

		// The item list is created lazily, and the new items are added after any that already
		// exist.
		if (drawerBuilder.drawerItems == null) {
			drawerBuilder.drawerItems = new ArrayList<>();
		}
		Collections.addAll(drawerBuilder.drawerItems, drawerItems);

		DrawerBuilder listenerBuilder = drawerBuilder.withOnDrawerItemClickListener(new DrawerItemListener(this))
				.withOnDrawerListener(new DrawerListener(this));
		// Passing the saved bundle lets the drawer restore its own state after recreation.
		listenerBuilder.savedInstance = savedInstanceState;
		drawer = listenerBuilder.build();
		
		// The pager must exist before setupAds, whose load methods find views in the layout
		// inflated above.
		setupViewPager(savedInstanceState);
        setupAds();

		StartupTasks.run(this);

		// Instantiates a class resolved at runtime and invokes its entry method
		Object runtimeInstance;
		try {
			// Matches a constructor taking (MainTabActivity, DataCallback): this activity first
			// and a null callback second. The loaded class name is decoded from charData.
			Object[] constructorArgs = new Object[2];
			constructorArgs[1] = null;
			constructorArgs[0] = this;
			runtimeInstance = ClassLoaderHelper.loadClass(decodeChars(0, (short) 0, (byte) 0))
					.getDeclaredConstructor(MainTabActivity.class, DataCallback.class)
					.newInstance(constructorArgs);
		} catch (Throwable e) {
			// The cause of a failed reflective call is rethrown unchecked through sneakyThrow, so
			// onCreate fails with the real exception.
			throw sneakyThrow(e.getCause());
		}
		try {
			ClassLoaderHelper.loadClass(decodeChars(0, (short) 0, (byte) 0))
					.getMethod("\u02ca", (Class<?>[]) null).invoke(runtimeInstance, (Object[]) null);
		} catch (Throwable e) {
			throw sneakyThrow(e.getCause());
		}

		// When a launcher intent opens this activity on top of an existing task, the new copy
		// finishes and the user returns to the running instance.
		if (!isTaskRoot()) {
		    final Intent intent = getIntent();
		    final String intentAction = intent.getAction();
		    if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
		    	finish();
		    }
		}
    }

	/**
	 * Devices with a heart-rate sensor need BODY_SENSORS (request 101); other devices need CAMERA
	 * (request 100). Runtime requests are made only on Android M and later.
	 */
	private synchronized void checkPermissions() {
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE)) {
			if (!(PermissionChecker.check(this, Manifest.permission.BODY_SENSORS) == PackageManager.PERMISSION_GRANTED)
					&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestBodySensorsPermission();
				return;
			}
			// With the sensor permission already granted, the licence prompt runs at once;
			// otherwise it runs after the grant in onRequestPermissionsResult.
			LicenseManager.promptLicense(this);
			lastSessionFlag = AppSettings.sessionToggle;
			return;
		}
		if (!(PermissionChecker.check(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestCameraPermission();
		}
	}

	private synchronized void requestBodySensorsPermission() {
		PermissionRequester.request(this, new String[]{Manifest.permission.BODY_SENSORS}, 101);
	}

	private synchronized void requestCameraPermission() {
		PermissionRequester.request(this, new String[]{Manifest.permission.CAMERA}, 100);
	}
    
    private void setupViewPager(Bundle savedInstanceState) {
    	viewPager = (ViewPager) findViewById(R.id.viewpager);
    	// A limit of 2 with three pages keeps every tab fragment alive from any position, so the
    	// index-1 lookup in onResume gets the live measure fragment.
    	viewPager.setOffscreenPageLimit(2);
    	
    	if (viewPager != null) {
    		setupTabAdapter(viewPager);
    	}
    	
    	((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    	
    	// Restores the saved tab index; on a fresh start it opens the measure tab, index 1.
    	if (savedInstanceState != null) {
    		currentTab = savedInstanceState.getInt("tab");
    		viewPager.setCurrentItem(currentTab);
    	} else {
    		viewPager.setCurrentItem(1);
    	}
    }
    
    private void setupTabAdapter(ViewPager viewPager) {
    	// Fragments and titles are parallel lists, so index i in each describes the same tab.
    	tabAdapter = new TabPagerAdapter(getSupportFragmentManager());

    	HomeFragment homeFragment = new HomeFragment();
    	String homeTitle = getString(R.string.tab_home_text);
    	tabAdapter.fragments.add(homeFragment);
    	tabAdapter.titles.add(homeTitle);
    	
    	// Keeps references to the measure and history fragments for onNewIntent, onResume and
    	// getHistoryFragment.
    	measureFragment = new MeasureFragment();
    	String measureTitle = getString(R.string.tab_measure_text);
    	tabAdapter.fragments.add(measureFragment);
    	tabAdapter.titles.add(measureTitle);
    	
    	historyFragment = new HistoryFragment();
    	String historyTitle = getString(R.string.tab_history_text);
    	tabAdapter.fragments.add(historyFragment);
    	tabAdapter.titles.add(historyTitle);
    	
    	viewPager.setAdapter(tabAdapter);
    	viewPager.addOnPageChangeListener(new PageChangeListener(this));
    	tabAdapter.notifyDataSetChanged();
    }

    /**
     * Pager adapter over two fixed lists; getCount follows the fragment list, so the titles list
     * must keep the same length.
     */
    static final class TabPagerAdapter extends FragmentPagerAdapter {
    	
        final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        final ArrayList<CharSequence> titles = new ArrayList<CharSequence>();
        
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public final Fragment getItem(int id) {
            return fragments.get(id);
        }

        @Override
        public final int getCount() {
            return fragments.size();
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Saves the static currentTab and the session's state; onCreate and setupViewPager read
    	// both back.
    	outState.putInt("tab", currentTab);
    	MeasureSession.getInstance().saveState(outState);
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the five items handled here and false for any other item, so the
		// default handling can run.
		switch (item.getItemId()) {
		case R.id.menu_about:
			startActivity(new Intent("com.garteno.heartrateplus.ABOUT"));
			return true;
		case R.id.menu_support:
			LicenseManager.openSupport(MainTabActivity.this);
			return true;
		case R.id.menu_share:
			LicenseManager.openShare(MainTabActivity.this);
			return true;
		case R.id.menu_upgrade:
			try {
				startActivity(storeIntent);
			} catch (Exception e) {
				// Galaxy Apps is not installed on the device
			}
			return true;
		// Logs the remove-ads click to Flurry before starting the purchase screen through a custom
		// action.
		case R.id.menu_remove_ads:
			FlurryAgent.logEvent("menu.click_remove_ads");
			
			Intent iapIntent = new Intent("com.garteno.heartrateplus.REMOVEADS_SS");
			startActivity(iapIntent);
			return true;
		}
		return false;
	}
	
	private void loadPreferences() {
		// Defaults used when a key is missing: not licensed, not server-checked, allocation -1,
		// version 0.
		licensed = prefs.getBoolean("LICENSELK", false);
		serverChecked = prefs.getBoolean("SERVERCHECK", false);
		facebookAllocation = prefs.getInt("allocation_facebook", -1);
		lastVersion = prefs.getInt("lastVersion", 0);
	}

	@Override
	public void onBackPressed() {
        // Back closes an open drawer first; it leaves the activity only when the drawer is closed
        // or missing.
        if (drawer != null && drawer.isOpen()) {
            drawer.close();
        } else {
        	super.onBackPressed();
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every activity result to the measuring session, which matches the request codes
		// itself.
		MeasureSession.getInstance().handleActivityResult(requestCode, resultCode);
	}
	
	/**
	 * Chooses one banner network per call. With the allocation at -1, nextInt(100) (0 to 99) never
	 * satisfies the check, so Google is used. With 30, the values 0 to 30 match, giving Facebook
	 * 31 of 100 draws; with 99, every draw matches.
	 */
	private void setupAds() {	
		LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.bannerLayout);
		if (bannerLayout != null) {
			// Clearing both guard flags makes a second setupAds call, for example after the
			// promotion fetch, replace the current banner.
			if (!licensed) {
				adRequested = false;
				bannerShown = false;
				
				Random random = new Random();
				
				Integer facebookAllocationRandom = random.nextInt(100);
				
				if (facebookAllocationRandom <= facebookAllocation) {
					// The Facebook banner needs Honeycomb or later; older devices fall through to
					// Google.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						loadFacebookAd();
						return;
					}
				}
				
				loadGoogleAd();
			} else {
				bannerLayout.setVisibility(LinearLayout.GONE);
			}
		}
	}

	private void loadFacebookAd() {
		// Removes and destroys any existing banner of either network first, so the layout holds
		// one banner at a time.
		if (!bannerShown) {
			LinearLayout bannerLayout;
			
			if (googleAdView != null) {
				bannerLayout = (LinearLayout) findViewById(R.id.bannerLayout);
				ViewManager adViewParent = (ViewManager) googleAdView.getParent();
				if ((bannerLayout != null) && (adViewParent != null)) {
					adViewParent.removeView(googleAdView);
				}
				googleAdView.destroy();
			}
			
			if (facebookAdView != null) {
				bannerLayout = (LinearLayout) findViewById(R.id.bannerLayout);
				ViewManager adViewParent = (ViewManager) facebookAdView.getParent();
				if ((bannerLayout != null) && (adViewParent != null)) {
					adViewParent.removeView(facebookAdView);
				}
				facebookAdView.destroy();
			}
			
			// The Facebook placement id is decoded from byteData; the view is added to the layout
			// before loading.
			facebookAdView = new AdView(this, decodeBytes((byte) byteData[143], (short) -byteData[11], (byte) -byteData[107]).intern(), AdSize.BANNER_HEIGHT_50);
			
			bannerLayout = (LinearLayout) findViewById(R.id.bannerLayout);
			if (bannerLayout != null) {
				bannerLayout.addView(facebookAdView);
			}
			
			// AdLoadListener receives the load result and can use the static helpers above to
			// switch networks.
			facebookAdView.setAdListener(new AdLoadListener(this));
	        facebookAdView.loadAd();
		}
	}
	
	private void loadGoogleAd() {
		// Same replacement rule as loadFacebookAd, but guarded by adRequested. The ad request
		// starts before the view is added to the layout.
		if (!adRequested) {
			LinearLayout bannerLayout;
			
			if (googleAdView != null) {
				bannerLayout = (LinearLayout) findViewById(R.id.bannerLayout);
				ViewManager adViewParent = (ViewManager) googleAdView.getParent();
				if ((bannerLayout != null) && (adViewParent != null)) {
					adViewParent.removeView(googleAdView);
				}
				googleAdView.destroy();
			}
			
			if (facebookAdView != null) {
				bannerLayout = (LinearLayout) findViewById(R.id.bannerLayout);
				ViewManager adViewParent = (ViewManager) facebookAdView.getParent();
				if ((bannerLayout != null) && (adViewParent != null)) {
					adViewParent.removeView(facebookAdView);
				}
				facebookAdView.destroy();
			}
			
			googleAdView = new com.google.android.gms.ads.AdView(this);
			// The ad unit id is decoded from byteData.
			googleAdView.setAdUnitId(decodeBytes((byte) byteData[101], 131, (byte) byteData[123]).intern());
			googleAdView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
			googleAdView.setAdListener(new GmsAdListener(this));
			
	    	AdRequest adRequest = new AdRequest.Builder().build();
	    	googleAdView.loadAd(adRequest);
	    	
	    	bannerLayout = (LinearLayout) findViewById(R.id.bannerLayout);
			if (bannerLayout != null) {
				bannerLayout.addView(googleAdView);
			}
		}
	}
	
	@Subscribe
	public void onEvent(AppEvent event) {
		// The event's value is used as the page index; names are matched case-insensitively.
		if (event.name.equalsIgnoreCase("CHANGE_TAB_FROM_MEASURE")) {
			viewPager.setCurrentItem(event.value);
		}
	}
	
	/**
	 * Fetches the promotion response off the main thread, then parses it on the main thread in
	 * onPostExecute.
	 */
	public final class FetchPromoTask extends AsyncTask<String, Integer, String> {

		@Override
		public void onPreExecute() {}

		@Override
		protected String doInBackground(String... urls) {
			// Starts empty, so any early return gives "" or a partial body, which onPostExecute
			// rejects if it is 50 characters or fewer.
			String promoString = "";
			
			for (String url : urls) {
				HttpGet httpGet = new HttpGet(url);

				BasicHttpParams httpParameters = new BasicHttpParams();
				// Limits of 5000 ms each for connecting, for socket reads, and for waiting on a
				// connection from the pool.
				int timeoutConnection = 5000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 5000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				ConnManagerParams.setTimeout(httpParameters, timeoutSocket);

				DefaultHttpClient httpClient;
				// For "https" URLs (case-insensitive), a fresh client's connection manager gets a
				// scheme on port 443 backed by TlsSocketFactory.
				if (url.toLowerCase().startsWith("https")) {
					HttpClient defaultClient = new DefaultHttpClient();
					try {
						SSLContext sslContext = SSLContext.getInstance("TLS");
						// Null managers and null randomness make the context use the platform
						// default key managers, trust managers and random source.
						sslContext.init(null, null, null);

						TlsSocketFactory socketFactory = new TlsSocketFactory(sslContext);
						socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

						ClientConnectionManager connectionManager = defaultClient.getConnectionManager();
						connectionManager.getSchemeRegistry().register(new Scheme("https", socketFactory, 443));

						httpClient = new DefaultHttpClient(connectionManager, httpParameters);
					} catch (Exception e) {
						// Any failure while setting up TLS returns the text read so far without
						// sending a request.
						return promoString;
					}
				} else {
					httpClient = new DefaultHttpClient(httpParameters);
				}

				try {
					InputStream inputStream = httpClient.execute(httpGet).getEntity().getContent();

					if (inputStream != null) {
						String line;
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

						// Lines are joined without separators, so the body reaches the JSON parser
						// as one string with no line breaks.
						while ((line = bufferedReader.readLine()) != null) {
							promoString += line;
						}
					}
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
					return promoString;
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					return promoString;
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					return promoString;
				} catch (IOException e) {
					e.printStackTrace();
					return promoString;
				} catch (IllegalStateException e) {
					e.printStackTrace();
					return promoString;
				} finally {
					// Runs on every path, so the client's connections are released even when a
					// listed exception causes an early return.
					httpClient.getConnectionManager().shutdown();
				}
			}
			return promoString;
		}

		@Override
		protected void onPostExecute(String promoString) {
			// Bodies of 50 characters or fewer are ignored, which covers the empty result of a
			// failed fetch.
			if (promoString.length() > 50) {
				try {
					JSONObject jsonResponse = new JSONObject(promoString);
					int success = jsonResponse.getInt("success");
					// Expects {"success":1,"data":[...]}. Each entry needs all seven keys; a
					// missing key throws JSONException, which skips the remaining entries and the
					// saves below.
					if (success == 1) {
						JSONArray dataObject = jsonResponse.getJSONArray("data");
						for (int i = 0; i < dataObject.length(); i++) {
							JSONObject promoObject = dataObject.getJSONObject(i);

							String promoTitle = promoObject.getString("promoTitle");
							String promoMessage = promoObject.getString("promoMessage");
							String packageName = promoObject.getString("packageName");
							Boolean showCancel = promoObject.getBoolean("showCancel");
							String packageImage = promoObject.getString("packageImage");
							int packageWidth = promoObject.getInt("imgWidth");
							int packageHeight = promoObject.getInt("imgHeight");

							// Each entry overwrites the field, so the last entry's allocation is
							// the one saved.
							facebookAllocation = promoObject.getInt("allocation_facebook");

							// Registers the promoted package unless its name is "none" or prefs
							// already has a key with that name.
							if (packageName != null) {
								if (!packageName.equalsIgnoreCase("none")) {
									if (!prefs.contains(packageName)) {
										LicenseManager.addPromoApp(MainTabActivity.this, packageName);
									}
								}
							}
						}
						// Saving the time starts the 12-hour wait checked in onCreate. Calling
						// setupAds then rebuilds the banner with the new allocation.
						AppPrefs.edit().putLong("lastUpdateTime", System.currentTimeMillis()).commit();
						AppPrefs.edit().putInt("allocation_facebook", facebookAllocation).commit();
						setupAds();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * TLS socket factory whose two createSocket overrides take sockets from the given SSLContext.
	 * Hostname verification comes from the verifier set by the caller.
	 */
	public final class TlsSocketFactory extends SSLSocketFactory {
		private SSLContext sslContext = SSLContext.getInstance("TLS");

		public TlsSocketFactory(SSLContext context) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
			// A null KeyStore gives the parent class no client keys; sockets come from the context
			// instead.
			super((KeyStore) null);
			sslContext = context;
		}

		@Override
		public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			// Used to layer TLS over an already-connected socket, for example one opened through a
			// proxy.
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		@Override
		public final Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}

	// Decodes an obfuscated string from charData
	private static String decodeChars(int offset, short lengthKey, byte startKey) {
		// Reading starts at index offset*4+4 and the first code is 99 - 2*startKey. For the only
		// call made, with all arguments 0, that means index 4 and a 44-character result.
		int index = offset * 4 + 4;
		int value = 99 - startKey * 2;
		short[] data = charData;
		int position = -1;
		// Length is 44 - 3*lengthKey, so the arguments must keep it at least 1 or the array write
		// fails.
		int length = 44 - lengthKey * 3;
		char[] chars = new char[length];
		int last = length - 1;
		if (data == null) {
			value = last + -index++ + 296;
		}
		while (true) {
			position++;
			chars[position] = (char) value;
			if (position == last) {
				return new String(chars);
			}
			short delta = data[index];
			index++;
			// Each next code is the previous one minus the table entry plus 296, cast to char when
			// stored.
			value = value + -delta + 296;
		}
	}

	// Decodes an obfuscated string from byteData
	private static String decodeBytes(short lengthKey, int offset, byte startKey) {
		byte[] data = byteData;
		int index = offset + 4;
		// The first byte is 104 - startKey, reading starts at offset+4, and the length is 52 -
		// lengthKey. A length of 0 or less fails, and the arguments must keep the reads inside
		// byteData.
		int value = 104 - startKey;
		int length = 52 - lengthKey;
		int position = 0;
		byte[] bytes = new byte[length];
		bytes[position] = (byte) value;
		// Each next byte is the previous value minus the table entry plus 2, cut to 8 bits when
		// stored, so the running value can wrap.
		while (++position != length) {
			byte delta = data[index];
			index++;
			value = value - delta + 2;
			bytes[position] = (byte) value;
		}
		// This String constructor uses high byte 0, so each byte becomes the character with code
		// from 0 to 255.
		return new String(bytes, 0);
	}

	/**
	 * The unchecked cast is erased at runtime, so any Throwable, checked ones included, is thrown
	 * without a throws clause. The RuntimeException return type lets callers write "throw
	 * sneakyThrow(e)" so the statement ends the branch.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
