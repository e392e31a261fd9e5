package com.dalritro.play.db;

import android.net.Uri;

/**
 * The file index: one row per file on storage, _data the path and _type the category (0 image,
 * 1 audio, 2 video, 3 doc, 4 apk, 5 zip, 7 private).
 */
public final class FileDataContract {

    public static final Uri CONTENT_URI = Uri.parse("content://com.dalritro.play.provider/files");

    public static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};
    public static final String[] AUDIO_EXTENSIONS = {".mp3", ".wav", ".ogg", ".aac", ".flac", ".m4a", ".amr", ".mid"};
    public static final String[] VIDEO_EXTENSIONS = {".mp4", ".3gp", ".avi", ".mkv", ".mov", ".wmv", ".flv", ".webm"};
    public static final String[] DOC_EXTENSIONS = {".txt", ".pdf", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx"};
    public static final String[] ZIP_EXTENSIONS = {".zip", ".rar", ".7z", ".tar", ".gz"};
}
