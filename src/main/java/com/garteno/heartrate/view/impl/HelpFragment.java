package com.garteno.heartrate.view.impl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garteno.heartrate.R;

import common.AppComponent;
import common.BaseComponent;
import common.BaseFragment;
import common.DaggerFragmentActivityComponent;
import common.FragmentModule;
import common.HelpContract;
import common.Injected;
import common.PrefManager;
import common.PresenterFactory;

/**
 * Help page. Its presenter factory and PrefManager are filled by injectComponent.
 */
public final class HelpFragment extends BaseFragment<HelpContract.Presenter, Object> {
    @Injected public PresenterFactory<HelpContract.Presenter> mPresenterFactory;
    @Override protected final PresenterFactory<HelpContract.Presenter> getPresenterFactory() {
        return mPresenterFactory;
    }

    @Override
    protected final void injectComponent(BaseComponent appComp) {
        // A null appComp throws NullPointerException. Any BaseComponent that is not an
        // AppComponent fails the cast.
        DaggerFragmentActivityComponent.Builder builder = DaggerFragmentActivityComponent.builder();
        if (appComp == null) {
            throw new NullPointerException();
        }
        builder.appComponent = (AppComponent) appComp;
        builder.fragmentModule = new FragmentModule();
        if (builder.fragmentModule == null) {
            builder.fragmentModule = new FragmentModule();
        }
        if (builder.appComponent == null) {
            throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
        }
        DaggerFragmentActivityComponent fragmentActivityComponent = new DaggerFragmentActivityComponent(builder, (byte)0);
        fragmentActivityComponent.inject(this);
    }
    @Injected public PrefManager mPrefManager;
    @Override
    public final View onCreateView(LayoutInflater _layoutInflater_, ViewGroup _viewGroup_, Bundle _bundle_) {
        // The hardware layout is used only when hrmSensor is on and hardwareSensorEnable is not
        // off. An unset hrmSensor counts as off, and an unset hardwareSensorEnable counts as on.
        // mPrefManager must already be injected here.
        View view = null;
        if (mPrefManager.settings.prefs.getBoolean("hrmSensor", false)
                &&  mPrefManager.settings.prefs.getBoolean("hardwareSensorEnable", true) ) {
            // Passing false leaves attaching the view to the fragment's container.
            view = _layoutInflater_.inflate(R.layout.help_fragment_hw, _viewGroup_, false);
        } else {
            view = _layoutInflater_.inflate(R.layout.help_fragment, _viewGroup_, false);
        }
        return view;
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible();
    }

    @Override public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
}
