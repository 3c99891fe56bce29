package com.dradavex.ads;

// The ad networks this build holds; BBBMediator calls BBB<name> for each enabled one.
public class AdsData {
	public static final String GCM_SENDER_ID = "";

	public static class FacebookAds {
		public static boolean enabled = true;
	}

	public static class AppLovin {
		public static boolean enabled = true;
	}

	public static class NewsFlash {
		public static boolean enabled = true;
	}
}
