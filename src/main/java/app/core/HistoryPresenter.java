package app.core;

import android.os.Handler;
import android.os.Looper;

import com.garteno.heartrate.data.database.AppDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Loads the history of the tab: the records of one type (every record for an empty key), newest
 * first, grouped by the day they were measured, and hands them to the view on the main thread.
 */
public class HistoryPresenter extends AdPresenter<HistoryView> {
    public final HeartRateRepository repository;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HistoryPresenter(HeartRateRepository repository) {
        this.repository = repository;
    }

    public void applySortFilter(String key) {
        if (view != null) {
            view.showProgress();
        }
        AppDatabase.databaseExecutor.execute(() -> {
            List<HeartRateRecord> records = repository.queryByKey(key);
            List<HeartRateRecord> parents = new ArrayList<>();
            HashMap<HeartRateRecord, List<HeartRateRecord>> children = new HashMap<>();
            Calendar day = Calendar.getInstance();
            int lastDay = -1;
            for (HeartRateRecord record : records) {
                day.setTimeInMillis(record.getTimestamp());
                int thisDay = day.get(Calendar.YEAR) * 1000 + day.get(Calendar.DAY_OF_YEAR);
                if (parents.isEmpty() || thisDay != lastDay) {
                    parents.add(record);
                    children.put(record, new ArrayList<>());
                    lastDay = thisDay;
                }
                children.get(parents.get(parents.size() - 1)).add(record);
            }
            mainHandler.post(() -> {
                // The spinner goes first: showContent shows the list, and showList then hides
                // it again when there is nothing to show.
                if (view != null) {
                    view.showContent();
                    view.showList(parents, children);
                    view.showChart(new ArrayList<>(records));
                }
            });
        });
    }
}
