/*
 * Runs PlatformHelpers against Robolectric's native graphics. Shaping a space gives one glyph
 * whose font can be rebuilt through a new builder. Each corner getter reads the matching
 * RoundedCorner of a WindowInsets and gives null where none was set. applyTransactionOnDraw hands
 * a transaction to the window's root surface control.
 */
package key.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.fonts.Font;
import android.graphics.text.PositionedGlyphs;
import android.view.RoundedCorner;
import android.view.SurfaceControl;
import android.view.WindowInsets;

import com.example.deep_alpha.MainActivity;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlatformHelpersTest {
    @Test
    public void aShapedSpaceGivesAFontThatBuildsAgain() throws IOException {
        PositionedGlyphs glyphs = PlatformHelpers.shapeSpace(new Paint());
        assertEquals(1, glyphs.glyphCount());
        Font font = PlatformHelpers.fontOf(glyphs);
        // build throws IOException if the font data can't be read, hence the throws clause on the
        // test.
        assertNotNull(PlatformHelpers.newFontBuilder(font).build());
    }

    @Test
    public void cornersComeFromTheInsets() {
        // An empty builder sets no rounded corners, so every getter gives null.
        WindowInsets none = new WindowInsets.Builder().build();
        assertNull(PlatformHelpers.topLeftCorner(none));
        assertNull(PlatformHelpers.bottomRightCorner(none));

        WindowInsets.Builder builder = new WindowInsets.Builder();
        int[] positions = {RoundedCorner.POSITION_TOP_LEFT, RoundedCorner.POSITION_TOP_RIGHT,
            RoundedCorner.POSITION_BOTTOM_RIGHT, RoundedCorner.POSITION_BOTTOM_LEFT};
        for (int position : positions) {
            // The radius is 10 plus the position constant, so each corner differs: TOP_LEFT 0
            // gives 10, TOP_RIGHT 1 gives 11, BOTTOM_RIGHT 2 gives 12 and BOTTOM_LEFT 3 gives 13,
            // which catches a getter reading the wrong corner.
            builder.setRoundedCorner(position, new RoundedCorner(position, 10 + position, 20, 20));
        }
        WindowInsets insets = builder.build();
        assertEquals(10, PlatformHelpers.topLeftCorner(insets).getRadius());
        assertEquals(11, PlatformHelpers.topRightCorner(insets).getRadius());
        assertEquals(12, PlatformHelpers.bottomRightCorner(insets).getRadius());
        assertEquals(13, PlatformHelpers.bottomLeftCorner(insets).getRadius());
    }

    @Test
    public void aTransactionIsHandedToTheWindowsSurfaceControl() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AtomicBoolean applied = new AtomicBoolean();
        // The subclass only records that apply ran, so the assertion shows the helper reached the
        // transaction.
        SurfaceControl.Transaction transaction = new SurfaceControl.Transaction() {
            @Override
            public void apply() {
                applied.set(true);
            }
        };
        // Without hardware drawing the window applies it at once rather than on the next frame.
        PlatformHelpers.applyTransactionOnDraw(activity.getWindow().getRootSurfaceControl(), transaction);
        assertTrue(applied.get());
    }
}
