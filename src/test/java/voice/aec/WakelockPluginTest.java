/*
 * Checks WakelockPlugin through wakelock/method by reading FLAG_KEEP_SCREEN_ON off the activity
 * window. setEnabled sets or clears the flag from its on argument, treats a missing argument as
 * off, answers true, and answers other methods as not implemented. A call made before any activity
 * is attached is answered at once and applied when an activity attaches.
 */
package voice.aec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.example.deep_alpha.DartSide;
import com.example.deep_alpha.MainActivity;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WakelockPluginTest {
    private MainActivity app;

    @Before
    public void launch() {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private boolean keepsScreenOn() {
        return (app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private Object setEnabled(Map<String, ?> arguments) {
        return DartSide.call(app, "wakelock/method", "setEnabled", arguments).value;
    }

    @Test
    public void setEnabledSetsAndClearsKeepScreenOn() {
        assertEquals(true, setEnabled(Map.of("on", true)));
        assertTrue(keepsScreenOn());
        assertEquals(true, setEnabled(Map.of("on", false)));
        assertEquals(false, keepsScreenOn());
        setEnabled(Map.of("on", true));
        // No on key counts as off, so the flag set by the call before is cleared.
        setEnabled(Collections.emptyMap());
        assertEquals(false, keepsScreenOn());
        // An unknown method such as toggle is answered as not implemented.
        assertTrue(DartSide.call(app, "wakelock/method", "toggle", null).notImplemented);
    }

    @Test
    public void aCallWithNoActivityIsAppliedWhenOneAttaches() {
        // A second engine holding only this plugin, not yet attached to any activity.
        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(new WakelockPlugin());
        DartSide reply = new DartSide();
        engine.getDartExecutor().invokeMethod("wakelock/method", "setEnabled", Map.of("on", true), reply);
        assertEquals(true, reply.value);
        // The call has been answered true, yet the window is unchanged until attachToActivity
        // runs.
        assertEquals(false, keepsScreenOn());
        engine.getPlugins().attachToActivity(app);
        assertTrue(keepsScreenOn());
    }
}
