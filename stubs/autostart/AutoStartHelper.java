// Stand-in for the auto-start helper the code imports as autostart.AutoStartHelper (a Kotlin object, library not
// served), so the stand-in keeps the name the code uses. This device has no maker's auto-start screen.
package autostart;

import android.content.Context;

public final class AutoStartHelper {

    public static final AutoStartHelper INSTANCE = new AutoStartHelper();

    private AutoStartHelper() {
    }

    /** Whether this device has an auto-start screen: it has none. */
    public boolean isAutoStartAvailable(Context context, boolean onlyIfSupported) {
        return false;
    }

    /** Opens the auto-start screen; there is none to open. */
    public boolean openAutoStartSettings(Context context, boolean open) {
        return false;
    }
}
