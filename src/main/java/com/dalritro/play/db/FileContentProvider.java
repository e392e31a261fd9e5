/*
 * Maps each content URI to a table in the App database by its first path segment. Query, insert,
 * delete and update go straight to SQLiteDatabase with the caller's selection and values.
 */
package com.dalritro.play.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dalritro.play.App;

/**
 * Serves FileDataContract and MediaContract over AppDatabase; the first path segment names the
 * table.
 */
public class FileContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        // Any other first segment is rejected, so callers can reach only these two tables.
        if (!table.equals("files") && !table.equals("media"))
            throw new IllegalArgumentException("Unknown uri " + uri);
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return App.getDatabase().getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The row id returned by SQLiteDatabase.insert is appended to the given URI.
        return ContentUris.withAppendedId(uri, App.getDatabase().getWritableDatabase().insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows deleted, as update below returns the number of rows changed.
        return App.getDatabase().getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return App.getDatabase().getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }
}
