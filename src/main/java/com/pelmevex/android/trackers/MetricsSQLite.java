/*
 * Opens metrics.db through SQLiteOpenHelper, which calls onCreate when the file has no schema yet
 * and onUpgrade when its stored version is below DATABASE_VERSION.
 */
package com.pelmevex.android.trackers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database "metrics.db" holding the table "metrics" of tracker URLs queued while offline.
 */
public class MetricsSQLite extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "metrics.db";
    /**
     * Raising this runs onUpgrade on every existing install the next time the database is opened.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_METRICS = "metrics";
    /**
     * _id is AUTOINCREMENT, so ids of deleted rows are not handed out again; the column names are
     * the keys callers put into ContentValues.
     */
    private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_METRICS
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, timestamp INTEGER, timestamp_expiration INTEGER)";

    public MetricsSQLite(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Queued URLs are dropped on an upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_METRICS);
        onCreate(db);
    }
}
