/*
 * Maps HeartRateRecord objects to and from rows of the heart_rate table. insert writes one
 * record's fields as columns, and getPendingRecords reads back the rows with sync 0, ordered by
 * time_tested. Both go through the given DatabaseHelper and open its writable or readable database
 * on each call.
 */
package common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the records of the watch's database (see DatabaseHelper).
 */
public class HeartRateDataSource {
    private final DatabaseHelper helper;

    public HeartRateDataSource(Context context, DatabaseHelper helper) {
        this.helper = helper;
    }

    /**
     * Answers the new row id, or -1 when the insert failed.
     */
    public long insert(HeartRateRecord record) {
        // The id is not put, so SQLite assigns _id through AUTOINCREMENT and the record's own id
        // plays no part.
        ContentValues values = new ContentValues();
        values.put("result", record.getResult());
        values.put("type", record.getType());
        values.put("time_tested", record.getTimeTested());
        values.put("time_created", record.getTimeCreated());
        values.put("note", record.getNote());
        values.put("sync", record.getSync());
        return helper.getWritableDatabase().insert(DatabaseHelper.TABLE, null, values);
    }

    /**
     * The records still to be sent to the phone (sync 0), oldest first.
     */
    public List<HeartRateRecord> getPendingRecords() {
        List<HeartRateRecord> records = new ArrayList<>();
        // Try-with-resources closes the cursor even when getColumnIndexOrThrow throws
        // IllegalArgumentException for a missing column.
        try (Cursor cursor = helper.getReadableDatabase().query(DatabaseHelper.TABLE, null, "sync = ?",
                new String[]{"0"}, null, null, "time_tested")) {
            while (cursor.moveToNext()) {
                HeartRateRecord record = new HeartRateRecord();
                record.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                record.setResult(cursor.getInt(cursor.getColumnIndexOrThrow("result")));
                record.setType(cursor.getString(cursor.getColumnIndexOrThrow("type")));
                record.setTimeTested(cursor.getLong(cursor.getColumnIndexOrThrow("time_tested")));
                record.setTimeCreated(cursor.getLong(cursor.getColumnIndexOrThrow("time_created")));
                record.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
                record.setSync(cursor.getInt(cursor.getColumnIndexOrThrow("sync")));
                records.add(record);
            }
        }
        // With no pending rows this is an empty list, never null.
        return records;
    }
}
