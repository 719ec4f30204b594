/*
 * Concrete Room database for AppDatabase at schema version 4, with one table, history.
 * createOpenHelper wires a RoomOpenHelper delegate that creates the tables on a fresh install and
 * forwards create, open and destructive-migration events to the registered callbacks, roomCallback
 * among them. After migrations, the delegate checks the live history table against the expected
 * columns. The invalidation tracker watches history, and historyDao hands out one lazily built
 * HistoryDaoImpl per database object.
 */
package com.garteno.heartrate.data.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.DatabaseConfiguration;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.core.HeartRateDao;
import app.core.HistoryDaoImpl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  public volatile HeartRateDao _historyDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Room compares the version 4 given here with the version stored in the file to decide which
    // migrations to run.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // A fresh install gets this layout directly and runs no migration, so it must yield the
        // column names, types, defaults and nullability that onValidateSchema expects.
        db.execSQL("CREATE TABLE IF NOT EXISTS `history` (`_id` INTEGER, `type` TEXT, `result` INTEGER, `fps` REAL DEFAULT 30, `time_created` INTEGER, `time_tested` INTEGER, `note` TEXT, `waveform` BLOB, PRIMARY KEY(`_id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash stored here is the same one passed to RoomOpenHelper below, and Room compares
        // them on later opens to detect a schema mismatch.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8b6fa0c975a2adc23735f9da72a44443')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `history`");
        final List<? extends RoomDatabase.Callback> _callbacks = AppDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // Callbacks learn that history was dropped rather than migrated, which happens only
            // when Room falls back to a destructive migration.
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = AppDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // This is the only path to AppDatabase.roomCallback.onCreate, and it runs only when
            // the database file is first created.
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // mDatabase is set and the invalidation tracker is started before user callbacks run, so a
        // callback that queries finds the database ready.
        AppDatabase_Impl.this.mDatabase = db;
        AppDatabase_Impl.this.internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = AppDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(
          final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsHistory = new HashMap<String, TableInfo.Column>(8);
        // The arguments are name, type, not-null, primary-key position (only _id has 1) and
        // default. Only fps has a default, "30", matching both CREATE statements.
        _columnsHistory.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
        _columnsHistory.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
        _columnsHistory.put("result", new TableInfo.Column("result", "INTEGER", false, 0, null, 1));
        _columnsHistory.put("fps", new TableInfo.Column("fps", "REAL", false, 0, "30", 1));
        _columnsHistory.put("time_created", new TableInfo.Column("time_created", "INTEGER", false, 0, null, 1));
        _columnsHistory.put("time_tested", new TableInfo.Column("time_tested", "INTEGER", false, 0, null, 1));
        _columnsHistory.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, 1));
        _columnsHistory.put("waveform", new TableInfo.Column("waveform", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysHistory = new HashSet(0);
        final HashSet _indicesHistory = new HashSet(0);
        final TableInfo _infoHistory = new TableInfo("history", _columnsHistory, _foreignKeysHistory, _indicesHistory);
        final TableInfo _existingHistory = TableInfo.read(db, "history");
        // TableInfo equality compares columns, foreign keys and indices. For example, an fps
        // column still declared NUMERIC from MIGRATION_2_3 would not match the REAL expected here,
        // so the open would fail with the Expected/Found text.
        if (!_infoHistory.equals(_existingHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "history(com.garteno.heartrate.data.database.TestData).\n"
                  + " Expected:\n" + _infoHistory + "\n"
                  + " Found:\n" + _existingHistory);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "8b6fa0c975a2adc23735f9da72a44443", "912cac013cdf47db9c3925222f878731");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Clearing is refused on the main thread. Rows are deleted inside a transaction; afterwards
    // the WAL is checkpointed and VACUUM runs only when no outer transaction is still open,
    // because VACUUM cannot run inside one.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `history`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public androidx.room.InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // history is the only table whose changes reach observers.
    return new androidx.room.InvalidationTracker(this, _shadowTablesMap, _viewTables, "history");
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The converters HistoryDaoImpl reports as required are listed under the DAO interface class.
    _typeConvertersMap.put(HeartRateDao.class, HistoryDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set getRequiredAutoMigrationSpecs() {
    final HashSet _autoMigrationSpecsSet = new HashSet<>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List getAutoMigrations(
      final Map autoMigrationSpecs) {
    final List _autoMigrations = new ArrayList<>();
    return _autoMigrations;
  }

  @Override
  public HeartRateDao historyDao() {
    // The fast path reads the volatile field without locking. The re-check under the lock ensures
    // only one HistoryDaoImpl is built per database object.
    if (_historyDao != null) {
      return _historyDao;
    } else {
      synchronized(this) {
        if(_historyDao == null) {
          _historyDao = new HistoryDaoImpl(this);
        }
        return _historyDao;
      }
    }
  }
}
