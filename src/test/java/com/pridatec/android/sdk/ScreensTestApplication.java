package com.pridatec.android.sdk;

import messenger.x.chat.bot.messenger.MessengerApplication;

/**
 * The app's Application with the stand-in backend started first, so the REST base setting
 * ("pridatec.api.base", read once into BuildConfig) points at it before the app reads it, and a
 * device id exists before the SDK opens its store.
 */
public class ScreensTestApplication extends MessengerApplication {

    @Override
    public void onCreate() {
        backend.Backend.ensureStarted();
        // Robolectric has no ANDROID_ID; the SDK's store is named after this id.
        if (Pridatec.getSharedPreferences(this).getString("device_id", "").isEmpty()) {
            Pridatec.getSharedPreferences(this).edit().putString("device_id", "robolectric-device").commit();
        }
        super.onCreate();
    }
}
