/*
 * A WebView that renders the house ad page and turns the page's navigations into actions. init
 * installs a client that intercepts every link load: a link either closes the ad, hands a deep
 * link to BBBDeepLink, or reports a click and opens an external activity. Page start and finish
 * show and hide an optional progress bar and finalize load reports. Errors clear
 * BBBNewsFlashActivity.busy and report a failure unless the view is preloading. Every report uses
 * BBBNewsFlashActivity.mediatedNetwork.
 */
package com.dradavex.ads;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.net.URLEncoder;
import java.util.List;

public class BBBNewsFlashView extends WebView {
    private final static String LOG_TAG = "BBBNewsFlashView";

    /**
     * Set on page start so onPageFinished can log the elapsed milliseconds.
     */
    private long loadTime;
    /**
     * loaded is set when a page finishes without an intercepted navigation in between, and
     * redirect records such a navigation. Together they decide whether the progress bar is hidden.
     */
    private boolean loaded = false;
    private boolean redirect = false;
    /**
     * Set by preloadUrl and cleared by the first onPageFinished.
     */
    private boolean preloading = false;
    private ProgressBar progress = null;
    /**
     * Gets closeAd calls. The null checks let a view with no delegate, such as the preloader,
     * ignore close links.
     */
    private BBBNewsFlashDelegate delegate = null;

    public BBBNewsFlashView(Context context) {
        super(context);
        init();
    }

    public BBBNewsFlashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BBBNewsFlashView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setDelegate(BBBNewsFlashDelegate delegate) {
        this.delegate = delegate;
    }

    public void setProgressBar(ProgressBar progress) {
        this.progress = progress;
    }

    public void preloadUrl(String url) {
        Log.d(LOG_TAG, "starting preload");
        preloading = true;
        loadUrl(url);
    }

    /**
     * Returns the text after the first occurrence of start, up to the next end or the end of the
     * string, and "" when start is absent. For example, "a?url=X&b=1" with "url=" and "&" gives
     * "X".
     */
    private static String getSubstring(String string, String start, String end)
    {
        String result = "";
        if (string.contains(start)) {
            try {
                int startIndex = string.indexOf(start) + start.length();
                int endIndex;
                if (string.indexOf(end, startIndex) == -1) {
                    endIndex = string.length();
                } else {
                    endIndex = string.indexOf(end, startIndex);
                }
                result = string.substring(startIndex, endIndex);
            } catch (Exception e) {
                Log.d(LOG_TAG, "problem parsing string = " + e.getMessage());
            }
        }
        return result;
    }

    private void init() {
        Log.d(LOG_TAG, "init");
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;

                if (!loaded) {
                    redirect = true;
                }

                loaded = false;
                // The closead scheme only closes the ad; no click is reported.
                if (Uri.parse(url).getScheme().toLowerCase().equals("closead")) {
                    Log.d(LOG_TAG, "closeAd");
                    if (delegate != null) {
                        delegate.closeAd();
                    }
                } else if (Uri.parse(url).getScheme().toLowerCase().equals("bbbdeeplink")) {
                    Log.d(LOG_TAG, "bbbdeeplink");
                    BBBDeepLink.processUri(Uri.parse(url));
                    if (delegate != null) {
                        delegate.closeAd();
                    }
                } else {
                    // The first attempt is the app-specific intent from generateIntent. If no
                    // activity resolves it, a plain browsable view of the original URL is used
                    // instead, with component and selector cleared.
                    Intent goToMarket = generateIntent(url);
                    final PackageManager pm = view.getContext().getPackageManager();
                    List<ResolveInfo> list = pm.queryIntentActivities(goToMarket, PackageManager.MATCH_DEFAULT_ONLY);
                    if (list.size() > 0) {
                        handled = true;
                    }

                    if (!handled) {
                        goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        goToMarket.addCategory(Intent.CATEGORY_BROWSABLE);
                        goToMarket.setComponent(null);
                        goToMarket.setSelector(null);
                    }

                    // The clicked URL's query string goes with the click report; for example
                    // "...?a=1&url=v" gives "a=1&url=v".
                    String parameters = Uri.parse(url).getQuery();
                    BBBMediator.adClicked(BBBNewsFlashActivity.mediatedNetwork, parameters);
                    view.getContext().startActivity(goToMarket);
                }
                return true;
            }

