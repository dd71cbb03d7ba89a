/*
 * Gives a runnable walkthrough rather than assertions. It launches the app, drives a playback
 * session over the voice channel, turns the wakelock on and prints each reply through
 * DartSide.toString. Playback is started before PCM is sent and stopped before the end. The
 * activity is destroyed last, so the plugins are still attached for every call.
 */
package com.example.deep_alpha;

import android.view.WindowManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Not a test: starts the app under Robolectric and, as the Dart side would, calls its plugins and
 * prints each reply. Run it with `mvn test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        print(activity, "voice_aec/method", "resolveDefaultRoute", null);
        print(activity, "voice_aec/method", "startPlayback", null);
        // 4800 zero bytes; at 2 bytes per frame, as the tests' written counter shows, that is 2400
        // frames, or 100 ms at the 24000 Hz playback rate.
        print(activity, "voice_aec/method", "playPcm", Map.of("data", new byte[4800]));
        // playPcm hands the bytes to the write thread; give it a moment before asking for progress.
        Thread.sleep(200);
        print(activity, "voice_aec/method", "getPlaybackProgress", null);
        print(activity, "voice_aec/method", "stopPlayback", null);
        print(activity, "wakelock/method", "setEnabled", Map.of("on", true));
        // Reads the window flag directly, since setEnabled only answers true.
        boolean keepScreenOn = (activity.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        System.out.println("window keeps the screen on: " + keepScreenOn);
        controller.destroy();
    }

    private static void print(MainActivity activity, String channel, String method, Object arguments) {
        // A reply given after call returns would print as null.
        System.out.println(channel + " " + method + " -> " + DartSide.call(activity, channel, method, arguments));
    }
}
