package com.pridatec.android.sdk.fragments;

import backend.Backend;
import messenger.x.chat.bot.messenger.MessengerApplication;

/**
 * The app's Application with the stand-in backend started first, so the REST base the SDK reads
 * when the application initialises it ("pridatec.api.base") already points at the backend.
 */
public class ChatTestApplication extends MessengerApplication {

    @Override
    public void onCreate() {
        Backend.ensureStarted();
        super.onCreate();
    }
}
