/*
 * Checks that a Facebook interstitial, an AppLovin interstitial and an AppLovin rewarded placement
 * each load, show and dismiss through BBBMediator, with the game told the right network each time.
 * After that, a screen-on broadcast goes through the mediator, and every log line under its tag is
 * checked.
 */
package com.dradavex.ads;

import static com.dradavex.TestGame.told;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dradavex.TestGame;
import com.dradavex.example.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NetworksTest {
    // AppLovin's interstitial dialog reports to the AppLovin network made last: the interstitial here.
    @Test
    public void interstitialAndRewardOnEachNetwork() throws Exception {
        // The mediation config uses single-quoted JSON. Three placements each hold one network,
        // and AppLovin appears twice, once as reward with a placement_id and once as interstitial
        // without params.
        TestGame.startWithMediation("{'uaid':1,'mediationid':2,'mediation':["
                + "{'placement':'fbi','type':'priority','networks':[{'name':'FacebookAds','rank':1,'type':'interstitial','params':{'placement_id':'a'}}]},"
                + "{'placement':'alr','type':'priority','networks':[{'name':'AppLovin','rank':1,'type':'reward','params':{'placement_id':'r'}}]},"
                + "{'placement':'ali','type':'priority','networks':[{'name':'AppLovin','rank':1,'type':'interstitial'}]}]}");
        for (String placement : new String[] {"fbi", "ali", "alr"}) {
            // The network name is chosen from the placement prefix: "fbi" gives FacebookAds, while
            // "ali" and "alr" give AppLovin.
            String network = placement.startsWith("fb") ? "FacebookAds" : "AppLovin";
            BBBMediator.loadPlacement(placement, "");
            // settle() runs the queued work so that the load callback has reached the game before
            // told() is checked.
            ExampleHost.settle();
            assertTrue(placement, told("adDidLoad", placement + "," + network));
            BBBMediator.showPlacement(placement, "", true, false);
            ExampleHost.settle();
            assertTrue(placement, told("adDidShow", placement + "," + network));
            // Show and dismiss are both expected after a single settle, so the shown ad must
            // already be closed by then.
            assertTrue(placement, told("adDidDismiss", placement + "," + network));
        }

        // lifecycle events and broadcasts reach every enabled network
        BBBMediator.onReceive(BBBAds.getContext(), new Intent(Intent.ACTION_SCREEN_ON));
        // A log message that starts with "failed calling" would mean that handing the lifecycle
        // event to some network threw or failed, so no such line may appear.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BBBMediator")) {
            assertFalse(item.msg, item.msg.startsWith("failed calling"));
        }
    }
}
