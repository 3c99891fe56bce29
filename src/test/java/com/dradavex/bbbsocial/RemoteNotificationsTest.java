/*
 * Covers remote notifications. One test checks how the registration token is stored in the
 * "BBBSocial-N" preferences, kept while its expiry time and stored app version hold, and cleared
 * on unregister. The other checks that a message given to BBBNotificationReceiver is posted as a
 * notification marked "remote", and that the ADM receiver forwards registration ids and messages
 * to the BBBADMMessageHandler service.
 */
package com.dradavex.bbbsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dradavex.example.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class RemoteNotificationsTest {
    /**
     * A non-empty sender id makes init register, and settle() lets that finish before the token is
     * read.
     */
    private static String register(String senderId) throws Exception {
        BBBNotifications.init("Game", senderId, true);
        ExampleHost.settle();
        return BBBNotifications.getDeviceToken();
    }

    @Test
    public void gcmRegistrationIsKeptForAWeekAndOneAppVersion() throws Exception {
        Activity host = ExampleHost.startGame();
        SharedPreferences prefs = host.getSharedPreferences("BBBSocial-N", Context.MODE_PRIVATE);
        String first = register("sender1");
        // The token starts with the sender id and a colon, and it is saved under
        // BBBNotificationsRegistrationId.
        assertTrue(first.startsWith("sender1:"));
        assertEquals(first, prefs.getString("BBBNotificationsRegistrationId", ""));
        // Registering again while the stored token is still valid returns the same token.
        assertEquals(first, register("sender1"));

        // Setting the expiry one millisecond in the past makes the next init register again and
        // get a new token.
        prefs.edit().putLong("BBBNotificationsOnServerExpirationTimeMs", System.currentTimeMillis() - 1).commit();
        String renewed = register("sender1");
        assertNotEquals(first, renewed);
        // A stored app version that differs from the running one also forces a new token.
        prefs.edit().putInt("BBBNotificationsAppVersion", 99).commit();
        assertNotEquals(renewed, register("sender1"));

        BBBNotifications.unregisterForRemoteNotifications();
        ExampleHost.settle();
        assertEquals("", BBBNotifications.getDeviceToken());
        // The default "x" proves that the key is still stored and holds an empty string, rather
        // than being removed.
        assertEquals("", prefs.getString("BBBNotificationsRegistrationId", "x"));
    }

    @Test
    public void remoteMessagesAndAdmArePosted() throws Exception {
        Activity host = ExampleHost.startGame();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE));
        // The empty sender id means no registration happens in this test.
        BBBNotifications.init("Game", "", true);
        new BBBNotificationReceiver().onReceive(host, new Intent().putExtra("message", "Gift waiting"));
        assertEquals("Gift waiting", shadowOf(notifications.getAllNotifications().get(0)).getContentText().toString());
        // The notification's content intent carries pnFrom=remote, which marks where the tap came
        // from.
        assertEquals("remote", shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent().getStringExtra("pnFrom"));

        new BBBADMMessageHandler.Receiver().onReceive(host, new Intent().putExtra("registration_id", "adm-1"));
        // The ADM receiver passes the registration id on by starting the handler service, which is
        // taken from the shadow and run by hand.
        Intent toService = shadowOf(host.getApplication()).getNextStartedService();
        assertEquals(BBBADMMessageHandler.class.getName(), toService.getComponent().getClassName());
        Robolectric.buildIntentService(BBBADMMessageHandler.class, toService).create().handleIntent();
        assertEquals("adm-1", BBBADMMessageHandler.regID);

        Robolectric.buildIntentService(BBBADMMessageHandler.class, new Intent().putExtra("message", "From ADM")).create().handleIntent();
        // A message handled by the ADM service is posted like the remote one, making two
        // notifications.
        assertEquals(2, notifications.size());
    }
}
