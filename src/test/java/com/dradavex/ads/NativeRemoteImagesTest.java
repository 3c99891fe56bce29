/*
 * Checks AppLovin native ads whose images are fetched through DownloadManager: a load asks for two
 * downloads, which the test treats as main image and icon, and it succeeds only when both finish
 * with readable files. The helpers drive the shadow download manager by hand, setting a request's
 * file and status and then sending the completion broadcast; LoadShowTest reuses them to end a
 * download late.
 */
package com.dradavex.ads;

import static com.dradavex.TestGame.told;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.dradavex.TestGame;
import com.dradavex.example.ExampleHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeRemoteImagesTest {
    /**
     * The shadow of the download manager that BBBAds' context gives out, so it sees the game's
     * requests.
     */
    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) BBBAds.getContext().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    // The downloads asked for so far, oldest first.
    static List<Long> downloadIds() {
        ShadowDownloadManager downloads = downloads();
        List<Long> ids = new ArrayList<Long>();
        // Tries ids from 0 upward, keeping those that have a request, until as many are found as
        // were counted; for example, requests 0 and 1 with a count of 2 give [0, 1].
        for (long id = 0; ids.size() < downloads.getRequestCount(); id++) {
            if (downloads.getRequest(id) != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    // Ends a download as the system does: the file it was saved to (null: none), its status, the broadcast.
    static void finishDownload(long id, int status, File file) throws Exception {
        DownloadManager.Request request = downloads().getRequest(id);
        // Without a file the request keeps its own destination, and only the status is changed.
        if (file != null) {
            request.setDestinationUri(Uri.fromFile(file));
        }
        shadowOf(request).setStatus(status);
        // Sends ACTION_DOWNLOAD_COMPLETE with the download id through BBBAds' context, as the
        // system would.
        BBBAds.getContext().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    /**
     * Writes the text to a temporary .png, so reading it back gives exactly those bytes.
     */
    static File image(String content) throws Exception {
        File file = File.createTempFile("img", ".png");
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    private static List<Long> loadRemoteNativeAd() throws Exception {
        // Sets external storage as mounted before loading, the state in which the two downloads
        // are expected.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestGame.startWithMediation("{'uaid':1,'mediationid':2,'mediation':[{'placement':'n','type':'priority','networks':["
                + "{'name':'AppLovin','rank':1,'type':'native'}]}]}");
        // Counting from the requests already made lets the helper run twice in one test and return
        // only the two new ids each time.
        int before = downloads().getRequestCount();
        BBBMediator.loadPlacement("n", "");
        ExampleHost.settle();
        assertEquals(before + 2, downloads().getRequestCount());
        return downloadIds().subList(before, before + 2);
    }

    @Test
    public void remoteImagesFinishLoadingWhenBothDownloadsComplete() throws Exception {
        // an image that cannot be read fails the load
        List<Long> ids = loadRemoteNativeAd();
        finishDownload(ids.get(0), DownloadManager.STATUS_SUCCESSFUL, image("main"));
        // A successful status pointing at a file that does not exist stands for an image that
        // cannot be read.
        finishDownload(ids.get(1), DownloadManager.STATUS_SUCCESSFUL, new File("/no/such/icon.png"));
        ExampleHost.settle();
        assertFalse(told("adDidLoad", "n,AppLovin"));
        assertTrue(told("adDidFail", "n,unknown"));

        ids = loadRemoteNativeAd();
        finishDownload(ids.get(0), DownloadManager.STATUS_SUCCESSFUL, image("main"));
        // One finished download is not enough to load the ad.
        ExampleHost.settle();
        assertFalse(told("adDidLoad", "n,AppLovin"));
        finishDownload(ids.get(1), DownloadManager.STATUS_SUCCESSFUL, image("icon"));
        ExampleHost.settle();
        assertTrue(told("adDidLoad", "n,AppLovin"));

        JSONObject ad = new JSONObject(BBBMediator.getNativePlacementJson("n")).getJSONArray("ad_list").getJSONObject(0);
        assertTrue(ad.getString("icon_path").startsWith("file://"));
        // main_path must name a file, not just the bare scheme.
        assertNotEquals("file://", ad.getString("main_path"));
        // The main image bytes are those written to the downloaded file.
        assertArrayEquals("main".getBytes(), BBBMediator.getNativeMainImgData("n"));
        BBBMediator.reportNativeAdImpression(ad.getInt("id"), "n");
        ExampleHost.settle();
        assertEquals(1, TestGame.requests("GET /ad/").size());
        BBBMediator.reportNativeAdClick(ad.getInt("id"), "n");
        // Read from the top activity's shadow without settling: a click opens a URL ending in
        // /click.
        Intent click = shadowOf(ExampleHost.topActivity()).getNextStartedActivity();
        assertTrue(click.getDataString().endsWith("/click"));
    }
}
