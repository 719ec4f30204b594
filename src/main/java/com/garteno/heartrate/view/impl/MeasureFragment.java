/*
 * Runs the heart-rate measuring screen. setupComponent creates a VideoView and a
 * HeartRateSourceImpl and injects dependencies through DaggerMeasureComponent, and onCreateView
 * hosts that VideoView in a MeasureContainer. The MeasureScreen methods then render progress, BPM,
 * status, graph points, results and error dialogs. Other screens drive it with MeasureEvent and
 * HistoryEvent objects on the EventDispatcher, which are handled only between onStart and onStop.
 * A granted camera or body-sensor permission comes back as close_start_dialog and START_MEASURE
 * events. Shared preferences read in onResume set the sensor and display flags, and the error
 * dialogs rewrite some of them.
 */
package com.garteno.heartrate.view.impl;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.garteno.heartrate.data.api.GoogleFitStorage;
import com.garteno.heartrate.data.dsp.HeartRateSourceImpl;
import com.flurry.android.FlurryAgent;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import o.AppComponent;
import o.BaseComponent;
import o.BasePresenterFragment;
import o.CameraErrorDialogListener;
import o.DaggerMeasureComponent;
import o.DataManager;
import o.EventDispatcher;
import o.EventSubscriber;
import o.GraphView;
import o.HistoryEvent;
import o.HistoryItem;
import o.Injected;
import o.MeasureContainer;
import o.MeasureContainerCallback;
import o.MeasureContainerDelayedRunnable;
import o.MeasureContainerReadyRunnable;
import o.MeasureEvent;
import o.MeasureHandlerCallback;
import o.MeasureModule;
import o.MeasurePresenter;
import o.MeasureScreen;
import o.MeasureView;
import o.PermissionDeniedDialogListener;
import o.PermissionHelper;
import o.PrefManager;
import o.PresenterFactory;
import o.SensorDisabledDialogListener;
import o.SensorErrorDialogListener;
import o.ShowResultRunnable;
import o.StartDialogListener;
import o.Utils;

public final class MeasureFragment extends BasePresenterFragment<MeasurePresenter, MeasureScreen> implements MeasureScreen {
    private MeasureView measureView;
    private GraphView graph;
    private final String TAG = MeasureFragment.class.getSimpleName();
    /**
     * Bound to the Looper of the thread that constructs the fragment, and handed to other classes
     * through getHandler.
     */
    private Handler handler = new Handler();
    /**
     * Set true by onPause and by a STOP_MEASURE event; it is public so code holding the fragment
     * can read it.
     */
    public boolean paused = false;
    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult,
     * so the two must stay distinct.
     */
    private static final int REQUEST_CAMERA = 100;
    private static final int REQUEST_BODY_SENSOR = 101;

    @Injected
    public HeartRateSourceImpl heartRateSource;

    /**
     * Receives the delayed message 66 queued by onActivityResult; MeasureHandlerCallback, which
     * holds this fragment, handles it.
     */
    private Handler messageHandler;

    /**
     * The start dialog currently shown, kept so a close_start_dialog event can dismiss it; null
     * when none is open.
     */
    private AlertDialog startDialog = null;

    @Injected
    public PresenterFactory<MeasurePresenter> mPresenterFactory;

    @Injected
    public PrefManager mPrefManager;

    @Injected
    public DataManager.Local mDataManager;

    @Injected
    public Utils mUtils;

    private VideoView videoView;
    /**
     * Derived from preferences in onResume. useN4Sensor and useHrmSensor can never both be true,
     * because they differ only in the hrmSensorN4 test.
     */
    private boolean useN4Sensor;
    private boolean useHrmSensor;
    private boolean graphEnabled;
    private boolean progressEnabled;

    public MeasureFragment() {
        // The callback is given this fragment, so queued messages are handled against it on the
        // constructing thread's Looper.
        messageHandler = new Handler(new MeasureHandlerCallback(this));
    }

