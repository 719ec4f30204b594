/*
 * Imports heart-rate readings from Google Fit into the app's local database through one shared
 * instance. An activity is attached first, which also injects the preference and database managers
 * when they are missing. Work is queued as Runnables, and the Fit client is built and connected on
 * demand; queued work runs only once the client reports it is connected. The sync task reads
 * hourly aggregates for the last twelve weeks, writes every returned data set through saveDataSet,
 * and then tells the user how many points were copied or that the sync failed. The auth-pending
 * flag is static and survives recreation through the saveState and restoreState bundle calls.
 */
package com.garteno.heartrate.data.api;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.garteno.heartrate.R;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import common.ApiClients;
import common.AppModule;
import common.DataField;
import common.DateFormats;
import common.FieldValue;
import common.FitConnectionCallbacks;
import common.FitConnectionFailedListener;
import common.FitnessApis;
import common.FitnessClient;
import common.HeartRateDatabase;
import common.HeartRateRequestAction;
import common.Injected;
import common.Injector;
import common.PrefManager;
import common.ReadRequest;
import common.ReadResult;

/**
 * Singleton holding the attached activity, the Fit client, the queue of pending actions and the
 * import counters shared by the sync task.
 */
public class GoogleFitStorage {

	/**
	 * Both injected fields are filled by attachActivity when null, so they must not be used before
	 * an activity is attached.
	 */
	@Injected public PrefManager mPrefManager;
	@Injected public HeartRateDatabase.DataManager mDataManager;

	public Activity activity;
	/**
	 * Counts data points written by saveDataSet, not database inserts; it is reported in the
	 * success toast and zeroed only by resetSavedCount.
	 */
	private int savedCount = 0;

	private static GoogleFitStorage instance;
	/**
	 * Makes prepareImport run once per import run; clearDataFlag clears it so the next run
	 * prepares again.
	 */
	private boolean dataManagerStarted = false;
	/**
	 * Incremented each time the auth request with code 1122 returns without RESULT_OK; nothing
	 * here resets it.
	 */
	public int authFailures = 0;

	public FitnessClient fitClient = null;
	/**
	 * Drained in insertion order by flushPending and cleared only after every action has run.
	 */
	public ArrayList<Runnable> pendingActions = new ArrayList<>();
	private ArrayList<Object> pendingObjects = new ArrayList<>();

	/**
	 * Static, so it outlives any single activity; saveState and restoreState persist it under
	 * "auth_state_pending".
	 */
	private static boolean authPending = false;

	public static boolean isAuthPending() {
		return authPending;
	}

	public final void attachActivity(final Activity activity) {
		this.activity = activity;

		// Injection happens only when a field is still null, so attaching a new activity later
		// keeps the existing managers.
		if (mPrefManager == null || mDataManager == null) {
			Injector.Builder componentBuilder = Injector.builder();
			componentBuilder.appModule = new AppModule((Application) activity.getApplicationContext());
			componentBuilder.build().inject(this);
		}
	}

	/**
	 * Handle the result of the Google Fit auth request, and clear the pending flag
	 */
	public final void onActivityResult(final int requestCode, final int resultCode) {
		// Results that arrive before connectFit has built a client are dropped, and authPending
		// then stays set.
		if (fitClient == null) return;

		if (requestCode == 1122) {
			authPending = false;

			// A granted auth connects only if the "googleFit" preference is on and the client is
			// neither connecting nor already connected, so repeated results do not start a second
			// connect.
			if (resultCode == Activity.RESULT_OK) {
				if (!fitClient.isConnecting() && !fitClient.isConnected()
						&& mPrefManager.settings.preferences.getBoolean("googleFit", false)) {
					fitClient.connect();
				}
			} else {
				// auth was not granted
				authFailures++;
			}
		}
	}

