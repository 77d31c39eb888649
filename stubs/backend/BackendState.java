// Stand-in for the app's remote bot backend: the routes and rules of the stand-in served by
// Backend.java (bots from stubs/backend/bots.json, users, conversations, credits, device tokens,
// logs), kept in memory for tests and local runs. Not the vendor's server.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import com.pridatec.android.sdk.helpers.TextUtils;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend.Reply;
import backend.Backend.Request;

final class BackendState {

    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC);
    private static final Pattern REWARD_SUBJECT = Pattern.compile("^(.+?)_(\\d+)_([ab])_(.+)$");

    private final int httpPort;
    private final int mqttPort;
    private final int wsPort;
    /** bots of the data file by token, in file order */
    private final Map<String, ObjectNode> bots = new LinkedHashMap<>();
    private final JsonNode ads;
    BiConsumer<String, String> publisher;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> userByClientId = new HashMap<>();
    private final List<Conversation> conversations = new ArrayList<>();
    private final Map<String, Integer> credits = new LinkedHashMap<>();
    private final Set<String> redeemedRewards = new HashSet<>();
    private final List<ObjectNode> logs = new ArrayList<>();
    private final List<JsonNode> sendRequests = new ArrayList<>();
    private int userCounter;
    private int conversationCounter;
    private long lastCreatedAt;

    BackendState(JsonNode data, int httpPort, int mqttPort, int wsPort) {
        this.httpPort = httpPort;
        this.mqttPort = mqttPort;
        this.wsPort = wsPort;
        for (JsonNode bot : data.path("bots")) {
            bots.put(bot.path("token").asText(), (ObjectNode) bot);
        }
        this.ads = data.path("ads");
    }

    static final class User {
        final String userId;
        final Set<String> clientIds = new LinkedHashSet<>();
        final Set<String> bots = new LinkedHashSet<>();
        final Set<String> removedBots = new LinkedHashSet<>();
        final List<String> deviceTokens = new ArrayList<>();
        final ObjectNode profile = Backend.object();

        User(String userId) {
            this.userId = userId;
        }
    }

    static final class Conversation {
        String objectId;
        long createdAt;
        String botToken;
        String to;
        String clientId;
        boolean incoming;
        /** nested text as the app unwraps it: {"message":{"data":"{\"message\":\"<json>\"}"}} */
        String message;
        /** the message JSON text itself (bot message or the user's text) */
        String body;
        String category;
        int credits;
    }

    // ---------------------------------------------------------------- routing

    synchronized Reply route(Request r) throws Exception {
        String path = r.path;
        if (path.startsWith("/parse/")) {
            return parse(r, path.substring("/parse/".length()));
        }
        if (path.equals("/_backend/state")) {
            return Reply.json(200, stateNode());
        }
        if (path.startsWith("/b/")) {
            Reply reply = articleAbstract(splitPath(path.substring("/b/".length())));
            // a HEAD answer has no body
            return r.method.equals("HEAD") ? new Reply(reply.status, null, reply.contentType) : reply;
        }
        if (!path.startsWith("/v1/")) {
            return Reply.error(404, "not found: " + path);
        }
        String[] seg = splitPath(path.substring("/v1/".length()));
        String method = r.method.toUpperCase(Locale.ROOT);

        if (seg.length == 2 && seg[0].equals("ads") && seg[1].equals("init") && method.equals("POST")) {
            return adInit(r);
        }
        // every /v1/ call of the app carries the api token of a bot (the app's own or a bot's)
        if (r.apiToken == null || !bots.containsKey(r.apiToken)) {
            return Reply.error(401, "invalid api token");
        }
        if (method.equals("GET")) {
            if (seg.length == 1 && seg[0].equals("bots")) {
                return botList(null, "true".equals(r.param("featured")));
            }
            if (seg.length >= 2 && seg[0].equals("bots")) {
                switch (seg[1]) {
                    case "setup":
                        if (seg.length == 3 && seg[2].equals("encrypted")) {
                            return setup(r.apiToken);
                        }
                        break;
                    case "config":
                        if (seg.length == 2) {
                            return Reply.json(200, publicBot(bots.get(r.apiToken)));
                        }
                        if (seg.length == 3) {
                            return botByName(seg[2]);
                        }
                        break;
                    case "details":
                        if (seg.length == 3) {
                            ObjectNode bot = bots.get(seg[2]);
                            return bot == null ? Reply.error(404, "no bot with this token")
                                    : Reply.json(200, publicBot(bot));
                        }
                        break;
                    case "trending":
                        if (seg.length == 2) {
                            return trending();
                        }
                        break;
                    case "log":
                        // bots/log/<action>/ (no user id yet) has no user segment here
                        if (seg.length >= 3 && seg.length <= 5) {
                            return log(seg[2], seg.length > 3 ? seg[3] : "", seg.length == 5 ? seg[4] : null);
                        }
                        break;
                    default:
                        if (seg.length == 2) {
                            return botList(seg[1], "true".equals(r.param("featured")));
                        }
                }
            }
            if (seg.length == 1 && seg[0].equals("explore")) {
                return search(r, false);
            }
            if (seg.length == 1 && seg[0].equals("lookup")) {
                return search(r, true);
            }
            if (seg.length == 2 && seg[0].equals("content") && seg[1].equals("search")) {
                return contentSearch(r);
            }
            if (seg.length == 2 && seg[0].equals("conversations")) {
                return conversation(r.apiToken, seg[1]);
            }
        }
        if (method.equals("DELETE") && seg.length == 3 && seg[0].equals("bots")) {
            return deleteBot(seg[1], seg[2]);
        }
        if (method.equals("POST")) {
            if (seg.length == 1 && seg[0].equals("send")) {
                return send(r);
            }
            if (seg.length == 2 && seg[0].equals("coins") && seg[1].equals("reward")) {
                return reward(r);
            }
            if (seg.length == 3 && seg[0].equals("users") && seg[1].equals("token")) {
                return deviceToken(r, seg[2]);
            }
        }
        return Reply.error(404, "not found: " + r.method + " " + path);
    }

    /** Splits a path into decoded segments, ignoring empty ones ("users/token//42" has 3). */
    private static String[] splitPath(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(Backend.decode(part));
            }
        }
        return parts.toArray(new String[0]);
    }

    // ---------------------------------------------------------------- bots

    private static boolean active(JsonNode bot) {
        return bot.path("status").asInt() == 1;
    }

    /** The bot as the app's Bot model reads it: the data file's own keys are left out. */
    static ObjectNode publicBot(JsonNode bot) {
        ObjectNode copy = bot.deepCopy();
        copy.remove("setup");
        copy.remove("content");
        return copy;
    }

    private Reply setup(String token) throws Exception {
        ObjectNode bot = publicBot(bots.get(token));
        JsonNode setup = bots.get(token).path("setup");
        JsonNode firebase = setup.has("firebase") ? setup.get("firebase") : masterSetup().path("firebase");
        String parseAppId = setup.has("parse_application_id") ? setup.get("parse_application_id").asText()
                : masterSetup().path("parse_application_id").asText();

        ObjectNode config = bot.putObject("config");
        config.put("mqtt_server_url", "tcp://127.0.0.1:" + mqttPort);
        config.put("wss_server", "ws://127.0.0.1:" + wsPort + "/mqtt");
        config.put("send_message_url", "http://127.0.0.1:" + httpPort + "/v1/send");
        ObjectNode parse = config.putObject("parse");
        parse.put("applicationID", parseAppId);
        parse.put("serverURL", "http://127.0.0.1:" + httpPort + "/parse/");
        config.set("firebase", firebase.deepCopy());
        config.put("enabled", setup.path("enabled").asBoolean(true));
        config.put("premium", false);
        config.put("banned", setup.path("banned").asBoolean(false));
        config.put("master", setup.path("master").asBoolean(false));
        config.set("billing", setup.has("billing") ? setup.get("billing").deepCopy() : Backend.object());
        config.putNull("userId");
        config.put("bot_token", token);

        String json = Backend.MAPPER.writeValueAsString(bot);
        String payload = Base64.getEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        String jws = Jwts.builder()
                .setPayload(payload)
                .signWith(SignatureAlgorithm.HS512, token.getBytes(StandardCharsets.UTF_8))
                .compact();
        return Reply.text(200, jws);
    }

    private JsonNode masterSetup() {
        for (ObjectNode bot : bots.values()) {
            if (bot.path("setup").path("master").asBoolean(false)) {
                return bot.get("setup");
            }
        }
        return Backend.object();
    }

    private boolean isMaster(String token) {
        ObjectNode bot = bots.get(token);
        return bot != null && bot.path("setup").path("master").asBoolean(false);
    }

    /**
     * b/<botName>/<slug>.json: the abstract of the bot's content item whose url gives that slug (by
     * the app's TextUtils.makeSlug), its cards ("suggest") the bot's content, that item first.
     */
    private Reply articleAbstract(String[] seg) {
        for (ObjectNode bot : bots.values()) {
            if (seg.length != 2 || !bot.path("name").asText().equals(seg[0])) {
                continue;
            }
            for (JsonNode item : bot.path("content")) {
                if ((TextUtils.makeSlug(item.path("url").asText()) + ".json").equals(seg[1])) {
                    ObjectNode data = item.deepCopy();
                    ArrayNode suggest = data.putArray("suggest").add(item);
                    for (JsonNode other : bot.path("content")) {
                        if (other != item) {
                            suggest.add(other);
                        }
                    }
                    return Reply.json(200, data);
                }
            }
        }
        return Reply.error(404, "no abstract: " + String.join("/", seg));
    }

    private Reply botByName(String name) {
        for (ObjectNode bot : bots.values()) {
            if (bot.path("name").asText().equalsIgnoreCase(name) && active(bot)) {
                return Reply.json(200, publicBot(bot));
            }
        }
        return Reply.error(404, "no bot named " + name);
    }

    /**
     * GET bots[/user][?featured=true]. Without a user: the active bots (only the featured ones
     * when asked). For a user: the bots the user has talked to, then (featured=true) the featured
     * ones, minus the bots the user removed.
     */
    private Reply botList(String userId, boolean featured) {
        ArrayNode list = Backend.array();
        if (userId == null) {
            for (ObjectNode bot : bots.values()) {
                if (active(bot) && (!featured || bot.path("featured").asBoolean())) {
                    list.add(publicBot(bot));
                }
            }
            return Reply.json(200, list);
        }
        User user = users.get(userId);
        Set<String> tokens = new LinkedHashSet<>();
        if (user != null) {
            tokens.addAll(user.bots);
        }
        if (featured) {
            for (ObjectNode bot : bots.values()) {
                if (bot.path("featured").asBoolean()) {
                    tokens.add(bot.path("token").asText());
                }
            }
        }
        if (user != null) {
            tokens.removeAll(user.removedBots);
        }
        for (String token : tokens) {
            ObjectNode bot = bots.get(token);
            if (bot != null && active(bot)) {
                list.add(publicBot(bot));
            }
        }
        return Reply.json(200, list);
    }

    /** DELETE bots/{user}/{token}: true when the bot was in the user's list, false otherwise. */
    private Reply deleteBot(String userId, String token) {
        ObjectNode bot = bots.get(token);
        if (bot == null) {
            return Reply.error(404, "no bot with this token");
        }
        User user = users.computeIfAbsent(userId, User::new);
        boolean listed = user.bots.contains(token) || bot.path("featured").asBoolean();
        boolean removed = listed && user.removedBots.add(token);
        user.bots.remove(token);
        return Reply.json(200, removed);
    }

    /** Trending: active bots ranked by the number of conversation rows, then by last update. */
    private Reply trending() {
        Map<String, Integer> counts = new HashMap<>();
        for (Conversation c : conversations) {
            counts.merge(c.botToken, 1, Integer::sum);
        }
        List<ObjectNode> ranked = new ArrayList<>();
        for (ObjectNode bot : bots.values()) {
            if (active(bot)) {
                ranked.add(bot);
            }
        }
        ranked.sort(Comparator.<ObjectNode>comparingInt(b -> -counts.getOrDefault(b.path("token").asText(), 0))
                .thenComparingLong(b -> -b.path("updated").asLong()));
        ArrayNode list = Backend.array();
        int rank = 1;
        for (ObjectNode bot : ranked) {
            ObjectNode item = list.addObject();
            item.put("rank", rank++);
            item.put("name", bot.path("name").asText());
            item.put("displayName", bot.path("displayName").asText());
            item.put("description", bot.path("description").asText());
            item.put("image_url", bot.path("image_url").asText());
            item.put("url", bot.path("url").asText());
            item.put("conversations", counts.getOrDefault(bot.path("token").asText(), 0));
        }
        return Reply.json(200, list);
    }

    private Reply log(String action, String userId, String messageId) {
        ObjectNode entry = Backend.object();
        entry.put("action", action);
        entry.put("user", userId);
        if (messageId != null) {
            entry.put("id", messageId);
        }
        entry.put("at", ISO.format(Instant.now()));
        logs.add(entry);
        int count = 0;
        for (ObjectNode e : logs) {
            if (e.path("action").asText().equals(action) && e.path("user").asText().equals(userId)) {
                count++;
            }
        }
        return Reply.json(200, count);
    }

    /**
     * explore (every word of q in name, display name, description, type or keywords) and lookup
     * (q in name or display name); active bots only, featured first, paged by skip/limit.
     */
    private Reply search(Request r, boolean lookup) {
        String q = r.param("q") == null ? "" : r.param("q").trim().toLowerCase(Locale.ROOT);
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode bot : bots.values()) {
            if (!active(bot)) {
                continue;
            }
            String names = (bot.path("name").asText() + " " + bot.path("displayName").asText()).toLowerCase(Locale.ROOT);
            boolean match;
            if (lookup) {
                match = q.isEmpty() || names.contains(q);
            } else {
                StringBuilder text = new StringBuilder(names).append(' ')
                        .append(bot.path("description").asText()).append(' ').append(bot.path("type").asText());
                for (JsonNode k : bot.path("keywords")) {
                    text.append(' ').append(k.asText());
                }
                String haystack = text.toString().toLowerCase(Locale.ROOT);
                match = true;
                for (String word : q.split("\\s+")) {
                    if (!word.isEmpty() && !haystack.contains(word)) {
                        match = false;
                    }
                }
            }
            if (match) {
                found.add(bot);
            }
        }
        found.sort(Comparator.<ObjectNode, Boolean>comparing(b -> !b.path("featured").asBoolean())
                .thenComparing(b -> b.path("name").asText()));
        ArrayNode list = Backend.array();
        for (ObjectNode bot : page(found, r.intParam("skip", 0), r.intParam("limit", 20))) {
            list.add(publicBot(bot));
        }
        return Reply.json(200, list);
    }

    private static <T> List<T> page(List<T> all, int skip, int limit) {
        if (limit <= 0) {
            limit = 20;
        }
        int from = Math.min(Math.max(skip, 0), all.size());
        return all.subList(from, Math.min(all.size(), from + limit));
    }

    /**
     * content/search: the feed of the bot whose token is the api_token (of every bot for the
     * master app token), filtered by q (every word in title, sub title, content, author or
     * tags), newest first, paged by skip/limit.
     */
    private Reply contentSearch(Request r) {
        String q = r.param("q") == null ? "" : r.param("q").trim().toLowerCase(Locale.ROOT);
        boolean all = isMaster(r.apiToken);
        List<JsonNode> items = new ArrayList<>();
        for (ObjectNode bot : bots.values()) {
            if (!all && !bot.path("token").asText().equals(r.apiToken)) {
                continue;
            }
            for (JsonNode item : bot.path("content")) {
                StringBuilder text = new StringBuilder();
                for (String key : new String[]{"title", "sub_title", "content", "author"}) {
                    text.append(item.path(key).asText()).append(' ');
                }
                for (JsonNode tag : item.path("tags")) {
                    text.append(tag.asText()).append(' ');
                }
                String haystack = text.toString().toLowerCase(Locale.ROOT);
                boolean match = true;
                for (String word : q.split("\\s+")) {
                    if (!word.isEmpty() && !haystack.contains(word)) {
                        match = false;
                    }
                }
                if (match) {
                    items.add(item);
                }
            }
        }
        items.sort(Comparator.comparingLong(i -> -i.path("dateLong").asLong()));
        ArrayNode list = Backend.array();
        for (JsonNode item : page(items, r.intParam("skip", 0), r.intParam("limit", 10))) {
            ObjectNode copy = item.deepCopy();
            if (!copy.has("tags")) {
                copy.putArray("tags");
            }
            list.add(copy);
        }
        return Reply.json(200, list);
    }

    // ---------------------------------------------------------------- users, send, conversations

    private User user(String userId) {
        return users.computeIfAbsent(userId, User::new);
    }

    private Reply deviceToken(Request r, String userId) {
        JsonNode body;
        try {
            body = Backend.MAPPER.readTree(r.body);
        } catch (Exception e) {
            return Reply.error(400, "invalid JSON body");
        }
        String token = body == null ? "" : body.path("token").asText("");
        if (token.isEmpty()) {
            return Reply.error(400, "token required");
        }
        User user = user(userId);
        user.deviceTokens.remove(token);
        user.deviceTokens.add(token);
        user.profile.put("token_source", body.path("source").asText(""));
        ObjectNode answer = Backend.object();
        answer.put("status", "ok");
        answer.put("userId", userId);
        answer.put("tokens", user.deviceTokens.size());
        return Reply.json(200, answer);
    }

    /**
     * POST send (the bot's send_message_url): records the user's message, assigns a user id when
     * none is sent, computes the bot's reply, stores both as conversations and publishes the reply
     * on "<clientId>/<botToken>" after a typing_on.
     */
    private Reply send(Request r) {
        ObjectNode bot = bots.get(r.apiToken);
        if (!active(bot)) {
            return Reply.error(403, "bot is not active");
        }
        JsonNode body;
        try {
            body = Backend.MAPPER.readTree(r.body);
        } catch (Exception e) {
            return Reply.error(400, "invalid JSON body");
        }
        if (body == null || !body.isObject()) {
            return Reply.error(400, "JSON object expected");
        }
        sendRequests.add(body);
        String botToken = body.path("bot_token").asText("");
        if (!botToken.isEmpty() && !botToken.equals(r.apiToken)) {
            return Reply.error(400, "bot_token does not match api_token");
        }
        String clientId = body.path("clientId").asText("");
        if (clientId.isEmpty()) {
            return Reply.error(400, "clientId required");
        }
        String text = body.path("text").asText("");
        String payload = body.path("payload").asText("");
        if (text.isEmpty() && payload.isEmpty()) {
            return Reply.error(400, "text or payload required");
        }

        String userId = body.path("userId").asText("");
        if (userId.isEmpty() || "null".equals(userId)) {
            userId = userByClientId.get(clientId);
        }
        if (userId == null) {
            userId = "user-" + (++userCounter);
        }
        User user = user(userId);
        user.clientIds.add(clientId);
        userByClientId.put(clientId, userId);
        user.bots.add(r.apiToken);
        user.removedBots.remove(r.apiToken);
        for (String key : new String[]{"first_name", "last_name", "email", "picture", "lang", "referrer",
                "latitude", "longitude", "device_token"}) {
            if (!body.path(key).asText("").isEmpty()) {
                user.profile.put(key, body.path(key).asText());
            }
        }

        ObjectNode userMessage = Backend.object();
        userMessage.put("text", text);
        if (!payload.isEmpty()) {
            userMessage.put("payload", payload);
        }
        Conversation in = store(r.apiToken, userId, clientId, true, userMessage.toString(), "chat");

        int balance = credits.getOrDefault(creditKey(userId, r.apiToken), 0);
        String firstName = user.profile.path("first_name").asText("");
        ObjectNode reply = BotReplies.reply(bot, text, payload, firstName, userId, balance,
                "c" + (conversationCounter + 1));
        String category = reply.path("data").path("category").asText("chat");
        Conversation out = store(r.apiToken, userId, clientId, false, reply.toString(), category);

        publishReply(clientId, out);

        ObjectNode answer = Backend.object();
        answer.put("status", "sent");
        answer.put("userId", userId);
        answer.put("id", in.objectId);
        return Reply.json(200, answer);
    }

    private Conversation store(String botToken, String userId, String clientId, boolean incoming,
                               String body, String category) {
        Conversation c = new Conversation();
        c.objectId = "c" + (++conversationCounter);
        lastCreatedAt = Math.max(System.currentTimeMillis(), lastCreatedAt + 1);
        c.createdAt = lastCreatedAt;
        c.botToken = botToken;
        c.to = userId;
        c.clientId = clientId;
        c.incoming = incoming;
        c.body = body;
        c.category = category;
        c.credits = credits.getOrDefault(creditKey(userId, botToken), 0);
        ObjectNode data = Backend.object();
        data.put("message", body);
        ObjectNode inner = Backend.object();
        inner.put("data", data.toString());
        ObjectNode outer = Backend.object();
        outer.set("message", inner);
        c.message = outer.toString();
        conversations.add(c);
        return c;
    }

    private void publishReply(String clientId, Conversation reply) {
        if (publisher == null) {
            return;
        }
        String topic = clientId + "/" + reply.botToken;
        ObjectNode typing = Backend.object();
        typing.put("bot_token", reply.botToken);
        typing.put("sender_action", "typing_on");
        ObjectNode message = Backend.object();
        message.put("id", reply.objectId);
        message.put("bot_token", reply.botToken);
        message.put("message", reply.body);
        message.put("category", reply.category);
        message.put("credits", reply.credits);
        message.put("to", reply.to);
        Thread thread = new Thread(() -> {
            try {
                publisher.accept(topic, typing.toString());
                Thread.sleep(150);
                publisher.accept(topic, message.toString());
            } catch (Exception e) {
                System.err.println("stand-in backend: publish failed: " + e);
            }
        }, "stand-in-backend-publish");
        thread.setDaemon(true);
        thread.start();
    }

    /** GET conversations/{id} in the nesting NotificationWorker unwraps. */
    private Reply conversation(String apiToken, String id) {
        for (Conversation c : conversations) {
            if (c.objectId.equals(id)) {
                if (!c.botToken.equals(apiToken) && !isMaster(apiToken)) {
                    return Reply.error(403, "conversation of another bot");
                }
                ObjectNode answer = Backend.object();
                answer.put("message", c.message);
                answer.put("clientId", c.clientId);
                answer.put("to", c.to);
                answer.put("credits", c.credits);
                answer.put("bot_token", c.botToken);
                return Reply.json(200, answer);
            }
        }
        return Reply.error(404, "no conversation " + id);
    }

    // ---------------------------------------------------------------- credits

    private static String creditKey(String userId, String botToken) {
        return userId + "|" + botToken;
    }

    /**
     * POST coins/reward {"raw": jws}: the JWS must be signed (HS) with the bytes of the bot token
     * sent as api_token, its subject "<userId>_<N>_<a|b>_<ref>" (a = ad reward, b = purchase); each
     * token is redeemed once.
     */
    private Reply reward(Request r) {
        String raw;
        try {
            raw = Backend.MAPPER.readTree(r.body).path("raw").asText("");
        } catch (Exception e) {
            return Reply.error(400, "invalid JSON body");
        }
        if (raw.isEmpty()) {
            return Reply.error(400, "raw required");
        }
        Claims claims;
        try {
            claims = Jwts.parser()
                    .setSigningKey(r.apiToken.getBytes(StandardCharsets.UTF_8))
                    .parseClaimsJws(raw)
                    .getBody();
        } catch (Exception e) {
            return Reply.error(401, "invalid reward token: " + e.getMessage());
        }
        Matcher m = REWARD_SUBJECT.matcher(claims.getSubject() == null ? "" : claims.getSubject());
        if (!m.matches()) {
            return Reply.error(400, "invalid reward subject");
        }
        String userId = m.group(1);
        int amount;
        try {
            amount = Integer.parseInt(m.group(2));
        } catch (NumberFormatException e) {
            return Reply.error(400, "invalid credit amount");
        }
        if (amount <= 0 || "null".equals(userId)) {
            return Reply.error(400, "invalid reward subject");
        }
        if (!redeemedRewards.add(r.apiToken + "|" + m.group(3) + "|" + m.group(4) + "|" + userId)) {
            return Reply.error(409, "reward already redeemed");
        }
        user(userId);
        int balance = credits.merge(creditKey(userId, r.apiToken), amount, Integer::sum);
        ObjectNode answer = Backend.object();
        answer.put("status", "credited");
        answer.put("userId", userId);
        answer.put("bot_token", r.apiToken);
        answer.put("source", m.group(3).equals("a") ? "ad" : "purchase");
        answer.put("credits", amount);
        answer.put("balance", balance);
        return Reply.json(200, answer);
    }

    // ---------------------------------------------------------------- Parse-style query

    /**
     * GET classes/Conversation?where=&order=&limit=&skip=&keys=&count=1 answered from the stored
     * conversations (the only class the app reads).
     */
    private Reply parse(Request r, String rest) throws Exception {
        if (r.parseAppId == null || !knownParseAppIds().contains(r.parseAppId)) {
            ObjectNode error = Backend.object();
            error.put("error", "unauthorized");
            return Reply.json(401, error);
        }
        String[] seg = splitPath(rest);
        // Parse Server also creates, updates and deletes objects, fetches a single object by its
        // id under classes/<name>/<id>, and serves other routes, but this stub only answers a GET
        // query on classes/<name> and returns 400 with code 119 for every other request.
        if (!r.method.equalsIgnoreCase("GET") || seg.length != 2 || !seg[0].equals("classes")) {
            ObjectNode error = Backend.object();
            error.put("code", 119);
            error.put("error", "operation not supported by the stand-in");
            return Reply.json(400, error);
        }
        List<ObjectNode> rows = new ArrayList<>();
        if (seg[1].equals("Conversation")) {
            for (Conversation c : conversations) {
                rows.add(row(c));
            }
        }
        JsonNode where = r.param("where") == null || r.param("where").isEmpty() ? Backend.object()
                : Backend.MAPPER.readTree(r.param("where"));
        List<ObjectNode> matched = new ArrayList<>();
        for (ObjectNode row : rows) {
            if (ParseWhere.matches(row, where)) {
                matched.add(row);
            }
        }
        String order = r.param("order");
        if (order != null && !order.isEmpty()) {
            Comparator<ObjectNode> comparator = null;
            for (String key : order.split(",")) {
                boolean desc = key.startsWith("-");
                String field = desc ? key.substring(1) : key;
                Comparator<ObjectNode> c = (a, b) -> ParseWhere.compare(a.get(field), b.get(field));
                if (desc) {
                    c = c.reversed();
                }
                comparator = comparator == null ? c : comparator.thenComparing(c);
            }
            matched.sort(comparator);
        }
        int limit = r.intParam("limit", 100);
        int skip = Math.max(0, r.intParam("skip", 0));
        ArrayNode results = Backend.array();
        String keys = r.param("keys");
        for (int i = skip; i < matched.size() && results.size() < limit; i++) {
            ObjectNode row = matched.get(i);
            if (keys != null && !keys.isEmpty()) {
                Set<String> wanted = new HashSet<>();
                for (String k : keys.split(",")) {
                    wanted.add(k.trim());
                }
                wanted.add("objectId");
                wanted.add("createdAt");
                wanted.add("updatedAt");
                Iterator<String> names = row.fieldNames();
                while (names.hasNext()) {
                    if (!wanted.contains(names.next())) {
                        names.remove();
                    }
                }
            }
            results.add(row);
        }
        ObjectNode answer = Backend.object();
        answer.set("results", results);
        if ("1".equals(r.param("count"))) {
            answer.put("count", matched.size());
        }
        return Reply.json(200, answer);
    }

    private Set<String> knownParseAppIds() {
        Set<String> ids = new HashSet<>();
        ids.add(masterSetup().path("parse_application_id").asText());
        for (ObjectNode bot : bots.values()) {
            if (bot.path("setup").has("parse_application_id")) {
                ids.add(bot.path("setup").path("parse_application_id").asText());
            }
        }
        return ids;
    }

    private static ObjectNode row(Conversation c) {
        ObjectNode row = Backend.object();
        row.put("objectId", c.objectId);
        row.put("createdAt", ISO.format(Instant.ofEpochMilli(c.createdAt)));
        row.put("updatedAt", ISO.format(Instant.ofEpochMilli(c.createdAt)));
        row.put("bot_token", c.botToken);
        row.put("to", c.to);
        row.put("clientId", c.clientId);
        if (c.incoming) {
            // only the user's own messages carry the key (the app skips rows that have it)
            row.put("incoming", true);
        }
        row.put("message", c.message);
        row.put("credits", c.credits);
        return row;
    }

    // ---------------------------------------------------------------- GreedyGame ad init

    /**
     * POST ads/init {"app_id","unit_id"} for the GreedyGame stand-in: 400 without an app id, else
     * the campaigns of the data file naming the unit or, when none names it, those for every unit
     * ("*"); 204 when none.
     */
    private Reply adInit(Request r) {
        JsonNode body;
        try {
            body = Backend.MAPPER.readTree(r.body);
        } catch (Exception e) {
            return Reply.error(400, "invalid JSON body");
        }
        String appId = body == null ? "" : body.path("app_id").asText("");
        String unitId = body == null ? "" : body.path("unit_id").asText("");
        if (appId.isEmpty() || unitId.isEmpty()) {
            return Reply.error(400, "app_id and unit_id required");
        }
        ObjectNode answer = Backend.object();
        ArrayNode list = answer.putArray("ads");
        boolean ownCampaigns = false;
        for (JsonNode campaign : ads.path("campaigns")) {
            ownCampaigns |= contains(campaign.path("units"), unitId);
        }
        for (JsonNode campaign : ads.path("campaigns")) {
            // a unit with campaigns of its own gets only those; the others get the "*" ones
            if (ownCampaigns ? contains(campaign.path("units"), unitId) : contains(campaign.path("units"), "*")) {
                ObjectNode ad = list.addObject();
                ad.put("id", campaign.path("id").asText());
                ad.put("campaign_id", campaign.path("campaign_id").asText());
                ObjectNode partner = ad.putObject("partner");
                if (campaign.has("fill_type")) {
                    partner.put("fill_type", campaign.get("fill_type").asText());
                }
            }
        }
        return list.size() == 0 ? Reply.noContent() : Reply.json(200, answer);
    }

    private static boolean contains(JsonNode array, String value) {
        for (JsonNode v : array) {
            if (v.asText().equals(value)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- state (for tests)

    private ObjectNode stateNode() {
        ObjectNode state = Backend.object();
        ObjectNode usersNode = state.putObject("users");
        for (User u : users.values()) {
            ObjectNode node = usersNode.putObject(u.userId);
            ArrayNode clientIds = node.putArray("clientIds");
            u.clientIds.forEach(clientIds::add);
            ArrayNode botsNode = node.putArray("bots");
            u.bots.forEach(botsNode::add);
            ArrayNode removed = node.putArray("removedBots");
            u.removedBots.forEach(removed::add);
            ArrayNode tokens = node.putArray("deviceTokens");
            u.deviceTokens.forEach(tokens::add);
            node.set("profile", u.profile);
        }
        ArrayNode conv = state.putArray("conversations");
        for (Conversation c : conversations) {
            ObjectNode row = row(c);
            row.put("body", c.body);
            row.put("category", c.category);
            conv.add(row);
        }
        ObjectNode creditsNode = state.putObject("credits");
        credits.forEach(creditsNode::put);
        ArrayNode logsNode = state.putArray("logs");
        logs.forEach(logsNode::add);
        ArrayNode sends = state.putArray("sendRequests");
        sendRequests.forEach(sends::add);
        return state;
    }
}
