package messenger.x.chat.bot.messenger;

import com.pridatec.android.sdk.activities.SingleBotActivity;

/**
 * This app's chat screen: the SDK chat screen under the app's own name, registered in the manifest
 * meta-data "com.pridatec.android.sdk.single.activity.registered". It takes the same extras
 * ("bot", "botToken", "name").
 */
public class BotActivity extends SingleBotActivity {
}
