// Stand-in for Login with Amazon (not served): only what AmazonAuthActivity calls.
package com.amazon.identity.auth.device;

import android.os.Bundle;

public class AuthError extends Exception {
    public enum ERROR_TYPE {
        ERROR_UNKNOWN,
    }

    public enum ERROR_CATEGORY {
        UNKNOWN,
    }

    public static final String BUNDLE_KEY_ERROR = "com.amazon.identity.auth.device.error";

    public AuthError(String message) {
        super(message);
    }

    /**
     * Always ERROR_UNKNOWN in this stub; the library's errors report their actual type.
     */
    public ERROR_TYPE getType() {
        return ERROR_TYPE.ERROR_UNKNOWN;
    }

    public ERROR_CATEGORY getCategory() {
        return ERROR_CATEGORY.UNKNOWN;
    }

    public static AuthError extractError(Bundle bundle) {
        return bundle == null ? null : (AuthError) bundle.getSerializable(BUNDLE_KEY_ERROR);
    }
}
