package com.pridatec.android.sdk;

import android.provider.Settings;

import messenger.x.chat.bot.messenger.MessengerApplication;

/**
 * The app's Application on a Robolectric device that has what a real one has before the app starts:
 * an ANDROID_ID (Robolectric leaves it unset, and the SDK names its store after it, so the
 * Application's init would run without a store) and the stand-in backend the config points at.
 */
public class SdkTestApplication extends MessengerApplication {

    public static final String DEVICE_ID = "robolectric-device";

    @Override
    public void onCreate() {
        backend.Backend.ensureStarted();
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        super.onCreate();
    }
}
