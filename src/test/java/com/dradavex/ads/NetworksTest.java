package com.dradavex.ads;

import static com.dradavex.TestGame.told;
import static org.junit.Assert.assertTrue;

import com.dradavex.TestGame;
import com.dradavex.example.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworksTest {
    // AppLovin's interstitial dialog reports to the AppLovin network made last: the interstitial here.
    @Test
    public void interstitialAndRewardOnEachNetwork() throws Exception {
        TestGame.startWithMediation("{'uaid':1,'mediationid':2,'mediation':["
                + "{'placement':'fbi','type':'priority','networks':[{'name':'FacebookAds','rank':1,'type':'interstitial','params':{'placement_id':'a'}}]},"
                + "{'placement':'alr','type':'priority','networks':[{'name':'AppLovin','rank':1,'type':'reward','params':{'placement_id':'r'}}]},"
                + "{'placement':'ali','type':'priority','networks':[{'name':'AppLovin','rank':1,'type':'interstitial'}]}]}");
        for (String placement : new String[] {"fbi", "ali", "alr"}) {
            String network = placement.startsWith("fb") ? "FacebookAds" : "AppLovin";
            BBBMediator.loadPlacement(placement, "");
            ExampleHost.settle();
            assertTrue(placement, told("adDidLoad", placement + "," + network));
            BBBMediator.showPlacement(placement, "", true, false);
            ExampleHost.settle();
            assertTrue(placement, told("adDidShow", placement + "," + network));
            assertTrue(placement, told("adDidDismiss", placement + "," + network));
        }
    }
}
