/*
 * Shows the About screen. onCreate inflates the layout, binds the toolbar and version text view,
 * makes the toolbar the action bar, and writes a fixed version string. The home button acts as
 * back, and injection goes through a builder that receives the host and a new module.
 */
package com.garteno.heartrate.view.impl;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.garteno.heartrate.R;

import o.ActivityHost;
import o.AboutComponent;
import o.AboutInjectorBuilder;
import o.DispatchingInjector;
import o.InjectionModule;
import o.Injected;

/**
 * Class that displays the "About" screen.
 */
public final class AboutActivity extends BaseActivity<AboutComponent, Object> {

    public Toolbar toolbar;
    public TextView softwareVersionInfo;

    /**
     * Returned unchanged by getAndroidInjector().
     */
    @Injected
    public DispatchingInjector<AboutComponent> androidInjector;

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Both views must be looked up before setupToolbar() runs, because it reads the toolbar
        // field.
        toolbar = findViewById(R.id.toolbar);
        softwareVersionInfo = findViewById(R.id.softwareVersionInfo);
        setupToolbar();
        try {
            softwareVersionInfo.setText("2.7.0 - 232450185");
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar's home/up item closes the screen like the back key; every other item goes
        // to the superclass.
        if (item.getItemId()==android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }


    @Override
    public DispatchingInjector<AboutComponent> getAndroidInjector() {
        return androidInjector;
    }

    @Override
    public void inject(ActivityHost host) {
        AboutInjectorBuilder.builder()
                .host(host)
                .module(new InjectionModule())
                .build()
                .inject(this);
    }

    /**
     * setSupportActionBar must come before getSupportActionBar(); otherwise no bar is installed
     * yet and the second call has nothing to configure.
     */
    public final void setupToolbar() {
        try {
            setSupportActionBar(toolbar);
            toolbar.setTitle(R.string.about_name);
            // Show home, home-as-up and title
            getSupportActionBar().setDisplayOptions(14);
        } catch (Exception ignored) {
        }
    }


}
