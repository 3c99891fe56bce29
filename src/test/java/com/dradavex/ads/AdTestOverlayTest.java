/*
 * Drives the ad test overlay that mediation data with test_mode 1 turns on, by clicking its views
 * by resource name and settling after each click so the main looper and background tasks finish
 * before anything is checked. The one test walks a single path in order: the placement grid,
 * logging the keys, loading and showing one placement while reading its text log, sending reports
 * as metrics, and deleting test mode, after which the overlay is gone.
 */
package com.dradavex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dradavex.TestGame;
import com.dradavex.example.ExampleHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdTestOverlayTest {
    private static Activity host;

    /**
     * Looks the id up by name and searches the whole window decor, so overlay views are found
     * wherever they were added; the result is null when no view has that id, which the last
     * assertion relies on.
     */
    private static View find(String name) {
        return host.getWindow().getDecorView().findViewById(host.getResources().getIdentifier(name, "id", host.getPackageName()));
    }

    private static void click(String name) throws Exception {
        find(name).performClick();
        ExampleHost.settle();
    }

    @Test
    public void testModeOverlayLoadsShowsAndReports() throws Exception {
        host = TestGame.startWithMediation("{'uaid':1,'mediationid':2,'test_mode':1,'mediation':[{'placement':'p','type':'priority',"
                + "'networks':[{'name':'FacebookAds','rank':1,'type':'interstitial','params':{'placement_id':'fb_key_123456789'}}]}]}");
        assertTrue(BBBAdTest.isActive());
        click("ad_test_show");
        ViewGroup grid = (ViewGroup) find("ad_test_placement_grid");
        // The grid holds rows of buttons; the first button of the first row must be the only
        // placement, p.
        Button placement = (Button) ((ViewGroup) grid.getChildAt(0)).getChildAt(0);
        assertEquals("p", placement.getText().toString());
        click("ad_test_show_keys");
        // The first log entry under the BBBAdTest tag must name the network of placement p.
        assertTrue(ShadowLog.getLogsForTag("BBBAdTest").get(0).msg.contains("Network = FacebookAds"));

        placement.performClick();
        ExampleHost.settle();
        assertEquals("p", ((TextView) find("ad_placement_title")).getText().toString());
        click("ad_test_load");
        click("ad_test_show");
        String log = ((TextView) find("ad_text_log")).getText().toString();
        // Matching the exact multi-line text checks that each request is followed by its response,
        // in order.
        assertTrue(log.contains("Networks = FacebookAds\nRequested: Load placement\nResponse : Load succeeded on network = FacebookAds\n"));
        assertTrue(log.contains("Requested: Show placement\nResponse : Show succeed on network = FacebookAds\nResponse : Ad dismissed = FacebookAds\n"));

        // Back leaves the placement page before the reports are flushed.
        click("ad_test_back");
        click("ad_test_flush_reports");
        List<JSONObject> reports = TestGame.metricsEvents("ad_report");
        // A report made in test mode carries test_user as the string "true".
        assertEquals("true", reports.get(0).getJSONObject("data").getString("test_user"));

        click("ad_test_delete");
        assertFalse(BBBAdTest.isActive());
        // Once test mode is deleted the grid is no longer in the window, so find returns null.
        assertNull(find("ad_test_placement_grid"));
    }
}
