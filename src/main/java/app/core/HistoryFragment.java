/*
 * Shows the stored heart-rate history as an expandable list and a line chart, and also drives the
 * interstitial ads, remote config and reminder prompt for that screen. The presenter pushes data
 * in through showList and showChart, and list rebuilds are requested by sending message 2 to the
 * handler, which calls setSortFilter so the presenter queries again. EventBus events arrive only
 * between onStart and onStop and can show a measurement result, show an ad or change the filter.
 * Remote config fetched in onEnter fills the ad flags, and those flags decide whether a pending
 * result is shown before or after an interstitial ad.
 */
package app.core;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.garteno.heartrate.R;
import com.garteno.heartrate.data.database.AppDatabase;
import com.garteno.heartrate.ui.graph.HistoryChartActivity;
import com.garteno.heartrate.ui.main.MainActivity;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * Fragment that implements the history view for its presenter; most of its fields are public and
 * are read and written from event handlers, ad callbacks and the handler.
 */
public final class HistoryFragment extends MvpFragment<HistoryPresenter, HistoryView> implements HistoryView {

    /**
     * Injected in injectComponent; several methods read it without a null check, so they must run
     * after injection.
     */
    @Inject
    SettingsStore preferences;
    /**
     * Injected helper that answers premium, export-permission and dp-to-pixel questions used
     * across the ad and list code.
     */
    @Inject
    ExportHelper billing;
    /**
     * Master ad switch from remote config; when false, results are always shown at once and ads
     * are never shown.
     */
    public boolean showInterstitial = false;
    /**
     * When set with showInterstitial, the result is shown at once and the ad is offered later,
     * when result code 106 reaches onActivityResult; a dismissed ad then sends message 66.
     */
    public boolean showInterstitialBack = false;
    /**
     * When set with showInterstitial, the ad is shown first and pendingResult is shown only from
     * the ad's dismiss or failed-to-show callback.
     */
    public boolean showInterstitialBefore = false;
    /**
     * Break value passed to ExportHelper.isTimeoutElapsed before any ad is shown; it is read from
     * preferences in onCreateView and replaced by the remote value in applyRemoteConfig.
     */
    public long timeBreakFullAds = 0;
    /**
     * Injected factory returned by getPresenterFactory.
     */
    @Inject
    AdLoaderFactory presenterFactory;
    /**
     * Set in onCreateView and cleared in onDestroyView; showList dereferences it, so it may only
     * run while the view exists.
     */
    public HistoryBinding binding;
    /**
     * Rebuilt on each showList call; refreshList and expandFirstGroup use whichever adapter was
     * built last.
     */
    public ExpandableRecordAdapter expandableAdapter = null;
    public ExpandableListView listView = null;
    /**
     * Taken from the host activity's layout rather than this fragment's binding, so showProgress
     * and showContent toggle a view that the activity owns.
     */
    public FrameLayout progressSpinner = null;
    public RelativeLayout filterMenu;
    public Button clearFilterButton;
    public ImageView filterIcon;
    public FirebaseRemoteConfig remoteConfig;
    /**
     * Holds the ad that has loaded but not yet been shown; it is set to null once the ad is shown
     * or dismissed, and triggerLoadAd loads a new one only while it is null.
     */
    public InterstitialAd interstitialAd;
    /**
     * True after a failed load while ad consent still allows requests; onActivityResult reads it
     * to post show_buy_premium once and then clears it.
     */
    public boolean adPending;
    @Inject
    HeartRateRepository historyRepository;
    /**
     * Result waiting for an interstitial to finish; it is cleared to null as soon as showResult
     * has been called for it.
     */
    public HeartRateRecord pendingResult;
    /**
     * Record count at which showChart turns the ads-enabled preference on; it starts from
     * preferences and is replaced by remote config.
     */
    public long numberResultShowAds = 0;
    public final Typeface typeface = Typeface.DEFAULT;
    public LineChart chart;
    /**
     * Filter key handed to the presenter; the empty string means no filter, and the other values
     * are set in the FilterEvent handler.
     */
    public String sortFilter = "";
    /**
     * Runs handleMessage on the looper of the thread that builds the fragment, which lets
     * deleteRecordById post a rebuild from the database executor.
     */
    public final Handler handler = new Handler((this)::handleMessage);
    /**
     * Asks for the notification permission on Android 13 and later before the reminder picker
     * opens.
     */
    public final ActivityResultLauncher<String> permissionLauncher;

