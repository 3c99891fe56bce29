// Stand-in for the Unity player activity of the game: it plays the host's part and calls
// the plug-ins' lifecycle hooks as the game's activity does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

import com.dradavex.amazonlogin.AmazonAuthActivity;
import com.dradavex.metrics.MetricsHooks;
import com.dradavex.unitygame.CustomActivity;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        CustomActivity.onCreate(savedInstanceState, this);
        MetricsHooks.onCreate(savedInstanceState, this);
        AmazonAuthActivity.onCreate(savedInstanceState, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        CustomActivity.onStart();
        MetricsHooks.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CustomActivity.onResume();
        MetricsHooks.onResume();
    }

    @Override
    protected void onPause() {
        CustomActivity.onPause();
        MetricsHooks.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        CustomActivity.onStop();
        MetricsHooks.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        CustomActivity.onDestroy();
        MetricsHooks.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Android's default of finishing the activity on
        // back never runs here; only CustomActivity sees the key.
        CustomActivity.onBackPressed();
    }
}
