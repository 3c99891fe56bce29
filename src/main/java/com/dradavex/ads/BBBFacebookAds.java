/*
 * Connects the Facebook ads SDK to the mediator for interstitial, native and rewarded-video ads.
 * initReal reads the placement id from the inherited params and must run before load. load creates
 * the SDK object for the inherited type, and show displays it. The SDK listener callbacks then
 * report back through BBBMediator as load, show, dismiss or failure events. The interstitial and
 * rewarded objects are static, so every instance shares one of each. A loaded native ad is stored
 * under "fbnativead" in the advertiser data of a BBBNativeAd, and the impression and click
 * handlers read it back from there to forward those events.
 */
package com.dradavex.ads;

import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.ImpressionListener;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.RewardData;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.S2SRewardedVideoAdListener;

import java.util.EnumSet;
import java.util.HashMap;

public class BBBFacebookAds extends BBBNetwork
        implements S2SRewardedVideoAdListener, AdListener, InterstitialAdListener, ImpressionListener{

    private static String LOG_TAG = "BBBFacebookAds";

    /**
     * These are shared across instances, so a load on one instance destroys and replaces the ad
     * held by another.
     */
    private static InterstitialAd interstitialAd = null;
    private static RewardedVideoAd rewardedAd  = null;
    /**
     * Set only in initReal on Honeycomb or later. load rejects lower versions before it reaches
     * the native branch that uses these flags.
     */
    private EnumSet<NativeAd.MediaCacheFlag> loadParams;
    private String bbbId;
    /**
     * Reset by each load and show and set by onRewardedVideoCompleted. onRewardedVideoClosed uses
     * it to choose between a dismissal and an incomplete view.
     */
    private boolean isRewardedCompleted = false;
    /**
     * Holds the most recent native request. onAdLoaded compares against it by identity to tell
     * native loads apart from other loads.
     */
    private NativeAd nativeAd;
    /**
     * Stays null when params has no "placement_id", and load and show then fail with
     * NETWORK_MISSING_DATA.
     */
    private String placementId = null;

    @Override
    public void initReal(String user)
    {
        Log.d(LOG_TAG, "initFacebookAds");
        setPlacementId();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            loadParams = EnumSet.of(NativeAd.MediaCacheFlag.NONE);
        }
        bbbId = user;
    }

    @Override
    public void load(String placementName)
    {
        Log.d(LOG_TAG, "load");
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            Log.d(LOG_TAG, "android version too low");
            BBBMediator.loadFailed(this, BBBNetworkEvent.NETWORK_UNSUPPORTED_OS_VERSION);
            return;
        }
        if(placementId == null){
            BBBNetworkEvent event = BBBNetworkEvent.NETWORK_MISSING_DATA;
            event.addData("reason", "missing placement id");
            BBBMediator.loadFailed(this, event);
            return;
        }

        if ( type == AdType.INTERSTITIAL )
        {
            // Releases the earlier SDK interstitial before a new one takes the shared slot.
            if(interstitialAd != null){
                interstitialAd.destroy();
                interstitialAd = null;
            }
            interstitialAd = new InterstitialAd(BBBAds.getActivity(), placementId);
            interstitialAd.setAdListener(this);
            interstitialAd.loadAd();
        }
        else if (type == AdType.NATIVE)
        {
            // Each native load makes a fresh object, and onAdLoaded turns it into a BBBNativeAd.
            nativeAd = new NativeAd(BBBAds.getContext(), placementId);
            nativeAd.setAdListener(this);
            nativeAd.loadAd(loadParams);
        }
        else if ( type == AdType.REWARD )
        {
            isRewardedCompleted = false;
            // An already-loaded rewarded ad is reported as a success immediately, without a new
            // request. Otherwise any stale object is destroyed and a new one is requested,
            // carrying bbbId as the reward user.
            if(rewardedAd != null && rewardedAd.isAdLoaded()){
                Log.d(LOG_TAG, "rewardedVideoAlreadyLoaded");
                BBBMediator.loadSucceeded(this);
            } else {
                if(rewardedAd != null){
                    rewardedAd.destroy();
                }
                rewardedAd = new RewardedVideoAd(BBBAds.getActivity(), placementId);
                rewardedAd.setRewardData(new RewardData(bbbId, "0"));
                rewardedAd.setAdListener(this);
                rewardedAd.loadAd();
            }
        }
        else
        {
            BBBMediator.loadFailed(this, BBBNetworkEvent.NETWORK_UNKNOWN_AD_TYPE);
        }
    }

    @Override
    public void show(String placementName)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            Log.d(LOG_TAG, "android version too low");
            BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_UNSUPPORTED_OS_VERSION);
            return;
        }
        if(placementId == null){
            BBBNetworkEvent event = BBBNetworkEvent.NETWORK_MISSING_DATA;
            event.addData("reason", "missing placement id");
            BBBMediator.showFailed(this, event);
            return;
        }
        if ( type == AdType.INTERSTITIAL )
        {
            if(interstitialAd != null){
                // A non-null interstitial is shown without checking whether it has loaded. Success
                // is reported later from onInterstitialDisplayed, not here.
                interstitialAd.show();
            } else {
                BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_NOT_READY);
            }
        }
        else if ( type == AdType.REWARD )
        {
            // Clears any completion left over from an earlier view, so only this showing can mark
            // the reward as earned.
            isRewardedCompleted = false;
            if ( rewardedAd != null )
            {
                // A null object means nothing was ever requested (NOT_READY). An object that
                // exists but is not loaded yields SHOW_CALL_FAILED.
                if ( rewardedAd.isAdLoaded() )
                {
                    rewardedAd.show();
                }
                else
                {
                    BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_SHOW_CALL_FAILED);
                }
            }
            else
            {
                BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_NOT_READY);
            }
        }
    }

    private NativeAd getFbNativeAd(BBBNativeAd nativeAd)
    {
        // Reads back the SDK object that onAdLoaded stored. The result is null when the entry is
        // absent.
        return (NativeAd)nativeAd.getAdvertiserData().get("fbnativead");
    }

    @Override
    public void onNativeAdImpression(BBBNativeAd nativeAd)
    {
        NativeAd fbNativeAd = getFbNativeAd(nativeAd);
        if ( fbNativeAd == null )
        {
            Log.e(LOG_TAG, "impression was registered for placement: "+nativeAd.getPlacementName()+ " id: "+nativeAd.getUniqueId()+" but FBNativeAd object was not found");
        }
        else
        {
            // The broadcast action joins a fixed prefix with the SDK ad id. It is sent only within
            // this process through LocalBroadcastManager.
            Intent intent = new Intent("com.facebook.ads.native.impression:" + fbNativeAd.getId());
            LocalBroadcastManager.getInstance(BBBAds.getContext()).sendBroadcast(intent);
        }
    }

    @Override
    public void onNativeAdClick(BBBNativeAd nativeAd)
    {
        NativeAd fbNativeAd = getFbNativeAd(nativeAd);
        if ( fbNativeAd == null )
        {
            Log.e(LOG_TAG, "click was registered for placement: "+nativeAd.getPlacementName()+" id: "+nativeAd.getUniqueId()+" but FBNativeAd object was not found");
        }
        else
        {
            Intent intent = new Intent("com.facebook.ads.native.click:" + fbNativeAd.getId());
            LocalBroadcastManager.getInstance(BBBAds.getContext()).sendBroadcast(intent);
        }
    }

    /**
     * Destroys both shared ads but leaves the fields pointing at them.
     */
    public static void onDestroy()
    {
        if(interstitialAd != null)
            interstitialAd.destroy();

        if(rewardedAd != null)
            rewardedAd.destroy();
    }

    /**
     * Copies placement_id from the inherited params, or clears it when the key is missing, so a
     * re-init without the key cannot keep an old id.
     */
    private void setPlacementId()
    {
        if(params.containsKey("placement_id")) {
            placementId = params.get("placement_id");
        }
        else {
            placementId = null;
        }
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Every SDK error is reported as a load failure, whichever ad raised it, with the SDK code
        // and message attached.
        Log.d(LOG_TAG, "onError: "+adError.getErrorMessage());
        BBBNetworkEvent event = BBBNetworkEvent.NETWORK_ERROR_CALLBACK;
        event.addData("errorCode", adError.getErrorCode());
        event.addData("errorMsg", adError.getErrorMessage());
        BBBMediator.loadFailed(this, event);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        Log.d(LOG_TAG, "onAdLoaded");
        if ( ad == nativeAd )
        {
            Log.d(LOG_TAG, "nativeAd loaded");
            HashMap<String, Object> fbData = new HashMap<String, Object>();
            fbData.put("fbnativead", ad);
            Log.d(LOG_TAG, "imgUrl:"+((NativeAd) ad).getAdIcon().getUrl() );
            Log.d(LOG_TAG, "coverUrl:"+((NativeAd) ad).getAdCoverImage().getUrl() );
            // A native load is reported by creating the BBBNativeAd from the title, body, cover
            // URL, icon URL and call to action, rather than through loadSucceeded.
            BBBNativeAdManager.createNativeAd(this, placement, ((NativeAd) ad).getAdTitle(),
                    ((NativeAd) ad).getAdBody(),
                    ((NativeAd) ad).getAdCoverImage().getUrl(),
                    ((NativeAd) ad).getAdIcon().getUrl(),
                    ((NativeAd) ad).getAdCallToAction(), fbData);
        }
        else
        {
            // Interstitial and rewarded loads both end here.
            BBBMediator.loadSucceeded(this);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        Log.d(LOG_TAG, "onAdClicked");
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        Log.d(LOG_TAG, "onInterstitialDisplayed");
        // Interstitial success is counted when the ad appears on screen.
        BBBMediator.showSucceeded(this);
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        Log.d(LOG_TAG, "onInterstitialDismissed");
        BBBMediator.dismissed(this);
        // Clearing the slot after dismissal makes a later show report NOT_READY until load runs
        // again.
        interstitialAd.destroy();
        interstitialAd = null;
    }


    @Override
    public void onLoggingImpression(Ad ad) {
        Log.d(LOG_TAG, "onLoggingImpression");
    }

    @Override
    public void onRewardedVideoCompleted() {
        Log.d(LOG_TAG, "onRewardedVideoCompleted");
        isRewardedCompleted = true;
        // Rewarded success is reported only once the video completes, not when it opens.
        BBBMediator.showSucceeded(this);
    }

    @Override
    public void onRewardedVideoClosed() {
        Log.d(LOG_TAG, "onRewardedVideoClosed");
        // Closing before completion counts as a failed show rather than a dismissal.
        if(isRewardedCompleted)
        {
            Log.d(LOG_TAG, "watchedFullRewardedVideo");
            BBBMediator.dismissed(this);
        }
        else
        {
            BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_VIEW_INCOMPLETE);
        }
    }

    @Override
    public void onRewardServerSuccess() {
        // The server-side reward results are only logged and do not affect the mediator.
        Log.d(LOG_TAG, "onRewardServerSuccess");
    }

    @Override
    public void onRewardServerFailed() {
        Log.d(LOG_TAG, "onRewardServerFailed");
    }
}
