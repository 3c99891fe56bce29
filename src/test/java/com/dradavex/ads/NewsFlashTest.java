package com.dradavex.ads;

import static com.dradavex.TestGame.told;
import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class NewsFlashTest {
    private static View find(Activity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    // Shows the loaded house ad and answers its screen.
    private static BBBNewsFlashActivity show(String param) throws Exception {
        BBBMediator.loadPlacement("news", "");
        ExampleHost.settle();
        BBBMediator.showPlacement("news", param, true, false);
        ExampleHost.settle();
        return (BBBNewsFlashActivity) ExampleHost.topActivity();
    }

    private static void openLink(Activity screen, String url) {
        BBBNewsFlashView view = (BBBNewsFlashView) find(screen, "newsflash_adview");
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(view, url));
    }

    @Test
    public void houseAdLoadsShowsAndCloses() throws Exception {
        TestGame.startWithMediation("{'uaid':1,'mediationid':2,'mediation':[{'placement':'news','type':'priority','networks':["
                + "{'name':'NewsFlash','rank':1,'type':'interstitial'}]}]}");
        BBBNewsFlashActivity screen = show("");
        assertTrue(TestGame.requests("POST /ad ").get(0).startsWith("POST /ad placement=news&mv=2&game=test&mv=2&androidID="));
        assertTrue(told("adDidLoad", "news,NewsFlash"));
        assertTrue(told("adDidShow", "news,NewsFlash"));
        assertNotNull(find(screen, "progressBar"));
        assertTrue(shadowOf((BBBNewsFlashView) find(screen, "newsflash_adview")).getLastLoadedUrl().contains("/page/news?width="));

        find(screen, "close_button").performClick();
        assertTrue(told("adDidDismiss", "news,NewsFlash"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void houseAdLinksAndBackKey() throws Exception {
        TestGame.startWithMediation("{'uaid':1,'mediationid':2,'mediation':[{'placement':'news','type':'priority','networks':["
                + "{'name':'NewsFlash','rank':1,'type':'interstitial','params':{'suffix':'/v2'}}]}]}");
        BBBNewsFlashActivity screen = show("nopreload");
        assertEquals(1, TestGame.requests("POST /ad/v2 placement=news&mv=2").size());
        assertEquals(1, TestGame.requests("POST /ad/v2 placement=news&nopreload&mv=2").size());

        openLink(screen, "https://store.example/game?src=news");
        assertTrue(told("adWasClicked", "news,NewsFlash,src=news"));
        assertEquals("https://store.example/game?src=news", shadowOf(screen).getNextStartedActivity().getDataString());
        openLink(screen, "closead://close");
        assertTrue(screen.isFinishing());
        ExampleHost.settle();

        screen = show("");
        openLink(screen, "bbbdeeplink://reward?coins=5");
        assertTrue(TestGame.messages().contains("UnityAdManager sendDeepLinkMsg {\"action\":\"reward\",\"params\":{\"coins\":\"5\"}}"));
        assertTrue(screen.isFinishing());
        ExampleHost.settle();

        UnityPlayer.clearMessages();
        screen = show("");
        screen.onBackPressed();
        assertTrue(told("adDidDismiss", "news,NewsFlash"));
        assertTrue(screen.isFinishing());
    }
}
