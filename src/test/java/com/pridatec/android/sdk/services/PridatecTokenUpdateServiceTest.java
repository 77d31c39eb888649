/*
 * Checks that a new push token reaches the backend under the stored user id, and that nothing is
 * sent when no user id is stored. setUp starts the backend and stores a random sender id. The
 * helpers read the backend's state JSON to see which device tokens a user has. The first test goes
 * through PridatecMessagingService.onNewToken; the second calls PridatecTokenUpdateService
 * directly, with Rx io work made synchronous.
 */
package com.pridatec.android.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridatec.android.sdk.Pridatec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import backend.Backend;

/** J31: a refreshed push token is registered for the user. */
@RunWith(RobolectricTestRunner.class)
public class PridatecTokenUpdateServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.ensureStarted();
        Pridatec.getSharedPreferences(app).edit()
                .putString("sender_id", "sender-" + UUID.randomUUID())
                .commit();
    }

    /**
     * path() returns a missing node rather than null when the user or the field is absent, so
     * iterating over it yields nothing.
     */
    private JsonNode deviceTokens(String userId) throws Exception {
        return new ObjectMapper().readTree(backend.stateJson())
                .path("users").path(userId).path("deviceTokens");
    }

    /**
     * True only when the user's deviceTokens array holds this exact token string.
     */
    private boolean registered(String userId, String token) throws Exception {
        for (JsonNode t : deviceTokens(userId)) {
            if (t.asText().equals(token)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void newTokenIsPostedForTheUser() throws Exception {
        String userId = "user-" + UUID.randomUUID();
        String token = "fcm-" + UUID.randomUUID();
        Pridatec.getSharedPreferences(app).edit().putString("user_id", userId).commit();

        PridatecMessagingService service = Robolectric.setupService(PridatecMessagingService.class);
        service.onNewToken(token);

        // The token is stored locally at once, but the post to the backend may finish later, hence
        // the 10-second poll.
        assertEquals(token, Pridatec.getDeviceToken());
        long end = System.currentTimeMillis() + 10_000;
        while (!registered(userId, token) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("token registered under users/token/<userId>", registered(userId, token));
    }

    @Test
    public void withoutAUserIdNothingIsPosted() throws Exception {
        Pridatec.getSharedPreferences(app).edit().remove("user_id").commit();
        String token = "fcm-" + UUID.randomUUID();

        PridatecTokenUpdateService service = new PridatecTokenUpdateService(token);
        // io work runs within execute(): a post would have set its answer when execute returns
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            service.execute(app);
        } finally {
            // Reset in finally, so later tests get the normal io scheduler even if execute throws.
            RxJavaPlugins.reset();
        }

        // A null stream and the token's absence from the backend state both show that no post was
        // made.
        assertNull(service.stream);
        assertFalse(backend.stateJson().contains(token));
    }
}
