// Stand-in for the Facebook Audience Network SDK (not served): only what BBBFacebookAds calls.
// Common part of the stand-in ads: each answers its listener later on the main looper, as the SDK does.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

abstract class StandInAd implements Ad {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected boolean loaded = false;
    protected AdListener listener;

    public void loadAd() {
        mainHandler.post(() -> {
            loaded = true;
            listener.onAdLoaded(this);
        });
    }

    // Shows the loaded ad once: its callbacks run later on the main looper.
    protected boolean show(Runnable callbacks) {
        if (!loaded) {
            return false;
        }
        loaded = false;
        mainHandler.post(callbacks);
        return true;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void destroy() {
        loaded = false;
    }
}
