/*
 * House-ad network for the mediator: load and show pass this instance, the game and device
 * parameters kept by BBBMediator, and a placement suffix on to BBBNewsFlashActivity, which does
 * the requesting and showing.
 */
package com.dradavex.ads;

import android.util.Log;

// House ads (news flash) as a mediated network, driving BBBNewsFlashActivity.
public class BBBNewsFlash extends BBBNetwork {
	private static final String LOG_TAG = "BBBNewsFlash";

	/**
	 * The "suffix" param, or an empty string when it is unset, so the activity never gets null;
	 * load ignores its own argument.
	 */
	private String getSuffix() {
		String suffix = params.get("suffix");
		return suffix == null ? "" : suffix;
	}

	@Override
	public void load(String param) {
		Log.d(LOG_TAG, "load: " + placement);
		BBBNewsFlashActivity.requestHouseAd(this, BBBMediator.paramsFromGame, BBBMediator.deviceParams, getSuffix());
	}

	@Override
	public void show(String param) {
		Log.d(LOG_TAG, "show: " + placement);
		BBBNewsFlashActivity.showHouseAd(this, param, BBBMediator.deviceParams, getSuffix());
	}
}
