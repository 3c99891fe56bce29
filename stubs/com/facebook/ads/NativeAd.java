// Stand-in for the Facebook Audience Network SDK (not served): only what BBBFacebookAds calls.
// A loaded native ad carries its texts and file: URLs of its images, already cached on the device.
package com.facebook.ads;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.EnumSet;

public class NativeAd extends StandInAd {
    public enum MediaCacheFlag {
        NONE,
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private static int nextId = 0;

    private final Context context;
    private final String id;

    public NativeAd(Context context, String placementId) {
        this.context = context;
        this.id = placementId + "-" + (nextId++);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * The flags are ignored here; the SDK uses them to choose which of the ad's media it caches.
     */
    public void loadAd(EnumSet<MediaCacheFlag> flags) {
        loadAd();
    }

    public String getId() {
        return id;
    }

    private Image getImage(String name) {
        return new Image(Uri.fromFile(new File(context.getCacheDir(), id + "-" + name + ".png")).toString());
    }

    public Image getAdIcon() {
        return getImage("icon");
    }

    public Image getAdCoverImage() {
        return getImage("cover");
    }

    public String getAdTitle() {
        return "Native ad " + id;
    }

    public String getAdBody() {
        return "Body of native ad " + id;
    }

    public String getAdCallToAction() {
        return "Install";
    }
}
