/*
 * Opens a "super report" for loading placement "p" and runs a load that FacebookAds fills. It
 * flushes the reporter twice and checks that exactly one ad_report event reaches metrics, carrying
 * the action, the key, the networks tried and the network that won. A second load of "p" and a
 * load of an unconfigured placement come after the first load and must add nothing.
 */
package com.dradavex.ads;

import static org.junit.Assert.assertEquals;

import com.dradavex.TestGame;
import com.dradavex.example.ExampleHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReporterTest {
    @Test
    public void aClosedReportReachesMetricsOnceWithItsAttempts() throws Exception {
        // There are two FacebookAds entries. Rank 2 has no params, and rank 1 has a placement_id.
        TestGame.startWithMediation("{'uaid':1,'mediationid':2,'mediation':[{'placement':'p','type':'priority','networks':["
                + "{'name':'FacebookAds','rank':2,'type':'reward'},"
                + "{'name':'FacebookAds','rank':1,'type':'reward','params':{'placement_id':'fb'}}]}]}");
        // The report must be created before the load, or the load has nothing to record into.
        BBBReporter.createSuperReport("load", "p");
        BBBMediator.loadPlacement("p", "");
        ExampleHost.settle();
        // no report is open for these
        BBBMediator.loadPlacement("p", "");
        BBBMediator.loadPlacement("other", "");
        ExampleHost.settle();
        BBBReporter.flushAllEvents();
        // The second flush is the duplicate case: a report already sent must not be sent again.
        BBBReporter.flushAllEvents();

        // wait for the first batch, then for any that a second flush would have sent
        TestGame.metricsEvents("ad_report");
        // The 1.5 s pause gives a second batch time to arrive, so the size check below can catch a
        // duplicate.
        Thread.sleep(1500);
        List<JSONObject> events = TestGame.metricsEvents("ad_report");
        assertEquals(1, events.size());
        JSONObject report = events.get(0).getJSONObject("data");
        assertEquals("ClarkKent", report.getString("reporter"));
        assertEquals("load", report.getString("action"));
        assertEquals("p", report.getString("key"));
        // The attempted list has only one entry, so only one of the two FacebookAds entries was
        // tried before the load succeeded.
        assertEquals("[\"FacebookAds\"]", report.getJSONArray("attempted_networks").toString());
        assertEquals("FacebookAds", report.getString("result_network"));
        assertEquals("false", report.getString("test_user"));
    }
}
