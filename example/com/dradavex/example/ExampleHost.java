// Example host: plays the Unity game's part under Robolectric (Android's host here).
// It starts the server stand-in and the Unity player activity stand-in, then runs a script of
// game calls, one a line: "<fully qualified class> <static method> [args...]" (arguments in
// double quotes may hold spaces; "activity" stands for the player activity where a Context or
// Activity is asked for), "wait <ms>" lets time pass, "back" presses the back key.
// mediation.json and inbox.json beside the script are the servers' answers.
// Run: mvn -B -q test -Dtest=ExampleHost -Dscript=example/example.script
// The tests start the game and wait for its work through startGame() and settle().
package com.dradavex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    private static final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        File script = new File(System.getProperty("script", "example/example.script")).getAbsoluteFile();
        LocalServer.mediationJson = readIfThere(new File(script.getParentFile(), "mediation.json"));
        LocalServer.inboxJson = readIfThere(new File(script.getParentFile(), "inbox.json"));
        System.out.println("> start the game");
        startGame();
        for (String line : Files.readAllLines(script.toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            List<String> words = split(line);
            if (words.get(0).equals("wait")) {
                long ms = Long.parseLong(words.get(1));
                Thread.sleep(ms);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
            }
            else if (words.get(0).equals("back")) {
                activities.peek().get().onBackPressed();
            }
            else {
                call(words);
            }
            settle();
        }
        System.out.println("> leave the game");
        while (!activities.isEmpty()) {
            activities.pop().pause().stop().destroy();
        }
        settle();
        LocalServer.stop();
    }

    // Starts the server stand-in and the game's player activity, as the game starts.
    public static Activity startGame() throws Exception {
        LocalServer.start();
        LocalServer.clearRequests();
        UnityPlayer.clearMessages();
        activities.clear();
        activities.push(Robolectric.buildActivity(UnityPlayerActivity.class).setup());
        settle();
        return activities.peek().get();
    }

    // The activity on top: the player activity, or one the code started over it.
    public static Activity topActivity() {
        return topController().get();
    }

    public static ActivityController<? extends Activity> topController() {
        return activities.peek();
    }

    private void call(List<String> words) throws Exception {
        List<String> args = words.subList(2, words.size());
        for (Method m : Class.forName(words.get(0)).getMethods()) {
            if (!m.getName().equals(words.get(1)) || !Modifier.isStatic(m.getModifiers())
                    || m.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = new Object[args.size()];
            boolean fits = true;
            for (int i = 0; i < values.length && fits; i++) {
                values[i] = convert(args.get(i), m.getParameterTypes()[i]);
                fits = values[i] != null;
            }
            if (fits) {
                Object result = m.invoke(null, values);
                if (m.getReturnType() != void.class) {
                    System.out.println("= " + (result instanceof byte[] ? ((byte[]) result).length + " bytes" : result));
                }
                return;
            }
        }
        throw new IllegalArgumentException("no static method for: " + words);
    }

    private static Object convert(String word, Class<?> type) {
        if (type == String.class) return word;
        if (type == int.class) return Integer.parseInt(word);
        if (type == long.class) return Long.parseLong(word);
        if (type == float.class) return Float.parseFloat(word);
        if (type == double.class) return Double.parseDouble(word);
        if (type == boolean.class) return Boolean.parseBoolean(word);
        if (type == Uri.class) return Uri.parse(word);
        if (type.isAssignableFrom(Activity.class) && word.equals("activity")) return UnityPlayer.currentActivity;
        return null;
    }

    // Runs the main looper and waits for the background tasks until nothing new happens for a while;
    // activities the code starts are started as Android would.
    public static void settle() throws Exception {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int seen = -1;
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            startActivities();
            int now = LocalServer.getRequests().size() + UnityPlayer.getMessages().size();
            if (now != seen || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
                seen = now;
                quietSince = System.currentTimeMillis();
            }
            else if (System.currentTimeMillis() - quietSince > 300) {
                return;
            }
            Thread.sleep(50);
        }
    }

    private static void startActivities() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("activity started: " + (intent.getComponent() != null
                    ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData()));
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                activities.push(Robolectric.buildActivity(cls, intent).setup());
            }
        }
        while (activities.size() > 1 && activities.peek().get().isFinishing()) {
            System.out.println("activity finished: " + activities.peek().get().getClass().getName());
            activities.pop().pause().stop().destroy();
        }
    }

    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find()) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return words;
    }

    private static String readIfThere(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
    }
}