    /**
     * The launcher is registered in the constructor because activity-result launchers must be
     * registered before the fragment reaches the created state.
     */
    public HistoryFragment() {
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean result) {
                // Granted opens the picker; denied sets ask-reminder to true and reminder to
                // false, so setUserVisibleHint will not offer the dialog again.
                if (result) {
                    Timber.i("onActivityResult: PERMISSION GRANTED");
                    Timber.d("Sensor permission grant");
                    triggerReminderPicker();
                } else {
                    Timber.i("onActivityResult: PERMISSION DENIED");
                    preferences.setAskSetReminder(true);
                    preferences.setReminder(false);
                }
            }
        });
    }


    /**
     * Action names are compared without regard to case; any other action is ignored.
     */
    @Subscribe
    public void onEvent(AppEvent event) {

        if (event.action.equalsIgnoreCase("update_history_list")) {
            Timber.d("update history expListView");
            // Message 2 re-runs the current filter through the presenter, which rebuilds the list.
            handler.sendEmptyMessage(2);
        } else if (event.action.equalsIgnoreCase("SHOW_INTERESTIAL_ADS")) {
            Timber.d("show ads");
            showInterstitialAd();

        } else if (event.action.equalsIgnoreCase("show_measure_result")) {
            Timber.d("show measure result");
            if (event.record != null) {
                // The record is stored first so that the ad callbacks can show it later if an ad
                // is shown before the result.
                pendingResult = event.record;

                // Premium users, a disabled ad switch, no loaded ad or an unexpired break all lead
                // to the result being shown now; only the before mode with a ready ad defers it.
                if (!billing.isPremiumUser() && showInterstitial) {
                    if (interstitialAd != null && ExportHelper.isTimeoutElapsed(preferences, timeBreakFullAds)) {
                        if (showInterstitialBack) {
                            showResult(pendingResult);
                            pendingResult = null;
                        } else if (showInterstitialBefore) {
                            showInterstitialAd();
                        } else {
                            showResult(pendingResult);
                            pendingResult = null;
                        }
                    } else {
                        showResult(pendingResult);
                        pendingResult = null;
                    }
                } else {
                    showResult(pendingResult);
                    pendingResult = null;
                }

                // A new result clears any active filter and hides the filter bar so the full list
                // is rebuilt and the new record can be seen.
                sortFilter = "";

                if (filterMenu != null && filterMenu.getVisibility() == View.VISIBLE) {
                    filterMenu.setVisibility(View.GONE);
                }

                // The rebuild is delayed by 100 ms and is skipped in handleMessage if the fragment
                // is not resumed by then.
                Message msg = Message.obtain();
                msg.what = 2;
                handler.sendMessageDelayed(msg, 100);
            }
        }
    }

    /**
     * Maps the chosen menu id to a filter key and an icon, shows the filter bar for every choice
     * except sort_none, and then queries the presenter again.
     */
    @Subscribe
    public void onEvent(FilterEvent event) {
        if (event.action.equalsIgnoreCase("FILTER")) {
            Timber.d("filter active");
            int id = event.id;

            // sort_none clears the key and hides the bar but leaves the icon unchanged; an id that
            // matches no branch keeps the previous key.
            if (id == R.id.sort_none) {
                sortFilter = "";
                if (filterMenu != null) {
                    filterMenu.setVisibility(View.GONE);
                }
            } else if (id == R.id.sort_general) {
                sortFilter = "heartrate";
                filterIcon.setImageResource(R.drawable.filter_menu_general);
                Timber.d("filter sort_general");
            } else if (id == R.id.sort_rest) {
                sortFilter = "st_rest";
                filterIcon.setImageResource(R.drawable.filter_menu_rest);
            } else if (id == R.id.sort_after_ex) {
                sortFilter = "st_after_ex";
                filterIcon.setImageResource(R.drawable.filter_menu_aft_ex);
            } else if (id == R.id.sort_before_ex) {
                sortFilter = "st_before_ex";
                filterIcon.setImageResource(R.drawable.filter_menu_bf_ex);
            } else if (id == R.id.sort_heavy_ex) {
                sortFilter = "st_heavy_ex";
                filterIcon.setImageResource(R.drawable.filter_menu_hv_ex);
            }

            if (event.id != R.id.sort_none) {
                if (filterMenu != null && filterMenu.getVisibility() == View.GONE) {
                    filterMenu.setVisibility(View.VISIBLE);
                }
            }

            // Runs for every FILTER event, including unknown ids, so the list is always queried
            // again with the current key.
            setSortFilter(sortFilter);
        }
    }

    /**
     * Runs on AppDatabase.databaseExecutor, not the UI thread. It deletes the
     * record with this id, flags the last result for update and sends message 2 to rebuild the
     * list.
     */
    private void deleteRecordById(long id) {

        // The active check runs on the executor thread, and the rebuild request is handed to the
        // handler so the list work happens on the handler's looper.
        if (ExportHelper.isFragmentActive(this)) {
            historyRepository.delete(id);
            preferences.setUpdateLast(true);

            Message msg = Message.obtain();
            msg.what = 2;
            handler.sendMessage(msg);
        }
    }

    /**
     * Message 2 rebuilds the list and message 66 asks the main activity to switch to tab 2 unless
     * it is already selected; both are dropped when the fragment is not resumed, and returning
     * true stops further handling.
     */
    private boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 2:
                if (isResumed()) {
                    setSortFilter(sortFilter);
                }
                break;
            case 66:
                if (isResumed()) {
                    if (MainActivity.selectedTab != 2)
                        EventBus.getDefault().post(new MeasureEvent("CHANGE_TAB_FROM_MEASURE", 2));
                }

                break;
        }

        return true;
    }

    /**
     * Orders records by timeTested in ascending order, so the oldest comes first; Long.compare
     * avoids the overflow that subtracting two long values could cause.
     */
    public static int compareByTimestamp(HeartRateRecord o1, HeartRateRecord o2) {
        return Long.compare(o1.timeTested, o2.timeTested);
    }

    /**
     * Hides the filter bar and reloads without a filter; it does nothing if the bar was never
     * bound.
     */
    private void onClearFilterClick(View view) {

        if (filterMenu != null) {
            filterMenu.setVisibility(View.GONE);
            sortFilter = "";
            setSortFilter(sortFilter);
        }
    }

    /**
     * Places the group expand indicator near the right edge; for a 1080 px list with dpToPx
     * returning 100 and 20, the indicator spans 980 to 1060 px.
     */
    private void updateIndicatorBounds() {
        listView.setIndicatorBoundsRelative(listView.getMeasuredWidth() - billing.dpToPx(50),
                listView.getMeasuredWidth() - billing.dpToPx(10));
    }

    /**
     * Sends the current filter to the presenter without changing the update-history preference,
     * unlike setSortFilter.
     */
    private void applySortFilter() {
        if (presenter != null) {
            presenter.applySortFilter(sortFilter);
        }
    }

    /**
     * Static so it can be passed as a method reference; it only posts EXPORT_HISTORY and leaves
     * the export to whoever receives that event.
     */
    public static void onExportClick(View v) {
        EventBus.getDefault().post(new ActionEvent("EXPORT_HISTORY"));
    }

    /**
     * Finds the record by using the group's parent record as the map key and then the child index;
     * it returns false without a host activity, so the click is not consumed.
     */
    private boolean onChildClick(HashMap<HeartRateRecord, List<HeartRateRecord>> childMapList,
                                 List<HeartRateRecord> parentList,
                                 ExpandableListView parent,
                                 View v,
                                 int groupPosition,
                                 int childPosition, long id) {
        if (getHostActivity() == null) return false;
        Timber.i("pos: " + childPosition + " group: " + groupPosition);
        HeartRateRecord record =
                childMapList.get(parentList.get(groupPosition)).get(childPosition);
        showResult(record);
        return true;
    }

    /**
     * A record with id 0 is skipped and nothing is deleted; any other id is deleted on the
     * database executor.
     */
    private void deleteRecord(HeartRateRecord record, DialogInterface dialog, int which) {
        if (record.getId() != 0) deleteRecordByIdAsync(record.getId());
    }

    /**
     * The adapter-wide flat position is turned into a packed position so that group and child
     * indexes can be read back from it.
     */
    private boolean onItemLongClick(
            HashMap<HeartRateRecord, List<HeartRateRecord>> childMapList,
            List<HeartRateRecord> parentList,
            AdapterView<?> parent,
            View view,
            int position,
            long id) {
        Timber.i("pos: %s", position);
        long packedPosition = listView.getExpandableListPosition(position);

        /*Find out which group contains the clicked expListView item, and also find out the position
        of the item within that group*/
        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
        int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);

        //packedPosition is a long which contains meta data about what actually got clicked
        int itemType = ExpandableListView.getPackedPositionType(packedPosition);

        // Empty space and group headers return false so that default handling goes on; only child
        // rows open the delete dialog and consume the long press.
        if (itemType == ExpandableListView.PACKED_POSITION_TYPE_NULL) {
            return false;
        } else if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            final HeartRateRecord record =
                    childMapList.get(parentList.get(groupPosition)).get(childPosition);
            AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());

            builder.setTitle(R.string.history_rem_title);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> deleteRecord(record, dialog, which));

            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        } else if (itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            return false;
        }
        return true;
    }

    /**
     * Resets the adapter on the list and notifies it twice so the list redraws fully, then expands
     * the first group; it does nothing before showList has built an adapter.
     */
    private void refreshList() {
        if (expandableAdapter != null && listView != null) {
            expandableAdapter.notifyDataSetChanged();
            listView.setAdapter(expandableAdapter);
            ((BaseExpandableListAdapter) listView.getExpandableListAdapter()).notifyDataSetChanged();
            listView.requestLayout();
            expandFirstGroup();
        }
    }

    /**
     * A failed fetch is only logged, and applyRemoteConfig still runs, reading the last activated
     * or default values; config is applied only for non-premium users whose host activity reports
     * ad consent.
     */
    private void onRemoteConfigFetched(Task<Void> task) {
        if (task.isSuccessful()) {
            Timber.d("Firebase Remote config Fetch Succeeded");
            remoteConfig.activate();
        } else {
            Timber.d("Firebase Remote config Fetch failed");
        }

        if (!billing.isPremiumUser()) {
            FragmentActivity activity = getHostActivity();
            if (activity instanceof AdBaseActivity && ((AdBaseActivity) activity).consentManager.canRequestAds()) {
                applyRemoteConfig();
            }
        }
    }

    /**
     * Reuses the calendar from triggerReminderPicker and overwrites only hour and minute, so its
     * date and seconds stay as they were; the old alarm is cancelled before the new time is
     * scheduled and saved.
     */
    private void onTimeSet(Calendar calendar,
                           ReminderScheduler reminderScheduler, TimePicker view, int hourOfDay, int minute) {

        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        reminderScheduler.cancel();
        reminderScheduler.schedule(calendar.getTimeInMillis());
        preferences.setReminderTime(calendar.getTimeInMillis());
        Timber.d("Select time: " + hourOfDay + ":" + minute);
    }

    /**
     * Below Android 13 there is no runtime notification permission, so the picker opens at once;
     * on 13 and later the permission is requested first when it is missing.
     */
    private void onReminderConfirm(DialogInterface dialog, int which) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            triggerReminderPicker();
        } else {
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                Timber.d("Request post notification permission");
            } else {
                triggerReminderPicker();
            }
        }
    }

    /**
     * Only marks the prompt as answered, so it is not shown again, and leaves the reminder off.
     */
    private void onReminderCancel(DialogInterface dialog, int which) {
        preferences.setAskSetReminder(true);
    }

    /**
     * Acts only when the spinner is visible, so repeated calls do nothing; it swaps the spinner
     * for the list.
     */
    @Override
    public void showContent() {
        if (progressSpinner.getVisibility() == View.VISIBLE) {
            progressSpinner.setVisibility(View.GONE);
            progressSpinner.postInvalidate();
            listView.setVisibility(View.VISIBLE);
            listView.postInvalidate();
        }
    }

    /**
     * Binds the filter bar, list and chart, styles the chart, schedules the first filtered query
     * 400 ms later and loads the ad thresholds from preferences.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = HistoryBinding.inflate(inflater, container, false);
        final View view = binding.getRoot();

        clearFilterButton = binding.filterCloseButton;
        filterIcon = binding.filterIcon;
        filterMenu = binding.filterLayout;
        clearFilterButton.setOnClickListener(this::onClearFilterClick
        );

        progressSpinner = requireActivity().findViewById(R.id.progress_spinner);

        listView = binding.listGrid;
        // Indicator bounds depend on the measured width, which exists only after layout, so they
        // are recalculated on every global layout pass.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(this::updateIndicatorBounds);
        registerForContextMenu(listView);


        chart = view.findViewById(R.id.line_chart);
        styleChart(chart);

        // apply the current filter shortly after the view is created
        listView.postDelayed(this::applySortFilter, 400);

        binding.exportButton.setOnClickListener(HistoryFragment::onExportClick);
        // These stored values are used until remote config replaces them in applyRemoteConfig.
        numberResultShowAds = preferences.getResultShowAds();
        timeBreakFullAds = preferences.getTimeAdsFullBreak();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, showList must not run, because it reads binding.noHistoryView.
        binding = null;
    }

    /**
     * Shows the empty view when either argument is null or both are empty, otherwise the list; in
     * both cases a new adapter and click listeners are installed from these arguments.
     */
    @Override
    public void showList(final List<HeartRateRecord> parentList,
                         final HashMap<HeartRateRecord, List<HeartRateRecord>> childMapList) {
        View noHistoryView = binding.noHistoryView;

        //-----set data if available
        if (childMapList == null || parentList == null || (parentList.size() < 1 && childMapList.size() < 1)) {
            noHistoryView.setVisibility(View.VISIBLE);
            noHistoryView.requestLayout();
            listView.setVisibility(View.GONE);
            listView.requestLayout();
        } else {
            // update last result
            try {
                // Posts the first child of the first group as the last result; a missing or empty
                // group throws, and the exception is only printed, so the list is still shown.
                final List<HeartRateRecord> childList = childMapList.get(parentList.get(0));
                HeartRateRecord lastResult = childList.get(0);
                EventBus.getDefault().post(new AppEvent("update_last_his", lastResult));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (noHistoryView.getVisibility() == View.VISIBLE) {
                noHistoryView.setVisibility(View.GONE);
                noHistoryView.requestLayout();
            }
            if (listView.getVisibility() == View.GONE) {
                listView.setVisibility(View.VISIBLE);
                listView.requestLayout();
            }
        }

        expandableAdapter = new ExpandableRecordAdapter(getHostActivity(), parentList,
                childMapList);

        listView.setAdapter(expandableAdapter);

        listView.setTextFilterEnabled(true);

        // The listeners capture these exact lists, so clicks resolve against the data from this
        // call until showList runs again.
        listView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) ->
                onChildClick(childMapList, parentList, parent, v, groupPosition, childPosition, id));

        listView.setOnItemLongClickListener((parent, view, position, id) ->
                onItemLongClick(childMapList, parentList, parent, view, position, id));

        // The refresh is posted to the main looper, so it runs after this call returns and only if
        // the fragment is still active at post time.
        if (ExportHelper.isFragmentActive(this)) {
            new Handler(Looper.getMainLooper()).post(this::refreshList);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register here and unregister in onStop, so events posted while the fragment is stopped
        // are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void showProgress() {
        // The reverse of showContent; it acts only when the spinner is hidden.
        if (progressSpinner.getVisibility() == View.GONE) {
            progressSpinner.setVisibility(View.VISIBLE);
            progressSpinner.postInvalidate();
            listView.setVisibility(View.GONE);
            listView.postInvalidate();
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Only non-premium users with an attached activity start the remote-config fetch, so for
     * premium users the ad flags keep their defaults.
     */
    @Override
    public void onEnter() {

        if (!billing.isPremiumUser() && getHostActivity() != null) {
            initRemoteConfig();
        }
    }


    /**
     * Shows the reminder prompt only when the user has not been asked, the reminder is off and
     * simple mode is on; both dialog buttons end by setting ask-reminder to true, so the prompt
     * appears once.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        if (isVisibleToUser) {
            Timber.d("History visible Now.  DO something.");

            // Injection may not have happened yet when the hint is first set, so the prompt is
            // skipped in that case.
            if (preferences == null || billing == null) return;

            if (!preferences.isAskSetReminder() && !preferences.isReminder() && preferences.isSimpleMode()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

                // Not cancelable, so the prompt can only be closed with one of the two buttons,
                // and each button records the choice.
                builder.setCancelable(false);

                builder.setTitle(getString(R.string.set_reminder_title));
                builder.setMessage(getString(R.string.set_reminder_msg));
                builder.setPositiveButton(R.string.ok, this::onReminderConfirm);
                builder.setNegativeButton(R.string.cancel, this::onReminderCancel);
                AlertDialog dialog = builder.create();
                dialog.getWindow().getAttributes().windowAnimations = R.style.popupAnim;
                dialog.show();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);

        if (isAdded() && !isVisibleToUser) {
            Timber.d("History Not visible anymore.  DO something.");
        }
    }


    @Override
    public AdLoaderFactory getPresenterFactory() {
        return presenterFactory;
    }

    @Override
    public void injectComponent(AppComponent appComponent) {
        DaggerHistoryComponent
                .builder()
                .appComponent(appComponent)
                .historyModule(new HistoryModule(new ContextProvider(appComponent.context())))
                .build()
                .inject(this);
    }

    /**
     * Updates the rate and ads flags, then plots results in time order with an average line and
     * axis bounds taken from the lowest and highest result.
     */
    @Override
    public void showChart(final ArrayList<HeartRateRecord> records) {

        int size = records.size();

        // Both flags are only ever switched on here, never back off; with a threshold of 5, three
        // records leave ads off and a later fifth record turns them on.
        if(!preferences.isRateEnable()) {
            preferences.setRateEnable(records.size() >= 2);
        }

        if(!preferences.isAdsEnable()) {
            preferences.setAdsEnable(records.size() >= numberResultShowAds);
        }

        if (size == 0) {
            // Null data clears the chart, which then shows the empty no-data text set in
            // styleChart.
            setChartData(null);
        } else {
            double sum = 0; /* initialize accumulator */
            ArrayList<Entry> chartEntries = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();

            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
            // Sorting by time first makes entry x follow the order of measurement.
            Collections.sort(records, HistoryFragment::compareByTimestamp);


            // Each record becomes a point at x = its index and y = its result; results 70, 80 and
            // 75 give (0,70), (1,80), (2,75) and sum 225.
            for (int i = 0; i < size; i++) {
                HeartRateRecord currentPoint = records.get(i);
                sum += currentPoint.result;
                labels.add(currentPoint.result + "");
                float beats = currentPoint.result.floatValue();
                chartEntries.add(new Entry(i, beats));
            }

            try {
                System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                // Sorts the same list again by result in ascending order; the entries are already
                // built, so the line keeps its time order, and only the axis bounds below use this
                // ordering.
                Collections.sort(records, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareRecords((HeartRateRecord) o1, (HeartRateRecord) o2);
                    }

                    public int compareRecords(HeartRateRecord h1, HeartRateRecord h2) {
                        return h1.result - h2.result;
                    }
                });

            } catch (Exception e) {
            }

            // Returns after the preference flags have been updated, so those still change even
            // when there is no chart view.
            if (chart == null) return;
            chart.setOnChartGestureListener(new OnChartGestureListener() {
                @Override
                public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                }

                @Override
                public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                }

                @Override
                public void onChartLongPressed(MotionEvent me) {
                }

                @Override
                public void onChartDoubleTapped(MotionEvent me) {
                }

                @Override
                public void onChartSingleTapped(MotionEvent me) {

                    // Only the finger-up of a single tap opens the full history chart, and only
                    // while the fragment is active.
                    if (me.getAction() == MotionEvent.ACTION_UP) {
                        if (!ExportHelper.isFragmentActive(HistoryFragment.this)) return;

                        if (getHostActivity() != null) {
                            getHostActivity().startActivity(new Intent(getContext(), HistoryChartActivity.class));
                        }
                    }
                }

                @Override
                public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
                }

                @Override
                public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                }

                @Override
                public void onChartTranslate(MotionEvent me, float dX, float dY) {
                }
            });
            // Padding the smallest result by 2 below and the largest by 5 above; results from 70
            // to 80 give an axis from 68 to 85.
            chart.getAxisLeft().setAxisMinimum(records.get(0).result - 2);
            chart.getAxisLeft().setAxisMaximum(records.get(size - 1).result + 5);

            /* divide by total number of records */
            double dividePoint = sum / size;
            // Math.round rounds half up; results 70 and 81 give 75.5, and the line is drawn at 76.
            double average = Math.round(dividePoint);
            Timber.d("average: %s", average);
            String text = getString(R.string.last_result_chart);
            // The record count fills the placeholder in the legend label.
            String chartLabel = String.format(text, size + "");
            //chart data
            LineDataSet dataSet = new LineDataSet(chartEntries, chartLabel);
            dataSet.setLabel(chartLabel);
            dataSet.setColor(ColorTemplate.rgb("#4cbe99"));
            dataSet.setLineWidth(1.8f);
            dataSet.setDrawValues(false);
            dataSet.setCircleColor(ColorTemplate.rgb("#4cbe99"));
            dataSet.setCircleRadius(4f);
            dataSet.setDrawCircles(true);
            dataSet.setDrawFilled(true);
            dataSet.setDrawHighlightIndicators(false);

            dataSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Casts to int, which drops the fraction, so 72.9 would be shown as 72.
                    return String.valueOf((int) value);
                }
            });

            // create a list of datasets
            List<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSet); // add the datasets

            // create a data object with the data sets
            LineData data = new LineData(dataSets);

            /* average line */
            String textAverage = getString(R.string.average_chart);
            String averageText = String.format(textAverage, (int) average + "");
            LimitLine averageLine = new LimitLine((float) average, averageText);
            averageLine.setLineWidth(2f);
            averageLine.enableDashedLine(15f, 15f, 0f);
            averageLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
            averageLine.setTextSize(10f);
            averageLine.setTypeface(typeface);
            averageLine.setTextColor(ColorTemplate.rgb("#b2ffffff"));
            averageLine.setLineColor(ColorTemplate.rgb("#4cbe99"));

            YAxis leftAxis = chart.getAxisLeft();
            leftAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines
            leftAxis.addLimitLine(averageLine);

            styleValueLabel(data);
            setChartData(data);
        }
    }

    /**
     * Every call replays the 1400 ms vertical animation, including the null case; chart must
     * already be bound.
     */
    public final void setChartData(LineData data) {
        chart.setData(data);
        chart.animateY(1400, Easing.EaseInOutQuart);
    }

    /**
     * Moves the delete off the calling thread; deleteRecordById then asks for the list rebuild
     * through the handler.
     */
    public void deleteRecordByIdAsync(long id) {
        AppDatabase.databaseExecutor.execute(() -> deleteRecordById(id));
    }

    /**
     * expand just the first group
     */
    public final void expandFirstGroup() {
        // Requires expandableAdapter to be set; an empty history leaves every group collapsed.
        if (expandableAdapter.getGroupCount() > 0) {
            listView.expandGroup(0);
        }
    }

    /**
     * Copies remote values into the fields used by the ad logic and into preferences, so later
     * sessions start from them; it then loads an interstitial if export is allowed.
     */
    public final void applyRemoteConfig() {
        numberResultShowAds = remoteConfig.getLong("number_result_show_ads");
        timeBreakFullAds = remoteConfig.getLong("time_break_full_ads");
        showInterstitial = remoteConfig.getBoolean("show_interstitial");
        showInterstitialBefore = remoteConfig.getBoolean("show_interstitial_before");
        showInterstitialBack = remoteConfig.getBoolean("show_interstitial_back");
        boolean openAds = remoteConfig.getBoolean("show_open_ads");

        preferences.setResultShowAds(numberResultShowAds);
        preferences.setTimeAdsFullBreak(timeBreakFullAds);
        preferences.setShowNativeAdmobFirst(remoteConfig.getBoolean("show_native_admob_first"));

        preferences.setAdmobId(remoteConfig.getString("admob_id_bu"));
        preferences.setAdmobIdNative(remoteConfig.getString("admob_id_native_bu"));
        preferences.setAdmobIdNativeSmall(remoteConfig.getString("admob_id_native_small_bu"));

        preferences.setAdmobIdFull(remoteConfig.getString("admob_id_full_bu"));
        preferences.setOpenAds(openAds);

        // SHOW_ADS is posted only when the backup-id flag changes from off to on, because the new
        // value is stored right after this check.
        if(!preferences.isUseBackupAdsId() && remoteConfig.getBoolean("use_backup_ads_id") ) {
            EventBus.getDefault().post(new MeasureEvent("SHOW_ADS", -1));
        }
        preferences.setUseBackupAdsId(remoteConfig.getBoolean("use_backup_ads_id"));

        if (ExportHelper.isFragmentActive(this) && billing.isExportAllowed()) {
            loadInterstitialAd(getContext());
        }
    }

    public final void setAdCallbacks(InterstitialAd interstitialAd) {

        // The callbacks finish the deferred result flow and start the next ad load.
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                                        @Override
                                                        public void onAdDismissedFullScreenContent() {
                                                            // Called when fullscreen content is dismissed.
                                                            Timber.d("The ad was dismissed.");

                                                            // In the before mode, the result held back by the
                                                            // show_measure_result event is shown once the ad
                                                            // closes.
                                                            if (pendingResult != null && showInterstitial) {
                                                                if (showInterstitialBefore) {
                                                                    //after ads show result
                                                                    showResult(pendingResult);
                                                                    pendingResult = null;
                                                                }
                                                            }

                                                            // In the back mode, closing the ad sends message 66
                                                            // after 100 ms so the main activity switches tabs.
                                                            if (showInterstitial && showInterstitialBack) {
                                                                Message msg = Message.obtain();
                                                                msg.what = 66;
                                                                handler.sendMessageDelayed(msg, 100);
                                                            }

                                                            // Don't forget to set the ad reference to null so you
                                                            // don't show the ad a second time.
                                                            HistoryFragment.this.interstitialAd = null;
                                                            // Loading the next ad is possible here because the
                                                            // reference was just set to null.
                                                            triggerLoadAd();

                                                        }

                                                        @Override
                                                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                                                            // Called when fullscreen content failed to show.

                                                            if (pendingResult != null && showInterstitial) {
                                                                // A failed show in the before mode still shows the
                                                                // held result, so it is not lost.
                                                                if (showInterstitialBefore) {
                                                                    //after ads show result
                                                                    showResult(pendingResult);
                                                                    pendingResult = null;
                                                                }
                                                            }

                                                            Timber.d("The ad failed to show.");
                                                        }

                                                        @Override
                                                        public void onAdShowedFullScreenContent() {
                                                            // Called when fullscreen content is shown.
                                                            // Make sure to set your reference to null so you don't
                                                            // show it a second time.
                                                            HistoryFragment.this.interstitialAd = null;
                                                            Timber.d("The ad was shown.");
                                                        }
                                                    }

        );
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Result code 6803 is the number showResult passes to setTargetFragment; it marks the last
        // result for update and rebuilds the list after 100 ms.
        if (resultCode == 6803) {
            Message msg = Message.obtain();
            preferences.setUpdateLast(true);
            msg.what = 2;
            handler.sendMessageDelayed(msg, 100);
        }
        // Result code 106 shows a ready ad in the back mode once the break has passed; otherwise
        // it may post show_buy_premium once after a failed load and then sends message 66.
        if (resultCode == 106) {

            if (showInterstitial && showInterstitialBack) {
                if (interstitialAd != null && ExportHelper.isTimeoutElapsed(preferences, timeBreakFullAds)) {
                    showInterstitialAd();
                } else {
                    if (adPending && interstitialAd == null) {
                        adPending = false;
                        EventBus.getDefault().post(new MeasureEvent("show_buy_premium", -1));
                    }
                    Message msg = Message.obtain();
                    msg.what = 66;
                    handler.sendMessageDelayed(msg, 100);
                }

            } else {
                if (adPending && interstitialAd == null) {
                    adPending = false;
                    EventBus.getDefault().post(new MeasureEvent("show_buy_premium", -1));
                }
                Message msg = Message.obtain();
                msg.what = 66;
                handler.sendMessageDelayed(msg, 100);
            }
        }
    }

    /**
     * Does nothing without a presenter; otherwise it queries again with the given key and clears
     * the update-history preference.
     */
    public void setSortFilter(String sortFilter) {
        if (presenter != null) {
            presenter.applySortFilter(sortFilter);
            preferences.setUpdateHistory(false);
        }
    }


    /**
     * Fetches are throttled to once every 1800 s, which is 30 minutes, and cached values are used
     * within that window; the completion listener is tied to the activity, so it is dropped when
     * the activity stops.
     */
    public final void initRemoteConfig() {

        remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(1800L)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);

        // Set default Remote Config values.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Fetch remote config.
        remoteConfig.fetch(1800L)
                .addOnCompleteListener(requireActivity(),
                        this::onRemoteConfigFetched);
    }

    /**
     * Loads only while active, allowed and when no ad is held, so it never replaces a loaded ad.
     */
    public final void triggerLoadAd() {

        if (ExportHelper.isFragmentActive(this) && billing.isExportAllowed()
                && interstitialAd == null) {
            loadInterstitialAd(getContext());
        }
    }

    /**
     * Sets both reminder flags, schedules an alarm at the calendar's starting value and opens a
     * 12-hour picker at that value's hour and minute; choosing a time replaces the alarm through
     * onTimeSet.
     */
    public final void triggerReminderPicker() {
        preferences.setAskSetReminder(true);
        preferences.setReminder(true);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(43200L);
        ReminderScheduler reminderScheduler = new ReminderScheduler(requireContext());
        reminderScheduler.cancel();
        reminderScheduler.schedule(calendar.getTimeInMillis());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        TimePickerDialog dialog = new TimePickerDialog(requireContext(),
                (view, hourOfDay, minuteOfHour) -> onTimeSet(calendar, reminderScheduler, view, hourOfDay, minuteOfHour),
                hour, minute, false);
        dialog.setTitle(R.string.reminder_time);
        dialog.show();
    }

    /**
     * All charts get the empty description, empty no-data text and touch; only bar and line charts
     * also get the legend and axis styling.
     */
    public final void styleChart(Chart chart) {
        Description d = new Description();
        d.setText("");
        chart.setDescription(d);
        chart.setNoDataText("");
        chart.setTouchEnabled(true);

        if (chart instanceof BarLineChartBase) {
            BarLineChartBase lineChart = (BarLineChartBase) chart;
            lineChart.setDrawGridBackground(false);
            // Dragging and scaling are turned off here, but scaleX is turned back on at the end of
            // this block, so horizontal scaling stays possible.
            lineChart.setDragEnabled(false);
            lineChart.setScaleEnabled(false);
            lineChart.setPinchZoom(false);

            Legend l = lineChart.getLegend();
            l.setEnabled(true);
            l.setForm(Legend.LegendForm.CIRCLE);
            l.setTextColor(Color.WHITE);
            l.setTextSize(10);
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            l.setDrawInside(true);

            YAxis leftAxis = lineChart.getAxisLeft();
            leftAxis.setEnabled(true);
            leftAxis.setDrawGridLines(false);
            leftAxis.setDrawAxisLine(false);
            leftAxis.setDrawLabels(false); // no axis labels
            leftAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines
            leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
            leftAxis.setTypeface(typeface);
            leftAxis.setTextSize(8f);
            leftAxis.setTextColor(Color.WHITE);

            YAxis rightAxis = lineChart.getAxisRight();
            rightAxis.setEnabled(true);
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawAxisLine(false);
            rightAxis.setDrawLabels(false); // no axis labels

            XAxis xAxis = lineChart.getXAxis();
            xAxis.setEnabled(true);
            xAxis.setDrawGridLines(false);
            xAxis.setDrawAxisLine(false);
            xAxis.setDrawLabels(false);
            xAxis.setTypeface(typeface);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setTextSize(8f);
            xAxis.setTextColor(Color.WHITE);

            lineChart.setScaleXEnabled(true);
            lineChart.setScaleYEnabled(false);

        }
    }

    /**
     * Loads an interstitial ad.
     */
    public final void loadInterstitialAd(Context context) {

        // Clears adPending before each load, so only the latest failure sets it again.
        adPending = false;
        AdRequest adRequest = new AdRequest.Builder().build();
        // The stored full-screen id is used only when the backup flag is on and the id is not
        // "none"; otherwise the default id from AdConfig is used.
        InterstitialAd.load(context,
                preferences.isUseBackupAdsId() && !preferences.getAdmobIdFull().equals("none")
                        ? preferences.getAdmobIdFull() : AdConfig.getDefaultId(),
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        // The interstitialAd reference will be null until
                        // an ad is loaded.
                        adPending = false;
                        interstitialAd = ad;
                        setAdCallbacks(interstitialAd);
                        Timber.w("onAdLoaded");

                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {

                        // Records whether consent still allows ads, so onActivityResult can offer
                        // premium instead of an ad that failed to load.
                        adPending = ConsentManager.getInstance(requireContext()).canRequestAds();
                        Timber.w(loadAdError.getMessage());
                        interstitialAd = null;

                    }
                });
    }

    /**
     * Shows the ad only when one is loaded, the switch is on, export is allowed and the break has
     * elapsed; otherwise it only logs.
     */
    public final void showInterstitialAd() {
        // Show the ad if it is ready.
        if (interstitialAd != null && showInterstitial && billing.isExportAllowed()
                && ExportHelper.isTimeoutElapsed(preferences, timeBreakFullAds)) {
            if (getHostActivity() != null) {
                interstitialAd.show(getHostActivity());
            }

        } else {
            Timber.d("Could not show Interstitial Ads");
        }
    }

    public final void showResult(HeartRateRecord record) {

        // Does nothing when the fragment is not active, so a pendingResult cleared by the caller
        // is lost in that case.
        if(ExportHelper.isFragmentActive(this)) {
            /*
             * Check if an instance of the fragment already exists
             */
            Fragment existingFragment = getFragmentManager().
                    findFragmentByTag("RESULT_FRAGMENT");

            if (existingFragment != null) {
                /*
                 * The fragment already exists, remove it before displaying it again
                 */
                FragmentTransaction fragmentTransaction = getFragmentManager()
                        .beginTransaction();
                fragmentTransaction.remove((ResultFragment) existingFragment);
                fragmentTransaction.commit();
                // Running pending transactions synchronously removes the old dialog before the new
                // one is added under the same tag.
                getFragmentManager().executePendingTransactions();
            }

            /*
             * Create a new instance of the fragment
             */
            ResultFragment fragment = new ResultFragment();

            Bundle b = new Bundle();
            // A null record gives a dialog with no arguments, so ResultFragment receives no
            // TEST_DATA.
            if (record != null) {
                b.putSerializable("TEST_DATA", record);
                fragment.setArguments(b);
            }
            fragment.setTargetFragment(this, 6803);

            // show commits a transaction, which throws IllegalStateException after the state has
            // been saved; that exception is caught and the result is not shown.
            try {
                fragment.show(getFragmentManager(), "RESULT_FRAGMENT");
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Applies this fragment's typeface and white 8-point value text to all data sets in the given
     * chart data.
     */
    public final void styleValueLabel(ChartData data){
        data.setValueTypeface(typeface);
        data.setValueTextSize(8f);
        data.setValueTextColor(Color.WHITE);
    }
}
