package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Rules of the stand-in backend, over its HTTP and MQTT interfaces. */
public class BackendTest {

    private static final String APP_TOKEN =
            "test-api-token-0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    private static final String WEATHER =
            "bot-token-weather-00000000000000000000000000000000000000000000000000000000000001";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static Backend backend;

    @BeforeClass
    public static void start() {
        backend = Backend.ensureStarted();
    }

    @Test
    public void setupIsAJwsOfTheBase64BotWithALocalConfig() throws Exception {
        Answer answer = call("GET", "bots/setup/encrypted", APP_TOKEN, null);
        assertEquals(200, answer.code);

        Jwt<?, ?> jws = Jwts.parser().setSigningKey(APP_TOKEN.getBytes(StandardCharsets.UTF_8)).parse(answer.body);
        JsonNode bot = MAPPER.readTree(Base64.getDecoder().decode(jws.getBody().toString()));
        JsonNode config = bot.get("config");

        assertEquals(APP_TOKEN, config.get("bot_token").asText());
        assertEquals("tcp://127.0.0.1:" + backend.mqttPort(), config.get("mqtt_server_url").asText());
        assertEquals(backend.apiBase() + "send", config.get("send_message_url").asText());
        assertTrue(config.get("master").asBoolean());
        assertFalse(config.get("premium").asBoolean());
        assertFalse(bot.has("content"));
    }

    @Test
    public void requestsWithoutAKnownApiTokenAreRefused() throws Exception {
        assertEquals(401, call("GET", "bots", null, null).code);
        assertEquals(401, call("GET", "bots", "not-a-bot-token", null).code);
    }

