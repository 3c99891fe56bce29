/*
 * Checks start-up before any mediation data: the player activity is registered with BBBAds,
 * AppLovin's interstitial dialog is not yet made and back is not taken by the mediator; once
 * mediation names AppLovin, the dialog exists and the placement loads through it.
 */
package com.dradavex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dradavex.TestGame;
import com.dradavex.example.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import standin.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class FirstInstallTest {
    /**
     * Reads BBBAppLovin's private static interstitialAdDialog by reflection; null means AppLovin
     * has not been set up yet.
     */
    private static Object appLovinDialog() throws Exception {
        Field field = BBBAppLovin.class.getDeclaredField("interstitialAdDialog");
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void startUpHoldsTheNetworksOnAFirstInstallUntilMediation() throws Exception {
        LocalServer.mediationJson = TestGame.json("{'uaid':1,'mediationid':2,'mediation':[{'placement':'p',"
                + "'type':'priority','networks':[{'name':'AppLovin','rank':1,'type':'interstitial'}]}]}");
        Activity host = ExampleHost.startGame();
        assertEquals(host, BBBAds.getActivity());
        assertNull(appLovinDialog());
        // False: the mediator does not handle the back press at this point.
        assertFalse(BBBMediator.onBackPressed());

        // Empty extra parameters, with autoClear true.
        BBBMediator.getMediationData("player1", "", true);
        ExampleHost.settle();
        assertNotNull(appLovinDialog());
        BBBMediator.loadPlacement("p", "");
        ExampleHost.settle();
        assertTrue(TestGame.told("adDidLoad", "p,AppLovin"));
    }
}
