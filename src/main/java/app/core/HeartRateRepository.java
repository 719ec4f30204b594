/*
 * Passes heart-rate history queries and edits to the DAO taken from the AppDatabase singleton.
 * queryRecords picks one of four DAO queries, depending on whether the type filter is non-empty
 * and whether limit is positive. The other methods each forward to a single DAO call.
 */
package app.core;

import android.content.Context;

import com.garteno.heartrate.data.database.AppDatabase;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

public class HeartRateRepository {

    public HeartRateDao dao;

    public HeartRateRepository(Context context) {
        dao = AppDatabase.getInstance(context).historyDao();
    }

    public List queryRecords(long timeFrom, long timeTo, String filter, int limit) {
        List list;
        // A null or empty filter means the type is not restricted.
        if (StringUtils.isNotEmpty(filter)) {
            // A limit of zero or below means no limit, e.g. a filter with limit 0 uses
            // getByTimeRangeAndType.
            if (limit > 0)
                list = dao.getByTimeRangeTypeLimit(timeFrom, timeTo, filter, limit);
            else
                list = dao.getByTimeRangeAndType(timeFrom, timeTo, filter);
        } else {
            if (limit > 0)
                list = dao.getByTimeRangeLimit(timeFrom, timeTo, limit);
            else
                list = dao.getByTimeRange(timeFrom, timeTo);
        }
        return list;
    }

    public HeartRateRecord getNewest() {
        return dao.getNewest();
    }


    public boolean exists(long timestamp) {
        // Existence is a null check on the record found for that exact timestamp.
        return dao.findByTimeTested(timestamp) != null;
    }

    public List queryByTime(long timestamp) {
        return dao.getSinceTime(timestamp);
    }

    public List queryByKey(String type) {
        // An empty type returns every record, not an empty list.
        return StringUtils.isNotEmpty(type) ? dao.getByType(type) : dao.getAll();
    }

    public List queryTop(int max) {
        return dao.getFirst(max);
    }

    public long insert(HeartRateRecord newRecord) {
        return dao.insert(newRecord);
    }

    public void update(long id, String note, String type) {
        dao.updateNoteAndType(id, note, type);
    }

    public void delete(long id) {
        dao.deleteById(id);
    }

    public void clear() {
        dao.deleteAll();
    }

    public List getReadings(long id) {
        // Loads the whole record by id and returns only its readings list.
        return dao.getById(id).getReadings();
    }


}
