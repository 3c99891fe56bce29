/*
 * Checks that a link with no host, or a null link, sends the game nothing, and that a link's host
 * becomes the action of a JSON message to UnityAdManager, with its query parameters decoded into
 * params.
 */
package com.dradavex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    @Test
    public void deepLinkSendsItsActionAndEscapedParams() throws Exception {
        BBBDeepLink.processUri(Uri.parse("nohost"));
        BBBDeepLink.processUri(null);
        assertTrue(UnityPlayer.getMessages().isEmpty());

        // The quote and backslash arrive percent-encoded; parsing the message as JSON and getting
        // them back shows they were escaped in it, and a parameter with no value stays an empty
        // string.
        BBBDeepLink.processUri(Uri.parse("bbbgame://gift?name=a%22b%5Cc&empty="));
        String message = UnityPlayer.getMessages().get(0);
        assertTrue(message.startsWith("UnityAdManager sendDeepLinkMsg "));
        JSONObject json = new JSONObject(message.substring("UnityAdManager sendDeepLinkMsg ".length()));
        assertEquals("gift", json.getString("action"));
        assertEquals("a\"b\\c", json.getJSONObject("params").getString("name"));
        assertEquals("", json.getJSONObject("params").getString("empty"));
    }
}
