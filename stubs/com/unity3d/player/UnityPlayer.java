// Stand-in for Unity's player (com.unity3d.player.UnityPlayer), which is not served:
// it holds the player activity and prints and keeps each message sent to the game, in order.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    private static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String object, String method, String message) {
        String line = object + " " + method + " " + message;
        System.out.println("UnitySendMessage: " + line);
        synchronized (messages) {
            messages.add(line);
        }
    }

    // What the game was told so far, each as "object method message".
    public static List<String> getMessages() {
        synchronized (messages) {
            return new ArrayList<String>(messages);
        }
    }

    public static void clearMessages() {
        synchronized (messages) {
            messages.clear();
        }
    }
}
