package com.pridatec.android.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.ScreensTestApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.UUID;

import backend.Backend;

/** J31: a refreshed push token is registered for the user. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ScreensTestApplication.class)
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

    private JsonNode deviceTokens(String userId) throws Exception {
        return new ObjectMapper().readTree(backend.stateJson())
                .path("users").path(userId).path("deviceTokens");
    }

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

        new PridatecTokenUpdateService(token).execute(app);
        Thread.sleep(300);

        assertFalse(backend.stateJson().contains(token));
    }
}
