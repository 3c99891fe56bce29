/*
 * Downloads the inbox list data for a placement once and caches it until it is cleared.
 * getNewsListData builds the request string into static fields and starts AsyncNewsListDataGetter
 * on the UI thread. The worker POSTs device details plus that string and passes the raw body to
 * BBBAds.newsListSucceeded, or calls BBBAds.newsListFailed on any exception. Later calls do
 * nothing while cached data exists, unless pullToRefresh or clearListData empties the cache first.
 */
package com.dradavex.ads;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class BBBNewsList {
    private final static String LOG_TAG = "BBBNewsList";
    private final static String baseURL = "https://ads.bbbgame.net/inbox/list";
    /**
     * null means there is no cached body, and only then does getNewsListData start a download.
     */
    private static String listData = null;

    /**
     * Holds the full request string from the latest accepted call: placement, user id and then the
     * caller's params.
     */
    public static String paramsFromGame = "";
    public static String placementName = "";

    /**
     * A null placement is rejected, while user_id and params are used as given. pullToRefresh
     * drops the cache first, which forces a new download.
     */
    public static void getNewsListData (String user_id, final String placement, final String params, boolean pullToRefresh) {
        if (placement == null) {
            Log.d(LOG_TAG, "Placement name cannot be null");
            return;
        }

        if (pullToRefresh) {
            clearListData();
        }

        if (listData == null) {

            Log.d(LOG_TAG, "getNewsListData");
            placementName = placement;
            // For example, user "u1", placement "inbox" and params "x=1" give
            // "placement=inbox&user_id=u1&x=1".
            paramsFromGame = "placement=" + placementName + "&user_id=" + user_id + "&" + params;
            final Activity activity = BBBAds.getActivity();
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    new AsyncNewsListDataGetter().execute(paramsFromGame);
                }
            });
        }
        else {
            Log.d(LOG_TAG, "Clear mediation data before downloading new stuff");
        }
    }

    public static void clearListData() {
        Log.d(LOG_TAG, "clear NewsListData");
        listData = null;
    }

    private static class AsyncNewsListDataGetter extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            String deviceParams = "";
            // Device fields are joined as form pairs in a fixed order; the values are appended as
            // returned.
            deviceParams = deviceParams.concat("androidID="+ BBBDeviceDataGrabber.getAndroidID());
            deviceParams = deviceParams.concat("&androidAdID=" + BBBDeviceDataGrabber.getAndroidAdvertisingID());
            deviceParams = deviceParams.concat("&gameVersion=" + BBBDeviceDataGrabber.getGameVersionName());
            deviceParams = deviceParams.concat("&versionCode=" + BBBDeviceDataGrabber.getGameVersionCode());
            deviceParams = deviceParams.concat("&osVersion=" + BBBDeviceDataGrabber.getOSVersion());
            deviceParams = deviceParams.concat("&device=" + BBBDeviceDataGrabber.getDevice());
            deviceParams = deviceParams.concat("&model=" + BBBDeviceDataGrabber.getModel());
            deviceParams = deviceParams.concat("&userLocation=" + BBBDeviceDataGrabber.getUserLocation());
            HttpURLConnection connection = null;

            try {
                connection = (HttpURLConnection) new URL(baseURL).openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");

                // The "&" is added only when the caller's string is non-empty, so no empty pair is
                // sent.
                String parameters = deviceParams + (params[0].length() > 0 ? "&" + params[0] : "");

                Log.d(LOG_TAG, "news list parameters: " + parameters);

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
                while((line = rd.readLine()) != null) {
                    result = result.concat(line+"\n");
                }

                is.close();
                rd.close();

                // The cache is filled before the callback, which runs on the worker thread, so a
                // call made during the callback already finds data.
                listData = result;
                BBBAds.newsListSucceeded(listData);
            }
            catch (Exception ex){
                // On failure listData stays null, so the next getNewsListData call tries again.
                Log.e(LOG_TAG, "Something happened when trying to get the ad URL: " + ex.toString() + " stack: ", ex);
                BBBAds.newsListFailed();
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
    }
}
