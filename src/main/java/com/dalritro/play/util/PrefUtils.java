package com.dalritro.play.util;

import android.content.Context;

/**
 * Small settings kept in the app's shared preferences.
 */
public final class PrefUtils {

    private static final String NAME = "settings";

    /**
     * Returns -1 when the key was never stored.
     */
    public static int getInt(Context context, String key) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getInt(key, -1);
    }

    public static void putInt(Context context, String key, int value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
