// Stand-in for the Tenjin SDK (not served): one instance per API key, keeping what it was sent.
package com.tenjin.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TenjinSDK {
    private static final Map<String, TenjinSDK> instances = new HashMap<String, TenjinSDK>();

    private final List<String> sent = new ArrayList<String>();

    public static synchronized TenjinSDK getInstance(Activity activity, String apiKey) {
        TenjinSDK instance = instances.get(apiKey);
        if (instance == null) {
            instance = new TenjinSDK();
            instances.put(apiKey, instance);
        }
        return instance;
    }

    /**
     * Only prints and keeps each call; the SDK sends them to Tenjin's servers.
     */
    private void record(String line) {
        System.out.println("Tenjin: " + line);
        sent.add(line);
    }

    public void connect() {
        record("connect");
    }

    public void eventWithName(String name) {
        record("event " + name);
    }

    public void eventWithNameAndValue(String name, String value) {
        record("event " + name + " " + value);
    }

    public void transaction(String productId, String currencyCode, int quantity, double unitPrice) {
        record("transaction " + productId + " " + currencyCode + " " + quantity + " " + unitPrice);
    }

    // What this key's instance was sent, in order.
    public List<String> getSent() {
        return new ArrayList<String>(sent);
    }
}
