/*
 * Sends metrics batches to the metrics server over HTTP. Callers build the address with getURL
 * from a game name and a query, can check networkAvailable first, and pass JSON text to send. send
 * posts it, returns whether the server accepted it, and lets no exception escape.
 */
package com.dradavex.metrics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Transport of the metrics batches to the metrics server.
class MetricsConnection {
    private final static String APP_TAG = "MetricsConnection";
    private final static String baseURL = "https://ads.bbbgame.net/metrics/";

    public static boolean networkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // False when there is no connectivity service or no active network.
        NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getUserAgent(Context context) {
        // The context is unused; the value is the JVM's http.agent property, which may be null,
        // and send then sets no User-Agent header.
        return System.getProperty("http.agent");
    }

    public static String getURL(String game, String query) {
        // Plain concatenation with no separator or encoding: game "abc" and query "?x=1" give the
        // base followed by "abc?x=1".
        return baseURL + game + query;
    }

    public static boolean send(Context context, String url, String postData) {
        HttpURLConnection connection = null;
        try {
            byte[] body = postData.getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            String userAgent = getUserAgent(context);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            // Sized from the UTF-8 byte count, not the character count, so multi-byte text is
            // framed correctly and the body streams without buffering.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            int code = connection.getResponseCode();
            // Codes of 400 and up carry their body on the error stream, where getInputStream would
            // throw; the body is closed without being read.
            InputStream in = (code < 400) ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                in.close();
            }
            BBBMetrics.debugLog(APP_TAG, "Metrics server answered " + code);
            // Only 2xx counts as delivered; 304 or 500, for example, give false.
            return code >= 200 && code < 300;
        }
        catch (Exception e) {
            // Any failure, such as a null postData, a malformed URL or an I/O error, is logged and
            // reported as false.
            Log.e(APP_TAG, "Unable to send metrics events", e);
            return false;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
