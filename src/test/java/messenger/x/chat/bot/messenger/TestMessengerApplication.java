package messenger.x.chat.bot.messenger;

import android.provider.Settings;

import androidx.browser.customtabs.CustomTabsService;


import org.robolectric.Shadows;

/**
 * The app's Application on a test device:
 * - the stand-in backend is started first, so the SDK's REST base setting points at it before
 *   anything reads it;
 * - the device has an ANDROID_ID (Robolectric leaves it unset; the SDK's store is named after it);
 * - the app runs in its default process, named after the package as on a device (Robolectric leaves
 *   the name unset, and WorkManager then runs no work, taking this for a secondary process);
 * - no browser offers custom tabs, and unbinding a service that was never bound throws, as on a
 *   device (Robolectric would otherwise call back with an empty component);
 * - Retrofit sees an Android VM, so it delivers callbacks on the main thread as it does on a device
 *   (it decides once, from "java.vm.name"; the property is put back at once).
 */
public class TestMessengerApplication extends MessengerApplication {

    @Override
    public void onCreate() {
        backend.Backend.ensureStarted();
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric0device");
        getApplicationInfo().processName = getPackageName();
        Shadows.shadowOf(this).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        Shadows.shadowOf(this).setUnbindServiceShouldThrowIllegalArgument(true);

        String vm = System.getProperty("java.vm.name");
        try {
            System.setProperty("java.vm.name", "Dalvik");
            new retrofit2.Retrofit.Builder();
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        super.onCreate();
    }
}
