// Stand-in for the AppLovin SDK (not served): only what BBBAppLovin calls.
// Loads answer a little later on the main looper, as the SDK does.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.nativeAds.AppLovinNativeAdLoadListener;

import java.util.ArrayList;
import java.util.List;

public class AppLovinSdk {
    private static AppLovinSdk instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final AppLovinAdService adService = new AppLovinAdService();
    private final AppLovinNativeAdService nativeAdService = new AppLovinNativeAdService();

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public static void post(Runnable r) {
        mainHandler.post(r);
    }

    public AppLovinAdService getAdService() {
        return adService;
    }

    public AppLovinNativeAdService getNativeAdService() {
        return nativeAdService;
    }

    public static class AppLovinAdService {
        /**
         * Always succeeds with a blank ad and ignores the size; the SDK can call failedToReceiveAd
         * instead.
         */
        public void loadNextAd(final AppLovinAdSize size, final AppLovinAdLoadListener listener) {
            post(new Runnable() {
                public void run() {
                    listener.adReceived(new AppLovinAd());
                }
            });
        }
    }

    public static class AppLovinNativeAdService {
        /**
         * Always returns exactly count empty ads; the SDK may return fewer or fail.
         */
        public void loadNativeAds(final int count, final AppLovinNativeAdLoadListener listener) {
            post(new Runnable() {
                public void run() {
                    List<AppLovinNativeAd> ads = new ArrayList<AppLovinNativeAd>();
                    for (int i = 0; i < count; i++) {
                        ads.add(new AppLovinNativeAd());
                    }
                    listener.onNativeAdsLoaded(ads);
                }
            });
        }
    }
}
