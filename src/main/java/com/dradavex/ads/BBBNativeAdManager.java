/*
 * Manages native ads. It builds each ad from network-supplied text and image URLs, and when either
 * image is not a local file URI it downloads both images through the system DownloadManager.
 * Completion broadcasts are matched back to ads through downloadMap. Once an ad has both file
 * paths, it is stored under its placement name in nativeAdDictionary and the mediator is told the
 * load succeeded. Click and impression reports look the ad up by placement and id and forward to
 * its network. Two nested AsyncTasks send POST or GET requests and hand the response text to an
 * optional listener.
 */
package com.dradavex.ads;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class BBBNativeAdManager {
	private static final String LOG_TAG = "BBBNativeAdManager";
	
	/**
	 * Created on the first getInstance call; construction registers the download receiver, so
	 * BBBAds must already have a context by then.
	 */
	private static BBBNativeAdManager Instance = null;	
	
	/**
	 * Id for the next ad; createNativeAd uses it and then increments it, so ads get 0, 1, 2 and so
	 * on.
	 */
	private static int availableUniqueId = 0;
	
	/**
	 * Placement name mapped to a placement holding only the latest ad for that name; each put
	 * replaces the earlier placement.
	 */
	private HashMap<String, BBBNativeAdPlacement> nativeAdDictionary;
	private DownloadManager dm;
	/**
	 * DownloadManager id mapped to its ad; each downloading ad has two entries, main and icon,
	 * pointing to the same object.
	 */
	private HashMap<Long, BBBNativeAd> downloadMap;
	
	private BBBNativeAdManager(){
		nativeAdDictionary = new HashMap<String, BBBNativeAdPlacement>();
		dm = (DownloadManager)BBBAds.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
		downloadMap = new HashMap<Long, BBBNativeAd>();
		// Receives every download-complete broadcast, not just this manager's; ids missing from
		// downloadMap end in the null checks of loadImageSucceed and loadImageFailed.
		BBBAds.getContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onDownloadComplete(context, intent);
			}
		}, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	public static BBBNativeAdManager getInstance() {
		if (Instance == null) Instance = new BBBNativeAdManager();
		return Instance;
	}

	public void onDownloadComplete(Context context, Intent intent) {
	
		// Falls back to 0 when the intent carries no download id.
		long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(id);
		Cursor c = dm.query(query);
		// An empty cursor triggers no callback; the id is only removed from downloadMap below.
		if (c.moveToFirst()) {
			int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
			int status = c.getInt(columnIndex);
			// Any status other than successful, such as paused or pending, is handled as a
			// failure.
			switch(status){
			case DownloadManager.STATUS_SUCCESSFUL:
				String pathString = "";
				byte[] buf = null;
				try{
					Uri uri = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
					pathString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
					AssetFileDescriptor assetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
					FileInputStream in = assetFileDescriptor.createInputStream();
					// The buffer is sized to the descriptor's full length, cast to int.
					int dataSize = (int) assetFileDescriptor.getLength();
					buf = new byte[dataSize];
					int length = in.read(buf, (int)assetFileDescriptor.getStartOffset(), buf.length);
					in.close();
					Log.d(LOG_TAG, "Read " + length + " bytes from input stream");
				}catch(Exception e){
					Log.d(LOG_TAG, "Error: " + e.getMessage());
					this.loadImageFailed(id);
					// Breaking here skips loadImageSucceed, so a read error fails the whole ad.
					break;
				}
				this.loadImageSucceed(id, pathString, buf);
				break;
			case DownloadManager.STATUS_FAILED:
				this.loadImageFailed(id);
				break;
			default:
				this.loadImageFailed(id);
				break;
			}
		}
		// Done after handling so each id is processed once; after a failure, loadImageFailed has
		// already removed both of the ad's ids.
		downloadMap.remove(id);
		c.close();	
	}
	
	public static void createNativeAd(BBBNetwork network, String placementName, String titleText, String mainText, String mainImgUrl, String iconImgUrl, String actionText, HashMap<String, Object> advertiserData) {
		
		Log.d(LOG_TAG, "createNativeAd");
		
		BBBNativeAd nativeAd = new BBBNativeAd(network, availableUniqueId);
		availableUniqueId++;
		nativeAd.setTitleText(titleText);
		nativeAd.setMainText(mainText);
		nativeAd.setActionText(actionText);
		nativeAd.setPlacementName(placementName);
		nativeAd.setMainImgUrl(mainImgUrl);
		nativeAd.setIconImgUrl(iconImgUrl);
		nativeAd.setAdvertiserData(advertiserData);
		
		// Only when both URLs are local is the ad ready at once; if just one is remote, enqueue
		// downloads both.
		if (isLocalUrl(mainImgUrl) && isLocalUrl(iconImgUrl)){
			nativeAd.setMainFilePath(mainImgUrl);
			nativeAd.setIconFilePath(iconImgUrl);
			// The mediator is notified before the placement is stored in the dictionary.
			BBBMediator.loadSucceeded(network);		
			
			BBBNativeAdPlacement nativeAdPlacement = new BBBNativeAdPlacement(nativeAd.getPlacementName());
			nativeAdPlacement.addNativeAd(nativeAd);
			getInstance().nativeAdDictionary.put(nativeAd.getPlacementName(), nativeAdPlacement);			
		}
		else{
			getInstance().enqueue(nativeAd);
		}
	}
	
	private void enqueue(BBBNativeAd nativeAd) {
		String mainImgUrl = nativeAd.getMainImgUrl();
		String iconImgUrl = nativeAd.getIconImgUrl();
		
		if (isExternalStorageAvailable()){
			DownloadManager.Request r1 = new DownloadManager.Request(Uri.parse(mainImgUrl));
			DownloadManager.Request r2 = new DownloadManager.Request(Uri.parse(iconImgUrl));
			r1.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
			r2.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
			r1.setVisibleInDownloadsUi(false);
			r2.setVisibleInDownloadsUi(false);
			// The returned ids are stored on the ad and used as downloadMap keys, which is how
			// onDownloadComplete finds the ad.
			long mainImgUrlId = dm.enqueue(r1);
			long iconImgUrlId = dm.enqueue(r2);
			nativeAd.setMainImgId(mainImgUrlId);
			nativeAd.setIconImgId(iconImgUrlId);
			downloadMap.put(mainImgUrlId, nativeAd);
			downloadMap.put(iconImgUrlId, nativeAd);
		}
		else{
			Log.e(LOG_TAG, "unable to read/write to phone");
			// Without mounted external storage nothing is queued, and the load fails with a
			// no-storage event.
			BBBMediator.loadFailed(nativeAd.getNetwork(), BBBNetworkEvent.NATIVEAD_NO_STORAGE);
		}
	}
	
	private static boolean isLocalUrl(String url){
		Uri uri = Uri.parse(url);
		return uri.getScheme().contains("file");
	}
	
	/* Checks if external storage is available for read and write */
	public static boolean isExternalStorageAvailable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Returns null, with a log line, when the name was never stored.
	 */
	public BBBNativeAdPlacement getNativeAdPlacement(String placementName) {
		BBBNativeAdPlacement result;
		if (!nativeAdDictionary.containsKey(placementName)){
            Log.e(LOG_TAG, "NativeAdPlacement: " + placementName + " does not exist.");
            result = null;
        }
        else{
        	result = nativeAdDictionary.get(placementName);
        }
        return result;
	}
	
	public void reportNativeAdClick(int uniqueId, String placementName) {
		
		BBBNativeAdPlacement placement = getNativeAdPlacement(placementName);
		if(placement == null){
			Log.e(LOG_TAG, "No native ad found for placement: "+ placementName);
			return;
		}
		
		BBBNativeAd nativeAd = placement.getAdById(uniqueId);
		if(nativeAd == null){
			Log.e(LOG_TAG, "No native ad found for id: "+ uniqueId);
			return;
		}
		
		// Forwarded only after both the placement and the id resolve; otherwise it is logged and
		// dropped.
		nativeAd.getNetwork().onNativeAdClick(nativeAd);
	}

	public void reportNativeAdImpression(int uniqueId, String placementName) {
		
		BBBNativeAdPlacement placement = getNativeAdPlacement(placementName);
		if(placement == null){
			Log.e(LOG_TAG, "No native ad found for placement: "+ placementName);
			return;
		}
		
		BBBNativeAd nativeAd = placement.getAdById(uniqueId);
		if(nativeAd == null){
			Log.e(LOG_TAG, "No native ad found for id: "+ uniqueId);
			return;
		}
		
		// Same lookup as reportNativeAdClick, forwarding an impression instead.
		nativeAd.getNetwork().onNativeAdImpression(nativeAd);
	}
	
	public void loadImageSucceed(long id, String pathString, byte[] imgData) {
		
		BBBNativeAd nativeAd = downloadMap.get(id);
		
		if (nativeAd == null) {
			Log.d(LOG_TAG, "nativeAd is null for id:" + id);
			return;
		}
		
		// Both ids are checked separately, so the matching slot gets this path and data. For
		// example, when id 7 is the main image and 8 the icon, completion of 7 fills only the main
		// fields.
		if(nativeAd.getMainImgId() == id){
			nativeAd.setMainFilePath("file://" + pathString);
			nativeAd.setMainImgData(imgData);
		}
		if(nativeAd.getIconImgId() == id){
			nativeAd.setIconFilePath("file://" + pathString);
			nativeAd.setIconImgData(imgData);
		}
		
		// The first finished image returns here; the second one, with both paths non-empty, goes
		// on to store and report the ad.
		if (nativeAd.getMainFilePath().isEmpty() || nativeAd.getIconFilePath().isEmpty()){
			return;
		}
		
		// A fresh placement holds only this ad and replaces any earlier placement of the same
		// name.
		BBBNativeAdPlacement nativeAdPlacement = new BBBNativeAdPlacement(nativeAd.getPlacementName());
		nativeAdPlacement.addNativeAd(nativeAd);
		Log.d(LOG_TAG, "download complete: " + nativeAd.getPlacementName());
		nativeAdDictionary.put(nativeAd.getPlacementName(), nativeAdPlacement);
		BBBMediator.loadSucceeded(nativeAd.getNetwork());
	}

	public void loadImageFailed(long id) {
		Log.d(LOG_TAG, "loadImageFailed");
		BBBNativeAd nativeAd = downloadMap.get(id);
		if (nativeAd == null){
			Log.d(LOG_TAG, "nativeAd is null for id: " + id);
			return;
		}
		// the ad has failed: its other image no longer reports
		downloadMap.remove(nativeAd.getMainImgId());
		downloadMap.remove(nativeAd.getIconImgId());
		// Reported once per ad, since its other id is no longer found in downloadMap.
		BBBMediator.loadFailed(nativeAd.getNetwork(), BBBNetworkEvent.NATIVEAD_IMAGE_LOAD_FAILED);
	}
	
