/*
 * Forwards activity lifecycle callbacks to the ads layer. The two-argument onCreate initialises
 * BBBAds and the mediator, and each later callback passes straight to the matching BBBMediator
 * method. The one-argument onCreate overload only logs.
 */
package com.dradavex.unitygame;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.dradavex.ads.AdsData;
import com.dradavex.ads.BBBAds;
import com.dradavex.ads.BBBMediator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class CustomActivity
{
    public static void onCreate(final Bundle savedInstanceState, final Activity mainAct) {
        BBBAds.init(mainAct, null, null);
        BBBMediator.onCreate();

        // Reads the sender id and calls BBBTapjoy.setGcmSender through reflection, so neither has
        // to be present at build time. A missing field or class, or an empty value, skips push
        // setup, and any exception is only logged.
        try {
        	Field field = AdsData.class.getDeclaredField("GCM_SENDER_ID");
        	if (field != null)
        	{
        		String gcmSenderId = (String) field.get(null);
        		if ((gcmSenderId != null) && !gcmSenderId.isEmpty())
        		{
                	Log.d("CustomActivity", "gcmSenderId is " + gcmSenderId);
            		Class<?> BBBTapjoyClass = Class.forName("com.dradavex.ads.BBBTapjoy");
                    Method setSenderMethod = BBBTapjoyClass.getMethod("setGcmSender", String.class);
                    setSenderMethod.invoke(BBBTapjoyClass, gcmSenderId);
        		}
        	}
		} catch (Exception e) {
            Log.d("CustomActivity", "failed to init tapjoy push");
		}
    }

    public static void onCreate(final Bundle savedInstanceState) {
    	Log.d("CustomActivity", "custom on create failed");
    }

	public static void onStart() {
    	BBBMediator.onStart();
    }

    public static void onPause() {
    	BBBMediator.onPause();
    }

    public static void onResume() {
    	BBBMediator.onResume();
    }

    public static void onStop() {
    	BBBMediator.onStop();
    }

    public static void onDestroy() {
    	BBBMediator.onDestroy();
    }
    
    public static void onBackPressed() {
    	if (BBBMediator.onBackPressed()) {
    	}
    }   
}
