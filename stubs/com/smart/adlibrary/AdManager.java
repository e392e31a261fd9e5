/*
 * Stand-in for the ad SDK's entry point, which no registry serves. It takes the app key and the
 * placement ids and serves no ads.
 */
package com.smart.adlibrary;

import android.content.Context;

public final class AdManager {

    public static void init(Context context, String appKey, String admobAppId, String[]... placementIds) {
    }
}
