/*
 * Starts the topic activity from an intent that carries a tag and a bot token. It checks what the
 * activity exposes: the tag and token getters, the toolbar title, and that the feed fragment in
 * flTopic fills its list again after its view is rebuilt. The @After step tears down the activity
 * each test created.
 */
package com.pridatec.android.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.SdkTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J22: the topic screen is titled with the tapped tag, which the feed passes as styled text. */
@RunWith(RobolectricTestRunner.class)
public class TopicActivityTest {

    /**
     * Sent as the botToken extra; the first test checks that getBotToken returns it unchanged.
     */
    private static final String TOKEN =
            "test-api-token-0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private ActivityController<TopicActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void styledTagBecomesTheTitle() {
        SpannableString tag = new SpannableString("weather");
        // Bolds the first four letters so the extra is spanned text. getTag must return a plain
        // String, because assertEquals compares with String.equals, which is false for a
        // SpannableString.
        tag.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicActivity.class)
                .putExtra("tag", tag)
                .putExtra("botToken", TOKEN);

        controller = Robolectric.buildActivity(TopicActivity.class, intent).setup();
        // Drains the work posted during setup before the title is read.
        shadowOf(Looper.getMainLooper()).idle();
        TopicActivity activity = controller.get();

        assertEquals("weather", activity.getTag());
        assertEquals(TOKEN, activity.getBotToken());
        assertEquals("weather", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
    }

    /** A return from the back stack recreates the feed's view: the new list is filled. */
    @Test
    public void feedFillsItsRecreatedList() {
        // An empty tag is enough, since this test checks only that the list fills again, not the
        // title.
        controller = Robolectric.buildActivity(TopicActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                TopicActivity.class).putExtra("tag", "").putExtra("botToken", TOKEN)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Rebuilds the fragment's view as a return from the back stack would, so rvFeed below is
        // the new RecyclerView, not the one filled at start.
        SdkTestSupport.recreateView(controller.get().getSupportFragmentManager().findFragmentById(R.id.flTopic));
        RecyclerView feed = controller.get().findViewById(R.id.rvFeed);
        // Passes once the new list has an adapter with at least one row.
        SdkTestSupport.waitFor("feed rows", () -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0);
    }
}
