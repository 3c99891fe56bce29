/*
 * Gathers device and app details as UTF-8 URL-encoded strings ready for request parameters. Each
 * method stands alone, reads from BBBAds.getContext() or android.os.Build, and swallows any
 * exception into a fallback value instead of throwing.
 */
package com.dradavex.ads;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.URLEncoder;

public class BBBDeviceDataGrabber {

    /**
     * A null ANDROID_ID or a failed encoding both yield "unknown".
     */
    public static String getAndroidID() {
        String id = Settings.Secure.getString(BBBAds.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null) {
            try {
                id = URLEncoder.encode(id, "UTF-8");
                return id;
            } catch (Exception e) {
            }
        }
        return "unknown";
    }

    public static String getAndroidAdvertisingID() {
        // This default is returned whenever the class is missing, the call throws, or the lookup
        // returns null.
        String id = "00000000-0000-0000-0000-000000000000";
        try {
            // Reflection lets this run without the Google Play services library; a missing class
            // throws and lands in the catch below.
            Class<?> AdvertisingIdClient = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Class<?>[] parameters = new Class[1];
            parameters[0] = Context.class;
            Method getInfo = AdvertisingIdClient.getDeclaredMethod("getAdvertisingIdInfo", parameters);
            // getAdvertisingIdInfo is static, so the receiver passed to invoke is null.
            Object obj = getInfo.invoke(null, BBBAds.getContext());
            if (obj != null) {
                Class<?> AdInfo = obj.getClass();
                Method getId = AdInfo.getDeclaredMethod("getId");

                id = URLEncoder.encode((String) getId.invoke(obj), "UTF-8");
            }
        } catch (Exception e) {
            Log.d("BBBDeviceDataGrabber", "Make sure your game is including the google play services lib. Cannot get android advertising ID for this reason: " + e.toString());
        }
        return id;
    }

    /**
     * A missing package or a null versionName (encode throws on null) returns "unknown".
     */
    public static String getGameVersionName() {
        try {
            PackageInfo p = BBBAds.getContext().getPackageManager().getPackageInfo(BBBAds.getContext().getPackageName(), 0);
            return URLEncoder.encode(p.versionName, "UTF-8");
        } catch (Exception e) {
            return "unknown";
        }
    }

    public static String getGameVersionCode() {
        try {
            PackageInfo p = BBBAds.getContext().getPackageManager().getPackageInfo(BBBAds.getContext().getPackageName(), 0);
            // The integer versionCode is turned into a string before encoding, for example 42
            // becomes "42".
            return URLEncoder.encode(Integer.toString(p.versionCode), "UTF-8");
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Build.VERSION.RELEASE is URL-encoded; any failure returns "unknown".
     */
    public static String getOSVersion() {
        try {
            return URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
        } catch (Exception e) {
        }
        return "unknown";
    }

    public static String getDevice() {
        try {
            return URLEncoder.encode(Build.DEVICE, "UTF-8");
        } catch (Exception e) {
        }
        return "unknown";
    }

    public static String getModel() {
        try {
            return URLEncoder.encode(Build.MODEL, "UTF-8");
        } catch (Exception e) {
        }
        return "unknown";
    }

    /**
     * Returns a fixed string; no location is read.
     */
    public static String getUserLocation() {
        return "not_yet_implemented";
    }
}
