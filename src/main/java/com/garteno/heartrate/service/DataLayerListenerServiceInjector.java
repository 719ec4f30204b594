/*
 * Static helpers that assign a SettingsStore and a HeartRateRepository to the preferences and
 * recordRepository fields of a DataLayerListenerService, one field per method.
 */
package com.garteno.heartrate.service;

import app.core.HeartRateRepository;
import app.core.SettingsStore;

/**
 * Sets the injected fields of DataLayerListenerService.
 */
public abstract class DataLayerListenerServiceInjector  {

    public static void injectPreferences(DataLayerListenerService injectee, SettingsStore client) {
        injectee.preferences = client;
    }

    public static void injectRecordRepository(DataLayerListenerService injectee, HeartRateRepository client) {
        injectee.recordRepository = client;
    }
}
