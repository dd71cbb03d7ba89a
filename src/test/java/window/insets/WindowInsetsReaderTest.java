/*
 * Checks that WindowInsetsReader.instance reads the insets of the activity's current window
 * metrics, wrapped so that toWindowInsets gives back equal WindowInsets.
 */
package window.insets;

import static org.junit.Assert.assertEquals;

import com.example.deep_alpha.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WindowInsetsReaderTest {
    @Test
    public void wrapsTheInsetsOfTheCurrentWindowMetrics() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getWindowManager().getCurrentWindowMetrics().getWindowInsets(),
            WindowInsetsReader.instance.readWindowInsets(activity).toWindowInsets());
    }
}
