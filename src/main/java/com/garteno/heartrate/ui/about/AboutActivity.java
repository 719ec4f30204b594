/*
 * Screen that shows a fixed version string under a toolbar with an up button. It supplies its
 * injected AdLoaderFactory to AdBaseActivity through createPresenterFactory.
 */
package com.garteno.heartrate.ui.about;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.garteno.heartrate.R;

import javax.inject.Inject;

import app.core.AdBaseActivity;
import app.DaggerAdComponent;
import app.core.AdLoaderFactory;
import app.core.ComponentProvider;
import app.core.AppComponent;

public final class AboutActivity extends AdBaseActivity {

    @Inject
    AdLoaderFactory presenterFactory;

    public TextView versionInfoView;

    public Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        toolbar = findViewById(R.id.toolbar);

        versionInfoView = findViewById(R.id.softwareVersionInfo);
        setupToolbar();

        try {
            // If the layout has no softwareVersionInfo view, the resulting exception is swallowed
            // and no version text is shown.
            versionInfoView.setText("2.9.3 - 232450210");
        }catch (Exception ignored){}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Treats the toolbar's up arrow like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void setupToolbar(){
        // Any failure here, such as a missing toolbar view or a null support action bar, is
        // ignored, and the rest of onCreate still runs.
        try {
            setSupportActionBar(toolbar);
            toolbar.setTitle(R.string.about_name);
            // show home, home-as-up and title
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }catch (Exception ignored){}
    }

    @Override
    public AdLoaderFactory createPresenterFactory() {
        // Stays null until injectComponent has injected it.
        return presenterFactory;
    }

    @Override public void injectComponent(AppComponent appComponent) {
        // Builds a new DaggerAdComponent from the given AppComponent and a fresh ComponentProvider
        // on each call, then fills presenterFactory.
        DaggerAdComponent.builder().appComponent(appComponent).componentProvider(new ComponentProvider()).build().inject(this);
    }
}
