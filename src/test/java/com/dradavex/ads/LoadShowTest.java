/*
 * Covers loading and showing a placement through the mediator: falling through a network that
 * cannot load, the percent choice, failures, showing without a preload, callbacks after clearing,
 * and a load timeout. Each test builds mediation data for one placement p of the given type and
 * networks through start, then checks the messages sent to UnityAdManager.
 */
package com.dradavex.ads;

import static com.dradavex.TestGame.told;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DownloadManager;
import android.os.Environment;

import com.dradavex.TestGame;
import com.dradavex.example.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadShowTest {
    /**
     * NO_ID has no params and so no placement_id; the tests expect it to fail to load, and its
     * rank 2 puts it ahead of the rank 1 networks.
     */
    private static final String NO_ID = "{'name':'FacebookAds','rank':2,'type':'reward'}";
    private static final String FB = "{'name':'FacebookAds','rank':1,'type':'reward','params':{'placement_id':'fb'}}";
    private static final String APPLOVIN = "{'name':'AppLovin','rank':1,'type':'interstitial'}";

    /**
     * Joins the network snippets with commas into the networks array of placement p.
     */
    private static Activity start(String type, String... networks) throws Exception {
        return TestGame.startWithMediation("{'uaid':1,'mediationid':2,'mediation':[{'placement':'p','type':'" + type
                + "','networks':[" + String.join(",", networks) + "]}]}");
    }

    @Test
    public void loadFallsThroughAFailedNetworkAndShows() throws Exception {
        start("priority", NO_ID, FB);
        BBBMediator.loadPlacement("p", "");
        ExampleHost.settle();
        assertTrue(told("adDidLoad", "p,FacebookAds"));
        assertTrue(BBBMediator.isPlacementLoaded("p"));

        BBBMediator.showPlacement("p", "", true, false);
        ExampleHost.settle();
        assertTrue(told("adDidShow", "p,FacebookAds"));
        assertTrue(told("adDidDismiss", "p,FacebookAds"));
        assertFalse(BBBMediator.isPlacementLoaded("p"));
    }

    @Test
    public void percentPicksAmongTheNetworksNotYetTried() throws Exception {
        // Repeats four times because the percent choice is random: whichever network is tried
        // first, message 1 must be AppLovin's load, so the failed NO_ID network is never picked
        // twice.
        for (int i = 0; i < 4; i++) {
            start("percent", NO_ID, APPLOVIN);
            BBBMediator.loadPlacement("p", "");
            ExampleHost.settle();
            assertEquals("UnityAdManager adDidLoad p,AppLovin", TestGame.messages().get(1));
        }
    }

    @Test
    public void allNetworksFailedOrUnknownPlacementFail() throws Exception {
        start("priority", NO_ID);
        BBBMediator.loadPlacement("p", "");
        ExampleHost.settle();
        // When every network has failed, the report names the network as unknown.
        assertTrue(told("adDidFail", "p,unknown"));
        BBBMediator.loadPlacement("nowhere", "");
        // An unknown placement fails at once, without settling.
        assertTrue(told("adDidFail", "nowhere,unknown"));
    }

    @Test
    public void showWithoutPreload() throws Exception {
        Activity host = start("priority", FB);
        BBBMediator.showPlacement("p", "", true, false);
        // With true and false as the last two arguments, a placement that was never loaded fails
        // at once.
        assertTrue(told("adDidFail", "p,unknown"));

        int indicator = host.getResources().getIdentifier("progressBar", "id", host.getPackageName());
        // With false and true, the call loads first: the progressBar view is shown during the load
        // and removed once settled, and then the ad is shown and dismissed.
        BBBMediator.showPlacement("p", "", false, true);
        assertNotNull(host.findViewById(indicator));
        ExampleHost.settle();
        assertNull(host.findViewById(indicator));
        assertTrue(told("adDidLoad", "p,FacebookAds"));
        assertTrue(told("adDidShow", "p,FacebookAds"));
        assertTrue(told("adDidDismiss", "p,FacebookAds"));
    }

    @Test
    public void aCallbackForAClearedPlacementIsIgnored() throws Exception {
        start("priority", FB);
        BBBMediator.loadPlacement("p", "");
        // Clearing before the load callback arrives drops the placement, so that callback must not
        // reach the game.
        BBBMediator.clearMediationData();
        ExampleHost.settle();
        assertFalse(told("adDidLoad", "p,FacebookAds"));
    }

    @Test
    public void loadTimeoutFallsThroughToTheNextNetwork() throws Exception {
        // AppLovin's native images never finish downloading here
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start("priority", "{'name':'AppLovin','rank':2,'type':'native'}", FB);
        BBBMediator.loadPlacement("p", "");
        ExampleHost.settle();
        assertFalse(told("adDidLoad", "p,FacebookAds"));
        // Waits 7.6 seconds of real time with AppLovin still pending; only after this is Facebook
        // expected to load.
        Thread.sleep(7600);
        // AppLovin reports its own failure late, while Facebook loads
        NativeRemoteImagesTest.finishDownload(NativeRemoteImagesTest.downloadIds().get(0), DownloadManager.STATUS_FAILED, null);
        ExampleHost.settle();
        assertTrue(told("adDidLoad", "p,FacebookAds"));
    }
}
