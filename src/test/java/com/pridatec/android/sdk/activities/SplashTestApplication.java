package com.pridatec.android.sdk.activities;

import android.app.Application;

import com.pridatec.android.sdk.Pridatec;

/**
 * A plain Application (no SDK init of its own), so the splash screen's own start of the SDK is
 * what the test sees; the stand-in backend is started before anything reads the REST setting.
 */
public class SplashTestApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        backend.Backend.ensureStarted();
        // Robolectric has no ANDROID_ID; the SDK's store is named after this id.
        Pridatec.getSharedPreferences(this).edit().putString("device_id", "robolectric-device").commit();
    }
}
