/*
 * Walks external storage to build a map from path to category, compares it with the rows already
 * in the files table, and rewrites the table only when they differ. The scan runs on the shared
 * AdIds executor, and the service stops for that start request when the scan ends. A broadcast
 * with the refresh action goes out only when rows were rewritten. scan is static and synchronized,
 * so overlapping start requests scan one after another.
 */
package com.dalritro.play.db;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.IBinder;

import com.dalritro.play.AdIds;
import com.dalritro.play.App;
import com.dalritro.play.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Walks external storage and refreshes the FileDataContract rows, then stops itself. When the rows
 * changed, the file screens are told to reload.
 */
public class DocFileScanService extends Service {

    // Category numbers 0 to 5 are the positions in this list.
    static final String[][] CATEGORY_EXTENSIONS = {FileDataContract.IMAGE_EXTENSIONS,
            FileDataContract.AUDIO_EXTENSIONS, FileDataContract.VIDEO_EXTENSIONS,
            FileDataContract.DOC_EXTENSIONS, {".apk"}, FileDataContract.ZIP_EXTENSIONS};

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Walking storage and writing the database are kept off the main thread.
        AdIds.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (scan()) {
                    sendBroadcast(new Intent("com.dalritro.play.RECIVER_FILE_REFRESH_ACTION"));
                }
                // stopSelf with this startId leaves the service running if a newer start request
                // arrived meanwhile.
                stopSelf(startId);
            }
        });
        // If the process is killed, the service is not restarted.
        return START_NOT_STICKY;
    }

    /**
     * Replaces the index rows with what is on storage now; returns whether they changed.
     */
    static synchronized boolean scan() {
        Map<String, Integer> found = new HashMap<>();
        walk(Environment.getExternalStorageDirectory(), found);
        SQLiteDatabase db = App.getDatabase().getWritableDatabase();
        Map<String, Integer> indexed = new HashMap<>();
        Cursor cursor = db.query("files", new String[]{"_data", "_type"}, null, null, null, null, null);
        int rows = cursor.getCount();
        while (cursor.moveToNext()) {
            indexed.put(cursor.getString(0), cursor.getInt(1));
        }
        cursor.close();
        // The row count catches duplicate paths in the table, which collapse into one key in the
        // map. For example, three rows holding two paths give indexed a size of two. A walk that
        // finds the same two paths then matches the map but not the three rows, so the table is
        // rewritten.
        if (rows == found.size() && found.equals(indexed)) {
            return false;
        }
        // The delete and the inserts commit together, so a reader sees either the old index or the
        // whole new one.
        db.beginTransaction();
        try {
            db.delete("files", null, null);
            // One ContentValues is reused, and each pass overwrites both keys before inserting.
            ContentValues values = new ContentValues();
            for (Map.Entry<String, Integer> entry : found.entrySet()) {
                values.put("_data", entry.getKey());
                values.put("_type", entry.getValue());
                db.insert("files", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    // Hidden entries are private (7) and not walked into; other files take the first list that
    // holds their extension.
    private static void walk(File folder, Map<String, Integer> found) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(".")) {
                // A hidden folder is recorded as a single private entry, and its contents are left
                // out.
                found.put(file.getAbsolutePath(), 7);
            } else if (file.isDirectory()) {
                walk(file, found);
            } else {
                // A file whose extension is in none of the lists is not recorded.
                for (int type = 0; type < CATEGORY_EXTENSIONS.length; type++) {
                    if (FileUtils.hasExtension(file.getName(), CATEGORY_EXTENSIONS[type])) {
                        found.put(file.getAbsolutePath(), type);
                        break;
                    }
                }
            }
        }
    }
}
