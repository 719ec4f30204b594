package app.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The history tab as its presenter sees it.
 */
public interface HistoryView {
    void showProgress();

    void showContent();

    /**
     * parentList holds the first record of each day, childMapList each day's records under it.
     */
    void showList(List<HeartRateRecord> parentList, HashMap<HeartRateRecord, List<HeartRateRecord>> childMapList);

    void showChart(ArrayList<HeartRateRecord> records);
}
