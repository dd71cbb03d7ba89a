// Stand-in for AndroidX's ResourcesCompat: only its font callback.
package androidx.core.content.res;

import android.graphics.Typeface;

public final class ResourcesCompat {
    /**
     * Only onFontRetrieved is abstract here; AndroidX's FontCallback also requires
     * onFontRetrievalFailed.
     */
    public abstract static class FontCallback {
        public abstract void onFontRetrieved(Typeface typeface);
    }
}
