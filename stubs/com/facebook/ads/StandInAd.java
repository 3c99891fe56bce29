// Stand-in for the Facebook Audience Network SDK (not served): only what BBBFacebookAds calls.
// Common part of the stand-in ads: each answers its listener later on the main looper, as the SDK does.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

abstract class StandInAd implements Ad {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected final String placementId;
    protected boolean loaded = false;

    StandInAd(String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    static void post(Runnable r) {
        mainHandler.post(r);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void destroy() {
        loaded = false;
    }
}
