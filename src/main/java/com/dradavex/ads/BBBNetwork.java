/*
 * Base for an ad network adapter. init stores the configuration and then calls initReal; initReal,
 * load, show, the native ad callbacks and the static lifecycle hooks are empty here. A timed lock
 * is kept in locked: startNetworkLock posts startLockTimer to the UI thread, which sets locked and
 * schedules a task that clears it after sixty seconds, and cancelNetworkLock ends it early.
 * compareTo orders instances by rank, highest first.
 */
package com.dradavex.ads;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class BBBNetwork implements Comparable<BBBNetwork> {
	private static final String LOG_TAG = "BBBNetwork";
	/**
	 * Lock duration in milliseconds: 60000 is 60 seconds, as the log line shows by dividing by
	 * 1000.
	 */
	private static final long NETWORK_LOCK = 60000;
	
	public String		placement;
	public String		name;
	public long			timeCreated;
	public int			rank;
	public boolean		loadAttempted;
	/**
	 * Set by startLockTimer and cleared either by cancelLockTimer or by NetworkLock on the timer's
	 * own thread.
	 */
	public boolean		locked;
	public HashMap<String, String> params;
	public BBBNetwork.AdType type;
	public static boolean enableOnFirstInstall = false;
	private Timer networkLockTimer;
	
	public enum AdType{
		INTERSTITIAL,
		VIDEO,
		LIST,
		TRACKER,
		REWARD,
		NATIVE,
	}
	
	// Init
	
	public final void init(String name, String placement, long timeCreated, int rank, String uid, String type, HashMap<String, String> params) {
		this.name = name;
		this.placement = placement;
		this.timeCreated = timeCreated;
		this.rank = rank;
		this.loadAttempted = false;
		this.locked = false;
		this.params = params;
		// An empty type string falls back to INTERSTITIAL; any other value must match a constant
		// name exactly, so "VIDEO" works while "video" makes valueOf throw
		// IllegalArgumentException.
		this.type = AdType.valueOf(type.isEmpty() ? "INTERSTITIAL" : type);
		// Runs last so an override can read the fields assigned above.
		this.initReal(uid);
	}
	
	public void initReal(String uid) {
	}
	
	public void startNetworkLock(){
		// The lock begins only when the UI thread runs this runnable, so locked may still be false
		// right after this method returns.
		BBBAds.getActivity().runOnUiThread(new Runnable() {  
            public void run() {
                startLockTimer();
            }
        });
	}
	
	/**
	 * Returns true whenever a timer exists, including after it has already fired, because
	 * NetworkLock does not clear networkLockTimer.
	 */
	public boolean cancelNetworkLock(){		
		return cancelLockTimer();
	}
	
	public void load(String placement) {
	}

	public void show(String placement) {
	}
	
	public void onNativeAdImpression (BBBNativeAd nativeAd){
	}
	
	public void onNativeAdClick(BBBNativeAd nativeAd){
	}

	// Lifecycle
	
	public static void onCreate() {}
	
	public static void onStart() {}
		
	public static void onResume() {}

	public static void onPause() {}
	
	public static void onStop() {}
	
	public static void onDestroy() {}
	
	public static boolean onBackPressed() { return false; }
	
	public static void onReceive(Context context, Intent intent) {}

	// Higher rank is called first
	@Override
	public int compareTo(BBBNetwork other) {
		// Subtraction gives descending order: this rank 5 against other rank 3 yields -2, so 5
		// sorts before 3.
		return other.rank - this.rank;
	}
	
	private void startLockTimer(){
		
		Log.d(LOG_TAG, "starting network lock on network " + name + ", expires in " + NETWORK_LOCK/1000 +" seconds" );
		
		// A daemon timer, so a pending lock does not keep the process alive.
		networkLockTimer = new Timer("lock_network", true);
		networkLockTimer.schedule(new NetworkLock(this), NETWORK_LOCK);	
		this.locked = true;
	}

	private boolean cancelLockTimer(){
		if (networkLockTimer != null){
			Log.d(LOG_TAG, "network lock (" + name + ") expired");
			networkLockTimer.cancel();
			networkLockTimer = null;
			this.locked = false;
			return true;
		}
		return false;
	}
	
	private static class NetworkLock extends TimerTask {
		private BBBNetwork network;
		
		public NetworkLock(BBBNetwork network){
			this.network = network;
		}
		
		public void run() {					
			Log.d(LOG_TAG, "ad network (" + network.name + ") lock timed out, releasing lock");
			network.locked = false;
		}
	}
	
}
