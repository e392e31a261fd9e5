/*
 * Stand-in for the ad SDK's banner view, which no registry serves. No ad is served, so loading
 * hides the banner.
 */
package com.smart.adlibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SmartBannerAdView extends View {

    public SmartBannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd() {
        setVisibility(GONE);
    }
}
