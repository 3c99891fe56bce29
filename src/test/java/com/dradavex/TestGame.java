package com.dradavex;

import android.app.Activity;

import com.dradavex.ads.BBBMediator;
import com.dradavex.example.ExampleHost;
import com.dradavex.metrics.BBBMetrics;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import standin.LocalServer;

// Starts the game as the host does and reads what the game and the servers were told.
public class TestGame {
    // JSON written with single quotes.
    public static String json(String text) {
        // Lets tests write JSON in Java strings without escapes. Any apostrophe inside a value
        // also becomes a double quote.
        return text.replace('\'', '"');
    }

    // Starts the game, then gets the mediation data the server stand-in answers (null: server down).
    public static Activity startWithMediation(String mediation) throws Exception {
        // Set before the request below, so LocalServer answers that request with this JSON.
        LocalServer.mediationJson = (mediation == null) ? null : json(mediation);
        Activity activity = ExampleHost.startGame();
        // true asks the server again. false would keep any placements already held and send no
        // request.
        BBBMediator.getMediationData("player1", "game=test", true);
        // Lets the request and its callbacks finish before the caller checks anything.
        ExampleHost.settle();
        return activity;
    }

    public static List<String> messages() {
        return UnityPlayer.getMessages();
    }

    public static boolean told(String method, String message) {
        // Messages are recorded as object, method and message joined by single spaces, and must
        // match the whole string exactly.
        return messages().contains("UnityAdManager " + method + " " + message);
    }

    public static List<String> requests(String prefix) {
        List<String> found = new ArrayList<String>();
        for (String request : LocalServer.getRequests()) {
            // A recorded request is method, path and body in one string, so the prefix can reach
            // into the body.
            if (request.startsWith(prefix)) {
                found.add(request);
            }
        }
        return found;
    }

    // Flushes metrics and waits for the events of that name in the batches the server got.
    public static List<JSONObject> metricsEvents(String name) throws Exception {
        BBBMetrics.flush();
        List<JSONObject> found = new ArrayList<JSONObject>();
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 200 ms for up to 10 s. If no event arrives in time the list comes back
        // empty.
        while (found.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            for (String request : requests("POST /metrics/")) {
                // The body starts after the first space found from index 5, which is past "POST ".
                // For "POST /metrics/x {...}" that leaves the JSON.
                JSONArray events = new JSONObject(request.substring(request.indexOf(' ', 5) + 1)).getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    if (events.getJSONObject(i).getString("event").equals(name)) {
                        found.add(events.getJSONObject(i));
                    }
                }
            }
        }
        return found;
    }
}
