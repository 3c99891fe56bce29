/*
 * Drives the NewsFlash house ad through load, show, page events, link taps, the back key and
 * server failure. It checks what reaches the game and what HTTP requests the local server sees.
 * The helpers load and show the "news" placement, then work on the shown BBBNewsFlashActivity by
 * finding its views through resource names and calling their WebViewClient directly.
 */
package com.dradavex.ads;

import static com.dradavex.TestGame.told;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebViewClient;

import com.dradavex.TestGame;
import com.dradavex.example.ExampleHost;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;

import standin.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class NewsFlashTest {
    /**
     * This is one placement, "news", served only by the NewsFlash network as an interstitial. The
     * first two tests use it.
     */
    private static final String NEWS = "{'uaid':1,'mediationid':2,'mediation':[{'placement':'news','type':'priority','networks':["
            + "{'name':'NewsFlash','rank':1,'type':'interstitial'}]}]}";

    /**
     * The view id is looked up by its resource name in the app's package, so a missing id gives 0
     * and findViewById returns null.
     */
    private static View find(Activity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    // Shows the loaded house ad and answers its screen.
    private static BBBNewsFlashActivity show(String param) throws Exception {
        BBBMediator.loadPlacement("news", "");
        ExampleHost.settle();
        // The param string is passed to showPlacement. With "nopreload", the show sends its own
        // /ad request (see the link test).
        BBBMediator.showPlacement("news", param, true, false);
        ExampleHost.settle();
        // The cast holds only because the house-ad screen is the activity on top after settling.
        return (BBBNewsFlashActivity) ExampleHost.topActivity();
    }

    private static void openLink(Activity screen, String url) {
        BBBNewsFlashView view = (BBBNewsFlashView) find(screen, "newsflash_adview");
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Calling the client directly stands in for a tap on a link. True means the view handles
        // the URL itself instead of loading it in the page.
        assertTrue(client.shouldOverrideUrlLoading(view, url));
    }

    @Test
    public void houseAdLoadsShowsAndCloses() throws Exception {
        TestGame.startWithMediation(NEWS);
        BBBNewsFlashActivity screen = show("");
        // The first /ad request body names the placement and the game. The literal repeats mv=2
        // and must match exactly.
        assertTrue(TestGame.requests("POST /ad ").get(0).startsWith("POST /ad placement=news&mv=2&game=test&mv=2&androidID="));
        assertTrue(told("adDidLoad", "news,NewsFlash"));
        assertTrue(told("adDidShow", "news,NewsFlash"));
        assertNotNull(find(screen, "progressBar"));
        BBBNewsFlashView view = (BBBNewsFlashView) find(screen, "newsflash_adview");
        // The page is loaded from /page/news with the screen width as a query parameter.
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("/page/news?width="));

        // the shown page finishing is no load, even while the game loads the placement again
        BBBMediator.loadPlacement("news", "");
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        // Exactly one adDidLoad is counted, so the earlier load's message is the only one even
        // though a second load is pending.
        assertEquals(1, Collections.frequency(TestGame.messages(), "UnityAdManager adDidLoad news,NewsFlash"));

        find(screen, "close_button").performClick();
        assertTrue(told("adDidDismiss", "news,NewsFlash"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void houseAdFailures() throws Exception {
        TestGame.startWithMediation(NEWS);
        BBBMediator.loadPlacement("news", "");
        ExampleHost.settle();
        // a page error while preloading is no failed show
        Field preloaderField = BBBNewsFlashActivity.class.getDeclaredField("preloader");
        // preloader is a private static field, so reflection opens it and get(null) reads it
        // without an instance.
        preloaderField.setAccessible(true);
        BBBNewsFlashView preloader = (BBBNewsFlashView) preloaderField.get(null);
        // The error is raised on the preloading view before any show. The assertion below requires
        // that no adDidFail reaches the game.
        shadowOf(preloader).getWebViewClient().onReceivedError(preloader, -2, "offline", shadowOf(preloader).getLastLoadedUrl());
        assertFalse(told("adDidFail", "news,NewsFlash"));
        BBBMediator.showPlacement("news", "", true, false);
        ExampleHost.settle();
        assertTrue(told("adDidShow", "news,NewsFlash"));
        // Pressing back closes the shown ad, so the next load starts from a dismissed state.
        ExampleHost.topActivity().onBackPressed();
        ExampleHost.settle();

        // the house-ad server is down: the load fails once
        LocalServer.stop();
        BBBMediator.loadPlacement("news", "");
        ExampleHost.settle();
        // With the server stopped, the failure is reported exactly once, with "unknown" in place
        // of the network name.
        assertEquals(1, Collections.frequency(TestGame.messages(), "UnityAdManager adDidFail news,unknown"));
    }

    @Test
    public void houseAdLinksAndBackKey() throws Exception {
        // The 'suffix' param is added to the request path, so requests go to /ad/v2.
        TestGame.startWithMediation("{'uaid':1,'mediationid':2,'mediation':[{'placement':'news','type':'priority','networks':["
                + "{'name':'NewsFlash','rank':1,'type':'interstitial','params':{'suffix':'/v2'}}]}]}");
        BBBNewsFlashActivity screen = show("nopreload");
        // The load inside show() sends the request without nopreload, and the show sends one more
        // with &nopreload after the placement. Each is counted once.
        assertEquals(1, TestGame.requests("POST /ad/v2 placement=news&mv=2").size());
        assertEquals(1, TestGame.requests("POST /ad/v2 placement=news&nopreload&mv=2").size());

        openLink(screen, "https://store.example/game?src=news");
        // The click report adds the link's query string after the network name.
        assertTrue(told("adWasClicked", "news,NewsFlash,src=news"));
        // The tapped store link is started as an outside activity with the same URL as its data.
        assertEquals("https://store.example/game?src=news", shadowOf(screen).getNextStartedActivity().getDataString());
        openLink(screen, "closead://close");
        assertTrue(screen.isFinishing());
        ExampleHost.settle();

        screen = show("");
        // The deep link's host becomes "action" and its query pairs become string "params" in the
        // JSON sent to the game. The screen then closes.
        openLink(screen, "bbbdeeplink://reward?coins=5");
        assertTrue(TestGame.messages().contains("UnityAdManager sendDeepLinkMsg {\"action\":\"reward\",\"params\":{\"coins\":\"5\"}}"));
        assertTrue(screen.isFinishing());
        ExampleHost.settle();

        // Clearing the messages means the adDidDismiss checked below can only come from this back
        // press and not from an earlier show.
        UnityPlayer.clearMessages();
        screen = show("");
        screen.onBackPressed();
        assertTrue(told("adDidDismiss", "news,NewsFlash"));
        assertTrue(screen.isFinishing());
    }
}