    @Test
    public void sendAssignsAUserIdAndPublishesTypingThenTheComputedReply() throws Exception {
        String clientId = "client-" + UUID.randomUUID();
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        MqttClient mqtt = new MqttClient(backend.mqttUrl(), clientId, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        mqtt.connect(options);
        mqtt.subscribe(clientId + "/#", 1, (topic, message) -> received.add(topic + " " + new String(message.getPayload(), StandardCharsets.UTF_8)));
        try {
            Answer answer = call("POST", "send", APP_TOKEN,
                    "{\"clientId\":\"" + clientId + "\",\"text\":\"send me a picture\",\"bot_token\":\"" + APP_TOKEN + "\"}");
            assertEquals(200, answer.code);
            String userId = MAPPER.readTree(answer.body).get("userId").asText();
            assertFalse(userId.isEmpty());

            String typing = received.poll(10, TimeUnit.SECONDS);
            assertTrue(typing, typing.startsWith(clientId + "/" + APP_TOKEN + " ") && typing.contains("typing_on"));
            String published = received.poll(10, TimeUnit.SECONDS);
            JsonNode payload = MAPPER.readTree(published.substring(published.indexOf(' ') + 1));
            assertEquals(userId, payload.get("to").asText());
            JsonNode message = MAPPER.readTree(payload.get("message").asText());
            assertEquals("http://127.0.0.1/static/pridatec.png", message.get("imageUrl").asText());

            // the same reply through conversations/{id}, nested as NotificationWorker unwraps it
            Answer stored = call("GET", "conversations/" + payload.get("id").asText(), APP_TOKEN, null);
            JsonNode outer = MAPPER.readTree(stored.body);
            JsonNode data = MAPPER.readTree(MAPPER.readTree(outer.get("message").asText()).get("message").get("data").asText());
            assertEquals(payload.get("message").asText(), data.get("message").asText());
            assertEquals(clientId, outer.get("clientId").asText());

            // a second send from the same client keeps the user id
            Answer again = call("POST", "send", APP_TOKEN, "{\"clientId\":\"" + clientId + "\",\"text\":\"hi\"}");
            assertEquals(userId, MAPPER.readTree(again.body).get("userId").asText());
        } finally {
            mqtt.disconnect();
            mqtt.close();
        }
    }

    @Test
    public void sendWithoutClientIdOrTextIsRejected() throws Exception {
        assertEquals(400, call("POST", "send", APP_TOKEN, "{\"text\":\"hi\"}").code);
        assertEquals(400, call("POST", "send", APP_TOKEN, "{\"clientId\":\"c\"}").code);
        assertEquals(400, call("POST", "send", APP_TOKEN,
                "{\"clientId\":\"c\",\"text\":\"hi\",\"bot_token\":\"" + WEATHER + "\"}").code);
    }

    @Test
    public void anEarnTokenCreditsOnceAndOnlyWithTheBotTokenSignature() throws Exception {
        String clientId = "earn-" + UUID.randomUUID();
        String userId = MAPPER.readTree(call("POST", "send", APP_TOKEN,
                "{\"clientId\":\"" + clientId + "\",\"text\":\"earn coins\"}").body).get("userId").asText();
        String jws = earnToken(clientId);

        Answer first = call("POST", "coins/reward", APP_TOKEN, "{\"raw\":\"" + jws + "\"}");
        assertEquals(200, first.code);
        assertEquals(BotReplies.AD_REWARD_CREDITS, MAPPER.readTree(first.body).get("balance").asInt());
        assertEquals(409, call("POST", "coins/reward", APP_TOKEN, "{\"raw\":\"" + jws + "\"}").code);
        // a token signed for one bot does not credit through another
        assertEquals(401, call("POST", "coins/reward", WEATHER, "{\"raw\":\"" + jws + "\"}").code);

        String bought = Jwts.builder().setSubject(userId + "_99_b_purchase-1")
                .signWith(SignatureAlgorithm.HS512, APP_TOKEN.getBytes(StandardCharsets.UTF_8)).compact();
        Answer purchase = call("POST", "coins/reward", APP_TOKEN, "{\"raw\":\"" + bought + "\"}");
        assertEquals(BotReplies.AD_REWARD_CREDITS + 99, MAPPER.readTree(purchase.body).get("balance").asInt());
    }

    private String earnToken(String clientId) throws Exception {
        String where = "{\"clientId\":\"" + clientId + "\"}";
        JsonNode results = MAPPER.readTree(parse("where=" + URLEncoder.encode(where, "UTF-8") + "&order=-createdAt&limit=1").body)
                .get("results");
        JsonNode data = MAPPER.readTree(MAPPER.readTree(results.get(0).get("message").asText()).get("message").get("data").asText());
        JsonNode message = MAPPER.readTree(data.get("message").asText());
        assertEquals("earn", message.get("buttons").get(0).get("type").asText());
        return message.get("buttons").get(0).get("payload").asText();
    }

    @Test
    public void parseQueryFiltersOrdersSelectsKeysAndCounts() throws Exception {
        String clientId = "parse-" + UUID.randomUUID();
        call("POST", "send", APP_TOKEN, "{\"clientId\":\"" + clientId + "\",\"text\":\"one\"}");
        call("POST", "send", APP_TOKEN, "{\"clientId\":\"" + clientId + "\",\"text\":\"two\"}");
        String where = "{\"clientId\":\"" + clientId + "\",\"createdAt\":{\"$gte\":{\"__type\":\"Date\",\"iso\":\"2000-01-01T00:00:00.000Z\"}}}";

        JsonNode answer = MAPPER.readTree(parse("where=" + URLEncoder.encode(where, "UTF-8")
                + "&order=-createdAt&limit=3&keys=bot_token,to,incoming&count=1").body);

        assertEquals(4, answer.get("count").asInt());
        JsonNode results = answer.get("results");
        assertEquals(3, results.size());
        // newest first: the bot's reply to "two" (no "incoming" key), then the user's "two"
        assertFalse(results.get(0).has("incoming"));
        assertTrue(results.get(1).get("incoming").asBoolean());
        assertFalse(results.get(0).has("message"));
        assertTrue(results.get(0).get("createdAt").asText().compareTo(results.get(1).get("createdAt").asText()) > 0);

        String future = "{\"clientId\":\"" + clientId + "\",\"createdAt\":{\"$gte\":{\"__type\":\"Date\",\"iso\":\"2999-01-01T00:00:00.000Z\"}}}";
        assertEquals(0, MAPPER.readTree(parse("where=" + URLEncoder.encode(future, "UTF-8") + "&count=1").body).get("count").asInt());
    }

    @Test
    public void aRemovedBotLeavesTheUsersListAndFeaturedBots() throws Exception {
        String userId = MAPPER.readTree(call("POST", "send", WEATHER,
                "{\"clientId\":\"del-" + UUID.randomUUID() + "\",\"text\":\"rain?\"}").body).get("userId").asText();
        assertTrue(call("GET", "bots/" + userId + "?featured=true", APP_TOKEN, null).body.contains(WEATHER));

        Answer deleted = call("DELETE", "bots/" + userId + "/" + WEATHER, APP_TOKEN, null);
        assertEquals("true", deleted.body);
        assertFalse(call("GET", "bots/" + userId + "?featured=true", APP_TOKEN, null).body.contains(WEATHER));
        assertEquals("false", call("DELETE", "bots/" + userId + "/" + WEATHER, APP_TOKEN, null).body);
        assertEquals(404, call("DELETE", "bots/" + userId + "/no-such-bot", APP_TOKEN, null).code);
    }

    @Test
    public void adInitAnswersByUnit() throws Exception {
        assertEquals(400, call("POST", "ads/init", null, "{\"unit_id\":\"u\"}").code);
        assertEquals(204, call("POST", "ads/init", null, "{\"app_id\":\"a\",\"unit_id\":\"blocked-unit\"}").code);
        assertEquals("{\"ads\":[]}", call("POST", "ads/init", null, "{\"app_id\":\"a\",\"unit_id\":\"empty-unit\"}").body);
        assertTrue(call("POST", "ads/init", null, "{\"app_id\":\"a\",\"unit_id\":\"banner-1\"}").body.contains("house-campaign-1"));
    }

    private Answer parse(String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.httpPort()
                + "/parse/classes/Conversation?" + query).openConnection();
        c.setRequestProperty("X-Parse-Application-Id", "pridatec-local-parse");
        return read(c);
    }

    private static final class Answer {
        final int code;
        final String body;

        Answer(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private Answer call(String method, String path, String apiToken, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.apiBase() + path).openConnection();
        c.setRequestMethod(method);
        if (apiToken != null) {
            c.setRequestProperty("api_token", apiToken);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return read(c);
    }

    private static Answer read(HttpURLConnection c) throws Exception {
        int code = c.getResponseCode();
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = stream.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        }
        c.disconnect();
        return new Answer(code, new String(out.toByteArray(), StandardCharsets.UTF_8));
    }
}
