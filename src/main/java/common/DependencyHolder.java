package common;

import android.content.Context;

/**
 * Holds what the watch companion's services share while one of them works: the watch's database.
 * init opens it for the job; release closes it when the job is done (the next use opens it again).
 */
public final class DependencyHolder {
    private static DatabaseHelper database;

    private DependencyHolder() {
    }

    public static synchronized void init(Context context) {
        database = DatabaseHelper.getInstance(context);
    }

    public static synchronized void release() {
        if (database != null) {
            database.close();
            database = null;
        }
    }
}
