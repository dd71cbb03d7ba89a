/*
 * Static one-line wrappers around Android text-shaping, font, window-inset and surface-control
 * calls, each passing its arguments straight to the platform API. They share no state and need no
 * call order. The result of shapeSpace can be given to fontOf to get the font picked for a space
 * under a given paint, and newFontBuilder starts a builder from an existing font.
 */
package key.events;

import android.graphics.Paint;
import android.graphics.fonts.Font;
import android.graphics.text.PositionedGlyphs;
import android.graphics.text.TextRunShaper;
import android.view.AttachedSurfaceControl;
import android.view.RoundedCorner;
import android.view.SurfaceControl;
import android.view.WindowInsets;

public abstract class PlatformHelpers {

    // Shapes a single space with the given paint.
    public static PositionedGlyphs shapeSpace(Paint paint) {
        // The run is the single character at index 0 (start 0, count 1), with context over the
        // same range, shaped left to right (isRtl false) from origin 0,0.
        return TextRunShaper.shapeTextRun(" ", 0, 1, 0, 1, 0f, 0f, false, paint);
    }

    public static Font.Builder newFontBuilder(Font font) {
        return new Font.Builder(font);
    }

    public static Font fontOf(PositionedGlyphs glyphRun) {
        //get font
        return glyphRun.getFont(0);
    }

    /**
     * Each corner getter returns null when the display has no rounded corner at that position.
     */
    public static RoundedCorner topLeftCorner(WindowInsets insets) {
        return insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
    }

    public static RoundedCorner topRightCorner(WindowInsets insets) {
        return insets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
    }

    public static RoundedCorner bottomRightCorner(WindowInsets insets) {
        return insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT);
    }

    public static RoundedCorner bottomLeftCorner(WindowInsets insets) {
        return insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
    }

    public static void applyTransactionOnDraw(AttachedSurfaceControl attachedSurfaceControl,
                                              SurfaceControl.Transaction transaction) {
        // The transaction is applied together with the next frame drawn for the attached surface,
        // not at once.
        attachedSurfaceControl.applyTransactionOnDraw(transaction);
    }

}
