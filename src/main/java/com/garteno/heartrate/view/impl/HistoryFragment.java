/*
 * Shows the user's saved heart-rate history as an expandable list and a line chart, with an
 * optional filter by measurement type, and opens a result dialog for new measurements. The
 * presenter loads data and calls back into showLoading, showHistory and showChart. Events from the
 * shared event hub, menu filter choices and dialog results all route through one Handler, so a
 * reload or the pending result dialog runs on the main thread. Remote config sets interstitial ad
 * flags and ad unit ids, and those flags decide whether an ad shows before or after a result
 * dialog. Static accessors let listener and task classes in the same package read and change this
 * fragment's private state.
 */
package com.garteno.heartrate.view.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.DashPathEffect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garteno.heartrate.R;
import com.github.mikephil.charting.animation.Easing;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import shared.AdsEvent;
import shared.AppComponent;
import shared.AppUtils;
import shared.BarLineChartView;
import shared.BaseComponent;
import shared.ChartAxis;
import shared.ChartColors;
import shared.ChartDescription;
import shared.ChartEntry;
import shared.ChartLegend;
import shared.ChartMetrics;
import shared.ChartValueFormatter;
import shared.CloudApp;
import shared.ConfigMetadata;
import shared.ConfigStore;
import shared.ConfigValues;
import shared.DataLayer;
import shared.EventHandler;
import shared.EventHub;
import shared.FilterResetClickListener;
import shared.FragmentTx;
import shared.HeartRateRecord;
import shared.HistoryAdListener;
import shared.HistoryChildClickListener;
import shared.HistoryEvent;
import shared.HistoryInjector;
import shared.HistoryInteractor;
import shared.HistoryLayoutListener;
import shared.HistoryListAdapter;
import shared.HistoryLoadTask;
import shared.HistoryLongClickListener;
import shared.HistoryModule;
import shared.HistoryPresenter;
import shared.HistoryView;
import shared.HorizontalAxis;
import shared.InjectField;
import shared.LimitMarker;
import shared.LineChartData;
import shared.LineChartView;
import shared.MenuEvent;
import shared.PrefManager;
import shared.PrefStore;
import shared.PresenterFactory;
import shared.PresenterFragment;
import shared.RecordOrderComparator;
import shared.RecordValueComparator;
import shared.RemoteConfig;
import shared.RemoteConfigFetchListener;
import shared.RemoteConfigSettings;
import shared.SupportFragment;
import shared.VerticalAxis;

public final class HistoryFragment extends PresenterFragment<HistoryPresenter, HistoryView> implements HistoryView {

    /**
     * Set only by initRemoteConfig, which skips this when the LICENSELK pref is true;
     * applyRemoteConfig and remoteConfigOf assume it is non-null.
     */
    private RemoteConfig firebaseConfig;
    /**
     * The three ad flags stay false until applyRemoteConfig copies them from remote config. Until
     * then every ad branch in onEvent and onActivityResult falls through to showing the result
     * directly.
     */
    private boolean showInterstitialAd = false;
    private boolean showInterstitialBeforeAd = false;
    private boolean showInterstitialBackAd = false;
    /**
     * Created only in applyRemoteConfig, and only when attached and unlicensed, so every use
     * checks it for null except reloadInterstitial.
     */
    private InterstitialAd interstitialAd;

    @InjectField
    public DataLayer.Manager dataManager;
    @InjectField
    public PrefManager prefManager;
    @InjectField
    public AppUtils mUtils;
    @InjectField
    public PresenterFactory<HistoryPresenter> mPresenterFactory;
    private LineChartView chart;
    private LineChartData chartData = null;
    private HistoryListAdapter adapter = null;
    private RelativeLayout filterLayout;
    private ExpandableListView listView = null;
    private FrameLayout loadingLayout = null;
    private final String TAG = HistoryFragment.class.getSimpleName();
    private final Typeface typeface = Typeface.DEFAULT;
    /**
     * A measurement result waiting to be shown. It is set in onEvent and cleared as soon as
     * showResult runs for it, so a later message 66 does nothing.
     */
    private HeartRateRecord pendingResult;
    /**
     * An empty string means no filter; the other values are set from the filter menu in
     * onEvent(MenuEvent) and passed to the presenter as the history type.
     */
    private String filterType = "";

