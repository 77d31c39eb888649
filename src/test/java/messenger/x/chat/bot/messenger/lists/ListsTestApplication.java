package messenger.x.chat.bot.messenger.lists;

import messenger.x.chat.bot.messenger.MessengerApplication;

/**
 * The app's Application with the stand-in backend started first, so the SDK's REST base setting
 * points at it before anything reads it.
 */
public class ListsTestApplication extends MessengerApplication {

    @Override
    public void onCreate() {
        backend.Backend.ensureStarted();
        super.onCreate();
    }
}
