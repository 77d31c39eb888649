package messenger.x.chat.bot.messenger.lists;

import android.provider.Settings;

import messenger.x.chat.bot.messenger.MessengerApplication;

/**
 * The app's Application on a test device: the stand-in backend is started first (so the SDK's
 * REST base setting points at it before anything reads it) and the device has an ANDROID_ID,
 * which Robolectric leaves unset and the SDK's store is named after.
 */
public class ListsTestApplication extends MessengerApplication {

    @Override
    public void onCreate() {
        backend.Backend.ensureStarted();
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "lists0test0device");
        super.onCreate();
    }
}
