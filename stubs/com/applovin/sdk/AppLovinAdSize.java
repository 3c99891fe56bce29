// Stand-in for the AppLovin SDK (not served): only what BBBAppLovin calls.
package com.applovin.sdk;

public enum AppLovinAdSize {
    INTERSTITIAL,
}
