/*
 * Keeps one table in a version-1 SQLite file, with the package name as its only column; every
 * method opens the database through SQLiteOpenHelper on demand, so callers need no setup.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Records the packages whose download is under way: a row is added when a download starts and
 * removed when it ends, so a failed one stays recorded.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    private static final String TABLE = "download";
    /**
     * Shared by all callers and replaced only when a different application context asks.
     */
    private static DatabaseManager instance;
    private final Context application;

    private DatabaseManager(Context application) {
        super(application, "video_ad.db", null, 1);
        this.application = application;
    }

    /**
     * One instance per application.
     */
    public static synchronized DatabaseManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Comparing application contexts, not the caller's own, lets every activity share one
        // instance; a new application closes the old helper first.
        if (instance == null || instance.application != application) {
            if (instance != null) {
                instance.close();
            }
            instance = new DatabaseManager(application);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key allows one row per package.
        db.execSQL("CREATE TABLE " + TABLE + " (pck TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean isExist(String pck) {
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, "pck = ?", new String[]{pck}, null, null, null)) {
            // True when the package's row exists, that is, a download was started and has not
            // finished.
            return cursor.getCount() > 0;
        }
    }

    public void insert(String pck) {
        ContentValues values = new ContentValues();
        values.put("pck", pck);
        // CONFLICT_IGNORE turns a second insert for the same package into a no-op instead of an
        // error.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void delete(String pck) {
        // Removing a package that has no row changes nothing.
        getWritableDatabase().delete(TABLE, "pck = ?", new String[]{pck});
    }
}
