/*
 * Starts the app on the SDK's new-bots list screen, first handing it an about-us description built
 * from the app name, a fixed version string, a logo drawable, contact and store details, and a
 * legal page.
 */
package messenger.x.chat.bot.messenger;

import android.os.Bundle;

import com.pridatec.android.sdk.activities.NewBotsListActivity;
import com.pridatec.android.sdk.models.AboutUs;

import messenger.x.chat.bot.messenger.release.R;

public class MainHomeActivity extends NewBotsListActivity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setAboutUsObject(new AboutUs.AboutUsBuilder(getString(R.string.app_name),
                "0.999.652",
                com.pridatec.android.sdk.R.drawable.ic_logox,
                "ExampleChat",
                "ExampleChat",
                "support@examplechat.example",
                "",
                "Re: ExampleChat Android App Issue",
                "Now Available on Play Store",
                "YOUR_FACEBOOK_PAGE_ID",
                "ExampleChat - Chat with AI",
                "examplechat",
                "https://examplechat.example",
                "https://legacy.chatsdk.example/legal", "tfaqs.json").build());
        // The about-us object is set before super.onCreate, so it is already in place when the
        // parent's onCreate runs.
        super.onCreate(savedInstanceState);
    }
}
