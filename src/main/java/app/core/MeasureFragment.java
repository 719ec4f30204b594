/*
 * Runs the heart-rate measurement screen and acts as the presenter's MeasureView. The presenter
 * pushes beats, progress, graph points, status text, errors and results into the fragment, which
 * draws them on the bound views. Measurement starts from three places: a tap on the root view, two
 * posts queued in onCreateView, or a START_MEASURE event. EventBus events arrive only between
 * onStart and onStop, and they carry permission, dialog, consent and history signals. The
 * pendingStart, consentPresent and cached settings flags are shared between these paths. Finished
 * results go to health storage and refresh the last-result line through the database executor.
 */
package app.core;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.garteno.heartrate.R;
import com.garteno.heartrate.data.database.AppDatabase;
import com.garteno.heartrate.ui.main.MainActivity;

import java.util.Date;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public final class MeasureFragment extends MvpFragment<MeasurePresenter, MeasureView> implements MeasureView {

    /**
     * Set true only by the consent_form_present event, and nothing in this class sets it back.
     * Once it is true, a granted permission still closes the start dialog but no longer posts
     * START_MEASURE.
     */
    public boolean consentPresent = false;
    public final int colorFaint = Color.argb(25, 255, 255, 255);
    /**
     * Set by onPause, STOP_MEASURE and show_buy_premium. It is read only by the post queued in
     * onCreateView, so it takes effect the next time the view is created.
     */
    public boolean pendingStart = false;
    /**
     * Pulse icon edge in pixels. onCreateView replaces it with dpToPx(28) and resizeViews may
     * shrink it; resetPulseView restores the icon to this value.
     */
    public int pulseSize = 28;
    /**
     * Alpha 150 of 255, used by setTextColorState to dim the bpm digits.
     */
    public final int colorDim = Color.argb(150, 255, 255, 255);
    public final int colorBright = Color.argb(255, 255, 255, 255);

    @Inject HeartRateRepository repository;
    @Inject HealthConnectManager healthConnectManager;
    @Inject SettingsStore settings;
    @Inject ExportHelper exportHelper;
    @Inject AdLoaderFactory presenterFactory;

    /**
     * Created on the thread that builds the fragment and used only for the 200 ms delayed start
     * after a tap.
     */
    public final Handler mainHandler = new Handler();

    /**
     * Reacts only to message code 66, which onActivityResult queues 150 ms after certain result
     * codes. Every message is reported as handled.
     */
    public final Handler messageHandler = new Handler(new Handler.Callback() {

        public boolean handleMessage(Message message) {
            if (message.what == 66) {
                if (isActive()) {
                    showTabScreen(2);
                }
                // Posted even when the fragment is not active, so the history list refreshes
                // whether or not the tab switch happened.
                EventBus.getDefault().post(new AppEvent("update_history_list", null));
            }
            return true;
        }
    });

    public Typeface typeface;
    public FragmentMeasureBinding binding;
    public HeartRateGraphView graphView;

    public ImageView pulseView;
    public Dialog startDialog = null;
    public TextView valueView;
    public TextView statusView;
    public TextView hintView;
    public ProgressBar progressBar;

    /**
     * Built in injectComponent before injection. onCreateView then gives it the hidden dummyVideo
     * view as its preview surface.
     */
    public HeartRateMonitor monitor;
    public VideoView videoView;
    /**
     * Cached from settings in each onResume. addDataPoint and setProgress check these flags, while
     * the tap listener reads settings directly.
     */
    public boolean isGraphEnabled;
    public boolean isProgressEnabled;

    public TextView lastResultView;

    public CardView cardView;

    /**
     * Created lazily on the first animatePulse call and reused afterwards; later calls only change
     * their duration.
     */
    public ObjectAnimator scaleUpAnimator;
    public ObjectAnimator scaleDownAnimator;

    /**
     * Each half of the pulse lasts half a beat period less 50 ms. For 60 bpm, floor(30000/60) =
     * 500 ≤ 1000, so each half takes 450 ms and the whole pulse 900 ms. Below 28 bpm, or when
     * 30000/rate exceeds 1000 (28 bpm gives 1071), the default of 100 ms is used. Math.abs keeps
     * the result non-negative for very high rates.
     */
    @Override
    public void animatePulse(int pulseRate) {
        long animateTime = 100;
        if (pulseRate >= 28) {
            long duration = (long) Math.floor(30000.0f / pulseRate);
            Timber.v("duration:%s", duration);
            if (duration <= 1000) {
                animateTime = Math.abs(duration - 50);
            }
        }
        Timber.v("animateTime:%s", animateTime);

        if (scaleUpAnimator == null) {
            PropertyValuesHolder scaleUpx = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.2f);
            PropertyValuesHolder scaleUpy = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.2f);
            scaleUpAnimator = ObjectAnimator.ofPropertyValuesHolder(pulseView, scaleUpx, scaleUpy);
            scaleUpAnimator.setInterpolator(new LinearInterpolator());
        }

        scaleUpAnimator.setDuration(animateTime);

        if (scaleDownAnimator == null) {
            PropertyValuesHolder scaleDownx = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f);
            PropertyValuesHolder scaleDowny = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f);
            scaleDownAnimator = ObjectAnimator.ofPropertyValuesHolder(pulseView, scaleDownx, scaleDowny);
            scaleDownAnimator.setInterpolator(new LinearInterpolator());
        }

        scaleDownAnimator.setDuration(animateTime);

        // A new set is built on every call so the two shared animators play up, then down, for 2 ×
        // animateTime in total.
        AnimatorSet scaleDown = new AnimatorSet();
        scaleDown.playSequentially(scaleUpAnimator, scaleDownAnimator);
        scaleDown.start();
    }

    @Override
    public void checkCameraPermission() {
        // Request code 100 is matched in onRequestPermissionsResult, which receives the answer
        // asynchronously. Nothing is requested if the fragment is inactive or the permission is
        // already granted.
        if (ExportHelper.isFragmentActive(this) && ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
            Timber.d("Request camera permission");
        }
    }

    @Override
    public void setCardHidden(boolean hidden) {
        // INVISIBLE keeps the card's layout space. The hint text copies the card's visibility so
        // the two always show or hide together.
        if (hidden) {
            cardView.setVisibility(View.INVISIBLE);
            hintView.setVisibility(cardView.getVisibility());
        } else {
            cardView.setVisibility(View.VISIBLE);
            hintView.setVisibility(cardView.getVisibility());
        }
    }

    @Override
    public void showResult(HeartRateRecord record) {
        // resetPulseView and the line below both post to the main looper in this order, so the
        // pulse icon is reset before onMeasureResult runs. Callers can be on any thread.
        this.resetPulseView();
        new Handler(Looper.getMainLooper()).post(() -> onMeasureResult(record));
    }

    @Override
    public void setTextColorState(boolean dimmed) {
        valueView.setTextColor(dimmed ? this.colorDim : this.colorBright);
    }

    @Override
    public void onPause() {
        super.onPause();
        Timber.v("onPause() Called true");
        this.resetPulseView();
        // Lets the next onCreateView post restart measurement automatically.
        pendingStart = true;
    }

    @Override
    public void setProgress(int progress) {
        // Updates are ignored when progress was disabled at the last onResume.
        if (this.isProgressEnabled) {
            this.progressBar.setProgress(progress);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Codes 100 and 101 match the requests from checkCameraPermission and
        // checkSensorPermission. An empty grantResults array, as from a cancelled request, matches
        // neither branch, so nothing happens.
        if (requestCode == 100) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Timber.d("Camera permission grant");

                // These events come back to this fragment's own onEvent when it is registered: the
                // start dialog closes, and then measurement starts unless a consent form was
                // reported.
                EventBus.getDefault().post(new MeasureEvent("close_start_dialog", -1));
                if (!consentPresent) {
                    EventBus.getDefault().post(new MeasureEvent("START_MEASURE", -1));
                }
            } else if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                this.showPermissionDenied(true);
            }
        }
        if (requestCode == 101) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Timber.d("Sensor permission grant");
                EventBus.getDefault().post(new MeasureEvent("close_start_dialog", -1));
                if (!consentPresent) {
                    EventBus.getDefault().post(new MeasureEvent("START_MEASURE", -1));
                }

            } else if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                this.showPermissionDenied(false);
            }
        }
    }

    @Override
    public void showError(int error) {
        // Dialogs need a live, non-finishing activity, so errors are dropped entirely when there
        // is none.
        if (getActivity() == null || getActivity().isFinishing() || !isActive()) return;


        // The status text is reset for every error code; codes with no branch below get only this
        // reset.
        setStatusText(R.string.status_touch_to_start);
        if (error == 7) {
            // Error 7 switches the stored settings to simple mode before telling the user.
            settings.setSimpleMode(true);
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.error_camera));
            builder.setMessage(getString(R.string.error_camera_warn));
            builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                // User clicked OK button
            });
            showAnimated(builder);
        } else if (error == 11) {
            // Error 11 turns off the sensor setting and closes the activity when OK is pressed.
            settings.setHrmSensor(false);

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.error_sensor));
            builder.setMessage(getString(R.string.error_sensor_warn));
            builder.setPositiveButton(R.string.ok, (dialog, id) -> requireActivity().finish());

            showAnimated(builder);
        } else if (error == 13) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.error_sensor_reg));
            builder.setMessage(getString(R.string.error_sensor_reg_warn));
            // Error 13 both finishes the activity and ends the process on OK.
            builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                requireActivity().finish();
                System.exit(0);
            });

            showAnimated(builder);
        } else if (error == 14) {
            // Codes 14 to 16 show non-cancelable notices whose OK button only closes the dialog.
            final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.error_wear_not_connect));
            builder.setMessage(getString(R.string.error_wear_not_connect_msg));
            builder.setPositiveButton(R.string.ok, null);

            showAnimated(builder);
        } else if (error == 15) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.error_wear_not_measure));
            builder.setMessage(getString(R.string.error_wear_not_measure_msg));
            builder.setPositiveButton(R.string.ok, null);

            showAnimated(builder);
        } else if (error == 16) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.error_wear_permission));
            builder.setMessage(getString(R.string.error_wear_permission_msg));
            builder.setPositiveButton(R.string.ok, null);

            showAnimated(builder);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.v("onResume() Called true");
        // Refreshed on each resume, so changes made in settings screens apply to the next
        // measurement.
        this.isGraphEnabled = settings.isGraphEnable();
        this.isProgressEnabled = settings.isProgressEnable();
        // onResume can run when statusView has not been set, hence the null check.
        if (this.statusView != null) {
            this.statusView.setText(R.string.status_touch_to_start);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop so the fragment holds one registration, since
        // EventBus rejects registering the same subscriber twice.
        EventBus.getDefault().register(this);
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

    @Override
    public void setBpm(int bpm) {
        this.showHeartRate(bpm);
    }

    @Override
    public void setStatusText(int resId) {
        this.statusView.setText(resId);
    }

    @Override
    public void addDataPoint(long time, float value) {
        // Points are dropped when the graph was disabled at the last onResume.
        if (this.isGraphEnabled) {
            graphView.addPoint(time, value);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        if (isVisibleToUser) {
            Timber.d("Measure visible Now.  DO something.");
        }

        super.setUserVisibleHint(isVisibleToUser);

        // Only when the fragment is ready and becoming hidden does it stop the presenter, reset
        // the status text and release the keep-screen-on flag. Becoming visible only logs.
        if (this.isFragmentReady()) {

            if (!isVisibleToUser) {
                Timber.d("Measure Not visible anymore.  DO something.");

                if (this.presenter != null) {
                    this.presenter.stopMeasurement();
                }
                if (isActive()) {

                    if (statusView != null) {
                        statusView.setText(R.string.status_touch_to_start);
                    }
                    requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }

        }
    }

    @Override
    public void checkSensorPermission() {
        // Request code 101 routes the answer to the sensor branch of onRequestPermissionsResult.
        if (ExportHelper.isFragmentActive(this) && ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.BODY_SENSORS}, 101);
            Timber.d("Request sensor permission");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // View fields are taken from the binding here. typeface and monitor must already be set by
        // injectComponent.
        binding = FragmentMeasureBinding.inflate(inflater, container, false);
        View view = binding.getRoot();
        lastResultView = binding.lastResult;
        statusView = binding.topMessage;
        valueView = binding.bpmResult;
        hintView = binding.bpmUnit;
        progressBar = binding.progressBar;
        pulseView = binding.heartImv;
        cardView = binding.circleVideoCover;

        // Set custom font
        valueView.setTypeface(typeface);

        // The layout's graph view is a placeholder. The live graph view is inserted at the same
        // child index, so it keeps the placeholder's place in the parent's child order.
        graphView = new HeartRateGraphView(getContext());
        graphView.clear();
        View graph = binding.graphView;
        ViewGroup graphParent = (ViewGroup) graph.getParent();
        int indexOfChild = graphParent.indexOfChild(graph);
        graphParent.removeView(graph);
        graphParent.addView(graphView, indexOfChild);

        this.monitor.setPreviewView(binding.dummyVideo);
        pulseSize = exportHelper.dpToPx(28);

        // Only screens shorter than 1920 pixels get scaled views. resizeViews runs before the
        // first layout pass, so its edited layout params are picked up then.
        if (ExportHelper.screenHeight < 1920) {
            resizeViews();
        }

        progressBar.setProgress(0);
        // resetPulseView posts, so the base size is applied after this method returns.
        this.resetPulseView();


        // Runs once the view is attached. It starts measurement only if a start was pending, a
        // presenter exists and tab 1 is selected, and it clears pendingStart either way.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (pendingStart) {
                    if (presenter != null && MainActivity.selectedTab == 1) {
                        graphView.clear();
                        presenter.startMeasurement();
                    }
                    pendingStart = false;
                }
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap shows 10 of progress straight away when progress is enabled. It also syncs
                // graph visibility with the current setting, then starts measurement 200 ms later
                // if tab 1 is still selected.
                progressBar.setProgress(settings.isProgressEnable() ? 10 : 0);
                if (!settings.isGraphEnable()) {

                    graphView.clear();
                    graphView.setVisibility(View.INVISIBLE);
                } else if (graphView.getVisibility() == View.INVISIBLE) {
                    graphView.setVisibility(View.VISIBLE);
                }

                mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (presenter != null && MainActivity.selectedTab == 1) {
                            graphView.clear();
                            presenter.startMeasurement();
                        }
                    }
                }, 200);
            }
        });

        // Starts measurement automatically 100 ms after creation unless the setting that
        // auto-opens history is on. This is separate from the pendingStart post above.
        view.postDelayed(new Runnable() {
            public void run() {
                if (presenter != null && !settings.isAutoOpenHistory() && MainActivity.selectedTab == 1) {
                    graphView.clear();
                    presenter.startMeasurement();
                }
            }
        }, 100);

        // Health Connect is initialised on every view creation. Permissions are requested only
        // when isGoogleFitNew is set.
        this.healthConnectManager.initialize((BaseActivity) requireActivity(), this);
        if (this.settings.isGoogleFitNew()) {
            this.healthConnectManager.requestPermissions();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    @Override
    public void keepScreenOn(boolean screenOn) {
        if (ExportHelper.isFragmentActive(this)) {

            if (screenOn) {
                // Keep-screen-on is a window flag, so it holds for the whole activity until it is
                // cleared here or in setUserVisibleHint.
                requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

    }

    /**
     * Always shows at least three digits. 0 shows "000". 72 shows a dim "0" followed by white
     * "72", giving "072". 8 gives "08", since only one dim zero is added. 120 and above are shown
     * as they are.
     */
    public final void showHeartRate(int heartRate) {
        if (heartRate == 0) {
            valueView.setText("000");
        } else if (heartRate < 100) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();

            SpannableString dimZero = new SpannableString("0");
            dimZero.setSpan(new ForegroundColorSpan(Color.parseColor("#5affffff")), 0, dimZero.length(), 0);
            ssb.append(dimZero);

            SpannableString value = new SpannableString(String.valueOf(heartRate));
            value.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, value.length(), 0);
            ssb.append(value);
            valueView.setText(ssb, TextView.BufferType.SPANNABLE);
        } else {
            valueView.setText("" + heartRate);
        }
    }

    private void showLastResult(HeartRateRecord data) {
        if (this.lastResultView != null && getContext() != null) {
            if (data != null) {
                Date lastTimeReading = new Date(data.getTimestamp());
                // The status_last_result format takes the bpm as a string and the record time
                // formatted with the helper's date-time format. A null record clears the line.
                lastResultView.setText(String.format(requireContext().getString(R.string.status_last_result), data.getHeartRate() + "", exportHelper.getDateTimeFormat().format(lastTimeReading)));
            } else {
                lastResultView.setText("");
            }
        }
    }

    // Clears the pulse animation and restores the pulse icon to its base size
    public final void resetPulseView() {
        // Posted to the main looper so any thread can call it; the reset runs after the current
        // message. The cast assumes the pulse icon sits in a RelativeLayout.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (pulseView != null) {
                    pulseView.clearAnimation();
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pulseView.getLayoutParams();
                    if (params != null) {
                        params.width = pulseSize;
                        params.height = pulseSize;
                        pulseView.setLayoutParams(params);
                        pulseView.invalidate();
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The branches match on resultCode, not requestCode. Both queue message 66, which
        // messageHandler turns into a switch to tab 2 and a history refresh after 150 ms.
        if (resultCode == 6803) {
            Message message = Message.obtain();
            message.what = 66;
            messageHandler.sendMessageDelayed(message, 150);
        }

        if (resultCode == 106) {
            // The ads event is posted only when isShowAdsCondition holds, and before the tab
            // switch is queued.
            if (this.exportHelper.isShowAdsCondition()) {
                EventBus.getDefault().post(new AppEvent("SHOW_INTERESTIAL_ADS", null));
            }
            Message message = Message.obtain();
            message.what = 66;
            messageHandler.sendMessageDelayed(message, 150);
        }
    }


    @Subscribe
    public void onEvent(AppEvent event) {

        // Only update_last_his is handled. saveResult then reloads the last-result line off the
        // main thread.
        if (event.action.equalsIgnoreCase("update_last_his")) {
            Timber.d("Update last history");
            this.saveResult(event.record);
        }
    }

    @Subscribe
    public void onEvent(MeasureEvent event) {

        // Event names match case-insensitively. START_MEASURE also switches to tab 1, but only
        // when a presenter exists.
        if (event.name.equalsIgnoreCase("START_MEASURE")) {
            Timber.d("start Measurement");
            if (this.presenter != null) {
                this.presenter.startMeasurement();
                this.showTabScreen(1);
            }
        } else if (event.name.equalsIgnoreCase("STOP_MEASURE")) {
            Timber.i("PAUSE_HR");
            if (this.presenter != null) {
                this.presenter.stopMeasurement();
            }
            this.statusView.setText(R.string.status_touch_to_start);
            // After a stop, the next view creation resumes measuring through the pendingStart
            // post.
            pendingStart = true;
        } else if (event.name.equalsIgnoreCase("close_start_dialog")) {
            Timber.i("CLOSE_START_DIALOG");
            if (this.startDialog != null) {
                this.startDialog.dismiss();
                // Clearing the reference makes repeated close events do nothing.
                startDialog = null;
            }
        } else if (event.name.equalsIgnoreCase("show_start_dialog")) {
            Timber.i("SHOW_START_DIALOG");
            if (this.presenter != null) {
                this.presenter.requestStartDialog();
            }

        } else if (event.name.equalsIgnoreCase("consent_form_present")) {
            Timber.i("CONSENT_FORM_PRESENT");
            if (this.presenter != null) {
                consentPresent = true;
            }
        } else if (event.name.equalsIgnoreCase("show_buy_premium")) {
            Timber.i("SHOW_BUY_PREMIUM");
            // Acts only when a presenter exists, isShowAdsCondition holds and
            // isTimeoutElapsed(settings, 900L) passes. The current time in milliseconds is then
            // stored with setLastShowOpenAds.
            if (this.presenter != null && exportHelper.isShowAdsCondition() && ExportHelper.isTimeoutElapsed(settings, 900L)) {
                // Show buy app dialog
                presenter.stopMeasurement();
                this.statusView.setText(R.string.status_touch_to_start);
                pendingStart = true;
                settings.setLastShowOpenAds(new Date().getTime());
                FragmentActivity currentActivity = getActivity();
                if (currentActivity instanceof AdBaseActivity) {
                    ((AdBaseActivity) currentActivity).showAdFailedDialog();
                }
            }
        }
    }

    @Override
    public void showStartDialog(StartDialogListener listener, boolean fromWearDevice) {
        // The switch to tab 1 happens even when the guard below returns without showing a dialog.
        this.showTabScreen(1);

        if (getActivity() == null || getActivity().isFinishing() || !isActive())
            return;

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view;
        // One of three layouts is chosen: wear source, otherwise a wear device, otherwise the
        // camera. Each has its own "already shown" flag, which swaps the title from getting_start
        // to no_result.
        if (exportHelper.isWearSource()) {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.getting_started_wear, null);
            if (settings.isGettingStartedWasShowWear()) {
                builder.setTitle(R.string.no_result);
            } else {
                builder.setTitle(R.string.getting_start);
            }
        } else {

            if (fromWearDevice) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.getting_started_hw, null);
                if (settings.isGettingStartedWasShow()) {
                    builder.setTitle(R.string.no_result);
                } else {
                    builder.setTitle(R.string.getting_start);
                }
            } else {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.getting_started, null);
                if (settings.isGettingStartedWasShowCam()) {
                    builder.setTitle(R.string.no_result);
                } else {
                    builder.setTitle(R.string.getting_start);
                }

                // Display the help image if the device has multiple rear camera
                ImageView startImage = (ImageView) view.findViewById(R.id.start_image);
                if (startImage != null && exportHelper.hasMultipleRearCameras()) {
                    startImage.setImageResource(R.drawable.help_image_multi_cam);
                }
            }

        }

        // The wrapper FrameLayout is there so the 20 dp side margins on the inflated view are
        // applied inside the dialog.
        FrameLayout container = new FrameLayout(getActivity());
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = exportHelper.dpToPx(20);
        params.rightMargin = exportHelper.dpToPx(20);
        view.setLayoutParams(params);
        container.addView(view);
        builder.setView(container);

        builder.setCancelable(false);


        builder.setPositiveButton(R.string.start_button, (dialog, id) -> onStartDialogClick(fromWearDevice, listener, dialog, id));

        // Kept so that close_start_dialog can dismiss it. The dialog is non-cancelable, so Start
        // is the only way out besides that event.
        this.startDialog = showAnimated(builder);
    }

    private void onStartDialogClick(boolean fromWearDevice, StartDialogListener listener, DialogInterface dialog, int id) {
        dialog.dismiss();

        // On the camera path both the camera flag and the general flag are set. A later dialog
        // from a wear device therefore also shows the no_result title.
        if (!exportHelper.isWearSource()) {
            if (!fromWearDevice) {
                settings.setGettingStartedWasShowCam(true);
            }
            settings.setGettingStartedWasShow(true);
        } else {
            settings.setGettingStartedWasShowWear(true);
        }

        // Called only after the flags are stored, so the listener sees the updated settings.
        listener.onConfirmed();
    }

    public final void showPermissionDenied(boolean forCamera) {
        if (!ExportHelper.isFragmentActive(this)) return;

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (forCamera) {
            builder.setTitle(getString(R.string.error_camera_permission));
            builder.setMessage(getString(R.string.error_camera_warn_permission));
        } else {
            builder.setTitle(getString(R.string.error_sensor_permission));
            builder.setMessage(getString(R.string.error_sensor_warn_permission));
        }
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            // User clicked OK button
        });
        // Shown without the popupAnim window animation used by showAnimated.
        builder.show();

    }

    private static AlertDialog showAnimated(AlertDialog.Builder builder) {
        // The dialog is created before it is shown so its window exists. The animation style must
        // be set before show to apply to the entrance.
        AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.popupAnim;
        dialog.show();
        return dialog;
    }

    public final void showTabScreen(int index) {
        Timber.d("!! >> showTabScreen %s", index);

        // The tab index travels as the event's value; this class's onEvent has no branch for this
        // name.
        EventBus.getDefault().post(new MeasureEvent("CHANGE_TAB_FROM_MEASURE", index));
    }

    public final void resizeViews() {
        // Screens shorter than 1920 pixels at heights other than 1280, 960 or 800 keep a factor of
        // 0.6 and a 70 dp graph.
        int progressSize = Math.round(ExportHelper.screenWidth * 0.6f);
        int graphHeight = 70;
        if (ExportHelper.screenHeight == 1280) {
            progressSize = Math.round(ExportHelper.screenWidth * 0.6f);
            graphHeight = 60;
        } else if (ExportHelper.screenHeight == 960) {
            progressSize = Math.round(ExportHelper.screenWidth * 0.55f);
            graphHeight = 55;
        } else if (ExportHelper.screenHeight == 800) {
            progressSize = Math.round(ExportHelper.screenWidth * 0.5f);
            graphHeight = 50;
        }

        if (ExportHelper.screenHeight < 1920) {
            // Update progress view height/width
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
            lp1.width = progressSize;
            lp1.height = progressSize;

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pulseView.getLayoutParams();
            // For a 720 × 1280 screen, progressSize = 432. That gives a pulse icon of round(57.6)
            // = 58, a top margin of round(86.4) = 86, bpm text of round(116.76) = 117 px, hint
            // text of 43 px, a bottom margin of 79 and a 60 dp graph.
            pulseSize = Math.round(progressSize / 7.5f);
            params.width = pulseSize;
            params.height = pulseSize;
            params.topMargin = Math.round(progressSize / 5.0f);

            // Set custom text size
            int textBpm = Math.round(progressSize / 3.7f);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) statusView.getLayoutParams();
            lp.height = exportHelper.dpToPx(40);

            valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textBpm);

            hintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(progressSize / 10.0f));

            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) hintView.getLayoutParams();
            lp2.bottomMargin = Math.round(progressSize / 5.5f);

            // Update graph view
            ViewGroup.LayoutParams layoutParams = graphView.getLayoutParams();
            // graphView has layout params only after it is added to its parent. So this must run
            // after the graph swap in onCreateView.
            layoutParams.height = exportHelper.dpToPx(graphHeight);
        }
    }

    public final void saveResult(final HeartRateRecord result) {

        // displayResult may query the repository, so it runs on the database executor, not the
        // main thread.
        AppDatabase.databaseExecutor.execute(() -> displayResult(result));

    }

    private void onMeasureResult(HeartRateRecord record) {
        // Results that arrive after the fragment is inactive, or null results, are dropped before
        // anything is saved or posted.
        if (!ExportHelper.isFragmentActive(this) || record == null) return;

        this.saveHeartRate(record.getHeartRate());

        if (exportHelper.isShowAdsCondition()) {
            EventBus.getDefault().post(new MeasureEvent("SHOW_ADS", -1));
        }

        // Posted after the optional SHOW_ADS event, so listeners receive the two in that order.
        EventBus.getDefault().post(new AppEvent("show_measure_result", record));

    }

    private void displayResult(HeartRateRecord result) {
        if (this.lastResultView == null) return;

        HeartRateRecord last = result;
        // A null record means the newest stored record should be shown, which may itself be null
        // and then clears the line.
        if (last == null) {
            last = this.repository.getNewest();
        }

        HeartRateRecord finalLast = last;
        // Views may be touched only on the main thread, so the text update is posted there. The
        // setUpdateLast(false) call below runs without waiting for it.
        new Handler(Looper.getMainLooper()).post(() -> showLastResult(finalLast));

        settings.setUpdateLast(false);

    }

    public final void saveHeartRate(int heartRate) {

        // Heart rate is written only when isGoogleFitNew is set, using the current time rather
        // than the record's timestamp.
        if (settings.isGoogleFitNew()) {
            try {
                healthConnectManager.saveHeartRate(new Date(), heartRate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void injectComponent(AppComponent appComponent) {
        this.typeface = Typeface.createFromAsset(requireContext().getAssets(), "fonts/AndroidClockMono-Light.ttf");
        // onCreateView reads typeface and monitor, so this must have run first. monitor
        // is built before inject because MeasureModule takes it.
        this.videoView = new VideoView(getActivity());
        this.monitor = new HeartRateMonitor(getActivity(), videoView, appComponent.heartRateRepository(), appComponent.settingsStore(), appComponent.exportHelper());
        DaggerMeasureComponent.builder().appComponent(appComponent).measureModule(new MeasureModule(this.monitor)).build().inject(this);
    }

    @Override
    public AdLoaderFactory getPresenterFactory() {
        // The injected factory, which stays null until injectComponent has run.
        return presenterFactory;
    }
}
