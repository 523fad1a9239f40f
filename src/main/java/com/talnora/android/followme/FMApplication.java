package com.talnora.android.followme;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FMApplication extends Application {
    public static final String TAG = "FMApplication";

    /** The app's open databases by file name; see FMDatabase and UserDatabase. */
    private final Map<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();

    /**
     * Reports an exception that the screen survives: it is logged and the caller goes on.
     */
    public static void handleSilentException(Exception e) {
        Log.e(TAG, "Silent exception", e);
    }

    /**
     * Returns the database in the named file, opened once for the app and kept open. The schema's
     * statements run on every open, so they must use IF NOT EXISTS.
     */
    synchronized SQLiteDatabase getDatabase(String name, String[] schema) {
        SQLiteDatabase db = databases.get(name);
        if (db == null) {
            db = openOrCreateDatabase(name, MODE_PRIVATE, null);
            for (String statement : schema) {
                db.execSQL(statement);
            }
            databases.put(name, db);
        }
        return db;
    }
}
