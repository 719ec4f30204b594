/*
 * Android restores the settings fragment after a recreation, so onCreate adds it only on a fresh
 * start. The up arrow acts like Back. injectComponent fills presenterFactory through the ad
 * component, and createPresenterFactory hands that field back.
 */
package com.garteno.heartrate.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.garteno.heartrate.R;

import javax.inject.Inject;

import app.DaggerAdComponent;
import app.core.AdBaseActivity;
import app.core.AdLoaderFactory;
import app.core.AppComponent;
import app.core.ComponentProvider;
import app.core.SettingsFragment;

/**
 * The settings screen: a toolbar with the up arrow over app.core.SettingsFragment. The file pickers
 * that the fragment's export and import start on this activity (103, 104) answer here and are
 * handed to the fragment.
 */
public final class SettingActivity extends AdBaseActivity {

    @Inject
    AdLoaderFactory presenterFactory;

    public Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.settings);
        // show home, home-as-up and title
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        // After a recreation the restored fragment stays, rather than a fresh one replacing it and
        // losing its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the export and import picker codes go to the fragment; other results end with
        // super.
        if (requestCode == 103 || requestCode == 104) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.settings_container);
            // Null when nothing sits in the container yet.
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home and goes back like the Back button instead of
        // starting a parent screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public AdLoaderFactory createPresenterFactory() {
        // Stays null until injectComponent has injected it.
        return presenterFactory;
    }

    @Override
    public void injectComponent(AppComponent appComponent) {
        // Each call builds a new component with a new ComponentProvider; inject sets
        // presenterFactory on this activity.
        DaggerAdComponent.builder().appComponent(appComponent).componentProvider(new ComponentProvider()).build().inject(this);
    }
}
