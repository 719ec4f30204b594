/*
 * Runs the settings screen. It loads one of two preference XML sets and attaches listeners that
 * store each change through the injected settings object, refresh the list summaries and push some
 * values to a paired watch as data items. Separately, two async lookups fill nodesWithApp and
 * allNodes, and updateWearState turns them into the flags that decide which prompt showWearDialog
 * shows; install or open-app requests then go to the nodes. History and database export and import
 * go through confirmation dialogs, a file picker and onActivityResult. The fitness sync helper is
 * attached, started, paused and saved alongside the activity lifecycle, and the capability
 * listener is removed in onPause and added back in onResume.
 */
package com.garteno.heartrate.view.impl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.garteno.heartrate.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import common.AppComponent;
import common.BasePreferenceActivity;
import common.BasePresenter;
import common.ContextHelper;
import common.DataManager;
import common.DocumentFileHelper;
import common.FitnessSyncHelper;
import common.FutureCallbacks;
import common.FutureResultCallback;
import common.HistoryRepository;
import common.Injected;
import common.PendingTask;
import common.RemoteActivityLauncher;
import common.SettingInjector;
import common.SettingModule;
import common.SettingView;
import common.SettingsManager;
import common.TaskCompleteListener;
import common.TaskUtils;
import common.WearCapabilityClient;
import common.WearCapabilityInfo;
import common.WearClients;
import common.WearDataClient;
import common.WearDataItem;
import common.WearDataMapRequest;
import common.WearDataRequest;
import common.WearMessageClient;
import common.WearNode;
import common.WearNodeClient;

/**
 * Setting activity
 */
public final class SettingActivity extends BasePreferenceActivity<SettingView, Object> implements WearCapabilityClient.CapabilityListener {

    public final String tag = SettingActivity.class.getSimpleName();

    /**
     * Holds every stored setting read or written on this screen, including the wear prompt flags,
     * the heart rate limits and the intervals; setupComponent fills it.
     */
    @Injected
    public SettingsManager settings;

    /**
     * Answers the premium and unlock checks that choose the preference XML, limit the auto update
     * choices and gate each export or import, and it also runs those exports and imports.
     */
    @Injected
    public DataManager dataManager;

    @Injected
    public BasePresenter<SettingView> presenter;

    /**
     * Fitness sync helper that follows the activity lifecycle (attach, restoreState, start, pause,
     * saveState), receives every activity result first and runs the history import.
     */
    @Injected
    public FitnessSyncHelper wearSync;
    /**
     * Set by updateWearState once both lookups have returned: true when at least one node is
     * connected, false when the connected list is empty.
     */
    public boolean wearNodesAvailable = false;
    /**
     * Read by the auto update listener to pick a dialog; updateWearState sets it true only when
     * nodesWithApp is at least as large as a non-empty allNodes, and false on the branches that
     * send install requests.
     */
    public boolean someNodesMissingApp = false;
    /**
     * Written on the main executor by each install request callback, true on success and false on
     * failure, so the request that finishes last decides the value.
     */
    public boolean pendingWearRequest = false;
    /**
     * Nodes reported by the capability lookup or by onCapabilityChanged; null until the first
     * result arrives.
     */
    public Set<WearNode> nodesWithApp;
    /**
     * Connected nodes from the latest node lookup, also replaced by openWearAppNow; null until a
     * lookup succeeds.
     */
    public List<WearNode> allNodes;
    /**
     * Data client used to put watch preference data items; openWearAppNow uses a separate message
     * client for its messages.
     */
    public WearDataClient messageClient;
    public WearCapabilityClient capabilityClient;
    /**
     * True between onPause removing the capability listener and onResume adding it back, so
     * onResume only re-adds it after an actual removal.
     */
    private boolean capabilityListenerRemoved = false;
    public WearNodeClient nodeClient;

    @Injected
    public HistoryRepository historyStore;

    /**
     * Kept as a field so the hardware sensor listener can enable or disable it after onCreate
     * returns.
     */
    public CheckBoxPreference flashPreference;


    @Override
    public void setupComponent(AppComponent component) {
        // Builds the injector from the app component with a new SettingModule and fills the
        // @Injected fields of this activity.
        SettingInjector.builder()
                .appComponent(component)
                .settingModule(new SettingModule())
                .build()
                .inject(this);
    }

