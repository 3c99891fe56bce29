/*
 * Handles Amazon Device Messaging callbacks. Registration events are logged, and the latest
 * registration ID is kept in a static field. Each incoming message's "message" extra is shown as a
 * notification. The nested Receiver ties the ADM broadcasts to this handler class.
 */
package com.dradavex.bbbsocial;

import android.content.Intent;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

public class BBBADMMessageHandler extends ADMMessageHandlerBase {

    private static final String APP_TAG = "BBBSocial-BBBADMMessageHandler";
    /**
     * Holds its initial value until onRegistered first runs, and each later registration
     * overwrites it.
     */
    public static String regID = "";

    private static void Log_(String message) {
        // Output appears only while the shared debug flag is on.
        if (BBBNotifications.DEBUG) Log.d(APP_TAG, message);
    }

    public BBBADMMessageHandler() {
        super("BBBADMMessageHandler");
        Log_("Initializing");
    }

    @Override
    protected void onRegistered(String newRegistrationId) {
        // This is called only when a new Registration ID is issued.
        Log_("onRegistered: " + newRegistrationId);
        regID = newRegistrationId;
    }

    @Override
    protected void onUnregistered(String registrationId) {
        // This is called only when we are unregistered with ADM
        Log_("onUnregistered: " + registrationId);
    }

    @Override
    protected void onRegistrationError(String errorId) {
        Log_("onRegistrationError: " + errorId);
    }

    @Override
    protected void onMessage(Intent intent) {
        Log_("onMessage:");

        // Extract the payload from the message
        String msg = intent.getStringExtra("message");

        // The cast keeps only the low 32 bits of the milliseconds, so the ID can be negative, and
        // two messages arriving in the same millisecond share an ID.
        int uniqueID = (int) System.currentTimeMillis();
        BBBNotificationHelper.showNotification(msg, uniqueID, null);
    }

    public static class Receiver extends ADMMessageReceiver {
        public Receiver() {
            // Passing the handler class tells ADM which handler receives the intents this receiver
            // gets.
            super(BBBADMMessageHandler.class);
        }
    }
}
