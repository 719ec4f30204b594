package core;

import android.os.Handler;
import android.os.Looper;

import com.garteno.heartrate.data.database.AppDatabase;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.core.AdPresenter;
import app.core.ExportHelper;
import app.core.HeartRateRecord;
import app.core.HeartRateRepository;

/**
 * The history chart's presenter: loads the records of the last hours, off the main thread, and
 * hands them to the screen on the main thread, oldest first. Each start of the screen loads again
 * with the hours last asked for.
 */
public class AppOpenAdImpl extends AdPresenter<RecordsView> {
    public final HeartRateRepository repository;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The screen's first load limit (30 days), until it asks for more.
     */
    public int hours = 12 * 60;

    public AppOpenAdImpl(HeartRateRepository repository) {
        this.repository = repository;
    }

    @Override
    public void start(boolean firstStart) {
        loadRecords(hours);
    }

    /**
     * Loads the records created since now minus hours (ExportHelper.getTimeMillisAgo).
     */
    public void loadRecords(final int hours) {
        this.hours = hours;
        final RecordsView target = view;
        if (target == null) return;
        target.showLoadingLayout();
        AppDatabase.databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final List<HeartRateRecord> records = repository.queryByTime(ExportHelper.getTimeMillisAgo(hours));
                Collections.sort(records, new Comparator<HeartRateRecord>() {
                    @Override
                    public int compare(HeartRateRecord r1, HeartRateRecord r2) {
                        return Long.compare(r1.getTimestamp(), r2.getTimestamp());
                    }
                });
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A screen that stopped meanwhile gets nothing; its next start loads again.
                        if (view != target) return;
                        if (records.isEmpty()) {
                            target.showNoRecords();
                        } else {
                            target.onRecordsLoaded(records);
                        }
                        target.hideLoadingLayout();
                    }
                });
            }
        });
    }
}
