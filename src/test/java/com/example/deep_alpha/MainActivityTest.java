/*
 * Launches MainActivity under Robolectric and plays Dart calls on both plugin channels. After
 * setup, the voice plugin reports no headset and chooses the speaker. Enabling the wakelock sets
 * FLAG_KEEP_SCREEN_ON on the window.
 */
package com.example.deep_alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchedAppAnswersOnBothChannelsUntilDestroyed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertEquals(Map.of("hasHeadset", false, "shouldUseSpeaker", true),
            DartSide.call(activity, "voice_aec/method", "resolveDefaultRoute", null).value);
        assertEquals(true, DartSide.call(activity, "wakelock/method", "setEnabled", Map.of("on", true)).value);
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Destroy detaches every plugin from the activity and then the engine, and removes them.
        // The test then expects no handler on either channel, so DartExecutor answers
        // notImplemented.
        controller.destroy();
        assertTrue(DartSide.call(activity, "voice_aec/method", "resolveDefaultRoute", null).notImplemented);
        assertTrue(DartSide.call(activity, "wakelock/method", "setEnabled", Map.of("on", true)).notImplemented);
    }
}