            // Takes the decoded url= parameter of the link. Only when it contains a fixed host
            // word and a fixed page id after a fixed path prefix does this build a page URI;
            // otherwise the URI is empty, and the fallback is used if nothing resolves it.
            public Intent generateIntent (String url) {
                String desiredURL = getSubstring(url, "url=", "&");
                String decodedUrl;

                if (desiredURL != null) {
                    desiredURL = Uri.decode(desiredURL);
                    if (desiredURL.toLowerCase().contains("facebook")) {
                        String fb_page_id = getSubstring(desiredURL, "MySingingMonsters/", "&");

                        if (fb_page_id.equals("277649252336421")) {
                            fb_page_id = "277649252336421";
                        } else {
                            fb_page_id = "";
                        }
                        if (fb_page_id.length() != 0) {
                            decodedUrl = "fb://page/" + fb_page_id;
                        } else {
                            decodedUrl = "";
                        }
                    } else {
                        decodedUrl = "";
                    }
                } else {
                    decodedUrl = "";
                }

                Log.d(LOG_TAG, "url = " + decodedUrl);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(decodedUrl));
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                return goToMarket;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadTime = System.currentTimeMillis();
                loaded = false;
                if (progress != null) {
                    progress.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(LOG_TAG, "onReceivedError: " + description);
                BBBNewsFlashActivity.busy = false;
                BBBNetworkEvent event = BBBNetworkEvent.NETWORK_ERROR_CALLBACK;
                event.addData("errorCode", errorCode);
                event.addData("errorMsg", description);
                event.addData("failingUrl", failingUrl);
                if (!preloading) {
                    BBBMediator.showFailed(BBBNewsFlashActivity.mediatedNetwork, event);
                }
                try {
                    String encodedURL = URLEncoder.encode(failingUrl, "UTF-8");
                    BBBReporter.getReporter("LoisLane").addAttemptedNetwork(encodedURL, BBBNewsFlashActivity.mediatedNetwork.name);
                    BBBReporter.getReporter("LoisLane").finalizeReport(encodedURL, null);
                }
                catch (Exception ex)
                {
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(LOG_TAG, "time from start to finish: " + (System.currentTimeMillis() - loadTime));
                if (!redirect)
                    loaded = true;

                if (!loaded || redirect) {
                    redirect = false;
                } else if (progress != null) {
                    progress.setVisibility(View.GONE);
                }

                // Before KitKat only, injects a script that gives the page body an identity 3D
                // transform.
                if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
                    view.loadUrl("javascript:document.getElementsByTagName(\"body\")[0].style[\"-webkit-transform\"] = \"translate3d(0, 0, 0)\";");
                }

                // Calls the page's own preloading() function once. Clearing the flag means later
                // finishes and errors count as a shown page.
                if (preloading) {
                    Log.d(LOG_TAG, "preload complete");
                    view.loadUrl("javascript:preloading()");
                    preloading = false;
                }

                // The report for the finished URL is finalized with the network name; reporting
                // errors are swallowed.
                try {
                    String encodedURL = URLEncoder.encode(url, "UTF-8");
                    BBBReporter.getReporter("LoisLane").finalizeReport(encodedURL, BBBNewsFlashActivity.mediatedNetwork.name);
                }
                catch (Exception ex)
                {
                }
            }
        });
        // JavaScript is needed for the injected scripts and the preloading() call. Wide viewport
        // with overview mode fits the page to the view width, over a translucent background.
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setBackgroundColor(Color.parseColor("#48000000"));
        getSettings().setJavaScriptEnabled(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
    }
}
