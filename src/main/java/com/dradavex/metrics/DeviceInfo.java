/*
 * Gathers a flat map of string facts about the device, the installed package and the current
 * locale, for use as metrics fields. getInfo is the entry point and calls each static getter once;
 * the getters share no state and can also be called on their own. Several lookups that can fail or
 * be absent fall back to a fixed default string instead of throwing.
 */
package com.dradavex.metrics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings.Secure;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class DeviceInfo {

    /**
     * Builds a new HashMap on each call, so repeated calls query the system again. The locale
     * appears three ways: the default language, the default country, and the three-letter ISO
     * language of the context's resource configuration.
     */
    public static Map<String, String> getInfo(Context ctx) {

        Map<String, String> fields = new HashMap<String, String>();

        fields.put("platform", getPlatform(ctx));
        fields.put("os_version", getReleaseVersion());
        fields.put("sdk", getSDKVersion());
        fields.put("android_id", getAndroidId(ctx));
        fields.put("mac_address", getMacAddress(ctx));
        fields.put("gaid", getGoogleAdvertisingId(ctx));
        fields.put("package", getPackageName(ctx));
        fields.put("client_version", getPackageVersion(ctx));
        fields.put("device_model", getModelName());
        fields.put("device_name", getDeviceName());
        fields.put("device_vendor", getManufacturer());
        fields.put("lang", getCurrentLocaleLanguage());
        fields.put("country", getCurrentLocaleCountry());
        fields.put("iso_lang", getCurrentLocaleLang(ctx));

        return fields;
    }

    /**
     * Reads "platform_name" from the application's manifest meta-data. A missing bundle, a missing
     * or empty value, or a failed lookup all give "android".
     */
    public static String getPlatform(Context ctx) {
        try {
            ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                String platform = appInfo.metaData.getString("platform_name");
                // The null check comes first, so isEmpty is never called on a missing value.
                if (null != platform && !platform.isEmpty()) {
                    return platform;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("DeviceInfo", "Unable to get application meta-data", e);
        }
        return "android";
    }

    public static String getPackageName(Context ctx) {
        return ctx.getPackageName();
    }

    /**
     * Starts from "unknown" and overwrites it with versionName only when the package lookup
     * succeeds. A NameNotFoundException is swallowed, leaving "unknown".
     */
    public static String getPackageVersion(Context ctx) {
        String result = "unknown";
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            result = pInfo.versionName;
        } catch (NameNotFoundException e) { }
        return result;
    }

    /**
     * Uses the locale of the context's resources, which can differ from the Locale.getDefault used
     * by the two methods below. It returns a three-letter ISO code, e.g. "eng" where
     * getCurrentLocaleLanguage gives "en".
     */
    public static String getCurrentLocaleLang(Context ctx) {
        return ctx.getResources().getConfiguration().locale.getISO3Language();
    }

    public static String getCurrentLocaleCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getCurrentLocaleLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getAndroidId(Context ctx) {
        // Secure.getString returns null when the setting is absent, and that case maps to
        // "unknown".
        String result = Secure.getString(ctx.getContentResolver(), Secure.ANDROID_ID);

        if (null == result) {
            result = "unknown";
        }

        return result;
    }

    /**
     * Asks the Wi-Fi service for the current connection's hardware address. A missing service,
     * missing connection info, a null address or a SecurityException when the permission is absent
     * each yield the fixed placeholder below.
     */
    public static String getMacAddress(final Context ctx) {
        String result = null;

        try {
            WifiManager manager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager == null ? null : manager.getConnectionInfo();
            result = info == null ? null : info.getMacAddress();
        } catch (SecurityException e) {
            // permission not set, just let result = null
        }

        if (null == result) {
            result = "00:00:00:00:00:00";
        }

        return result;
    }

    /**
     * Looks up the advertising-id client by name through reflection, so this code runs without
     * that library. It invokes the static getAdvertisingIdInfo with the context, then calls getId
     * on the returned object. Any exception, including ClassNotFoundException, a missing method or
     * a failure inside the invoked call, leaves the preset placeholder as the result.
     */
    public static String getGoogleAdvertisingId(final Context ctx) {
        String result = "00000000-0000-0000-0000-000000000000";
        try {
            Class<?> AdvertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method getAdvertisingInfoMethod = AdvertisingIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);
            if (getAdvertisingInfoMethod != null) {
                // invoke ignores its receiver argument when the method is static.
                Object advertisingIdInfo = getAdvertisingInfoMethod.invoke(AdvertisingIdClientClass, ctx);
                if (advertisingIdInfo != null) {
                    Method getIdMethod = advertisingIdInfo.getClass().getMethod("getId");
                    if (getIdMethod != null) {
                        // If getId itself returns null, null is returned rather than the
                        // placeholder.
                        result = (String) getIdMethod.invoke(advertisingIdInfo);
                    }
                    else {
                        throw new Exception();
                    }
                }
                else {
                    throw new Exception();
                }
            }
            else {
                throw new Exception();
            }
        } catch (Exception e) {
            // gms not available, let result be the defaulted ID
        }
        return result;
    }

    public static String getModelName() {
        return android.os.Build.MODEL;
    }

    public static String getDeviceName() {
        return android.os.Build.DEVICE;
    }

    public static String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    public static String getReleaseVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getSDKVersion() {
        // SDK_INT is turned into a decimal string so every map value is a String; for example, 28
        // becomes "28".
        return Integer.toString(android.os.Build.VERSION.SDK_INT);
    }
}
