/*
 * Shows one heart-rate test result in a full-screen dialog: the beats per minute, date, gauge,
 * note editor, five tag buttons and a scrollable line chart of the readings, followed by an
 * advertisement chosen from the screen's size and shape. onCreateView reads the TestResult from
 * the "TEST_DATA" argument and fills the views. When a stored result arrives without readings,
 * LoadDataTask fetches them off the main thread and then calls setChartData. The static helpers
 * let other classes that are handed this fragment read and change its private state, such as the
 * selected type and the ad flags that stop a loader from running again.
 */
package com.garteno.heartrate.view.impl;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garteno.heartrate.R;
import com.facebook.ads.NativeAd;
import com.github.mikephil.charting.animation.Easing;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

import shared.AdmobBannerListener;
import shared.AfterExerciseClickListener;
import shared.AppComponent;
import shared.AppMenuInflater;
import shared.AppToolbar;
import shared.AxisChartView;
import shared.BaseComponent;
import shared.BasePresenterDialogFragment;
import shared.BeforeExerciseClickListener;
import shared.ChartData;
import shared.ChartDescription;
import shared.ChartEntry;
import shared.ChartFillFormatter;
import shared.ChartLegend;
import shared.ChartLineSet;
import shared.ChartUtils;
import shared.ChartView;
import shared.ColorParser;
import shared.DaggerResultComponent;
import shared.DataManager;
import shared.DialogKeyListener;
import shared.FacebookBannerListener;
import shared.FacebookNativeAdListener;
import shared.FontIcons;
import shared.GaugeSection;
import shared.GeneralExerciseClickListener;
import shared.HeartRateGauge;
import shared.HeavyExerciseClickListener;
import shared.HorizontalAxis;
import shared.IconDrawable;
import shared.Injected;
import shared.LineChartData;
import shared.LineChartView;
import shared.NativeExpressAdListener;
import shared.NavigationClickListener;
import shared.NoteEditorActionListener;
import shared.PrefManager;
import shared.PresenterFactory;
import shared.RestClickListener;
import shared.ResultContract;
import shared.ResultHandlerCallback;
import shared.ResultMenuClickListener;
import shared.ResultModule;
import shared.SaveNoteTask;
import shared.TestResult;
import shared.Utils;
import shared.VerticalAxis;

/**
 * Dialog fragment whose presenter comes from the injected factory; its widgets are bound by
 * ButterKnife and its services are injected through DaggerResultComponent in injectComponent.
 */
