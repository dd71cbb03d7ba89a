package window.insets;

import androidx.core.view.WindowInsetsCompat;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

import kotlin.jvm.internal.Intrinsics;

/**
 * Returns the insets of the current window metrics of a [Context] on Android 30+ devices.
 */
public final class WindowInsetsReader {
    /**
     * Shared instance; the class keeps no state, so one instance serves every caller.
     */
    public static final WindowInsetsReader instance = new WindowInsetsReader();

    /// Wraps the insets of the current window metrics of [context].
    ///
    /// This is only expected to be called on Android 30+ devices.
    public final WindowInsetsCompat readWindowInsets(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // getCurrentWindowMetrics exists only from API 30, so older devices fail here at run time.
        return WindowInsetsCompat.toWindowInsetsCompat(
            context.getSystemService(WindowManager.class)
                .getCurrentWindowMetrics()
                .getWindowInsets());
    }
}
