/*
 * Relays the result of an Amazon login authorization to Unity: each callback logs itself and sends
 * the Unity object "LWAManager" a message named after the outcome, always with an empty payload.
 */
package com.dradavex.amazonlogin;

import android.os.Bundle;
import android.util.Log;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.api.AuthorizationListener;
import com.unity3d.player.UnityPlayer;

public class AmazonAuthListener implements AuthorizationListener {

        @Override
        public void onSuccess(Bundle response) {
                Log.d("AmazonAuthListener", "onSuccess");
                // The response bundle stays on the Java side, so Unity learns only that
                // authorization succeeded.
                UnityPlayer.UnitySendMessage("LWAManager", "onSuccess", "");                                
        }   
        
        @Override
        public void onError(AuthError ae) {
                // The error type reaches only the log.
                Log.d("AmazonAuthListener", "onError " + ae.getType());
                UnityPlayer.UnitySendMessage("LWAManager", "onError", "");
        }

        @Override
        public void onCancel(Bundle cause) {
                Log.d("AmazonAuthListener", "onCancel");
                UnityPlayer.UnitySendMessage("LWAManager", "onCancel", "");
        }       
}
