/*
 * Checks Facebook native ads: a loaded native placement becomes JSON with local image paths and an
 * id, and impression and click reports for that id and placement are passed on as local broadcasts
 * whose actions end in ":fbn-0". It also checks that SendPostRequest sends its body form-encoded.
 */
package com.dradavex.ads;

import static com.dradavex.TestGame.told;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dradavex.TestGame;
import com.dradavex.example.ExampleHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeAdsTest {
    @Test
    public void facebookNativeAdWithLocalImagesBecomesANativePlacement() throws Exception {
        TestGame.startWithMediation("{'uaid':1,'mediationid':2,'mediation':[{'placement':'n','type':'priority','networks':["
                + "{'name':'FacebookAds','rank':1,'type':'native','params':{'placement_id':'fbn'}}]}]}");
        // Before any load, the native JSON is an empty string rather than a JSON object.
        assertEquals("", BBBMediator.getNativePlacementJson("n"));
        BBBMediator.loadPlacement("n", "");
        ExampleHost.settle();
        assertTrue(told("adDidLoad", "n,FacebookAds"));

        JSONObject placement = new JSONObject(BBBMediator.getNativePlacementJson("n"));
        assertEquals("n", placement.getString("placement_name"));
        JSONObject ad = placement.getJSONArray("ad_list").getJSONObject(0);
        // Facebook images are local, so main_path is a file: URI.
        assertTrue(ad.getString("main_path").startsWith("file:"));
        assertTrue(ad.getString("title").startsWith("Native ad fbn"));
        // This id ties the later reports to this ad.
        int id = ad.getInt("id");

        final List<String> sent = new ArrayList<String>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the action up to the colon, so the list compares only the kind of each
                // report.
                sent.add(intent.getAction().substring(0, intent.getAction().indexOf(':')));
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.facebook.ads.native.impression:fbn-0");
        filter.addAction("com.facebook.ads.native.click:fbn-0");
        // Registered on BBBAds' context, through which the reports are expected to be broadcast.
        LocalBroadcastManager.getInstance(BBBAds.getContext()).registerReceiver(receiver, filter);

        BBBMediator.reportNativeAdImpression(id, "n");
        BBBMediator.reportNativeAdClick(id, "n");
        // A wrong id and a wrong placement must send nothing, so exactly one impression and one
        // click are recorded, in call order.
        BBBMediator.reportNativeAdClick(id + 1, "n");
        BBBMediator.reportNativeAdClick(id, "elsewhere");
        ExampleHost.settle();
        assertEquals(List.of("com.facebook.ads.native.impression", "com.facebook.ads.native.click"), sent);
    }

    @Test
    public void postRequestBodiesAreFormEncoded() throws Exception {
        ExampleHost.startGame();
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("name", "a b&c=\u00e9");
        // Calls doInBackground directly on the test thread, so the request is recorded without
        // running the task.
        new BBBNativeAdManager.SendPostRequest("https://ads.bbbgame.net/native/ad").doInBackground(body);
        assertEquals(1, TestGame.requests("POST /native/ad name=a+b%26c%3D%C3%A9").size());
    }
}