    /**
     * Posts CHANGE_TAB_FROM_MEASURE with value 2 on the EventDispatcher; showStartDialog and
     * START_MEASURE post the same name with value 1.
     */
    public static void changeToMeasureTab() {
        EventDispatcher.getInstance().post(new MeasureEvent("CHANGE_TAB_FROM_MEASURE", 2));
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void setupComponent(BaseComponent appComponent) {
        // The VideoView is created before the source that receives it, and onCreateView puts this
        // same instance into MeasureContainer. That makes onCreateView rely on this setup having
        // run first.
        videoView = new VideoView(getActivity());

        // The source takes its helper and config from the parent component, and the MeasureModule
        // below is built around this instance.
        heartRateSource = new HeartRateSourceImpl(getActivity(), videoView, appComponent.provideSourceHelper(), appComponent.provideSourceConfig());

        DaggerMeasureComponent.Builder builder = DaggerMeasureComponent.builder();
        if (appComponent == null) {
            throw new NullPointerException();
        }
        builder.appComponent = (AppComponent) appComponent;
        builder.measureModule = new MeasureModule(heartRateSource);
        if (builder.measureModule == null) {
            throw new IllegalStateException(MeasureModule.class.getCanonicalName() + " must be set");
        }
        if (builder.appComponent == null) {
            throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
        }
        // getPresenterFactory returns whatever this injection leaves in mPresenterFactory.
        new DaggerMeasureComponent(builder, (byte) 0).inject(this);
    }

    @Override
    protected PresenterFactory<MeasurePresenter> getPresenterFactory() {
        return mPresenterFactory;
    }


    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Acts only when the fragment is currently visible and is being told it is no longer
        // visible to the user; becoming visible changes nothing here.
        if (isVisible()) {
            // the fragment is being hidden: stop measuring
            if (!isVisibleToUser) {
                if (presenter != null)
                    presenter.stopMeasure();

                // getActivity is touched only while the fragment is added; the presenter is
                // stopped even when it is not.
                if (isAdded()) {
                    if (null != measureView)
                        measureView.setStatus(2131296462);

                    // Undoes setKeepScreenOn(true), so the screen may turn off again once
                    // measuring stops.
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

            }
        }
    }

    private MeasureContainer measureContainer;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // videoView must already exist from setupComponent. The container hosts it and supplies
        // measureView and its graph, which this fragment keeps for later updates.
        measureContainer = new MeasureContainer(getContext(), videoView);
        measureContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        measureContainer.setPadding(0, 0, 0, 0);

        measureView = measureContainer.measureView;
        graph = measureContainer.measureView.graph;

        // Both runnables are queued on the container: the first runs on the UI thread at its next
        // turn, the second 100 ms later.
        measureContainer.post(new MeasureContainerReadyRunnable(this));

        measureContainer.postDelayed(new MeasureContainerDelayedRunnable(this), 100);

        measureContainer.setCallback(new MeasureContainerCallback(this));

        return measureContainer;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onPause() {
        super.onPause();
        paused = true;
    }


    public void onResume() {
        super.onResume();

        // Both sensor flags need hardwareSensorEnable (default true) and hrmSensor (default
        // false), and hrmSensorN4 then picks one. Example: hrmSensor true and hrmSensorN4 false
        // give useN4Sensor false and useHrmSensor true; with hrmSensor false, both are false.
        useN4Sensor = mPrefManager.storage.sharedPreferences.getBoolean("hardwareSensorEnable", true) &&
                mPrefManager.storage.sharedPreferences.getBoolean("hrmSensor", false) &&
                mPrefManager.storage.sharedPreferences.getBoolean("hrmSensorN4", false);

        useHrmSensor = mPrefManager.storage.sharedPreferences.getBoolean("hardwareSensorEnable", true) &&
                mPrefManager.storage.sharedPreferences.getBoolean("hrmSensor", false) &&
                !mPrefManager.storage.sharedPreferences.getBoolean("hrmSensorN4", false);

        // These flags gate updateGraph and showProgress until the next onResume, so a preference
        // change takes effect only on resume.
        graphEnabled = mPrefManager.storage.sharedPreferences.getBoolean("graphEnabled", true);
        progressEnabled = mPrefManager.storage.sharedPreferences.getBoolean("progressEnabled", true);

        // Guarded because measureView is only set in onCreateView. Each resume sets the same
        // status value that setUserVisibleHint and STOP_MEASURE use.
        if (measureView != null) {
            measureView.setStatus(2131296462);
        }
    }

    @Override
    public void showProgress(int progress) {
        // With progress disabled the call is dropped, leaving whatever progress the view last
        // showed.
        if (progressEnabled)
            measureView.setMeasureProgress(progress);
    }

    @Override
    public void showBpm(int bpm) {
        // A reading of 0 shows an empty label, yet the background is still picked from the value,
        // including 0.
        if (bpm != 0)
            measureView.setBPM(String.valueOf(bpm));
        else
            measureView.setBPM("");

        measureView.setBPMBack(Utils.getBpmBackground(bpm));
    }

    @Override
    public void showStatus(int strId) {
        measureView.setStatus(strId);
    }

    @Override
    public void hideMeasureView() {
        MeasureView view = measureView;
        // The overlay goes at once, and the view's own hideRunnable follows 200 ms later on its
        // handler.
        view.overlayView.setVisibility(View.GONE);
        view.handler.postDelayed(view.hideRunnable, 200);
        view.invalidate();
    }

    @Override
    public void setLcdDim(boolean enable) {
        measureView.setLcdDim(enable);
    }

    @Override
    public void updateGraph(long time, float v) {
        // Each call adds one sample and rebuilds all points and lines. While graphEnabled is false
        // nothing is drawn, and the sample is not stored either.
        if (graphEnabled) {
            GraphView graphView = graph;
            // sampleCount counts every sample added and is what keeps unfilled history slots from
            // being drawn.
            graphView.sampleCount += 1;
            // shift the history by one sample and put the new one in front
            System.arraycopy(graphView.times, 0, graphView.times, 1, graphView.times.length - 1);
            System.arraycopy(graphView.values, 0, graphView.values, 1, graphView.values.length - 1);
            graphView.values[0] = v;
            // A time of 2500 is stored as 2.5. scaleWindow and timeWindow are compared against
            // these stored values.
            graphView.times[0] = time / 1000.0;
            // Min and max start at the newest value, so the loop below can only widen them.
            graphView.maxValue = graphView.values[0];
            graphView.minValue = graphView.values[0];
            double newestTime = graphView.times[0];
            // min and max over the scaling window
            for (int i = 0; i < 200; i++) {
                if (graphView.values[i] < graphView.minValue) {
                    graphView.minValue = graphView.values[i];
                }
                if (graphView.values[i] > graphView.maxValue) {
                    graphView.maxValue = graphView.values[i];
                }
                // The break comes after the sample is measured, so the first sample older than
                // scaleWindow still counts toward min and max. Loops here read up to index 199, so
                // times and values need at least 200 entries.
                if (!(newestTime - graphView.times[i] <= graphView.scaleWindow)) {
                    break;
                }
            }
            double latestTime = graphView.times[0];
            double range = graphView.maxValue - graphView.minValue;
            // A flat signal gives max equal to min; using 1 avoids dividing by zero and draws the
            // line at the bottom edge: y = height - 0/1*height = height.
            if (range == 0) {
                range = 1;
            }
            graphView.points.clear();
            // The newest sample sits 2 px inside the right edge. Its y maps min to height and max
            // to 0; for example, height 100, min 0, max 10 and value 5 give y 50.
            graphView.points.add(graphView.new Point((float) (graphView.width - 2.0),
                    (float) (graphView.height - (graphView.values[0] - graphView.minValue) / range * graphView.height)));
            for (int i = 1; i < 200; i++) {
                // x moves left from the right edge in proportion to age. Example: width 400,
                // timeWindow 5 and a sample 2.5 older than the newest give 400 - 400*2.5/5 = 200.
                double x = graphView.width - graphView.width * (latestTime - graphView.times[i]) / graphView.timeWindow;
                double y = graphView.height - (graphView.values[i] - graphView.minValue) / range * graphView.height;
                // Slots at or beyond sampleCount hold no real sample yet and are skipped, but the
                // loop continues until the time check stops it.
                if (i < graphView.sampleCount) {
                    graphView.points.add(graphView.new Point((float) x, (float) y));
                }
                // Checked after the point is added, so the first sample older than timeWindow is
                // still drawn, with a negative x that reaches past the left edge.
                if (latestTime - graphView.times[i] > graphView.timeWindow) {
                    break;
                }
            }
            // one line segment (x1, y1, x2, y2) per point
            int size = graphView.points.size();
            graphView.lines = new float[size * 4];
            int index = 0;
            for (int i = 0; i < size; i++) {
                // The first segment runs from point 0 to itself, so n points give n segments, one
                // of zero length, and lines holds 4n floats.
                GraphView.Point from = graphView.points.get(i == 0 ? 0 : i - 1);
                GraphView.Point to = graphView.points.get(i);
                graphView.lines[index++] = from.x;
                graphView.lines[index++] = from.y;
                graphView.lines[index++] = to.x;
                graphView.lines[index++] = to.y;
            }
            graphView.invalidate();
        }
    }

    @Override
    public void showStartDialog(HeartRateSourceImpl heartRateSource, boolean isN4) {
        // This tab-change event is posted before the checks below, so it goes out even when no
        // dialog can be shown.
        EventDispatcher.getInstance().post(new MeasureEvent("CHANGE_TAB_FROM_MEASURE", 1));

        if (getActivity() == null)
            return;

        if (getActivity().isFinishing())
            return;

        if (!isAdded())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogLayout;

        // isN4 chooses between two dialog layouts, and StartDialogListener also receives it.
        if (isN4)
            dialogLayout = LayoutInflater.from(getActivity()).inflate(2130968635, null);
        else
            dialogLayout = LayoutInflater.from(getActivity()).inflate(2130968634, null);


        //view wrapper to add margins

        FrameLayout l = new FrameLayout(getActivity());

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converts 20 dp to whole pixels with rounding: density 2.625 gives 52.5 + 0.5 = 53, cast
        // to int 53. The outer Math.round leaves that int unchanged.
        layoutParams.leftMargin = Math.round((int) (20 * mUtils.density + 0.5f));
        layoutParams.rightMargin = Math.round((int) (20 * mUtils.density + 0.5f));
        dialogLayout.setLayoutParams(layoutParams);

        l.addView(dialogLayout);

        builder.setTitle(2131296392);
        builder.setView(l);

        // Not cancelable, so it closes only through the positive button's StartDialogListener or a
        // close_start_dialog event dismissing startDialog.
        builder.setCancelable(false);

        builder.setPositiveButton(2131296450, new StartDialogListener(this, isN4, heartRateSource));

        final AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = 2131493315;
        dialog.show();
        startDialog = dialog;
    }

    @Override
    public void showMeasurementResult(HistoryItem result) {

        // Posting to the main Looper lets this be called from any thread; ShowResultRunnable does
        // the UI work there.
        new Handler(Looper.getMainLooper()).post(new ShowResultRunnable(this, result));
    }

    @Override
    public void setKeepScreenOn(boolean on) {
        // When Utils.isFragmentReady returns false, the flag change is dropped.
        if (Utils.isFragmentReady(this)) {
            if (on)
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void showErrorDialog(int errorCode) {
        // Each guard returns silently, so an error arriving while the fragment is detached or the
        // activity is finishing shows nothing and changes no preference. Codes other than 7, 11
        // and 13 match no branch and do nothing.
        if (getActivity() == null)
            return;

        if (getActivity().isFinishing())
            return;

        if (!isAdded())
            return;

        //camera problem: switch to simple mode.
        if (errorCode == 7) {
            // The logged camMode records the mode in use before this error, because simpleMode is
            // switched on only afterwards.
            Map<String, String> event = new HashMap<>();

            if (mPrefManager.storage.sharedPreferences.getBoolean("simpleMode", false))
                event.put("camMode", "simpleMode");
            else
                event.put("camMode", "normalMode");

            FlurryAgent.logEvent("measurement.camera_alert", event);

            // From here, simpleMode reads true until something else writes it.
            mPrefManager.storage.sharedPreferences.edit().putBoolean("simpleMode", true).apply();//simple mode

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getString(2131296362));
            builder.setMessage(getString(2131296364));

            builder.setPositiveButton(2131296417, new CameraErrorDialogListener(this));

            final AlertDialog dialog = builder.create();
            dialog.getWindow().getAttributes().windowAnimations = 2131493315;
            dialog.show();
        }
        //sensor problem: the heart rate sensor is turned off
        else if (errorCode == 11) {


            Map<String, String> event = new HashMap<>();
            event.put("sensorMode", "note4Mode");
            FlurryAgent.logEvent("measurement.sensor_alert", event);
            // Turning hrmSensor off makes both useN4Sensor and useHrmSensor false at the next
            // onResume.
            mPrefManager.storage.sharedPreferences.edit().putBoolean("hrmSensor", false).apply();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);

            builder.setTitle(getString(2131296366));

            builder.setMessage(getString(2131296370));

            builder.setPositiveButton(2131296417, new SensorDisabledDialogListener(this));

            final AlertDialog dialog = builder.create();
            dialog.getWindow().getAttributes().windowAnimations = 2131493315;
            dialog.show();
        } else if (errorCode == 13) {

            // Logs the same sensor_alert event as code 11 but leaves the preferences untouched.
            Map<String, String> event = new HashMap<>();
            event.put("sensorMode", "note4Mode");
            FlurryAgent.logEvent("measurement.sensor_alert", event);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            builder.setTitle(getString(2131296368));
            builder.setMessage(getString(2131296369));

            builder.setPositiveButton(2131296417, new SensorErrorDialogListener(this));

            final AlertDialog dialog = builder.create();
            dialog.getWindow().getAttributes().windowAnimations = 2131493315;
            dialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is ignored; only resultCode 105 or 106 matters. Both queue message 66 for
        // messageHandler 150 ms later, and 106 first posts SHOW_INTERESTIAL_ADS as a HistoryEvent
        // with no result.
        if (resultCode == 105) {
            Message message = Message.obtain();
            message.what = 66;
            messageHandler.sendMessageDelayed(message, 150);
        }

        if (resultCode == 106) {
            EventDispatcher.getInstance().post(new HistoryEvent("SHOW_INTERESTIAL_ADS", null));
            Message message = Message.obtain();
            message.what = 66;
            messageHandler.sendMessageDelayed(message, 150);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits both onEvent handlers to the started
        // state, so the two calls must stay paired.
        EventDispatcher.getInstance().register(this);

    }

    @Override
    public void onStop() {
        EventDispatcher.getInstance().unregister(this);
        super.onStop();
    }

    @EventSubscriber
    public void onEvent(HistoryEvent eventBean) {
        // Matched case-insensitively; any other HistoryEvent name is ignored.
        if (eventBean.name.equalsIgnoreCase("update_last_his")) {
            HistoryItem x = eventBean.result;

            // Without the container, nothing is updated and the updateLast flag is left as is.
            if (measureContainer != null) {
                if (x == null) {
                    // fall back to the latest stored measurement
                    DataManager.Local dataManager = mDataManager;
                    x = null;
                    // Takes the newest row by rowid, so the fallback is the last row inserted. An
                    // empty table leaves x null, and the label is then set blank.
                    Cursor cursor = dataManager.dbHelper.getWritableDatabase()
                            .query("history",
                            new String[]{"_id", "time_tested", "time_created", "result", "type", "note"}, null, null,
                            null, null, "rowid DESC LIMIT 1");
                    if (cursor.moveToFirst()) {
                        x = new HistoryItem();
                        x.result = cursor.getInt(cursor.getColumnIndexOrThrow("result"));
                        x.timeTested = cursor.getLong(cursor.getColumnIndexOrThrow("time_tested"));
                    }
                    cursor.close();
                }

                if (x != null) {
                    Date lastResultDate = new Date(x.timeTested);
                    // Fills the format string with the result value as text and the test time
                    // formatted by mUtils' date format.
                    measureContainer.setLastResult(String.format(getContext().getString(2131296458), x.result + "", mUtils.getDateFormat().format(lastResultDate)));
                } else {
                    measureContainer.setLastResult("");
                }

                //reset the update flag in prefs.
                mPrefManager.storage.sharedPreferences.edit().putBoolean("updateLast", false).apply();
            }
        }
    }


    @EventSubscriber
    public void onEvent(MeasureEvent eventBean) {
        // START_MEASURE does nothing, including the tab-change post, when there is no presenter
        // yet.
        if (eventBean.name.equalsIgnoreCase("START_MEASURE")) {
            if (presenter != null) {
                presenter.startMeasure();
                EventDispatcher.getInstance().post(new MeasureEvent("CHANGE_TAB_FROM_MEASURE", 1));
            }
        } else if (eventBean.name.equalsIgnoreCase("STOP_MEASURE")) {
            if (presenter != null) {
                presenter.stopMeasure();
            }

            // Status and paused are reset even when there is no presenter.
            measureView.setStatus(2131296462);

            paused = true;
        } else if (eventBean.name.equalsIgnoreCase("close_start_dialog")) {
            // The reference is cleared after dismissing, so a repeated event finds nothing to
            // dismiss.
            if (startDialog != null) {
                startDialog.dismiss();
                startDialog = null;
            }
        } else if (eventBean.name.equalsIgnoreCase("show_start_dialog")) {
            if (presenter != null) {
                presenter.requestStartDialog();
            }
        }
    }

    @Override
    public void requestCameraPermission() {
        // When the permission is already granted, nothing is requested and no START_MEASURE
        // follows from here.
        if (Utils.isFragmentReady(this)) {
            if (PermissionHelper.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA);
            }
        }
    }

    @Override
    public void requestBodySensorPermission() {
        if (Utils.isFragmentReady(this)) {
            if (PermissionHelper.checkSelfPermission(getActivity(), Manifest.permission.BODY_SENSORS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.BODY_SENSORS},
                        REQUEST_BODY_SENSOR);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result array whose length is not 1, including the empty array of an interrupted
        // request, takes neither branch and shows nothing.
        if (requestCode == REQUEST_CAMERA) {
            // Received permission result for camera permission.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // close_start_dialog is posted before START_MEASURE, so the dialog dismissal is
                // requested before measuring starts.
                EventDispatcher.getInstance().post(new MeasureEvent("close_start_dialog", -1));

                EventDispatcher.getInstance().post(new MeasureEvent("START_MEASURE", -1));

            } else if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // true picks the camera title and message in showPermissionDeniedDialog; the
                // body-sensor branch passes false.
                showPermissionDeniedDialog(true);
            }
        }

        if (requestCode == REQUEST_BODY_SENSOR) {
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                EventDispatcher.getInstance().post(new MeasureEvent("close_start_dialog", -1));
                EventDispatcher.getInstance().post(new MeasureEvent("START_MEASURE", -1));

            } else if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                showPermissionDeniedDialog(false);
            }
        }
    }

    private void showPermissionDeniedDialog(boolean useBackCam) {
        if (Utils.isFragmentReady(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            if (useBackCam) {
                builder.setTitle(getString(2131296363));
                builder.setMessage(getString(2131296365));
            } else {
                builder.setTitle(getString(2131296367));
                builder.setMessage(getString(2131296371));
            }

            builder.setCancelable(false);

            builder.setPositiveButton(2131296417, new PermissionDeniedDialogListener(this));

            // Shown without keeping a reference and not cancelable, so it closes only through
            // PermissionDeniedDialogListener.
            builder.show();
        }
    }

    /**
     * These static accessors give code that holds only a MeasureFragment reference access to its
     * private fields and the Google Fit check.
     */
    public static Handler getHandler(MeasureFragment measureFragment) {
        return measureFragment.handler;
    }

    public static MeasureView getMeasureView(MeasureFragment measureFragment) {
        return measureFragment.measureView;
    }

    public static void recordGoogleFitHeartRate(MeasureFragment measureFragment, int value) {
        // Sends only when the googleFit preference is on, and stamps the reading with the current
        // time.
        if (measureFragment.mPrefManager.storage.sharedPreferences.getBoolean("googleFit", false)) {
            GoogleFitStorage.getInstance().requestHeartRates(new Date(), value);
        }
    }
}
