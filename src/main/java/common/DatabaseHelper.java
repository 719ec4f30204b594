package common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The watch companion's own database (not the phone's history): one table of the heart rates
 * measured on the watch, with the fields the watch sends to the phone as "/update".
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    static final String TABLE = "heart_rate";

    public static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, "wear_heart_rate.db", null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE heart_rate (_id INTEGER PRIMARY KEY AUTOINCREMENT, result INTEGER, type TEXT, "
                + "time_tested INTEGER, time_created INTEGER, note TEXT, sync INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
