package com.pridatec.android.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.models.Bot;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import retrofit2.Response;

/**
 * The app's Retrofit client (base from BuildConfig, api_token added by Pridatec's OkHttp client,
 * Gson for JSON) reads a bot's details with the JSON names the server uses.
 */
@RunWith(RobolectricTestRunner.class)
public class BotServiceTest {

    @BeforeClass
    public static void startBackend() {
        Backend.ensureStarted();
    }

    @Test
    public void botDetailsKeepImageMenuAndComposerFlag() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String token = Pridatec.getApiToken(context);

        Response<Bot> response = RetrofitInstance.getRetrofitInstance(context)
                .create(BotService.class)
                .getBot(token)
                .execute();

        assertTrue(response.isSuccessful());
        Bot bot = response.body();
        assertNotNull(bot);
        assertEquals(token, bot.getToken());
        assertEquals("http://127.0.0.1/static/pridatec.png", bot.getImageUrl());
        assertEquals(2, bot.getMenuOptions().size());
        assertEquals("GET_STARTED", bot.getMenuOptions().get(0).getPayload());
        assertEquals(false, bot.isComposerDisabled());
    }
}
