/*
 * Lists the failure events a network can report, each with a numeric code grouped by hundreds (1xx
 * mediation, 2xx network, 3xx native ad) and a fixed message. Each constant also carries a
 * JSONObject filled through addData; because an enum constant is a single shared instance, that
 * data is shared by every report of the same event and builds up across reports.
 */
package com.dradavex.ads;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public enum BBBNetworkEvent {
	
	// request error codes
	MEDIATION_LOAD_TIMEOUT(100, "Ad network load timed out"),
	// unknown/other errors
	NETWORK_UNKNOWN_AD_TYPE(200, "Ad type unknown to this network."),	
	NETWORK_ERROR_CALLBACK(201, "Recieved error callback for this network."),
	NETWORK_MISSING_DATA(202, "Missing data for this network."),
	NETWORK_LOAD_CALL_FAILED(203, "Load call failed for this network."),
	NETWORK_SHOW_CALL_FAILED(204, "Show call failed for this network."),
	NETWORK_NOT_READY(205, "Ad not available for this network."),
	NETWORK_UNSUPPORTED_OS_VERSION(206, "Os version not supported by this network."),
	NETWORK_VIEW_INCOMPLETE(207, "Incomplete view for this network."),
	NETWORK_EXCEPTION(208, "Exception thrown by this network."),
	NETWORK_LOCKED(209, "Ad network has been locked."),
	NETWORK_CAP_REACHED(210, "Ad limit has been reached for this network's placement."),
	
	// native ads
	NATIVEAD_NO_STORAGE(300, "Unable to read/write to phone for this native ad."),
	NATIVEAD_IMAGE_LOAD_FAILED(301, "Failed to load image for this native ad.");
	
	private int eventCode;
	private String eventMsg;
	/**
	 * Created once per constant at class load and never replaced, so values from earlier addData
	 * calls remain.
	 */
	private JSONObject eventData;
	
	BBBNetworkEvent(int code, String msg){
		this.eventCode = code;
		this.eventMsg = msg;
		this.eventData = new JSONObject();
	}
	
	public int getCode(){
		return this.eventCode;
	}
	
	public String getMessage(){
		return this.eventMsg;
	}
	
	public JSONObject getData(){
		return this.eventData;
	}
	
	/**
	 * Reuses an existing key by overwriting its value; if put throws, for example for a NaN or
	 * infinite number, the error is logged and the data is left unchanged.
	 */
	public void addData(String key, Object value){
		try {
			this.eventData.put(key, value);
		} catch (JSONException e) {
			Log.e("BBBNetworkEvent:", "error: " + e.getMessage());
		}
	}
	
	/**
	 * Leaves out eventData, so NETWORK_LOCKED prints as "eventCode:209, eventMessage:Ad network
	 * has been locked."
	 */
	public String toString(){
		return "eventCode:" + eventCode + ", eventMessage:" + eventMsg;
	}
	
}
