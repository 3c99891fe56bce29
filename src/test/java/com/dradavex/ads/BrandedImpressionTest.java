/*
 * Checks that a branded impression sends nothing when the brand is empty or the id is null, and
 * exactly one GET, with the brand in the unit path and the id as c, when both are given.
 */
package com.dradavex.ads;

import static org.junit.Assert.assertEquals;

import com.dradavex.TestGame;
import com.dradavex.example.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrandedImpressionTest {
    @Test
    public void brandedImpressionIsOneGetAndNothingWhenEmpty() throws Exception {
        ExampleHost.startGame();
        BBBMediator.sendBrandedAdImpression("", "123");
        BBBMediator.sendBrandedAdImpression("brand", null);
        BBBMediator.sendBrandedAdImpression("brand", "123");
        ExampleHost.settle();
        assertEquals(List.of("GET /gampad/ad?iu=/718/pixeltester/brand&sz=1x1&c=123 "), TestGame.requests("GET /gampad/"));
    }
}
