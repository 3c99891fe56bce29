/*
 * Static hooks that a host activity forwards its lifecycle callbacks to, turning launch, pause and
 * resume into analytics events. onCreate must run first: it stores the activity that onResume
 * later passes to BBBTenjin.init, and it initialises BBBMetrics before any event is logged. The
 * three events share one launch timestamp held in static state.
 */
package com.dradavex.metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dradavex.tenjin.analytics.BBBTenjin;

import java.util.Date;

public class MetricsHooks {
    protected static final String APP_TAG = "MetricsHooks";

    private static long _launchTime = 0;

    private static Activity mainAct = null;

    private static final String LAUNCH_TIME_KEY = "launch_time";
    private static final String LAUNCH_EVENT_ID = "game_launch";
    private static final String PAUSE_EVENT_ID = "game_pause";
    private static final String RESUME_EVENT_ID = "game_resume";

    /**
     * Returns the launch time in whole seconds since the epoch, as a string. It is reset on the
     * launch event or while still zero, so later pause and resume events reuse it; for example,
     * 1000700 ms gives "1000" for every following pause.
     */
    private static String getLaunchTime(String eventID)
    {
        if(_launchTime==0 || LAUNCH_EVENT_ID.equals(eventID))
        {
            _launchTime = new Date().getTime() / 1000;
        }
        return String.valueOf(_launchTime);
    }

    public static void onCreate(Bundle savedInstanceState, Activity activity) {
        Log.d(APP_TAG, "onCreate()");

        mainAct = activity;

        BBBMetrics.init(mainAct.getApplicationContext());
        BBBMetrics.logEvent(LAUNCH_EVENT_ID, LAUNCH_TIME_KEY, getLaunchTime(LAUNCH_EVENT_ID));
    }

    public static void onDestroy() {
        Log.d(APP_TAG, "onDestroy()");
    }

    public static void onStart() {
        Log.d(APP_TAG, "onStart()");
    }

    public static void onStop() {
        Log.d(APP_TAG, "onStop()");
    }

    public static void onPause() {
        Log.d(APP_TAG, "onPause()");
        BBBMetrics.logEvent(PAUSE_EVENT_ID, LAUNCH_TIME_KEY, getLaunchTime(PAUSE_EVENT_ID));
    }

    public static void onResume() {
        Log.d(APP_TAG, "onResume()");
        BBBMetrics.logEvent(RESUME_EVENT_ID, LAUNCH_TIME_KEY, getLaunchTime(RESUME_EVENT_ID));
        BBBTenjin.init(mainAct);
    }

    public static void onNewIntent(Intent intent) {
        Log.d(APP_TAG, "onNewIntent()");
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(APP_TAG, "onActivityResult()");
    }
}
