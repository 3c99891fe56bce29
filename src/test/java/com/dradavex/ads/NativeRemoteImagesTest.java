package com.dradavex.ads;

import static com.dradavex.TestGame.told;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.dradavex.TestGame;
import com.dradavex.example.ExampleHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeRemoteImagesTest {
    @Test
    public void remoteImagesFinishLoadingWhenBothDownloadsComplete() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestGame.startWithMediation("{'uaid':1,'mediationid':2,'mediation':[{'placement':'n','type':'priority','networks':["
                + "{'name':'AppLovin','rank':1,'type':'native'}]}]}");
        BBBMediator.loadPlacement("n", "");
        ExampleHost.settle();

        Context context = BBBAds.getContext();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(2, downloads.getRequestCount());
        for (long id = 0, done = 0; done < 2; id++) {
            if (downloads.getRequest(id) == null) {
                continue;
            }
            done++;
            assertFalse(told("adDidLoad", "n,AppLovin"));
            shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            ExampleHost.settle();
        }
        assertTrue(told("adDidLoad", "n,AppLovin"));

        JSONObject ad = new JSONObject(BBBMediator.getNativePlacementJson("n")).getJSONArray("ad_list").getJSONObject(0);
        assertTrue(ad.getString("icon_path").startsWith("file://"));
        BBBMediator.reportNativeAdImpression(ad.getInt("id"), "n");
        ExampleHost.settle();
        assertEquals(1, TestGame.requests("GET /ad/").size());
        BBBMediator.reportNativeAdClick(ad.getInt("id"), "n");
        Intent click = shadowOf(ExampleHost.topActivity()).getNextStartedActivity();
        assertTrue(click.getDataString().endsWith("/click"));
    }
}
