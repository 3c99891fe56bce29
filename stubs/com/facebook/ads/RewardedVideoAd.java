// Stand-in for the Facebook Audience Network SDK (not served): only what BBBFacebookAds calls.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends StandInAd {
    private RewardData rewardData;

    public RewardedVideoAd(Context context, String placementId) {
    }

    public void setRewardData(RewardData rewardData) {
        this.rewardData = rewardData;
    }

    public void setAdListener(S2SRewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public boolean show() {
        final S2SRewardedVideoAdListener shown = (S2SRewardedVideoAdListener) listener;
        return show(() -> {
            // Always reports completion, unlike the SDK, where viewers may close early.
            shown.onRewardedVideoCompleted();
            shown.onRewardedVideoClosed();
        });
    }
}
