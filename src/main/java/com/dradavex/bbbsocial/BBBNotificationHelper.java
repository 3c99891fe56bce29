/*
 * Posts a system notification for either a scheduled local alert or a remote push message, using
 * state captured once by init(). init() must run first: it takes the current Unity activity, the
 * package name and the NotificationManager, and showNotification reads all three. showNotification
 * builds a launcher intent that brings the game activity to the front, with extras describing the
 * alert. It wraps that intent in a PendingIntent keyed by the notification ID and posts the built
 * notification under the same ID.
 */
package com.dradavex.bbbsocial;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Date;

public class BBBNotificationHelper
{

	private final static String APP_TAG = "BBBSocial-NotificationHelper";
	private static Activity unityActivity_;
	private static NotificationManager notificationManager_;
	private static String packageName_;
	private static String gameName_;
	

	private static void Log_(String l)
	{
		if(BBBNotifications.DEBUG)
		{
			Log.d(APP_TAG, l);
		}
	}
	
	/**
	 * Called from BBBNotifications.init only when notifications are enabled, so the fields stay
	 * null if the game disabled them.
	 */
	public static void init(String gameName)
	{

		unityActivity_ = UnityPlayer.currentActivity;
		gameName_ = gameName;
		
		// get package name
		packageName_ = unityActivity_.getApplicationContext().getPackageName();
		
		// setup the notification managers			
		notificationManager_ = (NotificationManager)(unityActivity_.getSystemService(Context.NOTIFICATION_SERVICE));

	}

	/**
	 * The ID is used both as the PendingIntent request code and as the notify() ID. Reusing an ID
	 * therefore replaces the shown notification and updates the intent extras, because of
	 * FLAG_UPDATE_CURRENT.
	 */
	public static void showNotification(String dialog, int NotificationID, String soundName)
	{
		Date displayDate = new Date(System.currentTimeMillis());
		Log_("Displaying: "+NotificationID+" : "+dialog+" @ "+displayDate.toString());										
		 
		// Setup intent to bring the app to the fore
        Intent back2AppIntent = new Intent(unityActivity_.getApplicationContext(), unityActivity_.getClass());        
        back2AppIntent.setAction(Intent.ACTION_MAIN);
        back2AppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // CLEAR_TOP with SINGLE_TOP brings an existing game activity forward instead of stacking a
        // new one. NEW_TASK lets the intent start from a notification tap.
        back2AppIntent.setFlags(
        		Intent.FLAG_ACTIVITY_CLEAR_TOP 
        		| Intent.FLAG_ACTIVITY_SINGLE_TOP 
        		| Intent.FLAG_ACTIVITY_NEW_TASK);
        // Fire time is sent as whole seconds in an int string. For example, 1,500,000,000,123 ms
        // becomes "1500000000".
        back2AppIntent.putExtra("pnFireDate", String.valueOf( (int)(displayDate.getTime()/1000L) ) );
        back2AppIntent.putExtra("pnDialog", dialog);
        // A null sound marks the alert as "remote". That also covers local alerts scheduled with a
        // null sound, since the receiver passes the stored extra through unchanged.
        back2AppIntent.putExtra("pnFrom", soundName == null?"remote":"local");
                
		
		// Create pending intents for the app
		PendingIntent back2AppPendingIntent = 
				PendingIntent.getActivity(
						unityActivity_, 
						NotificationID, 
						back2AppIntent,
						PendingIntent.FLAG_UPDATE_CURRENT
						);
		
		
		// Setup notification builder 
		Resources res_ = unityActivity_.getResources();			
		// getIdentifier returns 0 when no "app_icon" drawable exists.
		Bitmap bm = BitmapFactory.decodeResource(res_, res_.getIdentifier("app_icon", "drawable", packageName_));
		
		NotificationCompat.Builder notification = 
			new NotificationCompat.Builder(unityActivity_)												
			.setContentTitle(gameName_)
			.setContentText(dialog)
			.setContentIntent(back2AppPendingIntent)
			.setAutoCancel(true)
			.setSmallIcon(res_.getIdentifier("note_icon", "drawable", packageName_))
			.setLargeIcon(bm)
			.setDefaults(Notification.DEFAULT_VIBRATE)
			.setLights(0xFF2CACE2, 100, 3000)
			;
		
		// Null and empty names both skip the custom sound, leaving only the default vibration.
		if(soundName != null && soundName.equals("") == false)
		{
			// Any failure while building the sound URI is swallowed, so the notification is still
			// posted without a custom sound.
			try
			{
				Uri sound = Uri.parse("android.resource://" + packageName_ + "/" + res_.getIdentifier(soundName, "raw", packageName_));
				notification.setSound(sound);
			}
			catch (Exception e)
			{
			}
		}
		
		// Display the notification
		notificationManager_.notify(NotificationID,	notification.build());

	}



	
}