    @BindView(R.id.filter_icon)
    ImageView filterIcon;
    @BindView(R.id.filterReset_btn)
    Button filterResetBtn;

    /**
     * Message 2 reloads the history with the current filter. Message 66 shows the pending result
     * once and clears it. Returning false lets the Handler also run its own handleMessage, which
     * does nothing here.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 2:
                    refreshHistory(HistoryFragment.this.filterType);
                    break;
                case 66:
                    if (HistoryFragment.this.pendingResult !=null) {
                        showResult(HistoryFragment.this.pendingResult);
                        HistoryFragment.this.pendingResult = null;
                    }
                    break;
            }
            return false;
        }
    });
    /**
     * Read only by decodeString, from an offset chosen by its arguments, and once at a fixed index
     * for the seed in applyRemoteConfig.
     */
    private static final byte[] encodedKey = new byte[] { 121, 64, -3, 98, -2,
            -52, 52, 15, 0, -67, 67, 5, -19, -53, 11, -1, 2, -4, -5, 0, 2,
            1, 0, -3, 0, 7, 1, -6, 3, -5, -1, 2, 0, 8, -8, 7, -5, 4, 2, -7, 2 };

    public HistoryFragment() {
    }

    /**
     * Runs after a remote config fetch, through RemoteConfigFetchListener, and copies remote
     * values into fields and preferences. The SHOW_ADS event is posted before use_backup_ads_id is
     * saved, so it fires only when the saved flag is false and the remote flag is true. After the
     * save, a later call with the same remote value posts nothing. The interstitial is built only
     * when the fragment is attached and LICENSELK is not set; the load starts here and
     * HistoryAdListener handles its callbacks.
     */
    public static void applyRemoteConfig(HistoryFragment fragment) {
        fragment.showInterstitialAd = fragment.firebaseConfig.getBoolean("show_interstitial", "configns:firebase");
        fragment.showInterstitialBeforeAd = fragment.firebaseConfig.getBoolean("show_interstitial_before", "configns:firebase");
        fragment.showInterstitialBackAd = fragment.firebaseConfig.getBoolean("show_interstitial_back", "configns:firebase");
        PrefManager prefs = fragment.prefManager;
        boolean nativeFirst = fragment.firebaseConfig.getBoolean("show_native_admob_first", "configns:firebase");
        prefs.userPrefs.prefs.edit().putBoolean("show_native_admob_first", nativeFirst).apply();
        String adId = fragment.firebaseConfig.getString("admob_id_bu", "configns:firebase");
        PrefStore.editor().putString("ADMOB_ID", adId).apply();
        String nativeAdId = fragment.firebaseConfig.getString("admob_id_native_bu", "configns:firebase");
        PrefStore.editor().putString("ADMOB_ID_NATIVE", nativeAdId).apply();
        String smallNativeAdId = fragment.firebaseConfig.getString("admob_id_native_small_bu", "configns:firebase");
        PrefStore.editor().putString("ADMOB_ID_NATIVE_SMALL", smallNativeAdId).apply();
        String fullAdId = fragment.firebaseConfig.getString("admob_id_full_bu", "configns:firebase");
        PrefStore.editor().putString("ADMOB_ID_FULL", fullAdId).apply();
        // This check must come before the put below, because it compares the old saved flag with
        // the new remote one.
        if (!Boolean.valueOf(fragment.prefManager.userPrefs.prefs.getBoolean("use_backup_ads_id", false))
                && fragment.firebaseConfig.getBoolean("use_backup_ads_id", "configns:firebase")) {
            EventHub.get().post(new AdsEvent("SHOW_ADS", -1));
        }
        PrefManager backupPrefs = fragment.prefManager;
        boolean useBackup = fragment.firebaseConfig.getBoolean("use_backup_ads_id", "configns:firebase");
        backupPrefs.userPrefs.prefs.edit().putBoolean("use_backup_ads_id", useBackup).apply();
        if (AppUtils.isAttached(fragment)
                && !Boolean.valueOf(fragment.prefManager.appPrefs.prefs.getBoolean("LICENSELK", false))) {
            Context context = fragment.getContext();
            fragment.interstitialAd = new InterstitialAd(context);
            InterstitialAd ad = fragment.interstitialAd;
            String adUnitId;
            // The stored backup id is used only when backup ids are enabled and one is set.
            if (Boolean.valueOf(fragment.prefManager.userPrefs.prefs.getBoolean("use_backup_ads_id", false))
                    && !fragment.prefManager.appPrefs.prefs.getString("ADMOB_ID_FULL", "none").equals("none")) {
                adUnitId = fragment.prefManager.appPrefs.prefs.getString("ADMOB_ID_FULL", "none");
            } else {
                // The fallback id is built by decodeString from a single table byte used as all
                // three arguments; intern returns the pooled copy of the string.
                byte seed = encodedKey[8];
                adUnitId = decodeString(seed, seed, seed).intern();
            }
            ad.setAdUnitId(adUnitId);
            AdRequest request = new AdRequest.Builder().addTestDevice("").build();
            fragment.interstitialAd.loadAd(request);
            fragment.interstitialAd.setAdListener(new HistoryAdListener(fragment));
        }
    }

