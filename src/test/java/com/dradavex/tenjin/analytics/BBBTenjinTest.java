/*
 * Checks that BBBTenjin forwards events and purchases to TenjinSDK only after the game has started
 * it. It also checks that calls made before that, or with an empty or null name, send nothing. The
 * stubbed SDK records each call as a string, so the expected list gives both content and order.
 */
package com.dradavex.tenjin.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.dradavex.example.ExampleHost;
import com.tenjin.android.TenjinSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BBBTenjinTest {
    @Test
    public void tenjinStartsOnResumeAndRefusesEmptyNamesAndCallsBeforeInit() throws Exception {
        // These two calls come before startGame and must leave no trace in the sent list.
        BBBTenjin.sendEvent("too_early");
        BBBTenjin.trackPurchase("too_early", 1.0);
        Activity host = ExampleHost.startGame();
        BBBTenjin.sendEvent("level");
        BBBTenjin.sendEvent("coins", 5);
        BBBTenjin.trackPurchase("gems", 0.99);
        BBBTenjin.sendEvent("");
        BBBTenjin.sendEvent(null, 1);
        BBBTenjin.trackPurchase("", 2.0);
        // "connect" comes first, from starting the game, and the three invalid calls after the
        // valid ones add nothing. The purchase record shows the name, "USD", a 1 and the price.
        assertEquals(List.of("connect", "event level", "event coins 5", "transaction gems USD 1 0.99"),
                TenjinSDK.getInstance(host, "example_tenjin_key").getSent());
    }
}
