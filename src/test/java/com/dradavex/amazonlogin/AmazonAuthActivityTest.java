/*
 * Walks Login with Amazon through authorize, token fetch, token sign-in and logout against a
 * stubbed AmazonAuthorizationManager. It checks the exact UnityPlayer messages each call sends to
 * LWAManager. A stubbed profile decides success, and a null profile makes authorize fail.
 */
package com.dradavex.amazonlogin;

import static org.junit.Assert.assertEquals;

import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;
import com.dradavex.example.ExampleHost;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmazonAuthActivityTest {
    /**
     * Clears the message log, runs the call, and returns only the messages that call produced.
     * Each assertion therefore sees one call's output in order.
     */
    private static List<String> told(Runnable call) {
        UnityPlayer.clearMessages();
        call.run();
        return UnityPlayer.getMessages();
    }

    @Test
    public void loginTokenAndLogout() throws Exception {
        ExampleHost.startGame();
        AmazonAuthorizationManager.setProfile("amzn1.account.A", "Ann", "ann@example.com");
        // Before authorize, getToken has no session and reports a failed token auth.
        assertEquals(List.of("LWAManager onTokenAuthFailed "), told(AmazonAuthActivity::getToken));
        assertEquals(List.of("LWAManager setProfileData amzn1.account.A,Ann", "LWAManager onSuccess "),
                told(AmazonAuthActivity::authorize));

        List<String> token = told(AmazonAuthActivity::getToken);
        assertEquals(3, token.size());
        // The token message is the second of three. The first 29 characters are "LWAManager" (10),
        // a space, "setAuthToken" (12), a space and "Atza|" (5), so only the token prefix is
        // compared.
        assertEquals("LWAManager setAuthToken Atza|", token.get(1).substring(0, 29));
        assertEquals(List.of("LWAManager setProfileData amzn1.account.A,Ann", "LWAManager onSuccess "),
                told(AmazonAuthActivity::authWithToken));

        assertEquals(List.of("LWAManager onLogoutSuccess "), told(AmazonAuthActivity::logout));
        // After logout, getToken fails again, just as before the first authorize.
        assertEquals(List.of("LWAManager onTokenAuthFailed "), told(AmazonAuthActivity::getToken));

        AmazonAuthorizationManager.setProfile(null, null, null);
        assertEquals(List.of("LWAManager onError "), told(AmazonAuthActivity::authorize));
    }
}
