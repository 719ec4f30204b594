/*
 * Builds the dependency component, analytics and AdManager at startup. It tracks the foreground
 * activity through activity callbacks. When the whole process returns to the foreground, it asks
 * AdManager to maybe show an app-open ad on that activity. currentActivity is the shared state:
 * set on activity start unless an ad is showing, cleared on that activity's destroy, and read in
 * onStart. Billing access goes through the shared BillingClientLifecycle instance.
 */
package com.garteno.heartrate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.garteno.heartrate.billing.BillingClientLifecycle;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.core.AppComponent;
import app.core.ContextProvider;
import app.core.DaggerAppComponent;
import app.core.ExportHelper;
import app.core.HeartRateRepository;

import javax.inject.Inject;

public final class App extends Application implements Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {

    public final String logTag = App.class.getSimpleName();
    @Inject
    HeartRateRepository repository;
    @Inject
    ExportHelper exportHelper;
    public AppComponent appComponent;
    public FirebaseAnalytics analytics;
    public AdManager adManager;
    /**
     * Last started activity outside an ad display. It is null before any start and after that
     * activity is destroyed.
     */
    public Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // The component must exist before the exportHelper fallback below, which reads from it.
        appComponent = DaggerAppComponent.builder()
                .contextProvider(new ContextProvider(this))
                .build();
        analytics = FirebaseAnalytics.getInstance(this);

        // fall back to the component when the field was not injected
        if (exportHelper == null) {
            exportHelper = appComponent.exportHelper();
        }
        registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // Created in onCreate, before any activity starts, because onActivityStarted reads
        // adManager.isShowing.
        this.adManager = new AdManager(this);
    }


    /**
     * Loads early so that a later maybeShowAd finds a ready ad.
     */
    public void preloadAd(Activity activity) {
        adManager.loadInterstitial(activity);
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }

    public BillingClientLifecycle getBillingLifecycle() {
        // Returns the singleton; only the context from the first call is kept.
        return BillingClientLifecycle.getInstance(this);
    }


    @Override
    public void onActivityCreated(Activity activity, @Nullable Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Updating the currentActivity only when an ad is not showing.
        if (!adManager.isShowing) {
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears only when the destroyed activity is the tracked one, so destroying a background
        // activity keeps the reference.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
        adManager.maybeShowAd(currentActivity);
    }

    public FirebaseAnalytics getAnalytics() {
        return this.analytics;
    }
}
