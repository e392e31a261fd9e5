package com.dalritro.play.db;

import android.net.Uri;

/**
 * Files the user opened: _data the path, _type 8 (recent) and _modifydate the time it was opened.
 */
public final class MediaContract {

    public static final Uri CONTENT_URI = Uri.parse("content://com.dalritro.play.provider/media");
}