public final class ResultFragment
        extends BasePresenterDialogFragment<ResultContract.Presenter, Object> {

    /**
     * Simple class name, returned to other classes through getLogTag.
     */
    private final String TAG = ResultFragment.class.getSimpleName();

    private final int requestCode = 9991;
    /**
     * Tag of the shown result, overwritten from TestResult.type in onCreateView; the switches in
     * this class handle "heartrate", "st_before_ex", "st_after_ex", "st_rest" and "st_heavy_ex",
     * and any other value matches no case.
     */
    private String selectedType = "heartrate";
    /**
     * When true, loadAdmobNativeExpress returns at once; set by markNativeLoaded and reset to
     * false before the ad choice in onCreateView.
     */
    private boolean nativeLoaded = false;
    /**
     * When true, loadFacebookNative returns at once; set only through markFacebookNativeAllowed.
     */
    private boolean facebookNativeAllowed = false;
    /**
     * When true, loadAdmobBanner returns without building a banner; set by markAdmobBannerAllowed
     * and reset in onCreateView.
     */
    private boolean admobBannerAllowed = false;
    /**
     * When true, loadFacebookBanner returns without building a banner; set by
     * markFacebookBannerAllowed and reset in onCreateView.
     */
    private boolean facebookBannerAllowed = false;
    /**
     * Compared with a random number from 0 to 99 in onCreateView. At -1 that comparison is never
     * true, so the Facebook banner is not picked there.
     */
    private int adTriggerThreshold = -1;


    /**
     * references to the various widgets used in the layout
     */
    @BindView(R.id.bpmText)
    TextView bpmText;
    @BindView(R.id.resulDateText)
    TextView resulDateText;
    @BindView(R.id.note_edit_text)
    public EditText noteEditText;

    @BindView(R.id.tag_before_exercise_btn)
    public ImageButton beforeExBtn;
    @BindView(R.id.tag_after_exercise_btn)
    public ImageButton afterExBtn;
    @BindView(R.id.tag_general_exercise_btn)
    public ImageButton generalExBtn;
    @BindView(R.id.tag_rest_btn)
    public ImageButton restBtn;
    @BindView(R.id.tag_heavy_exercise_btn)
    public ImageButton heavyExBtn;
    @BindView(R.id.beforeExTxt)
    public TextView beforeExTxt;
    @BindView(R.id.afterExTxt)
    public TextView afterExTxt;
    @BindView(R.id.generalExTxt)
    public TextView generalExTxt;
    @BindView(R.id.restTxt)
    public TextView restTxt;
    @BindView(R.id.heavyExTxt)
    public TextView heavyExTxt;

    @Injected
    public DataManager.Store dataManager;
    @Injected
    public PresenterFactory<ResultContract.Presenter> mPresenterFactory;
    @Injected
    public Utils mUtils;
    @Injected
    public PrefManager prefManager;


    /**
     * Other various references to UI elements
     */
    private AdView adView;
    /**
     * Content container, kept invisible until the result has been written into the views.
     */
    private RelativeLayout bannerLayout;
    /**
     * Progress frame, visible while the content is hidden and set to GONE once the content is
     * shown.
     */
    private FrameLayout loadingFrame = null;
    /**
     * At most one of adView, nativeExpressAdView and facebookAdView is built per call to a loader,
     * and the banner loaders remove and destroy any existing ones first.
     */
    private NativeExpressAdView nativeExpressAdView;
    private com.facebook.ads.AdView facebookAdView;
    /**
     * Delete item of the toolbar menu; its icon becomes a save icon when the result has not been
     * stored yet.
     */
    private MenuItem trashItem = null;

    /**
     * the test result data passed into this fragment
     */
    private TestResult testData;

    /**
     * main handler whose messages are processed by {@link ResultHandlerCallback}
     */
    public Handler handler = new Handler(new ResultHandlerCallback(this));

    /**
     * root view of the fragment layout
     */
    private View rootView;

    @BindView(R.id.toolbar)
    AppToolbar toolbar;
    /**
     * Also referenced as a ChartView in onCreateView; setChartData returns early while it is null.
     */
    private LineChartView chart;
    /**
     * Built by setChartData; LoadDataTask.onPreExecute clears its data sets before a reload.
     */
    private LineChartData lineData = null;
    private final Typeface typeface = Typeface.DEFAULT;
    /**
     * Created by loadFacebookNative and exposed through getFacebookNativeAd.
     */
    private NativeAd facebookNativeAd;

    /**
     * Encoded string table
     */
    private static final byte[] encodedBytes = new byte[]{0, -128, -127, -67, 48, 1, 1, -6, 7, -6, 0, 0, 1, 1, -1, 1, 2, -2, 2, 41, -39, -8, 7, 0, -1, -1, -2, 4, 2, -6, 4, -1, -3, -1, 6, -2, -52, 52, 15, 0, -67, 67, 5, -19, -53, 11, -1, 2, -4, -5, 0, 2, 1, 0, -3, 0, 7, 1, -6, 3, -5, -1, 9, -8, 1, 7, 1, -2, 0, -2, -3, 1, -2, -52, 52, 15, 0, -67, 67, 5, -19, -53, 11, -1, 2, -4, -5, 0, 2, 1, 0, -3, 0, 7, 1, -6, 3, -5, -1, 4, 5, -4, -3, 0, 1, 7, -4, -3, -2, 1, 1, -6, 7, -6, 0, 0, 1, 1, -1, 1, 2, -2, 2, 41, -41, -4, -2, 6, -2, 0, -2, 4, -2, 3, -2, 0, -4, -1, 8, -2, -52, 52, 15, 0, -67, 67, 5, -19, -53, 11, -1, 2, -4, -5, 0, 2, 1, 0, -3, 0, 7, 1, -6, 3, -5, -1, 3, 5, -3, -2, 0, 0, 6, -5, -1, -1};

    // decodes a string from the encoded table
    private static String decodeString(int seed, int offset, short lengthKey) {
        // Builds a byte array of length 38 - lengthKey * 7. The first byte is 99 - seed * 46, and
        // each later byte adds the next entry of encodedBytes, starting just after position 138 -
        // offset, to the byte before it. The bytes are then turned into an interned String.
        int index = 138 - offset;
        byte[] table = encodedBytes;
        int value = 99 - seed * 46;
        int length = 38 - lengthKey * 7;
        int position = -1;
        byte[] result = new byte[length];
        int last = length - 1;
        while (true) {
            position++;
            index++;
            // Each byte is stored before the length check, so the last slot gets the running value
            // and no further table entry is read.
            result[position] = (byte) value;
            if (position == last) {
                return new String(result, 0).intern();
            }
            byte delta = table[index];
            rotationIndex = (rotationStep + 23) % 128;
            value += delta;
            rotationIndex = (rotationStep + 9) % 128;
        }
    }

    /**
     * Runs the fragment's private AdMob banner loader for another class; it is subject to the same
     * early returns.
     */
    public static void requestAdmobBanner(ResultFragment fragment) {
        fragment.loadAdmobBanner();

        return;
    }

    public static void requestFacebookBanner(ResultFragment fragment) {
        fragment.loadFacebookBanner();

        return;
    }

    /**
     * The mark helpers set one ad flag to true and always return true, so a caller can use them
     * inside a condition.
     */
    public static boolean markFacebookBannerAllowed(ResultFragment fragment) {
        fragment.facebookBannerAllowed = true;

        return true;
    }

    public static boolean markAdmobBannerAllowed(ResultFragment fragment) {
        fragment.admobBannerAllowed = true;

        return true;
    }

    public static boolean markNativeLoaded(ResultFragment fragment) {
        fragment.nativeLoaded = true;

        return true;
    }

    /**
     * Plain getters and setters for private state; the setters return the value they stored.
     */
    public static TestResult getTestData(ResultFragment fragment) {

        return fragment.testData;
    }

    public static String getSelectedType(ResultFragment fragment) {

        return fragment.selectedType;
    }

    public static String setSelectedType(ResultFragment fragment, String type) {
        fragment.selectedType = type;

        return type;
    }

    public static TestResult setTestData(ResultFragment fragment, TestResult result) {
        fragment.testData = result;

        return result;
    }

    /**
     * Gives the button matching selectedType the "active" background. The other buttons are left
     * untouched, and an unknown type changes nothing.
     */
    public static void applyActiveBackground(ResultFragment fragment) {
        switch (fragment.selectedType) {
            case "heartrate":
                fragment.generalExBtn.setBackgroundResource(R.drawable.button_corner_rounded_active);

                break;
            case "st_before_ex":
                fragment.beforeExBtn.setBackgroundResource(R.drawable.button_corner_rounded_active);

                break;
            case "st_after_ex":
                fragment.afterExBtn.setBackgroundResource(R.drawable.button_corner_rounded_active);

                break;

            case "st_rest":
                fragment.restBtn.setBackgroundResource(R.drawable.button_corner_rounded_active);

                break;

            case "st_heavy_ex":
                fragment.heavyExBtn.setBackgroundResource(R.drawable.button_corner_rounded_active);

                break;

            default:
        }

        return;
    }

    /**
     * Calls onActivityResult of the target fragment directly with an empty Intent and the stored
     * target request code. A target fragment must have been set, or the call fails with a
     * NullPointerException.
     */
    public static void sendResult(ResultFragment fragment, int resultCode) {
        Intent intent = new Intent();
        fragment.getTargetFragment().onActivityResult(fragment.getTargetRequestCode(), resultCode, intent);

        return;
    }

    public static boolean markFacebookNativeAllowed(ResultFragment fragment) {
        fragment.facebookNativeAllowed = true;

        return true;
    }

    public static MenuItem getTrashItem(ResultFragment fragment) {

        return fragment.trashItem;
    }

    /**
     * Reads the note text at once on the calling thread, then posts a SaveNoteTask to the main
     * looper, so the save runs in a later main-thread message with that snapshot.
     */
    public static void postNoteUpdate(ResultFragment fragment, TestResult result) {
        String note = fragment.noteEditText.getText().toString();
        new Handler(Looper.getMainLooper()).post(new SaveNoteTask(fragment, result, note));

        return;
    }

    public static String getLogTag(ResultFragment fragment) {

        return fragment.TAG;
    }

    public static NativeAd getFacebookNativeAd(ResultFragment fragment) {

        return fragment.facebookNativeAd;
    }

    public static void requestFacebookNative(ResultFragment fragment) {
        fragment.loadFacebookNative();

        return;
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Builds the Dagger result component from the given app component and a fresh ResultModule,
     * then injects this fragment. Until this runs, getPresenterFactory returns null.
     */
    @Override
    protected void injectComponent(BaseComponent component) {
        DaggerResultComponent.Builder builder = DaggerResultComponent.builder();
        // A null component is rejected before it is cast or stored in the builder.
        if (component == null) {
            throw new NullPointerException();
        }
        builder.appComponent = (AppComponent) component;
        builder.resultModule = new ResultModule();
        if (builder.resultModule == null) {
            builder.resultModule = new ResultModule();
        }
        if (builder.appComponent == null) {
            throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
        }
        // inject fills every @Injected field, including the presenter factory and the preferences
        // read later in onCreateView.
        new DaggerResultComponent(builder, (byte) 0).inject(this);
    }

    /**
     * Supplies the injected factory that BasePresenterDialogFragment uses to get the presenter.
     */
    @Override
    protected PresenterFactory<ResultContract.Presenter> getPresenterFactory() {
        return mPresenterFactory;
    }

    /**
     * Adjusts the dialog built by the superclass: no title bar, panning when the keyboard opens,
     * and the DialogAnimation window animation.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Panning keeps the note field visible above the soft keyboard without resizing the
        // layout.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        return dialog;
    }

    /**
     * Android re-creates fragments through a public no-argument constructor, so the result has to
     * come in through the arguments Bundle, not the constructor.
     */
    public ResultFragment(){

    }

    /**
     * Inflates the layout, sets up the toolbar and chart, fills the views from the TestResult
     * argument, chooses an advertisement and sizes the tag buttons from the screen width. The
     * content stays hidden, and the loader stays visible, unless the arguments hold a result and
     * Utils.isAlive(this) is true.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_result, container, false);
        // Binding has to come before any use of the @BindView fields, such as toolbar just below.
        ButterKnife.bind(this, rootView);

        //keep the screen on while the dialog is being displayed
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // content layout stays hidden until the result is shown, the progress frame is shown meanwhile
        bannerLayout = (RelativeLayout) rootView.findViewById(R.id.liner);
        bannerLayout.setVisibility(View.INVISIBLE);
        loadingFrame = (FrameLayout) rootView.findViewById(R.id.progress);
        loadingFrame.setVisibility(View.VISIBLE);

        // initialization of the options available in the menu of the toolbar
        toolbar.setOnMenuItemClickListener(new ResultMenuClickListener(this));
        MenuInflater menuInflater = new AppMenuInflater(toolbar.getContext());
        // ensureMenu is called before menuView is used, so the menu exists when it is inflated
        // into and when it is searched.
        toolbar.ensureMenu();
        menuInflater.inflate(R.menu.result_activity_menu, toolbar.menuView.getMenu());
        toolbar.ensureMenu();
        trashItem = toolbar.menuView.getMenu().findItem(R.id.action_delete);
        IconDrawable trashIcon = new IconDrawable(getActivity()).icon(FontIcons.Icon.faw_trash_o).color(Color.WHITE);
        // Turns 20 dp into pixels for the current display; at density 3.0 this gives 60 px, used
        // for both width and height of the icon.
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0F,
                trashIcon.context.getResources().getDisplayMetrics());
        trashIcon.sizeX = iconSize;
        trashIcon.sizeY = iconSize;
        // Bounds and size are set by hand before setIcon, so the drawable has its final size when
        // the menu draws it.
        trashIcon.setBounds(0, 0, iconSize, iconSize);
        trashIcon.invalidateSelf();
        trashItem.setIcon(trashIcon);

        //configure toolbar
        toolbar.setTitle(getActivity().getString(R.string.fragment_result_header_title));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new NavigationClickListener(this));

        chart = (LineChartView) rootView.findViewById(R.id.result_chart);
        final ChartView heartRateChart;

        heartRateChart = chart;
        final ChartView realChart = heartRateChart;

        ChartDescription description = new ChartDescription();
        description.text = "";
        realChart.setDescription(description);
        realChart.setNoDataText("");
        realChart.setTouchEnabled(true);
        final ChartView renderedChart = realChart;
        // The axis, legend and drag settings below only apply to charts with axes, which includes
        // the LineChartView found above.
        if (renderedChart instanceof AxisChartView) {
            AxisChartView barChart = (AxisChartView) renderedChart;
            barChart.setDrawGridBackground(false);

            barChart.setDragEnabled(true);
            barChart.setPinchZoom(false);
            barChart.setScaleEnabled(false);
            barChart.setPinchZoom(false);

            HorizontalAxis leftAxis = barChart.getHorizontalAxis();
            int label = HorizontalAxis.Placement.BOTTOM;
            leftAxis.labelMode = 5;
            leftAxis.textColor = Color.WHITE;
            leftAxis.setTextSize(10.0F);
            leftAxis.setPosition(HorizontalAxis.Mode.FIXED);
            // The horizontal axis, the vertical axes and the legend are all disabled, so only the
            // line is drawn; dragging stays on while scaling and pinch zoom stay off.
            leftAxis.enabled = false;
            ChartLegend legend = barChart.legend;
            legend.entries.clear();
            label = ChartLegend.Shape.LINE;
            legend.shape = 1;
            legend.typeface = typeface;
            legend.setTextSize(8.0F);
            legend.textColor = Color.WHITE;
            VerticalAxis rightAxis = barChart.getVerticalAxis();
            rightAxis.typeface = typeface;
            label = VerticalAxis.LabelPosition.OUTSIDE;
            rightAxis.labelPosition = 2;
            rightAxis.setTextSize(8.0F);
            rightAxis.textColor = Color.WHITE;
            rightAxis.enabled = false;
            barChart.secondaryAxis.enabled = false;
            barChart.legend.enabled = false;
            barChart.setScaleEnabled(false);
        }
        // get the arguments that were passed to this fragment
        if (getArguments() != null) {
            // the test result passed in the arguments
            testData = (TestResult) getArguments().getSerializable("TEST_DATA");

            if (testData != null) {
                // an id of -1 marks a result that has not been saved yet
                if (testData.id == -1L) {
                    // show the save icon instead of the trash icon
                    MenuItem item = trashItem;
                    IconDrawable saveIcon = new IconDrawable(getActivity()).icon(FontIcons.Icon.faw_save).color(Color.WHITE);
                    int saveIconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0F,
                            saveIcon.context.getResources().getDisplayMetrics());
                    saveIcon.sizeX = saveIconSize;
                    saveIcon.sizeY = saveIconSize;
                    saveIcon.setBounds(0, 0, saveIconSize, saveIconSize);
                    saveIcon.invalidateSelf();
                    item.setIcon(saveIcon);
                }

                // if there is some data for the chart, show the chart
                if (testData.readings != null && testData.readings.size() > 0) {
                    setChartData(testData.readings);
                }

                // the readings of a stored result are not loaded yet: load them in the background
                if (testData.readings == null && testData.id != -1L) {
                    // The string passed to execute is not read by doInBackground, which loads the
                    // readings by the result id.
                    new LoadDataTask().execute("bbbbbbbbbbb");
                }

                // set the heart rate information in the TextViews
                if (Utils.isAlive(this)) {
                    TestResult errorMessage = testData;
                    // The stored type decides which tag button is highlighted in the switch
                    // further down.
                    selectedType = errorMessage.type;
                    bpmText.setText(errorMessage.bpm + " " + getString(R.string.bpm));
                    Date date = new Date(errorMessage.timestamp);
                    // Formats the millisecond timestamp with the date format supplied by the
                    // injected Utils.
                    resulDateText.setText(mUtils.getDateFormat().format(date));

                    HeartRateGauge heartRateGauge = (HeartRateGauge) rootView.findViewById(R.id.heart_rate_gauge);
                    ArrayList<GaugeSection> mList = new ArrayList<>();
                    GaugeSection s1 = new GaugeSection();
                    // Three equal gauge bands, green, orange and red, each about a third of the
                    // dial.
                    s1.percent = 33.333336F;
                    s1.colorRes = R.color.ww_chart_green;
                    mList.add(s1);
                    GaugeSection s2 = new GaugeSection();
                    s2.percent = 33.333336F;
                    s2.colorRes = R.color.ww_chart_orange;
                    mList.add(s2);
                    GaugeSection s3 = new GaugeSection();
                    s3.percent = 33.333336F;
                    s3.colorRes = R.color.ww_chart_red;
                    mList.add(s3);
                    heartRateGauge.sections = mList;
                    heartRateGauge.invalidate();

                    // Maps bpm into the band for its range. For example, 45 bpm gives 45 / 60 *
                    // 33.33, about 24.99, truncated to 24. 75 bpm gives 75 / 90 * 66.66 = 55.55,
                    // truncated to 55. 120 bpm gives 120 / 190 * 100, about 63.2, truncated to 63.
                    // Below 30 or at 190 and above, progress stays 0.
                    int progress = 0;
                    if (errorMessage.bpm >= 30 && errorMessage.bpm <= 60) {
                        progress = (int) (errorMessage.bpm / 60.0F * 33.33F);
                    } else if (errorMessage.bpm > 60 && errorMessage.bpm <= 90) {
                        progress = (int) (errorMessage.bpm / 90.0F * 66.66F);
                    } else if (errorMessage.bpm > 90 && errorMessage.bpm < 190) {
                        progress = (int) (errorMessage.bpm / 190.0F * 100.0F);
                    }
                    heartRateGauge.setProgress(progress);

                    // Each tag listener gets this fragment and the same TestResult, so a tap can
                    // change the result and the buttons.
                    beforeExBtn.setOnClickListener(new BeforeExerciseClickListener(this, errorMessage));
                    afterExBtn.setOnClickListener(new AfterExerciseClickListener(this, errorMessage));
                    generalExBtn.setOnClickListener(new GeneralExerciseClickListener(this, errorMessage));
                    restBtn.setOnClickListener(new RestClickListener(this, errorMessage));
                    heavyExBtn.setOnClickListener(new HeavyExerciseClickListener(this, errorMessage));
                    // Sets the keyboard action to Done with a custom label;
                    // NoteEditorActionListener receives that action together with the result.
                    noteEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    noteEditText.setImeActionLabel(getString(R.string.action_label_ime), EditorInfo.IME_ACTION_DONE);
                    noteEditText.setOnEditorActionListener(new NoteEditorActionListener(this, errorMessage));

                    noteEditText.setText(errorMessage.note);

                    // Puts the cursor after the existing note; the check skips setSelection for a
                    // null or empty note.
                    if (errorMessage.note != null
                            && errorMessage.note.length() > 0)
                        noteEditText.setSelection(errorMessage.note.length());

                    // Marks the stored type's button as "selected" and shows only its caption; an
                    // unknown type leaves every caption as the layout set it.
                    switch (selectedType) {
                        case "heartrate":
                            generalExBtn.setBackgroundResource(R.drawable.button_corner_rounded_selected);
                            beforeExTxt.setVisibility(View.INVISIBLE);
                            afterExTxt.setVisibility(View.INVISIBLE);
                            generalExTxt.setVisibility(View.VISIBLE);
                            restTxt.setVisibility(View.INVISIBLE);
                            heavyExTxt.setVisibility(View.INVISIBLE);
                            break;
                        case "st_before_ex":
                            beforeExBtn.setBackgroundResource(R.drawable.button_corner_rounded_selected);
                            beforeExTxt.setVisibility(View.VISIBLE);
                            afterExTxt.setVisibility(View.INVISIBLE);
                            generalExTxt.setVisibility(View.INVISIBLE);
                            restTxt.setVisibility(View.INVISIBLE);
                            heavyExTxt.setVisibility(View.INVISIBLE);
                            break;
                        case "st_after_ex":
                            afterExBtn.setBackgroundResource(R.drawable.button_corner_rounded_selected);
                            beforeExTxt.setVisibility(View.INVISIBLE);
                            afterExTxt.setVisibility(View.VISIBLE);
                            generalExTxt.setVisibility(View.INVISIBLE);
                            restTxt.setVisibility(View.INVISIBLE);
                            heavyExTxt.setVisibility(View.INVISIBLE);
                            break;
                        case "st_rest":
                            restBtn.setBackgroundResource(R.drawable.button_corner_rounded_selected);
                            beforeExTxt.setVisibility(View.INVISIBLE);
                            afterExTxt.setVisibility(View.INVISIBLE);
                            generalExTxt.setVisibility(View.INVISIBLE);
                            restTxt.setVisibility(View.VISIBLE);
                            heavyExTxt.setVisibility(View.INVISIBLE);
                            break;
                        case "st_heavy_ex":
                            heavyExBtn.setBackgroundResource(R.drawable.button_corner_rounded_selected);
                            beforeExTxt.setVisibility(View.INVISIBLE);
                            afterExTxt.setVisibility(View.INVISIBLE);
                            generalExTxt.setVisibility(View.INVISIBLE);
                            restTxt.setVisibility(View.INVISIBLE);
                            heavyExTxt.setVisibility(View.VISIBLE);
                            break;
                    }

                    // disable the heart rate progress gauge view as it will be used only as a visual indicator.
                    heartRateGauge.setEnabled(false);

                    // The content is shown and the loader hidden only here, after every view has
                    // been filled.
                    bannerLayout.setVisibility(View.VISIBLE);
                    bannerLayout.postInvalidate();
                    loadingFrame.setVisibility(View.GONE);
                    loadingFrame.postInvalidate();
                }
            }
        }

        // load the advertisements unless the app is licensed
        if (
                rootView.findViewById(R.id.ad_layout) != null &&
                        !Boolean.valueOf(prefManager.appPrefs.preferences.getBoolean("LICENSELK", false))
                ) {
            // The flags are reset so that none of the loaders below is blocked by an earlier
            // value.
            admobBannerAllowed = false;
            facebookBannerAllowed = false;
            nativeLoaded = false;


                // nextInt(100) gives a value from 0 to 99, compared with adTriggerThreshold.
                Integer rand = (Integer) new Random().nextInt(100);

                new StringBuilder("allocation random facebook: ").append(rand);
                if (rand <= adTriggerThreshold && Build.VERSION.SDK_INT >= 11) {
                    loadFacebookBanner();
                } else {
                    if (getActivity() != null) {
                        // Height divided by width as floats. For example, 1920 by 1080 gives about
                        // 1.78, and 1280 by 800 gives 1.6.
                        float roundedAspectRatio = (float) Utils.screenHeight / Utils.screenWidth;
                        // Tall screens of at most 960 px get a banner and a minimum chart height
                        // of 100 dp; at exactly 960 px this branch is taken before the next one.
                        if (Utils.screenHeight <= 960 && roundedAspectRatio >= 1.66) {
                            heartRateChart.setMinimumHeight((int) (mUtils.density * 100 + 0.5f));
                            loadAdmobBanner();
                        } else if (Utils.screenHeight >= 960 && roundedAspectRatio >= 1.66) {
                            // Between 1.66 and 1.77 the chart also gets the 100 dp minimum; a 1920
                            // by 1080 screen, at about 1.78, skips it.
                            if (roundedAspectRatio < 1.77) {
                                heartRateChart.setMinimumHeight((int) (mUtils.density * 100 + 0.5f));
                            }
                            // The ad preference picks the AdMob native ad first unless
                            // "show_native_admob_first" is stored as false.
                            if (Boolean.valueOf(prefManager.adPrefs.preferences.getBoolean("show_native_admob_first", true))) {
                                loadAdmobNativeExpress();
                            } else {
                                loadFacebookNative();
                            }
                        } else if (roundedAspectRatio < 1.66) {
                            heartRateChart.setVisibility(View.GONE);
                            loadAdmobBanner();
                        }
                    }
                }

        }
        // handle the key presses on the dialog
        getDialog().setOnKeyListener(new DialogKeyListener(this));

        // button size and spacing derived from the screen width
        final int min = 5;
        // Fits five buttons into 84% of the screen width. For 1080 px, 907.2 / 6.4 = 141.75 rounds
        // to 142, and the space left, 907.2 - 710 = 197.2, divided by 10 gives a spacing of 20.
        int buttonSide = (int) Math.round(Utils.screenWidth * 0.84 / (float) (min + 1.4));
        final int spacing = (int) Math.round((double) (Utils.screenWidth * 0.84 - (float) (buttonSide * min)) / (float) (min + 5));

        // Set buttons TextView's dimensions
        {
            ViewGroup.MarginLayoutParams beforeExTxtParams = (ViewGroup.MarginLayoutParams) beforeExTxt.getLayoutParams();
            beforeExTxtParams.width = buttonSide;
            // Each caption is as wide as its button and two thirds as tall, truncated; a 142 px
            // button gives 94 px.
            beforeExTxtParams.height = (int) ((float) (buttonSide / 1.5));
            beforeExTxtParams.setMargins(spacing / 2, spacing / 2, spacing / 2, spacing);

            ViewGroup.MarginLayoutParams afterExTxtParams = (ViewGroup.MarginLayoutParams) afterExTxt.getLayoutParams();
            afterExTxtParams.width = buttonSide;
            afterExTxtParams.height = (int) ((float) (buttonSide / 1.5));
            afterExTxtParams.setMargins(spacing / 2, spacing / 2, spacing / 2, spacing);

            ViewGroup.MarginLayoutParams generalExTxtParams = (ViewGroup.MarginLayoutParams) generalExTxt.getLayoutParams();
            generalExTxtParams.width = buttonSide;
            generalExTxtParams.height = (int) ((float) (buttonSide / 1.5));
            generalExTxtParams.setMargins(spacing / 2, spacing / 2, spacing / 2, spacing);

            ViewGroup.MarginLayoutParams restTxtParams = (ViewGroup.MarginLayoutParams) restTxt.getLayoutParams();
            restTxtParams.width = buttonSide;
            restTxtParams.height = (int) ((float) (buttonSide / 1.5));
            restTxtParams.setMargins(spacing / 2, spacing / 2, spacing / 2, spacing);

            ViewGroup.MarginLayoutParams heavyExTxtParams = (ViewGroup.MarginLayoutParams) heavyExTxt.getLayoutParams();
            heavyExTxtParams.width = buttonSide;
            heavyExTxtParams.height = (int) ((float) (buttonSide / 1.5));
            heavyExTxtParams.setMargins(spacing / 2, spacing / 2, spacing / 2, spacing);
        }

        // Set buttons dimensions
        {
            // Buttons are square, with the full spacing on all four sides.
            ViewGroup.MarginLayoutParams beforeExBtnParams = (ViewGroup.MarginLayoutParams) beforeExBtn.getLayoutParams();
            beforeExBtnParams.width = buttonSide;
            beforeExBtnParams.height = buttonSide;
            beforeExBtnParams.setMargins(spacing, spacing, spacing, spacing);

            ViewGroup.MarginLayoutParams afterExBtnParams = (ViewGroup.MarginLayoutParams) afterExBtn.getLayoutParams();
            afterExBtnParams.width = buttonSide;
            afterExBtnParams.height = buttonSide;
            afterExBtnParams.setMargins(spacing, spacing, spacing, spacing);

            ViewGroup.MarginLayoutParams generalExBtnParams = (ViewGroup.MarginLayoutParams) generalExBtn.getLayoutParams();
            generalExBtnParams.width = buttonSide;
            generalExBtnParams.height = buttonSide;
            generalExBtnParams.setMargins(spacing, spacing, spacing, spacing);

            ViewGroup.MarginLayoutParams restBtnParams = (ViewGroup.MarginLayoutParams) restBtn.getLayoutParams();
            restBtnParams.width = buttonSide;
            restBtnParams.height = buttonSide;
            restBtnParams.setMargins(spacing, spacing, spacing, spacing);

            ViewGroup.MarginLayoutParams heavyExBtnParams = (ViewGroup.MarginLayoutParams) heavyExBtn.getLayoutParams();
            heavyExBtnParams.width = buttonSide;
            heavyExBtnParams.height = buttonSide;
            heavyExBtnParams.setMargins(spacing, spacing, spacing, spacing);
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // setStyle has to be called before the dialog is created, so it is called here rather than
        // in onCreateDialog.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_SOverlay);
    }



    /**
     * load banner
     */

    private void loadAdmobBanner() {
        // Builds an AdMob banner in the ad container. It returns early if admobBannerAllowed is
        // set or the layout has no ad container.
        RelativeLayout config = (RelativeLayout) rootView.findViewById(R.id.ad_layout);

        if (admobBannerAllowed) return;
        if (config == null)
            return;
        // Detaches and destroys any ad built earlier, so the container holds one ad at a time.
        if (adView != null) {
            ViewManager parent = (ViewManager) adView.getParent();
            if (parent != null) {
                parent.removeView(adView);
            }
            adView.destroy();
        }
        if (facebookAdView != null) {
            if (facebookAdView.getParent() != null) {
                ((ViewManager) facebookAdView.getParent()).removeView(facebookAdView);
            }
            facebookAdView.destroy();
        }
        if (nativeExpressAdView != null) {
            if (nativeExpressAdView.getParent() != null) {
                ((ViewManager) nativeExpressAdView.getParent()).removeView(nativeExpressAdView);
            }
            nativeExpressAdView.destroy();
        }
        adView = new AdView(getActivity());
        // The built-in unit id is used unless "use_backup_ads_id" is true; then the stored
        // ADMOB_ID is used, unless it is still "none", in which case the built-in id is used
        // again.
        adView.setAdUnitId(Boolean.valueOf(prefManager.adPrefs.preferences.getBoolean("use_backup_ads_id", false)).booleanValue() == false ? decodeString((byte) encodedBytes[0], (short) encodedBytes[41], (byte) encodedBytes[0]) : !prefManager.appPrefs.preferences.getString("ADMOB_ID", "none").equals("none") ? prefManager.appPrefs.preferences.getString("ADMOB_ID", "none") : decodeString((byte) encodedBytes[0], (short) encodedBytes[41], (byte) encodedBytes[0]));
        adView.setAdSize(AdSize.BANNER);
        adView.setAdListener(new AdmobBannerListener(this, config));

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
        // Sets the container to 50 dp, rounded by adding 0.5 before truncating; at density 3.0
        // that is 150 px.
        config.getLayoutParams().height = (int) (mUtils.density * 50 + 0.5f);
        // The banner is added after loadAd, and AdmobBannerListener receives the container to act
        // on when the load ends.
        config.addView(adView);
    }

    /**
     * Builds a Facebook banner in the ad container after clearing the earlier ads. It returns
     * early if facebookBannerAllowed is set or there is no container.
     */
    private void loadFacebookBanner() {
        RelativeLayout config = (RelativeLayout) rootView.findViewById(R.id.ad_layout);

        if (facebookBannerAllowed) return;
        if (config == null)
            return;
        if (adView != null) {
            ViewManager parent = (ViewManager) adView.getParent();
            if (parent != null) {
                parent.removeView(adView);
            }
            adView.destroy();
        }
        if (facebookAdView != null) {
            if (facebookAdView.getParent() != null) {
                ((ViewManager) facebookAdView.getParent()).removeView(facebookAdView);
            }
            facebookAdView.destroy();
        }
        if (nativeExpressAdView != null) {
            if (nativeExpressAdView.getParent() != null) {
                ((ViewManager) nativeExpressAdView.getParent()).removeView(nativeExpressAdView);
            }
            nativeExpressAdView.destroy();
        }
        // The placement id comes from decodeString; rotationSeed is masked with 62 to get the
        // offset into the table.
        facebookAdView = new com.facebook.ads.AdView(getActivity(), decodeString((byte) encodedBytes[5], (short) (rotationSeed & 62), (byte) encodedBytes[5]), com.facebook.ads.AdSize.BANNER_HEIGHT_50);

        // Add the ad view to the layout
        config.addView(facebookAdView);

        // Request an ad
        config.getLayoutParams().height = (int) (mUtils.density * 50 + 0.5f);
        // The listener is attached after the view is in the layout and before loadAd starts the
        // request.
        facebookAdView.setAdListener(new FacebookBannerListener(this, config));
        facebookAdView.loadAd();
    }

    /**
     * Builds an AdMob native express ad sized to the screen. It returns early if nativeLoaded is
     * set or there is no container.
     */
    private void loadAdmobNativeExpress() {
        RelativeLayout config = (RelativeLayout) rootView.findViewById(R.id.ad_layout);

        if (nativeLoaded) return;
        if (config == null)
            return;
        nativeExpressAdView = new NativeExpressAdView(getActivity());
        // Below 960 px tall, the small 80 dp format is used, with an optional stored id under
        // "ADMOB_ID_NATIVE_SMALL".
        if (Utils.screenHeight < 960) {
            nativeExpressAdView.setAdUnitId(Boolean.valueOf(prefManager.adPrefs.preferences.getBoolean("use_backup_ads_id", false)).booleanValue() == false ? decodeString((byte) encodedBytes[0], (short) encodedBytes[0], (byte) encodedBytes[0]) : prefManager.appPrefs.preferences.getString("ADMOB_ID_NATIVE_SMALL", "none").equals("none") ? decodeString((byte) encodedBytes[0], (short) encodedBytes[0], (byte) encodedBytes[0]) : prefManager.appPrefs.preferences.getString("ADMOB_ID_NATIVE_SMALL", "none"));
            nativeExpressAdView.setAdSize(new AdSize(Utils.screenWidthDp, 80));
            config.getLayoutParams().height = (int) (mUtils.density * 80 + 0.5f);
        } else if (Utils.screenHeight > 1280) {
            // Above 1280 px, compact screens still get the 80 dp size, while the others get a 132
            // dp ad and the "ADMOB_ID_NATIVE" id.
            if (Utils.isCompactScreen(getActivity())) {
                nativeExpressAdView.setAdUnitId(Boolean.valueOf(prefManager.adPrefs.preferences.getBoolean("use_backup_ads_id", false)).booleanValue() == false ? decodeString((byte) encodedBytes[0], (short) encodedBytes[0], (byte) encodedBytes[0]) : prefManager.appPrefs.preferences.getString("ADMOB_ID_NATIVE_SMALL", "none").equals("none") ? decodeString((byte) encodedBytes[0], (short) encodedBytes[0], (byte) encodedBytes[0]) : prefManager.appPrefs.preferences.getString("ADMOB_ID_NATIVE_SMALL", "none"));
                nativeExpressAdView.setAdSize(new AdSize(Utils.screenWidthDp, 80));
                config.getLayoutParams().height = (int) (mUtils.density * 80 + 0.5f);
            } else {
                nativeExpressAdView.setAdUnitId(Boolean.valueOf(prefManager.adPrefs.preferences.getBoolean("use_backup_ads_id", false)).booleanValue() == false ? decodeString((byte) encodedBytes[0], (short) (encodedBytes[0] | 0x68), (byte) encodedBytes[0]) : prefManager.appPrefs.preferences.getString("ADMOB_ID_NATIVE", "none").equals("none") ? decodeString((byte) encodedBytes[0], (short) (encodedBytes[0] | 0x68), (byte) encodedBytes[0]) : prefManager.appPrefs.preferences.getString("ADMOB_ID_NATIVE", "none"));
                nativeExpressAdView.setAdSize(new AdSize(Utils.screenWidthDp, 132));
                config.getLayoutParams().height = (int) (mUtils.density * 132 + 0.5f);
            }
        } else {
            // From 960 to 1280 px, the built-in small id is used whatever the preferences hold.
            nativeExpressAdView.setAdUnitId(decodeString((byte) encodedBytes[0], (short) encodedBytes[0], (byte) encodedBytes[0]));
            nativeExpressAdView.setAdSize(new AdSize(Utils.screenWidthDp, 80));
            config.getLayoutParams().height = (int) (mUtils.density * 80 + 0.5f);
        }
        // The listener gets the container before the view is added and the request is sent.
        nativeExpressAdView.setAdListener(new NativeExpressAdListener(this, config));
        config.addView(nativeExpressAdView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
        nativeExpressAdView.loadAd(adRequest);
    }

    /**
     * Requests a Facebook native ad. This method does not put the ad in the layout;
     * FacebookNativeAdListener receives the container for that.
     */
    private void loadFacebookNative() {
        RelativeLayout config = (RelativeLayout) rootView.findViewById(R.id.ad_layout);

        if (facebookNativeAllowed) return;
        if (config == null)
            return;
        // The ad object is kept in a field, so getFacebookNativeAd can hand it to other classes.
        facebookNativeAd = new NativeAd(getActivity(), decodeString((byte) encodedBytes[5], (short) 134, (byte) encodedBytes[5]));

        facebookNativeAd.setAdListener(new FacebookNativeAdListener(this, config));

        facebookNativeAd.loadAd();
    }


    /**
     * Resumes the AdMob views paused in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (nativeExpressAdView != null) {
            nativeExpressAdView.resume();
        }
        if (adView != null) {
            adView.resume();
        }
        // keep the screen on again while the dialog is being displayed
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        // The keep-screen-on flag set in onCreateView is cleared here. It is set again in
        // onResume.
        if (nativeExpressAdView != null) {
            nativeExpressAdView.pause();
        }
        if (adView != null) {
            adView.pause();
        }
        // stop keeping the screen on
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }


    /**
     * Destroys the AdMob views that still exist when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        if (nativeExpressAdView != null) {
            nativeExpressAdView.destroy();
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Render the chart data
     *
     * @param reading data from where to dump the data
     */
    protected void setChartData(final ArrayList reading) {
        //create a second arraylist so that we don't modify
        // the original when performing the reverse operation
        final ArrayList newList = new ArrayList(reading);

        //copy the readings
        Collections.copy(newList, reading);

        // this array will contain the values for plotting the waveform
        final ArrayList list = new ArrayList();

        //(x-axis values)
        final ArrayList xVals = new ArrayList();

        // make sure there is something to actually plot
        if (newList.size() == 0) {
            return;
        }

        // Without a chart view, nothing is plotted and lineData stays as it was.
        if (chart == null) {
            return;
        }
        //check the signal peak
        findSpikeIndex(newList);

        // execute the reverse operation prior to plotting the values
        Collections.reverse(newList);

        // After the reverse, x = 0 holds the last reading of the input. Each value is negated, so
        // a reading of 2.5 is drawn at -2.5. Elements must be Double for the unboxing cast to
        // succeed.
        for (int i = 0; i < newList.size(); i++) {
            double negativeValue = -(double) newList.get(i);
            list.add(new ChartEntry(i, (float) negativeValue));
            xVals.add(String.valueOf(i));
        }

        //create a chart dataset holder
        ChartLineSet chartDataSet = new ChartLineSet(list, "");
        // An empty label keeps the data set unnamed; the legend is disabled in onCreateView.
        chartDataSet.label = "";

        //set the chart line color
        chartDataSet.setColor(ColorParser.parse("64E450"));
        // Line width and circle radius are given in dp and turned into pixels with ChartUtils.
        chartDataSet.lineWidth = ChartUtils.toPixels(1.8F);
        chartDataSet.drawValues = false;

        //set the circle color
        int circleColor = ColorParser.parse("64E450");
        // The circle color list is created if it is missing and then cleared, so it holds exactly
        // one color.
        if (chartDataSet.circleColors == null) {
            chartDataSet.circleColors = new ArrayList<>();
        }
        chartDataSet.circleColors.clear();
        chartDataSet.circleColors.add(Integer.valueOf(circleColor));

        chartDataSet.circleRadius = ChartUtils.toPixels(4.0F);

        chartDataSet.drawCircles = true;
        chartDataSet.drawCircleHole = false;
        chartDataSet.drawFilled = false;

        // The fill formatter gets this fragment, though filling is turned off just above.
        chartDataSet.fillFormatter = new ChartFillFormatter(this);

        ArrayList dataSets = new ArrayList<>();
        dataSets.add(chartDataSet);

        // The new chart data replaces the earlier lineData, which LoadDataTask clears before a
        // reload.
        lineData = new LineChartData(dataSets);

        // The number of points in view grows with the reading count: 75 up to 180 points, 100 up
        // to 300, 150 up to 360, and 200 above that.
        int count = xVals.size();
        int defaultVisibleCount = 20 * 3 + 15;
        int finalCount;
        if (count <= 6 * 30) {
            finalCount = defaultVisibleCount;
        } else if (count <= 10 * 30) {
            finalCount = defaultVisibleCount + 25;
        } else if (count <= 12 * 30) {
            finalCount = defaultVisibleCount + 75;
        } else {
            finalCount = defaultVisibleCount + 125;
        }

        // This is a float division, so the fraction is kept. For example, 250 points with 100
        // in view gives a zoom of 2.5.
        float ratio = (float) count / finalCount;
        LineChartView chartView = chart;
        // The zoom is reset first, so a second call scales from 1 and not from the last zoom.
        chartView.resetZoom();
        chartView.zoom(ratio, 1f, 0, 0);

        // Scrolls so the last finalCount points are in view. For example, 400 points with 200 in
        // view gives a zoom of 2.0 and a start at x = 200. With fewer than 75 points the zoom is
        // below 1 and the start is negative.
        chartView.moveViewToX(count - finalCount);
        ChartData chartData = lineData;

        // set the text typeface
        chartData.setValueTypeface(this.typeface);
        // Bounds are recomputed before the data is attached, so the axes fit the new values.
        chartData.updateBounds();
        chartData.notifyChanged();

        // set data
        chart.setData(lineData);

        // The animation starts after setData, so it plays the new line.
        chart.animateIn(Easing.EasingOption.EaseInBack);
    }

    /**
     * find the first spike of the signal
     *
     * @param newList data to be analyzed
     * @return the index 15 points before the first value whose magnitude exceeds 5,
     * or the list size if there is none or that index is below 60
     */
    private static int findSpikeIndex(final ArrayList newList) {
        // The list size is the result when no value stands out or the spike comes too early.
        int length = newList.size();
        int result = length;

        for (int index = 0; index < length; index++) {
            double value = (double) newList.get(index);
            // The first value beyond 5 in either direction counts as the spike; the scan stops
            // there.
            if (Math.abs(value) > 5) {
                int res = index - 15;
                // For example, a spike at index 70 gives 55, which is below 60, so the list size
                // is returned. A spike at index 100 gives 85.
                if (res < 60) {
                    return newList.size();
                }
                result = res;
                break;
            }
        }
        return result;
    }

    /**
     * Loads the readings of a stored result on a background thread, then draws them on the main
     * thread. It shows a toast when the load reports failure or the task is cancelled.
     */
    final class LoadDataTask extends AsyncTask {
        /**
         * Reset in onPreExecute, set in doInBackground and returned from it as a Boolean.
         */
        private boolean success = false;


        @Override
        protected Object doInBackground(Object[] objects) {
            // Readings are fetched only while the fragment is alive and the result has none yet;
            // the id selects the rows from readingDao.
            if (Utils.isAlive(owner)) {
                if (getTestData(owner) != null && getTestData(owner).readings == null) {
                    getTestData(owner).readings = (owner.dataManager.readingDao.loadReadings(getTestData(owner).id));
                    success = true;
                }

                // Any non-null result counts as a success, even when no load was needed.
                if (getTestData(owner) != null) success = true;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Object o) {
            // A false status means the fragment was not alive or had no result when doInBackground
            // ran.
            Boolean status = (Boolean) o;

            if (getTestData(owner) != null) {
                if (getTestData(owner).readings != null && getTestData(owner).readings.size() > 0) {
                    owner.setChartData(getTestData(owner).readings);
                }


                // The chart is drawn first, and the toast is only shown while the fragment is
                // alive.
                if (Utils.isAlive(owner) && !status) {
                    Toast t = Toast.makeText(owner.getActivity(), "Fail to read database", Toast.LENGTH_LONG);
                    t.setGravity(Gravity.TOP, 25, 400);
                    t.show();
                }

            }

        }

        /**
         * Clears the data sets of any earlier chart and recalculates, so the old line is not kept
         * while the reload runs.
         */
        @Override
        protected void onPreExecute() {
            if (owner.lineData != null) {
                ChartData chartData = owner.lineData;
                if (chartData.dataSets != null) {
                    chartData.dataSets.clear();
                }

                chartData.recalculate();
            }

            success = false;
        }

        /**
         * A cancelled task shows the same failure toast, if the fragment is alive.
         */
        @Override
        protected void onCancelled() {
            if (Utils.isAlive(owner)) {
                Toast t = Toast.makeText(owner.getActivity(), "Fail to read database", Toast.LENGTH_LONG);
                t.setGravity(Gravity.TOP, 25, 400);
                t.show();
            }
        }

        /**
         * Instance initializers run in the constructor before any callback, so owner is already
         * set when onPreExecute reads it, even though it is declared last.
         */
        private ResultFragment owner = ResultFragment.this;
    }
    static {
        // Java allows a static block to assign static fields declared after it. These values are
        // used by loadFacebookBanner and written by decodeString.
        rotationSeed = 95;
        rotationIndex = 0;
        rotationStep = 1;
    }
    /**
     * Static state shared by every instance; only rotationSeed is read, to build an offset for
     * decodeString.
     */
    private static int rotationSeed;
    private static int rotationIndex;
    private static int rotationStep;
}
