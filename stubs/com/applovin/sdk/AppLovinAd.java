// Stand-in for the AppLovin SDK (not served): only what BBBAppLovin calls.
package com.applovin.sdk;

public class AppLovinAd {
    private static long nextId = 1;

    private final long adId;
    private final AppLovinAdSize size;

    public AppLovinAd(AppLovinAdSize size) {
        this.size = size;
        synchronized (AppLovinAd.class) {
            this.adId = nextId++;
        }
    }

    public long getAdIdNumber() {
        return adId;
    }

    public AppLovinAdSize getSize() {
        return size;
    }
}
