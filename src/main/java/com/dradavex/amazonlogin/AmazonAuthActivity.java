/*
 * Bridges a Unity game to the Login with Amazon SDK through static methods that Unity calls, and
 * reports each outcome back by sending messages to the Unity object "LWAManager". onCreate must
 * run first, because every other method uses the manager it creates. authorize, getToken and
 * authWithToken all request the "profile" scope. When a token or an authorization is obtained, the
 * listeners fetch the user profile and send it to Unity before signalling success, while logout
 * clears the stored authorization and reports only success or failure.
 */
package com.dradavex.amazonlogin;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;
import com.amazon.identity.auth.device.authorization.api.AuthorizationListener;
import com.amazon.identity.auth.device.authorization.api.AuthzConstants;
import com.amazon.identity.auth.device.shared.APIListener;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Future;

public class AmazonAuthActivity {
	/**
	 * Shared by all methods and both listeners, and null until onCreate assigns it, so calling any
	 * other method before onCreate throws.
	 */
	private static AmazonAuthorizationManager		mAuthManager;

	public static void onCreate(Bundle savedInstanceState, Activity mainAct) {

		Log.d("AmazonAuthActivity", "onCreate");
		mAuthManager = new AmazonAuthorizationManager(mainAct, Bundle.EMPTY);		
	}

	public static void authorize() {
		Log.d("AmazonAuthActivity", "authorize");

		// The client id is only logged, and a failure to read it is caught so that authorization
		// still goes ahead.
		try {
			Log.d("AmazonAuthActivity", mAuthManager.getClientId());
		} catch (Exception e) {
			Log.d("AmazonAuthActivity", "can't get ClientId!!!!!!!!!!!!!!!!!!");
		}

		// The outcome arrives asynchronously in AuthListener, which reports success, error or
		// cancel to Unity.
		mAuthManager.authorize(new String[] {"profile"}, Bundle.EMPTY, new AuthListener());
	}

	public static void getToken() {
		Log.d("AmazonAuthActivity", "getToken");
		// Passing false makes the listener forward the token to Unity; authWithToken passes true
		// and so sends only the profile data and onSuccess.
		mAuthManager.getToken(new String[] {"profile"}, new TokenListener(false));	
	}
	
	public static void authWithToken() {
		Log.d("AmazonAuthActivity", "authWithToken");
		mAuthManager.getToken(new String[] {"profile"}, new TokenListener(true));	
	}

	public static void logout() {
		mAuthManager.clearAuthorizationState(new APIListener() {
			@Override
			public void onSuccess(Bundle results) {
				Log.d("clearAuthorizationState", "onSuccess");
			    UnityPlayer.UnitySendMessage("LWAManager", "onLogoutSuccess", "");									
			}

			@Override
			public void onError(AuthError authError) {
				Log.d("clearAuthorizationState",  "onError");
			    UnityPlayer.UnitySendMessage("LWAManager", "onLogoutError", "");
			}
		});	
	}
	
	/**
	 * Handles the result of getToken; the auth flag decides whether the token string itself is
	 * sent to Unity.
	 */
	private static class TokenListener implements APIListener{
		boolean auth = false;
		public TokenListener(boolean auth) {
			this.auth  = auth;
		}
		
