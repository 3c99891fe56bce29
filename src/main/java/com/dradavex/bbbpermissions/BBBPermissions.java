/*
 * Checks and requests Android runtime permissions for a Unity game and reports each result to the
 * Unity object and method given in init, as "requestCode:RESULT". init must run first, since it
 * stores the callback target, the context (always cast to Activity), the preferences store and the
 * name-to-permission map. The request and settings flows each attach a headless fragment to the
 * activity, so that the fragment's own callbacks can see the permission result or the return from
 * the settings screen, and the fragment removes itself afterwards. Preferences record which
 * request codes have been asked before, which lets HasPermissions tell "never ask again" apart
 * from "never asked".
 */
package com.dradavex.bbbpermissions;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class BBBPermissions {
	private static Context context_;

	private static String callbackActivityName_;
	private static String callbackMethodName_;
	/**
	 * Log_ writes to the log only while this is true.
	 */
	private static boolean DEBUG = false;
	private final static String APP_TAG = "BBBPermissions-N";

	private static void Log_(String l) {
		if(DEBUG){
			Log.d(APP_TAG,l);
		}
	}

	/**
	 * Maps the short names Unity passes to manifest permission strings; a name that is not a key
	 * yields null.
	 */
	private static Map<String, String> permissionsMap;

	public static void init (String callbackActivityName, String callbackMethodName, Context context) {
		callbackActivityName_ = callbackActivityName;
		Log_("init Callback Activity Name:" + callbackActivityName_);

		callbackMethodName_ = callbackMethodName;
		Log_("init Callback Method Name:" + callbackMethodName_);

		context_ = context;
		// The preferences come from UnityPlayer.currentActivity, not from the context argument.
		mSharedPrefs = UnityPlayer.currentActivity.getSharedPreferences(APP_TAG,Context.MODE_PRIVATE);

		permissionsMap = new HashMap<String, String>();
		permissionsMap.put("GET_ACCOUNTS",Manifest.permission.GET_ACCOUNTS);
		permissionsMap.put("WRITE_EXTERNAL_STORAGE",Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static void HasPermissions (String permission, int requestCode) {
		Log_("HasPermissions");
		// Below API 23 permissions are granted at install, so the result stays GRANTED.
		String result = PERMISSION_GRANTED;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if ( ((Activity)context_).checkSelfPermission(permissionsMap.get(permission))
					== PackageManager.PERMISSION_GRANTED){
				result = PERMISSION_GRANTED;
			} else {
				//Check if Never ASK Again
				if (mSharedPrefs.getBoolean("" + requestCode, false) &&
					!((Activity)context_).shouldShowRequestPermissionRationale(permissionsMap.get(permission)) ) {
					result = PERMISSION_NEVER_ASK_AGAIN;
				} else {
					result = PERMISSION_DENIED;
				}
			}
		}
		Log_("HasPermissions Result:"+ permission +" : " + result);
		sendResponse(requestCode,result);
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static void RequestPermissions(final String permission, final int permissionRequestCode) {
		final FragmentManager fragmentManager = ((Activity)context_).getFragmentManager();
		// The fragment asks for the permission in onStart and receives the answer in its own
		// onRequestPermissionsResult.
		Fragment checkFrag = new Fragment(){

			public void onStart(){
				super.onStart();
				String[] p = {permissionsMap.get(permission)};
				Log_("fragment RequestPermissions onStart "+p[0]);

				requestPermissions(p, permissionRequestCode);
			}

			public void onRequestPermissionsResult(int requestCode,
														  String[] permissions, int[] grantResults) {
				Log_("onRequestPermissionsResult");
				if (requestCode == (permissionRequestCode)) {
					// An empty grantResults array counts as a denial.
					if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						Log_("Persmission Granted");
						RequestResult(requestCode,true,false);
					} else {
						Log_("Permission Denied");
						// After a denial, a false rationale means the user chose not to be asked
						// again.
						boolean showRationale =
								shouldShowRequestPermissionRationale(permissionsMap.get(permission));
						Log_("showRationale: "+showRationale);
						RequestResult(requestCode,false,showRationale);
					}
					Log_("Remove RequestPermissions fragement");
					FragmentTransaction ft = fragmentManager.beginTransaction();
					// The fragment removes itself once its result has been sent.
					ft.remove(this);
					ft.commit();
				}
			}
		};
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// Container id 0 adds the fragment without any view.
		ft.add(0, checkFrag);
		ft.commit();
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static void openAppSettings(final String permission, final int permissionRequestCode){
		final FragmentManager fragmentManager = ((Activity)context_).getFragmentManager();
		Fragment checkFrag = new Fragment(){
			// Stays false until the first onPause, which happens when the settings screen covers
			// the activity; the next onResume then means the user has come back.
			boolean hasLeft = false;

			public void onStart(){
				super.onStart();
				Log_("fragment openAppSettings onStart");
				if(!hasLeft){
					Log_("Opening App Settings");
					//Re-check again when we gain focus on application
					Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", context_.getApplicationContext().getPackageName(), null);
					i.setData(uri);
					// The result is not read from this call; the recheck happens in onResume.
					startActivityForResult(i,REQUEST_PERMISSION_SETTING);
				}
			}

			//On Resume when back from app settings
			public void onResume(){
				super.onResume();
				Log_("fragment openAppSettings onResume");
				if(hasLeft){
					// Reports the current state under the caller's request code, then removes the
					// fragment.
					HasPermissions(permission,permissionRequestCode);
					//Remove fragement
					Log_("Remove openAppSettings fragement");
					FragmentTransaction ft = fragmentManager.beginTransaction();
					ft.remove(this);
					ft.commit();
				}
			}

			public void onPause(){
				super.onPause();
				Log_("fragment openAppSettings onPause");
				hasLeft=true;
			}

		};
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.add(0, checkFrag);
		ft.commit();
	}

	private final static int REQUEST_PERMISSION_SETTING = 101;
	/**
	 * These strings are sent to Unity verbatim after the request code.
	 */
	private static final String PERMISSION_DENIED = "PERMISSION_DENIED";
	private static final String PERMISSION_NEVER_ASK_AGAIN = "PERMISSION_NEVER_ASK_AGAIN";
	private static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";

	private static SharedPreferences mSharedPrefs;

	private static void RequestResult (int requestCode, boolean permissionGranted, boolean showRationale) {
		// Remember that this request code has been asked before
		SharedPreferences.Editor editor = mSharedPrefs.edit();
		// Marks this request code as asked, which the never-ask-again check in HasPermissions
		// depends on.
		editor.putBoolean(""+requestCode, true);
		editor.commit();

		Log_("RequestResult: "+permissionGranted+"  NeverAskAgain:"+(!showRationale));
		if(permissionGranted){
			sendResponse(requestCode,PERMISSION_GRANTED);
		} else {
			//Denied the Permissoin check if Never Ask Again was Ticked
			if(!showRationale){
				sendResponse(requestCode,PERMISSION_NEVER_ASK_AGAIN);
			} else {
				sendResponse(requestCode,PERMISSION_DENIED);
			}
		}
	}

	static private void sendResponse (int requestCode, String result) {
		// E.g. code 3 granted sends "3:PERMISSION_GRANTED" to the stored object and method.
		UnityPlayer.UnitySendMessage(callbackActivityName_, callbackMethodName_, "" + requestCode + ":" + result);
	}


}
