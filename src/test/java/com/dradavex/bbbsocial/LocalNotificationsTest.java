/*
 * Schedules local notifications through BBBNotifications and checks the alarms against
 * Robolectric's alarm and notification shadows. It covers duplicate detection by text and time
 * window, and a fired alarm being dropped at first and posted when received about two seconds
 * later. It also covers clearing posted notifications, cancelling by text, by time, by both, or
 * all at once, and turning notifications off. init sets the title ("Game") and whether scheduling
 * is on.
 */
package com.dradavex.bbbsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dradavex.example.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    @Test
    public void localNotificationsAreScheduledCancelledAndPostedWhenTheGameIsAway() throws Exception {
        Activity host = ExampleHost.startGame();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE));
        BBBNotifications.init("Game", "", true);
        // One hour ahead, so the alarm is in the future when it is scheduled.
        long at = System.currentTimeMillis() + 3600000;

        BBBNotifications.scheduleLocalNotification("Come back", at, "");
        assertEquals(at, alarms.peekNextScheduledAlarm().triggerAtTime);
        // The window is inclusive: at+1000 with a window of 1000 matches, at+1001 does not, and
        // other text never matches.
        assertTrue(BBBNotifications.hasDuplicateLocalNotification("Come back", at + 1000, 1000));
        assertFalse(BBBNotifications.hasDuplicateLocalNotification("Come back", at + 1001, 1000));
        assertFalse(BBBNotifications.hasDuplicateLocalNotification("Other", at, 1000));

        // when the alarm fires while the game still ticks, it is dropped; later it is posted
        Intent fired = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        new BBBNotificationReceiver().onReceive(host, fired);
        assertEquals(0, notifications.size());
        // About two seconds after the first receipt, the same intent is no longer dropped.
        Thread.sleep(2100);
        new BBBNotificationReceiver().onReceive(host, fired);
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals("Come back", shadowOf(posted).getContentText().toString());
        assertEquals("Game", shadowOf(posted).getContentTitle().toString());
        BBBNotifications.clearAllRecievedLocalNotifications();
        assertEquals(0, notifications.size());

        BBBNotifications.scheduleLocalNotification("B", at + 60000, "");
        BBBNotifications.scheduleLocalNotification("C", at + 120000, "");
        BBBNotifications.cancelFutureLocalNotification("Come back");
        // B is 10 ms from at+60010 and the window is 10, so B is cancelled. Together with "Come
        // back" cancelled above, only C is left.
        BBBNotifications.cancelFutureLocalNotification(at + 60010, 10);
        // C is 1000 ms from at+119000, more than the window of 999, so it stays.
        BBBNotifications.cancelFutureLocalNotification("C", at + 119000, 999);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // C is 5 ms from at+120005, within the window of 10, so it is cancelled.
        BBBNotifications.cancelFutureLocalNotification("C", at + 120005, 10);
        assertEquals(0, alarms.getScheduledAlarms().size());

        BBBNotifications.scheduleLocalNotification("D", at, "");
        BBBNotifications.scheduleLocalNotification("E", at, "");
        BBBNotifications.cancelAllFutureLocalNotifications();
        assertEquals(0, alarms.getScheduledAlarms().size());

        // disabled: nothing is scheduled
        BBBNotifications.init("Game", "", false);
        BBBNotifications.scheduleLocalNotification("F", at, "");
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
