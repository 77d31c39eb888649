/*
 * Checks three kinds of logging against a local Backend and the analytics event log: a resumed
 * BaseActivity's impression reaching the backend's logs, LogUtils.e error reports sent as
 * pridatec_sdk_error events with an optional DNS probe, and the fields FirebaseAnalyticsHelper
 * adds to the events it sends. The backend is started once for the class; each test prepares the
 * SDK and stores a fixed user id, so impressions and events can be matched to this class. The DNS
 * probe's port comes from the pridatec.dns.port system property, which one test points at a closed
 * port so the probe gets no answer.
 */
package com.pridatec.android.sdk.helpers;

import static com.pridatec.android.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.SdkTestSupport;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import backend.Backend;

/** J34: screen impressions to the backend, analytics events and error reports. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    /**
     * Started once for the class in startBackend and read by impressionLogged.
     */
    private static Backend backend;

    private Context context;
    private ActivityController<BaseActivity> controller;

    @BeforeClass
    public static void startBackend() {
        backend = Backend.ensureStarted();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SdkTestSupport.prepare(context);
        // commit writes synchronously, so the user id is in place before any code under test reads
        // it.
        Pridatec.getSharedPreferences(context).edit().putString("user_id", "user-logging-test").commit();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private Bundle errorEventTagged(String tag) {
        for (FirebaseAnalytics.LoggedEvent e : FirebaseAnalytics.getInstance(context).getLoggedEvents()) {
            // Matching on the tag parameter ignores error events from other tags in the same log;
            // the first match is returned.
            if (e.name.equals("pridatec_sdk_error") && tag.equals(e.params.getString("tag"))) {
                return e.params;
            }
        }
        return null;
    }

    private boolean impressionLogged(String action) throws Exception {
        // Parses the backend's whole state on each call and scans its logs array; path yields a
        // missing node rather than null, so an entry lacking a field compares as empty text.
        for (JsonNode entry : new ObjectMapper().readTree(backend.stateJson()).path("logs")) {
            if (entry.path("action").asText().equals(action)
                    && entry.path("user").asText().equals("user-logging-test")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aResumedScreenLogsItsImpressionAtTheBackend() throws Exception {
        controller = Robolectric.buildActivity(BaseActivity.class).setup();

        // Impressions are sent in the background, so the state is polled for up to 10 s; a parse
        // or network failure counts as not logged yet.
        assertTrue(waitFor(() -> {
            try {
                return impressionLogged("baseactivity.impression");
            } catch (Exception e) {
                return false;
            }
        }, 10_000));
    }

    @Test
    public void anErrorIsReportedWithTheDnsProbesAnswerCutToSize() throws Exception {
        // A 120-character message and a 155-character info, Info_ plus 150 I, both longer than the
        // limits the report applies.
        String longMessage = new String(new char[120]).replace('\0', 'm');
        String longInfo = "Info_" + new String(new char[150]).replace('\0', 'I');

        // The trailing true asks for the DNS probe; the four-argument call below sends without
        // probing.
        LogUtils.e(context, "ProbeTag", longMessage, longInfo, true);
        LogUtils.e(context, "PlainTag", "short", "Plain_Info");

        assertTrue(waitFor(() -> errorEventTagged("ProbeTag") != null && errorEventTagged("PlainTag") != null, 10_000));
        Bundle probed = errorEventTagged("ProbeTag");
        assertEquals("true", probed.getString("dns_reachable"));
        // Cut to 100 characters ending in three dots: 97 m characters plus ....
        assertEquals(100, probed.getString("message").length());
        assertTrue(probed.getString("message").endsWith("m..."));
        // Info is cut to its first 99 characters and lower-cased: info_ followed by 94 i
        // characters.
        assertEquals(longInfo.substring(0, 99).toLowerCase(), probed.getString("info"));
        assertEquals("ProbeTag", probed.getString("class"));
        assertEquals("user-logging-test", probed.getString("userId"));
        assertEquals("1387", probed.getString("sdk"));

        Bundle plain = errorEventTagged("PlainTag");
        assertFalse("no probe without check", plain.containsKey("dns_reachable"));
        assertEquals("plain_info", plain.getString("info"));
        assertEquals("short", plain.getString("message"));
    }

    @Test
    public void anErrorIsNotSentWhenTheDnsProbeGetsNoAnswer() throws Exception {
        // The current port is saved and put back in finally, so later tests probe the usual port
        // again.
        String port = System.getProperty("pridatec.dns.port");
        int closed;
        // Binding port 0 takes a free port from the system; closing the socket at once leaves a
        // port nothing listens on, so the probe gets no answer.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("pridatec.dns.port", String.valueOf(closed));
        try {
            LogUtils.e(context, "OfflineTag", "offline", "offline_info", true);

            // A LogUtils line naming the tag shows the report has been handled; only then does the
            // missing event mean it was dropped rather than not sent yet.
            assertTrue(waitFor(() -> ShadowLog.getLogsForTag("LogUtils").stream()
                    .anyMatch(l -> l.msg.contains("tag: OfflineTag")), 10_000));
            assertTrue(ShadowLog.getLogsForTag("LogUtils").stream()
                    .anyMatch(l -> l.msg.equals("error connecting to the internet")));
            assertNull(errorEventTagged("OfflineTag"));
        } finally {
            System.setProperty("pridatec.dns.port", port);
        }
    }

    @Test
    public void eventsCarryUserSenderSdkAndLanguageAndTheSystemLanguageIsKeptOnceAUserIsKnown() throws Exception {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        // With an empty language and user id, the event falls back to en, leaves out userId, and
        // the stored language stays empty.
        Pridatec.setLanguage("");
        Pridatec.getSharedPreferences(context).edit().putString("user_id", "").commit();

        FirebaseAnalyticsHelper.getInstance(context).sendEvent("anonymous_event");
        Bundle anonymous = lastEvent(analytics, "anonymous_event");
        assertEquals("en", anonymous.getString("lang"));
        assertFalse(anonymous.containsKey("userId"));
        assertEquals("", Pridatec.getLanguage());

        Pridatec.getSharedPreferences(context).edit().putString("user_id", "user-logging-test").commit();
        Bundle given = new Bundle();
        // The caller's sdk value of 1 is expected to be replaced by the SDK's own value, as a
        // string.
        given.putLong("sdk", 1L);
        FirebaseAnalyticsHelper.getInstance(context).sendEvent("known_user_event", given);
        Bundle known = lastEvent(analytics, "known_user_event");
        assertEquals("user-logging-test", known.getString("userId"));
        assertEquals(Pridatec.getSenderId(), known.getString("senderId"));
        assertEquals("1387", known.getString("sdk"));
        assertEquals("en", known.getString("lang"));
        // Once a user id is known, sending an event also stores the system language, en here.
        assertEquals("en", Pridatec.getLanguage());
    }

    private static Bundle lastEvent(FirebaseAnalytics analytics, String name) {
        Bundle result = null;
        // The last event with the name is returned, so an event of the same name sent earlier in
        // the run does not hide this one.
        for (FirebaseAnalytics.LoggedEvent e : analytics.getLoggedEvents()) {
            if (e.name.equals(name)) {
                result = e.params;
            }
        }
        assertTrue(name + " logged", result != null);
        return result;
    }
}
