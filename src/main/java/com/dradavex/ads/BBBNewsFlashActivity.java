/*
 * Fetches a house ad's page address from the ad server and shows it full screen, either at once or
 * after preloading it into a hidden web view. requestHouseAd and showHouseAd store the network in
 * the shared static mediatedNetwork and start AsyncAdURLGetter on the UI thread. Its background
 * step POSTs the placement, game and device parameters and returns the JSON reply tagged with the
 * request kind. onPostExecute then builds assembledURL, which onCreate loads later, and either
 * launches this activity or preloads the page. The static busy flag turns away requests while a
 * show is in progress, and every outcome is reported to BBBMediator.
 */
package com.dradavex.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class BBBNewsFlashActivity extends Activity implements BBBNewsFlashDelegate {
	private final static String LOG_TAG = "BBBNewsFlashActivity";
	private final static String baseURL = "https://ads.bbbgame.net/ad";
	private final static String baseNativeURL = "https://ads.bbbgame.net/native/ad";

	/**
	 * Set when a show starts and cleared by the fetch failure paths, by each dismissal path here
	 * and by the view's error callback; requestHouseAd reads it but never sets it.
	 */
	public static boolean busy = false;
	/**
	 * Holds the server url, then "?width=W&height=H", then "&" plus any additional_data. It is
	 * emptied at the start of every fetch, so a failed fetch leaves nothing for showHouseAd's
	 * preloaded branch to show.
	 */
	private static String assembledURL = "";
	/**
	 * Shared with BBBNewsFlashView, which reads it for click, error and load reports. It is
	 * overwritten by each call that gets past the busy check.
	 */
	public static BBBNetwork mediatedNetwork;

	/**
	 * Keeps the hidden preloading view referenced after onPostExecute returns.
	 */
	private static BBBNewsFlashView preloader;
	/**
	 * Set to 85% of the game window's visible frame by setAndReturnDialogSize.
	 */
	private static int dialogWidth = 0;
	private static int dialogHeight = 0;

	/**
	 * Only the default type is preload-only. A NATIVE or VIDEO reply is tagged "native" or
	 * "video", which onPostExecute treats as a show, so the activity launches as soon as it
	 * arrives.
	 */
	public static void requestHouseAd(BBBNetwork mediatedNetwork, final String paramsFromGame, final String deviceParams, final String suffix) {
		if (busy) {
			return;
		}

		BBBNewsFlashActivity.mediatedNetwork = mediatedNetwork;

		final Activity activity = BBBAds.getActivity();
		// The AsyncTask is created and executed on the UI thread so that onPostExecute runs there
		// and can start an activity.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				String adType;
				switch (BBBNewsFlashActivity.mediatedNetwork.type) {
					case NATIVE:
						adType = "native";
						break;
					case VIDEO:
						adType = "video";
						break;
					default:
						adType = "preload";
						break;
				}
				new AsyncAdURLGetter().execute(BBBNewsFlashActivity.mediatedNetwork.placement, paramsFromGame, deviceParams, adType, suffix);
			}
		});
	}

	/**
	 * Takes one of three paths. Non-empty game params start a fresh fetch of kind "show". Empty
	 * params with a preloaded assembledURL launch the activity directly. Otherwise the show fails
	 * with NETWORK_SHOW_CALL_FAILED and busy stays false.
	 */
	public static void showHouseAd(BBBNetwork mediatedNetwork, final String paramsFromGame, final String deviceParams, final String suffix) {
		if (busy) {
			return;
		}

		BBBNewsFlashActivity.mediatedNetwork = mediatedNetwork;

		if (paramsFromGame.length() > 0) {
			busy = true;
			//get house ad and show
			final Activity activity = BBBAds.getActivity();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					new AsyncAdURLGetter().execute(BBBNewsFlashActivity.mediatedNetwork.placement, paramsFromGame, deviceParams, "show", suffix);
				}
			});
		}
		else if (BBBNewsFlashActivity.assembledURL.length() > 0){
			//show preloaded house ad
			busy = true;
			try {
                // The URL is form-encoded so it can travel as a report value. Any encoding or
                // reporting exception is swallowed so the show still goes ahead.
                String encodedURL = URLEncoder.encode(BBBNewsFlashActivity.assembledURL, "UTF-8");
                BBBReporter.getReporter("LoisLane").createReport("show", encodedURL);
			}
			catch (Exception ex)
			{
			}
			// Success is reported before the activity starts; onCreate reads assembledURL when it
			// loads the page.
			BBBMediator.showSucceeded(BBBNewsFlashActivity.mediatedNetwork);
			Intent myIntent = new Intent(BBBAds.getContext(), BBBNewsFlashActivity.class);
			Activity activity = BBBAds.getActivity();
			activity.startActivity(myIntent);
		}
		else {
			//no params and no preloaded ad
			BBBMediator.showFailed(BBBNewsFlashActivity.mediatedNetwork, BBBNetworkEvent.NETWORK_SHOW_CALL_FAILED);
		}
	}

	/**
	 * Expects five string arguments, in this order: placement, game params, device params, request
	 * kind and URL suffix.
	 */
	private static class AsyncAdURLGetter extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			assembledURL = "";
			String deviceParams = params[2];
			HttpURLConnection connection = null;

			try {
				//get the suffix
				String suffix = params[4];
				String url = baseURL;
				// The native kind switches to the native endpoint. The suffix is appended to
				// whichever base is chosen.
				if (params[3].equals("native")) {
					url = baseNativeURL;
				}
				connection = (HttpURLConnection)new URL(url+suffix).openConnection();
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");

				// The game and device strings are appended verbatim as form data. For example,
				// placement "main", game "level=3" and device "os=9" give
				// "placement=main&level=3&os=9".
				String parameters = "placement=" + params[0] + "&" + params[1] + "&" + deviceParams;

				Log.d(LOG_TAG, "Parameters : " + parameters);

				// The length is the byte count of the same default-charset encoding that is
				// written below.
				connection.setRequestProperty("Content-Length",
						"" + Integer.toString(parameters.getBytes().length));

				DataOutputStream wr = new DataOutputStream(connection.getOutputStream ());
				wr.write(parameters.getBytes());
				wr.flush();
				wr.close();

				InputStream is = connection.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				String line;
				String result = "";
				// Reads the whole body, and each line gets back its newline before the JSON is
				// parsed.
				while((line = rd.readLine()) != null) {
					result = result.concat(line+"\n");
				}

				is.close();
				rd.close();
				JSONObject json = new JSONObject(result);
				// Stores the request kind under "preload" so onPostExecute can tell a preload from
				// a show.
				json.put("preload", params[3]);
				return json;
			}
			catch (Exception ex){
				// Any network, HTTP or parse failure clears busy and reports loadFailed from the
				// worker thread, even for a show request. Returning null then makes onPostExecute
				// stop at once.
				Log.e(LOG_TAG, "Something happened when trying to get the ad URL: ", ex);
				busy = false;
				BBBNetworkEvent event = BBBNetworkEvent.NETWORK_EXCEPTION;
				event.addData("exception", ex.getMessage());
				BBBMediator.loadFailed(BBBNewsFlashActivity.mediatedNetwork, event);
			}
			finally
			{
				if (connection != null)
				{
					connection.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject jo) {
			if (jo == null) {
				// doInBackground has reported the failure
				return;
			}
			try {
				// A missing "url" or "additional_data" key throws and lands in the catch below.
				// For example, url "u" on a 1000x2000 visible frame gives
				// "u?width=850&height=1700".
				BBBNewsFlashActivity.assembledURL = jo.getString("url") + setAndReturnDialogSize();
				String additionalData = jo.getString("additional_data");
				if (additionalData.length() > 0) {
					BBBNewsFlashActivity.assembledURL = BBBNewsFlashActivity.assembledURL + "&" + additionalData;
				}
				boolean preloadOnly = false;
				// Only the kind "preload", set by requestHouseAd's default case, stops the
				// activity from launching.
				if (jo.getString("preload").compareTo("preload") == 0) {
					preloadOnly = true;
				}

				if (!preloadOnly) {
					try {
						String encodedURL = URLEncoder.encode(BBBNewsFlashActivity.assembledURL, "UTF-8");
						BBBReporter.getReporter("LoisLane").createReport("show", encodedURL);
					}
					catch (Exception ex)
					{
					}
					BBBMediator.showSucceeded(BBBNewsFlashActivity.mediatedNetwork);
					Intent myIntent = new Intent(BBBAds.getContext(), BBBNewsFlashActivity.class);
					Activity activity = BBBAds.getActivity();
					activity.startActivity(myIntent);
				} else {
					try
					{
						String encodedURL = URLEncoder.encode(BBBNewsFlashActivity.assembledURL, "UTF-8");
						BBBReporter.getReporter("LoisLane").createReport("load", encodedURL);
					}
					catch (Exception ex)
					{
					}
					//preload the ad so showHouseAd can show it later
					preloader = new BBBNewsFlashView(BBBAds.getContext());
					preloader.preloadUrl(BBBNewsFlashActivity.assembledURL);
					BBBMediator.loadSucceeded(BBBNewsFlashActivity.mediatedNetwork);
				}
			}
			catch (Exception ex)
			{
				Log.e(LOG_TAG, "error in post execute: ", ex);
				busy = false;
				BBBNetworkEvent event = BBBNetworkEvent.NETWORK_EXCEPTION;
				event.addData("exception", ex.getMessage());
				BBBMediator.loadFailed(BBBNewsFlashActivity.mediatedNetwork, event);
			}
		}
	}

	/**
	 * The visible display frame is the part of the game window that is not covered by system bars.
	 * The int cast truncates, so a 1080x1920 frame gives width 918 and height 1632.
	 */
	private static String setAndReturnDialogSize() {
		Rect gameRectangle = new Rect();
		Window window = BBBAds.getActivity().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(gameRectangle);
		BBBNewsFlashActivity.dialogWidth = (int)(gameRectangle.width() * 0.85f);
		BBBNewsFlashActivity.dialogHeight = (int)(gameRectangle.height() * 0.85f);

		return "?width=" + BBBNewsFlashActivity.dialogWidth + "&height=" + BBBNewsFlashActivity.dialogHeight;
	}

	/**
	 * Resources are looked up by name in the host app's package; getIdentifier returns 0 for a
	 * missing name. requestWindowFeature has to run before setContentView, as the platform
	 * requires. The layout's own view loads assembledURL, and the progress bar and delegate are
	 * set before the load so the first callbacks can use them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Activity activity = BBBAds.getActivity();
		final int newsflashLayout = activity.getResources().getIdentifier("newsflash", "layout", BBBAds.getActivity().getPackageName());
		final int newsflashAdView = activity.getResources().getIdentifier("newsflash_adview", "id", BBBAds.getActivity().getPackageName());
		final int progressBar = activity.getResources().getIdentifier("progressBar", "id", BBBAds.getActivity().getPackageName());
		final int closeButton = activity.getResources().getIdentifier("close_button", "id", BBBAds.getActivity().getPackageName());

		Log.d(LOG_TAG, "resources =  newsflash: " + newsflashLayout
				+ " newsflash_adview: " + newsflashAdView
				+ " progressBar: " + progressBar
				+ " close_button: " + closeButton);

		setContentView(newsflashLayout);
		final BBBNewsFlashView wv = (BBBNewsFlashView) findViewById(newsflashAdView);
		wv.setProgressBar((ProgressBar)findViewById(progressBar));
		wv.setDelegate(this);
		wv.loadUrl(BBBNewsFlashActivity.assembledURL);

		// The listener answers true only for double taps. onTouch passes its result on, so those
		// events are consumed before the web view gets them, while other touches reach the page.
		final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return true;
			}
		});

		wv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		// Closing clears busy and reports dismissal before finish, which is why onPause skips its
		// own report.
		final ImageButton btn = (ImageButton) findViewById(closeButton);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BBBNewsFlashActivity.busy=false;
				BBBMediator.dismissed(BBBNewsFlashActivity.mediatedNetwork);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		busy=false;
		BBBMediator.dismissed(BBBNewsFlashActivity.mediatedNetwork);
		finish();
	}

	/**
	 * Leaving the screen always ends the ad. Dismissal is reported here only when finish was not
	 * already called, since close, back and closeAd report it themselves first.
	 */
	@Override
	public void onPause() {
		busy=false;
		if (!isFinishing()) {
			BBBMediator.dismissed(BBBNewsFlashActivity.mediatedNetwork);
		}
		this.finish();
		super.onPause();
	}

	/**
	 * Called by BBBNewsFlashView when the page navigates to a close or deep-link scheme.
	 */
	@Override
	public void closeAd() {
		Log.d(LOG_TAG, "closeAd");
		busy=false;
		BBBMediator.dismissed(BBBNewsFlashActivity.mediatedNetwork);
		finish();
	}
}
