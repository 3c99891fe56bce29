// Stand-in for Login with Amazon (not served): only what AmazonAuthActivity calls.
// authorize signs in, getToken answers a token while signed in, clearAuthorizationState signs out;
// getProfile answers the profile set beforehand with setProfile, or an error when none was set.
package com.amazon.identity.auth.device.authorization.api;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.shared.APIListener;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class AmazonAuthorizationManager {
    private static Bundle profile = null;

    private final Context context;
    private String token = null;

    public AmazonAuthorizationManager(Context context, Bundle options) {
        this.context = context;
    }

    // The Amazon account that signs in: null for none.
    public static void setProfile(String userId, String name, String email) {
        if (userId == null) {
            profile = null;
            return;
        }
        profile = new Bundle();
        profile.putString(AuthzConstants.PROFILE_KEY.USER_ID.val, userId);
        profile.putString(AuthzConstants.PROFILE_KEY.NAME.val, name);
        profile.putString(AuthzConstants.PROFILE_KEY.EMAIL.val, email);
    }

    public String getClientId() {
        return "amzn1.application-oa2-client." + context.getPackageName();
    }

    /**
     * Signs in at once and calls back synchronously with a random token, ignoring scopes and
     * options; the library asks the user and answers later, possibly with a cancel or an error.
     */
    public void authorize(String[] scopes, Bundle options, AuthorizationListener listener) {
        token = "Atza|" + UUID.randomUUID();
        listener.onSuccess(tokenBundle());
    }

    public void getToken(String[] scopes, APIListener listener) {
        listener.onSuccess(tokenBundle());
    }

    public void clearAuthorizationState(APIListener listener) {
        token = null;
        listener.onSuccess(new Bundle());
    }

    /**
     * A missing profile still comes through onSuccess, flagged by the FUTURE key, not through
     * onError.
     */
    public Future<Bundle> getProfile(APIListener listener) {
        Bundle result = new Bundle();
        if (profile != null) {
            result.putSerializable(AuthzConstants.BUNDLE_KEY.FUTURE.val, AuthzConstants.FUTURE_TYPE.SUCCESS);
            result.putBundle(AuthzConstants.BUNDLE_KEY.PROFILE.val, new Bundle(profile));
        }
        else {
            result.putSerializable(AuthzConstants.BUNDLE_KEY.FUTURE.val, AuthzConstants.FUTURE_TYPE.ERROR);
            result.putSerializable(AuthError.BUNDLE_KEY_ERROR, new AuthError("no profile"));
        }
        if (listener != null) {
            listener.onSuccess(result);
        }
        return CompletableFuture.completedFuture(result);
    }

    private Bundle tokenBundle() {
        Bundle bundle = new Bundle();
        if (token != null) {
            bundle.putString(AuthzConstants.BUNDLE_KEY.TOKEN.val, token);
        }
        return bundle;
    }
}