/**
 * Posts the first parameter map as a form-encoded body to the given URL, without blocking the
 * caller's thread.
 */
public static class SendPostRequest extends AsyncTask<HashMap<String, Object>, Void, Void>{
		

		private String urlString;
		private BBBRequestListener listener;
		
		public SendPostRequest(String url, BBBRequestListener listener){
			this.urlString = url;
			this.listener = listener;
		}

		public SendPostRequest(String url){
			this.urlString = url;
		}

		@Override
	    public Void doInBackground(HashMap<String, Object>... params) {
			try{
				URL postURL = new URL (this.urlString);
				HttpURLConnection urlConnection = (HttpURLConnection) postURL.openConnection();
	
				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");
				StringBuilder stringBuilder = new StringBuilder();
				HashMap<String, Object> bodyParams = params[0];
				// For {a=1, b="x y"} this builds "a=1&b=x+y&"; pair order follows HashMap
				// iteration, not insertion.
				for (String key : bodyParams.keySet()) {
			        stringBuilder.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(String.valueOf(bodyParams.get(key)), "UTF-8")).append("&"); 
			    }
				// Drops the trailing "&". With an empty map this throws, which the catch logs, and
				// nothing is sent.
				stringBuilder.deleteCharAt(stringBuilder.length() - 1);
			    String urlParameters = stringBuilder.toString();
			
				// After URL encoding the body is ASCII, so this byte count matches what writeBytes
				// sends.
				urlConnection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
	
				DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream ());
				wr.writeBytes (urlParameters);
				wr.flush ();
				wr.close ();
	
