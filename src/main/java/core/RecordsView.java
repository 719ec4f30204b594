package core;

import java.util.List;

/**
 * The history chart screen as its presenter (AppOpenAdImpl) sees it.
 */
public interface RecordsView {
    void showLoadingLayout();

    void hideLoadingLayout();

    /**
     * Called when a load finds no records.
     */
    void showNoRecords();

    /**
     * The records of a load, oldest first, never empty.
     */
    void onRecordsLoaded(List records);
}
