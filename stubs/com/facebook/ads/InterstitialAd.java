// Stand-in for the Facebook Audience Network SDK (not served): only what BBBFacebookAds calls.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends StandInAd {
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public boolean show() {
        final InterstitialAdListener shown = (InterstitialAdListener) listener;
        return show(() -> {
            shown.onInterstitialDisplayed(this);
            shown.onInterstitialDismissed(this);
        });
    }
}
