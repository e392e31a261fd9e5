/*
 * Reads and writes three tables through the database's writable connection: report rows added one
 * per call, a stats table kept to one row, and the record table of sent paths. report and
 * updateStats take ready-made ContentValues, so the caller supplies the column names; the other
 * methods build their own.
 */
package com.dalritro.play.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalritro.play.App;
import com.dalritro.play.model.TransferRecord;
import com.dalritro.play.model.TransferStats;

import java.util.ArrayList;
import java.util.List;

/**
 * The start reports, the transfer counters and the sent-file records in AppDatabase.
 */
public final class StatsRepository {

    /**
     * Fetched on every call rather than kept in a field; every method here goes through it.
     */
    private static SQLiteDatabase db() {
        return App.getDatabase().getWritableDatabase();
    }

    /**
     * Stores one report row per call.
     */
    public static void report(ContentValues values) {
        db().insert("report", null, values);
    }

    public static TransferStats getStats() {
        TransferStats stats = new TransferStats();
        Cursor cursor = db().query("stats", new String[]{"p2pCount"}, null, null, null, null, null);
        // An empty stats table leaves p2pCount at its default of 0.
        if (cursor.moveToFirst()) {
            stats.p2pCount = cursor.getInt(0);
        }
        cursor.close();
        return stats;
    }

    /**
     * The stats table holds a single row, created on the first update.
     */
    public static void updateStats(ContentValues values) {
        // An update with no where clause touches every row. When it touches none, the table is
        // empty, so the first call inserts and later calls overwrite that one row.
        if (db().update("stats", values, null, null) == 0) {
            db().insert("stats", null, values);
        }
    }

    public static void addRecord(String path) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        db().insert("record", null, values);
    }

    /**
     * The sent-file records, newest first.
     */
    public static List<TransferRecord> getRecords() {
        List<TransferRecord> records = new ArrayList<>();
        // Highest _id first, which is the newest insert as long as ids grow with each row.
        Cursor cursor = db().query("record", new String[]{"_id", "path"}, null, null, null, null, "_id DESC");
        while (cursor.moveToNext()) {
            TransferRecord record = new TransferRecord();
            record.id = cursor.getLong(0);
            record.path = cursor.getString(1);
            records.add(record);
        }
        cursor.close();
        return records;
    }

    public static void deleteRecord(long id) {
        // Takes an id read by getRecords; an id with no row deletes nothing.
        db().delete("record", "_id=?", new String[]{String.valueOf(id)});
    }
}
