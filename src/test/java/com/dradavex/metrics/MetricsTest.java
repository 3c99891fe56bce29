/*
 * Starts the example game and checks that BBBMetrics posts lifecycle events that share the launch
 * time, and that the POST body is signed. The hash is recomputed as the MD5 of the body followed
 * by "example_key". It also checks how default event data and logged values are turned into event
 * JSON, and how a query string is split into a map.
 */
package com.dradavex.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dradavex.TestGame;
import com.dradavex.example.ExampleHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MetricsTest {
    @Test
    public void hooksAndGameEventsArePostedInSignedBatches() throws Exception {
        // Flushing before init must not fail, because nothing has been set up to send.
        BBBMetrics.flush(); // before init: nothing to send yet
        ExampleHost.startGame();
        JSONObject launch = TestGame.metricsEvents("game_launch").get(0);
        String launchTime = launch.getJSONObject("data").getString("launch_time");
        MetricsHooks.onPause();
        assertEquals(launchTime, TestGame.metricsEvents("game_pause").get(0).getJSONObject("data").getString("launch_time"));
        assertEquals(launchTime, TestGame.metricsEvents("game_resume").get(0).getJSONObject("data").getString("launch_time"));

        String request = TestGame.requests("POST /metrics/example_game?time=").get(0);
        // indexOf starts at 5, past the space after "POST" at index 4, so it finds the space after
        // the path, and the body follows it.
        String body = request.substring(request.indexOf(' ', 5) + 1);
        // %032x pads with zeros to 32 hex digits, because BigInteger drops leading zeros from the
        // digest.
        String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest((body + "example_key").getBytes())));
        assertTrue(request.contains("&hash=" + hash + " "));
        assertEquals("com.dradavex.plugins", new JSONObject(body).getJSONObject("device_info").getString("package"));

        BBBMetrics.setDefaultEventData("season", "winter");
        BBBMetrics.logEvent("plain");
        BBBMetrics.logEvent("pair", "levels", "[1,2]");
        // An empty value removes the default, so the map event logged next has no "season".
        BBBMetrics.setDefaultEventData("season", "");
        // A LinkedHashMap keeps the entries in insertion order.
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("box", "{\"a\":1}");
        data.put("neg", "-5");
        data.put("text", "[not json");
        BBBMetrics.logEvent("map", data);

        assertEquals("winter", TestGame.metricsEvents("plain").get(0).getJSONObject("data").getString("season"));
        assertEquals("[1,2]", TestGame.metricsEvents("pair").get(0).getJSONObject("data").getJSONArray("levels").toString());
        JSONObject mapData = TestGame.metricsEvents("map").get(0).getJSONObject("data");
        assertFalse(mapData.has("season"));
        // A value that parses as a JSON object is stored as a nested object, while "[not json"
        // fails to parse and stays text.
        assertEquals(1, mapData.getJSONObject("box").getInt("a"));
        assertEquals("-5", mapData.getString("neg"));
        assertEquals("[not json", mapData.getString("text"));

        Map<String, String> params = BBBMetrics.getParamAsMap("a=1&b=&c");
        // A key with an empty value, like "b=", and a key with no "=", like "c", both map to "".
        assertEquals(Map.of("a", "1", "b", "", "c", ""), params);
    }
}
