// Stand-in for the AppLovin SDK (not served): only what BBBAppLovin calls.
// Shows an interstitial: displayed, then hidden when the user closes it, on the main looper.
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAdDialog {
    private AppLovinAdDisplayListener displayListener;

    // This dialog loads no ad of its own, plays no video and takes no clicks: only display is reported.
    public void setAdLoadListener(AppLovinAdLoadListener listener) {
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) {
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
    }

    // No ad of its own is preloaded by this dialog: the game loads one through the ad service.
    public boolean isAdReadyToDisplay() {
        return false;
    }

    // Nothing preloaded to show.
    public void show() {
    }

    public void show(String placement) {
    }

    public void showAndRender(AppLovinAd ad) {
        showAndRender(ad, null);
    }

    public void showAndRender(final AppLovinAd ad, String placement) {
        AppLovinSdk.post(new Runnable() {
            public void run() {
                displayListener.adDisplayed(ad);
                displayListener.adHidden(ad);
            }
        });
    }
}
