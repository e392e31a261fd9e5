/*
 * Stateless static helpers for the screens: file facts (MIME type, size, type label, date),
 * recursive deletion, media-scanner and index refreshes, sharing, toasts, the soft keyboard and
 * notifications. getMimeType is shared by shareFile, getFileType and FileOperations.openFile.
 * getFileSize and delete both walk folders by recursing on listFiles. Only init changes
 * process-wide state: it replaces the VM policy for everything that runs afterwards.
 */
package com.dalritro.play.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.dalritro.play.R;
import com.dalritro.play.db.DocFileScanService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * File, toast, keyboard and notification helpers.
 */
public final class FileUtils {

    /**
     * Replaces the process VM policy with one built with no checks. That also removes the file-uri
     * exposure check applied on newer releases, so call this before shareFile or
     * FileOperations.openFile puts a file uri in an intent.
     */
    public static void init(Context context) {
        // Files are handed to viewer and share apps by file uri.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    /**
     * The application's manifest meta-data value for the key, or the default.
     */
    public static String getMetaData(Context context, String key, String defValue) {
        try {
            // Any value type in the meta-data is turned into text by String.valueOf, so an integer
            // entry comes back as its digits. A missing bundle, a missing key or an unknown
            // package all yield defValue.
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            if (metaData != null && metaData.containsKey(key)) {
                return String.valueOf(metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return defValue;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Readies the listing: the file index is refreshed in the background.
     */
    public static void prepare(Activity activity) {
        activity.startService(new Intent(activity, DocFileScanService.class));
    }

    public static void showToast(Context context, int resId) {
        // A short toast from a string resource; showToastText does the same for literal text.
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToastText(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showSoftInput(Activity activity, View view) {
        // The view takes focus first, because showSoftInput only opens the keyboard for the view
        // that has focus.
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Whether the name ends with one of the extensions, ignoring case.
     */
    public static boolean hasExtension(String name, String... extensions) {
        // Only the name is lowercased, so the extensions must be passed in lower case: "pic.JPG"
        // matches ".jpg", but "pic.jpg" does not match ".JPG". Nothing checks for a dot, so "xjpg"
        // also ends with "jpg".
        String lowerName = name.toLowerCase(Locale.US);
        for (String extension : extensions) {
            if (lowerName.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsDirectory(List<File> files) {
        // Returns true at the first folder; an empty list gives false.
        for (File file : files) {
            if (file.isDirectory()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The file's MIME type from its extension, or a wildcard when it has none that is known.
     */
    public static String getMimeType(File file) {
        String name = file.getName();
        // The text after the last dot is looked up in lower case, so "archive.tar.gz" uses "gz".
        // With no dot, lastIndexOf gives -1 and the whole name is looked up, so "README" yields
        // the wildcard unless the map knows that word.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        return mimeType == null ? "*/*" : mimeType;
    }

    public static void shareFile(Activity activity, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeType(file));
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        // The file goes out as a file uri in EXTRA_STREAM, typed by getMimeType, through a chooser
        // titled with the share string.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    /**
     * A file's length, or a folder's total with its contents.
     */
    public static long getFileSize(File file) {
        // listFiles returns null for a plain file and for an unreadable folder, which ends the
        // recursion with that entry's own length. A folder adds only its children, so an empty
        // folder counts 0, and a folder holding files of 30 and 10 bytes gives 40.
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getFileSize(child);
        }
        return size;
    }

    /**
     * Deletes a file, or a folder with its contents.
     */
    public static boolean delete(File file) {
        // Children go first because File.delete refuses a folder that still has entries. Only the
        // top-level result is returned, so a child that stayed behind shows up as false for the
        // folder.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    public static void notifyFileAdded(Context context, File file) {
        // Asks the media scanner to scan this one path, with no MIME type and no completion
        // callback.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /**
     * Scanning a path that is gone drops it from the media store.
     */
    public static void notifyFileRemoved(Context context, File file) {
        notifyFileAdded(context, file);
    }

    public static String getFileType(Context context, File file) {
        if (file.isDirectory()) {
            return context.getString(R.string.floder);
        }
        String mimeType = getMimeType(file);
        // A file whose extension maps to nothing gets the unknown-file label instead of the
        // wildcard.
        return mimeType.equals("*/*") ? context.getString(R.string.unknow_file) : mimeType;
    }

    public static String getModifyDate(File file) {
        // A new formatter on each call, in the default time zone, to the minute: year-month-day,
        // then hours and minutes; seconds are dropped.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(file.lastModified()));
    }

    public static void createDirs(File file) {
        // Also makes any missing parent folders; an existing path, file or folder, is left as it
        // is.
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public static void showNotification(Context context, String title, String text, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a notification needs a channel. Creating the "transfer" channel again on
        // each call keeps the existing channel's settings.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("transfer",
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, "transfer");
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(text);
        // Posting again with the same id replaces the earlier notification; cancelNotification
        // removes it by that id.
        manager.notify(id, builder.build());
    }

    public static void cancelNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }
}
