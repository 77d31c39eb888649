/*
 * Covers two things. The first test switches MainHomeActivity to its settings tab and taps the FAQ
 * row. It checks that the started intent targets FaqListActivity with the asset file name extra.
 * It then builds that screen from the same intent and checks that its list has rows. The second
 * test reads fixed About box values from the AboutConfig singleton.
 */
package messenger.x.chat.bot.messenger.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.eggheadgames.aboutbox.AboutConfig;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.FaqListActivity;

import messenger.x.chat.bot.messenger.MainHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J24: About us tab, its FAQ row and the FAQ screen; the About box details. */
@RunWith(RobolectricTestRunner.class)
public class AboutFaqTest {

    @Test
    public void faqRowOpensTheFaqScreenWhichListsTheAssetsQuestions() {
        MainHomeActivity home = Robolectric.buildActivity(MainHomeActivity.class).setup().get();
        BottomNavigationView nav = home.findViewById(R.id.bottom_navigation_view);
        nav.setSelectedItemId(R.id.nav_settings);
        // Idling lets the tab switch's fragment transaction commit, so llFaq exists before
        // findViewById is called.
        shadowOf(Looper.getMainLooper()).idle();

        home.findViewById(R.id.llFaq).performClick();
        // getNextStartedActivity removes the intent from the queue, so a later call would not see
        // it again.
        Intent faqIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(FaqListActivity.class.getName(), faqIntent.getComponent().getClassName());
        assertEquals("tfaqs.json", faqIntent.getStringExtra("FaqFileKey"));

        // Passing faqIntent carries the FaqFileKey extra into the screen, so it loads questions
        // from that asset.
        FaqListActivity faq = Robolectric.buildActivity(FaqListActivity.class, faqIntent).setup().get();
        RecyclerView rv = faq.findViewById(R.id.rvFaqList);
        assertNotNull(rv);
        assertTrue(rv.getAdapter().getItemCount() > 0);
    }

    @Test
    public void aboutBoxCarriesTheLauncherAboutDetails() {
        AboutConfig config = AboutConfig.getInstance();
        // These exact strings are pinned here, so any change to the About details must be made
        // here as well.
        assertEquals("0.999.652", config.version);
        assertEquals("support@examplechat.example", config.emailAddress);
        assertEquals("https://examplechat.example", config.webHomePage);
    }
}
