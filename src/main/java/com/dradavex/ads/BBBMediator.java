/*
 * Runs ad mediation. It posts device and game parameters to a mediation server, parses the JSON
 * reply into named placements, each with an ordered list of network adapters, and falls back to a
 * built-in JSON set when the request or the parse fails. Loading a placement picks the next
 * untried network, by list order or by weighted random choice, and starts a timeout. On failure or
 * timeout it moves to the next network until one succeeds or all have been tried. Adapters report
 * back through loadSucceeded, loadFailed and the show, dismiss and click callbacks. These
 * callbacks drop events whose network timeCreated differs from the current placement's. Lifecycle
 * and back-press events are forwarded by reflection to each enabled network class named by
 * AdsData's nested classes.
 */
package com.dradavex.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBBMediator {
	private static final String LOG_TAG = "BBBMediator";
	/**
	 * Sent as the leading "mv=" pair of both deviceParams and paramsFromGame.
	 */
	private static final int MEDIATION_VERSION = 2;
	/**
	 * Milliseconds a single network gets to load before TimeoutTask fails it and the next network
	 * is tried.
	 */
	private static final long LOAD_TIMEOUT = 7500;

	private static final String testplacement = "test_placement";
	private static final String baseURL = "https://ads.mediation-host.example/mediation/";
	private static final String brandedAdBaseURL = "https://pubads.g.doubleclick.net/gampad/ad?iu=/718/pixeltester/";
	/**
	 * Passed to every network's init in loadPlacementsFromJSON, so getMediationData sets it before
	 * starting the request.
	 */
	private static String userID = "";
	private static boolean isTestUser = false;
	/**
	 * Rebuilt from scratch at the start of every mediation request on the background thread.
	 */
	public static String deviceParams = "";
	public static String paramsFromGame = "";
    /**
     * Both ids are overwritten from the "uaid" and "mediationid" keys each time a mediation reply
     * is parsed.
     */
    public static String uaID = "";
    public static String mediationID = "";

	/**
	 * A copy-on-write list lets getPlacementFromString iterate a snapshot on the UI thread without
	 * a concurrent-modification error while the background parse appends placements.
	 */
	private static volatile List<Placement> placements = new CopyOnWriteArrayList<Placement>();
	/**
	 * Created lazily by firstInstall or checkFirstInstall. The file is named after the package
	 * plus "bbb.install", and the key is the package name; an absent key means first install.
	 */
	public static SharedPreferences settings = null;
    /**
     * Set by checkFirstSession during onCreate on a first install, and read by
     * canCallSystemEventForEachNetwork to filter lifecycle events; cleared after the replay in
     * checkFirstInstall.
     */
    public static boolean isFirstSession = false;
	// Loading indicator shown while a placement loads for display.
	private static ProgressBar loadingIndicator;
	/**
	 * This and loadingIndicator are both null when no indicator is shown; startLoadingIndicator
	 * builds them only then, and endLoadingIndicator nulls both.
	 */
	private static LinearLayout indicatorLayout;

	/**
	 * On a first install, stores the flag as false and then replays onCreate, onStart and
	 * onResume. If an earlier onCreate ran while the flag was unset, isFirstSession is already
	 * true and networks with enableOnFirstInstall true were served then. After the flag flips,
	 * canCallSystemEventForEachNetwork skips those networks, so the replay reaches only the
	 * networks with enableOnFirstInstall false.
	 */
	private static void checkFirstInstall() {
		if (firstInstall()) {
			Log.d(LOG_TAG, "This is first install");
			if (settings == null) {
				settings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + "bbb.install",
						android.content.Context.MODE_PRIVATE);
			}
			// The flag is committed synchronously before the runnable is posted, so firstInstall
			// already returns false when the replayed events are filtered.
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(BBBAds.getContext().getPackageName(), false);
			// Commit the edits!
			editor.commit();
			
			BBBAds.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BBBMediator.onCreate();
					BBBMediator.onStart();
					BBBMediator.onResume();
					// Ending the first session here makes every later lifecycle event pass
					// canCallSystemEventForEachNetwork for all enabled networks.
					if (isFirstSession)
					{
						isFirstSession = false;
					}
				}
			});
		}
	}

	/**
	 * Returns true until checkFirstInstall stores false under the package-name key, because the
	 * default for a missing key is true.
	 */
	private static boolean firstInstall() {
		// Restore preferences
		if (settings == null) {
			settings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + "bbb.install",
					android.content.Context.MODE_PRIVATE);
		}
		boolean firstInstall = settings.getBoolean(BBBAds.getContext().getPackageName(), true);
		return firstInstall;
	}

	/**
	 * Keeps the id in memory for network init and persists it under "bbb.id" in a separate file
	 * named after the package plus ".bbb.user".
	 */
	private static void setUserId(String userID1) {
		BBBMediator.userID = userID1;

		final SharedPreferences.Editor prefsEdit = BBBAds
				.getContext()
				.getSharedPreferences(BBBAds.getContext().getPackageName() + ".bbb.user",
						android.content.Context.MODE_PRIVATE).edit();

		prefsEdit.putString("bbb.id", BBBMediator.userID);
		prefsEdit.commit();
	}

	/**
	 * Runs the mediation POST off the UI thread; gameParams[0] is the game's raw query string,
	 * appended after the device parameters.
	 */
	private static class AsyncMediationDataGetter extends AsyncTask<String, Void, Void> {
		// automatically done on worker thread (separate from UI thread)
		protected Void doInBackground(final String... gameParams) {
			HttpURLConnection connection = null;

			// Reset first so a repeated request does not append onto the previous request's
			// string.
			deviceParams = "";
			deviceParams = deviceParams.concat("mv=" + MEDIATION_VERSION);
			deviceParams = deviceParams.concat("&androidID=" + BBBDeviceDataGrabber.getAndroidID());
			deviceParams = deviceParams.concat("&androidAdID="
					+ BBBDeviceDataGrabber.getAndroidAdvertisingID());
			deviceParams = deviceParams.concat("&gameVersion="
					+ BBBDeviceDataGrabber.getGameVersionName());
			deviceParams = deviceParams.concat("&versionCode="
					+ BBBDeviceDataGrabber.getGameVersionCode());
			deviceParams = deviceParams.concat("&osVersion=" + BBBDeviceDataGrabber.getOSVersion());
			deviceParams = deviceParams.concat("&device=" + BBBDeviceDataGrabber.getDevice());
			deviceParams = deviceParams.concat("&model=" + BBBDeviceDataGrabber.getModel());
			deviceParams = deviceParams.concat("&userLocation="
					+ BBBDeviceDataGrabber.getUserLocation());

			try {
				connection = (HttpURLConnection) new URL(baseURL).openConnection();
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");

				String parameters;
				// With gameParams[0] "level=3", the body is the device parameters plus "&level=3";
				// an empty string adds nothing. A null string throws here and takes the fallback
				// path in the catch.
				parameters = deviceParams
						+ (gameParams[0].length() > 0 ? "&" + gameParams[0] : "");
				Log.d(LOG_TAG, "mediation parameters: " + parameters);
				
				// Send POST data request
				connection.setRequestProperty("Content-Length",
						"" + Integer.toString(parameters.getBytes().length));
				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				wr.write(parameters.getBytes());
				wr.flush();
				wr.close();

				// Get Response
				InputStream response = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(response));

				// get single string buffer of the server response
				String result = "";
				String line;
				// Collects the whole reply into one string, each line followed by a newline,
				// before parsing.
				while ((line = reader.readLine()) != null) {
					result = result.concat(line + "\n");
				}

				response.close();
				reader.close();

				// A true result means the server's placements were appended; the reply is parsed a
				// second time only to look for the test flag.
				if (BBBMediator.loadPlacementsFromJSON(result)) {
					BBBAds.mediationSucceeded();
					// see if this was a test mode mediation call
					JSONObject jsonObj;
					try {
						jsonObj = new JSONObject(result);
						// Only the presence of the "test_mode" key matters, not its value; it
						// shows the test overlay listing the loaded placements and flags the
						// reporter's user as a test user.
						if (jsonObj != null && jsonObj.has("test_mode")) {
							BBBAdTest.createUIOverlay(getTestPlacements());
							BBBReporter.setIsTestUser(true);
						}
					}
					catch (JSONException e) {
						Log.e(LOG_TAG, "malformed JSON data in mediation: " + e.toString());
					}
				}
				else {
					// fall back to default placements
					result = "{\"uaid\":0,\"mediationid\":0,\"mediation\":[{\"placement\":\"booster\",\"type\":\"priority\",\"networks\":[{\"name\":\"FacebookAds\",\"rank\":1,\"type\":\"reward\",\"params\":{\"placement_id\":\"YOUR_FACEBOOK_PLACEMENT_ID_BOOSTER\"}}]},{\"placement\":\"lives\",\"type\":\"priority\",\"networks\":[{\"name\":\"FacebookAds\",\"rank\":1,\"type\":\"reward\",\"params\":{\"placement_id\":\"YOUR_FACEBOOK_PLACEMENT_ID_LIVES\"}}]},{\"placement\":\"coins\",\"type\":\"priority\",\"networks\":[{\"name\":\"FacebookAds\",\"rank\":1,\"type\":\"reward\",\"params\":{\"placement_id\":\"YOUR_FACEBOOK_PLACEMENT_ID_COINS\"}}]},{\"placement\":\"bomb\",\"type\":\"priority\",\"networks\":[{\"name\":\"FacebookAds\",\"rank\":1,\"type\":\"reward\",\"params\":{\"placement_id\":\"YOUR_FACEBOOK_PLACEMENT_ID_BOMB\"}}]}]}";
					// A false return from the first parse comes from a JSONException, which clears
					// the list, so the built-in set is loaded into an empty list.
					if (BBBMediator.loadPlacementsFromJSON(result)) {
						BBBAds.mediationSucceeded();
					}
					else {
						BBBAds.mediationFailed();
					}
				}
			}
			catch (Exception e) {
				// Any connection, I/O or other exception lands here. This path also resets the
				// test-user state and the test overlay before reporting success.
				Log.e(LOG_TAG, "Something happened when trying to get the ad URL: " + e.toString()
						+ " stack: ", e);
				// fall back to default placements
				String result = "{\"uaid\":0,\"mediationid\":0,\"mediation\":[{\"placement\":\"booster\",\"type\":\"priority\",\"networks\":[{\"name\":\"FacebookAds\",\"rank\":1,\"type\":\"reward\",\"params\":{\"placement_id\":\"YOUR_FACEBOOK_PLACEMENT_ID_BOOSTER\"}}]},{\"placement\":\"lives\",\"type\":\"priority\",\"networks\":[{\"name\":\"FacebookAds\",\"rank\":1,\"type\":\"reward\",\"params\":{\"placement_id\":\"YOUR_FACEBOOK_PLACEMENT_ID_LIVES\"}}]},{\"placement\":\"coins\",\"type\":\"priority\",\"networks\":[{\"name\":\"FacebookAds\",\"rank\":1,\"type\":\"reward\",\"params\":{\"placement_id\":\"YOUR_FACEBOOK_PLACEMENT_ID_COINS\"}}]},{\"placement\":\"bomb\",\"type\":\"priority\",\"networks\":[{\"name\":\"FacebookAds\",\"rank\":1,\"type\":\"reward\",\"params\":{\"placement_id\":\"YOUR_FACEBOOK_PLACEMENT_ID_BOMB\"}}]}]}";
				if (BBBMediator.loadPlacementsFromJSON(result)) {
					BBBReporter.setIsTestUser(false);
					BBBAdTest.DestroyUI();
					BBBAds.mediationSucceeded();
				}
				else {
					BBBAds.mediationFailed();
				}
			}
			// Runs on both the success and exception paths, since neither returns early.
			if (connection != null) {
				connection.disconnect();
			}

			return null;
		}
	}

	/**
	 * Requests placements only when the list is empty after the optional clear; with autoClear
	 * false and placements already loaded, the call just logs and returns. The task is created and
	 * executed on the UI thread, as AsyncTask requires.
	 */
	public static void getMediationData(String userID1, final String gameParams, boolean autoClear) {
		// set oncreate, onstart and onresume separately if it is first install
		checkFirstInstall();

        if (placements == null)
    		return;
    	// first clear old Mediation data just in case it wasnt done before
		if (autoClear)
		clearMediationData();
		
		if (!placements.isEmpty())
		{
			Log.d(LOG_TAG, "Clear mediation data before downloading new stuff");
			return;
		}
		else
		{
			Log.d(LOG_TAG, "getMediationData");

			setUserId(userID1);
			// With gameParams "level=3" this becomes "mv=2&level=3".
			paramsFromGame = "mv=" + MEDIATION_VERSION + "&" + gameParams;
			Log.d(LOG_TAG, "paramsFromGame " + paramsFromGame);
			BBBAds.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AsyncMediationDataGetter().execute(gameParams);
				}
			});
		}
	}
	
	/**
	 * params[0] is the entity and params[1] the timestamp. For "abc" and "123" the request is a
	 * GET to the base URL plus "abc&sz=1x1&c=123". The body is never read; a non-200 status is
	 * only logged.
	 */
	private static class AsyncBrandedAdImpressionSender extends AsyncTask<String, Void, Void> {
		// automatically done on worker thread (separate from UI thread)
		protected Void doInBackground(final String... params) {
			HttpURLConnection connection = null;
			try {
				String parameters;
				parameters = params[0] + "&sz=1x1&c=" + params[1];
				String urlString = brandedAdBaseURL + parameters;
				Log.d(LOG_TAG, "Sending branded ad impression to: " + urlString);
				java.net.URL url = new URL(urlString);
				connection = (HttpURLConnection) url.openConnection();
				// This static setting applies to every HttpURLConnection in the process, not only
				// this one.
				HttpURLConnection.setFollowRedirects(true);
				connection.setRequestMethod("GET");
				
				// for now, we will try and follow one redirect
				if(connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM)
				{
					String newURL = connection.getHeaderField("Location");
					connection = (HttpURLConnection)new URL(newURL).openConnection();  
				    connection.setRequestMethod("GET");  
				    Log.d(LOG_TAG, "Redirecting to: " + newURL);
				}
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.e(LOG_TAG, "Response Code: " + connection.getResponseCode());
					Log.e(LOG_TAG, "Response Message: " + connection.getResponseMessage());
				}
			}
			catch (Exception e) {
				Log.e(LOG_TAG, "Something happened when trying to get the ad URL: " + e.toString()
						+ " stack: ", e);
			}
			if (connection != null) {
				connection.disconnect();
			}
			return null;
		}
	}
	
	/**
	 * Sends a "view" to the doubleclick server to mark that a branded ad impression occurred.
	 * @param entity the branded ad entity
	 * @param timestamp the impression timestamp
	 */
	public static void sendBrandedAdImpression(final String entity, final String timestamp)
	{
		// Both values must be non-empty; otherwise nothing is sent and no error is reported.
		if (entity == null || entity.isEmpty())
		{
			Log.d(LOG_TAG, "Null or empty string found for entity");
			return;
		}
		if (timestamp == null || timestamp.isEmpty())
		{
			Log.d(LOG_TAG, "Null or empty string found for timestamp");
			return;
		}
		BBBAds.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncBrandedAdImpressionSender().execute(entity, timestamp);
			}
		});		
	}
	
	/**
	 * Fires on the Timer's own thread and posts loadFailed to the UI thread, so the move to the
	 * next network runs there, as the loads started by loadPlacement do.
	 */
	private static class TimeoutTask extends TimerTask {

		private BBBNetwork network;
		private String loadParam;

		public TimeoutTask(BBBNetwork n, String lp) {
			network = n;
			loadParam = lp;
		}

		@Override
		public void run() {
			Log.d(LOG_TAG, "Ad network (" + network.name
					+ ") load timed out, trying next available network");
			// let the next network try to load
			BBBAds.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadFailed(network, BBBNetworkEvent.MEDIATION_LOAD_TIMEOUT, loadParam);
				}
			});
		}
	}

	/**
	 * One named ad slot. timeCreated is the parse time shared with its networks and tells current
	 * callbacks from stale ones. loadedNetwork is non-null while an ad is ready to show, and
	 * autoShow requests a show as soon as a load succeeds.
	 */
	private static class Placement {
		public String name;
		public String rankType;
		public List<BBBNetwork> networks;
		private Timer loadTimeoutTimer;
		public BBBNetwork loadedNetwork;
		public boolean autoShow;
		public long timeCreated;

		public void startLoadTimer(BBBNetwork n, String lp) {
			// A daemon timer, so a pending timeout does not keep the process alive; a new Timer is
			// created for every load attempt.
			loadTimeoutTimer = new Timer("load_timeout", true);
			loadTimeoutTimer.schedule(new TimeoutTask(n, lp), LOAD_TIMEOUT);
		}

		/**
		 * Returns true only if a timeout was pending. loadSucceeded relies on this: once every
		 * network has failed, no timer is pending and a late success is ignored.
		 */
		public boolean cancelLoadTimer() {
			if (loadTimeoutTimer != null) {
				loadTimeoutTimer.cancel();
				loadTimeoutTimer = null;
				return true;
			}
			else {
				return false;
			}
		}

		public boolean isTimerActive() {
			return loadTimeoutTimer == null ? false : true;
		}
	}

	/**
	 * Covers the content with a full-size layout that centres a spinner. Its id comes from an app
	 * resource named "progressBar"; getIdentifier returns 0 if none exists.
	 */
	private static void startLoadingIndicator() {
		if (loadingIndicator == null && indicatorLayout == null) {
			BBBAds.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Activity curActivity = BBBAds.getActivity();
					indicatorLayout = new LinearLayout(curActivity);
					loadingIndicator = new ProgressBar(curActivity);

					// find the resource and assign an id to it
					int loadingIndicatorId = BBBAds.getActivity().getResources()
							.getIdentifier("progressBar", "id", BBBAds.getActivity().getPackageName());
					loadingIndicator.setId(loadingIndicatorId);

					LinearLayout.LayoutParams progressBarParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					indicatorLayout.addView(loadingIndicator, progressBarParams);
					indicatorLayout.setGravity(Gravity.CENTER);

					RelativeLayout.LayoutParams indicatorLayoutParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
					curActivity.addContentView(indicatorLayout, indicatorLayoutParams);
				}
			});
		}
	}

	/**
	 * Does nothing when no indicator is shown. It detaches the layout from its parent and nulls
	 * both views, so the next start builds fresh ones.
	 */
	private static void endLoadingIndicator() {
		BBBAds.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loadingIndicator != null) {
					loadingIndicator.setVisibility(View.GONE);
					((ViewGroup) indicatorLayout.getParent()).removeView(indicatorLayout);
					loadingIndicator = null;
					indicatorLayout = null;
				}
			}
		});
	}

	/**
	 * Returns "" unless the native manager knows the placement and the mediation placement has a
	 * loaded network. It does not consume the loaded network.
	 */
	public static String getNativePlacementJson(String placement) {
		Log.d(LOG_TAG, "getNativePlacementJson: " + placement);
		BBBNativeAdPlacement placementData = BBBNativeAdManager.getInstance()
				.getNativeAdPlacement(placement);

		String json = "";
		if (placementData == null) {
			Log.d(LOG_TAG, "placementData is null: " + placement);
		}
		else {
			Placement currentPlacement = getPlacementFromString(placementData.placementName);
			if (currentPlacement != null && currentPlacement.loadedNetwork != null) {
				json = placementData.getJsonRepresentation();
			}
		}

		Log.d(LOG_TAG, "json: " + json);
		return json;
	}

	/**
	 * Returns null under the same conditions as getNativePlacementJson, and likewise leaves the
	 * loaded network in place.
	 */
	public static byte[] getNativeMainImgData(String placement) {
		BBBNativeAdPlacement placementData = BBBNativeAdManager.getInstance()
				.getNativeAdPlacement(placement);

		byte[] data = null;
		if (placementData == null) {
			Log.d(LOG_TAG, "placementData is null: " + placement);
		}
		else {
			Placement currentPlacement = getPlacementFromString(placementData.placementName);
			if (currentPlacement != null && currentPlacement.loadedNetwork != null) {
				data = placementData.getMainImgData();
			}
		}

		return data;
	}

	/**
	 * Fetching the icon consumes the load by clearing loadedNetwork. After it, the JSON and
	 * main-image getters return ""/null and isPlacementLoaded is false, so callers fetch those
	 * first.
	 */
	public static byte[] getNativeIconImgData(String placement) {
		BBBNativeAdPlacement placementData = BBBNativeAdManager.getInstance()
				.getNativeAdPlacement(placement);

		byte[] data = null;
		if (placementData == null) {
			Log.d(LOG_TAG, "placementData is null: " + placement);
		}
		else {
			Placement currentPlacement = getPlacementFromString(placementData.placementName);
			if (currentPlacement != null && currentPlacement.loadedNetwork != null) {
				data = placementData.getIconImgData();
				currentPlacement.loadedNetwork = null;
			}
		}
		
		return data;
	}

	public static void reportNativeAdImpression(int nativeAdViewContainerID, String placement) {
		BBBNativeAdManager.getInstance().reportNativeAdImpression(nativeAdViewContainerID,
				placement);
	}

	public static void reportNativeAdClick(int nativeAdViewContainerID, String placement) {
		BBBNativeAdManager.getInstance().reportNativeAdClick(nativeAdViewContainerID, placement);
	}

	/**
	 * Emptying the list makes callbacks from the old networks stale: their placement is no longer
	 * found, or a new one of the same name has a different timeCreated.
	 */
	public static void clearMediationData() {
		Log.d(LOG_TAG, "clearMediationData");
		if (placements != null) {
			placements.clear();
		}
		if (BBBAdTest.isActive()) {
			BBBAdTest.DestroyUI();
		}
		BBBReporter.setIsTestUser(false);
	}

	/**
	 * Each call tries one network. A failure or timeout re-enters through loadFailed, which marks
	 * that network attempted and calls back here, until getNextNetwork returns null.
	 */
	public static void loadPlacement(final String placement, final String extraParam) {
		Log.d(LOG_TAG, "loadPlacement: " + placement + " with param: " + extraParam);

		// find the requested placement
		final Placement currentPlacement = getPlacementFromString(placement);

		// An unknown name is reported as a failure with network "unknown" and finalizes the report
		// without a network.
		if (currentPlacement == null) {
			BBBAds.adDidFail(placement, "unknown");
			Log.d(LOG_TAG, "placement_not_found");
			BBBReporter.getReporter("ClarkKent").finalizeReport(placement, "");
			return;
		}
		final BBBNetwork curNetwork = getNextNetwork(currentPlacement.networks,
				currentPlacement.rankType);
		if (curNetwork != null) {
			// The timer starts before load, so a success reported synchronously from load still
			// finds a pending timer to cancel and is accepted.
			BBBAds.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					currentPlacement.startLoadTimer(curNetwork, extraParam);
					curNetwork.load(extraParam);					
				}
			});
		}
		else {
			// reached the end of the list of networks
			endLoadingIndicator();
			BBBAds.adDidFail(placement, "unknown");
			Log.d(LOG_TAG, "all_networks_failed");
			BBBReporter.getReporter("ClarkKent").finalizeReport(placement, "");
			// Clearing the attempted flags lets the next load start from the top of the list;
			// clearing autoShow keeps a later success from showing on its own.
			resetLoadStatusOfNetworks(currentPlacement.networks);
			currentPlacement.autoShow = false;
			if (BBBAdTest.isActive()) {
				BBBAdTest.allNetworksFailed("load");
			}
		}
	}

	/**
	 * Shows a preloaded ad if one is ready. Otherwise it fails at once when requirePreload is set,
	 * or loads now and shows when the load succeeds.
	 */
	public static void showPlacement(final String placement, final String paramsForNetwork, boolean requirePreload, boolean requireLoadingIndicator) {
		Log.d(LOG_TAG, "showPlacement: " + placement + " with param: " + paramsForNetwork
				+ " require preload? " + requirePreload + " requireLoadingIndicator? "
				+ requireLoadingIndicator);

		final Placement currentPlacement = getPlacementFromString(placement);

		if (currentPlacement == null) {
			return;
		}

		if (currentPlacement.loadedNetwork != null) {
			// if an ad in this placement is already loaded
			endLoadingIndicator();

			final BBBNetwork networkToShow = currentPlacement.loadedNetwork;
			BBBAds.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					networkToShow.show(paramsForNetwork);
				}
			});
			// Cleared on the calling thread before the posted show runs, so a second showPlacement
			// cannot reuse the same loaded ad.
			currentPlacement.loadedNetwork = null;
			currentPlacement.autoShow = false;
		}
		else if (requirePreload) {
			// see if preload is requested
			BBBAds.adDidFail(placement, "unknown");
			Log.d(LOG_TAG, "placement to show has no preloaded ad");
			BBBReporter.getReporter("ClarkKent").finalizeReport(placement, "");
			return;
		}
		else {
			if (requireLoadingIndicator) {
				startLoadingIndicator();
			}
			// Set before loading so that loadSucceeded calls showPlacement again; by then
			// loadedNetwork is set, so the first branch runs.
			currentPlacement.autoShow = true;
			loadPlacement(placement, paramsForNetwork);
		}

	}

	public static boolean isPlacementLoaded(String placement) {
		Placement currentPlacement = getPlacementFromString(placement);
		if (currentPlacement != null && currentPlacement.loadedNetwork != null) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Lookup ignores case, so "Coins" matches a placement parsed as "coins".
	 */
	public static boolean hasPlacement(String placement) {
		Placement currentPlacement = getPlacementFromString(placement);
		if (currentPlacement != null) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * For network "Foo", calls the static completeAction(String) on class com.dradavex.ads.BBBFoo.
	 * A missing class or method, or any exception from the call, is only logged.
	 */
	public static void completeAction(String network, String action) {
		try {
			Class<?> ntw = Class.forName("com.dradavex.ads.BBB" + network);
			Method m = ntw.getMethod("completeAction", String.class);
			m.invoke(ntw, action);
		}
		catch (Exception e) {
			Log.d(LOG_TAG, "failed to complete action: " + action);
		}
	}

	/**
	 * Calls a no-argument static method on one fixed network class by reflection; any failure is
	 * only logged.
	 */
	public static void getTapjoyPoints() {
		try {
			Class<?> ntw = Class.forName("com.dradavex.ads.BBBTapjoy");
			Method m = ntw.getMethod("getTapjoyPoints");
			m.invoke(ntw);
		}
		catch (Exception e) {
			Log.d(LOG_TAG, "failed to get tapjoy points");
		}
	}

	// the network object is passed in so that an old network from a discarded placement can be
	// told apart from an active network that is currently loading
	protected static void loadFailed(BBBNetwork n, BBBNetworkEvent event) {
		// The event is dropped, and the next network is loaded with an empty parameter.
		loadFailed(n, event, "");
	}

	/**
	 * Moves on to the next network only for a current placement whose network is not yet marked
	 * attempted. If a timeout and a real failure both arrive for one network, the second call
	 * finds loadAttempted true and does not start a second load.
	 */
	protected static void loadFailed(BBBNetwork n, BBBNetworkEvent event, String param) {
		Placement p = getPlacementFromString(n.placement);

		if (BBBAdTest.isActive()) {
			BBBAdTest.loadFailed(n.name);
		}

		// Equal timeCreated means the network belongs to the placement list now held, not to one
		// that was cleared and re-fetched.
		if (p != null && p.timeCreated == n.timeCreated) {
			BBBReporter.getReporter("ClarkKent").addAttemptedNetwork(n.placement, n.name);
			if (n.loadAttempted == false) {
				p.cancelLoadTimer();
				n.loadAttempted = true;
				loadPlacement(n.placement, param);
			}
		}
		else {
			// A stale failure still removes the indicator, so a show that waited on a discarded
			// placement does not leave the spinner up.
			endLoadingIndicator();
			Log.d(LOG_TAG, "network(" + n.name + ") load failed but placement(" + n.placement
					+ ") is old and no longer exists");
		}
	}

	/**
	 * Accepts the load only for a current placement with nothing loaded yet and a pending timeout.
	 * Accepting resets the attempted flags, reports the load and, if autoShow is set, shows it at
	 * once.
	 */
	protected static void loadSucceeded(BBBNetwork n) {
		Placement currentPlacement = getPlacementFromString(n.placement);

		if (BBBAdTest.isActive()) {
			BBBAdTest.loadSucceeded(n.name, currentPlacement != null ? currentPlacement.name : n.placement);
		}

		if (currentPlacement != null && currentPlacement.timeCreated == n.timeCreated) {
			if (currentPlacement != null && currentPlacement.loadedNetwork == null
					&& currentPlacement.cancelLoadTimer()) {
				currentPlacement.loadedNetwork = n;
				resetLoadStatusOfNetworks(currentPlacement.networks);
				BBBAds.adDidLoad(n.placement, n.name);
				BBBReporter.getReporter("ClarkKent").finalizeReport(n.placement, n.name);

				if (currentPlacement.autoShow) {
					currentPlacement.autoShow = false;
					showPlacement(currentPlacement.name, "", false, false);
				}
			}
			else {
				Log.d(LOG_TAG,
						"network load succeeded, but placement either doesnt exist (wut) or the placement already has a loaded network");
			}
		}
		else {
			Log.d(LOG_TAG, "network(" + n.name + ") load succeeded but placement(" + n.placement
					+ ") is old and no longer exists");
		}
	}

	/**
	 * The indicator is removed first, even for stale callbacks, since any show attempt has ended.
	 */
	protected static void showFailed(BBBNetwork n, BBBNetworkEvent event) {
		endLoadingIndicator();

		Placement p = getPlacementFromString(n.placement);

		if (BBBAdTest.isActive()) {
			BBBAdTest.showFailed(n.name);
		}

		if (p != null && p.timeCreated == n.timeCreated) {
			BBBAds.adDidFail(n.placement, n.name);
			BBBReporter.getReporter("ClarkKent").addAttemptedNetwork(n.placement, n.name);
			BBBReporter.getReporter("ClarkKent").finalizeReport(n.placement, "");
		}
		else {
			Log.d(LOG_TAG, "network(" + n.name + ") show failed but placement(" + n.placement
					+ ") is old and no longer exists");
		}
	}

	/**
	 * Stale networks are logged only; current ones report the show and finalize the report with
	 * the network name.
	 */
	protected static void showSucceeded(BBBNetwork n) {
		Placement p = getPlacementFromString(n.placement);

		if (BBBAdTest.isActive()) {
			BBBAdTest.showSucceeded(n.name);
		}

		if (p != null && p.timeCreated == n.timeCreated) {
			BBBAds.adDidShow(n.placement, n.name);
			BBBReporter.getReporter("ClarkKent").finalizeReport(n.placement, n.name);
		}
		else {
			Log.d(LOG_TAG, "network(" + n.name + ") show succeeded but placement(" + n.placement
					+ ") is old and no longer exists");
		}
	}

	/**
	 * Forwarded only for current placements; the test overlay hears about every dismissal.
	 */
	protected static void dismissed(BBBNetwork n) {
		Placement p = getPlacementFromString(n.placement);

		if (BBBAdTest.isActive()) {
			BBBAdTest.adDismissed(n.name);
		}

		if (p != null && p.timeCreated == n.timeCreated) {
			BBBAds.adDidDismiss(n.placement, n.name);
		}
		else {
			Log.d(LOG_TAG, "network(" + n.name + ") dismissed but placement(" + n.placement
					+ ") is old and no longer exists");
		}
	}

	/**
	 * additionalData is passed through unchanged to the click callback.
	 */
	protected static void adClicked(BBBNetwork n, String additionalData) {
		Placement p = getPlacementFromString(n.placement);

		if (BBBAdTest.isActive()) {
			BBBAdTest.adWasClicked(n.name);
		}

		if (p != null && p.timeCreated == n.timeCreated) {
			BBBAds.adWasClicked(n.placement, n.name, additionalData);
		}
		else {
			Log.d(LOG_TAG, "network(" + n.name + ") clicked but placement(" + n.placement
					+ ") is old and no longer exists");
		}
	}

	/**
	 * checkFirstSession runs before forwarding, so canCallSystemEventForEachNetwork sees the
	 * first-session state for this onCreate.
	 */
	public static void onCreate() {
		BBBReporter.onCreate();
		checkFirstSession();
		callSystemEventForEachNetwork("onCreate");
	}
	
	/**
	 * Once true, it stays true until the replay in checkFirstInstall clears it, even though the
	 * install flag is flipped in between.
	 */
	private static void checkFirstSession() {
        if (!isFirstSession)
        {
        	isFirstSession = firstInstall();
        }
    }

	public static void onStart() {
		callSystemEventForEachNetwork("onStart");
	}

	public static void onResume() {
		callSystemEventForEachNetwork("onResume");
	}

	public static void onPause() {
		callSystemEventForEachNetwork("onPause");
	}

	public static void onStop() {
		// The reporter is notified before the networks.
		BBBReporter.onStop();
		callSystemEventForEachNetwork("onStop");
	}

	public static void onDestroy() {
		callSystemEventForEachNetwork("onDestroy");
	}

	/**
	 * Forwards the received intent to each enabled network.
	 */
	public static void onReceive(Context context, Intent intent) {
		// Each nested class of AdsData names a network "Foo" that maps to class BBBFoo. Its public
		// static boolean "enabled" field decides whether the static onReceive(Context, Intent) is
		// called. A failure for one class is logged and the loop goes on.
		Class<?> mydata = AdsData.class;
		Class<?>[] ntwcls = mydata.getDeclaredClasses();

		for (Class<?> cls : ntwcls) {
			try {
				Field field = cls.getField("enabled");

				if (field.getBoolean(null)) {
					Class<?> ntw = Class.forName("com.dradavex.ads.BBB" + cls.getSimpleName());
					Method mtd = ntw.getMethod("onReceive", new Class<?>[] {
							android.content.Context.class, android.content.Intent.class });
					mtd.invoke(ntw, context, intent);
				}
			}
			catch (Exception e) {
				Log.d(LOG_TAG, "failed calling onReceive for class: " + cls.getSimpleName());
			}
		}
	}

	/**
	 * Stops at the first enabled network whose onBackPressed returns true. The order is that of
	 * getDeclaredClasses, which the reflection API does not promise.
	 */
	public static boolean onBackPressed() {
		Class<?> mydata = AdsData.class;
		Class<?>[] ntwcls = mydata.getDeclaredClasses();

		for (Class<?> cls : ntwcls) {
			try {
				Field field = cls.getField("enabled");

				if (field.getBoolean(null)) {
					Class<?> ntw = Class.forName("com.dradavex.ads.BBB" + cls.getSimpleName());
					Method mtd = ntw.getMethod("onBackPressed", new Class<?>[] {});
					// A null result throws while unboxing; the catch treats that network as not
					// handling the press.
					boolean isHandled = (Boolean) mtd.invoke(ntw);
					
					if (isHandled) {
						return true;
					}
				}
			}
			catch (Exception e) {
				Log.d(LOG_TAG, "failed calling onBackPressed for class: " + cls.getName());
			}
		}

		// no network handled the back button
		return false;
	}
	
	/**
	 * The network class must also declare a static enableOnFirstInstall field. Without it the
	 * lookup throws, and that class gets no event. The method invoked is the static no-argument
	 * method named by event.
	 */
	private static void callSystemEventForEachNetwork(String event)
	{
		Class<?> mydata = AdsData.class;
		Class<?>[] ntwcls = mydata.getDeclaredClasses();

		for (Class<?> cls : ntwcls) {
			try {
				Field field = cls.getField("enabled");

				if (field.getBoolean(null)) {
					Class<?> ntw = Class.forName("com.dradavex.ads.BBB" + cls.getSimpleName());
					Field enableOnFirstInstallField =  ntw.getField("enableOnFirstInstall");
					boolean enableOnFirstInstall = enableOnFirstInstallField.getBoolean(null);
					if (canCallSystemEventForEachNetwork(event, enableOnFirstInstall))
					{
						Method mtd = ntw.getMethod(event, new Class<?>[] {});
						mtd.invoke(ntw);
					}

				}
			}
			catch (Exception e) {
				Log.d(LOG_TAG, "failed calling event: " + event + " for class: " + cls.getSimpleName() +  " for reason: "+ e.toString() );
			}
		}
	}
	
	/**
	 * Outside the first session every event passes. During it, while the install flag is still
	 * unset, only networks with enableOnFirstInstall true pass. Once the flag is set, those
	 * networks are refused onCreate, onStart and onResume, while onPause, onStop and onDestroy
	 * still pass.
	 */
	private static boolean canCallSystemEventForEachNetwork(String event, boolean enableOnFirstInstall)
	{
        if (isFirstSession)
        {
        	boolean isFirstInstall = firstInstall();
        	if (isFirstInstall && !enableOnFirstInstall){
        		return false;
        	} else if (!isFirstInstall && enableOnFirstInstall) {
        		if (event.equals("onCreate")) {
        			return false;
        		} else if (event.equals("onStart")) {
        			return false;
        		} else if (event.equals("onResume")) {
        			return false;
        		}
        	}
        }
		return true;
	}

	/**
	 * Returns null when no network is left untried or rankType is neither "percent" nor
	 * "priority"; loadPlacement treats both cases as all networks failed.
	 */
	private static BBBNetwork getNextNetwork(List<BBBNetwork> networks, String rankType) {
		Log.d(LOG_TAG, "getNextNetwork");
		if (rankType.equalsIgnoreCase("percent")) {
			int totalRank = 0;
			for (BBBNetwork n : networks) {
				if (n.loadAttempted == false) {
					totalRank += n.rank;
				}
			}

			// figure out what network to load based on a weighted random system
			int cumulativeRank = 0;
			// With untried ranks 50, 30 and 20 the total is 100 and the roll is in 0..99: 0-49
			// picks the first, 50-79 the second and 80-99 the third. Attempted networks are left
			// out of both the total and the running sum. A total of 0 rolls 0, matches no range,
			// and yields null.
			int rngNetwork = (int) (Math.random() * totalRank);

			for (BBBNetwork network : networks) {
				if (network.loadAttempted == true) {
					continue;
				}
				else if (rngNetwork >= cumulativeRank
						&& rngNetwork < (network.rank + cumulativeRank)) {
					return network;
				}
				else {
					cumulativeRank += network.rank;
				}
			}
		}
		else if (rankType.equalsIgnoreCase("priority")) {
			// Picks the first untried network in the order left by the sort at parse time.
			for (int x = 0; x < networks.size(); ++x) {
				if (networks.get(x).loadAttempted == false) {
					return networks.get(x);
				}
			}
		}
		return null;
	}

	/**
	 * Case-insensitive, first match wins; a null or unknown name gives null, since
	 * equalsIgnoreCase(null) is false.
	 */
	private static Placement getPlacementFromString(String pls) {
		Placement result = null;
		for (Placement placement : placements) {
			if (placement.name.equalsIgnoreCase(pls)) {
				result = placement;
				break;
			}
		}
		return result;
	}

	private static void resetLoadStatusOfNetworks(List<BBBNetwork> networks) {
		Log.d(LOG_TAG, "resetLoadStatusOfNetworks");
		for (BBBNetwork n : networks) {
			n.loadAttempted = false;
		}
	}

	/**
	 * Appends to placements without clearing, giving every placement and network of one parse the
	 * same timestamp. A missing required key throws JSONException, which empties the whole list,
	 * earlier entries included. A network whose class cannot be created is dropped alone, and its
	 * placement is kept even with no networks left.
	 */
	private static boolean loadPlacementsFromJSON(String jsonData) {

		if (jsonData == null) {
			Log.d(LOG_TAG, "loadMediation: null jsonData");
		}
		else {
			Log.d(LOG_TAG, "loadPlacementsFromJSON: " + jsonData);
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(jsonData);
				if (jsonObj != null) {
                    //Grab the ua id and mediation id
                    uaID = jsonObj.getString("uaid");
                    mediationID = jsonObj.getString("mediationid");

					JSONArray mediation = jsonObj.getJSONArray("mediation");					
					
					// Shared by each placement and its networks so the callbacks can compare
					// timeCreated and reject events from earlier lists.
					long currentTime = System.currentTimeMillis();

					for (int x = 0; x < mediation.length(); x++) {
						JSONObject placement = mediation.getJSONObject(x);
						Placement p = new Placement();
						p.name = placement.getString("placement");
						p.rankType = placement.getString("type");
						p.loadedNetwork = null;
						p.autoShow = false;
						p.networks = new ArrayList<BBBNetwork>();
						p.timeCreated = currentTime;

						JSONArray networks = placement.getJSONArray("networks");
						for (int y = 0; y < networks.length(); y++) {
							JSONObject network = networks.getJSONObject(y);
							String networkName = network.getString("name");
							int networkRank = network.getInt("rank");
							// The type defaults to "interstitial" and is upper-cased before init;
							// "reward" becomes "REWARD".
							String networkType = network.optString("type", "interstitial");

							// see if there are extra parameters
							HashMap<String, String> params = new HashMap<String, String>();
							if (network.has("params")) {
								JSONObject paramsJSON = network.getJSONObject("params");
								Iterator<?> keys = paramsJSON.keys();
								while (keys.hasNext()) {
									String key = (String) keys.next();
									String value = paramsJSON.getString(key);
									params.put(key, value);
								}
							}

							try {
								// Creates the adapter by reflection from "BBB" plus the JSON name
								// through its no-argument constructor; a name without a matching
								// class lands in the catch.
								BBBNetwork n = (BBBNetwork) Class.forName(
										"com.dradavex.ads." + "BBB" + networkName).newInstance();
								n.init(networkName, p.name, currentTime, networkRank, userID,
										networkType.toUpperCase(), params);
								p.networks.add(n);
							}
							catch (Exception e) {
								Log.e(LOG_TAG, "Network failed to initialize, " + e.toString());
							}
						}

						// Uses BBBNetwork's natural ordering; priority placements later walk this
						// order in getNextNetwork.
						Collections.sort(p.networks);
				 
						placements.add(p);
					}

					return true;
				}
				else {
					Log.d(LOG_TAG, "loadMediation: null jsonObj");
				}
			}
			catch (JSONException e) {
				Log.e(LOG_TAG, "malformed JSON data in mediation: " + e.toString());
				// discard partially loaded data
				placements.clear();
			}

		}
		return false;
	}

	/**
	 * Builds one entry per placement, with network names in their sorted order, for the test
	 * overlay.
	 */
	private static List<BBBAdTest.TestPlacementInfo> getTestPlacements() {
		List<BBBAdTest.TestPlacementInfo> infos = new ArrayList<BBBAdTest.TestPlacementInfo>();
		for (int i = 0; i < placements.size(); i++) {
			ArrayList<String> networkNames = new ArrayList<String>();
			for (int k = 0; k < placements.get(i).networks.size(); k++) {
				networkNames.add(placements.get(i).networks.get(k).name);
			}
			infos.add(new BBBAdTest.TestPlacementInfo(placements.get(i).name, networkNames));
		}
		return infos;
	}
}
