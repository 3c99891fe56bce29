/*
 * Collects the native ads for one placement name in arrival order and serializes them as JSON.
 * addNativeAd appends non-null ads, getJsonRepresentation writes each ad's toDictionary map into
 * "ad_list" next to "placement_name", and the lookup methods read the same list.
 */
package com.dradavex.ads;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBBNativeAdPlacement {
	public String placementName;
	private static final String LOG_TAG = "BBBNativeAdPlacement";
	/**
	 * getNativeAds returns this live list, so changes made by callers affect serialization and
	 * lookups here.
	 */
	private ArrayList<BBBNativeAd> nativeAds;

	public BBBNativeAdPlacement(String placementName){
		this.placementName = placementName;
		this.nativeAds = new ArrayList<BBBNativeAd>();
	}
	
	public void addNativeAd(BBBNativeAd ad){
		Log.d(LOG_TAG, "addNativeAd");
		if(ad == null){
			Log.e(LOG_TAG, "ad is null");
			return;
		}
		this.nativeAds.add(ad);
	}
	
	public ArrayList<BBBNativeAd> getNativeAds(){
		return this.nativeAds;
	}
	
	public String getJsonRepresentation(){
		JSONArray jArray = new JSONArray();
		JSONObject returnObj =  new JSONObject();
		// Stays empty if a JSONException is thrown, so callers get "" instead of partial JSON.
		String jsonString = "";
		try{
			Log.d(LOG_TAG, "nativeAds.size = " + nativeAds.size());
			for (int i = 0; i < nativeAds.size(); i++){
				JSONObject ad = new JSONObject(nativeAds.get(i).toDictionary());
				jArray.put(ad);
			}
			returnObj.put("ad_list", jArray);
			returnObj.put("placement_name", this.placementName);
			jsonString = returnObj.toString();
		}catch(JSONException e){
			Log.e(LOG_TAG, "error converting ad placement to json");
			e.printStackTrace();
		}
		return jsonString;
	}
	
	/**
	 * Reads only the first ad; returns null when the list is empty or that ad has no bytes.
	 */
	public byte[] getMainImgData(){
		byte[] data = null;
		if (nativeAds.size() > 0){
			data = nativeAds.get(0).getMainImgData();
		}
		return data;
	}
	
	public byte[] getIconImgData(){
		byte[] data = null;
		if (nativeAds.size() > 0){
			data = nativeAds.get(0).getIconImgData();
		}
		return data;
	}
	
	/**
	 * Linear scan in insertion order: with duplicate ids the earliest ad wins, and null means no
	 * match.
	 */
	public BBBNativeAd getAdById(int id){
		for (BBBNativeAd ad : this.nativeAds) {
			if(ad.getUniqueId() == id){
				return ad;
			}			
		}
		return null;
	}
	
	
}