    /**
     * This accessor and the ones below give package helper classes (ad, fetch, click and layout
     * listeners and the load task) access to private state. They perform no checks.
     */
    public static boolean isShowInterstitial(HistoryFragment fragment) {
        return fragment.showInterstitialAd;
    }

    public static RemoteConfig remoteConfigOf(HistoryFragment fragment) {
        return fragment.firebaseConfig;
    }

    public static ExpandableListView listViewOf(HistoryFragment fragment) {
        return fragment.listView;
    }

    /**
     * Returns the value it stores, so a caller can assign and use it in one expression.
     */
    public static String setFilterType(HistoryFragment fragment, String filterType) {
        fragment.filterType = filterType;
        return filterType;
    }

    public static void showResultFor(HistoryFragment fragment, HeartRateRecord result) {
        fragment.showResult(result);
    }

    public static boolean isShowInterstitialBefore(HistoryFragment fragment) {
        return fragment.showInterstitialBeforeAd;
    }

    public static RelativeLayout filterLayoutOf(HistoryFragment fragment) {
        return fragment.filterLayout;
    }

    public static boolean isShowInterstitialBack(HistoryFragment fragment) {
        return fragment.showInterstitialBackAd;
    }

    public static String filterTypeOf(HistoryFragment fragment) {
        return fragment.filterType;
    }

    public static String logTagOf(HistoryFragment fragment) {
        return fragment.TAG;
    }

    /**
     * Always returns null, so a caller can clear and assign in one expression.
     */
    public static HeartRateRecord clearPendingResult(HistoryFragment fragment) {
        fragment.pendingResult = null;
        return null;
    }

    public static Handler handlerOf(HistoryFragment fragment) {
        return fragment.handler;
    }

    /**
     * Requests a new interstitial after one is used. Needs interstitialAd to exist, which happens
     * only once applyRemoteConfig has built it.
     */
    public static void reloadInterstitial(HistoryFragment fragment) {
        AdRequest request = new AdRequest.Builder().addTestDevice("").build();
        fragment.interstitialAd.loadAd(request);
    }

    public static HeartRateRecord pendingResultOf(HistoryFragment fragment) {
        return fragment.pendingResult;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void injectComponent(BaseComponent component) {
        HistoryInjector.Builder builder = HistoryInjector.builder();

        if (component == null) {
            throw new NullPointerException();
        }

        builder.appComponent = (AppComponent) component;

        builder.historyModule = (HistoryModule) new HistoryModule(new HistoryInteractor(component.dataRepository()));

        if (builder.historyModule == null) {
            throw new IllegalStateException(HistoryModule.class.getCanonicalName() + " must be set");
        }

        if (builder.appComponent == null) {
            throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
        }

        // Injection has to finish before getPresenterFactory is used, because mPresenterFactory is
        // set only by this call.
        new HistoryInjector(builder, (byte) 0).inject(this);
    }

    @Override
    protected PresenterFactory<HistoryPresenter> getPresenterFactory() {
        return mPresenterFactory;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);

        ButterKnife.bind(this, view);
        filterLayout = (RelativeLayout) view.findViewById(R.id.filterLayout);
        filterResetBtn.setOnClickListener(new FilterResetClickListener(this));
        loadingLayout = (FrameLayout) getActivity().findViewById(R.id.loading_layout);
        listView = (ExpandableListView) view.findViewById(R.id.expandableListView);
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new HistoryLayoutListener(this));
        // Registering the list for a context menu lets a long press on a history entry open the
        // activity's context menu.
        registerForContextMenu(listView);
        chart = (LineChartView) view.findViewById(R.id.chart);
        these(chart);
        listView.postDelayed(new HistoryLoadTask(this), 300L);

