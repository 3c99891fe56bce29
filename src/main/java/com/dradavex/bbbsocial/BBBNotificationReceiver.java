/*
 * Receives alarm broadcasts for scheduled local notifications and push messages carrying a
 * "message" extra, and hands either one to BBBNotificationHelper.showNotification. Local alerts
 * are dropped while the game has ticked recently, judged by BBBNotifications.lastTick_. Any
 * exception is printed rather than allowed to escape the receiver.
 */
package com.dradavex.bbbsocial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BBBNotificationReceiver extends BroadcastReceiver
{	
	
	
	private static final String APP_TAG = "BBBSocial-NR";
	
	/**
	 * These keys must match the extras written by BBBNotifications.scheduleLocalNotification.
	 */
	public static String NOTI = "noti_";
	public static String NOTI_ID = "noti_id_";
	public static String NOTI_SOUND= "noti_sound_";


	private static void Log_(String l)
	{
		if(BBBNotifications.DEBUG)
		{
			Log.d(APP_TAG, l);
		}
	}

	
	@Override 
	public void onReceive(Context context, Intent intent)
	{
        try
		{
			// Remote messages get the truncated current time as their ID, so separate pushes
			// usually show as separate notifications.
			int id = (int) System.currentTimeMillis();
			String sound = null;

			Log_("onReceive");
			
			String dialog;

			if(intent.hasExtra(NOTI))
			{
				Log_("Local Notification");
				
				// Suppresses the alert when the game ticked within TICK_EXPIRY_TIME_MS. For
				// example, lastTick_ 10,000 and now 11,500 gives 12,000 >= 11,500, so the alert is
				// dropped. In a fresh process lastTick_ is 0, so the alert is shown.
				if(BBBNotifications.lastTick_+BBBNotifications.TICK_EXPIRY_TIME_MS >= System.currentTimeMillis())
				{
					Log_("Still in-game, throwing out");
					return;
				}
				
				id = intent.getIntExtra(NOTI_ID, 0);
				dialog = intent.getStringExtra(NOTI);
				sound = intent.getStringExtra(NOTI_SOUND);
				
			}
			else if(intent.hasExtra("message"))
			{
				// remote push notification
				dialog = intent.getStringExtra("message");
			}
			else
			{
				// Broadcasts carrying neither extra produce no notification.
				return;
			}
			
			BBBNotificationHelper.showNotification(dialog, id, sound);
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}   
    }

}
