/*
 * Adapts the AppLovin SDK to the BBB mediation layer by turning mediator requests into SDK calls
 * and SDK callbacks into BBBMediator events. The static onCreate builds the shared SDK handle,
 * interstitial dialog and incentivized interstitial, so it must run before initReal, load or show,
 * which dereference them. initReal then registers this instance as listener, load requests an ad
 * for the current type and starts the network lock, and show cancels that lock and displays
 * whatever is ready. Native ads are handed to BBBNativeAdManager with the raw AppLovin object kept
 * under NATIVE_KEY, so impression and click handlers can recover its tracking and click URLs.
 */
package com.dradavex.ads;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.nativeAds.AppLovinNativeAdLoadListener;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BBBAppLovin extends BBBNetwork
implements AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdVideoPlaybackListener,
AppLovinAdClickListener, AppLovinAdRewardListener, AppLovinNativeAdLoadListener
{
    final private static String LOG_TAG = "BBBAppLovin";
    /**
     * Key under which onNativeAdsLoaded stores the raw AppLovinNativeAd in the advertiser data
     * map, read back by getAppLovinNativeAd.
     */
    final private static String NATIVE_KEY = "AppLovinNativeAd";

    /**
     * Static, so every instance shares one SDK handle, dialog and incentivized interstitial, all
     * replaced by onCreate.
     */
    private static AppLovinSdk sdk = null;
    private static AppLovinIncentivizedInterstitial incentivizedInterstitial = null;
    /**
     * Last ad delivered to adReceived by either an interstitial or a reward load; show renders it
     * when the dialog reports nothing ready.
     */
    private static AppLovinAd interstitialAd = null;
    private static AppLovinInterstitialAdDialog  interstitialAdDialog = null;
    /**
     * Last identifier applied to the incentivized interstitial; initReal compares the incoming
     * user against it.
     */
    public static String userId = "";


    /**
     * Because the dialog is static, the instance that last called initReal receives its load,
     * display, video and click callbacks, and calling onCreate again drops these registrations
     * until initReal runs again. The stored id is applied first and replaced only when the
     * caller's differs: with userId "" and user "p1", the id becomes "p1" and is logged. A null
     * user throws NullPointerException at equals.
     */
    @Override
    public void initReal(String user)
    {
        Log.d(LOG_TAG, "init");
        interstitialAdDialog.setAdLoadListener(this);
        interstitialAdDialog.setAdDisplayListener(this);
        interstitialAdDialog.setAdVideoPlaybackListener(this);
        interstitialAdDialog.setAdClickListener(this);
        incentivizedInterstitial.setUserIdentifier(userId);

        if(!user.equals(userId)) {
            userId = user;
            incentivizedInterstitial.setUserIdentifier(userId);
            Log.d(LOG_TAG, "user id changed: "+userId);
        }
    }

    /**
     * While locked, the request is answered at once through loadFailed and no lock is started.
     */
    @Override
    public void load(String placementName)
    {
        if(locked)
        {
            BBBMediator.loadFailed(this, BBBNetworkEvent.NETWORK_UNKNOWN_AD_TYPE);
        }
        else
        {
            // Only the unknown type clears this flag, so the lock starts only when a request went
            // out or a ready ad was reported.
            boolean loading = true;

            switch (type)
            {
                case INTERSTITIAL:
                {
                    // An ad the dialog already holds is reported as loaded straight away, without
                    // a new request.
                    if (interstitialAdDialog.isAdReadyToDisplay())
                    {
                        BBBMediator.loadSucceeded(this);
                    }
                    else
                    {
                        // The answer arrives at adReceived or failedToReceiveAd on this instance.
                        AppLovinSdk.getInstance(BBBAds.getContext()).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
                    }
                    break;
                }

                case REWARD:
                {
                    // Passes this as load listener, so reward loads end in the same adReceived and
                    // failedToReceiveAd callbacks as interstitials.
                    incentivizedInterstitial.preload(this);
                    break;
                }

                case NATIVE:
                {
                    // Asks for one native ad; the result comes back through onNativeAdsLoaded or
                    // onNativeAdsFailedToLoad.
                    AppLovinSdk.getInstance(BBBAds.getContext()).getNativeAdService().loadNativeAds(1, this);
                    break;
                }

                default:
                {
                    loading = false;
                    BBBMediator.loadFailed(this, BBBNetworkEvent.NETWORK_UNKNOWN_AD_TYPE);
                    break;
                }
            }

            if (loading)
            {
                startNetworkLock();
            }
        }
    }

    /**
     * The lock started by load is released before any branch, including the failure branches.
     */
    @Override
    public void show(String placementName)
    {
        cancelNetworkLock();

        // The optional "placement_id" entry in params selects the show overload that takes a
        // placement.
        boolean hasPlacementId = params.containsKey("placement_id");
        if ( type == AdType.INTERSTITIAL )
        {
            // A ready dialog ad is preferred; otherwise the ad kept by adReceived is rendered, and
            // with neither the show is reported failed.
            if (interstitialAdDialog.isAdReadyToDisplay())
            {
                if (hasPlacementId)
                {
                    interstitialAdDialog.show(params.get("placement_id"));
                }
                else
                {
                    interstitialAdDialog.show();
                }
            }
            else if (interstitialAd != null)
            {
                if (hasPlacementId)
                {
                    interstitialAdDialog.showAndRender(interstitialAd, params.get("placement_id"));
                }
                else
                {
                    interstitialAdDialog.showAndRender(interstitialAd);
                }
            }
            else
            {
                Log.d(LOG_TAG, "showFailed");
                BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_SHOW_CALL_FAILED);
            }
        }
        else if ( type == AdType.REWARD )
        {
            if ( incentivizedInterstitial.isAdReadyToDisplay() )
            {
                if (hasPlacementId)
                {
                    // This instance serves as reward, playback, display and click listener, so
                    // adDisplayed, adHidden and userDeclinedToViewAd drive the mediator.
                    incentivizedInterstitial.show(BBBAds.getActivity(), params.get("placement_id"), this, this, this, this);
                }
                else
                {
                    incentivizedInterstitial.show(BBBAds.getActivity(), this, this, this, this);
                }
            }
            else
            {
                Log.d(LOG_TAG, "showFailed");
                BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_SHOW_CALL_FAILED);
            }
        }
        else if ( type == AdType.NATIVE )
        {
            // Native ads are surfaced through BBBNativeAdManager, so a show request for this type
            // is reported failed.
            Log.d(LOG_TAG, "showFailed not handling native show yet");
            BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_SHOW_CALL_FAILED);
        }
        else
        {
            Log.d(LOG_TAG, "showFailed");
            BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_UNKNOWN_AD_TYPE);
        }
    }

    /**
     * Rebuilds the static objects from the current BBBAds context and activity, so instances must
     * call initReal afterwards to re-register listeners.
     */
    public static void onCreate()
    {
        Log.d(LOG_TAG, "onCreate");
        sdk = AppLovinSdk.getInstance(BBBAds.getContext());
        interstitialAdDialog = null;
        incentivizedInterstitial = null;
        incentivizedInterstitial = AppLovinIncentivizedInterstitial.create(BBBAds.getActivity());
        interstitialAdDialog = AppLovinInterstitialAd.create(sdk, BBBAds.getActivity());
    }


    /**
     * Stores the ad for show's fallback path and reports success; serves interstitial and reward
     * loads alike.
     */
    @Override public void adReceived(AppLovinAd ad)
    {
        interstitialAd = ad;
        BBBMediator.loadSucceeded(this);
    }
    @Override public void failedToReceiveAd(int errorCode)
    {
        Log.d(LOG_TAG, "failedToReceiveAd: "+errorCode);
        // The shared NETWORK_ERROR_CALLBACK event is given the SDK error code before being passed
        // to loadFailed.
        BBBNetworkEvent event = BBBNetworkEvent.NETWORK_ERROR_CALLBACK;
        event.addData("errorCode", errorCode);
        BBBMediator.loadFailed(this, event);
    }
    /**
     * Closing the ad is reported as a dismissal.
     */
    @Override public void adHidden(AppLovinAd ad)
    {
        BBBMediator.dismissed(this);
    }
    @Override public void adDisplayed(AppLovinAd ad)
    {
        BBBMediator.showSucceeded(this);
    }
    @Override public void videoPlaybackBegan(AppLovinAd ad) {}
    @Override public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {}
    @Override public void adClicked(AppLovinAd ad) {}
    /**
     * Declining a rewarded view is reported to the mediator as a failed, incomplete show.
     */
    @Override public void userDeclinedToViewAd(AppLovinAd ad)
    {
        BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_VIEW_INCOMPLETE);
    }


    //
    // IGNORE THE FOLLOWING UNUSED CALLBACKS FOR APPLOVIN
    //
    @Override
    public void userRewardVerified(AppLovinAd ad, Map response) {}
    @Override
    public void userOverQuota(AppLovinAd ad, Map response) {}
    @Override
    public void userRewardRejected(AppLovinAd ad, Map response) {}
    @Override
    public void validationRequestFailed(AppLovinAd ad, int errorCode) {}

    @Override
    public void onNativeAdsLoaded(List list)
    {
        // An empty list counts as a load failure with reason "empty list" rather than a success.
        if ( list.size() == 0 )
        {
            BBBNetworkEvent event = BBBNetworkEvent.NETWORK_MISSING_DATA;
            event.addData("reason", "empty list");
            BBBMediator.loadFailed(this, event);
        }
        else
        {
            // Only the first entry is used, matching the single ad requested in load.
            AppLovinNativeAd alNativeAd = (AppLovinNativeAd) list.get(0);
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put(NATIVE_KEY,alNativeAd);
            // The creation call receives the text fields and image and icon URLs for display, plus
            // the raw ad in data for later tracking.
            BBBNativeAdManager.createNativeAd(this, placement,
                    alNativeAd.getTitle(),
                    alNativeAd.getDescriptionText(),
                    alNativeAd.getImageUrl(),
                    alNativeAd.getIconUrl(),
                    alNativeAd.getCtaText(), data);
        }
    }

    @Override
    public void onNativeAdsFailedToLoad(int errorCode)
    {
        Log.d(LOG_TAG, "onNativeAdsFailedToLoad: "+errorCode);
        BBBNetworkEvent event = BBBNetworkEvent.NETWORK_ERROR_CALLBACK;
        event.addData("errorCode", errorCode);
        BBBMediator.loadFailed(this, event);
    }
    @Override
    public void onNativeAdImpression(BBBNativeAd nativeAd)
    {
        AppLovinNativeAd alNativeAd = getAppLovinNativeAd(nativeAd);
        // The impression URL is sent through BBBNativeAdManager's SendRequest task.
        new BBBNativeAdManager.SendRequest().execute(alNativeAd.getImpressionTrackingUrl());
    }

    @Override
    public void onNativeAdClick(BBBNativeAd nativeAd)
    {
        AppLovinNativeAd alNativeAd = getAppLovinNativeAd(nativeAd);
        // The click URL is opened with an ACTION_VIEW intent from the current BBBAds activity.
        Uri uri = Uri.parse(alNativeAd.getClickUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        BBBAds.getActivity().startActivity(intent);
    }

    private AppLovinNativeAd getAppLovinNativeAd(BBBNativeAd nativeAd)
    {
        // Reads the object stored under NATIVE_KEY by onNativeAdsLoaded and casts it back to the
        // AppLovin type.
        return (AppLovinNativeAd)nativeAd.getAdvertiserData().get(NATIVE_KEY);
    }

}
