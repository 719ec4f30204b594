/*
 * Hosts a three-page tabbed screen (help, measure, history) where one adapter keeps a TabHost and
 * a ViewPager in step, and runs startup network work around it. On create it reads stored license
 * flags. It may start a network time lookup whose result feeds a license registration request, and
 * may fetch promotion dialogs at most once a day. It shows a banner ad when unlicensed, and
 * finishes and exits the process when neither startup check returns 1. The measure and history
 * fragments are found lazily by pager tag and cached in static fields that lifecycle callbacks and
 * menu actions use to stop or refresh them.
 */
package com.garteno.heartratepluspe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.garteno.heartrate.R;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;

import shared.ActionMenu;
import shared.ActionMenuItem;
import shared.ActionSubMenu;
import shared.Analytics;
import shared.AnalyticsTracker;
import shared.ApiClientHelper;
import shared.AppConfig;
import shared.AppInitializer;
import shared.AppPreferences;
import shared.ChannelEncryptor;
import shared.DeviceUtils;
import shared.FragmentHostActivity;
import shared.HelpFragment;
import shared.HistoryFragment;
import shared.HitFactory;
import shared.LaunchCounter;
import shared.MeasureFragment;
import shared.MeasureSession;
import shared.MenuFragmentActivity;
import shared.MessageCheck;
import shared.NtpClient;
import shared.PageFragment;
import shared.PagerFragmentAdapter;
import shared.RegistrationCheck;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainTabActivity extends MenuFragmentActivity {

	/**
	 * Kept from onCreateOptionsMenu so the hardware menu key can open the overflow; stays null
	 * until the menu is first built.
	 */
	private ActionMenu optionsMenu = null;
	/**
	 * Id of the overflow submenu; onKeyUp looks the submenu up by this id before opening it.
	 */
	private final int menuGroupId = 8888;
	/**
	 * Static so that onPause and onResume can reach the pager; every onCreate replaces it with a
	 * new adapter.
	 */
	public static TabPagerAdapter tabAdapter;
	/**
	 * Cached fragment at page position 1; null until a tag lookup finds it, and reset in onCreate
	 * so a new activity instance does not keep the previous instance's fragment.
	 */
	static MeasureFragment measureFragment;
	public static HistoryFragment historyFragment;
	/**
	 * Delta table from which onCreate builds the banner ad unit id at run time.
	 */
	private static final byte[] payloadBytes = { 81, -53, 28, -91, 2, 52,
			-52, -15, 0, 67, -67, -5, 19, 53, -11, 1, -2, 4, 5, 0, -2, -1, 0,
			3, 0, -7, -1, 6, -3, 5, 1, -8, 4, -4, -2, 7, 1, -5, -1, 5, 1 };
	private static int defaultCode = 206;
	private Analytics analytics;
	AnalyticsTracker tracker;
	ViewPager viewPager;
	TabHost tabHost;
	/**
	 * Loaded from the "LICENSELK" preference and set by ServerCheckTask; when true, no banner is
	 * created and the remove-ads menu entry is left out.
	 */
	boolean licensed = false;
	
	/**
	 * Loaded from "SERVERCHECK"; while false and a network is available, onCreate starts the time
	 * lookup and license request again on each launch.
	 */
	boolean serverChecked = false;
	private Date serverDate = null;
	/**
	 * Replaced by the whole hours of the default zone offset in NtpTimeTask.onPostExecute before
	 * it is sent to the server.
	 */
	private int timeZoneHours = 16;
	private boolean hasServerDate = false;
	/**
	 * Its data is set in onCreate; the "more" menu action starts it.
	 */
	private Intent marketIntent = new Intent(Intent.ACTION_VIEW);

	/**
	 * The two listeners drive each other: a tab click moves the pager and a swipe moves the tab.
	 * Tab index equals page position because addTab appends to the list and to the TabHost in the
	 * same call.
	 */
	public static final class TabPagerAdapter extends PagerFragmentAdapter implements
			TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
		public final Context activity;
		private final TabHost tabHost;
		public final ViewPager viewPager;
		private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

		static final class TabInfo {
			private final String tag;
			final Class<?> clazz;
			/**
			 * Always null here, because the only constructor sets it so, so every page fragment is
			 * created without arguments.
			 */
			final Bundle args;

			TabInfo(String tag, Class<?> _class) {
				this.tag = tag;
				this.clazz = _class;
				this.args = null;
			}
		}

		/**
		 * TabHost needs content for each tab, but the visible pages live in the ViewPager, so
		 * every tab gets an empty view with zero minimum size.
		 */
		static final class EmptyTabContentFactory implements
				TabHost.TabContentFactory {
			private final Context context;

			public EmptyTabContentFactory(Context context) {
				this.context = context;
			}

			public View createTabContent(String tag) {
				View v = new View(context);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		/**
		 * Registers itself as the pager's adapter and as both listeners. Tabs must then be added
		 * through addTab so that the list and the TabHost stay aligned.
		 */
		public TabPagerAdapter(MainTabActivity activity, TabHost tabHost,
				ViewPager pager) {
			super(activity.getFragmentManagerCompat());
			this.activity = activity;
			this.tabHost = tabHost;
			this.viewPager = pager;
			this.tabHost.setOnTabChangedListener(this);
			this.viewPager.setAdapter(this);
			this.viewPager.setOnPageChangeListener(this);
		}

		/**
		 * The order of calls fixes each tab's index and page position. notifyDataSetChanged lets
		 * the pager see the new count.
		 */
		public final void addTab(TabHost.TabSpec tabSpec, Class<?> c) {
			tabSpec.setContent(new EmptyTabContentFactory(activity));
			String tag = tabSpec.getTag();
			TabInfo info = new TabInfo(tag, c);
			tabs.add(info);
			tabHost.addTab(tabSpec);
			notifyDataSetChanged();
		}

		@Override
		public final int getCount() {
			return tabs.size();
		}

		/**
		 * Builds a new fragment of the tab's class by class name; position must lie within the
		 * tabs added so far.
		 */
		@Override
		public final PageFragment getItem(int position) {
			TabInfo info = tabs.get(position);
			return PageFragment.instantiate(activity, info.clazz.getName(), info.args);
		}

		/**
		 * Runs for clicks and for setCurrentTab calls from onPageSelected. It moves the pager to
		 * the tab's index, then fills the static fragment caches if empty. If a fragment is not
		 * created yet, the lookup returns null and is retried on the next tab change.
		 */
		public final void onTabChanged(String tabId) {

			int position = tabHost.getCurrentTab();
			System.err.println(tabId);
			viewPager.setCurrentItem(position);
			// Position 1 is the measure page and 2 the history page, matching the order of addTab
			// calls in onCreate.
			if (measureFragment == null) {
				String switcherTag = makeSwitcherTag(viewPager.getId(),
						getItemId(1));
				measureFragment = (MeasureFragment) ((FragmentHostActivity) activity)
						.getFragmentManagerCompat().findFragmentByTag(switcherTag);
			}
			if (historyFragment == null) {
				String switcherTag = makeSwitcherTag(viewPager.getId(),
						getItemId(2));
				historyFragment = (HistoryFragment) ((FragmentHostActivity) activity)
						.getFragmentManagerCompat().findFragmentByTag(switcherTag);
			}
			// Help and history never measure, so the screen may turn off again there.
			if (tabId.equalsIgnoreCase("history")
					|| tabId.equalsIgnoreCase("help")) {
				((Activity) activity).getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				if (historyFragment != null
						&& tabId.equalsIgnoreCase("history")) {
					// Sends message code 2 to the history fragment's handler. The refresh flag is
					// cleared only after the send succeeds, so a failed send leaves it set and the
					// next switch to history tries again.
					if (AppConfig.isHistoryRefreshNeeded()) {
						final Message m = Message.obtain();
						m.what = 2;
						try {
							historyFragment.handler.sendMessage(m);
							AppConfig.setHistoryRefreshNeeded(false);
						} catch (Exception e) {

							e.printStackTrace();
						}
					}
				}
			} else if (measureFragment != null && AppConfig.isMeasureRefreshNeeded()) {
				try {
					measureFragment.interrupted = true;
					measureFragment.meter.setRunning(false);
					AppConfig.setMeasureRefreshNeeded(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Blocks focus inside the tab widget while the tab is changed from a swipe, then restores
		 * the earlier setting. The resulting onTabChanged asks the pager for the page it already
		 * shows.
		 */
		@Override
		public final void onPageSelected(int position) {
			TabWidget widget = tabHost.getTabWidget();
			int oldFocusability = widget.getDescendantFocusability();
			widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			tabHost.setCurrentTab(position);
			widget.setDescendantFocusability(oldFocusability);

		}

		public void onPageScrollStateChanged(int state) {
		}

		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		/**
		 * Builds the tag that the pager's fragments are looked up by, for example pager id 2131
		 * and item id 1 giving "android:switcher:2131:1".
		 */
		public static String makeSwitcherTag(int bid, long bid1) {
			return (new StringBuilder("android:switcher:")).append(bid)
					.append(":").append(bid1).toString();
		}

	}

	

	
	@Override
	protected void onStart() {

		super.onStart();
		FlurryAgent.onStartSession(this, AppConfig.flurryKey);
		ApiClientHelper c = ApiClientHelper.getInstance();
		c.activity = this;
		if (c.client != null) {
			c.client.connect();
		}
	}

	@Override
	protected void onStop() {

		super.onStop();
		FlurryAgent.onEndSession(this);
		ApiClientHelper c = ApiClientHelper.getInstance();
		if (c.client != null) {
			if (c.client.isConnected()) {
				c.client.disconnect();
			}
		}
	}

	/**
	 * A running measurement (source present and running) is stopped and marked interrupted when
	 * the activity leaves the foreground. The keep-screen-on flag is also cleared. The fragment is
	 * looked up again first because the static cache may still be null.
	 */
	@Override
	protected void onPause() {
		if (adView != null){
			adView.pause();
		}
		if (measureFragment == null) {
			TabPagerAdapter adapter = tabAdapter;
			String switcherTag = TabPagerAdapter.makeSwitcherTag(
					adapter.viewPager.getId(), TabPagerAdapter.getItemId(1));
			measureFragment = (MeasureFragment) ((FragmentHostActivity) adapter.activity)
					.getFragmentManagerCompat().findFragmentByTag(switcherTag);
		}
		if (measureFragment != null) {
			MeasureSession session = measureFragment.session;
			if (session.source != null && session.running) {
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				measureFragment.stopMeasuring();
				measureFragment.interrupted = true;
			}
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null){
			adView.resume();
		}
		if (measureFragment == null) {
			TabPagerAdapter adapter = tabAdapter;
			String switcherTag = TabPagerAdapter.makeSwitcherTag(
					adapter.viewPager.getId(), TabPagerAdapter.getItemId(1));
			measureFragment = (MeasureFragment) ((FragmentHostActivity) adapter.activity)
					.getFragmentManagerCompat().findFragmentByTag(switcherTag);
		}
		if (measureFragment != null) {
			MeasureSession session = measureFragment.session;
			if (!(session.source != null && session.running)) {
				measureFragment.statusViews.statusText
						.setText(getString(R.string.status_touch_to_start));
			}
		}
	}

	

	@Override
	protected void onDestroy() {
		if (adView != null){
			adView.destroy();
		}
		super.onDestroy();
	}

	private AdView adView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		AppInitializer.init(this);
		prefs = new AppPreferences(this);
		AppPreferences.initialize();
		licensed = prefs.getBoolean("LICENSELK", false);
		serverChecked = prefs.getBoolean("SERVERCHECK", false);
		// On API 11 and above the thread pool executor is used, so this task can run in parallel
		// with the promotion task instead of queueing behind it.
		if (!serverChecked && DeviceUtils.isNetworkAvailable(this)) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				new NtpTimeTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				new NtpTimeTask().execute((Void[]) null);
			}
		}
		if (DeviceUtils.isNetworkAvailable(this)) {
			// Promotions wait until the activity's own preferences hold the getting-started key.
			// After that they run at most once per 24 h (86,400,000 ms) since "lastUpdateTime".
			// With no stored time the default 0 makes them due at once.
			if (MainTabActivity.this != null
					&& !(MainTabActivity.this).getPreferences(0).contains(
							"GettingStartedWasShown")) {
				// No promotions before the getting-started screen was shown
			} else if (prefs.getLong("lastUpdateTime", 0)
					+ (24 * 60 * 60 * 1000) < System.currentTimeMillis()) {
				runOnUiThread(new Runnable() {
					public void run() {
						new ChannelEncryptor();
						// The last path segment comes from this constant: its first 11 characters
						// are skipped and the rest is Base64-decoded with default flags.
						byte[] channelBytes = Base64.decode(
								"DQ0FiYzEyMyakdHZTJtcFIxS1J5RjRlT0tTN19VZyUzRCUzRA=="
										.substring(11).getBytes(), 0);
						String encString = new String(channelBytes);
						// The install id and the channel segment become the two path segments of
						// the promotion request.
						final String urlString = String
								.format("http://api.appservice.example/index.php/promoapp/%s/%s",
										DeviceUtils.getInstallId(MainTabActivity.this),
										encString);
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							new PromoTask().executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, urlString);
						} else {
							new PromoTask().execute(urlString);
						}
					}
				});
			}

		}

		analytics = Analytics.getInstance(this);
		tracker = analytics.newTracker("UA-00000000-0");
		// Sets the market search query that the "more" menu entry opens.
		marketIntent.setData(Uri.parse("market://search?q=pub:\"Sample Publisher\""));
		tracker.setScreenName("Main Tab Activity");
		tracker.send(new HitFactory.ScreenViewBuilder()
        .build());
		DeviceUtils.init((Context) this);
		AppConfig.init(this);
		setContentView(R.layout.fragment_tabs_pager);
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		viewPager = (ViewPager) findViewById(R.id.pager);
		// Fragments from an earlier activity instance must not be reused; onTabChanged and the
		// lifecycle callbacks refill these caches.
		measureFragment = null;
		historyFragment = null;
		tabAdapter = new TabPagerAdapter(this, tabHost, viewPager);
		// Help is index 0, measure 1 and history 2, the positions the fragment lookups rely on.
		tabAdapter.addTab(
				tabHost.newTabSpec("help").setIndicator(
						getString(R.string.tab_help)), HelpFragment.class);

		tabAdapter.addTab(
				tabHost.newTabSpec("measure").setIndicator(
						getString(R.string.tab_measure)), MeasureFragment.class);
		tabAdapter.addTab(
				tabHost.newTabSpec("history").setIndicator(
						getString(R.string.tab_history)), HistoryFragment.class);

		// The tab tag saved in onSaveInstanceState is restored; a fresh start opens on the measure
		// tab.
		if (savedInstanceState != null) {
			tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		} else {
			tabHost.setCurrentTabByTag("measure");
		}
		// The banner is created only if the layout has the ad container and the user is
		// unlicensed; the license check may hide the container later.
		if (findViewById(R.id.layoutAdd) != null){
			if (!licensed) {
				
					adView = new AdView(this);
					// Decode the ad unit id from the payload bytes
					byte seed = payloadBytes[8];
					int index = 4 - seed * 3;
					int length = seed * 4 + 38;
					int value = 99 - seed * 4;
					byte[] source = payloadBytes;
					int position = 0;
					byte[] decoded = new byte[length];
					if (source == null) {
						int previous = index;
						index++;
						value = previous + -length;
					}
					while (true) {
						decoded[position] = (byte) value;
						if (++position == length) {
							break;
						}
						int delta = -source[index];
						index++;
						value += delta;
					}
					// The hibyte constructor with 0 turns each byte into one char with a zero high
					// byte.
					adView.setAdUnitId(new String(decoded, 0).intern());
					adView.setAdSize(AdSize.BANNER);
					// Load failures are ignored, so a failed ad leaves an empty container.
					adView.setAdListener(new AdListener() {
			
						@Override
						public void onAdFailedToLoad(int error) {
			
						}
			
					});
					AdRequest adRequest = new AdRequest.Builder().build();
					//ad banner
					LinearLayout layout = (LinearLayout) findViewById(R.id.layoutAdd);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER;
					layout.addView(adView, params);
					adView.loadAd(adRequest);
				}
		}
		LaunchCounter.onLaunch(this);
		marketIntent.setData(Uri.parse("market://search?q=pub:\"Sample Publisher\""));
		// The activity continues only when at least one of the two response codes equals 1.
		// Otherwise it finishes and the whole process exits.
		int resgistrationResponseCode = RegistrationCheck.getResponseCode(this);
		int receiveMessageResponseCode = MessageCheck.getResponseCode(this);
		if (resgistrationResponseCode == 1
				|| receiveMessageResponseCode == 1) {

		} else {
			// Quit the app
			this.finish();
			System.exit(0);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// onCreate reads this tag back to restore the selected tab after recreation.
		outState.putString("tab", tabHost.getCurrentTabTag());
	}

	@Override
	public final boolean onCreateOptionsMenu(ActionMenu menu) {
		super.onCreateOptionsMenu(menu);
		// Every entry sits in one submenu with an empty title. The remove-ads entry is added only
		// if the user is unlicensed when the menu is built, so a later license change shows up
		// only after the menu is rebuilt.
		ActionSubMenu m = menu.addSubMenu(menuGroupId,
				0, ""); // Empty text
		m.add(R.id.setting, R.string.setting_name);
		m.add(R.id.about,
				R.string.about_name);
		if (!licensed) {
			m.add(R.id.remove_ads,
					R.string.remove_ads_name);
		}
		m.add(R.id.more, R.string.more_app);
		m.add(R.id.feedback, R.string.feedback);
		ActionMenuItem u = m.getItem();
		u.applyIcon();
		u.applyShowAsAction();
		optionsMenu = menu;
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(ActionMenuItem item) {
		// Every action that starts another screen marks a measurement as interrupted; feedback
		// does not. Unknown ids return false so other handlers can take them.
		switch (item.getItemId()) {
		case R.id.remove_ads:
			FlurryAgent.logEvent("menu.click_remove_ads");
			Intent intent1 = new Intent("com.garteno.heartrateplus.REMOVEADS");
			startActivity(intent1);
			if (measureFragment != null) {
				measureFragment.interrupted = true;
			}
			break;
		case R.id.about:
			Intent intent = new Intent("com.garteno.heartrateplus.ABOUT");
			startActivity(intent);
			if (measureFragment != null) {
				measureFragment.interrupted = true;
			}
			break;
		case R.id.setting:
			Intent intent2 = new Intent("com.garteno.heartrateplus.SETTING");
			startActivity(intent2);
			if (measureFragment != null) {
				measureFragment.interrupted = true;
			}
			break;
		case R.id.more:
			// Any failure to start the market search is swallowed, for example when no app handles
			// market links.
			try {
				startActivity(marketIntent);
			} catch (Exception e) {
			}
			if (measureFragment != null) {
				measureFragment.interrupted = true;
			}
			break;
		case R.id.feedback:
			Intent i = new Intent(Intent.ACTION_SENDTO);
			String uriText = getString(R.string.feedback_mailto);
			Uri uri = Uri.parse(uriText);
			i.setData(uri);
			i.putExtra("android.intent.extra.SUBJECT",
					getString(R.string.feedback_subject));
			// Device model, firmware release and SDK level, app version, package and device id are
			// appended to the mail body for support.
			String info = "\n\nDevice model:" + android.os.Build.MODEL 
				+ "\nDevice firmware:" + android.os.Build.VERSION.RELEASE + "-" + android.os.Build.VERSION.SDK_INT
				+ "\nSoftware version:" + AppConfig.versionName
				+ "\nPackage:" + AppConfig.packageName
				+ "\nDevice ID:" + DeviceUtils.getDeviceId(this);
			i.putExtra(Intent.EXTRA_TEXT, info);
			startActivity(Intent.createChooser(i,
					getString(R.string.feedback_title)));
			break;
		default:
			return false;
		}

		return true;
	}

	/**
	 * The hardware menu key opens the overflow only after the menu exists and holds the submenu.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Open the overflow submenu on the hardware menu key
		if (keyCode == KeyEvent.KEYCODE_MENU && optionsMenu != null) {
			if (optionsMenu.findItem(menuGroupId) != null) {
				optionsMenu.openOverflow();
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Request code 1122 is the result of an API client resolution flow. The helper's resolving
	 * flag is cleared, and on success the client connects unless it is already connecting or
	 * connected.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ApiClientHelper c = ApiClientHelper.getInstance();
		if (c.client != null) {
			if (requestCode == 1122) {
				ApiClientHelper.resolvingError = false;
				if (resultCode == RESULT_OK) {
					if (!c.client.isConnecting()
							&& !c.client.isConnected()) {
						c.client.connect();
					}
				}
			}
		}
	}

	AppPreferences prefs;

	/**
	 * Gets the network time off the UI thread, then on the UI thread builds and starts the license
	 * registration request.
	 */
	final class NtpTimeTask extends AsyncTask<Void, Void, Date> {

		protected void onPreExecute() {
		}

		/**
		 * Returns null when the time request fails or throws, which onPostExecute treats as no
		 * server time.
		 */
		protected Date doInBackground(Void... params) {
			Date result = fetchNtpTime();
			return result;
		}

		/**
		 * Without a network time the device clock is used and hasServerDate stays false. The zone
		 * offset is taken at 15 ms after the epoch, not at the current time. The int cast
		 * truncates before the division, so UTC+5:30 (19,800,000 ms) gives 5 hours.
		 */
		protected void onPostExecute(Date presult) {
			if (presult != null) {
				hasServerDate = true;
				serverDate = presult;
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				long time = serverDate.getTime();
				long timeZoneOffset = (TimeZone.getDefault().getOffset(15L));
				timeZoneHours = (int) timeZoneOffset / (3600 * 1000);
				Date date = new Date(time - timeZoneOffset);
				String dateText = df.format(date);
			} else {
				hasServerDate = false;
				serverDate = new Date(System.currentTimeMillis());
				long timeZoneOffset = (TimeZone.getDefault().getOffset(15L));
				timeZoneHours = (int) timeZoneOffset / (3600 * 1000);
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String dateText = df.format(serverDate);
				
			}
			String urlString = null;
			// Model, device id and brand are URL-encoded because they may hold spaces or slashes.
			// UTF-8 is always supported, so the catch is not reached in practice.
			try {
				urlString = String
						.format("http://api.appservice.example/index.php/reglic/%s/%s/%s/%s/%s/%s/%s",
								URLEncoder.encode(DeviceUtils.getDeviceModel(), "UTF-8"),
								URLEncoder.encode(DeviceUtils.getDeviceId(MainTabActivity.this), "UTF-8"),
								serverDate.getTime(), timeZoneHours,
								URLEncoder.encode(DeviceUtils.getDeviceBrand(), "UTF-8"),
								AppConfig.appCode,
								
								DeviceUtils.getInstallId(MainTabActivity.this));
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				new ServerCheckTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, urlString);
			} else {
				new ServerCheckTask().execute(urlString);
			}

		}

		/**
		 * Asks one public NTP pool server for the time and wraps the returned milliseconds in a
		 * Date.
		 */
		private Date fetchNtpTime() {
			String ntpServerAddress = "0.us.pool.ntp.org";
			Date timeResult = null;

			try {
				NtpClient client = new NtpClient();
				if (client.requestTime(ntpServerAddress)){
					long returnTime = client.ntpTime;
					Date date = new Date(returnTime);
					timeResult = date;
				} 
			} catch (Exception e) {
				e.printStackTrace();

			}
			return timeResult;
		}
	}

	public final class ServerCheckTask extends AsyncTask<String, String, String> {

		public void onPreExecute() {

		}

		/**
		 * Each URL is fetched with 30 s connect, read and pool timeouts, and response lines are
		 * joined without separators. Any failure returns whatever text was read so far, often an
		 * empty string, which onPostExecute treats as a failed check.
		 */
		protected String doInBackground(String... urls) {
			String result = "";
			try {
				for (String requestUrl : urls) {
					HttpGet httppost = new HttpGet(requestUrl);
					HttpParams params = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(params, 30000);
					HttpConnectionParams.setSoTimeout(params, 30000);
					ConnManagerParams.setTimeout(params, 30000);
					DefaultHttpClient mHttppost = null;
					// HTTPS URLs get a scheme registry that uses ContextSocketFactory on port 443.
					// If that setup fails the task returns at once.
					if (requestUrl.toLowerCase().startsWith("https")) {
						HttpClient httpclient = new DefaultHttpClient();
						try {
							SSLContext ctx = SSLContext.getInstance("TLS");
							ctx.init(null, null, null);
							SSLSocketFactory ssf = new ContextSocketFactory(
									ctx);
							ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
							ClientConnectionManager ccm = httpclient
									.getConnectionManager();
							SchemeRegistry schemeRegistry = ccm
									.getSchemeRegistry();
							schemeRegistry.register(new Scheme("https", ssf,
									443));
							mHttppost = new DefaultHttpClient(ccm, params);
						} catch (Exception ex) {
							return result;
						}
					} else {
						mHttppost = new DefaultHttpClient(params);
					}
					try {
						HttpResponse response= mHttppost.execute(httppost);
						HttpEntity resEntity = response.getEntity();
						InputStream instream  = resEntity.getContent();
						if (instream != null) {
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(instream));
							String line = null;
							while ((line = reader.readLine()) != null) {
								result += line;
							}
						}

					} catch (ConnectTimeoutException ex) {
						FlurryAgent.logEvent("promo.server.timeout");
						ex.printStackTrace();
						return result;
					} catch (SocketTimeoutException ex) {
						FlurryAgent.logEvent("promo.server.timeout");
						ex.printStackTrace();
						return result;
					} catch (ClientProtocolException ex) {
						ex.printStackTrace();
						return result;
					} catch (IOException ex) {
						ex.printStackTrace();
						return result;
					} catch (IllegalStateException ex) {
						ex.printStackTrace();
						return result;
					} catch (Exception ex) {
						FlurryAgent.logEvent("promo.server.exception");
						ex.printStackTrace();
						return result;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				FlurryAgent.logEvent("promo.server.exception");
			}
			return result;
		}

		protected void onPostExecute(String result) {
			// Answers of 10 characters or fewer count as no answer. Success 1 with "new_device" or
			// "exist_device" licenses the app, hides the ad container and stores both flags.
			// Success -1 with any data stores "checked but unlicensed". Success -2 changes
			// nothing. Other codes and parse errors show the failure dialog and leave SERVERCHECK
			// false, so the next launch tries again.
			if (result.length() > 10) {
				try {
					final JSONObject obj = new JSONObject(result);
					if (obj.getInt("success") == -2) {
						String data = obj.getString("data");
						if (data.length() > 0) {

						}
					} else if (obj.getInt("success") == 1) {
						String data = obj.getString("data");
						if (data.length() > 0
								&& (data.equalsIgnoreCase("new_device") || data
										.equalsIgnoreCase("exist_device"))) {
							serverChecked = true;
							licensed = true;
							try {
								if (findViewById(R.id.layoutAdd) != null){
									findViewById(R.id.layoutAdd).setVisibility(View.GONE);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							FlurryAgent.logEvent("promo.server.count");
							AppPreferences.editor()
									.putBoolean("LICENSELK", licensed)
									.commit();
							AppPreferences.editor()
									.putBoolean("SERVERCHECK", serverChecked)
									.commit();
						}
					} else if (obj.getInt("success") == -1) {
						String data = obj.getString("data");
						if (data.length() > 0) {
							serverChecked = true;
							licensed = false;
							AppPreferences.editor()
									.putBoolean("LICENSELK", licensed)
									.commit();
							AppPreferences.editor()
									.putBoolean("SERVERCHECK", serverChecked)
									.commit();
						}
					} else {
						FlurryAgent.logEvent("promo.server.null");
						showServerFailedDialog();
					}
				} catch (JSONException exception) {
					FlurryAgent.logEvent("promo.server.failed");
					exception.printStackTrace();
					showServerFailedDialog();
				}catch(Exception exc){
					exc.printStackTrace();
					showServerFailedDialog();
				}
			} else {
				FlurryAgent.logEvent("promo.server.null");
				showServerFailedDialog();
			}
		}

	}

	/**
	 * Showing a dialog on a finishing activity would fail, so nothing is shown then; any other
	 * error while showing is only logged.
	 */
	protected final void showServerFailedDialog() {
		if (MainTabActivity.this.isFinishing()) {
			return;
		}

		try {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					MainTabActivity.this);
			alertDialog.setTitle(R.string.server_failed);
			alertDialog.setMessage(R.string.server_failed_mess);
			alertDialog.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								dialog.dismiss();
							} catch (Exception exception) {
							}
						}
					});
			alertDialog.show();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Downloads the promotion list and shows one dialog per app the user has neither installed nor
	 * answered before.
	 */
	public final class PromoTask extends AsyncTask<String, String, String> {

		/**
		 * Uses 5 s timeouts. The finally block shuts down the connection manager after each
		 * request, including when an error ends the method early.
		 */
		private String fetchPromos(String... urls) {
			String result = "";
			for (String requestUrl : urls) {
				HttpGet httppost = new HttpGet(requestUrl);
				HttpParams params = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(params, 5000);
				HttpConnectionParams.setSoTimeout(params, 5000);
				ConnManagerParams.setTimeout(params, 5000);
				DefaultHttpClient mHttppost = null;
				if (requestUrl.toLowerCase().startsWith("https")) {
					HttpClient httpclient = new DefaultHttpClient();
					try {
						SSLContext ctx = SSLContext.getInstance("TLS");
						ctx.init(null, null, null);
						SSLSocketFactory ssf = new ContextSocketFactory(ctx);
						ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
						ClientConnectionManager ccm = httpclient
								.getConnectionManager();
						SchemeRegistry schemeRegistry = ccm
								.getSchemeRegistry();
						schemeRegistry.register(new Scheme("https", ssf, 443));
						mHttppost = new DefaultHttpClient(ccm, params);
					} catch (Exception ex) {
						return result;
					}
				} else {
					mHttppost = new DefaultHttpClient(params);
				}
				try {
					HttpResponse response = mHttppost.execute(httppost);
					HttpEntity resEntity = response.getEntity();
					InputStream instream = resEntity.getContent();
					if (instream != null) {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(instream));
						String line = null;
						while ((line = reader.readLine()) != null) {
							result += line;
						}
					}

				} catch (ConnectTimeoutException ex) {
					ex.printStackTrace();
					return result;
				} catch (SocketTimeoutException ex) {
					ex.printStackTrace();
					return result;
				} catch (ClientProtocolException ex) {
					ex.printStackTrace();
					return result;
				} catch (IOException ex) {
					ex.printStackTrace();
					return result;
				} catch (IllegalStateException ex) {
					ex.printStackTrace();
					return result;
				} finally {
					mHttppost.getConnectionManager().shutdown();
				}
			}
			return result;
		}

		public void onPreExecute() {

		}

		protected String doInBackground(String... urls) {
			String result = fetchPromos(urls);
			return result;

		}

		protected void onPostExecute(final String result) {
			// Only answers longer than 50 characters with success 1 are handled. Each entry must
			// hold promoTitle, promoMessage and packageName, because a missing key throws
			// JSONException and skips all later entries and the timestamp.
			if (result.length() > 50) {
				try {
					final JSONObject obj = new JSONObject(result);
					if (obj.getInt("success") == 1) {
						JSONArray arr = obj.getJSONArray("data");
						for (int i = 0; i < arr.length(); i++) {
							JSONObject object = arr.getJSONObject(i);
							final String promoTitle = object
									.getString("promoTitle");
							final String promoMessage = object
									.getString("promoMessage");
							final String packageName = object
									.getString("packageName");
							// A package is skipped if it is "none", already has a stored answer
							// key, or is installed. Accept stores true and cancel stores false, so
							// either stops the dialog from appearing again, while "later" stores
							// nothing.
							if (packageName != null
									&& !packageName.equalsIgnoreCase("none")
									&& !prefs.contains(packageName)
									&& !DeviceUtils.isPackageInstalled(
											MainTabActivity.this, packageName)) {
								try {
									AlertDialog.Builder alertDialog = new AlertDialog.Builder(
											MainTabActivity.this);
									alertDialog.setTitle(promoTitle);
									alertDialog.setMessage(promoMessage);
									alertDialog.setCancelable(false);
									alertDialog.setPositiveButton(R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													tracker.send(
															(new HitFactory.EventBuilder())
																	.setCategory("ui_action")
																	.setAction("promoPress")
																	.setLabel("accept")
																	.build());
													AppPreferences.editor()
															.putBoolean(
																	packageName,
																	true)
															.commit();
													Intent intent = new Intent(
															Intent.ACTION_VIEW);
													intent.setData(Uri
															.parse("market://details?id="
																	+ packageName));
													dialog.dismiss();
													startActivity(intent);
												}
											});
									alertDialog
											.setNeutralButton(
													R.string.later,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int id) {
															tracker.send((new HitFactory.EventBuilder())
																	.setCategory("ui_action").setAction("promoPress").setLabel("later").build());
															dialog.dismiss();
														}
													});
									alertDialog
											.setNegativeButton(
													R.string.cancel,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int id) {
															tracker.send(
																	(new HitFactory.EventBuilder())
																			.setCategory("ui_action")
																			.setAction("promoPress")
																			.setLabel("cancel")
																			.build());
															AppPreferences.editor()
																	.putBoolean(
																			packageName,
																			false)
																	.commit();
															dialog.dismiss();
														}
													});
									AlertDialog createdDialog = alertDialog
											.create();
									createdDialog.show();
								} catch (Exception exception) {
									exception.printStackTrace();

								}
							}

						}
						// Stored after the loop even when no dialog was shown, which starts the
						// next 24-hour wait checked in onCreate.
						AppPreferences.editor()
								.putLong("lastUpdateTime",
										System.currentTimeMillis()).commit();

					}

				} catch (JSONException exception) {
					exception.printStackTrace();
				}
			}

		}

	}

	/**
	 * Socket factory that creates its sockets from the given SSL context.
	 */
	public final class ContextSocketFactory extends SSLSocketFactory {

		/**
		 * Replaced by the constructor argument; this initial context is never used for sockets.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public ContextSocketFactory(SSLContext context)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super((KeyStore) null);

			sslContext = context;

		}

		/**
		 * Used to layer TLS over an existing plain socket, such as one made through a proxy.
		 */
		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException {
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}

	}

}
