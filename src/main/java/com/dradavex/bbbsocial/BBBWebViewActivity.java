/*
 * Full-screen web view activity opened from the game. showWebview stores the URL in a static field
 * and starts the activity on the UI thread, and onCreate loads that URL into a WebView with
 * JavaScript and wide-viewport layout enabled. The back key steps back through the page history
 * and, once there is none left, tears the WebView down and closes the activity.
 */
package com.dradavex.bbbsocial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class BBBWebViewActivity extends Activity {

	private final static String APP_TAG = "BBBSocial-WV";	
	/**
	 * Static handoff from showWebview to onCreate, because the URL is not put in the intent. A
	 * second call before onCreate runs replaces the first URL.
	 */
	private static String URL = "";
	private WebView mWebView_;
		
	private static void Log_(String l)
	{
		if(BBBNotifications.DEBUG)
		{
			Log.d(APP_TAG, l);
		}
	}
	
    public static void showWebview(final Activity mainActivity, final String url)
    {
		Log_("showWebview: "+url);
		BBBWebViewActivity.URL = url;

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mainActivity, BBBWebViewActivity.class);
                mainActivity.startActivity(intent);
            }
        });

	}
	

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        Log_("onCreate");
        
        mWebView_ = new WebView( this );
        final WebSettings webSettings = mWebView_.getSettings();
        webSettings.setJavaScriptEnabled( true );
        
        webSettings.setUseWideViewPort( true );
        webSettings.setLoadWithOverviewMode( true );
        
        // requestFeature must come before setContentView, or Android throws.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        this.setContentView(mWebView_);
        
        mWebView_.loadUrl(URL);
        
    }	

    @Override
    public void onBackPressed()
    {
    	Log_("onBackPressed");
    	

    	if(mWebView_!=null)
        {
        	// Back navigates within the page history first, and only closes the activity when no
        	// earlier page remains.
        	if(mWebView_.canGoBack())
        	{
        		
        		Log_("Webview can go back");
        		mWebView_.goBack();
        		
        	}
        	else{
        		
        		// The WebView is blanked and destroyed before finish, and the field is set to null
        		// so that a later back press takes the else branch.
        		Log_("Killing Webview");
        		
        		// Kill the View
                mWebView_.clearHistory();
                mWebView_.clearCache(true);
                mWebView_.loadUrl("about:blank");
                mWebView_.freeMemory();
                mWebView_.onPause();
                mWebView_.removeAllViews();
                mWebView_.destroy();
                mWebView_ = null;
               
            	finish();
        	}
        	
        }
        else
        {

        	Log_("No Webview??? Why Are we here?");
        	
            // Reached only when the WebView was already destroyed.
            super.onBackPressed();
        	finish();
        }

    }


    
}