				InputStream in = urlConnection.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(in));
				String responseString = "";
				String line;
				while ((line = rd.readLine()) != null) {
					// Every line, including the last one, gets a "\n" appended.
					responseString = responseString.concat(line + "\n");
				}
				in.close();
				rd.close();
				// The listener runs on the background thread, not the UI thread.
				if(this.listener != null){
					this.listener.onResponse(responseString);
				}
			}catch(Exception e){
				Log.e(LOG_TAG, "could not send post request for url: " + this.urlString);
				e.printStackTrace();
			}
		    return null;
		}
	}
	
	/**
	 * Sends a GET to each URL in turn and passes each successful response body to the optional
	 * listener.
	 */
	public static class SendRequest extends AsyncTask<String,Void,Void> {
		private BBBRequestListener listener;
		
		public SendRequest(BBBRequestListener listener){
			this.listener = listener;
		}

		public SendRequest(){
			
		}
		
		@Override
		public Void doInBackground(String... urlStrings) {
			for (String surl : urlStrings) {
				URL url;
				HttpURLConnection urlConnection = null;
				try {
					url = new URL(surl);
					urlConnection = (HttpURLConnection) url.openConnection();
					InputStream in = urlConnection.getInputStream();
					BufferedReader rd = new BufferedReader(new InputStreamReader(in));
					String responseString = "";
					String line;
					while ((line = rd.readLine()) != null) {
						responseString = responseString.concat(line + "\n");
					}
					in.close();
					rd.close();
					if(this.listener != null){
						this.listener.onResponse(responseString);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (urlConnection != null) {
						// Runs in finally, so the connection is released whether the read
						// succeeded or failed.
						urlConnection.disconnect();
					}
				}

			}
			return null;
		}

	}
	
}
