/*
 * Checks how a mediation answer becomes placements: the request's form, the mediationSucceeded
 * message, rank order with unknown networks skipped, keeping placements when autoClear is false,
 * clearing, and the default placements used when the server is down or the answer is malformed.
 */
package com.dradavex.ads;

import static com.dradavex.TestGame.told;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dradavex.TestGame;
import com.dradavex.example.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediationTest {
    @Test
    public void mediationDataBuildsThePlacementsSortedByRank() throws Exception {
        TestGame.startWithMediation("{'uaid':1,'mediationid':2,'mediation':[{'placement':'p','type':'priority','networks':["
                + "{'name':'AppLovin','rank':1,'type':'interstitial'},"
                + "{'name':'Bogus','rank':9,'type':'interstitial'},"
                + "{'name':'FacebookAds','rank':5,'type':'interstitial','params':{'placement_id':'fb_p'}}]}]}");
        // The first recorded mediation POST; its body holds mv and androidID and ends with the
        // extra parameters passed in, here game=test.
        String request = TestGame.requests("POST /mediation/").get(0);
        assertTrue(request.contains("mv=2&androidID="));
        assertTrue(request.endsWith("&game=test"));
        // Success is reported with an empty message.
        assertTrue(told("mediationSucceeded", ""));
        assertTrue(BBBMediator.hasPlacement("p"));
        // Only placements in the answer exist; booster, a default one, is absent once the server
        // has answered.
        assertFalse(BBBMediator.hasPlacement("booster"));

        // the unknown network is skipped, the highest rank goes first
        BBBMediator.loadPlacement("p", "");
        ExampleHost.settle();
        assertTrue(told("adDidLoad", "p,FacebookAds"));

        // without autoClear the placements are kept and nothing is asked again
        BBBMediator.getMediationData("player1", "game=test", false);
        ExampleHost.settle();
        // Still one request: with autoClear false the mediator neither asks again nor drops the
        // loaded ad.
        assertEquals(1, TestGame.requests("POST /mediation/").size());
        assertTrue(BBBMediator.isPlacementLoaded("p"));

        BBBMediator.clearMediationData();
        assertFalse(BBBMediator.hasPlacement("p"));
    }

    @Test
    public void serverDownGivesTheDefaultPlacements() throws Exception {
        TestGame.startWithMediation(null);
        assertTrue(told("mediationSucceeded", ""));
        // The four default placements stand in for a missing answer, and success is still
        // reported.
        for (String placement : new String[] {"booster", "lives", "coins", "bomb"}) {
            assertTrue(BBBMediator.hasPlacement(placement));
        }
    }

    @Test
    public void malformedMediationDiscardsPartialPlacementsAndFallsBack() throws Exception {
        // The first placement is well formed but the second has no networks; the whole answer is
        // dropped, first included, and the defaults are used instead.
        TestGame.startWithMediation("{'uaid':1,'mediationid':2,'mediation':[{'placement':'first','type':'priority','networks':[]},"
                + "{'placement':'second','type':'priority'}]}");
        assertFalse(BBBMediator.hasPlacement("first"));
        assertTrue(BBBMediator.hasPlacement("booster"));
        assertTrue(told("mediationSucceeded", ""));
    }
}