		@Override
		public void onSuccess(Bundle response) {
			Log.d("TokenListener", "onSuccess");
						
			final String authToken = response.getString(AuthzConstants.BUNDLE_KEY.TOKEN.val);
			// A missing or empty token means no stored authorization exists, so Unity gets
			// onTokenAuthFailed instead of a profile lookup.
			if (!TextUtils.isEmpty(authToken)){			
				Log.d("TokenListener", "not empty");
				// future.get() blocks this callback's thread until the profile request finishes.
				Future<Bundle> future = AmazonAuthActivity.mAuthManager.getProfile(null);
				try {
					Bundle result = 
							future.get();
						Object future_type = result.get(AuthzConstants.BUNDLE_KEY.FUTURE.val);
						// The future type is compared by identity against the SDK's enum
						// constants.
						if(future_type == AuthzConstants.FUTURE_TYPE.SUCCESS){
							Bundle profileBundle = result.getBundle(AuthzConstants.BUNDLE_KEY.PROFILE.val);
							String name = profileBundle.getString(AuthzConstants.PROFILE_KEY.NAME.val);					
							profileBundle.getString(AuthzConstants.PROFILE_KEY.EMAIL.val);
							String userId = profileBundle.getString(AuthzConstants.PROFILE_KEY.USER_ID.val);
							
								// Joins user id and name with a comma, e.g. id "u1" and name "Ann
								// Lee" give "u1,Ann Lee".
								String profile_params = userId  + "," + name;
							    UnityPlayer.UnitySendMessage("LWAManager", "setProfileData", profile_params);
								
							    // Unity receives setProfileData, then setAuthToken when the flag
							    // is false, and then onSuccess, so the data is set before success
							    // is signalled.
							    if (!auth)
							    UnityPlayer.UnitySendMessage("LWAManager", "setAuthToken", authToken);
							    
							    
			        	        UnityPlayer.UnitySendMessage("LWAManager", "onSuccess", "");
							   
			            }else if(future_type ==  AuthzConstants.FUTURE_TYPE.ERROR){
		            	  AuthError.extractError(result);
		            	  UnityPlayer.UnitySendMessage("LWAManager", "onError", "");
		                
						}
						else{
						    // Any other future type sends nothing to Unity.
						    if(future_type ==  AuthzConstants.FUTURE_TYPE.CANCEL)
				            	  UnityPlayer.UnitySendMessage("LWAManager", "onCancel", "");
					    }
				} catch (Exception e){
					
					// A failed future.get() or a missing profile bundle lands here and is reported
					// as a plain onError.
					UnityPlayer.UnitySendMessage("LWAManager", "onError", "");	
				}
			} else {
				Log.d("TokenListener", "onSuccess NOT AUTHORIZED");
				UnityPlayer.UnitySendMessage("LWAManager", "onTokenAuthFailed", "");
			}	
		}

		@Override
		public void onError(AuthError ae) {
			Log.d("TokenListener", "onError");
			UnityPlayer.UnitySendMessage("LWAManager", "onError", "");
		}
	}

	/**
	 * Runs after an interactive authorize, fetching the profile the same way TokenListener does
	 * but never sending a token to Unity.
	 */
	private static class AuthListener implements AuthorizationListener {
		/* Authorization was completed successfully. */
		@Override
		public void onSuccess(Bundle response) {
			Log.d("AuthListener", "onSuccess");
			
			Future<Bundle> future = AmazonAuthActivity.mAuthManager.getProfile(null);
			try {
				Bundle result = 
						future.get();
					Object future_type = result.get(AuthzConstants.BUNDLE_KEY.FUTURE.val);
					if(future_type == AuthzConstants.FUTURE_TYPE.SUCCESS){	
						Bundle profileBundle = result.getBundle(AuthzConstants.BUNDLE_KEY.PROFILE.val);
						String name = profileBundle.getString(AuthzConstants.PROFILE_KEY.NAME.val);
						profileBundle.getString(AuthzConstants.PROFILE_KEY.EMAIL.val);
						String userId = profileBundle.getString(AuthzConstants.PROFILE_KEY.USER_ID.val);
						
						String profile_params = userId  + "," + name;
					    UnityPlayer.UnitySendMessage("LWAManager", "setProfileData", profile_params);
						
			        	UnityPlayer.UnitySendMessage("LWAManager", "onSuccess", "");
						   
			        }else if(future_type ==  AuthzConstants.FUTURE_TYPE.ERROR){
		            	  AuthError.extractError(result);
		            	  UnityPlayer.UnitySendMessage("LWAManager", "onError", "");
		                
					}
					else{
					    if(future_type ==  AuthzConstants.FUTURE_TYPE.CANCEL)
			            	  UnityPlayer.UnitySendMessage("LWAManager", "onCancel", "");
				    }
			} catch (Exception e){
				UnityPlayer.UnitySendMessage("LWAManager", "onError", "");	
			}
		}

		/* There was an error during the attempt to authorize the application */
		@Override
		public void onError(AuthError ae) {
			// Only the log carries the error type and category; Unity receives an empty onError.
			Log.d("AuthListener", "onError " + ae.getType() + " category " + ae.getCategory());
			UnityPlayer.UnitySendMessage("LWAManager", "onError", "");
		}

		/* Authorization was cancelled before it could be completed. */
		@Override
		public void onCancel(Bundle cause) {
			Log.d("AuthListener", "onCancel");
			UnityPlayer.UnitySendMessage("LWAManager", "onCancel", "");
		}
	}
	
}
