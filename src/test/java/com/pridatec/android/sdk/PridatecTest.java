/*
 * Exercises the Pridatec SDK's static entry points under Robolectric. The tests cover
 * initialisation against Backend (URIs, sender id and stored config), an init over a stored config
 * without Firebase settings, clearing chat history through a confirmation dialog, the premium flag
 * read from the stored Nitrite config, reopening the store after cleanup, and the DNS check driven
 * by system properties. setUp waits, through SdkTestSupport.prepare, for the Application's own
 * init, so each test starts with a sender id and a stored config. Waiting is done by polling while
 * idling the main looper.
 */
package com.pridatec.android.sdk;

import static com.pridatec.android.sdk.SdkTestSupport.awaitInit;
import static com.pridatec.android.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatec.android.sdk.models.Author;
import com.pridatec.android.sdk.models.Config;
import com.pridatec.android.sdk.models.Message;

import java.net.ServerSocket;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.dizitart.no2.Document;
import org.dizitart.no2.Nitrite;
import org.dizitart.no2.objects.ObjectRepository;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PridatecTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SdkTestSupport.prepare(context);
    }

    /**
     * Looks up the Config row whose bot_token is the SDK's API token, or null if none is stored.
     * It is queried afresh on each call, so a row rewritten by a reload is seen.
     */
    private Config storedConfig() {
        return Pridatec.getConfigRepository(context)
                .find(ObjectFilters.eq("bot_token", Pridatec.getApiToken(context))).firstOrDefault();
    }

    /** The next init's report; the Application's init reports 500 ms after it has finished: that report goes by first. */
    private AtomicReference<Intent> nextInitReport() throws InterruptedException {
        // A condition that never holds turns waitFor into a 2 s wait that keeps idling the main
        // looper. This lets the Application's pending report be delivered before the receiver
        // below is registered, so it is not taken for the next init's report.
        waitFor(() -> false, 2_000);
        AtomicReference<Intent> finished = new AtomicReference<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Each report overwrites the previous one, so the reference holds the latest
                // report received.
                finished.set(intent);
            }
        }, new IntentFilter("pridatec.sdk.initialization.finished"));
        return finished;
    }

    @Test
    public void initialisationLoadsTheBackendsConfigAndReportsSuccess() throws Exception {
        AtomicReference<Intent> finished = nextInitReport();
        // Both URIs are emptied so the later equality checks can only pass if this init writes
        // them again.
        Pridatec.setMqttServerUri("");
        Pridatec.setBaseUrl("");

        // The flag is cleared so that isInitialized being true afterwards shows this init set it.
        Pridatec.setInitialized(false);
        Pridatec.initAsync(context);

        assertTrue(waitFor(() -> finished.get() != null, 30_000));
        assertTrue(finished.get().getBooleanExtra("status", false));
        assertTrue(Pridatec.isInitialized());
        Backend backend = Backend.ensureStarted();
        assertEquals(backend.mqttUrl(), Pridatec.getMqttServerUri());
        assertEquals(backend.apiBase() + "send", Pridatec.getBaseUrl());
        assertFalse(Pridatec.getSenderId().isEmpty());
        // The stored config is polled for up to 5 s rather than checked once, which allows for the
        // row being written after the report arrives.
        assertTrue(waitFor(() -> storedConfig() != null
                && backend.mqttUrl().equals(storedConfig().getMqttServerUrl()), 5_000));
    }

    @Test
    public void aStoredConfigWithoutFirebaseStillFinishesTheInit() throws Exception {
        // Relies on setUp having stored a config. Without one, storedConfig() is null and the next
        // line throws a NullPointerException.
        Config config = storedConfig();
        config.setFirebaseConfig(null);
        // The same bot_token filter as storedConfig, so it is that row that loses its Firebase
        // settings.
        Pridatec.getConfigRepository(context).update(
                ObjectFilters.eq("bot_token", Pridatec.getApiToken(context)), config);
        AtomicReference<Intent> finished = nextInitReport();

        Pridatec.initAsync(context);

        // Only requires that a report arrives and that init is no longer running. The report's
        // status extra is not checked here.
        assertTrue(waitFor(() -> finished.get() != null, 10_000));
        assertFalse(Pridatec.isInitializing());
    }

    @Test
    public void clearingHistoryDeletesMessagesAndRecordsTheDate() {
        ObjectRepository<Message> messages = Pridatec.getMessageRepository(context);
        Message message = new Message("clear-1");
        message.setAuthor(new Author("bot-x"));
        message.setBotToken("bot-x");
        message.setCreatedAt(new Date());
        messages.insert(message);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An AppCompat theme is needed for the AppCompat AlertDialog that clearHistory is expected
        // to show.
        activity.setTheme(R.style.AppTheme);
        // Taken before the call, so the recorded clear date must be at or after this instant.
        long before = System.currentTimeMillis();
        Pridatec.clearHistory(activity);
        // Runs the posted work so the dialog exists before it is fetched. The second idle runs
        // what the positive click posted.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Checks the whole repository, not just bot-x, so no message of any bot may remain.
        assertEquals(0, messages.find(ObjectFilters.ALL).size());
        DateTime cleared = Pridatec.getClearConvoDate();
        assertNotNull(cleared);
        assertFalse(cleared.isBefore(before));
    }

    @Test
    public void premiumIsReadFromTheStoredConfigAndSurvivesAConfigReload() throws Exception {
        // Without a stored row, the updates below would match nothing and the premium checks would
        // test defaults.
        assertTrue("the Application's init stores the backend's config",
                waitFor(() -> storedConfig() != null, 10_000));
        ObjectRepository<Config> configs = Pridatec.getConfigRepository(context);
        // Writes the premium field of the stored row through a Nitrite Document instead of a whole
        // Config object.
        configs.update(ObjectFilters.eq("bot_token", Pridatec.getApiToken(context)),
                Document.createDocument("premium", false));
        assertFalse(Pridatec.isPremium(context));
        assertTrue(Pridatec.enabledAds(context));

        Document paid = Document.createDocument("premium", true);
        // A stale MQTT URL is written alongside premium, so the reload below can be seen to
        // overwrite the fetched fields.
        paid.put("mqtt_server_url", "tcp://stale.invalid:1");
        configs.update(ObjectFilters.eq("bot_token", Pridatec.getApiToken(context)), paid);

        assertTrue(Pridatec.isPremium(context));
        assertFalse("no ads for premium", Pridatec.enabledAds(context));

        // a reload fetches the backend's config again (premium:false there); the stored premium stays
        Pridatec.setInitialized(false);
        Pridatec.initAsync(context);
        awaitInit();
        String backendMqtt = Backend.ensureStarted().mqttUrl();
        assertTrue("reloaded config stored",
                waitFor(() -> backendMqtt.equals(storedConfig().getMqttServerUrl()), 10_000));
        // After the reload the MQTT URL is the backend's again, yet premium is still true.
        assertTrue(Pridatec.isPremium(context));
        assertEquals(backendMqtt, Pridatec.getMqttServerUri());
    }

    @Test
    public void theStoreIsOpenedAgainWhenItsReferenceWasCleared() throws Exception {
        Message message = new Message("reopen-1");
        message.setAuthor(new Author("bot-x"));
        message.setBotToken("bot-x");
        message.setCreatedAt(new Date());
        Pridatec.getMessageRepository(context).insert(message);
        // Recorded before cleanup. An unchanged value after reopening, together with finding
        // "reopen-1" again, shows the same store was reopened.
        int postfix = Pridatec.getKeyDbPostfixVersion();

        Pridatec.getInstance(context).cleanup();

        Nitrite reopened = Pridatec.getDB(context);
        assertNotNull(reopened);
        assertFalse(reopened.isClosed());
        assertEquals(postfix, Pridatec.getKeyDbPostfixVersion());
        assertNotNull(Pridatec.getMessageRepository(context)
                .find(ObjectFilters.eq("id", "reopen-1")).firstOrDefault());
    }

    @Test
    public void dnsCheckUsesTheConfiguredHostAndPort() throws Exception {
        // The current values, which Backend set, are saved so the finally block can put them back
        // for later tests.
        String host = System.getProperty("pridatec.dns.host");
        String port = System.getProperty("pridatec.dns.port");
        // Port 0 binds a free port. The check is expected to succeed while the socket listens and
        // to fail once it is closed.
        try (ServerSocket server = new ServerSocket(0)) {
            System.setProperty("pridatec.dns.host", "127.0.0.1");
            System.setProperty("pridatec.dns.port", String.valueOf(server.getLocalPort()));
            assertTrue(Pridatec.dnsCheck());

            server.close();
            assertFalse(Pridatec.dnsCheck());
        } finally {
            restore("pridatec.dns.host", host);
            restore("pridatec.dns.port", port);
        }
    }

    /**
     * A null saved value means the property was unset. System.setProperty throws on a null value,
     * so the property is cleared instead.
     */
    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
