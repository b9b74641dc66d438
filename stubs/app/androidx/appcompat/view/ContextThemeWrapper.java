// A stand-in for AppCompat's ContextThemeWrapper (AppCompat is not in the build): Glide's
// DrawableDecoderCompat names it, and the JVM's verifier must load it before Glide can fall back to
// the framework's drawables (placeholder(int), error(int)) as it does on a phone without AppCompat.
package androidx.appcompat.view;

import android.content.Context;
import android.content.res.Resources;

public class ContextThemeWrapper extends android.view.ContextThemeWrapper {

    public ContextThemeWrapper(Context base, Resources.Theme theme) {
        super(base, theme);
    }
}
