/*
 * Checks BBBPermissions answers sent to the game as "code:STATE". It covers a plain check of an
 * ungranted permission, three request outcomes decided by the grant result and the rationale flag,
 * and a trip to the app settings that is answered when the host resumes. Answers go to the
 * receiver and method given to init, and the helpers read the last message sent.
 */
package com.dradavex.bbbpermissions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.dradavex.example.ExampleHost;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BBBPermissionsTest {
    /**
     * The activity from startGame is shared by the helpers below, so it must be set before they
     * run.
     */
    private static Activity host;

    private static String lastAnswer() {
        List<String> messages = UnityPlayer.getMessages();
        // This fails on an empty log, so it is called only after a call that answers the game.
        return messages.get(messages.size() - 1);
    }

    /**
     * Requests the storage permission, checks that the system request carries the right request
     * code and permission, then hands the result to the first fragment of the host. That fragment
     * is taken to be the one that asked.
     */
    private static void answerRequest(int code, int grant) throws Exception {
        BBBPermissions.RequestPermissions("WRITE_EXTERNAL_STORAGE", code);
        ExampleHost.settle();
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(code, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        Fragment asking = host.getFragmentManager().getFragments().get(0);
        asking.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {grant});
        ExampleHost.settle();
    }

    @Test
    public void permissionsAreCheckedRequestedAndAnswered() throws Exception {
        host = ExampleHost.startGame();
        BBBPermissions.init("PermissionManager", "onPermission", host);
        // GET_ACCOUNTS has not been granted, so the check answers PERMISSION_DENIED at once with
        // its code 3.
        BBBPermissions.HasPermissions("GET_ACCOUNTS", 3);
        assertEquals("PermissionManager onPermission 3:PERMISSION_DENIED", lastAnswer());

        // The rationale flag must be set before the result is delivered, because a denial is told
        // apart by it. With the flag true the answer is plain PERMISSION_DENIED.
        shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        answerRequest(4, PackageManager.PERMISSION_DENIED);
        assertEquals("PermissionManager onPermission 4:PERMISSION_DENIED", lastAnswer());
        shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        // A denial with the rationale flag false is reported as PERMISSION_NEVER_ASK_AGAIN.
        answerRequest(5, PackageManager.PERMISSION_DENIED);
        assertEquals("PermissionManager onPermission 5:PERMISSION_NEVER_ASK_AGAIN", lastAnswer());
        answerRequest(6, PackageManager.PERMISSION_GRANTED);
        assertEquals("PermissionManager onPermission 6:PERMISSION_GRANTED", lastAnswer());

        // the user grants it in the app settings and comes back
        BBBPermissions.openAppSettings("GET_ACCOUNTS", 7);
        // The settings activity is started from a task posted to the main looper, so the looper is
        // drained before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(host).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent names the app's own package in a package: URI.
        assertEquals("package:com.dradavex.plugins", settings.getDataString());
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // The answer for code 7 comes only after the pause and resume, which makes the permission
        // be checked again now that it has been granted.
        ExampleHost.topController().pause().resume();
        ExampleHost.settle();
        assertEquals("PermissionManager onPermission 7:PERMISSION_GRANTED", lastAnswer());
    }
}
