/*
 * Calls ShareReciever.onReceive directly and inspects the activity it starts through Robolectric's
 * shadow of the application. sharedText checks that a chooser was started in a new task around a
 * plain-text ACTION_SEND, and returns that inner intent. The tests check that the tab's current
 * page (the intent data) is shared ahead of the opened url and followed by the bot link, that the
 * opened url alone is shared when there is neither data nor ref_url, and that nothing starts
 * without a url.
 */
package com.pridatec.android.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J26: the custom tab's Share button offers the page to the share sheet. */
@RunWith(RobolectricTestRunner.class)
public class ShareRecieverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent sharedText() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next one.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertNotNull("a chooser was started", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A receiver's context has no activity task, so the chooser must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send;
    }

    @Test
    public void sharesThePageShownInTheTabWithTheBotLink() {
        Intent intent = new Intent(app, ShareReciever.class);
        intent.putExtra("url", "https://news.example/opened");
        intent.putExtra("ref_url", "botchat.example/mybot");
        // The custom tab puts the page it currently shows in the data.
        intent.setData(Uri.parse("https://news.example/after-navigation"));

        new ShareReciever().onReceive(app, intent);

        String text = sharedText().getStringExtra(Intent.EXTRA_TEXT);
        // startsWith and contains rather than equals, so how the page and the bot link are joined
        // is left open.
        assertTrue(text, text.startsWith("https://news.example/after-navigation"));
        assertTrue(text, text.contains("botchat.example/mybot"));
    }

    @Test
    public void fallsBackToTheOpenedUrlWithoutReferrer() {
        Intent intent = new Intent(app, ShareReciever.class);
        intent.putExtra("url", "https://news.example/opened");

        new ShareReciever().onReceive(app, intent);

        // Here the text is exactly the opened url, with nothing added.
        assertEquals("https://news.example/opened", sharedText().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesNothingWithoutAUrl() {
        new ShareReciever().onReceive(app, new Intent(app, ShareReciever.class));

        // Null means no activity was started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
