/*
 * Checks MainHomeActivity's bottom tabs and its deep links. shown() reads whichever fragment sits
 * in new_botListFrame. After each tab switch the main looper is idled so fragment transactions
 * commit. One test recreates the activity to check that the chosen tab is restored. The deep-link
 * tests start the activity with a token extra or a VIEW URI, then check the chat intent it starts.
 */
package messenger.x.chat.bot.messenger.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.fragments.AboutUsFragment;
import com.pridatec.android.sdk.fragments.BotTabListFragment;
import com.pridatec.android.sdk.fragments.NewBotsListFragment;

import messenger.x.chat.bot.messenger.BotActivity;
import messenger.x.chat.bot.messenger.MainHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J3 bottom tabs of the launcher screen, J4 deep links into a bot chat. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

    private static Fragment shown(MainHomeActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.new_botListFrame);
    }

    @Test
    public void browseTabIsShownAndSurvivesRecreation() {
        ActivityController<MainHomeActivity> controller = Robolectric.buildActivity(MainHomeActivity.class).setup();
        MainHomeActivity activity = controller.get();
        // Lets the first fragment transaction commit before the default tab is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof NewBotsListFragment);

        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation_view);
        nav.setSelectedItemId(R.id.nav_browse);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof BotTabListFragment);
        // String.valueOf turns a missing subtitle into "null", so the check fails as an assertion
        // rather than with a NullPointerException.
        assertEquals("Browse AI", String.valueOf(activity.getSupportActionBar().getSubtitle()));

        // recreate tears the activity down and rebuilds it from saved state, and controller.get
        // then returns the new instance.
        controller.recreate();
        MainHomeActivity recreated = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(recreated) instanceof BotTabListFragment);
        // Both the fragment container and the activity's own getCurrentFragment must agree after
        // recreation.
        assertEquals(BotTabListFragment.class, recreated.getCurrentFragment().getClass());
    }

    @Test
    public void settingsTabShowsAboutUsBecauseTheLauncherGivesAboutDetails() {
        MainHomeActivity activity = Robolectric.buildActivity(MainHomeActivity.class).setup().get();
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation_view);
        assertNotNull(nav.getMenu().findItem(R.id.nav_settings));
        nav.setSelectedItemId(R.id.nav_settings);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof AboutUsFragment);
    }

    @Test
    public void tokenExtraOpensTheRegisteredChatActivity() {
        // The intent has no action or data, only the token extra.
        Intent link = new Intent().putExtra("token", "deep-link-token");
        ActivityController<MainHomeActivity> controller = Robolectric.buildActivity(MainHomeActivity.class, link).setup();
        MainHomeActivity activity = controller.get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(BotActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("deep-link-token", started.getStringExtra("botToken"));
        // Handled once: the next resume does not open it again.
        controller.pause().resume();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareLinkOpensTheBotNamedByItsLastPathSegment() {
        // The bot name comes from the URI's last path segment, which is weatherbot here.
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://examplechat.example/weatherbot"));
        MainHomeActivity activity = Robolectric.buildActivity(MainHomeActivity.class, link).setup().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(BotActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("weatherbot", started.getStringExtra("name"));
    }
}
