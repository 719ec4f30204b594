/*
 * Base activity that keeps a presenter across the activity lifecycle through a loader and manages
 * one banner ad at a time in the adContainer layout. onCreate injects dependencies from the App
 * component and starts the loader. bindPresenter, a PresenterLoaderManager callback, receives the
 * presenter. onStart attaches the view if a presenter is already present, otherwise it sets
 * presenterPending so bindPresenter attaches it when the presenter arrives. onStop detaches the
 * view. setupAdMobBanner and setupFbBanner each remove and destroy whichever banner exists before
 * creating their own. The static helpers give outside code access to the ad views and the dialog,
 * let it mark a network as failed, and let it request either banner.
 */
package com.garteno.heartrate.view.impl;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewManager;
import android.widget.LinearLayout;

import com.garteno.heartrate.App;
import com.garteno.heartrate.R;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdRequest;

import java.util.concurrent.atomic.AtomicBoolean;

import common.AdMobAdListener;
import common.AnalyticsComponent;
import common.AppUtils;
import common.BaseComponent;
import common.BaseLoader;
import common.BasePresenter;
import common.CompatActivityBase;
import common.DataManager;
import common.DialogCancelListener;
import common.DialogOkListener;
import common.FbAdListener;
import common.Injected;
import common.PrefManager;
import common.PresenterFactory;
import common.PresenterLoader;
import common.PresenterLoaderManager;

public abstract class BaseActivity<P extends BasePresenter<V>, V> extends CompatActivityBase implements PresenterLoaderManager.Callbacks {


    // Encoded string data, read by decodeString
    private static final byte[] ENCODED_STRINGS = {69, -62, 50, 30, 2, 52, -52, -15, 0, 67, -67, -5, 19, 53, -11, 1, -2, 4, 5, 0,
            -2, -1, 0, 3, 0, -7, -1, 6, -3, 5, 1, -4, -5, 4, 3, 0, -1, -7, 4, 3, 2, -1, -1, 6, -7, 6, 0, 0, -1, -1, 1,
            -1, -2, 2, -2, -41, 41, 4, 2, -6, 2, 0, 2, -4, 2, -3, 2, 0, 4, 1, -8};
  /**
   * True from onCreate until the first bindPresenterToView; it is passed to presenter.onStart, so
   * only the first attach after onCreate reports true.
   */
  private boolean firstBind;

    @Injected
    public DataManager.Impl mDataManager;

    @Injected
    public AppUtils mUtils;

    @Injected
    public PrefManager mPrefManager;

  /**
   * Records that onStart ran before a presenter existed; onStop clears it, so a presenter
   * delivered after the activity stopped is stored but not attached.
   */
  private final AtomicBoolean presenterPending = new AtomicBoolean(false);

  protected AnalyticsComponent appComponent;
  protected abstract void injectComponent(BaseComponent appComp);
  protected abstract PresenterFactory<P> createPresenterFactory();
  protected P presenter;


  private boolean dialogShown = false;
    /**
     * Once either flag is true, the matching setup method does nothing; no code in this class sets
     * them back to false.
     */
    public boolean adMobLoadFailed = false;
    public boolean fbAdLoadFailed = false;
    com.google.android.gms.ads.AdView adMobView;
    AdView fbAdView;

    /**
     * Every message, whatever its content, triggers setupAdMobBanner and is reported as handled by
     * returning true.
     */
    public Handler uiHandler = new Handler(msg -> {
        setupAdMobBanner();
        return true;
    });

    AlertDialog dialog = null;


  private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Always returns true after setting the flag, which makes later setupAdMobBanner calls return
     * without changes.
     */
    public static boolean markAdMobLoadFailed(BaseActivity activity) {
        activity.adMobLoadFailed = true;
        return true;
    }

    public static AdView getFbAdView(MainActivity activity) {
        return activity.fbAdView;
    }

    public static void requestAdMobBanner(BaseActivity activity) {
        activity.setupAdMobBanner();
    }

    public static boolean markFbAdLoadFailed(BaseActivity activity) {
        activity.fbAdLoadFailed = true;
        return true;
    }