    /**
     * Setup toolbar + Listener
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupToolbar sets the content view and action bar before the preference XML is added.
        setupToolbar();
        // Non-premium EU users get the setting_eu XML and everyone else gets the plain one. The
        // findPreference calls below expect their keys to exist in whichever set was loaded, and
        // only eu_consent_setting is null-checked.
        if (!dataManager.isPremium() && settings.isEuUser()) {
            this.addPreferencesFromResource(R.xml.setting_eu);
        } else {
            this.addPreferencesFromResource(R.xml.setting);
        }
        // Adds the capability listener and, unless the wear prompt was dismissed, starts the two
        // async lookups whose results feed the auto update dialog choice.
        initWearClients();
        wearSync.attach(this);
        // Pairs with saveState in onSaveInstanceState, which writes the helper's values into the
        // same bundle.
        wearSync.restoreState(savedInstanceState);
        //Auto Stop
        findPreference("auto_stop_interval").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The new value arrives as the selected entry string; updatePreferenceSummary
                // stores it and sets the matching summary.
                updatePreferenceSummary("auto_stop_interval", ((String) o));
                return true;
            }
        });
        findPreference("auto_update_interval").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Without the wear unlock, only -1 or values above 15 are accepted; for example 30
                // passes and 10 is rejected. Each comparison parses the string again, so the entry
                // values must be numeric.
                if (!dataManager.isWearUnlocked()) {
                    if (Integer.parseInt((String) o) > 15 || Integer.parseInt((String) o) == -1) {
                        updatePreferenceSummary("auto_update_interval", ((String) o));
                        // A value of -1 is stored and summarised but shows no watch dialog.
                        if (Integer.parseInt((String) o) != -1) {
                            // Picks the dialog case. 0 means no connected node. 2 means every node
                            // has the app or no install request has succeeded. 1 means every
                            // lookup is satisfied and a request is pending. Each case depends on
                            // flags that async lookups fill in, so before they finish the defaults
                            // lead to case 0.
                            if (!wearNodesAvailable) {
                                showWearDialog(0);
                            } else {
                                if (someNodesMissingApp || !pendingWearRequest) {
                                    showWearDialog(2);
                                } else {
                                    showWearDialog(1);
                                }
                            }
                        }
                        return true;
                    } else {
                        // Returning false stops the list preference from saving the rejected
                        // value, and because updatePreferenceSummary is skipped the stored setting
                        // and the watch stay unchanged too.
                        showWearOptionDialog();
                        return false;
                    }
                } else {
                    // With the unlock, any value is stored and synced, and the same three-way
                    // dialog choice follows for anything except -1.
                    updatePreferenceSummary("auto_update_interval", ((String) o));
                    if (Integer.parseInt((String) o) != -1) {
                        if (!wearNodesAvailable) {
                            showWearDialog(0);
                        } else {
                            if (someNodesMissingApp || !pendingWearRequest) {
                                showWearDialog(2);
                            } else {
                                showWearDialog(1);
                            }
                        }
                    }
                    return true;
                }
            }
        });
        // A null value makes updatePreferenceSummary read the stored value instead of writing one,
        // so these calls only set the summaries shown when the screen opens.
        updatePreferenceSummary("auto_update_interval", null);
        updatePreferenceSummary("auto_stop_interval", null);

        ((CheckBoxPreference) findPreference("googleFit")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Acts only on a real change between the stored value and the new one; switching
                // on also starts a connection when none exists yet.
                if (!settings.isGoogleFitEnabled() && ((boolean) newValue)) {
                    settings.setGoogleFitEnabled(true);
                    if (!settings.isGoogleFitConnected()) {
                        wearSync.connect();
                    }
                } else if (settings.isGoogleFitEnabled() && !((boolean) newValue)) {
                    settings.setGoogleFitEnabled(false);
                    settings.setGoogleFitEnabled(false);
                }
                return true;
            }
        });

        final CheckBoxPreference hardwarePreference = (CheckBoxPreference) findPreference("hardwareSensorEnable");
        flashPreference = (CheckBoxPreference) findPreference(getString(R.string.settings_key_use_flash));
        // Without a hardware sensor the checkbox is disabled and gets no listener, so the flash
        // preference keeps whatever enabled state the XML gives it.
        if (!settings.hasHardwareSensor()) {
            hardwarePreference.setEnabled(false);
        } else {
            hardwarePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    if (!settings.isHardwareSensorEnabled() && (boolean) newValue) {
                        settings.setHardwareSensorEnabled(true);
                    } else if (settings.isHardwareSensorEnabled() && !(boolean) newValue) {
                        settings.setHardwareSensorEnabled(false);
                    }
                    // Flash is enabled only while the hardware sensor setting is off, read back
                    // after the write above, so the two options cannot both be active in the UI.
                    flashPreference.setEnabled(!settings.isHardwareSensorEnabled());
                    return true;
                }
            });
            // Applies the same rule once when the screen opens, before any change happens.
            flashPreference.setEnabled(!settings.isHardwareSensorEnabled());
        }

        //Reset history
        findPreference("reset_history").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                builder.setTitle(R.string.reset_history);
                builder.setMessage(R.string.are_you_sure);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Clears the history first and then sets the history-updated flag; the
                        // file import in onActivityResult sets the same flag after its import
                        // call.
                        historyStore.clearHistory();
                        settings.setHistoryUpdated(true);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                builder.show();

                return true;
            }
        });
        //Export
        findPreference("export_history").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                builder.setTitle(R.string.export_history);
                // The builder above is shown only to premium users; everyone else gets the
                // purchase prompt from showExportMessage instead.
                if (!dataManager.isPremium()) {
                    showExportMessage();
                } else {
                    builder.setMessage(R.string.are_you_sure);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Keep screen on so it wont sleep during transfer
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            // Starts the export with this activity as context; a tree URI that
                            // comes back with request code 102 goes to exportHistoryTo in
                            // onActivityResult.
                            dataManager.exportHistory(SettingActivity.this);
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });

                    builder.show();
                }

                return true;
            }
        });
        //Import
        findPreference("import_history").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                builder.setTitle(R.string.import_history);
                // This history import has no premium or unlock check, unlike the exports and the
                // database import.
                builder.setMessage(R.string.are_you_sure_import_gp);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Keep screen on so it wont sleep during transfer
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        // Runs the import through the fitness sync helper; when permission request
                        // 101 is granted, onRequestPermissionsResult makes this same call.
                        wearSync.importHistory();

                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                builder.show();

                return true;
            }
        });

        //Export db
        findPreference("export_db").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                builder.setTitle(R.string.export_database);
                // Database export and import are gated by their own unlock check rather than by
                // premium.
                if (!dataManager.isDatabaseExportUnlocked()) {
                    showExportMessage();
                } else {
                    builder.setMessage(R.string.are_you_sure);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Keep screen on so it wont sleep during transfer
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                            // A tree URI returned with request code 104 goes to exportDatabaseTo
                            // in onActivityResult.
                            dataManager.exportDatabase(SettingActivity.this);

                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
                return true;
            }
        });

        //Import
        findPreference("import_db").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (!dataManager.isDatabaseExportUnlocked()) {
                    showExportMessage();
                } else {
                    // Keep screen on so it wont sleep during transfer
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // Opens the file picker through dataManager; the invalid-file dialog for
                    // request code 103 in onActivityResult calls this same method so the user can
                    // choose again.
                    pickDatabaseFile();
                }
                return true;
            }
        });

        CheckBoxPreference wearIndependentMode = (CheckBoxPreference) findPreference(getString(R.string.settings_key_wear_independent_mode));
        wearIndependentMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Stores only a real change, and each change pushes the new mode with the current
                // auto update interval to the watch; the stored interval must parse as a long.
                if (!settings.isWearIndependentMode() && ((boolean) newValue)) {
                    settings.setWearIndependentMode(true);
                    syncAutoUpdate(true, Long.parseLong(settings.getAutoUpdateInterval()));
                } else if (settings.isWearIndependentMode() && !((boolean) newValue)) {
                    settings.setWearIndependentMode(false);
                    syncAutoUpdate(false, Long.parseLong(settings.getAutoUpdateInterval()));
                }
                return true;
            }
        });


        //GDPR Related Setting
        Preference euConsent = findPreference("eu_consent_setting");
        // Wires the consent dialog only for non-premium EU users whose consent setting is not
        // locked; otherwise the preference, if present, gets no click listener here.
        if (!dataManager.isPremium() && euConsent != null && settings.isEuUser() && !settings.isConsentSettingLocked()) {
            euConsent.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showConsentDialog();
                    return true;
                }
            });
        }

        // These keys come from string resources, while updatePreferenceSummary switches on
        // literals such as high_hr and low_hr, so a summary is set and a watch sync is sent only
        // when the resource text equals that literal.
        findPreference(getString(R.string.settings_key_high_hr)).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                updatePreferenceSummary(getString(R.string.settings_key_high_hr), ((String) o));
                return true;
            }
        });
        updatePreferenceSummary(getString(R.string.settings_key_high_hr), null);

        findPreference(getString(R.string.settings_key_low_hr)).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                updatePreferenceSummary(getString(R.string.settings_key_low_hr), ((String) o));
                return true;
            }
        });
        updatePreferenceSummary(getString(R.string.settings_key_low_hr), null);

        // For the accuracy key, updatePreferenceSummary also sends the value to the watch under
        // wear_require_acc.
        findPreference(getString(R.string.settings_key_wear_accuracy)).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                updatePreferenceSummary(getString(R.string.settings_key_wear_accuracy), ((String) o));
                return true;
            }
        });
        updatePreferenceSummary(getString(R.string.settings_key_wear_accuracy), null);


        // The measure source value is used directly as an index into sensor_src_entries when the
        // summary is built.
        findPreference(getString(R.string.settings_key_measure_source)).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                updatePreferenceSummary(getString(R.string.settings_key_measure_source), ((String) o));
                return true;
            }
        });
        updatePreferenceSummary(getString(R.string.settings_key_measure_source), null);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button acts like back; all other items go to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();

                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Add toolbar
     */
    public final void setupToolbar() {
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayOptions(14);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result reaches the fitness sync helper first, whatever its request code; the file
        // cases below also need RESULT_OK and a non-null intent.
        wearSync.handleActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri treeUri = data.getData();
            // A null URI and a URI whose text is one character or shorter are both ignored, with
            // no dialog.
            if (treeUri != null && treeUri.toString().length() > 1) {
                switch (requestCode) {
                    case 102:
                        dataManager.exportHistoryTo(treeUri);
                        break;
                    case 103:
                        // The display name comes from the picked document and may be null; the
                        // check below sends a null name to the retry dialog.
                        final String path = DocumentFileHelper.fromSingleUri(this, treeUri).getName();
                        // This is only a suffix check: history.csv and backup.db pass, and so does
                        // any name ending in the letters db, while history.txt goes to the retry
                        // dialog.
                        if (path != null && (path.endsWith("db") || path.endsWith("csv"))) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(R.string.import_history);
                            builder.setMessage(R.string.are_you_sure_import_gp);
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The import receives both the URI and the display name, and
                                    // the history-updated flag is set as soon as the call returns.
                                    dataManager.importFromFile(SettingActivity.this, treeUri, path);
                                    settings.setHistoryUpdated(true);
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(R.string.import_history);
                            builder.setMessage(R.string.import_history_choose_valid_file);
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    // Dismisses first and then reopens the picker, so a wrong
                                    // choice can be replaced without leaving the screen.
                                    SettingActivity.this.pickDatabaseFile();
                                }
                            });
                            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }

                        break;
                    case 104:
                        dataManager.exportDatabaseTo(treeUri);
                        break;
                }
            }
        }


    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Writes the helper's state into the same bundle that onCreate later passes to
        // restoreState.
        wearSync.saveState(savedInstanceState);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 101 is handled; results for any other code are ignored.
        switch (requestCode) {
            case 101: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Reached only when exactly one permission was granted: keeps the screen on
                    // and reruns the history import.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    wearSync.importHistory();
                } else {
                    // A denial or a cancelled request with empty arrays shows the sensor
                    // permission dialog, whose OK button finishes the activity.
                    showPermissionDialog(1);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The helper is attached again on each resume, in addition to the attach in onCreate.
        wearSync.attach(this);
        // Retries the fitness connection on each resume while it is enabled but not connected, for
        // example after coming back from another screen.
        if (settings.isGoogleFitEnabled() && !settings.isGoogleFitConnected()) {
            wearSync.connect();
        }

        // Each client is replaced by a new instance only when one already exists; a null client
        // stays null here.
        if (messageClient != null) {
            messageClient = WearClients.getDataClient(this);
        }
        if (capabilityClient != null) {
            capabilityClient = WearClients.getCapabilityClient(this);
        }

        if (nodeClient != null) {
            nodeClient = WearClients.getNodeClient(this);
        }
        // Re-registers for the same capability only when onPause removed the listener, then clears
        // the flag so the listener is not added twice.
        if (capabilityListenerRemoved && capabilityClient != null) {
            capabilityClient.addListener(this, "verify_remote_example_wear_app");
            capabilityListenerRemoved = false;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        wearSync.pause();
        // The listener is added back in onResume.
        if(capabilityClient != null) {
            // Removal is recorded so that onResume knows to add the listener back.
            capabilityClient.removeListener(this);
            capabilityListenerRemoved = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts the fitness helper together with the activity.
        wearSync.start();
    }

    public final void initWearClients() {
        // All three clients exist before the listener is added, and the listener is added before
        // the lookups, so a capability change during the lookups still reaches
        // onCapabilityChanged.
        messageClient = WearClients.getDataClient(this);
        capabilityClient = WearClients.getCapabilityClient(this);
        nodeClient = WearClients.getNodeClient(this);
        capabilityClient.addListener(this, "verify_remote_example_wear_app");
        // Once the wear prompt is dismissed no lookups run, so both lists stay null and the wear
        // flags keep their false defaults.
        if (!settings.isWearPromptDismissed()) {
            loadWearAppVersion();
            loadConnectedNodes();
        }
    }

    public final void loadWearAppVersion() {
        if(capabilityClient != null) {
            // The second argument is passed as given. On success the nodes holding the capability
            // replace nodesWithApp and updateWearState runs; on failure nodesWithApp keeps its
            // earlier value and nothing is updated.
            capabilityClient.getCapability("verify_remote_example_wear_app", 0)
                    .addOnCompleteListener(new TaskCompleteListener<WearCapabilityInfo>() {
                        @Override
                        public void onComplete(PendingTask<WearCapabilityInfo> task) {
                            if (task.isSuccessful()) {
                                WearCapabilityInfo capabilityInfo = task.getResult();
                                nodesWithApp = capabilityInfo.getNodes();
                                updateWearState();
                            } else {
                                // Capability lookup failed
                            }
                        }
                    });
        }
    }

    public final void loadConnectedNodes() {
        if(nodeClient != null) {
            // Uses the same pattern for connected nodes: success stores the list and calls
            // updateWearState, so whichever of the two lookups finishes second does the real work.
            nodeClient.getConnectedNodes()
                    .addOnCompleteListener(new TaskCompleteListener<List<WearNode>>() {
                        @Override
                        public void onComplete(PendingTask<List<WearNode>> task) {
                            if (task.isSuccessful()) {
                                allNodes = task.getResult();
                                updateWearState();
                            } else {
                                // Node lookup failed
                            }
                        }
                    });
        }
    }

    /**
     * This waits for both async lookups. While either is still null, the flags keep their earlier
     * values. No connected nodes means no watch is available. If no node has the app, an install
     * request goes to every node. If only some nodes have the app, an install request goes to the
     * others. If every node has the app, both flags are set to true.
     */
    public final void updateWearState() {
        // Called from both lookup callbacks and from onCapabilityChanged, so it can run several
        // times, and each run through an install branch sends new requests.
        if (nodesWithApp == null || allNodes == null) {
            return;
        }
        if (allNodes.isEmpty()) {
            wearNodesAvailable = false;
        } else if (nodesWithApp.isEmpty()) {
            someNodesMissingApp = false;
            wearNodesAvailable = true;
            // Both install branches call installWearAppOnNodes, which uses the same two lists to
            // find the nodes that lack the app.
            installWearAppOnNodes();
        } else if (nodesWithApp.size() < allNodes.size()) {
            wearNodesAvailable = true;
            someNodesMissingApp = false;
            installWearAppOnNodes();
        } else {
            wearNodesAvailable = true;
            someNodesMissingApp = true;
        }
    }

    public final void installWearAppOnNodes() {
        // A node lacks the app when nodesWithApp does not contain it, which depends on WearNode
        // equality; for example allNodes A, B and C with nodesWithApp B gives A and C.
        List<WearNode> nodesWithoutApp = new ArrayList<>();
        for (WearNode node : allNodes) {
            if (!nodesWithApp.contains(node)) {
                nodesWithoutApp.add(node);
            }
        }
        if (!nodesWithoutApp.isEmpty()) {
            // Each call creates one single-thread executor for the remote launches; the counter
            // starts at the number of requests, and the callback that brings it to zero shuts the
            // executor down.
            final ExecutorService remoteOpExecutor = Executors.newSingleThreadExecutor();
            final AtomicInteger pendingRequests = new AtomicInteger(nodesWithoutApp.size());
            RemoteActivityLauncher remoteOpClient = new RemoteActivityLauncher(
                    this,
                    remoteOpExecutor);
            // A browsable VIEW intent for the app's store page, launched on each target node by
            // its id.
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setData(Uri.parse("market://details?id=com.garteno.heartrate"));
            for (WearNode node : nodesWithoutApp) {
                // Callbacks run on the main executor, so the field writes and counter checks below
                // happen on the UI thread.
                FutureCallbacks.addCallback(remoteOpClient.startRemoteActivity(intent, node.getId()),
                        new FutureResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void v) {
                                // For example, with two target nodes where one launch succeeds and
                                // the other fails, the flag ends with the value from whichever
                                // callback ran last.
                                pendingWearRequest = true;
                                if (pendingRequests.decrementAndGet() == 0) {
                                    remoteOpExecutor.shutdown();
                                }
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                pendingWearRequest = false;
                                if (pendingRequests.decrementAndGet() == 0) {
                                    remoteOpExecutor.shutdown();
                                }
                            }
                        },
                        ContextHelper.getMainExecutor(this));
            }
        }
    }

    /**
     * Uses the same node selection and executor shutdown as installWearAppOnNodes, but reports
     * each result only as a toast and changes no flag. It reads both lists without null checks; it
     * is reached from showWearDialog case 1, which the auto update listener picks only after
     * updateWearState has run with both lists set.
     */
    public final void requestPlayStoreOnNodes() {
        List<WearNode> nodesWithoutApp = new ArrayList<>();
        for (WearNode node : allNodes) {
            if (!nodesWithApp.contains(node)) {
                nodesWithoutApp.add(node);
            }
        }
        if (!nodesWithoutApp.isEmpty()) {
            final ExecutorService remoteOpExecutor = Executors.newSingleThreadExecutor();
            final AtomicInteger pendingRequests = new AtomicInteger(nodesWithoutApp.size());
            RemoteActivityLauncher remoteOpClient = new RemoteActivityLauncher(
                    this,
                    remoteOpExecutor);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setData(Uri.parse("market://details?id=com.garteno.heartrate"));
            for (WearNode node : nodesWithoutApp) {
                FutureCallbacks.addCallback(remoteOpClient.startRemoteActivity(intent, node.getId()),
                        new FutureResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void v) {
                                // One toast per node result, so three target nodes give three
                                // toasts.
                                Toast.makeText(getApplicationContext(), "Play Store Request to Wear device successful.", Toast.LENGTH_SHORT).show();
                                if (pendingRequests.decrementAndGet() == 0) {
                                    remoteOpExecutor.shutdown();
                                }
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                Toast.makeText(getApplicationContext(), "Play Store Request Failed. Wear device(s) may not support Play Store, " +
                                        " that is, the Wear device may be version 1.0.", Toast.LENGTH_LONG).show();
                                if (pendingRequests.decrementAndGet() == 0) {
                                    remoteOpExecutor.shutdown();
                                }
                            }
                        },
                        ContextHelper.getMainExecutor(this));
            }
        }
    }

    @Override
    public void onCapabilityChanged(WearCapabilityInfo capabilityInfo) {
        // The new node set replaces the old one at once and updateWearState runs with the previous
        // allNodes; the fresh node lookup calls updateWearState again when it finishes.
        nodesWithApp = capabilityInfo.getNodes();
        loadConnectedNodes();
        updateWearState();
    }

    public final void syncAutoUpdate(boolean independentMode, long reminder_interval) {
        if (messageClient != null) {
            // The data item at /setWatchPref carries the interval as a long and the mode as a
            // boolean; when messageClient is null nothing is sent.
            WearDataMapRequest putDataMapRequest = WearDataMapRequest.create("/setWatchPref");
            putDataMapRequest.getDataMap().putLong("auto_update_interval", reminder_interval);
            putDataMapRequest.getDataMap().putBoolean("INDEPENDENT_MODE", independentMode);
            WearDataRequest putDataRequest = putDataMapRequest.asPutDataRequest();

            messageClient.putDataItem(putDataRequest)
                    .addOnCompleteListener(new TaskCompleteListener<WearDataItem>() {
                        @Override
                        public void onComplete(PendingTask<WearDataItem> task) {
                            // The result of the put is not acted on either way.
                            if (task.isSuccessful()) {
                                // Watch config synced
                            } else {
                                // Watch config sync failed
                            }
                        }
                    });
        }
    }

    public final void syncWatchPref(final String setting_name, String newValue) {
        if (messageClient != null) {
            // Names match case-insensitively, and a name other than the three handled ones sends
            // nothing. Each handled value must parse as an int, and each goes to its own data item
            // path.
            if (setting_name.equalsIgnoreCase("low_hr")) {
                WearDataMapRequest putDataMapRequest = WearDataMapRequest.create("/setWatchPrefLowHr");
                putDataMapRequest.getDataMap().putInt("low_hr", Integer.parseInt(newValue));
                WearDataRequest putDataRequest = putDataMapRequest.asPutDataRequest();

                messageClient.putDataItem(putDataRequest)
                        .addOnCompleteListener(new TaskCompleteListener<WearDataItem>() {
                            @Override
                            public void onComplete(PendingTask<WearDataItem> task) {
                                if (task.isSuccessful()) {
                                    // Sync succeeded
                                } else {
                                    // Sync failed
                                }
                            }
                        });
            } else if (setting_name.equalsIgnoreCase("high_hr")) {
                WearDataMapRequest putDataMapRequest = WearDataMapRequest.create("/setWatchPrefHighHr");
                putDataMapRequest.getDataMap().putInt("high_hr", Integer.parseInt(newValue));
                WearDataRequest putDataRequest = putDataMapRequest.asPutDataRequest();

                messageClient.putDataItem(putDataRequest)
                        .addOnCompleteListener(new TaskCompleteListener<WearDataItem>() {
                            @Override
                            public void onComplete(PendingTask<WearDataItem> task) {
                                if (task.isSuccessful()) {
                                    // Sync succeeded
                                } else {
                                    // Sync failed
                                }
                            }
                        });
            } else if (setting_name.equalsIgnoreCase("wear_require_acc")) {
                WearDataMapRequest putDataMapRequest = WearDataMapRequest.create("/setWatchPrefReqAcc");
                putDataMapRequest.getDataMap().putInt("wear_require_acc", Integer.parseInt(newValue));
                WearDataRequest putDataRequest = putDataMapRequest.asPutDataRequest();

                messageClient.putDataItem(putDataRequest)
                        .addOnCompleteListener(new TaskCompleteListener<WearDataItem>() {
                            @Override
                            public void onComplete(PendingTask<WearDataItem> task) {
                                if (task.isSuccessful()) {
                                    // Sync succeeded
                                } else {
                                    // Sync failed
                                }
                            }
                        });
            }
        }
    }

    public final void updatePreferenceSummary(String key, String newValue) {
        String[] mStrings;

        // The cast runs before the key is checked, for every key, so each key passed in must
        // belong to a ListPreference.
        ListPreference listPreference = (ListPreference) findPreference(key);
        String curValue;

        switch (key) {
            // A non-null newValue is a user change: it is stored, the watch gets the current mode
            // and the new interval, and the summary follows the new value. A null newValue only
            // reads the stored value.
            case "auto_update_interval":
                if (newValue != null) {
                    settings.setAutoUpdateInterval(newValue);
                    curValue = newValue;
                    settings.setAutoUpdateInterval(newValue);
                    syncAutoUpdate(settings.isWearIndependentMode(), Long.parseLong(settings.getAutoUpdateInterval()));

                } else {
                    curValue = settings.getAutoUpdateInterval();
                }
                mStrings = getResources().getStringArray(R.array.auto_update_entries);
                // Each known value maps to a fixed position in auto_update_entries; for example 30
                // gives entry 6 and 1140 gives entry 11, while -1 and any unknown value give entry
                // 0.
                switch (curValue) {
                    case "1":
                        listPreference.setSummary(mStrings[1]);
                        break;
                    case "3":
                        listPreference.setSummary(mStrings[2]);
                        break;
                    case "5":
                        listPreference.setSummary(mStrings[3]);
                        break;
                    case "10":
                        listPreference.setSummary(mStrings[4]);
                        break;
                    case "15":
                        listPreference.setSummary(mStrings[5]);
                        break;
                    case "30":
                        listPreference.setSummary(mStrings[6]);
                        break;
                    case "60":
                        listPreference.setSummary(mStrings[7]);
                        break;
                    case "180":
                        listPreference.setSummary(mStrings[8]);
                        break;
                    case "360":
                        listPreference.setSummary(mStrings[9]);
                        break;
                    case "720":
                        listPreference.setSummary(mStrings[10]);
                        break;
                    case "1140":
                        listPreference.setSummary(mStrings[11]);
                        break;
                    case "-1":
                    default:
                        listPreference.setSummary(mStrings[0]);
                        break;
                }
                break;
            case "auto_stop_interval":
                if (newValue != null) {
                    settings.setAutoStopInterval(newValue);
                    curValue = newValue;
                } else {
                    curValue = settings.getAutoStopInterval();
                }
                mStrings = getResources().getStringArray(R.array.auto_stop_entries);
                // For example 120 gives entry 3, while 15 and any unknown value give entry 0.
                switch (curValue) {
                    case "30":
                        listPreference.setSummary(mStrings[1]);
                        break;
                    case "60":
                        listPreference.setSummary(mStrings[2]);
                        break;
                    case "120":
                        listPreference.setSummary(mStrings[3]);
                        break;
                    case "7200":
                        listPreference.setSummary(mStrings[4]);
                        break;
                    case "15":
                    default:
                        listPreference.setSummary(mStrings[0]);
                        break;
                }
                break;
            case "high_hr":
                // The high and low limits are stored and then sent to the watch as ints through
                // syncWatchPref with this same key.
                if (newValue != null) {
                    settings.setHighHr(newValue);
                    syncWatchPref(key, newValue);
                    curValue = newValue;
                } else {
                    curValue = settings.getHighHr();
                }
                mStrings = getResources().getStringArray(R.array.high_hr_entries);
                // Steps of ten from 80 to 170 map to entries 1 to 10, so 130 gives entry 6; -1 and
                // unknown values give entry 0.
                switch (curValue) {
                    case "80":
                        listPreference.setSummary(mStrings[1]);
                        break;
                    case "90":
                        listPreference.setSummary(mStrings[2]);
                        break;
                    case "100":
                        listPreference.setSummary(mStrings[3]);
                        break;
                    case "110":
                        listPreference.setSummary(mStrings[4]);
                        break;
                    case "120":
                        listPreference.setSummary(mStrings[5]);
                        break;
                    case "130":
                        listPreference.setSummary(mStrings[6]);
                        break;
                    case "140":
                        listPreference.setSummary(mStrings[7]);
                        break;
                    case "150":
                        listPreference.setSummary(mStrings[8]);
                        break;
                    case "160":
                        listPreference.setSummary(mStrings[9]);
                        break;
                    case "170":
                        listPreference.setSummary(mStrings[10]);
                        break;
                    case "-1":
                    default:
                        listPreference.setSummary(mStrings[0]);
                        break;
                }
                break;
            case "low_hr":
                if (newValue != null) {
                    settings.setLowHr(newValue);
                    syncWatchPref(key, newValue);
                    curValue = newValue;
                } else {
                    curValue = settings.getLowHr();
                }
                mStrings = getResources().getStringArray(R.array.low_hr_entries);
                // 40 to 60 in steps of five map to entries 1 to 5, so 50 gives entry 3; -1 and
                // unknown values give entry 0.
                switch (curValue) {
                    case "40":
                        listPreference.setSummary(mStrings[1]);
                        break;
                    case "45":
                        listPreference.setSummary(mStrings[2]);
                        break;
                    case "50":
                        listPreference.setSummary(mStrings[3]);
                        break;
                    case "55":
                        listPreference.setSummary(mStrings[4]);
                        break;
                    case "60":
                        listPreference.setSummary(mStrings[5]);
                        break;
                    case "-1":
                    default:
                        listPreference.setSummary(mStrings[0]);
                        break;
                }
                break;
        }

        // Accuracy and measure source are handled after the switch by plain key checks, each
        // assigning curValue in both branches before using it.
        if (key.equals("wear_require_acc")) {
            if (newValue != null) {
                settings.setWearAccuracy(newValue);
                syncWatchPref(key, newValue);
                curValue = newValue;
            } else {
                curValue = settings.getWearAccuracy();
            }
            mStrings = getResources().getStringArray(R.array.acc_hr_entries);
            // 2 gives entry 1, 3 gives entry 2, and 1 or anything else gives entry 0.
            switch (curValue) {
                case "2":
                    listPreference.setSummary(mStrings[1]);
                    break;
                case "3":
                    listPreference.setSummary(mStrings[2]);
                    break;
                case "1":
                default:
                    listPreference.setSummary(mStrings[0]);
                    break;
            }
        }

        if (key.equals("measure_source")) {
            if (newValue != null) {
                settings.setMeasureSource(newValue);
                curValue = newValue;
            } else {
                curValue = settings.getMeasureSource();
            }
            mStrings = getResources().getStringArray(R.array.sensor_src_entries);
            // The stored value is used directly as the index, so 1 selects entry 1; it must be a
            // numeric string within the array length, or this line throws.
            listPreference.setSummary(mStrings[Integer.parseInt(curValue)]);
        }
    }

    public final void showWearDialog(final int whichCase) {

        // Once the prompt is dismissed, no wear dialog appears for any case, including case 3 from
        // openWearAppNow.
        if (settings.isWearPromptDismissed()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setPositiveButton(whichCase == 1 ? R.string.wear_install : android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Either button records that the prompt was answered before the
                        // case-specific action runs.
                        settings.setWearPromptAnswered(true);
                        switch (whichCase) {
                            case 0:
                                dialog.dismiss();
                                break;
                            case 1:
                                requestPlayStoreOnNodes();
                                dialog.dismiss();
                                break;
                            case 2:
                                openWearAppNow();
                                dialog.dismiss();
                                break;

                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        settings.setWearPromptAnswered(true);
                        dialog.dismiss();
                    }
                });
        // Cases 0 and 1 use an error icon and cases 2 and 3 an info icon; any other value gives a
        // dialog with only the two buttons.
        switch (whichCase) {
            case 0:
                builder.setIcon(android.R.drawable.stat_notify_error)
                        .setTitle(R.string.wear_no_link_title)
                        .setMessage(R.string.wear_no_link_message);
                break;
            case 1:
                builder.setIcon(android.R.drawable.stat_notify_error)
                        .setTitle(R.string.wear_no_install_title)
                        .setMessage(R.string.wear_no_install_message);
                break;
            case 2:
                builder.setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.wear_allow_permission_title)
                        .setMessage(R.string.wear_allow_permission_message);
                break;
            case 3:
                builder.setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.error_wear_not_connect)
                        .setMessage(R.string.error_wear_not_connect_msg);
                break;
        }

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Used by every locked export or import action: OK closes it, and the neutral button opens
     * RemoveAdsActivity.
     */
    public final void showExportMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.export_history_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.purchase, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                startActivity(new Intent(SettingActivity.this, RemoveAdsActivity.class));
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Shown when a user without the wear unlock picks a short auto update interval; it has the
     * same buttons as showExportMessage but a different message.
     */
    public final void showWearOptionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.wear_option_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.purchase, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                startActivity(new Intent(SettingActivity.this, RemoveAdsActivity.class));
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public final void openWearAppNow() {
        if (nodeClient != null) {
            // Fetches the connected nodes again instead of reusing allNodes, and stores the new
            // list in allNodes as well.
            nodeClient.getConnectedNodes()
                    .addOnCompleteListener(new TaskCompleteListener<List<WearNode>>() {
                        @Override
                        public void onComplete(PendingTask<List<WearNode>> task) {
                            if (task.isSuccessful()) {
                                allNodes = task.getResult();
                                // A single message client is obtained in the callback and shared
                                // by one new thread per node.
                                final WearMessageClient messageSender = WearClients.getMessageClient(SettingActivity.this);
                                // An empty node list shows the not-connected dialog, case 3,
                                // unless the wear prompt was dismissed.
                                if (allNodes.size() > 0) {
                                    for (final WearNode node : allNodes) {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {

                                                // Sends /openWatchAppNow with no payload to this
                                                // node's id.
                                                PendingTask<Integer> sendTask = messageSender.sendMessage(node.getId(), "/openWatchAppNow", null);

                                                try {
                                                    // Block on a task and get the result synchronously (because this is on a background
                                                    // thread).
                                                    TaskUtils.await(sendTask);
                                                    if (sendTask.isSuccessful()) {
                                                        // Message sent
                                                    } else {
                                                        // Sending the message to the watch failed
                                                    }

                                                } catch (ExecutionException | InterruptedException e) {
                                                    // A failed or interrupted wait is only printed; the
                                                    // threads for the other nodes are unaffected.
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).start();

                                    }
                                } else {
                                    //Unable to connect watch
                                    showWearDialog(3);
                                }
                            } else {
                                // Node lookup failed
                            }
                        }
                    });
        }
    }

    /**
     * Show permission dialog
     *
     * @param type The permission type
     */
    public final void showPermissionDialog(int type) {
        // Type 0 shows the camera text, 1 the sensor text and 2 the storage text; any other type
        // shows only the OK button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (type == 0) {
            builder.setTitle(getString(R.string.error_camera_permission));
            builder.setMessage(getString(R.string.error_camera_warn_permission));
        } else if (type == 1) {
            builder.setTitle(getString(R.string.error_sensor_permission));
            builder.setMessage(getString(R.string.error_sensor_warn_permission));
        } else if (type == 2) {
            builder.setTitle(getString(R.string.error_write_sd_permission));
            builder.setMessage(getString(R.string.error_write_sd_warn_permission));
        }
        // The dialog cannot be cancelled, so OK is the only way out, and it finishes the whole
        // activity.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Pick a file to import
     */
    public final void pickDatabaseFile() {
        // Hands the picker to dataManager with this activity as the context.
        dataManager.pickImportFile(this);
    }
}
