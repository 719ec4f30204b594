/*
 * Declares the stored-record operations an implementation must supply: inserting one record,
 * deleting one or all, changing a record's note and type, and reading records by id, test time,
 * type, time range, count limit or combinations of these. It also declares reads for the newest
 * record and for every record.
 */
package app.core;

import java.util.List;

/**
 * Queries of the history table; HistoryDaoImpl holds their SQL.
 */
public interface HeartRateDao {
    long insert(HeartRateRecord record);

    void deleteAll();

    void deleteById(long id);

    void updateNoteAndType(long id, String note, String type);

    HeartRateRecord findByTimeTested(long timeTested);

    List<HeartRateRecord> getByTimeRangeTypeLimit(long start, long end, String type, int limit);

    List<HeartRateRecord> getFirst(int limit);

    List<HeartRateRecord> getByTimeRangeAndType(long start, long end, String type);

    List<HeartRateRecord> getByTimeRangeLimit(long start, long end, int limit);

    List<HeartRateRecord> getByType(String type);

    List<HeartRateRecord> getSinceTime(long since);

    List<HeartRateRecord> getByTimeRange(long start, long end);

    HeartRateRecord getNewest();

    List<HeartRateRecord> getAll();

    HeartRateRecord getById(long id);
}
