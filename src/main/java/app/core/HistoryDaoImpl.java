/*
 * Stores and reads heart rate history rows in the SQLite table history through the Room runtime,
 * copying each row to and from a HeartRateRecord with eight columns. The constructor builds one
 * insertion adapter and three reusable write statements, all tied to the shared AppDatabase. The
 * write methods insert, deleteAll, deleteById and updateNoteAndType each acquire one of these,
 * bind arguments, run it inside a transaction and then give it back. Every read method instead
 * takes a pooled RoomSQLiteQuery, binds its arguments and opens a cursor. It copies rows into new
 * HeartRateRecord objects, then closes the cursor and releases the query in a finally block. Every
 * public DAO method checks that it is not running on the main thread before touching the database.
 */
package app.core;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.garteno.heartrate.data.database.AppDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The insertion adapter and the shared statements are held as raw types, which is why unchecked
 * warnings are suppressed. The class implements HeartRateDao by issuing fixed SQL against the
 * history table, and the same eight-column mapping is repeated in each read method. Adding a
 * column means changing the INSERT list, bind, and every read block.
 */
@SuppressWarnings({"deprecation", "unchecked"})
public final class HistoryDaoImpl implements HeartRateDao {
  // Database that every statement and query runs against. It supplies the transactions, the
  // main-thread check and the connection that DBUtil.query reads from.
  public final AppDatabase __db;

  // Holds the INSERT OR IGNORE statement and binds a HeartRateRecord into its eight placeholders.
  // insert uses it only through insertAndReturnId.
  public final EntityInsertionAdapter __insertionAdapterOfHeartRateRecord;

  // Reusable statement that empties the table. It has no placeholders, so nothing is bound before
  // it runs.
  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Reusable statement whose single placeholder is the _id of the row to remove.
  public final SharedSQLiteStatement __preparedStmtOfDeleteById;

  // Reusable statement with three placeholders in the order note, type, _id. updateNoteAndType
  // binds them by those positions, so reordering the SQL would swap the values written.
  public final SharedSQLiteStatement __preparedStmtOfUpdateNoteAndType;

