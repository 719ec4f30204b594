/*
 * Help screen fragment that picks one of two layouts from stored settings: the hardware-sensor
 * help layout when both sensor flags are set, otherwise the general help layout. injectComponent
 * fills mPresenterFactory and mPrefManager from a Dagger component built on the given app
 * component. mPrefManager is only set by that injection, so onCreateView needs injectComponent to
 * have run first or it throws NullPointerException.
 */
package app.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garteno.heartrate.R;

import javax.inject.Inject;

public final class HelpFragment extends MvpFragment<AdPresenter<Object>, Object> {
    @Inject public AdLoaderFactory mPresenterFactory;
    @Override public final AdLoaderFactory getPresenterFactory() {
        return mPresenterFactory;
    }

    @Override
    public final void injectComponent(AppComponent appComp) {
        // A null appComp throws NullPointerException.
        DaggerFragmentActivityComponent.builder().appComponent(appComp).fragmentModule(new FragmentModule()).build().inject(this);
    }
    @Inject public SettingsStore mPrefManager;
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // Both flags must be true; for example isHrmSensor true with isHardwareSensorEnable false
        // still inflates the general help_fragment layout.
        if (mPrefManager.isHrmSensor()
                &&  mPrefManager.isHardwareSensorEnable() ) {
            // attachToRoot is false, so the container only supplies layout parameters and the
            // returned view is left for the fragment machinery to attach.
            view = inflater.inflate(R.layout.help_fragment_hw, container, false);
        } else {
            view = inflater.inflate(R.layout.help_fragment, container, false);
        }
        return view;
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
}
