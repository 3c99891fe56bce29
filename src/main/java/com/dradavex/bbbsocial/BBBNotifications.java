/*
 * Static bridge the game calls to schedule, detect and cancel local notifications, to register for
 * push messages, and to show toasts, alerts and a web view. init() stores the activity, system
 * services and settings in static fields, and every other method reads them; most guard against a
 * null activity. Local alerts become AlarmManager broadcasts to BBBNotificationReceiver, and each
 * is also kept in an in-memory list so later calls can search and cancel it. update() refreshes
 * lastTick_, which the receiver reads to drop alerts while the game is running. The push
 * registration ID is cached in SharedPreferences with the app version and an expiry, and is
 * renewed in a background task.
 */
package com.dradavex.bbbsocial;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BBBNotifications
{
	
	/**
	 * The window after the last tick during which local alerts are treated as arriving in-game.
	 */
	public static final long TICK_EXPIRY_TIME_MS = 2000;
	
	// Public so that the receiver can access it
	public static long lastTick_ = 0;
	
	/**
	 * Gates the debug logging of every class in this package.
	 */
	public static boolean DEBUG = false;
	/**
	 * When false, scheduling, cancelling and registration calls return without doing anything.
	 * showToast, showAlert and showWebview do not check it.
	 */
	public static boolean enabled_ = true;
	
	private static AlarmManager alarmManager_;
	
    private static Activity unityActivity_;
	private static String packageName_;
	private static String gameName_;

    private static NotificationManager notificationManager_;
    /**
     * Holds only the alerts scheduled since init in this process. Entries leave it only through
     * the cancel methods, so alerts that have already fired stay listed.
     */
    private static List<BBBNotificationInfo> notificationIntents_;
    
    
    /**
     * Pairs an alert's text and trigger time in milliseconds with its PendingIntent, so it can be
     * matched and cancelled later.
     */
    private static class BBBNotificationInfo
    {
    	public String dialog;
    	public long time;
    	public PendingIntent intent;
    	
    	public BBBNotificationInfo(String d, long t, PendingIntent i)
    	{
    		dialog = d;
    		time = t;
    		intent = i;
    	}
    }
    
	
	/* GCM */
	private static final String APP_TAG = "BBBSocial-N";
    private static SharedPreferences mSharedPrefs;
    protected static GoogleCloudMessaging mGCM;
    private static int mAppVersion;

    /**
     * An empty value means no current registration. registerForRemoteNotifications only starts a
     * new registration in that case.
     */
    private static String mREGID = "";
    private static String SENDER_ID = "";
    
    /**
     * SharedPreferences keys for the cached registration ID, the app version it belongs to, its
     * expiry time in milliseconds, and whether the service is switched on.
     */
    private static final String PROPERTY_REG_ID = "BBBNotificationsRegistrationId";
    private static final String PROPERTY_APP_VERSION = "BBBNotificationsAppVersion";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "BBBNotificationsOnServerExpirationTimeMs"; 
    private static final String PROPERTY_SERVICE_ENABLED = "BBBNotificationsNotificationsEnabled";
    
    
    //  7 days in Milliseconds
    private static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
    
	
	private static void Log_(String l)
	{
		if(BBBNotifications.DEBUG)
		{
			Log.d(APP_TAG, l);
		}
	}


	/**
	 * Must be called before the other methods. The activity is stored even when disabled, so
	 * toasts, alerts and the web view still work. An empty senderID skips push registration
	 * altogether.
	 */
	public static void init(String gameName, String senderID, boolean enabled)
	{
		
		// enabled or disabled?
		enabled_ = enabled;
		gameName_ = gameName;
		
		Log_("init GameName:"+gameName);
		
		unityActivity_ = UnityPlayer.currentActivity;

		Log_("init ActivityName:"+unityActivity_.getClass().getName());

		// Are we enabled?
		if(enabled_)
		{
			
			BBBNotificationHelper.init(gameName);
			
			SENDER_ID = senderID;
			
			Log_("init SENDER_ID:"+SENDER_ID);
			
			// get package name
			packageName_ = unityActivity_.getApplicationContext().getPackageName();
			Log_("init PackageName:"+packageName_);
			
			// setup the notification managers			
			
			
			notificationManager_ = (NotificationManager)(unityActivity_.getSystemService(Context.NOTIFICATION_SERVICE));
			alarmManager_ = (AlarmManager)(unityActivity_.getSystemService(Context.ALARM_SERVICE));
			
			// setup the intent list
			notificationIntents_ = new ArrayList<BBBNotificationInfo>();
			

			// Have we registered for GCM
			if(SENDER_ID.equals("") == false)
			{
		        // The installed versionCode is compared with the stored one, so an app update
		        // forces a new registration.
		        try
				{
					PackageInfo packageInfo = 	unityActivity_.getPackageManager().getPackageInfo(packageName_, 0);
					mAppVersion = packageInfo.versionCode;
				}
				catch (PackageManager.NameNotFoundException e)
				{
					throw new RuntimeException("Could not get package name: " + e);
				}
				

				mSharedPrefs = unityActivity_.getSharedPreferences(APP_TAG, Context.MODE_PRIVATE);
				mGCM = GoogleCloudMessaging.getInstance(unityActivity_);
				
				// get service status
				boolean serviceEnabled  = mSharedPrefs.getBoolean( PROPERTY_SERVICE_ENABLED , true);
				
				// Stays false after unregisterForRemoteNotifications persists it, so later
				// launches do not register again until a registration succeeds.
				if(serviceEnabled)
				{
					// Get the reg ID, see if we find one
					String registrationId = mSharedPrefs.getString(PROPERTY_REG_ID, "");
		            if (registrationId.length() == 0) {
		            	Log_("Registration not found.");
		            	mREGID = "";
		            	registerForRemoteNotifications();
		            	
		            } else {
		            
		            	// We found one, but is the App updated or the registration has expired?
				        int registeredVersion = mSharedPrefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
				        // The defaults Integer.MIN_VALUE and -1 make a missing version or expiry
				        // count as changed or expired, which triggers re-registration.
				        long expirationTime = mSharedPrefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME,	-1);
				        if (	    			
				        	registeredVersion != mAppVersion
				        	|| System.currentTimeMillis() > expirationTime
				        	) { 
				        		Log_("App version changed or registration expired.");
				            	mREGID = "";
				            	registerForRemoteNotifications();
				        }
				        else
				        {
				        	// all is well
		                	Log_("Registration found.");
				        	mREGID = registrationId;
				        }
		            }
					
				}
				
			}
			
			// Seeds the tick, so alerts arriving right after init are dropped as in-game.
			lastTick_ = System.currentTimeMillis();
			
		}

	}
	
	/**
	 * Meant to be called repeatedly while the game runs. If calls stop for more than
	 * TICK_EXPIRY_TIME_MS, local alerts are shown again.
	 */
	public static void update()
	{
		// Are we enabled?
		if(enabled_)
		{
			lastTick_ = System.currentTimeMillis();
		}
	}
	
	
	
	/**
	 * time is the trigger time in epoch milliseconds, in the RTC_WAKEUP clock.
	 */
	public static void scheduleLocalNotification(String dialog, long time, String sound)
	{
		// Are we enabled?
		if(enabled_)
		{
			if(unityActivity_ == null)
			{
				Log.e(APP_TAG, "ERROR; Did you initilize?");
				return;
			}

			final long epoch2015  = 1443009600;
			// The ID is time/1000 minus epoch2015, reduced below Integer.MAX_VALUE, minus the text
			// length. For example, an offset of 5,000 seconds with dialog "Hello" gives ID 4,995.
			// Two schedules that land on the same ID share one PendingIntent, so the later one's
			// extras and alarm replace the earlier one.
			long t_ = (time/1000) - epoch2015;
	
			// TODO: Make sure this is unique, if so remove the whole epoch snip
			while(t_>Integer.MAX_VALUE)
			{
				t_ -=Integer.MAX_VALUE;
			}
			// calc the notification id
			int NotificationID = (int)(t_ - dialog.length());
	
			Log_(
					"scheduleLocalNotification: "
					+NotificationID
					+" : "+dialog
					+" @ "+new Date(time).toString());									
	
	
			// register the intent with the OS
			Intent notificationIntent = new Intent(unityActivity_, BBBNotificationReceiver.class);
			notificationIntent.putExtra(BBBNotificationReceiver.NOTI, dialog);	
			notificationIntent.putExtra(BBBNotificationReceiver.NOTI_ID, NotificationID);	
			notificationIntent.putExtra(BBBNotificationReceiver.NOTI_SOUND, sound);	
			
			// The request code is the computed ID, and FLAG_UPDATE_CURRENT overwrites the extras
			// of an existing PendingIntent with that code.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(unityActivity_, NotificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
			// Save the pending intent for deletion
			notificationIntents_.add(new BBBNotificationInfo(dialog, time, pendingIntent));
			
			// Tell the OS to wake the app up at the right time
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			    // From KitKat on, set() may be batched and delayed by the OS, so setExact is used
			    // to keep the trigger time.
			    alarmManager_.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
			} else {
			    alarmManager_.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
			}
		}

	}	
	
	/**
	 * Returns true when a listed alert has exactly the same text and a trigger time within
	 * threshold milliseconds, inclusive.
	 */
	public static boolean hasDuplicateLocalNotification(String description, long time, float threshold)
	{
		// Are we enabled?
		if(enabled_)
		{
			if(unityActivity_ == null)
			{
				Log.e(APP_TAG, "ERROR; Did you initilize?");
				return false;
			}
			
			
			try
			{
				for (BBBNotificationInfo n : notificationIntents_ )
				{
					if(n.dialog.equals(description))
					{
						long dif = n.time - time;
						
						// For example, a stored time of 10,000, a queried time of 9,500 and a
						// threshold of 1,000 give dif 500, which matches. With threshold 0 only an
						// identical time matches.
						if(-threshold <= dif
								&& dif <= threshold
								)
						{
							Log_("hasDuplicateLocalNotification: TRUE "+description);
							return true;
						}
						
					}
				}
				
		    }
		    catch(Exception e)
			{
		    	Log.e(APP_TAG, "hasDuplicateLocalNotification: "+description+" e:"+e.toString() );
			}
			
			Log_("hasDuplicateLocalNotification: FALSE "+description);
			
			return false;
		}
		else
		{
			return false;
		}
		

	}
	
	/**
	 * Removes notifications already posted to the tray. Pending alarms are untouched.
	 */
	public static void clearAllRecievedLocalNotifications()
	{
		// Are we enabled?
		if(enabled_)
		{
			Log_("clearAllRecievedLocalNotifications");
			
			if(unityActivity_ == null)
			{
				Log.e(APP_TAG, "ERROR; Did you initilize?");
				return;
			}
			
			notificationManager_.cancelAll();
			
		}
	}
	
	public static void cancelAllFutureLocalNotifications()
	{
		// Are we enabled?
		if(enabled_)
		{
			Log_("cancelAllFutureLocalNotifications");
			
			if(unityActivity_ == null)
			{
				Log.e(APP_TAG, "ERROR; Did you initilize?");
				return;
			}
			
			
			try
			{
				// Removal goes through the iterator so the list can shrink while it is being
				// walked.
				Iterator<BBBNotificationInfo> it = notificationIntents_.iterator();
				while (it.hasNext())
				{
					BBBNotificationInfo n = it.next();
		            alarmManager_.cancel(n.intent);
		            it.remove();
				}
				
		    }
		    catch(Exception e)
			{
		    	Log.e(APP_TAG, "cancelFutureLocalNotification: "+e.toString() );
			}
			
			
		}
	}
	
	/**
	 * Cancels every listed alert whose text equals description exactly, whatever its time.
	 */
	public static void cancelFutureLocalNotification(String description)
	{
		// Are we enabled?
		if(enabled_)
		{
			Log_("cancelFutureLocalNotification: "+description);
			
			if(unityActivity_ == null)
			{
				Log.e(APP_TAG, "ERROR; Did you initilize?");
				return;
			}
			
			
			try
			{
				Iterator<BBBNotificationInfo> it = notificationIntents_.iterator();
				while (it.hasNext())
				{
					BBBNotificationInfo n = it.next();
					if(n.dialog.compareTo(description) == 0)
					{
			            alarmManager_.cancel(n.intent);
			            it.remove();
					}
				}
				
		    }
		    catch(Exception e)
			{
		    	Log.e(APP_TAG, "cancelFutureLocalNotification: "+e.toString() );
			}
			
			
		}
		
	}

		
	/**
	 * Cancels every listed alert within threshold milliseconds of time, whatever its text, using
	 * the same inclusive window as the duplicate check.
	 */
	public static void cancelFutureLocalNotification(long time, float threshold)
	{
		// Are we enabled?
		if(enabled_)
		{
			Log_("cancelFutureLocalNotification: ");
			
			if(unityActivity_ == null)
			{
				Log.e(APP_TAG, "ERROR; Did you initilize?");
				return;
			}
			
			
			try
			{
				Iterator<BBBNotificationInfo> it = notificationIntents_.iterator();
				while (it.hasNext())
				{
					BBBNotificationInfo n = it.next();
					long dif = n.time - time;
					
					if(-threshold <= dif
							&& dif <= threshold
							)
					{
			            alarmManager_.cancel(n.intent);
			            it.remove();
					}
				}
				
		    }
		    catch(Exception e)
			{
		    	Log.e(APP_TAG, "cancelFutureLocalNotification: "+e.toString() );
			}
			
			
		}
		
	}
	
	/**
	 * Cancels only alerts matching both the exact text and the time window.
	 */
	public static void cancelFutureLocalNotification(String description, long time, float threshold)
	{
		// Are we enabled?
		if(enabled_)
		{
			Log_("cancelFutureLocalNotification: "+description);
			
			if(unityActivity_ == null)
			{
				Log.e(APP_TAG, "ERROR; Did you initilize?");
				return;
			}
			
			
			try
			{
				Iterator<BBBNotificationInfo> it = notificationIntents_.iterator();
				while (it.hasNext())
				{
					BBBNotificationInfo n = it.next();
					if(n.dialog.compareTo(description) == 0)
					{
						long dif = n.time - time;
						
						if(-threshold <= dif
								&& dif <= threshold
								)
						{
				            alarmManager_.cancel(n.intent);
				            it.remove();
						}
					}
				}
				
		    }
		    catch(Exception e)
			{
		    	Log.e(APP_TAG, "cancelFutureLocalNotification: "+e.toString() );
			}
			
			
		}
		
	}
	
	/**
	 * Posted to the UI thread because Toast must be created on a thread with a Looper, and calls
	 * from the game may arrive on other threads.
	 */
	public static void showToast(final String dialog)
	{
		Log_("showToast: "+dialog);
		
		if(unityActivity_ == null)
		{
			Log.e(APP_TAG, "ERROR; Did you initilize?");
			return;
		}

		
		
		unityActivity_.runOnUiThread(new Runnable(){
		    @Override
			public void run()
			{
		    
		        Toast.makeText(unityActivity_, dialog, Toast.LENGTH_LONG).show();
		        
		   }
		});
		
	}

	public static void showAlert(final String title, final String dialog)
	{
		Log_("showAlert: "+title + " "+dialog);
		
		if(unityActivity_ == null)
		{
			Log.e(APP_TAG, "ERROR; Did you initilize?");
			return;
		}

		
		unityActivity_.runOnUiThread(new Runnable(){
		    @Override
			public void run()
			{
		    
		        // The OK listener does nothing because AlertDialog buttons dismiss the dialog by
		        // default.
		        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(unityActivity_)
		        .setTitle(title)
		        .setMessage(dialog)
		        .setPositiveButton("OK", new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog,	int which)
		            {

		            }
                });

		        	AlertDialog alertDialog = dialogBuilder.create();
                	// Outside touches do not close the alert, so OK is the only way to dismiss it
                	// without the back key.
                	alertDialog.setCanceledOnTouchOutside(false);
                	alertDialog.show();
		        
		   }
		});
		
		
	}
	/* 
	 * GCM 
	 */
	
	public static String getDeviceToken()
	{
		return mREGID;
	}


    /**
     * Returns true whenever push is enabled with a sender ID and the activity exists, even if no
     * new registration starts because an ID is already held.
     */
    public static boolean registerForRemoteNotifications() {  	
		// Are we enabled?
		if(enabled_ == true && !"".equals(SENDER_ID))
		{
	    
			Log_("registerForRemoteNotifications");
			
			if(unityActivity_ == null)
			{
				Log.e(APP_TAG, "ERROR; Did you initilize?");
				return false;
			}
			
			
			// If we haven't already registered in the past
			// or if the app has been updated
			if ("".equals(mREGID)) {
			     
				// We need to register
				unityActivity_.runOnUiThread(new Runnable()
							    {
							        public void run()
							        {
							        	// The task is started from the UI thread because AsyncTask
							        	// on older Android versions must be executed there.
							        	new registerInBackgroundTask().execute();
							        }
							    });
				
			}
			
			return true;
			
		}
		else
		{
			return false;
		}
		
		
    }

	
    /**
     * The token is cleared at once, so getDeviceToken returns an empty string before the
     * background unregister finishes.
     */
    public static void unregisterForRemoteNotifications() {
    	
		// Are we enabled?
		if(enabled_ == true && !"".equals(SENDER_ID))
		{
    
	    	
			Log_("unregisterForRemoteNotifications");
			
			if(unityActivity_ == null)
			{
				Log.e(APP_TAG, "ERROR; Did you initilize?");
				return;
			}
			
			
			
	        mREGID = "";
	        
	        unityActivity_.runOnUiThread(new Runnable()
		    {
		        public void run()
		        {
		        	new unRegisterInBackgroundTask().execute();
		        }
		    });
	        
		}

    }


    /**
     * Runs mGCM.register off the UI thread, because it blocks on the network. The static mREGID is
     * written from that background thread.
     */
    private static class registerInBackgroundTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
        	Log_("Attempting to register in background");           
         	String msg;
            try {
                // If register throws, mREGID keeps its previous value, which the callers have set
                // to an empty string.
                mREGID = mGCM.register(SENDER_ID);
                if (mREGID.isEmpty() || mREGID=="") {
            		msg = "Error REGID is Blank";
                    Log.e(APP_TAG, msg);
                } else {
                    msg = "Device registered, registration id=" + mREGID;
                    Log_(msg);
                    

                    // Persist the regID - no need to register again.
                	Log_( "Saving regId on app version " + mAppVersion);
                	Editor editor = mSharedPrefs.edit();
                	editor.putString(PROPERTY_REG_ID, mREGID);
                	editor.putInt(PROPERTY_APP_VERSION, mAppVersion);
            		editor.putBoolean(PROPERTY_SERVICE_ENABLED, true);

                	// Set the expiration time for the registration on the server
                	long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
                	// The stored expiry is now plus seven days. For example, a registration at
                	// 1,000 ms expires at 604,801,000 ms, and init re-registers after that.
                	Log_("Setting registration expiry time to " + new Timestamp(expirationTime));
                	editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
                	// commit() writes synchronously, which is acceptable here because this runs on
                	// the background thread.
                	editor.commit();

                }
            }
            catch (IOException ex)
            {
                msg = "Register Error :" + ex.getMessage();
                Log.e(APP_TAG, msg);
            }
			catch(Exception e)
			{
        		msg = "Register Error";
				Log.e(APP_TAG, msg);
				e.printStackTrace();
			}	
            
            
            
            return msg;
        }
    }	
    
    private static class unRegisterInBackgroundTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
        	Log_("Attempting to unregister in background");
         	String msg = "";
            try {

                // If unregister throws an IOException, the preferences are left unchanged, so the
                // service is still marked enabled.
                mGCM.unregister();
                
            	Editor editor = mSharedPrefs.edit();
            	editor.putString(PROPERTY_REG_ID, "");
            	editor.putInt(PROPERTY_APP_VERSION, mAppVersion);
				// Persisting false makes init skip registration on later launches.
				editor.putBoolean(PROPERTY_SERVICE_ENABLED, false);
        		editor.commit();
        		
            }
            catch (IOException ex)
            {
            	
            }
			catch(Exception e)
			{
				e.printStackTrace();
			}	
            
                        
            return msg;
        }
    }    

    

    /**
     * Works regardless of enabled_, and needs only the activity captured by init.
     */
    public static void showWebview(final String url)
    {
		Log_("showWebview: "+url);
		
		if(unityActivity_ == null)
		{
			Log.e(APP_TAG, "ERROR; Did you initilize?");
			return;
		}

    		    BBBWebViewActivity.showWebview(unityActivity_, url);

    }
    
    
}
