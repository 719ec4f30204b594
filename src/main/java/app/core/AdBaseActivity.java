/*
 * Hosts the shared screen logic for a presenter, consent, ads, exports and promo dialogs. A
 * presenter comes from loader 0 and is attached and started either in onStart or on loader
 * delivery, whichever happens second. Consent gathering calls initAds, which runs once: it
 * initializes Mobile Ads for non-premium users and loads the banner if the banner container has
 * already been laid out. A global-layout listener on that container loads the banner otherwise.
 * Export results copy a local CSV or PDF to the returned URI on a background thread and report
 * back on the main thread. Promo dialogs may embed a WebView and are shown only once its page
 * finishes loading.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.garteno.heartrate.App;
import com.garteno.heartrate.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.ump.FormError;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;

/**
 * Base activity for screens that show an app-open ad, a banner and promo dialogs, and that handle
 * export results. The screen's presenter comes from loader 0, so it can reach the activity before
 * or after onStart, and both orders are handled.
 */
abstract public class AdBaseActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks {

    /**
     * Returned by getTag; nothing else in this class reads it.
     */
    public static final String TAG = "\u1d60";
    /**
     * Assigned in onResume from the App, so logUiEvent needs onResume to have run at least once.
     */
    public FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Set in onStart when no presenter has arrived yet. bindPresenter clears it with compareAndSet,
     * so the presenter is attached and started once for that start.
     */
    public final AtomicBoolean presenterPending = new AtomicBoolean(false);
    /**
     * Set by bindPresenter when the loader delivers and cleared by onLoaderReset; onStart and
     * onStop both check it for null.
     */
    public AdPresenter presenter;

    /**
     * True only until the first bindPresenterToView after onCreate. Later starts pass false to the
     * presenter.
     */
    public boolean firstStart;
    // for banner ad
    @Inject
    SettingsStore adConfig;
    /**
     * Replaced by each loadBannerAd, which removes and destroys the previous view first; pause,
     * resume and destroy are forwarded to it only when it is non-null.
     */
    public AdView bannerAd;

    // for eu consent
    public ConsentManager consentManager;
    /**
     * When true, attachBannerListener returns without registering anything.
     */
    public boolean bannerAttached = false;
    /**
     * Set by the first loadAdIfConsented call, from the container's first layout pass; initAds
     * reads it so a layout that came before ad init still gets its banner.
     */
    public AtomicBoolean consentRequested = new AtomicBoolean(false);
    /**
     * getAndSet at the top of initAds lets it run once, although both onCreate and the consent
     * callback may call it.
     */
    public final AtomicBoolean adsInitialized = new AtomicBoolean(false);

    /**
     * Supplies the premium and export-allowed checks, the interstitial and the file copy for
     * export results.
     */
    @Inject
    ExportHelper exportHelper;
    @Inject
    HeartRateRepository repository;

