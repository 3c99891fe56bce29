/*
 * Keeps one shared instance holding an Activity, its application Context, a RelativeLayout and a
 * GLSurfaceView, set by init and cleared by close. It also forwards ad, mediation, news and
 * deep-link events to the Unity object "UnityAdManager" through UnitySendMessage. init must run
 * before the getters or queueEvent, because they read the instance without a null check. Event
 * payloads are strings: comma-joined fields or a JSON object.
 */
package com.dradavex.ads;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class BBBAds
{
	private Activity mActivity;
	private Context mContext;
	private RelativeLayout mLayout;
	private GLSurfaceView mSurface;
	private static BBBAds mAds = null;
	
	/**
	 * Reuses an existing instance and overwrites all four references, so a later call replaces the
	 * earlier activity, layout and surface.
	 */
	public static synchronized void init(Activity activity, RelativeLayout layout, GLSurfaceView surface)
	{
		if (mAds == null)
		{
			mAds = new BBBAds();
		}
		mAds.mActivity = activity;
		mAds.mContext = activity.getApplicationContext();
		mAds.mLayout = layout;
		mAds.mSurface = surface;
	}
	
	/**
	 * Nulls each reference before dropping the instance; after this, init must run again before
	 * any getter or queueEvent.
	 */
	public static synchronized void close()
	{
		mAds.mActivity = null;
		mAds.mContext = null;
		mAds.mLayout = null;
		mAds.mSurface = null;
		mAds = null;
	}

	public static Activity getActivity()
	{
		return mAds.mActivity;
	}
	
	public static Context getContext()
	{
		return mAds.mContext;
	}
	
	public static RelativeLayout getLayout()
	{
		return mAds.mLayout;
	}
	
	public static GLSurfaceView getSurface()
	{
		return mAds.mSurface;
	}
	
	/**
	 * Runs r on the surface's GL thread; if init was given no surface, r is logged and discarded,
	 * never run.
	 */
	public static void queueEvent(Runnable r) 
	{ 
		if (mAds.mSurface != null) 
		{ 
			mAds.mSurface.queueEvent(r);
		} 
		else 
		{ 
			Log.w("BBBAds", "No surface set, Runnable will be dropped"); 
		}
	}
	
	public static void sendTapjoyPoints(int points)
	{
		// Points are sent as decimal text, e.g. 250 becomes "250".
		UnityPlayer.UnitySendMessage("UnityAdManager", "sendTapjoyPoints", Integer.toString(points));
	}
	
	public static void	mediationFailed()
	{
		UnityPlayer.UnitySendMessage("UnityAdManager", "mediationFailed", "");
	}
	
	public static void mediationSucceeded()
	{
		UnityPlayer.UnitySendMessage("UnityAdManager", "mediationSucceeded", "");
	}
	
	public static void newsListFailed()
	{
		UnityPlayer.UnitySendMessage("UnityAdManager", "newsListFailed", "");		
	}
	
	public static void newsListSucceeded(String newsItem)
	{
		UnityPlayer.UnitySendMessage("UnityAdManager", "newsListSucceeded", newsItem);
	}	
	
	public static void adDidDismiss(String placement, String network)
	{
		// Payload is "placement,network", e.g. "main" and "admob" give "main,admob"; the other
		// adDid methods use the same format.
		String combinedParams = placement + "," + network;
		UnityPlayer.UnitySendMessage("UnityAdManager", "adDidDismiss", combinedParams);
	}	
	
	public static void adDidFail(String placement, String network)
	{
		String combinedParams = placement + "," + network;
		UnityPlayer.UnitySendMessage("UnityAdManager", "adDidFail", combinedParams);
	}	
	
	public static void adDidShow(String placement, String network)
	{
		String combinedParams = placement + "," + network;
		UnityPlayer.UnitySendMessage("UnityAdManager", "adDidShow", combinedParams);
	}	
	
	public static void adDidLoad(String placement, String network)
	{
		String combinedParams = placement + "," + network;
		UnityPlayer.UnitySendMessage("UnityAdManager", "adDidLoad", combinedParams);
	}	
	
	public static void adWasClicked(String placement, String network, String additionalData)
	{
		// Adds a third comma-separated field, e.g. "main,admob,x".
		String combinedParams = placement + "," + network + "," + additionalData;
		UnityPlayer.UnitySendMessage("UnityAdManager", "adWasClicked", combinedParams);
	}

	public static void sendDeepLinkMsg(String msg,  String params) {

		// Builds {"action": msg, "params": {...}} with params parsed as a JSON object.
		JSONObject jsonMessage = new JSONObject();
		try{

			JSONObject paramsJson = new JSONObject(params);

			jsonMessage.accumulate("action", msg);
			jsonMessage.accumulate("params", paramsJson);
		} catch (JSONException e)
		{
			// Parsing runs before either accumulate, so invalid params still sends the empty
			// object "{}".
			Log.e("BBBAds BBBDeepLink:", "error: " + e.getMessage());
		}
		UnityPlayer.UnitySendMessage("UnityAdManager", "sendDeepLinkMsg", jsonMessage.toString());
	}
}
