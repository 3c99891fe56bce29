// Stand-in for the Facebook Audience Network SDK (not served): only what BBBFacebookAds calls.
package com.facebook.ads;

public interface Ad {
}