    public static AlertDialog getDialog(BaseActivity activity) {
        return activity.dialog;
    }

    public static String getTag() {
        return TAG;
    }

    public static com.google.android.gms.ads.AdView getAdMobView(MainActivity activity) {
        return activity.adMobView;
    }

    public static void requestFbBanner(BaseActivity activity) {
        activity.setupFbBanner();
    }

  /**
   * The cast is unchecked. compareAndSet attaches the view and clears the flag in one atomic step.
   * If onStart left the flag true, the view is attached now; if not, the presenter is only stored
   * and the next onStart attaches it.
   */
  @Override public final void bindPresenter(Object object) {
    presenter = (P) object;
    if (presenterPending.compareAndSet(true, false)) {
      bindPresenterToView();
    }
  }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstBind = true;
        // Fills the @Injected fields from the application's component; onResume reads
        // mPrefManager, so this must come before it.
        injectComponent(((App) getApplication()).component);
        BaseLoader loader = getSupportLoaderManager().initLoader(this);
        loader.started = true;
        loader.reset = false;
        loader.abandoned = false;
        loader.onStartLoading();
    }



  @Override protected void onStart() {
    super.onStart();
    // A presenter not yet delivered by the loader defers attaching to bindPresenter.
    if (presenter == null) {
      presenterPending.set(true);
    } else {
      bindPresenterToView();
    }
  }

  /**
   * Precondition: presenter is non-null. The assert only checks this when Java assertions are
   * enabled; otherwise a null fails at attachView with NullPointerException.
   */
  private void bindPresenterToView() {
    assert presenter != null;
    presenter.attachView(this);
    presenter.onStart(firstBind);
    firstBind = false;
  }

    @Override protected void onStop() {
        // The flag is cleared before detaching, so a presenter arriving while stopped is not
        // attached to a stopped view; onStop is sent before detachView.
        presenterPending.set(false);
        if (presenter != null) {
            presenter.onStop();
            presenter.detachView();
        }
        super.onStop();
    }

  /* LoaderCallbacks -------------------------------------------------------------------------- */

  @Override public final BaseLoader<P> createLoader() {
    return new PresenterLoader<>(this, createPresenterFactory());
  }

  /**
   * Only drops the reference; detaching the view happens in onStop.
   */
  @Override public final void unbindPresenter() {
    presenter = null;
  }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
  protected void onPause() {
    super.onPause();
        // Only the AdMob banner is paused here; the Facebook banner is only destroyed, in
        // onDestroy.
        if (adMobView != null)
            adMobView.pause();
    }

    @Override
    protected void onDestroy() {
    super.onDestroy();
        if (adMobView != null)
            adMobView.destroy();
        if (fbAdView != null)
            fbAdView.destroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the stored LICENSELK flag is true, each existing banner is hidden with GONE, so it
        // takes no layout space.
        if (adMobView != null) {
            adMobView.resume();
            if(mPrefManager.store.prefs.getBoolean("LICENSELK",false))
                adMobView.setVisibility(View.GONE);


        }
        if (fbAdView != null) {
            if(mPrefManager.store.prefs.getBoolean("LICENSELK",false))
                fbAdView.setVisibility(View.GONE);
        }


        if(!mPrefManager.store.prefs.getBoolean("LICENSELK",false))
            AppUtils.checkStatus(this);
        if(AppUtils.checkStatus(this) && mPrefManager.settings.prefs.getBoolean("GettingStartedWasShown", false)) {
            mPrefManager.store.prefs.getBoolean("LICENSELK",false);
        }

    }

    /**
     * Does nothing when the Facebook banner already failed or the layout has no adContainer. Each
     * existing banner is detached from its parent and destroyed, so the container keeps only the
     * new one. The placement id comes from decodeString, with arguments taken from fixed table
     * entries. The banner is added to the container before loadAd is called.
     */
    public final void setupFbBanner(){
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.adContainer);
        if(!fbAdLoadFailed){
            if(adContainer != null) {
                if(adMobView != null) {
                    if (adMobView.getParent() != null) {
                        ((ViewManager) adMobView.getParent()).removeView(adMobView);
                    }
                    adMobView.destroy();
                }
                if(fbAdView != null) {
                    if (fbAdView.getParent() != null) {
                        ((ViewManager) fbAdView.getParent()).removeView(fbAdView);
                    }
                    fbAdView.destroy();
                }
                byte seed = ENCODED_STRINGS[15];
                fbAdView = new AdView(this, decodeString(seed, seed, ENCODED_STRINGS[8]).intern(), AdSize.BANNER_HEIGHT_50);
                fbAdView.setAdListener(new FbAdListener(this, adContainer));
                adContainer.addView(fbAdView);
                fbAdView.loadAd();
            }

        }
    }
    /**
     * Skipped when AdMob already failed; it returns early when the layout has no adContainer. Old
     * banners are detached and destroyed as in setupFbBanner.
     */
    public final void setupAdMobBanner() {
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.adContainer);
        if(!adMobLoadFailed){
            if(adContainer == null) {
                return;
            }
            if(adMobView!= null){
                if (adMobView.getParent() != null) {
                    ((ViewManager)adMobView.getParent()).removeView(adMobView);
                }
                adMobView.destroy();
            }
            if(fbAdView!= null){
                if (fbAdView.getParent() != null) {
                    ((ViewManager)fbAdView.getParent()).removeView(fbAdView);
                }
                fbAdView.destroy();
            }
            adMobView = new com.google.android.gms.ads.AdView(this);
            String adUnitId;
            // The stored id is used only when the backup flag is true and ADMOB_ID is not "none".
            // For example, the flag true with ADMOB_ID never saved reads the default "none" and
            // falls back to the built-in id.
            if (mPrefManager.settings.prefs.getBoolean("use_backup_ads_id", false)
                    && !mPrefManager.store.prefs.getString("ADMOB_ID", "none").equals("none")) {
                adUnitId = mPrefManager.store.prefs.getString("ADMOB_ID", "none");
            } else {
                byte seed = ENCODED_STRINGS[8];
                adUnitId = decodeString(seed, seed, ENCODED_STRINGS[15]).intern();
            }
            // Ad unit id and size are set before loadAd, as the Mobile Ads AdView requires; here
            // the view is added to the container after the request starts.
            adMobView.setAdUnitId(adUnitId);
            adMobView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
            adMobView.setAdListener(new AdMobAdListener(this, adContainer));
            AdRequest adRequest = new AdRequest.Builder().build();

            adMobView.loadAd(adRequest);

            adContainer.addView(adMobView);

        }
    }

    /**
     * The built dialog is shown but not stored, so the dialog field is not set here; button
     * handling goes to the listener classes, each given this activity.
     */
    protected final void showAlertDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.enable_bt_question);
        builder.setPositiveButton(android.R.string.ok, new DialogOkListener(this));
        builder.setNeutralButton(R.string.dialog_cancel, new DialogCancelListener(this));
        builder.show();
    }

    /**
     * The category becomes the analytics event name and value is always 0; appComponent is not
     * assigned in this class and must be non-null before this is called.
     */
    public final void trackEvent(String action, String category, String label) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("label", label);
        bundle.putLong("value", 0);
        appComponent.analytics.client.logEvent(category, bundle);
    }

    /**
     * Produces length * 7 + 31 bytes. The first byte is 99 - seed * 46 cast to byte. Each
     * following byte subtracts the next table entry, reading from offset * 37 + 4 onward; for
     * example offset 1 starts at index 41. The cast keeps the low 8 bits, so the int value may
     * leave byte range without harm. The reads must stay inside ENCODED_STRINGS or
     * ArrayIndexOutOfBoundsException is thrown. String(byte[], 0) turns each byte into the char
     * with that unsigned value.
     */
    private static String decodeString(int offset, short seed, short length) {
        int index = offset * 37 + 4;
        int value = 99 - seed * 46;
        byte[] data = ENCODED_STRINGS;
        int count = 0;
        int size = length * 7 + 31;
        byte[] out = new byte[size];
        while (true) {
            out[count++] = (byte) value;
            if (count == size) {
                return new String(out, 0);
            }
            value -= data[index++];
        }
    }

}
