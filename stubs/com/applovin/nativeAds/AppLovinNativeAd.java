// Stand-in for the AppLovin SDK (not served): only what BBBAppLovin calls.
// A native ad whose images are still on the ad network's server.
package com.applovin.nativeAds;

import com.applovin.sdk.AppLovinAd;

public class AppLovinNativeAd extends AppLovinAd {
    /**
     * Every text and URL here is derived from the ad id, while the real SDK fills them from the
     * network's response.
     */
    private static final String BASE_URL = "https://native.applovin.example/ad/";

    public String getTitle() {
        return "Native ad " + getAdIdNumber();
    }

    public String getDescriptionText() {
        return "Description of native ad " + getAdIdNumber();
    }

    public String getCtaText() {
        return "Play";
    }

    public String getImageUrl() {
        return BASE_URL + getAdIdNumber() + "/image.png";
    }

    public String getIconUrl() {
        return BASE_URL + getAdIdNumber() + "/icon.png";
    }

    public String getImpressionTrackingUrl() {
        return BASE_URL + getAdIdNumber() + "/impression";
    }

    public String getClickUrl() {
        return BASE_URL + getAdIdNumber() + "/click";
    }
}
