package app.core;

import android.content.Context;

import com.garteno.heartrate.data.database.AppDatabase;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

/**
 * Thin pass-through to the DAO from the AppDatabase instance.
 */
public class HeartRateRepository {

    public HeartRateDao dao;

    public HeartRateRepository(Context context) {
        dao = AppDatabase.getInstance(context).historyDao();
    }

    /**
     * An empty filter queries by time range alone. A limit of zero or less returns every match
     * instead of none.
     */
    public List queryRecords(long timeFrom, long timeTo, String filter, int limit) {
        List list;
        if (StringUtils.isNotEmpty(filter) == true) {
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

    public HeartRateRecord getAll() {
        return dao.getNewest();
    }


    /**
     * True whenever findByTime returns anything non-null for this timestamp.
     */
    public boolean exists(long timestamp) {
        return dao.findByTimeTested(timestamp) != null;
    }

    public List queryByTime(long timestamp) {
        return dao.getSinceTime(timestamp);
    }

    public List queryByKey(String key) {
        // An empty key returns every record, not an empty list.
        return StringUtils.isNotEmpty(key) ? dao.getByType(key) : dao.getAll();
    }

    public List queryTop(int max) {
        return dao.getFirst(max);
    }

    public long insert(HeartRateRecord newRecord) {
        return dao.insert(newRecord);
    }

    public void update(long timestamp, String key, String value) {
        dao.updateNoteAndType(timestamp, key, value);
    }

    public void delete(long timestamp) {
        dao.deleteById(timestamp);
    }

    public void clear() {
        dao.deleteAll();
    }

    public List getForId(long id) {
        return dao.getById(id).getReadings();
    }


}
