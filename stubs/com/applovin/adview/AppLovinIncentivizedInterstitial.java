// Stand-in for the AppLovin SDK (not served): only what BBBAppLovin calls.
// A rewarded video: preloaded, then shown once (displayed, watched, reward verified, hidden).
package com.applovin.adview;

import android.app.Activity;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;

public class AppLovinIncentivizedInterstitial {
    private String userIdentifier;
    private AppLovinAd preloadedAd;

    public static AppLovinIncentivizedInterstitial create(Activity activity) {
        return new AppLovinIncentivizedInterstitial();
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public void preload(final AppLovinAdLoadListener listener) {
        AppLovinSdk.post(new Runnable() {
            public void run() {
                preloadedAd = new AppLovinAd();
                listener.adReceived(preloadedAd);
            }
        });
    }

    public boolean isAdReadyToDisplay() {
        return preloadedAd != null;
    }

    public void show(Activity activity, AppLovinAdRewardListener rewardListener, AppLovinAdVideoPlaybackListener videoListener,
            AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
        show(activity, null, rewardListener, videoListener, displayListener, clickListener);
    }

    /**
     * Always reports a full watch and a verified reward with empty data, ignoring activity and
     * placement, unlike the SDK, where these depend on what the viewer does.
     */
    public void show(Activity activity, String placement, final AppLovinAdRewardListener rewardListener,
            final AppLovinAdVideoPlaybackListener videoListener, final AppLovinAdDisplayListener displayListener,
            AppLovinAdClickListener clickListener) {
        final AppLovinAd ad = preloadedAd;
        preloadedAd = null;
        AppLovinSdk.post(new Runnable() {
            public void run() {
                displayListener.adDisplayed(ad);
                videoListener.videoPlaybackBegan(ad);
                videoListener.videoPlaybackEnded(ad, 100.0, true);
                rewardListener.userRewardVerified(ad, new HashMap<String, String>());
                displayListener.adHidden(ad);
            }
        });
    }
}
