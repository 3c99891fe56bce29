// Stand-in for the AppLovin SDK (not served): only what BBBAppLovin calls.
package com.applovin.sdk;

public class AppLovinAd {
    /**
     * Ids count up from 1 here; real ids come from served ads.
     */
    private static long nextId = 1;

    private final long adId;

    public AppLovinAd() {
        synchronized (AppLovinAd.class) {
            this.adId = nextId++;
        }
    }

    public long getAdIdNumber() {
        return adId;
    }
}