	public static void restoreState(final Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			authPending = savedInstanceState.getBoolean("auth_state_pending");
		}
	}

	public static void saveState(final Bundle outState) {
		outState.putBoolean("auth_state_pending", authPending);
	}

	/**
	 * Locking on the class makes concurrent first calls share one instance.
	 */
	public static GoogleFitStorage getInstance() {
		synchronized (GoogleFitStorage.class) {
			if (instance == null) {
				instance = new GoogleFitStorage();
			}

			return instance;
		}
	}

	private GoogleFitStorage() {

	}

	/**
	 * Flag that we're waiting for auth result
	 */
	public static boolean markAuthPending() {
		return authPending = true;
	}

	/**
	 * Build the Google Fit client for the attached activity, if not built yet
	 */
	public final void connectFit() {
		// The client is built once; a later activity attached to the singleton keeps the client
		// built for the first one.
		if (fitClient == null) {
			ApiClients.Builder builder = new ApiClients.Builder(activity)
					.addApi(FitnessApis.HISTORY_API)
					.addApi(FitnessApis.CONFIG_API);

			// Asks for write access to fitness body data alongside the history and config APIs.
			Scope scope = new Scope("https://www.googleapis.com/auth/fitness.body.write");
			builder.scopes.add(scope);

			builder.connectionCallbacks.add(new FitConnectionCallbacks(this));
			builder.failedListeners.add(new FitConnectionFailedListener(this));

			fitClient = builder.build();
		}
	}

	/**
	 * Perform pending Runnable actions when Google Fit is connected
	 */
	public final void flushPending() {
		// When connected, every queued action runs on the calling thread; otherwise a connect is
		// started unless one is already in progress, and the queue is kept.
		if (fitClient != null && fitClient.isConnected()) {
			for (Runnable r : pendingActions) {
				r.run();
			}

			pendingActions.clear();
		} else if (fitClient != null && !fitClient.isConnecting()) {
			fitClient.connect();
		}
	}

	public final void requestHeartRates(final Date since, final int totalDays) {
		HeartRateRequestAction connectThread = new HeartRateRequestAction(this, since, totalDays);
		// The action is queued before connecting, so it runs immediately if the client is already
		// connected, or stays queued otherwise.
		pendingActions.add(connectThread);

		connectFit();
		flushPending();
	}

	public static void setGoogleFitLogEnabled(GoogleFitStorage storage, boolean enabled) {
		// The preference is written only when it differs from the requested value, so passing the
		// current value here changes nothing.
		if (storage.mPrefManager.settings.preferences.getBoolean("googleFitLog", false) != enabled) {
			storage.mPrefManager.settings.preferences.edit().putBoolean("googleFitLog", enabled).apply();
		}
	}

	public static FitnessClient getFitClient(GoogleFitStorage storage) {
		return storage.fitClient;
	}

	/**
	 * Always returns 0, the value just stored.
	 */
	public static int resetSavedCount(GoogleFitStorage storage) {
		storage.savedCount = 0;
		return storage.savedCount;
	}

	/**
	 * Always returns false, so the next saveDataSet calls prepareImport again.
	 */
	public static boolean clearDataFlag(GoogleFitStorage storage) {
		storage.dataManagerStarted = false;
		return storage.dataManagerStarted;
	}

	/**
	 * Stores the heart rate values of each DataPoint in the DataSet
	 */
	private void saveDataSet(final DataSet dataSet) {
		SimpleDateFormat fmt = DateFormats.dateTime(activity);
		for (DataPoint dp : Collections.unmodifiableList(dataSet.ॱ)) {

			// prepareImport runs before the first point of a run is inserted; an empty data set
			// never triggers it.
			if (!dataManagerStarted) {
				mDataManager.prepareImport();
				dataManagerStarted = true;
			}

			fmt.format(TimeUnit.MILLISECONDS.convert(dp.ˏ, TimeUnit.NANOSECONDS));
			fmt.format(TimeUnit.MILLISECONDS.convert(dp.ˋ, TimeUnit.NANOSECONDS));

			for (DataField field : dp.ˎ.ˏ.ᶥ) {
				StringBuilder line = new StringBuilder("\tField: ").append(field.name).append(" Value: ");
				line.append(dp.ˊ[dp.ˎ.ˏ.ˊ(field)]);
			}

			try {
				// Both values are converted from nanoseconds to milliseconds before comparing, so
				// they count as equal when they fall within the same millisecond.
				if (TimeUnit.MILLISECONDS.convert(dp.ˏ, TimeUnit.NANOSECONDS)
						== TimeUnit.MILLISECONDS.convert(dp.ˋ, TimeUnit.NANOSECONDS)) {
					// start and end are the same: store the first value only
					FieldValue value = dp.ˊ[dp.ˎ.ˏ.ˊ(dp.ˎ.ˏ.ᶥ.get(0))];
					// A value whose format is not 2 throws, and the catch below skips the rest of
					// this point, so it is neither inserted nor counted.
					if (value.format != 2) {
						throw new IllegalStateException("Value is not in float format");
					}
					// The float is cast to int, which truncates: 72.9 is stored as 72.
					mDataManager.insert(TimeUnit.MILLISECONDS.convert(dp.ˏ, TimeUnit.NANOSECONDS),
							TimeUnit.MILLISECONDS.convert(dp.ˏ, TimeUnit.NANOSECONDS), "heartrate",
							(int) value.floatValue, "");
					savedCount++;
				} else {
					// store the first value at the start time and the second value at the end time
					FieldValue first = dp.ˊ[dp.ˎ.ˏ.ˊ(dp.ˎ.ˏ.ᶥ.get(0))];
					if (first.format != 2) {
						throw new IllegalStateException("Value is not in float format");
					}
					// Here one point yields two rows; if the second value fails the format check,
					// the first row stays inserted but savedCount is not incremented.
					mDataManager.insert(TimeUnit.MILLISECONDS.convert(dp.ˏ, TimeUnit.NANOSECONDS),
							TimeUnit.MILLISECONDS.convert(dp.ˏ, TimeUnit.NANOSECONDS), "heartrate",
							(int) first.floatValue, "");
					FieldValue second = dp.ˊ[dp.ˎ.ˏ.ˊ(dp.ˎ.ˏ.ᶥ.get(1))];
					if (second.format != 2) {
						throw new IllegalStateException("Value is not in float format");
					}
					mDataManager.insert(TimeUnit.MILLISECONDS.convert(dp.ˋ, TimeUnit.NANOSECONDS),
							TimeUnit.MILLISECONDS.convert(dp.ˋ, TimeUnit.NANOSECONDS), "heartrate",
							(int) second.floatValue, "");
					// A point producing two rows still adds only 1, so 3 such points give
					// savedCount 3 with 6 rows.
					savedCount++;
				}
			} catch (Exception ignored) {}
		}
	}

	/**
	 * AsyncTask that shows a blocking progress dialog, reads Fit history in the background, and
	 * reports the result on the UI thread.
	 */
	public final class FitSyncTask extends AsyncTask {
		private boolean succeeded = false;
		private ProgressDialog progressDialog = null;
		private GoogleFitStorage owner = GoogleFitStorage.this;
		@Override
		protected final Object doInBackground(Object[] params) {
			succeeded = false;

			// With the "googleFitLog" preference off, no request is made and false is returned,
			// which shows the failure toast.
			if (owner.mPrefManager.settings.preferences.getBoolean("googleFitLog", false)) {

				FitnessClient client = GoogleFitStorage.getFitClient(owner);
				if (client == null) return succeeded;

				// Build out query to execute on Google Fit getting all data over the last 12 weeks
				ReadRequest request;
				{
					Calendar cal = Calendar.getInstance();
					cal.setTime(new Date());
					long endTime = cal.getTimeInMillis();
					// Moving the calendar back 12 weeks puts the start 84 days before the end
					// time.
					cal.add(Calendar.WEEK_OF_YEAR, -12);
					long startTime = cal.getTimeInMillis();

					SimpleDateFormat fmt = DateFormats.dateTime(owner.activity);
					fmt.format(startTime);
					fmt.format(endTime);

					ReadRequest.Builder builder = new ReadRequest.Builder();

					DataType inputType = DataType.ॱˋ;
					DataType aggregateType = DataType.ˏˏ;

					// The input type is checked against the detailed types first, because the same
					// type cannot be both detailed and aggregated.
					if ((!builder.dataTypes.contains(inputType))) {
						// all good
					} else throw new IllegalStateException("Cannot add the same data type as aggregated and detailed");

					List<DataType> possibleResults = DataType.ˊ(inputType);
					if (possibleResults.isEmpty()) {
						throw new IllegalArgumentException(String.format("Unsupported input data type specified for aggregation: %s", inputType));
					}
					if (!possibleResults.contains(aggregateType)) {
						throw new IllegalArgumentException(String.format("Invalid output aggregate data type specified: %s -> %s", inputType, aggregateType));
					}

					// Adding an aggregated type is what makes a bucketing strategy mandatory in
					// the check further down.
					if (!builder.aggregatedDataTypes.contains(inputType)) {
						builder.aggregatedDataTypes.add(inputType);
					}

					TimeUnit timeUnit = TimeUnit.HOURS;
					if (builder.bucketType == 0) {
						// all good
					} else throw new IllegalArgumentException(String.format("Bucketing strategy already set to %s", builder.bucketType));
					builder.bucketType = 1;
					// Each bucket spans one hour, 3,600,000 ms, so twelve weeks gives up to 2,016
					// buckets.
					builder.bucketDurationMillis = timeUnit.toMillis(1L);

					{
						builder.startTime = TimeUnit.MILLISECONDS.toMillis(startTime);
						builder.endTime = TimeUnit.MILLISECONDS.toMillis(endTime);
					}

					builder.serverQueriesEnabled = true;

					if (builder.dataSources.isEmpty() && builder.dataTypes.isEmpty()
							&& builder.aggregatedDataSources.isEmpty() && builder.aggregatedDataTypes.isEmpty()) {
						throw new IllegalStateException("Must add at least one data source (aggregated or detailed)");
					}

					// Both times must be positive and the end strictly after the start; the
					// twelve-week window always meets this.
					if (builder.startTime > 0) {
						// all good
					} else throw new IllegalStateException(String.format("Invalid start time: %s", builder.startTime));
					if (builder.endTime > 0 && builder.endTime > builder.startTime) {
						// all good
					} else throw new IllegalStateException(String.format("Invalid end time: %s", builder.endTime));

					// Aggregation is requested here, so with bucketType 1 the strategy check
					// passes, while bucketType 0 would throw.
					final boolean noAggregation = builder.aggregatedDataSources.isEmpty() && builder.aggregatedDataTypes.isEmpty();

					// a bucketing strategy is required exactly when aggregating
					if (!(noAggregation && builder.bucketType == 0 || !noAggregation && builder.bucketType != 0)) {
						throw new IllegalStateException("Must specify a valid bucketing strategy while requesting aggregation");
					}

					request = new ReadRequest(builder, (byte) 0);
				}

				// Blocks the background thread until the history read returns.
				ReadResult dataReadResult = (ReadResult) FitnessApis.HistoryApi.readData(client, request).await(TimeUnit.MINUTES);

				// Bucketed results are preferred; the flat data-set list is read only when there
				// are no buckets.
				if (dataReadResult.buckets.size() > 0) {
					dataReadResult.buckets.size();

					for (Bucket bucket : dataReadResult.buckets) {
						List<DataSet> dataSets = bucket.ʽ;
						for (DataSet dataSet : dataSets) {
							// STORE DATA SET:
							owner.saveDataSet(dataSet);
						}
					}
				} else if (dataReadResult.dataSets.size() > 0) {
					dataReadResult.dataSets.size();

					for (DataSet dataSet : dataReadResult.dataSets) {
						// STORE DATA SET:
						owner.saveDataSet(dataSet);
					}
				}

				// Success is reported even when no data came back, giving a toast with the current
				// count.
				succeeded = true;
			}

			return succeeded;
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// doInBackground always returns a Boolean, so this cast holds; an exception thrown in
			// the background ends the task before it gets here.
			boolean bool = (Boolean) result;
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// On success the copied count is shown and "updateHis" is set to true in preferences.
			if (bool) {
				// prompt user with how many data points just copied
				String text = String.format(owner.activity.getString(R.string.google_fit_copy), "" + owner.savedCount);
				Toast toast = Toast.makeText(owner.activity, text, Toast.LENGTH_LONG);
				toast.setText(text);
				toast.show();

				// flag that the history was updated
				owner.mPrefManager.settings.preferences.edit().putBoolean("updateHis", true).apply();
			} else {
				// prompt user of failed attempt:
				String text = owner.activity.getString(R.string.google_fit_fail);
				Toast toast = Toast.makeText(owner.activity, text, Toast.LENGTH_LONG);
				toast.setText(text);
				toast.show();
			}
		}

		@Override
		protected final void onPreExecute() {
			// The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
			progressDialog = new ProgressDialog(owner.activity);
			progressDialog.setMessage(owner.activity.getString(R.string.google_fit));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
}
