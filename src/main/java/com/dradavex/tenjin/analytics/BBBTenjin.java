/*
 * Wraps the Tenjin SDK behind static calls. init reads the "tenjin_key" manifest meta-data entry
 * and, if it is present, builds the singleton, whose constructor keeps the activity and key in
 * static fields and connects the SDK. sendEvent and trackPurchase each fetch the SDK instance
 * again with those stored values. Until init has found a key, mInstance stays null and these
 * methods only log. They also only log when the name or product id is null or empty.
 */
package com.dradavex.tenjin.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tenjin.android.TenjinSDK;

public class BBBTenjin {
    /**
     * Serves only as a flag that init found a key; no method reads its fields.
     */
    private static BBBTenjin mInstance = null;

    private final static String LOG_TAG = "BBBTenjin";

    private static Activity mActivity;
    private static String mApiKey;

    private static BBBTenjin getInstance() {
        return mInstance;
    }

    /**
     * Writes static fields, so a repeated init overwrites the activity and key.
     */
    private BBBTenjin(Activity activity, String apiKey) {
        mApiKey = apiKey ;
        mActivity = activity;
        TenjinSDK instance = TenjinSDK.getInstance(mActivity, mApiKey);
        instance.connect();
    }

    public static void init(Activity activity) {
        Log.d(LOG_TAG, "init");

        if(activity==null)
        {
            throw new NullPointerException("Null activity");
        }

        Context maincontext = activity.getApplicationContext();

        try {
            ApplicationInfo appInfo = maincontext.getPackageManager()
                    .getApplicationInfo(maincontext.getPackageName(),
                    PackageManager.GET_META_DATA);
            // When meta-data or the key is missing, mInstance keeps its earlier value and no
            // exception is thrown.
            if (appInfo.metaData != null) {
                String keyId = "tenjin_key";
                String key = appInfo.metaData.getString(keyId);

                if (null != key) {
                    mInstance = new BBBTenjin(activity, key);
                } else {
                    Log.d(LOG_TAG, "Warning: Tenjin was not initilized " +
                            "becuase the android manifest does not contain " +
                            "the entry \"" + keyId + "\"");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Unable to get application meta-data", e);
            // A missing package is reported to callers as a NullPointerException after logging the
            // cause.
            throw new NullPointerException("Null/Empty game");
        }
    }

    public static void sendEvent(String eventName) {

        if (mInstance == null) {
            Log.d(LOG_TAG, "Call init before using this method");
        }
        else if (eventName!=null && !eventName.isEmpty()) {
            Log.d(LOG_TAG, "sendEvent: " + eventName);
            TenjinSDK instance = TenjinSDK.getInstance(mActivity, mApiKey);
            instance.eventWithName(eventName);
        }
        else {
            Log.d(LOG_TAG, "event name was null or empty");
        }
    }

    public static void sendEvent(String eventName, int eventValue) {
        if (mInstance == null) {
            Log.d(LOG_TAG, "Call init before using this method");
        }
        else if (eventName!=null && !eventName.isEmpty()) {
            TenjinSDK instance = TenjinSDK.getInstance(mActivity, mApiKey);
            Log.d(LOG_TAG, "sendEvent: " + eventName + " data: " + eventValue);
            // The integer value is sent as its decimal string, so 42 becomes "42".
            instance.eventWithNameAndValue(eventName, Integer.toString(eventValue));
        }
        else {
            Log.d(LOG_TAG, "event name was null or empty");
        }
    }

    public static void trackPurchase(String productId, double price) {

        if (mInstance == null) {
            Log.d(LOG_TAG, "Call init before using this method");
        }
        else if (productId!=null && !productId.isEmpty()) {
            Log.d(LOG_TAG, "trackPurchase " + productId + " price: " + price);
            TenjinSDK instance = TenjinSDK.getInstance(mActivity, mApiKey);
            // Currency is fixed to USD and quantity to 1; the price goes through unchanged.
            instance.transaction(productId, "USD", 1, price);
        }
        else {
            Log.d(LOG_TAG, "productId was null or empty");
        }

    }

}
