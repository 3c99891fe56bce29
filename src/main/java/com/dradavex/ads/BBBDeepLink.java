/*
 * Turns an incoming deep-link URI into a message for BBBAds, with the URI host as the action and
 * its query parameters as a flat JSON object of strings. The JSON is assembled by hand, and
 * escapeJson makes each key and value safe to place between quotes.
 */
package com.dradavex.ads;

import android.net.Uri;
import android.util.Log;

import java.util.Set;

import org.json.JSONObject;

public class BBBDeepLink
{
    private static final String LOG_TAG = "BBBDeepLink";

    // escape characters that would break out of a JSON string literal
    private static String escapeJson(String value)
    {
        // JSONObject.quote returns the value wrapped in double quotes with special characters
        // escaped, and the substring strips those outer quotes. For example, a"b is quoted as
        // "a\"b" and returned as a\"b.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    public static void processUri(Uri deeplink)
    {
        Log.d(LOG_TAG, "processUri");

        if(deeplink != null)
        {
            String url = deeplink.toString();
            Log.d(LOG_TAG, "url: "+url);
            String action = deeplink.getHost();

            if(action != null)
            {
                Log.d(LOG_TAG, "action: "+action);

                // This stays empty if getQueryParameterNames throws for a non-hierarchical URI,
                // and the message is still sent with it.
                String jsonString = "";
                try
                {
                    Set<String> paramSet = deeplink.getQueryParameterNames();
                    String parameters[] = paramSet.toArray(new String[paramSet.size()]);
                    String paramData[] = new String[paramSet.size()];

                    StringBuilder jsonStringBuilder = new StringBuilder("{");
                    // For ?a=1&b=2 the loop builds {"a":"1","b":"2", and the last comma is trimmed
                    // below. With no parameters the builder holds only "{", so the check below
                    // skips the trim and the result is {}.
                    for(int i = 0; i < paramSet.size(); i++)
                    {
                        paramData[i] = deeplink.getQueryParameter(parameters[i]);
                        if(paramData[i] == null)
                            paramData[i] = "";
                        jsonStringBuilder.append("\""+escapeJson(parameters[i])+"\":\""+escapeJson(paramData[i])+"\",");
                        Log.d(LOG_TAG, "param(" + i + ") = (" + parameters[i] + "," + paramData[i] + ")");
                    }
                    // remove last comma
                    if(jsonStringBuilder.length() > 1)
                        jsonStringBuilder.deleteCharAt(jsonStringBuilder.length() - 1);
                    jsonStringBuilder.append("}");
                    jsonString = jsonStringBuilder.toString();
                }
                catch (UnsupportedOperationException e)
                {
                    Log.d(LOG_TAG, e.toString());
                }

                BBBAds.sendDeepLinkMsg(action, jsonString);
            }
        }
    }
}