        return view;
    }

    /**
     * Sets up the chart before any data exists: no description or empty-data text, touch on, and
     * the settings below only for bar/line charts. Dragging and pinch zoom are off; horizontal
     * scaling stays on and vertical scaling is off. Both vertical axes and the legend are hidden,
     * so the limit line from showChart is the only value marker drawn.
     */
    private void these(LineChartView s) {
        ChartDescription description = new ChartDescription();
        description.text = "";
        s.setDescription(description);
        s.setNoDataText("");
        s.setTouchEnabled(true);

        if (s instanceof BarLineChartView) {
            BarLineChartView mChart = (BarLineChartView) s;
            mChart.setDrawGridBackground(false);
            mChart.setDragEnabled(false);
            mChart.setScaleEnabled(false);
            mChart.setPinchZoom(false);

            HorizontalAxis xAxis = mChart.getHorizontalAxis();
            xAxis.mode = 5;
            xAxis.textColor = -1;
            xAxis.setTextSize(10F); //Set the text size
            xAxis.setLabelPosition(HorizontalAxis.LabelPosition.BOTTOM); //Set where labels are positioned
            xAxis.enabled = true;

            VerticalAxis verticalAxis = mChart.leftAxis;
            // Drops limit lines from any earlier setup, so showChart always starts from an empty
            // list before it adds the average line.
            verticalAxis.limitLines.clear();
            verticalAxis.mode = 1;
            verticalAxis.typeface = typeface;
            verticalAxis.setTextSize(8F);
            verticalAxis.textColor = (-1);

            ChartLegend l = mChart.getLegend();
            l.typeface = typeface;
            l.mode = 2;
            l.setTextSize(8F);
            l.textColor = (-1);
            l.enabled = false;

            mChart.rightAxis.enabled = false;
            mChart.leftAxis.enabled = false;
            mChart.setScaleXEnabled(true);
            mChart.setScaleYEnabled(false);
        }
    }

    /**
     * The presenter can be null before it is attached, and then no reload happens. The updateHis
     * flag is still cleared, so a request to refresh is marked handled even when this call skipped
     * the load.
     */
    public void refreshHistory(String TypeHistory) {
        if (presenter != null) {
            ((HistoryPresenter) presenter).loadHistory(TypeHistory);
        }
        prefManager.userPrefs.prefs.edit().putBoolean("updateHis", false).apply();
    }

    /**
     * Does nothing when detached. Any existing RESULT_FRAGMENT dialog is removed and
     * executePendingTransactions runs at once, so the removal completes before a new dialog is
     * shown under the same tag. A null result gives a dialog with no arguments. The target request
     * code 105 links the dialog back to onActivityResult. An IllegalStateException from show, such
     * as after the state is saved, is swallowed and no dialog appears.
     */
    private void showResult(HeartRateRecord result) {
        if (AppUtils.isAttached(this)) {
            SupportFragment prev = getFragmentManager().findFragmentByTag("RESULT_FRAGMENT");
            if (prev != null) {

                FragmentTx ft = getFragmentManager().beginTransaction();
                ft.remove((ResultFragment) prev);
                ft.commit();
                getFragmentManager().executePendingTransactions();
            }

            ResultFragment df = new ResultFragment();

            Bundle data = new Bundle();
            if (result != null) {
                data.putSerializable("TEST_DATA", result);

                df.setArguments(data);
            }

            df.setTargetFragment(this, 105);
            try {
                df.show(getFragmentManager(), "RESULT_FRAGMENT");
            } catch (IllegalStateException ignored) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // Registering in onStart and unregistering in onStop means hub events reach this fragment
        // only while it is started.
        super.onStart();
        EventHub.get().register(this);
    }

    @Override
    public void onStop() {
        EventHub.get().unregister(this);
        super.onStop();
    }

    @EventHandler
    public void onEvent(HistoryEvent event) {
        if (event.action.equalsIgnoreCase("update_history_list")) {
            handler.sendEmptyMessage(2);
            return;
        }
        if (event.action.equalsIgnoreCase("SHOW_INTERESTIAL_ADS")) {
            showInterstitial();
            return;
        }

        if (event.action.equalsIgnoreCase("show_measure_result")) {
            if (event.record != null) {
                pendingResult = event.record;
                if (!Boolean.valueOf(prefManager.appPrefs.prefs.getBoolean("LICENSELK", false))
                        && showInterstitialAd) {
                    // The back flag is checked first, so when both back and before are true the
                    // result is shown immediately and the before-ad path is never taken.
                    if (this.showInterstitialAd && this.showInterstitialBackAd) {
                        showResult(pendingResult);
                        pendingResult = null;
                    } else if (interstitialAd != null && interstitialAd.isLoaded()
                            && this.showInterstitialAd && this.showInterstitialBeforeAd) {
                        showInterstitial();
                    } else {
                        showResult(pendingResult);
                        pendingResult = null;
                    }
                } else {
                    showResult(pendingResult);
                    pendingResult = null;
                }
                filterType = "";
                if (filterLayout != null && filterLayout.getVisibility() == View.VISIBLE) {
                    filterLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    @EventHandler
    public void onEvent(MenuEvent event) {
        if (event.type.equalsIgnoreCase("FILTER")) {
            switch (event.itemId) {
                case R.id.menu_filter_all:
                    filterType = "";
                    if (filterLayout != null) {
                        filterLayout.setVisibility(View.GONE);
                    }
                    break;
                case R.id.menu_filter_fc:
                    filterType = "heartrate";
                    filterIcon.setImageResource(R.drawable.ic_fc);
                    break;
                case R.id.menu_filter_before:
                    filterType = "st_before_ex";
                    filterIcon.setImageResource(R.drawable.ic_exercise);
                    break;
                case R.id.menu_filter_after:
                    filterType = "st_after_ex";
                    filterIcon.setImageResource(R.drawable.ic_exercise_done);
                    break;
                case R.id.menu_filter_rest:
                    filterType = "st_rest";
                    filterIcon.setImageResource(R.drawable.ic_rest);
                    break;
                case R.id.menu_filter_hard:
                    filterType = "st_heavy_ex";
                    filterIcon.setImageResource(R.drawable.ic_running);
                    break;
            }

            if (event.itemId != R.id.menu_filter_all
                    && filterLayout != null && filterLayout.getVisibility() == View.GONE) {
                filterLayout.setVisibility(View.VISIBLE);
            }

            refreshHistory(filterType);
        }
    }

    /**
     * The single gate for showing an ad: the ad must exist and be loaded, the show_interstitial
     * flag must be true and LICENSELK must be false. Otherwise the call does nothing.
     */
    private void showInterstitial() {
        if (interstitialAd != null && interstitialAd.isLoaded()
                && this.showInterstitialAd
                && !Boolean.valueOf(prefManager.appPrefs.prefs.getBoolean("LICENSELK", false))) {
            interstitialAd.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 105) {
            Message m = Message.obtain();
            m.what = 66;
            handler.sendMessageDelayed(m, 100L);
        }
        if (resultCode == 106) {
            if (this.showInterstitialAd && this.showInterstitialBackAd
                    && interstitialAd != null
                    && interstitialAd.isLoaded()) {
                showInterstitial();
            } else {
                Message m = Message.obtain();
                m.what = 66;
                handler.sendMessageDelayed(m, 100L);
            }
        }
    }

    @Override
    public void showLoading() {
        if (loadingLayout.getVisibility() == View.GONE) {
            loadingLayout.setVisibility(View.VISIBLE);
            loadingLayout.postInvalidate();

            listView.setVisibility(View.GONE);
            listView.postInvalidate();
        }
    }

    @Override
    public void hideLoading() {
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            loadingLayout.setVisibility(View.GONE);
            loadingLayout.postInvalidate();

            listView.setVisibility(View.VISIBLE);
            listView.postInvalidate();
        }
    }

    @Override
    public void initRemoteConfig() {
        if (!Boolean.valueOf(prefManager.appPrefs.prefs.getBoolean("LICENSELK", false))) {
            RemoteConfig instance;
            if (RemoteConfig.instance == null) {
                CloudApp app = CloudApp.getInstance();
                if (app == null) {
                    throw new IllegalStateException("FirebaseApp has not been initialized.");
                }

                boolean deleted = app.deleted.get();

                if (deleted) {
                    throw new IllegalStateException(String.valueOf("FirebaseApp was deleted"));
                }
                Context context = app.context;
                // A second null check after reading the app object, so an instance created in
                // between is not replaced.
                if (RemoteConfig.instance == null) {
                    ConfigStore.Snapshot snapshot = RemoteConfig.readSnapshot(context);
                    if (snapshot == null) {
                        RemoteConfig.instance = new RemoteConfig(context);
                    } else {
                        ConfigValues fetchedValues = RemoteConfig.toValues(snapshot.fetched);
                        ConfigValues activeValues = RemoteConfig.toValues(snapshot.active);
                        ConfigValues defaultValues = RemoteConfig.toValues(snapshot.defaults);
                        ConfigStore.Meta meta = snapshot.meta;
                        ConfigMetadata metadata;
                        if (meta == null) {
                            metadata = null;
                        } else {
                            metadata = new ConfigMetadata();
                            metadata.lastFetchStatus = meta.lastFetchStatus;
                            metadata.developerModeEnabled = meta.developerModeEnabled;
                        }
                        if (metadata != null) {
                            // Extras are copied only when metadata exists, because a missing meta
                            // leaves metadata null.
                            metadata.extras = RemoteConfig.toExtras(snapshot.extras);
                        }
                        RemoteConfig.instance = new RemoteConfig(context, fetchedValues, activeValues, defaultValues, metadata);
                    }
                }
                instance = RemoteConfig.instance;
            } else {
                instance = RemoteConfig.instance;
            }

            this.firebaseConfig = instance;

            RemoteConfigSettings.Builder firebaseRemoteConfigSettings = new RemoteConfigSettings.Builder();
            firebaseRemoteConfigSettings.developerModeEnabled = false;
            RemoteConfigSettings settings = new RemoteConfigSettings(firebaseRemoteConfigSettings, (byte) 0);
            RemoteConfig remoteConfig = this.firebaseConfig;
            // The metadata flag is changed under the config's write lock. applyMetadata runs only
            // when the flag really changed, so repeated calls with the same setting do no extra
            // work.
            remoteConfig.lock.writeLock().lock();

            try {
                boolean previous = remoteConfig.metadata.developerModeEnabled;
                boolean current = settings.developerModeEnabled;
                remoteConfig.metadata.developerModeEnabled = current;
                if (previous != current) {
                    remoteConfig.applyMetadata();
                }
            } finally {
                remoteConfig.lock.writeLock().unlock();
            }

            firebaseConfig.loadDefaults("configns:firebase");
            // The cache expiration is 0 in developer mode, so every fetch goes to the server;
            // otherwise it is 1800, in the unit fetch takes.
            long configCacheExpiration = firebaseConfig.getInfo().settings.developerModeEnabled ? 0L : 1800;
            firebaseConfig.fetch(configCacheExpiration).addOnCompleteListener(getActivity(),
                    new RemoteConfigFetchListener(this));

        }
    }

    @Override
    public void showChart(ArrayList<HeartRateRecord> list) {
        int size = list.size();

        if (size == 0) {
            chart.setData((LineChartData) null);
            chart.animateWith(Easing.EasingOption.EaseInOutQuart);
            return;
        }

        Collections.sort(list, new RecordOrderComparator(this));

        ArrayList<ChartEntry> yVals = new ArrayList<>();
        double avg = 0;

        for (int i = 0; i < size; i++) {
            HeartRateRecord fractionAverage = list.get(i);
            avg += fractionAverage.heartRate;
            // The chart entries are built before the second sort, so reordering the list for axis
            // bounds does not move the plotted points.
            yVals.add(new ChartEntry(i, fractionAverage.heartRate));
        }

        // Setting the legacy merge sort property makes the sort tolerate comparators that break
        // the contract instead of throwing. Any exception is swallowed and leaves the list as it
        // was.
        try {
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
            Collections.sort(list, new RecordValueComparator(this));
        } catch (Exception ignored) {
        }

        LineChartView mChart = chart;
        if (mChart == null) {
            return;
        }

        mChart.leftAxis.setMinValue(list.get(0).heartRate - 2);
        mChart.leftAxis.setMaxValue(list.get(size - 1).heartRate + 5);

        avg = Math.round(avg / size);
        String avgs = "" + (int) avg;
        String title = String.format(getString(R.string.chart_title), String.valueOf(size));
        shared.LineDataSeries set1 = new shared.LineDataSeries(yVals, title);
        set1.label = title;
        set1.setColor(ChartColors.parse("#03A9F4"));
        set1.lineWidth = ChartMetrics.dpToPx(1.8f);
        set1.valuesVisible = false;

        int circleColor = ChartColors.parse("#2f94cd");
        if (set1.circleColors == null) {
            set1.circleColors = new ArrayList<>();
        }
        set1.circleColors.clear();
        set1.circleColors.add(Integer.valueOf(circleColor));
        set1.circleRadius = ChartMetrics.dpToPx(4f);
        set1.circlesVisible = true;
        set1.fillEnabled = true;
        set1.highlightEnabled = false;
        set1.valueFormatter = new ChartValueFormatter(this);

        ArrayList dataSets = new ArrayList<>();
        dataSets.add(set1);
        chartData = new LineChartData(dataSets);

        // The average line is drawn at the rounded mean and labelled with the same integer text,
        // so the line and its label always agree.
        LimitMarker ll = new LimitMarker((float) avg, String.format(getString(R.string.chart_average), avgs));
        ll.lineWidth = ChartMetrics.dpToPx(2f);
        ll.dashEffect = new DashPathEffect(new float[]{15, 15}, 0);
        ll.mode = 3;
        ll.setTextSize(10f);
        ll.typeface = typeface;
        ll.textColor = ChartColors.parse("#64e450");
        ll.lineColor = ChartColors.parse("#64e450");

        ChartAxis leftAxis = mChart.leftAxis;
        // Clearing first keeps just one average line when the chart is redrawn after a reload or a
        // filter change.
        leftAxis.limitLines.clear();
        leftAxis.limitLines.add(ll);
        leftAxis.limitLines.size();

        chartData.setValueTypeface(typeface);


        chartData.notifyDataChanged();
        chartData.calcBounds();

        if (chartData != null) {
            mChart.setData(chartData);
            mChart.animateWith(Easing.EasingOption.EaseInOutQuart);
        }
    }

    @Override
    public void showHistory(ArrayList initialList, HashMap map) {
        if (initialList.size() > 0 && map.size() > 0) {
            HeartRateRecord last = (HeartRateRecord) ((List) map.get(
                    initialList.get(0))
            ).get(0);

            EventHub.get().post(new HistoryEvent("update_last_his", last));
        }

        adapter = new HistoryListAdapter(getActivity(), initialList, map);

        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);

        listView.setOnChildClickListener(new HistoryChildClickListener(this, map, initialList));
        listView.setOnItemLongClickListener(new HistoryLongClickListener(this, map, initialList));

        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);

        ExpandableListAdapter expandableListAdapter = listView.getExpandableListAdapter();
        ((BaseExpandableListAdapter) expandableListAdapter).notifyDataSetChanged();

        if (adapter.getGroupCount() > 0) {
            listView.expandGroup(0);
        }
    }

    /**
     * Builds a byte array of length 38 - 2 * nameBase. It starts with the character 99 - 4 *
     * separatorLength and adds one byte of encodedKey to the running value for each further
     * position, reading from index 4 + 2 * nameDepth. The loop returns once the last position is
     * written, so the arguments must keep reads inside encodedKey or an
     * ArrayIndexOutOfBoundsException is rethrown. The bytes become a String with a high byte of 0,
     * one char per byte.
     */
    private static String decodeString(short nameBase, int nameDepth, int separatorLength) {
        try {
            byte[] encodedBytes = encodedKey;
            char nameTail = (char) (99 + (separatorLength * -4));
            byte[] decodedBytes = new byte[38 - 2 * nameBase];
            int maxPosition = -1 + decodedBytes.length;
            int currentPosition = -1;
            int nameOffset = 4 + 2 * nameDepth;
            while (true) {
                currentPosition += 1;
                decodedBytes[currentPosition] = (byte) nameTail;
                if (currentPosition == maxPosition)
                    return new String(decodedBytes, 0);
                byte encodedByte = encodedBytes[nameOffset];
                nameTail = (char) (nameTail + encodedByte);
                nameOffset += 1;
            }
        } catch (Exception e) {
            throw e;
        }
    }
}
