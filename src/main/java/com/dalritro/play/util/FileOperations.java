package com.dalritro.play.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.dalritro.play.db.FileDataContract;
import com.dalritro.play.db.MediaContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Listing, searching, opening, copying and zipping files.
 */
public final class FileOperations {

    /**
     * With a keyword and a folder: names containing it in that folder (and below when subfolders).
     * With a keyword and no folder: names containing it in the file index. With no keyword: the
     * index rows of the category, or the recently opened files (8), newest first. Rows whose file
     * is gone are left out.
     */
    public static List<File> searchFiles(Context context, int category, String keyword, File folder,
            boolean subfolders) {
        List<File> files = new ArrayList<>();
        boolean hasKeyword = !TextUtils.isEmpty(keyword);
        if (hasKeyword && folder != null) {
            searchFolder(folder, keyword, subfolders, files);
            return files;
        }
        Cursor cursor;
        if (hasKeyword) {
            cursor = context.getContentResolver().query(FileDataContract.CONTENT_URI, new String[]{"_data"},
                    null, null, null);
        } else if (category == 8) {
            cursor = context.getContentResolver().query(MediaContract.CONTENT_URI, new String[]{"_data"},
                    "_type=?", new String[]{"8"}, "_modifydate DESC");
        } else {
            cursor = context.getContentResolver().query(FileDataContract.CONTENT_URI, new String[]{"_data"},
                    "_type=?", new String[]{String.valueOf(category)}, null);
        }
        while (cursor.moveToNext()) {
            File file = new File(cursor.getString(0));
            if (file.exists() && (!hasKeyword || file.getName().contains(keyword))) {
                files.add(file);
            }
        }
        cursor.close();
        return files;
    }

    private static void searchFolder(File folder, String keyword, boolean subfolders, List<File> found) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().contains(keyword)) {
                found.add(file);
            }
            if (subfolders && file.isDirectory()) {
                searchFolder(file, keyword, true, found);
            }
        }
    }

    /**
     * Opens the file with a viewer app.
     */
    public static void openFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), FileUtils.getMimeType(file));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Lists the file under recent (8): its one row, stamped with the current time.
     */
    public static void addRecent(Context context, File file) {
        context.getContentResolver().delete(MediaContract.CONTENT_URI,
                "_data=?", new String[] {file.getAbsolutePath()});
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_modifydate", System.currentTimeMillis());
        values.put("_type", 8);
        context.getContentResolver().insert(MediaContract.CONTENT_URI, values);
    }

    /**
     * Copies a file; false when it fails or when source and target are the same file.
     */
    public static boolean copyFile(File source, File target) {
        if (source.getAbsoluteFile().equals(target.getAbsoluteFile())) {
            return false;
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the files into a new archive in the ZipFile folder and returns its path.
     */
    public static String zipFiles(List<File> files) {
        File folder = new File(Environment.getExternalStorageDirectory(), "ZipFile");
        FileUtils.createDirs(folder);
        File zip = new File(folder, "Zip_" + System.currentTimeMillis() + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, out);
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return zip.getAbsolutePath();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[10 * 1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
