/*
 * Callback that is handed the response of a request as one string.
 */
package com.dradavex.ads;

public interface BBBRequestListener {
	void onResponse(String response);
}
