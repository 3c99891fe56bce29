/*
 * Holds one native ad's texts, image URLs, image file paths, image bytes, image ids and the
 * network that supplied it, each behind a plain getter and setter. The constructor starts every
 * string field as empty and both byte arrays as null, so a fresh ad is safe to serialize.
 * toDictionary flattens the displayable fields and the id into a string map, which
 * BBBNativeAdPlacement turns into JSON for the placement.
 */
package com.dradavex.ads;

import java.util.HashMap;

public class BBBNativeAd {
	private static final String LOG_TAG = "BBBNativeAd";
	
	private String placementName;
	private String mainFilePath; 
	private String iconFilePath;
	private String titleText;
	private String mainText;
	private String actionText;
	private String iconImgUrl;
	private String mainImgUrl;
	/**
	 * Both image ids start at zero in the constructor and change only through their setters.
	 */
	private long mainImgId;
	private long iconImgId;
	/**
	 * BBBNativeAdPlacement.getAdById matches ads by this value, so ads in one placement need
	 * distinct ids for a lookup to find the intended one.
	 */
	private int uniqueId;
	private BBBNetwork network;
	/**
	 * The constructor does not set this map, so it stays null until setAdvertiserData is called,
	 * and toDictionary leaves it out.
	 */
	private HashMap<String, Object> advertiserData;
	/**
	 * Raw image bytes, null until set; BBBNativeAdPlacement reads these only from its first ad.
	 */
	private byte[] mainImgData;
	private byte[] iconImgData;

	public BBBNativeAd(BBBNetwork network, int uniqueId){
		this.placementName = "";
		this.mainFilePath = "";
		this.iconFilePath = "";
		this.titleText = "";
		this.mainText = "";
		this.actionText = "";
		this.mainImgUrl = "";
		this.iconImgUrl = "";
		this.mainImgId = 0;
		this.iconImgId = 0;
		this.mainImgData = null;
		this.iconImgData = null;
		this.network = network;
		this.uniqueId = uniqueId;
	}
	
	/**
	 * Builds a fresh map on each call, with the main text under "description" and the id as
	 * decimal text, so uniqueId 7 becomes "7"; a string field set to null through its setter would
	 * appear as a null value.
	 */
	public HashMap<String, String> toDictionary(){
		HashMap<String, String> d = new HashMap<String, String>();
		d.put("main_path", getMainFilePath());
		d.put("icon_path", getIconFilePath());
		d.put("title", getTitleText());
		d.put("description", getMainText());
		d.put("action", getActionText());
		d.put("id", String.valueOf(getUniqueId()));
		d.put("placement", getPlacementName());
		return d;
	}
	
	public String getMainFilePath() {
		return mainFilePath;
	}
	
	public void setMainFilePath(String mainFilePath) {
		this.mainFilePath = mainFilePath;
	}
	
	public String getIconFilePath() {
		return iconFilePath;
	}
	
	public void setIconFilePath(String iconFilePath) {
		this.iconFilePath = iconFilePath;
	}
	
	public long getMainImgId(){
		return this.mainImgId;
	}
	
	public void setMainImgId(long id){
		this.mainImgId = id;
	}
	
	public long getIconImgId(){
		return this.iconImgId;
	}
	
	public void setIconImgId(long id){
		this.iconImgId = id;
	}
	
	public int getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(int uniqueId) {
		this.uniqueId = uniqueId;
	}

	public BBBNetwork getNetwork() {
		return network;
	}

	public void setNetwork(BBBNetwork network) {
		this.network = network;
	}

	public String getTitleText() {
		return titleText;
	}

	public void setTitleText(String titleText) {
		this.titleText = titleText;
	}

	public String getMainText() {
		return mainText;
	}

	public void setMainText(String mainText) {
		this.mainText = mainText;
	}

	public String getActionText() {
		return actionText;
	}

	public void setActionText(String actionText) {
		this.actionText = actionText;
	}

	public String getPlacementName() {
		return placementName;
	}

	public void setPlacementName(String placementName) {
		this.placementName = placementName;
	}

	public String getMainImgUrl() {
		return mainImgUrl;
	}

	public void setMainImgUrl(String mainImgUrl) {
		this.mainImgUrl = mainImgUrl;
	}

	public String getIconImgUrl() {
		return iconImgUrl;
	}

	public void setIconImgUrl(String iconImgUrl) {
		this.iconImgUrl = iconImgUrl;
	}

	public HashMap<String, Object> getAdvertiserData() {
		return advertiserData;
	}

	public void setAdvertiserData(HashMap<String, Object> advertiserData) {
		this.advertiserData = advertiserData;
	}
	
	public byte[] getMainImgData() {
		return mainImgData;
	}

	/**
	 * Stores the caller's array reference as is, so later changes to that array show through
	 * getMainImgData.
	 */
	public void setMainImgData(byte[] mainImgData) {
		this.mainImgData = mainImgData;
	}

	public byte[] getIconImgData() {
		return iconImgData;
	}

	public void setIconImgData(byte[] iconImgData) {
		this.iconImgData = iconImgData;
	}
}
