package app.core;

import android.content.Context;

import com.garteno.heartrate.data.database.AppDatabase;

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
                list = dao.queryRangeByKeyLimited(timeFrom, timeTo, filter, limit);
            else
                list = dao.queryRangeByKey(timeFrom, timeTo, filter);
        } else {
            if (limit > 0)
                list = dao.queryRangeLimited(timeFrom, timeTo, limit);
            else
                list = dao.queryRange(timeFrom, timeTo);
        }
        return list;
    }

    public HeartRateRecord getAll() {
        return dao.getRecord();
    }


    /**
     * True whenever findByTime returns anything non-null for this timestamp.
     */
    public boolean exists(long timestamp) {
        return dao.findByTime(timestamp) != null;
    }

    public List queryByTime(long timestamp) {
        return dao.queryByTime(timestamp);
    }

    public List queryByKey(String key) {
        // An empty key returns every record, not an empty list.
        return StringUtils.isNotEmpty(key) ? dao.queryByKey(key) : dao.queryAll();
    }

    public List queryTop(int max) {
        return dao.queryTop(max);
    }

    public long insert(HeartRateRecord newRecord) {
        return dao.insert(newRecord);
    }

    public void update(long timestamp, String key, String value) {
        dao.update(timestamp, key, value);
    }

    public void delete(long timestamp) {
        dao.delete(timestamp);
    }

    public void clear() {
        dao.deleteAll();
    }

    public List getForId(long id) {
        return dao.findById(id).getRecords();
    }


}
