/*
 * Robolectric tests that bind an image message through chatkit's MessagesListAdapter with
 * GifViewHolder, tap the image and follow the intent into CustomFullScreenImageViewActivity.
 * tapImage builds and binds the row by hand under a plain host activity, and returns the intent
 * the tap started or null. download checks that intent, opens the viewer, selects its single menu
 * item and returns the toast text. The image URLs are built from the local Backend's API base, one
 * for a served path and one for a missing path, so both download outcomes are covered.
 */
package com.pridatec.android.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.SdkTestSupport;
import com.pridatec.android.sdk.holders.GifViewHolder;
import com.pridatec.android.sdk.models.Author;
import com.pridatec.android.sdk.models.Message;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** J25: tapping a chat image opens it full screen; Download saves it to Pictures or reports the failure. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenImageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The image message as the chat list shows it, then a tap on its image. */
    private Intent tapImage(String imageUrl) {
        AppCompatActivity chat = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Pridatec.getSharedPreferences(chat);
        MessageHolders holders = new MessageHolders()
                .setIncomingImageLayout(R.layout.chat_incoming_image_message)
                .setIncomingImageHolder(GifViewHolder.class);
        // The image loader does nothing, so binding never fetches the image.
        MessagesListAdapter<Message> adapter = new MessagesListAdapter<>("sender-me", holders,
                (imageView, url, payload) -> { });
        Message message = new Message("img-1");
        // The author differs from the adapter's sender id "sender-me", so chatkit treats the
        // message as incoming and uses the incoming image layout with GifViewHolder.
        message.setAuthor(new Author("bot-token"));
        message.setCreatedAt(new Date());
        message.setImageUrl(imageUrl);
        adapter.addToStart(message, false);
        // The holder is created and bound directly, with no RecyclerView.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(chat), adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);

        // Drains the started-activity queue, so the intent read after the tap is the one the tap
        // itself started.
        while (shadowOf(chat).getNextStartedActivity() != null) {
            // screens the app itself opened over the host (the splash)
        }
        ((GifViewHolder) holder).imageView.performClick();
        // Null when the tap started nothing.
        return shadowOf(chat).getNextStartedActivity();
    }

    /** Opens the tapped image full screen and taps Download; returns the toast that reports it. */
    private String download(String imageUrl) throws Exception {
        Intent open = tapImage(imageUrl);
        assertEquals(CustomFullScreenImageViewActivity.class.getName(), open.getComponent().getClassName());
        // The viewer gets a one-item URL list at position 0, which is why its title reads 1/1.
        assertEquals(new ArrayList<>(Collections.singletonList(imageUrl)), open.getSerializableExtra("URI_LIST_DATA"));
        assertEquals(0, open.getIntExtra("IMAGE_FULL_SCREEN_CURRENT_POS", -1));

        CustomFullScreenImageViewActivity viewer =
                Robolectric.buildActivity(CustomFullScreenImageViewActivity.class, open).setup().get();
        assertEquals("1/1", viewer.getTitle().toString());

        Menu menu = new MenuBuilder(viewer);
        // Preparing the menu twice must still leave a single item, so the viewer cannot add
        // Download again on each call.
        viewer.onPrepareOptionsMenu(menu);
        viewer.onPrepareOptionsMenu(menu);
        assertEquals(1, menu.size());
        assertEquals("Download", menu.getItem(0).getTitle().toString());

        // Cleared first, so the toast read back is the one the download produced.
        ShadowToast.reset();
        viewer.onOptionsItemSelected(menu.getItem(0));
        // The download finishes off the main thread, so the helper idles the main looper for up to
        // 10 s until a toast appears.
        assertTrue(SdkTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null, 10_000));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void downloadSavesTheImageThroughMediaStore() throws Exception {
        String imageUrl = Backend.ensureStarted().apiBase().replace("/v1/", "/static/pridatec.png");

        assertEquals("Image saved to Pictures", download(imageUrl));
        // The first insert goes to external images, with RELATIVE_PATH Pictures and a display name
        // ending in .png.
        ShadowContentResolver.InsertStatement saved = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getUri());
        assertEquals("Pictures", saved.getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertTrue(saved.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME).endsWith(".png"));
    }

    @Test
    public void downloadOfAMissingImageReportsTheFailure() throws Exception {
        // A path the backend does not serve ends in the failure toast.
        String imageUrl = Backend.ensureStarted().apiBase().replace("/v1/", "/missing.png");

        assertEquals("Oops, the image could not be downloaded", download(imageUrl));
    }

    @Test
    public void anImageWithoutUrlOpensNothing() {
        // An empty URL makes the tap start nothing, so tapImage returns null.
        assertEquals(null, tapImage(""));
    }
}
