/*
 * Shows a toast, an alert dialog and an in-app web page through BBBNotifications. It checks their
 * text and the URL loaded into the BBBWebViewActivity. The back key steps back through the
 * WebView's history while it can go back, and closes the screen once it cannot.
 */
package com.dradavex.bbbsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dradavex.example.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ToastAlertWebViewTest {
    @Test
    public void toastAlertAndWebViewWithHistory() throws Exception {
        ExampleHost.startGame();
        BBBNotifications.init("Game", "", true);
        BBBNotifications.showToast("Saved");
        BBBNotifications.showAlert("Title", "Message");
        // The toast and the alert are both made directly, so their text can be read back at once.
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Title", alert.getTitle().toString());
        assertEquals("Message", alert.getMessage().toString());

        BBBNotifications.showWebview("https://example.com/help");
        // The web page opens in a new activity, which appears only after the queued work is run.
        ExampleHost.settle();
        Activity screen = ExampleHost.topActivity();
        assertTrue(screen instanceof BBBWebViewActivity);
        // The WebView is the only child of the content frame, so it is found at index 0.
        WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals("https://example.com/help", shadowWeb.getLastLoadedUrl());

        // canGoBack is set by hand on the shadow, so each branch of the back key is chosen in
        // turn.
        shadowWeb.setCanGoBack(true);
        screen.onBackPressed();
        assertEquals(1, shadowWeb.getGoBackInvocations());
        // While the page can go back, one back press calls goBack once and the screen stays open.
        assertFalse(screen.isFinishing());
        shadowWeb.setCanGoBack(false);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
