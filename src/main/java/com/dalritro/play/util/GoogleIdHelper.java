package com.dalritro.play.util;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the advertising id. It blocks, so it must not run on the main thread.
 */
public final class GoogleIdHelper {

    public static String getGoogleId(Context context) throws Exception {
        return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
    }
}