  // Only builds the statement holders. No SQL runs here; each holder supplies its query text
  // through createQuery when a statement is first needed.
  public HistoryDaoImpl(AppDatabase __db) {
    this.__db = __db;
    // Anonymous subclass that supplies the SQL text and the way one record is bound. The adapter
    // keeps its compiled statement for reuse between inserts.
    this.__insertionAdapterOfHeartRateRecord = new EntityInsertionAdapter<HeartRateRecord>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE makes a row that breaks a constraint be skipped without an error, so inserting
        // a record whose id already exists leaves the stored row unchanged. The column order here
        // fixes the placeholder positions used by bind: 1 _id, 2 type, 3 result, 4 fps, 5
        // time_created, 6 time_tested, 7 note, 8 waveform.
        return "INSERT OR IGNORE INTO `history` (`_id`,`type`,`result`,`fps`,`time_created`,`time_tested`,`note`,`waveform`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HeartRateRecord value) {
        // Each field is checked for null because bindLong, bindDouble and the other binders take
        // primitives or non-null values, and unboxing a null would throw. A null id is written as
        // SQL NULL, so the database decides the key under the column's own rules; a non-null id is
        // written as given.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        if (value.type == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.type);
        }
        if (value.result == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.result);
        }
        // fps is widened to double for binding and read back with getFloat. A value such as 29.97f
        // is stored as that float's exact double and comes back as the same float.
        if (value.fps == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.fps);
        }
        if (value.timeCreated == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.timeCreated);
        }
        if (value.timeTested == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.timeTested);
        }
        if (value.note == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.note);
        }
        // The waveform bytes are stored as a BLOB through the getter rather than a field. The
        // getter is called twice, once for the null check and once for binding.
        if (value.getWaveform() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindBlob(8, value.getWaveform());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM history";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM history WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateNoteAndType = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Both columns are always written, so the caller must pass the current value of any column
        // it wants to keep. Rows whose _id does not match are left alone.
        final String _query = "UPDATE history SET note = ?, type = ?  WHERE _id = ?";
        return _query;
      }
    };
  }

  // Returns an empty list because every column is read and bound with the statement's and cursor's
  // own long, int, float, double, string and blob methods, so no type converter is needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Returns the new row's id from insertAndReturnId. When OR IGNORE skips the row because of a
  // conflict, no row is added and the result is -1 rather than the id of the existing row.
  @Override
  public long insert(final HeartRateRecord r) {
    // Throws if called on the main thread unless the database was built to allow main-thread
    // queries, so callers must run this off the main thread. Every other method here makes the
    // same check.
    __db.assertNotMainThread();
    // The single insert runs in its own transaction. If insertAndReturnId throws,
    // setTransactionSuccessful is skipped and endTransaction rolls the insert back.
    __db.beginTransaction();
    try {
      // insertAndReturnId acquires the adapter's statement, calls bind with this record, executes
      // it and releases the statement before returning.
      long _result = __insertionAdapterOfHeartRateRecord.insertAndReturnId(r);
      // Must run before endTransaction in the finally block; otherwise the insert would be rolled
      // back even though an id was returned.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Ending in finally closes the transaction started above on both paths, whether the insert
      // succeeded or threw.
      __db.endTransaction();
    }
  }

  // Removes every row with one statement. On an empty table it changes nothing and raises no
  // error.
  @Override
  public void deleteAll() {
    __db.assertNotMainThread();
    // acquire hands out the cached compiled statement when it is free and a new one otherwise. The
    // outer finally always gives it back through release so later calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        // The count of deleted rows returned here is discarded, so callers cannot tell how many
        // rows were removed.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Deleting an id that has no row is not an error; the statement just affects zero rows.
  @Override
  public void deleteById(final long id) {
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    // The id is bound before the transaction starts. Positions count from 1, matching the single
    // placeholder in the DELETE.
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  // Overwrites both note and type of the row with the given _id in one statement. Passing null for
  // either stores SQL NULL rather than keeping the old value. Example: updateNoteAndType(7, null,
  // "rest") clears row 7's note and sets its type to rest; if there is no row 7, nothing changes
  // and no error is raised.
  @Override
  public void updateNoteAndType(final long id, final String newNote, final String newType) {
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateNoteAndType.acquire();
    int _argIndex = 1;
    // Positions follow the SQL: note fills placeholder 1 and type fills placeholder 2.
    if (newNote == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, newNote);
    }
    _argIndex = 2;
    if (newType == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, newType);
    }
    _argIndex = 3;
    // The id goes last because it fills the WHERE placeholder, the third one in the SQL.
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        // Runs inside a transaction like the other writes, so a failure before
        // setTransactionSuccessful leaves the row as it was.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateNoteAndType.release(_stmt);
    }
  }

  // Returns the row whose time_tested equals tt, or null when none matches. If several rows share
  // that value, only the one with the largest rowid is returned.
  @Override
  public HeartRateRecord findByTimeTested(final long tt) {
    // time_tested is matched exactly, so the caller must pass the same long value that was stored.
    // A row with a NULL time_tested never matches.
    final String _sql = "SELECT * FROM history WHERE time_tested = ? ORDER BY rowid DESC LIMIT 1";
    // Takes a pooled query object sized for one argument. It must be released only after the
    // cursor is finished, which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, tt);
    // The thread check runs after binding but before any database access.
    __db.assertNotMainThread();
    // false leaves the returned cursor uncopied, and null passes no cancellation signal, so the
    // query runs to completion.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before rows are read, because SELECT *
      // returns columns in table order. A missing column throws IllegalArgumentException here
      // rather than producing wrong values later.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfFps = CursorUtil.getColumnIndexOrThrow(_cursor, "fps");
      final int _cursorIndexOfTimeCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "time_created");
      final int _cursorIndexOfTimeTested = CursorUtil.getColumnIndexOrThrow(_cursor, "time_tested");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfWaveform = CursorUtil.getColumnIndexOrThrow(_cursor, "waveform");
      final HeartRateRecord _result;
      // moveToFirst is false on an empty result, which leads to the null return below. LIMIT 1
      // means at most one row is ever mapped.
      if(_cursor.moveToFirst()) {
        _result = new HeartRateRecord();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _result.id = null;
        } else {
          _result.id = _cursor.getLong(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfType)) {
          _result.type = null;
        } else {
          _result.type = _cursor.getString(_cursorIndexOfType);
        }
        if (_cursor.isNull(_cursorIndexOfResult)) {
          _result.result = null;
        } else {
          // Each nullable column is tested with isNull first because getInt, getLong and getFloat
          // give 0 for SQL NULL. Without the check, a missing value would become 0 instead of
          // null.
          _result.result = _cursor.getInt(_cursorIndexOfResult);
        }
        if (_cursor.isNull(_cursorIndexOfFps)) {
          _result.fps = null;
        } else {
          // fps is read with getFloat, the narrower type, even though insert binds it as a double.
          _result.fps = _cursor.getFloat(_cursorIndexOfFps);
        }
        if (_cursor.isNull(_cursorIndexOfTimeCreated)) {
          _result.timeCreated = null;
        } else {
          _result.timeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
        }
        if (_cursor.isNull(_cursorIndexOfTimeTested)) {
          _result.timeTested = null;
        } else {
          _result.timeTested = _cursor.getLong(_cursorIndexOfTimeTested);
        }
        if (_cursor.isNull(_cursorIndexOfNote)) {
          _result.note = null;
        } else {
          _result.note = _cursor.getString(_cursorIndexOfNote);
        }
        {
          // The waveform goes through setWaveform, the counterpart of the getWaveform call used
          // when binding, rather than a direct field write.
          final byte[] _tmpWaveform;
          if (_cursor.isNull(_cursorIndexOfWaveform)) {
            _tmpWaveform = null;
          } else {
            _tmpWaveform = _cursor.getBlob(_cursorIndexOfWaveform);
          }
          _result.setWaveform(_tmpWaveform);
        }
      } else {
        // Empty cursor: no record is built and the method returns null.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query object goes back to the pool, and both happen even
      // when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Both bounds are inclusive, and results come back in ascending _id order, cut to limit rows.
  // Example: rows of type "rest" with time_created 100, 150, 200 and 250 have _id 1 to 4. With
  // start 100, end 200, type "rest" and limit 2, the call returns _id 1 and 2: _id 3 is in range
  // but cut by the limit, and _id 4 is past end.
  @Override
  public List<HeartRateRecord> getByTimeRangeTypeLimit(final long start, final long end,
      final String type, final int limit) {
    // The placeholder order is start, end, type, limit, and the binds below follow it.
    final String _sql = "SELECT * FROM history WHERE time_created >= ? AND time_created <= ? AND type = ? ORDER BY _id ASC LIMIT ?";
    // The pooled query is sized for four arguments, one per placeholder. This count must match the
    // SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, start);
    _argIndex = 2;
    _statement.bindLong(_argIndex, end);
    _argIndex = 3;
    // A null type is bound as SQL NULL, and type = NULL is never true in SQL. A null type
    // therefore always yields an empty list, not the rows that have no type.
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    _argIndex = 4;
    // limit is bound as a number. SQLite returns no rows for LIMIT 0 and treats a negative limit
    // as no limit.
    _statement.bindLong(_argIndex, limit);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfFps = CursorUtil.getColumnIndexOrThrow(_cursor, "fps");
      final int _cursorIndexOfTimeCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "time_created");
      final int _cursorIndexOfTimeTested = CursorUtil.getColumnIndexOrThrow(_cursor, "time_tested");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfWaveform = CursorUtil.getColumnIndexOrThrow(_cursor, "waveform");
      // The list is presized to the cursor's row count, and an empty result gives an empty list,
      // never null.
      final List<HeartRateRecord> _result = new ArrayList<HeartRateRecord>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits every row once, in the order
      // the SQL fixed.
      while (_cursor.moveToNext()) {
        final HeartRateRecord _item;
        _item = new HeartRateRecord();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getLong(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfType)) {
          _item.type = null;
        } else {
          _item.type = _cursor.getString(_cursorIndexOfType);
        }
        if (_cursor.isNull(_cursorIndexOfResult)) {
          _item.result = null;
        } else {
          _item.result = _cursor.getInt(_cursorIndexOfResult);
        }
        if (_cursor.isNull(_cursorIndexOfFps)) {
          _item.fps = null;
        } else {
          _item.fps = _cursor.getFloat(_cursorIndexOfFps);
        }
        if (_cursor.isNull(_cursorIndexOfTimeCreated)) {
          _item.timeCreated = null;
        } else {
          _item.timeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
        }
        if (_cursor.isNull(_cursorIndexOfTimeTested)) {
          _item.timeTested = null;
        } else {
          _item.timeTested = _cursor.getLong(_cursorIndexOfTimeTested);
        }
        if (_cursor.isNull(_cursorIndexOfNote)) {
          _item.note = null;
        } else {
          _item.note = _cursor.getString(_cursorIndexOfNote);
        }
        {
          final byte[] _tmpWaveform;
          if (_cursor.isNull(_cursorIndexOfWaveform)) {
            _tmpWaveform = null;
          } else {
            _tmpWaveform = _cursor.getBlob(_cursorIndexOfWaveform);
          }
          _item.setWaveform(_tmpWaveform);
        }
        // Each row becomes a new HeartRateRecord; no object is shared between list items.
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns up to limit rows with the smallest _id values, in ascending _id order. As with the
  // other LIMIT queries, a negative limit returns the whole table and 0 returns an empty list.
  @Override
  public List<HeartRateRecord> getFirst(final int limit) {
    // Unlike the time-based queries, this one has no WHERE clause, so rows with a NULL
    // time_created or type are included.
    final String _sql = "SELECT * FROM history ORDER BY _id ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfFps = CursorUtil.getColumnIndexOrThrow(_cursor, "fps");
      final int _cursorIndexOfTimeCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "time_created");
      final int _cursorIndexOfTimeTested = CursorUtil.getColumnIndexOrThrow(_cursor, "time_tested");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfWaveform = CursorUtil.getColumnIndexOrThrow(_cursor, "waveform");
      final List<HeartRateRecord> _result = new ArrayList<HeartRateRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final HeartRateRecord _item;
        _item = new HeartRateRecord();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getLong(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfType)) {
          _item.type = null;
        } else {
          _item.type = _cursor.getString(_cursorIndexOfType);
        }
        if (_cursor.isNull(_cursorIndexOfResult)) {
          _item.result = null;
        } else {
          _item.result = _cursor.getInt(_cursorIndexOfResult);
        }
        if (_cursor.isNull(_cursorIndexOfFps)) {
          _item.fps = null;
        } else {
          _item.fps = _cursor.getFloat(_cursorIndexOfFps);
        }
        if (_cursor.isNull(_cursorIndexOfTimeCreated)) {
          _item.timeCreated = null;
        } else {
          _item.timeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
        }
        if (_cursor.isNull(_cursorIndexOfTimeTested)) {
          _item.timeTested = null;
        } else {
          _item.timeTested = _cursor.getLong(_cursorIndexOfTimeTested);
        }
        if (_cursor.isNull(_cursorIndexOfNote)) {
          _item.note = null;
        } else {
          _item.note = _cursor.getString(_cursorIndexOfNote);
        }
        {
          final byte[] _tmpWaveform;
          if (_cursor.isNull(_cursorIndexOfWaveform)) {
            _tmpWaveform = null;
          } else {
            _tmpWaveform = _cursor.getBlob(_cursorIndexOfWaveform);
          }
          _item.setWaveform(_tmpWaveform);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Same filter as getByTimeRangeTypeLimit without the row cap. If start is greater than end, no
  // row can meet both comparisons and the list is empty. Rows whose time_created is NULL never
  // match either comparison.
  @Override
  public List<HeartRateRecord> getByTimeRangeAndType(final long start, final long end,
      final String type) {
    final String _sql = "SELECT * FROM history WHERE time_created >= ? AND time_created <= ? AND type = ? ORDER BY _id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, start);
    _argIndex = 2;
    _statement.bindLong(_argIndex, end);
    _argIndex = 3;
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfFps = CursorUtil.getColumnIndexOrThrow(_cursor, "fps");
      final int _cursorIndexOfTimeCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "time_created");
      final int _cursorIndexOfTimeTested = CursorUtil.getColumnIndexOrThrow(_cursor, "time_tested");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfWaveform = CursorUtil.getColumnIndexOrThrow(_cursor, "waveform");
      final List<HeartRateRecord> _result = new ArrayList<HeartRateRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final HeartRateRecord _item;
        _item = new HeartRateRecord();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getLong(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfType)) {
          _item.type = null;
        } else {
          _item.type = _cursor.getString(_cursorIndexOfType);
        }
        if (_cursor.isNull(_cursorIndexOfResult)) {
          _item.result = null;
        } else {
          _item.result = _cursor.getInt(_cursorIndexOfResult);
        }
        if (_cursor.isNull(_cursorIndexOfFps)) {
          _item.fps = null;
        } else {
          _item.fps = _cursor.getFloat(_cursorIndexOfFps);
        }
        if (_cursor.isNull(_cursorIndexOfTimeCreated)) {
          _item.timeCreated = null;
        } else {
          _item.timeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
        }
        if (_cursor.isNull(_cursorIndexOfTimeTested)) {
          _item.timeTested = null;
        } else {
          _item.timeTested = _cursor.getLong(_cursorIndexOfTimeTested);
        }
        if (_cursor.isNull(_cursorIndexOfNote)) {
          _item.note = null;
        } else {
          _item.note = _cursor.getString(_cursorIndexOfNote);
        }
        {
          final byte[] _tmpWaveform;
          if (_cursor.isNull(_cursorIndexOfWaveform)) {
            _tmpWaveform = null;
          } else {
            _tmpWaveform = _cursor.getBlob(_cursorIndexOfWaveform);
          }
          _item.setWaveform(_tmpWaveform);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Filters on time_created only, so rows of every type, including a NULL type, are returned.
  // Example: rows with time_created 10, 20, 600 and 30 have _id 1 to 4. With start 0, end 500 and
  // limit 3, the call returns _id 1, 2 and 4; the row at 600 is outside the range.
  @Override
  public List<HeartRateRecord> getByTimeRangeLimit(final long start, final long end,
      final int limit) {
    final String _sql = "SELECT * FROM history WHERE time_created >= ? AND time_created <= ? ORDER BY _id ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, start);
    _argIndex = 2;
    _statement.bindLong(_argIndex, end);
    _argIndex = 3;
    // Here the limit fills the third placeholder, not the fourth as in the typed variant, because
    // there is no type argument.
    _statement.bindLong(_argIndex, limit);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfFps = CursorUtil.getColumnIndexOrThrow(_cursor, "fps");
      final int _cursorIndexOfTimeCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "time_created");
      final int _cursorIndexOfTimeTested = CursorUtil.getColumnIndexOrThrow(_cursor, "time_tested");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfWaveform = CursorUtil.getColumnIndexOrThrow(_cursor, "waveform");
      final List<HeartRateRecord> _result = new ArrayList<HeartRateRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final HeartRateRecord _item;
        _item = new HeartRateRecord();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getLong(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfType)) {
          _item.type = null;
        } else {
          _item.type = _cursor.getString(_cursorIndexOfType);
        }
        if (_cursor.isNull(_cursorIndexOfResult)) {
          _item.result = null;
        } else {
          _item.result = _cursor.getInt(_cursorIndexOfResult);
        }
        if (_cursor.isNull(_cursorIndexOfFps)) {
          _item.fps = null;
        } else {
          _item.fps = _cursor.getFloat(_cursorIndexOfFps);
        }
        if (_cursor.isNull(_cursorIndexOfTimeCreated)) {
          _item.timeCreated = null;
        } else {
          _item.timeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
        }
        if (_cursor.isNull(_cursorIndexOfTimeTested)) {
          _item.timeTested = null;
        } else {
          _item.timeTested = _cursor.getLong(_cursorIndexOfTimeTested);
        }
        if (_cursor.isNull(_cursorIndexOfNote)) {
          _item.note = null;
        } else {
          _item.note = _cursor.getString(_cursorIndexOfNote);
        }
        {
          final byte[] _tmpWaveform;
          if (_cursor.isNull(_cursorIndexOfWaveform)) {
            _tmpWaveform = null;
          } else {
            _tmpWaveform = _cursor.getBlob(_cursorIndexOfWaveform);
          }
          _item.setWaveform(_tmpWaveform);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Rows come back newest first by time_created. SQLite sorts NULL below every other value, so
  // rows with no time_created come last. A null type returns an empty list for the same reason as
  // in the range queries.
  @Override
  public List<HeartRateRecord> getByType(final String type) {
    final String _sql = "SELECT * FROM history WHERE type = ? ORDER BY time_created DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfFps = CursorUtil.getColumnIndexOrThrow(_cursor, "fps");
      final int _cursorIndexOfTimeCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "time_created");
      final int _cursorIndexOfTimeTested = CursorUtil.getColumnIndexOrThrow(_cursor, "time_tested");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfWaveform = CursorUtil.getColumnIndexOrThrow(_cursor, "waveform");
      final List<HeartRateRecord> _result = new ArrayList<HeartRateRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final HeartRateRecord _item;
        _item = new HeartRateRecord();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getLong(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfType)) {
          _item.type = null;
        } else {
          _item.type = _cursor.getString(_cursorIndexOfType);
        }
        if (_cursor.isNull(_cursorIndexOfResult)) {
          _item.result = null;
        } else {
          _item.result = _cursor.getInt(_cursorIndexOfResult);
        }
        if (_cursor.isNull(_cursorIndexOfFps)) {
          _item.fps = null;
        } else {
          _item.fps = _cursor.getFloat(_cursorIndexOfFps);
        }
        if (_cursor.isNull(_cursorIndexOfTimeCreated)) {
          _item.timeCreated = null;
        } else {
          _item.timeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
        }
        if (_cursor.isNull(_cursorIndexOfTimeTested)) {
          _item.timeTested = null;
        } else {
          _item.timeTested = _cursor.getLong(_cursorIndexOfTimeTested);
        }
        if (_cursor.isNull(_cursorIndexOfNote)) {
          _item.note = null;
        } else {
          _item.note = _cursor.getString(_cursorIndexOfNote);
        }
        {
          final byte[] _tmpWaveform;
          if (_cursor.isNull(_cursorIndexOfWaveform)) {
            _tmpWaveform = null;
          } else {
            _tmpWaveform = _cursor.getBlob(_cursorIndexOfWaveform);
          }
          _item.setWaveform(_tmpWaveform);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The bound is inclusive: a row created exactly at since is returned. Ordering is by rowid
  // ascending, not by time_created, so rows appear in row-key order even when their creation times
  // are out of order.
  @Override
  public List<HeartRateRecord> getSinceTime(final long since) {
    final String _sql = "SELECT * FROM history WHERE time_created >= ? ORDER BY rowid ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, since);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfFps = CursorUtil.getColumnIndexOrThrow(_cursor, "fps");
      final int _cursorIndexOfTimeCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "time_created");
      final int _cursorIndexOfTimeTested = CursorUtil.getColumnIndexOrThrow(_cursor, "time_tested");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfWaveform = CursorUtil.getColumnIndexOrThrow(_cursor, "waveform");
      final List<HeartRateRecord> _result = new ArrayList<HeartRateRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final HeartRateRecord _item;
        _item = new HeartRateRecord();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getLong(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfType)) {
          _item.type = null;
        } else {
          _item.type = _cursor.getString(_cursorIndexOfType);
        }
        if (_cursor.isNull(_cursorIndexOfResult)) {
          _item.result = null;
        } else {
          _item.result = _cursor.getInt(_cursorIndexOfResult);
        }
        if (_cursor.isNull(_cursorIndexOfFps)) {
          _item.fps = null;
        } else {
          _item.fps = _cursor.getFloat(_cursorIndexOfFps);
        }
        if (_cursor.isNull(_cursorIndexOfTimeCreated)) {
          _item.timeCreated = null;
        } else {
          _item.timeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
        }
        if (_cursor.isNull(_cursorIndexOfTimeTested)) {
          _item.timeTested = null;
        } else {
          _item.timeTested = _cursor.getLong(_cursorIndexOfTimeTested);
        }
        if (_cursor.isNull(_cursorIndexOfNote)) {
          _item.note = null;
        } else {
          _item.note = _cursor.getString(_cursorIndexOfNote);
        }
        {
          final byte[] _tmpWaveform;
          if (_cursor.isNull(_cursorIndexOfWaveform)) {
            _tmpWaveform = null;
          } else {
            _tmpWaveform = _cursor.getBlob(_cursorIndexOfWaveform);
          }
          _item.setWaveform(_tmpWaveform);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Inclusive on both ends, ordered by ascending _id, with no type filter and no limit. When start
  // equals end, only rows created at exactly that value are returned.
  @Override
  public List<HeartRateRecord> getByTimeRange(final long start, final long end) {
    final String _sql = "SELECT * FROM history WHERE time_created >= ? AND time_created <= ? ORDER BY _id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, start);
    _argIndex = 2;
    _statement.bindLong(_argIndex, end);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfFps = CursorUtil.getColumnIndexOrThrow(_cursor, "fps");
      final int _cursorIndexOfTimeCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "time_created");
      final int _cursorIndexOfTimeTested = CursorUtil.getColumnIndexOrThrow(_cursor, "time_tested");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfWaveform = CursorUtil.getColumnIndexOrThrow(_cursor, "waveform");
      final List<HeartRateRecord> _result = new ArrayList<HeartRateRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final HeartRateRecord _item;
        _item = new HeartRateRecord();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getLong(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfType)) {
          _item.type = null;
        } else {
          _item.type = _cursor.getString(_cursorIndexOfType);
        }
        if (_cursor.isNull(_cursorIndexOfResult)) {
          _item.result = null;
        } else {
          _item.result = _cursor.getInt(_cursorIndexOfResult);
        }
        if (_cursor.isNull(_cursorIndexOfFps)) {
          _item.fps = null;
        } else {
          _item.fps = _cursor.getFloat(_cursorIndexOfFps);
        }
        if (_cursor.isNull(_cursorIndexOfTimeCreated)) {
          _item.timeCreated = null;
        } else {
          _item.timeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
        }
        if (_cursor.isNull(_cursorIndexOfTimeTested)) {
          _item.timeTested = null;
        } else {
          _item.timeTested = _cursor.getLong(_cursorIndexOfTimeTested);
        }
        if (_cursor.isNull(_cursorIndexOfNote)) {
          _item.note = null;
        } else {
          _item.note = _cursor.getString(_cursorIndexOfNote);
        }
        {
          final byte[] _tmpWaveform;
          if (_cursor.isNull(_cursorIndexOfWaveform)) {
            _tmpWaveform = null;
          } else {
            _tmpWaveform = _cursor.getBlob(_cursorIndexOfWaveform);
          }
          _item.setWaveform(_tmpWaveform);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Picks the single row with the largest rowid, whatever its time_created. A record inserted last
  // with an older creation time is still the one returned. The result is null when the table is
  // empty.
  @Override
  public HeartRateRecord getNewest() {
    // rowid is the table's internal row key. If _id is declared as INTEGER PRIMARY KEY, it holds
    // the same value.
    final String _sql = "SELECT * FROM history ORDER BY rowid DESC LIMIT 1";
    // The query has no placeholders, so the pooled object is requested with zero arguments and
    // nothing is bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfFps = CursorUtil.getColumnIndexOrThrow(_cursor, "fps");
      final int _cursorIndexOfTimeCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "time_created");
      final int _cursorIndexOfTimeTested = CursorUtil.getColumnIndexOrThrow(_cursor, "time_tested");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfWaveform = CursorUtil.getColumnIndexOrThrow(_cursor, "waveform");
      final HeartRateRecord _result;
      // LIMIT 1 means the cursor holds at most one row, so moveToFirst is enough.
      if(_cursor.moveToFirst()) {
        _result = new HeartRateRecord();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _result.id = null;
        } else {
          _result.id = _cursor.getLong(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfType)) {
          _result.type = null;
        } else {
          _result.type = _cursor.getString(_cursorIndexOfType);
        }
        if (_cursor.isNull(_cursorIndexOfResult)) {
          _result.result = null;
        } else {
          _result.result = _cursor.getInt(_cursorIndexOfResult);
        }
        if (_cursor.isNull(_cursorIndexOfFps)) {
          _result.fps = null;
        } else {
          _result.fps = _cursor.getFloat(_cursorIndexOfFps);
        }
        if (_cursor.isNull(_cursorIndexOfTimeCreated)) {
          _result.timeCreated = null;
        } else {
          _result.timeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
        }
        if (_cursor.isNull(_cursorIndexOfTimeTested)) {
          _result.timeTested = null;
        } else {
          _result.timeTested = _cursor.getLong(_cursorIndexOfTimeTested);
        }
        if (_cursor.isNull(_cursorIndexOfNote)) {
          _result.note = null;
        } else {
          _result.note = _cursor.getString(_cursorIndexOfNote);
        }
        {
          final byte[] _tmpWaveform;
          if (_cursor.isNull(_cursorIndexOfWaveform)) {
            _tmpWaveform = null;
          } else {
            _tmpWaveform = _cursor.getBlob(_cursorIndexOfWaveform);
          }
          _result.setWaveform(_tmpWaveform);
        }
      } else {
        // Reached only when the table has no rows, so callers must handle a null result.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Loads the whole table at once, newest time_created first, including every waveform blob.
  // Memory use therefore grows with the number and size of stored records.
  @Override
  public List<HeartRateRecord> getAll() {
    final String _sql = "SELECT * FROM history ORDER BY time_created DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfFps = CursorUtil.getColumnIndexOrThrow(_cursor, "fps");
      final int _cursorIndexOfTimeCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "time_created");
      final int _cursorIndexOfTimeTested = CursorUtil.getColumnIndexOrThrow(_cursor, "time_tested");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfWaveform = CursorUtil.getColumnIndexOrThrow(_cursor, "waveform");
      final List<HeartRateRecord> _result = new ArrayList<HeartRateRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final HeartRateRecord _item;
        _item = new HeartRateRecord();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getLong(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfType)) {
          _item.type = null;
        } else {
          _item.type = _cursor.getString(_cursorIndexOfType);
        }
        if (_cursor.isNull(_cursorIndexOfResult)) {
          _item.result = null;
        } else {
          _item.result = _cursor.getInt(_cursorIndexOfResult);
        }
        if (_cursor.isNull(_cursorIndexOfFps)) {
          _item.fps = null;
        } else {
          _item.fps = _cursor.getFloat(_cursorIndexOfFps);
        }
        if (_cursor.isNull(_cursorIndexOfTimeCreated)) {
          _item.timeCreated = null;
        } else {
          _item.timeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
        }
        if (_cursor.isNull(_cursorIndexOfTimeTested)) {
          _item.timeTested = null;
        } else {
          _item.timeTested = _cursor.getLong(_cursorIndexOfTimeTested);
        }
        if (_cursor.isNull(_cursorIndexOfNote)) {
          _item.note = null;
        } else {
          _item.note = _cursor.getString(_cursorIndexOfNote);
        }
        {
          final byte[] _tmpWaveform;
          if (_cursor.isNull(_cursorIndexOfWaveform)) {
            _tmpWaveform = null;
          } else {
            _tmpWaveform = _cursor.getBlob(_cursorIndexOfWaveform);
          }
          _item.setWaveform(_tmpWaveform);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up one row by _id. The result is null when no such row exists. moveToFirst reads only
  // the first row, so at most one record is returned even if several matched.
  @Override
  public HeartRateRecord getById(final long id) {
    // No LIMIT is applied here; the single-row result comes from reading only the first cursor
    // row.
    final String _sql = "SELECT * FROM history WHERE _id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfFps = CursorUtil.getColumnIndexOrThrow(_cursor, "fps");
      final int _cursorIndexOfTimeCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "time_created");
      final int _cursorIndexOfTimeTested = CursorUtil.getColumnIndexOrThrow(_cursor, "time_tested");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfWaveform = CursorUtil.getColumnIndexOrThrow(_cursor, "waveform");
      final HeartRateRecord _result;
      if(_cursor.moveToFirst()) {
        _result = new HeartRateRecord();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _result.id = null;
        } else {
          _result.id = _cursor.getLong(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfType)) {
          _result.type = null;
        } else {
          _result.type = _cursor.getString(_cursorIndexOfType);
        }
        if (_cursor.isNull(_cursorIndexOfResult)) {
          _result.result = null;
        } else {
          _result.result = _cursor.getInt(_cursorIndexOfResult);
        }
        if (_cursor.isNull(_cursorIndexOfFps)) {
          _result.fps = null;
        } else {
          _result.fps = _cursor.getFloat(_cursorIndexOfFps);
        }
        if (_cursor.isNull(_cursorIndexOfTimeCreated)) {
          _result.timeCreated = null;
        } else {
          _result.timeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
        }
        if (_cursor.isNull(_cursorIndexOfTimeTested)) {
          _result.timeTested = null;
        } else {
          _result.timeTested = _cursor.getLong(_cursorIndexOfTimeTested);
        }
        if (_cursor.isNull(_cursorIndexOfNote)) {
          _result.note = null;
        } else {
          _result.note = _cursor.getString(_cursorIndexOfNote);
        }
        {
          final byte[] _tmpWaveform;
          if (_cursor.isNull(_cursorIndexOfWaveform)) {
            _tmpWaveform = null;
          } else {
            _tmpWaveform = _cursor.getBlob(_cursorIndexOfWaveform);
          }
          _result.setWaveform(_tmpWaveform);
        }
      } else {
        // A missing id gives null rather than an exception.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
