/*
 * Runs the settings screen. Each preference gets a listener that writes its value to
 * SettingsStore, copies heart-rate and interval values to connected watches through the Wearable
 * data and message clients, and hands import, export and HealthConnectManager work to the injected
 * services. Watch state is gathered asynchronously: capability queries fill nodesWithApp, node
 * queries fill connectedNodes, and verifyNodeAndUpdateUI combines them into the wearConnected and
 * allNodesHaveApp flags that the auto_update_interval listener reads to pick a dialog.
 * onCreatePreferences runs inside super.onCreate, so the services it looks up are in place before
 * initWearClients reads settings. Paid features are gated by isPremiumUser, canUseExportFeature
 * and canAccessHistory, and each gate opens a purchase dialog when it is false.
 */
package app.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.garteno.heartrate.App;
import com.garteno.heartrate.R;
import com.garteno.heartrate.data.database.AppDatabase;
import com.garteno.heartrate.ui.setting.TimePreference;
import com.garteno.heartrate.ui.shop.RemoveAdsActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.ump.FormError;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import timber.log.Timber;

public class SettingsFragment extends PreferenceFragmentCompat implements CapabilityClient.OnCapabilityChangedListener {

    /**
     * Receives the result of the privacy options form. A non-null FormError is shown as a short
     * toast with its message. A null result posts a STOP_MEASURE MeasureEvent with value -1 on the
     * default EventBus.
     */
    private void showResultError(FormError result) {
        if (result != null) {
            Toast.makeText(requireContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
        } else {
            EventBus.getDefault().post(new MeasureEvent("STOP_MEASURE", -1));
        }
    }


    /**
     * Request code matched in onRequestPermissionsResult. A grant restarts the
     * HealthConnectManager import, and a denial shows the sensor rationale dialog.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 101;

    /**
     * Checkbox stored under settings_key_use_flash. onCreatePreferences keeps it enabled only
     * while the hardware sensor option is off, so the two measuring options exclude each other.
     */
    public CheckBoxPreference hardwareSensorPref;

    /**
     * Written by verifyNodeAndUpdateUI and read by the auto_update_interval listener.
     * wearConnected is false when no node is connected. allNodesHaveApp becomes true only when at
     * least as many nodes report the app as are connected.
     */
    public boolean wearConnected = false;
    public boolean allNodesHaveApp = false;
    /**
     * Set by the callbacks in installAppOnNodesWithoutApp: true after a remote store request
     * succeeds and false after one fails. With several nodes, the last callback to run decides the
     * value.
     */
    public boolean independentMode = false;

    /**
     * Filled by injection, or in onCreatePreferences from the application component when
     * dataManager is still null. Every listener below relies on these services being set.
     */
    @Inject SettingsStore settings;
    @Inject ExportHelper dataManager;
    @Inject HeartRateRepository historyRepository;
    @Inject HealthConnectManager healthConnectManager;

    /**
     * Fetched in initConsent at the start of onCreatePreferences, because the layout choice right
     * after it reads isPrivacyOptionsRequired.
     */
    public ConsentManager consentManager;

    /**
     * Nodes that advertise the verify_remote_example_wear_app capability, taken from
     * CapabilityInfo.getNodes. It stays null until the first capability result arrives, and
     * verifyNodeAndUpdateUI treats null as not yet known.
     */
    public Set nodesWithApp;
    /**
     * Result of the latest NodeClient.getConnectedNodes call, overwritten by findAllWearDevices,
     * openAppOnWearDevices and resetHistoryOnWearDevices. It is null until the first of these
     * completes.
     */
    public List connectedNodes;

    /**
     * Created in initWearClients during onCreate. The lifecycle methods and the sync methods check
     * these clients for null before using them.
     */
    public DataClient dataClient;
    public CapabilityClient capabilityClient;
    public NodeClient nodeClient;

    /**
     * On grant, the reminder flag in the store stays set. On denial, the ask-set-reminder flag is
     * set and the reminder flag is cleared, as in HistoryFragment.
     */
    public final ActivityResultLauncher permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    new ActivityResultCallback<Boolean>() {
                        // Registered while the fragment is constructed, so the launcher exists
                        // before any launch. The reminder listener launches it with
                        // POST_NOTIFICATIONS, and the user's answer arrives here.
                        @Override
                        public void onActivityResult(Boolean isGranted) {
                            if (isGranted) {
                                Timber.i("onActivityResult: PERMISSION GRANTED");
                                Timber.d("Sensor permission grant");
                                settings.setReminder(true);
                            } else {
                                Timber.i("onActivityResult: PERMISSION DENIED");
                                settings.setAskSetReminder(true);

                                settings.setReminder(false);
                            }
                        }
                    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // PreferenceFragmentCompat.onCreate calls onCreatePreferences. That call fetches settings
        // and the other services when injection has not set them, so initWearClients on the next
        // line can read settings.
        super.onCreate(savedInstanceState);
        // Creates the clients and registers the capability listener before any wear callback can
        // arrive. While the wear message has not been answered, it also starts the first node and
        // capability queries.
        initWearClients();

        // Cast the activity to BaseActivity and pass it to the manager
        healthConnectManager.initialize((BaseActivity) requireActivity(), this);
        // When isGoogleFitNew is already on, permissions are requested on every creation of this
        // screen, not only when the option is switched on.
        if (settings.isGoogleFitNew()) {
            healthConnectManager.requestPermissions();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume: the capability listener is removed here and added back there, so
        // no capability change is delivered while the screen is paused.
        healthConnectManager.disconnect();

        if (capabilityClient != null) {
            capabilityClient.removeListener(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Only CAMERA_PERMISSION_REQUEST is handled. Any other request code passes through with no
        // action.
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST:
                // Counts as granted only when exactly one result came back and it is
                // PERMISSION_GRANTED. An empty array, as after a cancelled request, goes to the
                // rationale branch.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Prevent screen from locking off during import
                    requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // continue import
                    healthConnectManager.restartImport();
                } else {
                    // Type 1 selects the sensor permission title and message in
                    // showPermissionRationale.
                    showPermissionRationale(1);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each client is fetched again only when one already exists, which is the case after
        // initWearClients has run in onCreate.
        if (dataClient != null) {
            dataClient = Wearable.getDataClient(requireContext());
        }
        if (capabilityClient != null) {
            capabilityClient = Wearable.getCapabilityClient(requireActivity());
            // Adds back the listener removed in onPause. The capability name must match the one
            // used in initWearClients and findWearDevicesWithApp, or capability changes for the
            // app are missed.
            capabilityClient.addListener(this, "verify_remote_example_wear_app");
        }
        if (nodeClient != null) {
            nodeClient = Wearable.getNodeClient(requireContext());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets HealthConnectManager write its own state into the same bundle the superclass fills,
        // so its state survives recreation together with the fragment's.
        healthConnectManager.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * This verifies right away using whatever connectedNodes holds. findAllWearDevices verifies a
     * second time when its fresh node list arrives.
     */
    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        Timber.d("onCapabilityChanged(): %s", capabilityInfo);
        // The capability result replaces nodesWithApp as a whole, so nodes that no longer
        // advertise the app drop out of the set.
        nodesWithApp = capabilityInfo.getNodes();
        findAllWearDevices();
        verifyNodeAndUpdateUI();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Only a TimePreference gets the custom ReminderTimeDialog. For every other preference the
        // fragment is null and the superclass shows its default dialog.
        ReminderTimeDialog fragment =
                preference instanceof TimePreference
                        ? new ReminderTimeDialog((TimePreference) preference)
                        : null;
        if (fragment != null) {
            // Setting this fragment as target lets the dialog reach it through getTargetFragment,
            // even though the dialog is shown through the parent fragment manager.
            fragment.setTargetFragment(this, 0);
            fragment.show(getParentFragmentManager(), "TIME_FRAGMENT");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must come first, because the layout choice below reads consentManager.
        initConsent();

        // A null dataManager means injection did not run. All four services are then looked up
        // together from the application component, so none of them is left null for the listeners.
        if (dataManager == null) {
            App application = (App) requireActivity().getApplication();
            dataManager = application.appComponent.exportHelper();
            settings = application.appComponent.settingsStore();
            historyRepository = application.appComponent.heartRateRepository();
            healthConnectManager = application.appComponent.healthConnectManager();
        }

        // Non-premium users who need privacy options get the layout with the consent entry. The
        // consent entry's listener below uses the same condition.
        if (!dataManager.isPremiumUser() && consentManager.isPrivacyOptionsRequired()) {
            addPreferencesFromResource(R.xml.setting_eu);
        } else {
            addPreferencesFromResource(R.xml.setting);
        }

        // Changes go through updatePreferenceSummary, which stores the value, sends it to the
        // watch and redraws the summary. Returning true lets the preference persist the value as
        // well.
        Preference autoStopInterval = findPreference("auto_stop_interval");
        if (autoStopInterval != null) {
            autoStopInterval.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object obj) {
                            updatePreferenceSummary("auto_stop_interval", (String) obj);
                            return true;
                        }
                    });
        }
        Preference autoUpdateInterval = findPreference("auto_update_interval");
        if (autoUpdateInterval != null) {
            autoUpdateInterval.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object obj) {
                            // Without the export feature, values from 1 to 15 are refused. For
                            // "5", the check 5 <= 15 and 5 != -1 holds, so the upsell dialog
                            // appears and returning false keeps the old value. "30" and "-1" pass
                            // through.
                            if (!dataManager.canUseExportFeature()) {
                                if (Integer.parseInt((String) obj) <= 15
                                        && Integer.parseInt((String) obj) != -1) {
                                    showWearOptionDialog();
                                    return false;
                                }
                            }
                            // Runs before the wear dialog, so the value is already stored, sent
                            // and rescheduled whatever the user answers.
                            updatePreferenceSummary("auto_update_interval", (String) obj);
                            // Any value other than "-1" shows one dialog chosen from the cached
                            // wear state. Type 0 appears with no watch connected, type 1 when some
                            // watch lacks the app and independentMode is set, and type 2
                            // otherwise. showWearDialog returns without showing anything once the
                            // wear message has been answered.
                            if (Integer.parseInt((String) obj) != -1) {
                                if (!wearConnected) {
                                    showWearDialog(0);
                                } else if (!allNodesHaveApp && independentMode) {
                                    showWearDialog(1);
                                } else {
                                    showWearDialog(2);
                                }
                            }
                            return true;
                        }
                    });
        }
        // Fills both summaries from the stored values at load. A null value makes
        // updatePreferenceSummary read the store and skip writing and syncing.
        updatePreferenceSummary("auto_update_interval", null);
        updatePreferenceSummary("auto_stop_interval", null);

        CheckBoxPreference googleFitNew = findPreference(getString(R.string.settings_key_google_fit_new));
        if (googleFitNew != null) {
            googleFitNew.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object obj) {
                            // Acts only when the value really flips against the store. A repeated
                            // value leaves the store untouched and still returns true.
                            if (!settings.isGoogleFitNew() && (Boolean) obj) {
                                settings.setGoogleFitNew(true);
                                if (!settings.isGoogleFitLog()) {
                                    // Permissions are requested only while isGoogleFitLog is
                                    // false.
                                    healthConnectManager.requestPermissions();
                                }
                            } else if (settings.isGoogleFitNew() && !(Boolean) obj) {
                                settings.setGoogleFitNew(false);
                                settings.setGoogleFitNew(false);
                            }
                            return true;
                        }
                    });
        }
        Preference googleFitImport = findPreference(getString(R.string.settings_key_google_fit_import));
        if (googleFitImport != null) {
            googleFitImport.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference paramPreference) {
                            // Asks for confirmation before the HealthConnectManager import, and
                            // keeps the screen on while it runs.
                            final AlertDialog.Builder builder =
                                    new AlertDialog.Builder(requireActivity());
                            builder.setTitle(R.string.import_history);
                            builder.setMessage(R.string.are_you_sure_import_gp);

                            builder.setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Prevent screen from locking off during import
                                            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                            // Same call that a camera permission grant leads to in
                                            // onRequestPermissionsResult.
                                            healthConnectManager.restartImport();
                                            dialog.dismiss();
                                        }
                                    });
                            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                            return true;
                        }
                    });
        }
        Preference googleFitManage = findPreference(getString(R.string.settings_key_google_fit_manage));
        if (googleFitManage != null) {
            googleFitManage.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Hands off to HealthConnectManager to open its settings; nothing is
                            // stored here.
                            healthConnectManager.openHealthConnectSettings();
                            return true;
                        }
                    });
        }
        Preference googleFitDelete = findPreference(getString(R.string.settings_key_google_fit_delete_data));
        if (googleFitDelete != null) {
            googleFitDelete.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {

                        private void onDeleteConfirmed(DialogInterface dialogInterface, int which) {
                            // Deletes every heart rate through HealthConnectManager, but only
                            // after the user confirms. Cancel just closes the dialog.
                            healthConnectManager.deleteAllHeartRates();
                            dialogInterface.dismiss();
                        }

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            final AlertDialog.Builder builder =
                                    new AlertDialog.Builder(requireActivity());
                            builder.setTitle(R.string.setting_delete_hc_data);
                            builder.setMessage(R.string.delete_hc_data_confirm);
                            builder.setPositiveButton(
                                    android.R.string.ok, (dialogInterface, i) -> onDeleteConfirmed(dialogInterface, i));
                            builder.setNegativeButton(
                                    android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.show();
                            return true;
                        }
                    });
        }

        CheckBoxPreference sensor = findPreference("hardwareSensorEnable");
        if (sensor != null) {
            // Looked up before the sensor check, so the field is set even when the sensor option
            // ends up disabled.
            hardwareSensorPref = (CheckBoxPreference) findPreference(getString(R.string.settings_key_use_flash));

            // When isHrmSensor is false, the sensor option is greyed out, no listener is attached,
            // and the flash option keeps its layout state.
            if (!settings.isHrmSensor()) {
                sensor.setEnabled(false);
            } else {
                sensor.setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object obj) {
                                if (!settings.isHardwareSensorEnable() && (Boolean) obj) {
                                    settings.setHardwareSensorEnable(true);
                                } else if (settings.isHardwareSensorEnable() && !(Boolean) obj) {
                                    settings.setHardwareSensorEnable(false);
                                }

                                // Recomputed after every change. Turning the hardware sensor on
                                // disables the flash option, and turning it off enables it again.
                                hardwareSensorPref.setEnabled(!settings.isHardwareSensorEnable());

                                return true;
                            }
                        });

                // Sets the initial state from the store, since the listener runs only on later
                // changes.
                hardwareSensorPref.setEnabled(!settings.isHardwareSensorEnable());
            }
        }
        Preference resetHistory = findPreference("reset_history");
        if (resetHistory != null) {
            resetHistory.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {

                        private void resetHistory() {
                            // Runs on AppDatabase.databaseExecutor (see onResetConfirmed). The
                            // repository is cleared first, then the update flag is set, and the
                            // watches are asked to reset last.
                            historyRepository.clear();

                            // Marks the history as updated; the import confirmation in
                            // onActivityResult sets the same flag.
                            settings.setUpdateHistory(true);

                            // Only starts an asynchronous node query here. The watch messages are
                            // sent later, from its callback on the main thread.
                            resetHistoryOnWearDevices();
                        }

                        private void onResetConfirmed(DialogInterface dialogInterface, int which) {
                            //  Run on thread of ExecutorService instead of main
                            AppDatabase.databaseExecutor.execute(() -> {
                                resetHistory();
                            });
                            // The dialog closes right away while the reset continues in the
                            // background, so the user gets no report of the outcome.
                            dialogInterface.dismiss();
                        }

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            final AlertDialog.Builder builder =
                                    new AlertDialog.Builder(requireActivity());
                            builder.setTitle(R.string.reset_history);
                            builder.setMessage(R.string.are_you_sure);
                            builder.setPositiveButton(
                                    android.R.string.ok, (dialogInterface, i) -> onResetConfirmed(dialogInterface, i));
                            builder.setNegativeButton(
                                    android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.show();
                            return true;
                        }
                    });
        }
        Preference exportHistory = findPreference("export_history");
        if (exportHistory != null) {
            exportHistory.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference paramPreference) {
                            // Premium users pick a date range in DateRangeFragment; all other
                            // users get the purchase dialog.
                            if (!dataManager.isPremiumUser()) {
                                showExportHistoryDialog();
                            } else {
                                showExportFragment();
                            }
                            return true;
                        }
                    });
        }
        Preference exportDb = findPreference("export_db");
        if (exportDb != null) {
            exportDb.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference paramPreference) {
                            // The builder is created before the access check, but it is shown only
                            // when canAccessHistory is true. Otherwise the purchase dialog appears
                            // instead.
                            final AlertDialog.Builder builder =
                                    new AlertDialog.Builder(requireContext());
                            builder.setTitle(R.string.export_database);
                            if (!dataManager.canAccessHistory()) {
                                showExportHistoryDialog();
                            } else {
                                builder.setMessage(R.string.are_you_sure);
                                builder.setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Prevent screen from locking off during export
                                                requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                                dataManager.startDatabaseExport(requireActivity());
                                                dialog.dismiss();
                                            }
                                        });
                                builder.setNegativeButton(android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                builder.show();
                            }

                            return true;
                        }
                    });
        }
        Preference importDb = findPreference("import_db");
        if (importDb != null) {
            importDb.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference paramPreference) {
                            // Same canAccessHistory gate as the database export. On access, the
                            // screen is kept on and ExportHelper's import picker opens.
                            if (!dataManager.canAccessHistory()) {
                                showExportHistoryDialog();
                            } else {
                                // Prevent screen from locking off during import
                                requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                startDatabaseImport();
                            }
                            return true;
                        }
                    });
        }
        CheckBoxPreference wearIndependent = findPreference(getString(R.string.settings_key_wear_independent_mode));
        if (wearIndependent != null) {
            wearIndependent.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object obj) {
                            // Only a real flip is stored and sent. sendIndependentModeToWatch
                            // pairs the new mode with the stored auto-update interval parsed as a
                            // long, so "-1" becomes -1L.
                            if (!settings.isWearIndependentMode() && (Boolean) obj) {
                                settings.setWearIndependentMode(true);
                                sendIndependentModeToWatch(
                                        true, Long.parseLong(settings.getAutoUpdateInterval()));
                            } else if (settings.isWearIndependentMode() && !(Boolean) obj) {
                                settings.setWearIndependentMode(false);
                                sendIndependentModeToWatch(
                                        false, Long.parseLong(settings.getAutoUpdateInterval()));
                            }
                            return true;
                        }
                    });
        }
        Preference euConsent = (Preference) findPreference("eu_consent_setting");
        // Same condition as the layout choice at the top, so the listener is attached only when
        // the layout with the consent entry was loaded.
        if (!dataManager.isPremiumUser() && euConsent != null && consentManager.isPrivacyOptionsRequired()) {
            euConsent.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            showEuConsentForm();
                            return true;
                        }
                    });
        }
        Preference highHr = findPreference(getString(R.string.settings_key_high_hr));
        if (highHr != null) {
            highHr.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object obj) {
                            // updatePreferenceSummary stores the threshold, sends it under
                            // /setWatchPrefHighHr and then sets the summary text.
                            updatePreferenceSummary(
                                    getString(R.string.settings_key_high_hr), (String) obj);
                            return true;
                        }
                    });
            // Shows the stored value as the summary on load. Because the value is null, nothing is
            // written or sent.
            updatePreferenceSummary(getString(R.string.settings_key_high_hr), null);
        }
        Preference lowHr = findPreference(getString(R.string.settings_key_low_hr));
        if (lowHr != null) {
            lowHr.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object obj) {
                            // Stored through setLowHr and sent under /setWatchPrefLowHr before the
                            // summary is set.
                            updatePreferenceSummary(
                                    getString(R.string.settings_key_low_hr), (String) obj);
                            return true;
                        }
                    });
            updatePreferenceSummary(getString(R.string.settings_key_low_hr), null);
        }
        Preference wearRequireAcc = findPreference(getString(R.string.settings_key_wear_accuracy));
        if (wearRequireAcc != null) {
            wearRequireAcc.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object obj) {
                            // Stored through setWearAccuracy and sent under /setWatchPrefReqAcc
                            // before the summary is set.
                            updatePreferenceSummary(
                                    getString(R.string.settings_key_wear_accuracy), (String) obj);
                            return true;
                        }
                    });
            updatePreferenceSummary(getString(R.string.settings_key_wear_accuracy), null);
        }

        Preference measureSourceRequire = findPreference(getString(R.string.settings_key_measure_source));
        if (measureSourceRequire != null) {
            measureSourceRequire.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object obj) {
                            // The measure source is only stored, not sent to the watch. Its value
                            // is used directly as the index into sensor_src_entries.
                            updatePreferenceSummary(
                                    getString(R.string.settings_key_measure_source), (String) obj);
                            return true;
                        }
                    });
            updatePreferenceSummary(getString(R.string.settings_key_measure_source), null);
        }

        Preference reminder = findPreference(getString(R.string.settings_key_reminder));
        if (reminder != null) {
            reminder.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object obj) {
                            Timber.i("reminder: " + obj);
                            // A new scheduler is built per change. Switching the reminder off
                            // cancels its alarm; switching it on first schedules the alarm at the
                            // stored reminder time.
                            ReminderScheduler scheduler = new ReminderScheduler(requireContext());
                            if (!((Boolean) obj)) {
                                Timber.i("Cancel reminder Alarm");
                                scheduler.cancel();
                            } else {
                                // Schedule reminder notification days
                                scheduler.schedule(settings.getReminderTime());

                                // Ask for notification permission
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    // POST_NOTIFICATIONS is a runtime permission only from API 33
                                    // (TIRAMISU), so the check is skipped on older devices. The
                                    // answer arrives in permissionLauncher's callback, and this
                                    // listener returns true without waiting for it.
                                    if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.POST_NOTIFICATIONS)
                                            != PackageManager.PERMISSION_GRANTED) {
                                        // Request the permission.
                                        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                        Timber.d("Request post notification permission");
                                    }
                                }
                            }
                            return true;
                        }
                    });
        }
    }

    /**
     * Called once from onCreate, after onCreatePreferences has filled settings. All three clients
     * come from the fragment's context, and the capability listener added here is later removed in
     * onPause and added again in onResume.
     */
    public final void initWearClients() {
        dataClient = Wearable.getDataClient(requireContext());
        capabilityClient = Wearable.getCapabilityClient(requireContext());
        nodeClient = Wearable.getNodeClient(requireContext());

        // Initial request for devices with our capability, aka, our Wear app installed.
        capabilityClient.addListener(this, "verify_remote_example_wear_app");

        // The queries run only while isShowWearMessage is false. Once a wear dialog has been
        // answered, this method gathers no wear state and the flags keep their defaults until a
        // capability change arrives.
        if (!settings.isShowWearMessage()) {
            // Both queries are asynchronous and may finish in either order. Each stores its result
            // and calls verifyNodeAndUpdateUI, which waits until both are present.
            findWearDevicesWithApp();
            findAllWearDevices();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // HealthConnectManager sees every result first, whatever the request code or outcome. The
        // rest of the method handles only RESULT_OK with a URI string longer than one character.
        healthConnectManager.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null && uri.toString().length() > 1) {
                switch (requestCode) {
                    // Code 103 accepts the picked document when its name ends in "db" or "csv", as
                    // "history.csv" does. A name such as "history.txt", or no name at all, gets a
                    // dialog whose OK button reopens the picker.
                    case 103:
                        String fileName = DocumentFile.fromSingleUri(requireContext(), uri).getName();
                        if (fileName != null && (fileName.endsWith("db") || fileName.endsWith("csv"))) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                            builder.setTitle(R.string.import_history);
                            builder.setMessage(R.string.are_you_sure_import_gp);
                            builder.setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // On confirm, ExportHelper imports the file using its
                                            // URI and name, and the history update flag is set.
                                            dataManager.importFile(requireActivity(), uri, fileName);
                                            settings.setUpdateHistory(true);
                                            dialog.dismiss();
                                        }
                                    });
                            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        } else {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                            builder.setTitle(R.string.import_history);
                            builder.setMessage(R.string.import_history_choose_valid_file);
                            builder.setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            startDatabaseImport();
                                        }
                                    });
                            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }

                        break;
                    // Code 102 calls startExport with a null second argument and does not use the
                    // URI. Code 104 passes the URI to exportDatabase.
                    case 102:
                        dataManager.startExport(requireActivity(), null);
                        break;
                    case 104:
                        dataManager.exportDatabase(uri);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public final void installAppOnNodesWithoutApp() {
        Timber.d("checkWear20()");

        final List nodesWithoutApp = new ArrayList();
        // Example: connected [A, B] with nodesWithApp {A} leaves [B]. If every connected node has
        // the app, the list is empty and nothing is started.
        for (final Object next : connectedNodes) {
            if (!nodesWithApp.contains(next)) {
                nodesWithoutApp.add(next);
            }
        }
        if (!nodesWithoutApp.isEmpty()) {
            final Context context = getContext();
            // A detached fragment has no context. Returning here skips the requests instead of
            // failing later on the context.
            if (context == null) {
                return;
            }

            // A single-thread executor is created per call for RemoteActivityStarter, and it is
            // shut down once all futures are done.
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            final RemoteActivityStarter remoteActivityStarter =
                    new RemoteActivityStarter(context, executor);
            final List<ListenableFuture<Void>> futures = new ArrayList<>();
            Timber.d("Number of nodes without app: %s", nodesWithoutApp.size());

            final Intent playStoreIntent =
                    new Intent(Intent.ACTION_VIEW)
                            .addCategory(Intent.CATEGORY_BROWSABLE)
                            .setData(Uri.parse("market://details?id=com.example.heartrate"));

            for (Object o : nodesWithoutApp) {
                final Node node = (Node) o;
                final ListenableFuture<Void> future =
                        remoteActivityStarter.startRemoteActivity(playStoreIntent, node.getId());
                futures.add(future);
                // Callbacks run on the main executor, so independentMode is written only from the
                // main thread.
                Futures.addCallback(
                        future,
                        new FutureCallback<Void>() {
                            @Override
                            public void onFailure(Throwable th) {
                                Timber.e(th);
                                independentMode = false;
                            }

                            @Override
                            public void onSuccess(Void result) {
                                independentMode = true;
                            }
                        },
                        ContextCompat.getMainExecutor(context));
            }
            // successfulAsList completes when every future is done, failures included, so the
            // executor is shut down even when some requests fail.
            Futures.successfulAsList(futures)
                    .addListener(executor::shutdown, ContextCompat.getMainExecutor(context));
        }
    }

    /**
     * Stores the fresh node list before calling verifyNodeAndUpdateUI, so the check sees it. A
     * failed task only logs and leaves connectedNodes as it was. Nothing happens before
     * initWearClients has set nodeClient.
     */
    public final void findAllWearDevices() {
        Timber.d("findAllWearDevices()");
        if (nodeClient != null) {
            nodeClient
                    .getConnectedNodes()
                    .addOnCompleteListener(
                            new OnCompleteListener() {
                                @Override
                                public void onComplete(Task task) {
                                    if (task.isSuccessful()) {
                                        connectedNodes = (List) task.getResult();
                                        verifyNodeAndUpdateUI();
                                    } else {
                                        Timber.d("Failed CapabilityApi: %s", task.getException());
                                    }
                                }
                            });
        }
    }

    /**
     * The second argument 0 is CapabilityClient.FILTER_ALL, so nodes that advertise the capability
     * are included even when they are not currently reachable. A failed task only logs and leaves
     * nodesWithApp unchanged.
     */
    public final void findWearDevicesWithApp() {
        Timber.d("findWearDevicesWithApp()");
        if (capabilityClient != null) {
            capabilityClient
                    .getCapability("verify_remote_example_wear_app", 0)
                    .addOnCompleteListener(
                            new OnCompleteListener() {
                                @Override
                                public void onComplete(Task task) {
                                    if (task.isSuccessful()) {
                                        final CapabilityInfo capabilityInfo = (CapabilityInfo) task.getResult();
                                        nodesWithApp = capabilityInfo.getNodes();
                                        verifyNodeAndUpdateUI();
                                    } else {
                                        Timber.d("Failed CapabilityApi: %s", task.getException());
                                    }
                                }
                            });
        }
    }

    /**
     * Gets the ConsentManager instance for this context and starts gathering consent. The callback
     * only logs a non-null form error through logResult.
     */
    public final void initConsent() {
        consentManager = ConsentManager.getInstance(requireContext());
        consentManager.gatherConsent(
                requireActivity(),
                result -> {
                    logResult(result);
                });
    }

    /**
     * Queries connected nodes again and sends each one the /openWatchAppNow message with no
     * payload. Each send runs on its own thread because Tasks.await blocks and must not run on the
     * main thread. When no node is connected, showWearDialog(3) is requested instead.
     */
    public final void openAppOnWearDevices() {
        Timber.d("openAppOnWearDevices()");
        if (nodeClient != null) {
            nodeClient
                    .getConnectedNodes()
                    .addOnCompleteListener(
                            new OnCompleteListener() {
                                @Override
                                public void onComplete(Task task) {
                                    if (task.isSuccessful()) {
                                        connectedNodes = (List) task.getResult();
                                        final MessageClient messageClient =
                                                Wearable.getMessageClient(requireActivity());

                                        if (connectedNodes.size() > 0) {
                                            // Send a message to all nodes in parallel
                                            for (final Node node : (List<Node>) connectedNodes) {
                                                new Thread(
                                                        new Runnable() {
                                                            private Task
                                                            sendTask;

                                                            public void run() {
                                                                this.sendTask =
                                                                        messageClient.sendMessage(
                                                                                node.getId(), "/openWatchAppNow", null);
                                                                try {
                                                                    // Blocks this worker thread until the message task
                                                                    // finishes. A failure is only logged and is not
                                                                    // retried.
                                                                    Tasks.await(this.sendTask);
                                                                    if (!this.sendTask.isSuccessful()) {
                                                                        Timber.i(
                                                                                "Request Open wear app failed to send message to watch: %s",
                                                                                this.sendTask.getException());
                                                                    }
                                                                } catch (ExecutionException
                                                                        | InterruptedException e) {
                                                                    e.printStackTrace();
                                                                    Timber.i(
                                                                            "Failed to send live measure message to phone: %s",
                                                                            e.getMessage());
                                                                }
                                                            }
                                                        })
                                                        .start();
                                            }
                                        } else {
                                            // Not connected - display dialog
                                            showWearDialog(3);

                                            Timber.i(
                                                    "Request Open wear app failed to send message to watch: not connected");
                                        }
                                    } else {
                                        Timber.d("Failed CapabilityApi: %s", task.getException());
                                    }
                                }
                            });

            // Logged as soon as the node query is issued, before any message has been sent.
            Timber.d("Request Open wear app sent request to watch.");
        }
    }

    /**
     * Builds the same list of nodes without the app as installAppOnNodesWithoutApp and is reached
     * from the install button of wear dialog type 1. It reports each outcome in a toast instead of
     * changing independentMode. It reads connectedNodes and nodesWithApp directly, so earlier
     * queries must have filled both.
     */
    public final void openPlayStoreOnWearDevicesWithoutApp() {
        Timber.d("openPlayStoreOnWearDevicesWithoutApp()");
        final List nodesWithoutApp = new ArrayList();
        for (final Object next : connectedNodes) {
            if (!nodesWithApp.contains(next)) {
                nodesWithoutApp.add(next);
            }
        }
        if (!nodesWithoutApp.isEmpty()) {
            Timber.d("Number of nodes without app: %s", nodesWithoutApp.size());
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            // Uses requireContext, so the fragment must still be attached when the dialog button
            // calls this; the callbacks call requireContext again on the main thread.
            final RemoteActivityStarter remoteActivityStarter =
                    new RemoteActivityStarter(requireContext(), executor);
            final List<ListenableFuture<Void>> futures = new ArrayList<>();
            final Intent playStoreIntent =
                    new Intent(Intent.ACTION_VIEW)
                            .addCategory(Intent.CATEGORY_BROWSABLE)
                            .setData(Uri.parse("market://details?id=com.example.heartrate"));
            for (Object o : nodesWithoutApp) {
                final Node node = (Node) o;
                final ListenableFuture<Void> future =
                        remoteActivityStarter.startRemoteActivity(playStoreIntent, node.getId());
                futures.add(future);
                Futures.addCallback(
                        future,
                        new FutureCallback<Void>() {
                            @Override
                            public void onFailure(Throwable th) {
                                Timber.e(th);
                                Toast.makeText(
                                        requireContext(),
                                        "Play Store Request Failed. Wear device(s) may not support Play Store, "
                                                + " that is, the Wear device may be version 1.0.",
                                        Toast.LENGTH_LONG)
                                        .show();
                            }

                            @Override
                            public void onSuccess(Void result) {
                                Toast.makeText(
                                        requireContext(),
                                        "Play Store Request to Wear device successful.",
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }
                        },
                        ContextCompat.getMainExecutor(requireContext()));
            }
            Futures.successfulAsList(futures)
                    .addListener(executor::shutdown, ContextCompat.getMainExecutor(requireContext()));
        }
    }

    /**
     * Called from the history reset on the database executor, this only starts the node query. Its
     * listener then sends /resetWatchHistory to every connected node, each on its own thread
     * because of the blocking Tasks.await. Nodes that connect later receive no reset.
     */
    public final void resetHistoryOnWearDevices() {
        Timber.d("resetHistoryOnWearDevices()");
        if (nodeClient != null) {
            nodeClient
                    .getConnectedNodes()
                    .addOnCompleteListener(
                            new OnCompleteListener() {
                                @Override
                                public void onComplete(Task task) {
                                    if (task.isSuccessful()) {
                                        connectedNodes = (List) task.getResult();
                                        final MessageClient messageClient =
                                                Wearable.getMessageClient(requireActivity());

                                        if (connectedNodes.size() > 0) {
                                            // Send a message to all nodes in parallel
                                            for (final Node node : (List<Node>) connectedNodes) {
                                                new Thread(
                                                        new Runnable() {
                                                            private Task
                                                            sendTask;

                                                            public void run() {
                                                                this.sendTask =
                                                                        messageClient.sendMessage(
                                                                                node.getId(), "/resetWatchHistory", null);
                                                                try {
                                                                    Tasks.await(this.sendTask);
                                                                    if (!this.sendTask.isSuccessful()) {
                                                                        Timber.i(
                                                                                "Request reset history wear app failed to send message to watch: %s",
                                                                                this.sendTask.getException().getMessage());
                                                                    }
                                                                } catch (ExecutionException
                                                                        | InterruptedException e) {
                                                                    e.printStackTrace();
                                                                    Timber.i(
                                                                            "Failed to send reset history message to phone: %s",
                                                                            e.getMessage());
                                                                }
                                                            }
                                                        })
                                                        .start();
                                            }
                                        } else {
                                            // With no connected node this only logs; unlike
                                            // openAppOnWearDevices, no dialog is shown.
                                            Timber.i(
                                                    "Request Open wear app failed to send message to watch: not connected");
                                        }
                                    } else {
                                        Timber.d("Failed CapabilityApi: %s", task.getException());
                                    }
                                }
                            });

            Timber.d("Request Open wear app sent request to watch.");
        }
    }

    /**
     * Writes one data item at /setWatchPref that holds the interval as a long and the mode flag,
     * so the watch receives both together. The data layer carries the item to the nodes, and the
     * outcome is only logged. Nothing is sent while dataClient is null.
     */
    public final void sendIndependentModeToWatch(boolean independent, long autoUpdateInterval) {
        if (dataClient != null) {
            final PutDataMapRequest mapRequest = PutDataMapRequest.create("/setWatchPref");
            mapRequest.getDataMap().putLong("auto_update_interval", autoUpdateInterval);
            mapRequest.getDataMap().putBoolean("INDEPENDENT_MODE", independent);

            final PutDataRequest putDataRequest = mapRequest.asPutDataRequest();
            dataClient
                    .putDataItem(putDataRequest)
                    .addOnCompleteListener(
                            new OnCompleteListener() {
                                @Override
                                public void onComplete(Task task) {
                                    if (task.isSuccessful()) {
                                        Timber.d("Sync success key:/setWatchPref");
                                    } else {
                                        Timber.i("Sync failed key:/setWatchPref");
                                    }
                                }
                            });
        }
    }

    /**
     * Maps a preference key, compared without case, to its own data path, storing the value as an
     * int under the key name. low_hr goes to /setWatchPrefLowHr, high_hr to /setWatchPrefHighHr,
     * wear_require_acc to /setWatchPrefReqAcc, and the auto-stop key to
     * /setWatchPrefAutostopInterval. Other keys are ignored. Example: ("high_hr", "120") puts int
     * 120 at /setWatchPrefHighHr, while a value that is not a number throws NumberFormatException.
     */
    public final void syncPreferenceToWatch(final String key, String value) {
        if (dataClient != null) {
            if (key.equalsIgnoreCase("low_hr")) {
                PutDataMapRequest mapRequest = PutDataMapRequest.create("/setWatchPrefLowHr");
                mapRequest.getDataMap().putInt("low_hr", Integer.parseInt(value));

                PutDataRequest request = mapRequest.asPutDataRequest();
                dataClient.putDataItem(request).addOnCompleteListener(
                        new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {
                                if (task.isSuccessful()) {
                                    Timber.d("Sync success key:%s", key);
                                } else {
                                    Timber.i("Sync failed key:%s", key);
                                }
                            }
                        });
            } else if (key.equalsIgnoreCase("high_hr")) {
                PutDataMapRequest mapRequest = PutDataMapRequest.create("/setWatchPrefHighHr");
                mapRequest.getDataMap().putInt("high_hr", Integer.parseInt(value));

                PutDataRequest request = mapRequest.asPutDataRequest();
                dataClient.putDataItem(request).addOnCompleteListener(
                        new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {
                                if (task.isSuccessful()) {
                                    Timber.d("Sync success key:%s", key);
                                } else {
                                    Timber.i("Sync failed key:%s", key);
                                }
                            }
                        });
            } else if (key.equalsIgnoreCase("wear_require_acc")) {
                PutDataMapRequest mapRequest = PutDataMapRequest.create("/setWatchPrefReqAcc");
                mapRequest.getDataMap().putInt("wear_require_acc", Integer.parseInt(value));
                PutDataRequest request = mapRequest.asPutDataRequest();
                dataClient.putDataItem(request).addOnCompleteListener(
                        new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {
                                if (task.isSuccessful()) {
                                    Timber.d("Sync success key:%s", key);
                                } else {
                                    Timber.i("Sync failed key:%s", key);
                                }
                            }
                        });
            } else if (key.equalsIgnoreCase(
                    getString(R.string.settings_key_auto_stop_interval))) {
                // The data map key is the auto-stop string resource itself, the same text the
                // branch above matched.
                PutDataMapRequest mapRequest = PutDataMapRequest.create("/setWatchPrefAutostopInterval");
                mapRequest.getDataMap()
                        .putInt(
                                getString(R.string.settings_key_auto_stop_interval),
                                Integer.parseInt(value));

                PutDataRequest request = mapRequest.asPutDataRequest();
                dataClient.putDataItem(request).addOnCompleteListener(
                        new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {
                                if (task.isSuccessful()) {
                                    Timber.d("Sync success key:%s", key);
                                } else {
                                    Timber.i("Sync failed key:%s", key);
                                }
                            }
                        });
            }
        }
    }

    /**
     * For each known key, a non-null value is stored and synced, while null only reads the stored
     * value. Either way the value is mapped to an index into the key's entries array, and that
     * entry becomes the summary. auto_update_interval, auto_stop_interval, high_hr and low_hr are
     * handled in the switch; wear_require_acc and measure_source are handled in the checks after
     * it; other keys do nothing. The key must name a ListPreference in the loaded layout.
     */
    public final void updatePreferenceSummary(String key, String value) {
        ListPreference listPreference = findPreference(key);

        // Update text summary of setting input
        switch (key) {
            case "auto_update_interval":
                String updateInterval = value;
                if (updateInterval != null) {
                    // Stored first, because the watch message and the scheduler read the interval
                    // back from the store.
                    settings.setAutoUpdateInterval(updateInterval);
                    settings.setAutoUpdateInterval(updateInterval);

                    // Send to watch
                    sendIndependentModeToWatch(
                            settings.isWearIndependentMode(), Long.parseLong(settings.getAutoUpdateInterval()));
                    // The measure alarm starts anew at this interval; "-1" cancels it.
                    ReminderScheduler scheduler = new ReminderScheduler(requireContext());
                    scheduler.cancelAutoUpdate();
                    scheduler.scheduleNext();
                } else {
                    updateInterval = settings.getAutoUpdateInterval();
                }
                String[] updateIntervalEntries =
                        getResources().getStringArray(R.array.auto_update_entries);
                int autoUpdateIndex = 0;
                // Values map to positions in auto_update_entries, so "30" gives index 6. A value
                // with no case keeps index 0, the first entry.
                switch (updateInterval) {
                    case "-1":
                        autoUpdateIndex = 0;
                        break;
                    case "1":
                        autoUpdateIndex = 1;
                        break;
                    case "3":
                        autoUpdateIndex = 2;
                        break;
                    case "5":
                        autoUpdateIndex = 3;
                        break;
                    case "10":
                        autoUpdateIndex = 4;
                        break;
                    case "15":
                        autoUpdateIndex = 5;
                        break;
                    case "30":
                        autoUpdateIndex = 6;
                        break;
                    case "60":
                        autoUpdateIndex = 7;
                        break;
                    case "180":
                        autoUpdateIndex = 8;
                        break;
                    case "360":
                        autoUpdateIndex = 9;
                        break;
                    case "720":
                        autoUpdateIndex = 10;
                        break;
                    case "1140":
                        autoUpdateIndex = 11;
                        break;
                }
                listPreference.setSummary(updateIntervalEntries[autoUpdateIndex]);
                break;

            case "auto_stop_interval":
                String stopInterval = value;
                if (stopInterval != null) {
                    settings.setAutoStopInterval(stopInterval);
                    // Only the auto-stop value goes through syncPreferenceToWatch here. The
                    // auto-update interval is sent together with the independent mode flag
                    // instead.
                    syncPreferenceToWatch(key, stopInterval);
                } else {
                    stopInterval = settings.getAutoStopInterval();
                }
                String[] stopIntervalEntries =
                        getResources().getStringArray(R.array.auto_stop_entries);
                int autoStopIndex = 0;
                // Example: "120" shows auto_stop_entries[3]; an unmatched value shows the first
                // entry.
                switch (stopInterval) {
                    case "15":
                        autoStopIndex = 0;
                        break;
                    case "30":
                        autoStopIndex = 1;
                        break;
                    case "60":
                        autoStopIndex = 2;
                        break;
                    case "120":
                        autoStopIndex = 3;
                        break;
                    case "7200":
                        autoStopIndex = 4;
                        break;
                }
                listPreference.setSummary(stopIntervalEntries[autoStopIndex]);
                break;

            case "high_hr":
                String highHr = value;
                if (highHr != null) {
                    settings.setHighHr(highHr);
                    // Sent as an int, so "-1" is sent as -1 like any other value.
                    syncPreferenceToWatch(key, highHr);

                } else {
                    highHr = settings.getHighHr();
                }
                String[] highHrEntries = getResources().getStringArray(R.array.high_hr_entries);
                int highHrIndex = 0;
                // Indices follow the order of high_hr_entries: "-1" first, then 80 to 170 in steps
                // of 10. For example, "110" gives index 4.
                switch (highHr) {
                    case "-1":
                        highHrIndex = 0;
                        break;
                    case "80":
                        highHrIndex = 1;
                        break;
                    case "90":
                        highHrIndex = 2;
                        break;
                    case "100":
                        highHrIndex = 3;
                        break;
                    case "110":
                        highHrIndex = 4;
                        break;
                    case "120":
                        highHrIndex = 5;
                        break;
                    case "130":
                        highHrIndex = 6;
                        break;
                    case "140":
                        highHrIndex = 7;
                        break;
                    case "150":
                        highHrIndex = 8;
                        break;
                    case "160":
                        highHrIndex = 9;
                        break;
                    case "170":
                        highHrIndex = 10;
                        break;
                }
                listPreference.setSummary(highHrEntries[highHrIndex]);
                break;

            case "low_hr":
                String lowHr = value;
                if (lowHr != null) {
                    settings.setLowHr(lowHr);
                    syncPreferenceToWatch(key, lowHr);
                } else {
                    lowHr = settings.getLowHr();
                }
                String[] lowHrEntries = getResources().getStringArray(R.array.low_hr_entries);
                int lowHrIndex = 0;
                // Example: "50" gives index 3 in low_hr_entries; anything unmatched falls back to
                // index 0.
                switch (lowHr) {
                    case "-1":
                        lowHrIndex = 0;
                        break;
                    case "40":
                        lowHrIndex = 1;
                        break;
                    case "45":
                        lowHrIndex = 2;
                        break;
                    case "50":
                        lowHrIndex = 3;
                        break;
                    case "55":
                        lowHrIndex = 4;
                        break;
                    case "60":
                        lowHrIndex = 5;
                        break;
                }
                listPreference.setSummary(lowHrEntries[lowHrIndex]);
                break;
        }

        // Handled outside the switch with the same store, sync and summary steps. "1" to "3" map
        // to indices 0 to 2.
        if (key.equals("wear_require_acc")) {
            String wearReqAcc = value;
            if (wearReqAcc != null) {
                settings.setWearAccuracy(wearReqAcc);
                syncPreferenceToWatch(key, wearReqAcc);

            } else {
                wearReqAcc = settings.getWearAccuracy();
            }
            String[] accuracyEntries = getResources().getStringArray(R.array.acc_hr_entries);
            int accIndex = 0;
            switch (wearReqAcc) {
                case "1":
                    accIndex = 0;
                    break;
                case "2":
                    accIndex = 1;
                    break;
                case "3":
                    accIndex = 2;
                    break;
            }
            listPreference.setSummary(accuracyEntries[accIndex]);
        }

        // Stored but not synced. The value is parsed and used as the array index itself, so "2"
        // shows sensor_src_entries[2], and the value must be a valid index.
        if (key.equals("measure_source")) {

            String measureSource = value;
            if (measureSource != null) {
                settings.setMeasureSource(measureSource);
            } else {
                measureSource = settings.getMeasureSource();
            }
            listPreference.setSummary(
                    getResources()
                            .getStringArray(R.array.sensor_src_entries)[
                            Integer.parseInt(measureSource)]);
        }
    }

    /**
     * Once either button sets isShowWearMessage, later calls return at the top, so each install
     * shows a wear dialog at most once until the flag changes. The type picks the icon, title and
     * message: 0 for no link, 1 for a missing app, 2 for permission info and 3 for not connected.
     * Only type 1 labels the positive button as install.
     */
    public final void showWearDialog(final int type) {
        if (settings.isShowWearMessage()) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setPositiveButton(type == 1 ? R.string.wear_install : android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                settings.setShowWearMessage(true);

                                // The positive button acts by type: 1 sends the store request to
                                // nodes without the app, 2 opens the app on every connected node,
                                // and 0 just dismisses. Type 3 has no case and relies on the
                                // button closing the dialog.
                                switch (type) {
                                    case 0:
                                        dialog.dismiss();
                                        break;

                                    case 1:
                                        openPlayStoreOnWearDevicesWithoutApp();
                                        dialog.dismiss();
                                        break;

                                    case 2:
                                        openAppOnWearDevices();
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.setShowWearMessage(true);
                        dialog.dismiss();
                    }
                });
        switch (type) {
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

        builder.create().show();
    }

    /**
     * Purchase prompt for history features. OK closes it, and the neutral purchase button opens
     * RemoveAdsActivity.
     */
    public final void showExportHistoryDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setMessage(R.string.export_history_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.purchase, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(requireActivity(), RemoveAdsActivity.class));
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Same layout as showExportHistoryDialog but with the wear option message. It appears when the
     * auto_update_interval listener refuses a short interval.
     */
    public final void showWearOptionDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage(R.string.wear_option_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.purchase, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(requireActivity(), RemoveAdsActivity.class));
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Opens the consent privacy options form and passes its result to showResultError.
     */
    public void showEuConsentForm() {
        consentManager.showPrivacyOptionsForm(requireActivity(), result -> {
            showResultError(result);
        });
    }

    /**
     * Any existing EXPORT_FRAGMENT is removed first, and executePendingTransactions runs the
     * removal at once so it is gone before the new dialog is added under the same tag. show throws
     * IllegalStateException once the fragment manager has saved its state, and that case is
     * dropped without a message.
     */
    public void showExportFragment() {
        Fragment fragment = getFragmentManager().findFragmentByTag("EXPORT_FRAGMENT");
        if (fragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove((DateRangeFragment) fragment);
            transaction.commit();
            getFragmentManager().executePendingTransactions();
        }
        DialogFragment exportFragment = new DateRangeFragment();
        try {
            exportFragment.show(getFragmentManager(), "EXPORT_FRAGMENT");
        } catch (IllegalStateException ex) {
            // no error needed
        }
    }

    /**
     * typeConstant 0, 1 and 2 choose the camera, sensor and storage texts; any other value leaves
     * the title and message unset. The dialog cannot be cancelled by back or an outside tap, so
     * the user must press OK, which does nothing beyond closing it.
     */
    public final void showPermissionRationale(int typeConstant) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        if (typeConstant == 0) {
            builder.setTitle(getString(R.string.error_camera_permission));
            builder.setMessage(getString(R.string.error_camera_warn_permission));
        } else if (typeConstant == 1) {
            builder.setTitle(getString(R.string.error_sensor_permission));
            builder.setMessage(getString(R.string.error_sensor_warn_permission));
        } else if (typeConstant == 2) {
            builder.setTitle(getString(R.string.error_write_sd_permission));
            builder.setMessage(getString(R.string.error_write_sd_warn_permission));
        }
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    /**
     * Delegates to ExportHelper's picker with the activity. Used by the import_db entry and by the
     * retry after an invalid file choice.
     */
    public final void startDatabaseImport() {
        dataManager.startDatabaseImportPicker(requireActivity());
    }

    /**
     * Combines the two asynchronous results into wear state, doing nothing while either one is
     * null. Connected [A, B] with {A} gives wearConnected true, allNodesHaveApp false and a remote
     * install; connected [A] with {A} sets both flags true. Only the sizes are compared, and with
     * nothing connected only wearConnected changes, so allNodesHaveApp keeps its previous value.
     */
    public final void verifyNodeAndUpdateUI() {
        Timber.d("verifyNodeAndUpdateUI()");
        // Verify that all required data items have been received.
        if (nodesWithApp == null || connectedNodes == null) {
            // Results not returned yet; verification runs again when the capability
            // listener or node client results are returned.
            Timber.d("Waiting on Results for both connected nodes and nodes with app");
        } else if (connectedNodes.isEmpty()) {
            Timber.d("NO WEAR DEVICES");

            wearConnected = false;
        } else if (nodesWithApp.isEmpty()) {
            Timber.d("MISSING WEAR APP");

            wearConnected = true;
            allNodesHaveApp = false;
            // A remote install is started for the connected nodes that do not report the app.
            installAppOnNodesWithoutApp();
        } else if (nodesWithApp.size() < connectedNodes.size()) {
            // Some but not all nodes report the app, which has the same outcome as none reporting
            // it.
            wearConnected = true;
            allNodesHaveApp = false;
            installAppOnNodesWithoutApp();
        } else {
            wearConnected = true;
            allNodesHaveApp = true;
        }
    }

    /**
     * Static so the consent callback can call it without a fragment instance. A null result means
     * no error and logs nothing.
     */
    public static void logResult(FormError result) {
        if (result != null) {
            Timber.w("%s: %s", result.getErrorCode(), result.getMessage());
        }
    }
}
