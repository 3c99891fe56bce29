// Stand-in for the Facebook Audience Network SDK (not served): only what BBBFacebookAds calls.
package com.facebook.ads;

// Rewards are not verified by a server here, so the data goes no further.
public class RewardData {
    public RewardData(String userId, String currency) {
    }
}