    /**
     * onResume requests an interstitial only while this is false and the user is not premium.
     */
    public boolean interstitialShown = false;
    /**
     * Created during construction on the main thread, so messages run there; it dismisses the
     * promo dialog held in the dialog field.
     */
    public Handler dismissHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // What 1 is sent by the promo WebView tap; exceptions are swallowed, so a null or
            // detached dialog does not crash.
            if (msg.what == 1) {
                try {
                    if (getDialog(AdBaseActivity.this).isShowing()) {
                        getDialog(AdBaseActivity.this).dismiss();
                    }
                } catch (Exception ignored) {
                }
            }
            // Returning true marks every message as handled.
            return true;
        }
    });

    /**
     * Holds the last dialog built by showPromoDialog; the dismiss handler and the WebView page
     * callback reach it through getDialog.
     */
    public AlertDialog dialog = null;

    /**
     * Supplied by each subclass; onCreateLoader hands it to AdPresenterLoader to build the
     * presenter.
     */
    public abstract AdLoaderFactory createPresenterFactory();

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Canceled or failed results are ignored.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (!(intent != null)) {
            return;
        }

        Uri uri = intent.getData();

        // The URI string must be longer than one character; request codes other than 102 and 105
        // fall through the switch and do nothing.
        if (uri != null && uri.toString().length() > 1) {
            switch (requestCode) {
                case 102:
                    // The source is HRPData.csv in the app-specific Documents directory, so it
                    // must have been written before the picker returned.
                    File csv = new File(
                            getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                            "HRPData.csv"
                    );

                    // The copy runs off the UI thread, and its boolean result is posted to the
                    // main looper because the result dialog must be shown there.
                    BackgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            final boolean b = exportHelper.copyFile(AdBaseActivity.this, csv, uri);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (b) {
                                        // The success text includes the last path segment of the
                                        // destination URI.
                                        exportHelper.showExportResultDialog(AdBaseActivity.this, getString(R.string.export_history_success, uri.getLastPathSegment()), null, false);
                                    } else {
                                        exportHelper.showExportResultDialog(AdBaseActivity.this, getString(R.string.export_history_failed), null, false);
                                    }
                                }
                            });
                        }
                    }, Thread.currentThread());
                    break;

                case 105:
                    // Same flow as request 102, using HRPData.pdf as the source.
                    File pdf = new File(
                            getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                            "HRPData.pdf"
                    );

                    BackgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            final boolean b = exportHelper.copyFile(AdBaseActivity.this, pdf, uri);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (b) {
                                        exportHelper.showExportResultDialog(AdBaseActivity.this, getString(R.string.export_history_success, uri.getLastPathSegment()), null, false);
                                    } else {
                                        exportHelper.showExportResultDialog(AdBaseActivity.this, getString(R.string.export_history_failed), null, false);
                                    }
                                }
                            });
                        }
                    }, Thread.currentThread());
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        View decorView = getWindow().getDecorView();

        super.onCreate(savedInstanceState);
        // Makes the first bindPresenterToView after creation pass true to the presenter.
        firstStart = true;
        // Injection must come before initAds below, which reads the injected exportHelper.
        injectFromApp();
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        // onCreateLoader builds the presenter loader for id 0; its result arrives in
        // onLoadFinished, which calls bindPresenter.
        loaderManager.initLoader(0, null, this).startLoading();


        // eu consent
        AdBaseActivity activity = this;
        consentManager = ConsentManager.getInstance(getApplicationContext());
        // The callback runs onConsentInfoUpdated once gathering finishes.
        consentManager.gatherConsent(this, (result) -> activity.onConsentInfoUpdated(result));
        // If consent stored earlier already allows ads, they start now instead of waiting for the
        // callback; adsInitialized turns the later call into a no-op.
        if (consentManager.canRequestAds()) {
            initAds();
        }
    }

    /**
     * The FormError is not inspected; the decision rests only on canRequestAds, and finishUpdate
     * runs in both cases.
     */
    private void onConsentInfoUpdated(FormError consentResult) {
        // Ensure ads/events initialize as soon as we have enough information.
        if (consentManager.canRequestAds()) {
            initAds();
        }
        consentManager.finishUpdate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The banner is released after the superclass teardown.
        if (this.bannerAd != null) this.bannerAd.destroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.bannerAd != null) this.bannerAd.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);

    }

    @Override
    public void onResume() {
        // The analytics field is refreshed here, then a screen_view event records the simple and
        // local class names.
        this.mFirebaseAnalytics = ((App) getApplication()).getAnalytics();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, this.getClass().getSimpleName());
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, this.getLocalClassName());
        this.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        super.onResume();
        if (this.bannerAd != null) {
            this.bannerAd.resume();
            // Premium status is checked again on every resume, so the banner is hidden once the
            // user is premium.
            if (exportHelper.isPremiumUser()){
                this.bannerAd.setVisibility(View.GONE);
            }
        }

        // Non-premium users get an interstitial request on each resume while interstitialShown
        // stays false.
        if (!interstitialShown && !exportHelper.isPremiumUser()) {
            ExportHelper.showInterstitialAd(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // No presenter yet, so the loader delivery in bindPresenter will attach it.
        if (presenter == null) {
            // the presenter is attached once the loader delivers it
            presenterPending.set(true);
        } else {
            // The presenter is already held from an earlier delivery, as on a restart after
            // onStop.
            bindPresenterToView();
        }
    }

    @Override
    public void onStop() {
        // Stop precedes detach, and both are skipped once onLoaderReset has cleared the presenter;
        // the next onStart attaches it again.
        if (this.presenter != null) {
            this.presenter.stop();
            this.presenter.detach();
        }
        super.onStop();
    }

    /**
     * Implemented by subclasses to inject themselves; injectFromApp calls it during onCreate.
     */
    public abstract void injectComponent(AppComponent appComponent);

    /**
     * The event name is the second argument, and the other values go under the keys action, label
     * and value. For example ("ui_action", "promoPress", "later", 0) logs event promoPress with
     * action ui_action, label later and value 0.
     */
    public void logUiEvent(String action, String event, String label, long count) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("label", label);
        bundle.putLong("value", count);
        this.mFirebaseAnalytics.logEvent(event, bundle);
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        // The id and args are ignored, so every loader this activity starts builds an
        // AdPresenterLoader.
        return new AdPresenterLoader(this, createPresenterFactory());
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The delivered data must be an AdPresenter, or the cast throws.
        this.bindPresenter(loader, (AdPresenter) data);
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        this.presenter = null;
    }

    /**
     * Offers three actions: the positive button opens the privacy options form, the neutral one
     * opens the premium fragment, and cancel just closes.
     */
    public void showAdFailedDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.ads_could_not_display);
        alertDialog.setMessage(R.string.ads_could_not_display_desc);
        alertDialog.setPositiveButton(
                R.string.setting_eu_consent,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showConsentForm();
                        dialog.dismiss();
                    }
                });

        alertDialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // on pressing cancel button
                        dialog.dismiss();
                    }
                });
        alertDialog.setNeutralButton(R.string.purchase,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // on pressing purchase button
                        showPremiumFragment();
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    // region Background Ads

    public final void bindPresenterToView() {
        // Requires the presenter to be non-null. Both callers check that first.
        this.presenter.attach(this);
        // The flag is cleared right after use, so only the first start per activity instance
        // receives true.
        this.presenter.start(firstStart);
        firstStart = false;
    }

    public final void bindPresenter(
            Loader loader, AdPresenter data) {
        // The presenter is stored on every delivery, even when it is not bound yet.
        this.presenter = (data);

        // compareAndSet binds only if onStart already ran without a presenter. If the loader
        // delivers before onStart, the flag is false, nothing binds here, and onStart binds
        // instead; the clear also prevents a second delivery from binding again.
        if (this.presenterPending.compareAndSet(true, false)) {
            bindPresenterToView();
        }
    }

    // endregion

    // region Banner Ads

    public final AdSize getAdSize(float widthPixel) {
        // The width is taken in pixels, with 0 meaning the full display width. It is converted to
        // dp by dividing by density: 1080 px at density 2.625 gives 411 dp after truncation.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = widthPixel;
        if (widthPixel == 0) {
            widthPixels = outMetrics.widthPixels;
        }

        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Returns an anchored adaptive banner size for the current orientation at that dp width.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    public void attachBannerListener() {
        if (bannerAttached) {
            return;
        }
        LinearLayout layout = findViewById(R.id.layoutAdd);
        // The listener fires on every layout pass and is never removed, but loadAdIfConsented lets
        // only its first call proceed.
        if (layout != null && exportHelper.isExportAllowed()) {
            AdBaseActivity activity = this;
            layout.getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                            () -> activity.loadAdIfConsented());
        } else if (layout != null && exportHelper.isPremiumUser()){
            layout.setVisibility(View.GONE);
        }
    }

    public final void initAds() {
        // A true prior value means init already ran, so this returns at once.
        if (adsInitialized.getAndSet(true)) {
            return;
        }

        // Premium users skip SDK initialization and the ad preload, but the banner step below
        // still runs.
        if (!exportHelper.isPremiumUser()) {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus adInitStatus) {
                }
            });
            // Ad audio plays at 0.7 of the app volume.
            MobileAds.setAppVolume(0.7f);
            ((App) getApplicationContext()).preloadAd(this);
        }

        // The banner loads here only if the container's first layout already happened; otherwise
        // the layout listener loads it later.
        if (this.consentRequested.get()) {
            loadBannerAd();
        }
    }

    private void loadAdIfConsented() {
        // Only the first call goes on. If consent does not allow ads at that moment, the banner
        // waits for initAds, which sees consentRequested set and loads it.
        if (this.consentRequested.getAndSet(true)) {
            return;
        }
        if (this.consentManager.canRequestAds()) {
            loadBannerAd();
        }
    }

    public final void injectFromApp() {
        // The application must be an App, since its component graph is what injectComponent
        // receives.
        App app = (App) getApplication();
        injectComponent(app.getAppComponent());
    }

    public final void loadBannerAd() {
        final LinearLayout adContainer = findViewById(
                R.id.layoutAdd);

        // Screens without the layoutAdd container get no banner.
        if (adContainer == null) {
            return;
        }

        // The old banner is detached and destroyed so that only one AdView lives in the container.
        if (this.bannerAd != null) {
            ViewManager parent = (ViewManager) this.bannerAd.getParent();
            if (parent != null) {
                parent.removeView(this.bannerAd);
            }
            this.bannerAd.destroy();
        }
        adContainer.removeAllViews();

        this.bannerAd = new AdView(this);
        // backup ad unit id from settings, unless it is "none"
        String id;
        // The settings ID is used only when backup IDs are enabled and the stored value is not the
        // literal none; otherwise the configured banner unit ID applies.
        if (adConfig.isUseBackupAdsId() && !adConfig.getAdmobId().equals("none")){
            id = adConfig.getAdmobId();
        }else {
            id = AdConfig.getBannerAdUnitId();
        }
        this.bannerAd.setAdUnitId(id);
        // The container's current width is used, and a width of 0 before layout falls back to the
        // display width inside getAdSize.
        AdSize adSize = getAdSize(adContainer.getWidth());
        this.bannerAd.setAdSize(adSize);
        this.bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The container is made visible only after an ad has loaded.
                adContainer.setVisibility(View.VISIBLE);
                adContainer.postInvalidate();
            }

            // Load failures are ignored, and the container keeps its current visibility.
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
            }
        });
        AdRequest adBuilder = new AdRequest.Builder().build();

        this.bannerAd.loadAd(adBuilder);

        adContainer.addView(this.bannerAd);
    }

    // endregion

    // region Consent

    public void showConsentForm() {
        // The form's result goes to onConsentFormResult.
        AdBaseActivity activity = this;
        this.consentManager.showPrivacyOptionsForm(
                this, (result) -> activity.onConsentFormResult(result));
    }

    private void onConsentFormResult(FormError consentResult) {
        // A form error is shown as a toast; otherwise a STOP_MEASURE event with value -1 is posted
        // on the default EventBus.
        if (consentResult != null) {

            Toast.makeText(this, consentResult.getMessage(), Toast.LENGTH_SHORT).show();
        } else {

            EventBus.getDefault().post(new MeasureEvent("STOP_MEASURE", -1));
        }
    }
    // endregion

    public void showExportFragment() {
        // A fragment that already has this tag is removed and the removal run at once, so the new
        // dialog does not join a second instance under the same tag.
        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag("EXPORT_FRAGMENT");
        if (fragment != null) {
            androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove((DateRangeFragment) fragment);
            ft.commit();
            getSupportFragmentManager().executePendingTransactions();
        }

        androidx.fragment.app.DialogFragment f = new DateRangeFragment();
        try {
            // The IllegalStateException that show throws after the state is saved is swallowed, so
            // the dialog simply does not appear.
            f.show(getSupportFragmentManager(), "EXPORT_FRAGMENT");
        } catch (IllegalStateException e) {
        }
    }

    public void showPdfPreviewFragment() {
        // Same replace-then-show pattern as showExportFragment, under the PDF_PREVIEW_FRAGMENT
        // tag.
        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag("PDF_PREVIEW_FRAGMENT");
        if (fragment != null) {
            androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove((PdfPreviewFragment) fragment);
            ft.commit();
            getSupportFragmentManager().executePendingTransactions();
        }

        androidx.fragment.app.DialogFragment f = new PdfPreviewFragment();
        try {
            f.show(getSupportFragmentManager(), "PDF_PREVIEW_FRAGMENT");
        } catch (IllegalStateException e) {
        }
    }

    public void showPremiumFragment() {
        // Create the fragment and show it as a dialog.
        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag("PREMIUM_FRAGMENT");
        // Same replace-then-show pattern, under the PREMIUM_FRAGMENT tag.
        if (fragment != null) {
            androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove((PremiumFragment) fragment);
            ft.commit();
            getSupportFragmentManager().executePendingTransactions();
        }

        androidx.fragment.app.DialogFragment f = new PremiumFragment();
        try {
            f.show(getSupportFragmentManager(), "PREMIUM_FRAGMENT");
        } catch (IllegalStateException e) {
        }
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Returns null until showPromoDialog has built a dialog.
     */
    public static AlertDialog getDialog(AdBaseActivity baseActivity) {
        return baseActivity.dialog;
    }

    public void showPromoDialog(String title, String text, final String packageName,
                                String url, int w, int h, boolean showCancel) {

        // Nothing happens, not even the measurement stop, for premium users or when the ads
        // condition is false.
        if (exportHelper.isPremiumUser() || !adConfig.isShowAdsCondition()) return;

        // stop measuring
        EventBus.getDefault().post(new MeasureEvent("STOP_MEASURE", -1));
        // turn off FLAG_KEEP_SCREEN_ON
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(text);

            // A URL longer than five characters switches the dialog to WebView content, which is
            // shown only after the page finishes; shorter URLs show a text dialog right away.
            if (url.length() > 5) {
                WebView vWeb = new WebView(this);
                final float scale = getResources().getDisplayMetrics().density;
                RelativeLayout linearLayout = new RelativeLayout(this);
                int wd, hg;
                // A zero width or height selects a 300 by 50 dp box. Each side is scaled by
                // density and rounded by adding 0.5, so 300 at density 2.0 becomes 600 px and 50
                // becomes 100 px.
                if (w == 0 || h == 0) {
                    wd = 300;
                    hg = 50;
                } else {
                    wd = w;
                    hg = h;
                }
                linearLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                        ((int) (wd * scale + 0.5f)),
                        (int) (hg * scale + 0.5f)
                ));

                // A color of 0 makes the WebView background transparent.
                vWeb.setBackgroundColor(0);
                vWeb.setVerticalScrollBarEnabled(false);
                vWeb.setHorizontalScrollBarEnabled(false);
                vWeb.loadUrl(url);
                vWeb.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        // A finished tap counts as accept: it logs, sets the package flag and
                        // opens the store page, falling back to a web address when no app handles
                        // the store link.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            logUiEvent("ui_action", "promoPress", "accept", 0);
                            adConfig.enableFlag(packageName);

                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + packageName));
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                intent.setData(Uri.parse("http://promo-apps.example"));
                                startActivity(intent);
                            }
                            if (bannerAd != null) {
                                bannerAd.setVisibility(View.VISIBLE);
                            }
                            // The dialog is closed through the handler, using the message code it
                            // checks for.
                            dismissHandler.sendEmptyMessage(1); // dismiss
                        }
                        // Returning false lets the WebView still process the touch itself.
                        return false;
                    }
                });
                vWeb.setWebViewClient(new WebViewClient() {
                    public void onPageFinished(WebView view, String url) {
                        // The dialog is shown only while the activity is not finishing, and the
                        // banner is hidden while the promo is up. The page loads asynchronously,
                        // so the dialog field is assigned by then.
                        if (!isFinishing()) {
                            if (bannerAd != null) {
                                bannerAd.setVisibility(View.INVISIBLE);
                            }
                            try {
                                getDialog(AdBaseActivity.this).show();
                            } catch (Exception e) {
                            }
                        }
                    }
                });
                RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                linearLayout.addView(vWeb, adParams);
                builder.setView(linearLayout);
            }
            // The dialog cannot be dismissed by back or outside taps, so one of its buttons must
            // close it.
            builder.setCancelable(false);
            // The OK button sits in the negative slot and behaves like the WebView tap: it logs
            // accept, sets the flag and opens the store.
            builder.setNegativeButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int which) {
                            logUiEvent("ui_action", "promoPress", "accept", 0);
                            adConfig.enableFlag(packageName);

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + packageName));
                            dialog.dismiss();
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                intent.setData(Uri.parse("http://promo-apps.example"));
                                startActivity(intent);
                            }
                            if (bannerAd != null) {
                                bannerAd.setVisibility(View.VISIBLE);
                            }
                            try {
                                dialog.dismiss();
                            } catch (Exception ignored) {
                            }
                        }
                    });
            // Later logs and restores the banner but leaves the package flag unset.
            builder.setNeutralButton(R.string.later,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            logUiEvent("ui_action", "promoPress", "later", 0);
                            if (bannerAd != null) {
                                bannerAd.setVisibility(View.VISIBLE);
                            }
                            try {
                                dialog.dismiss();
                            } catch (Exception ignored) {
                            }
                        }
                    });
            // The cancel button appears only on request; it sets the package flag without opening
            // the store.
            if (showCancel) {
                builder.setPositiveButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int which) {
                                // on pressing cancel button
                                logUiEvent("ui_action", "promoPress", "cancel", 0);

                                adConfig.enableFlag(packageName);

                                if (bannerAd != null) {
                                    bannerAd.setVisibility(View.VISIBLE);
                                }
                                try {
                                    dialog.dismiss();
                                } catch (Exception ignored) {
                                }
                            }
                        });
            }
            // The dialog is stored before it is shown, so the handler and the page-finished
            // callback can reach it.
            dialog = builder.create();
            // Without web content the banner is removed from layout and the dialog is shown at
            // once, unless the activity is finishing.
            if (url.length() <= 5 && !isFinishing()) {
                if (bannerAd != null) {
                    bannerAd.setVisibility(View.GONE);
                }
                dialog.show();
            }
        } catch (Exception ignored) {
        }

    }

}
