/*
 * Holds the app's single Room database for the history table and the steps that upgrade it from
 * schema version 1 to 4. getInstance builds the database lazily with double-checked locking on the
 * volatile instance. It registers roomCallback and all three migrations, so Room can chain them
 * from any older version. databaseExecutor is one shared single-thread pool, so tasks posted to it
 * run one at a time in the order they were submitted.
 */
package com.garteno.heartrate.data.database;

import android.content.Context;
import android.database.SQLException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.core.HeartRateDao;
import timber.log.Timber;

public abstract class AppDatabase extends RoomDatabase {
    public abstract HeartRateDao historyDao();

    public static volatile AppDatabase instance;
    public static final ExecutorService databaseExecutor = Executors.newFixedThreadPool(1);

    /**
     * Building from the application context keeps the singleton from holding an Activity or
     * Service. The second null check inside the lock stops two threads that both saw null from
     * each building a database.
     */
    public static AppDatabase getInstance(final Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "heartrateplus.db")
                            .addCallback(roomCallback)
                            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                            .build();
                }
            }
        }
        return instance;
    }

    public static Callback roomCallback = new Callback() {
        @Override
        public void onCreate(SupportSQLiteDatabase db) {
            super.onCreate(db);
            // The create work is handed to databaseExecutor rather than run inside the create
            // callback.
            databaseExecutor.execute(() -> {
                prepareData();
            });
        }

        private void prepareData() {
        }
    };

    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            db.beginTransaction();
            // Rows that already exist get NULL in the new waveform column.
            db.execSQL("ALTER TABLE history ADD COLUMN waveform BLOB DEFAULT NULL");
            // Commit the transaction
            db.setTransactionSuccessful();
            db.endTransaction();

            Timber.d("onUpgrade to %s", 2);
        }
    };

    public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            db.beginTransaction();
            // Rows that already exist read 30 for fps through the column default.
            db.execSQL("ALTER TABLE history ADD COLUMN fps NUMERIC DEFAULT 30");
            // Commit the transaction
            db.setTransactionSuccessful();
            db.endTransaction();

            Timber.d("onUpgrade to %s", 3);
        }
    };

    public static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            db.beginTransaction();
            try {

                // SELECT * copies by position, so the column order here must match the order
                // history has at version 3. Declaring fps as REAL here is what changes its type
                // from the NUMERIC that MIGRATION_2_3 added.
                db.execSQL("CREATE TABLE IF NOT EXISTS historytemp(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "time_created INTEGER, time_tested INTEGER, type TEXT, result INTEGER, note TEXT, waveform BLOB DEFAULT null, fps REAL DEFAULT 30);");

                db.execSQL("INSERT INTO historytemp SELECT * FROM history;");

                // The old table is renamed first so the copy can take the name history. The backup
                // is dropped only after the swap, and every step sits in one transaction, so a
                // failure leaves the version 3 table in place.
                db.execSQL("ALTER TABLE history RENAME TO historybak;");

                db.execSQL("ALTER TABLE historytemp RENAME TO history;");

                db.execSQL("DROP TABLE IF EXISTS historybak;");
                // Commit the transaction
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
                // The exception is rethrown after logging. The finally block then ends the
                // transaction without it being marked successful, so every step above is rolled
                // back.
                throw e;
            } finally {
                db.endTransaction();
            }

            Timber.d("onUpgrade to %s", 4);
        }
    };
}
