// Stand-in for the bots behind the app's remote backend: computes a bot's reply (JSON with the
// SDK's Message fields) from what the user sent, so that every message kind (text, image,
// buttons, elements, quick replies, choice options, earn/buy buttons, alerts) can be asked for by
// keyword. Used by the stand-in backend (Backend.java) only; not a real bot.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;

final class BotReplies {

    /** Credits granted by one watched rewarded ad (the "earn" button). */
    static final int AD_REWARD_CREDITS = 5;

    private BotReplies() {
    }

    /**
     * @param payload  a button/quick-reply payload (takes precedence over the text)
     * @param replyId  id the reply will get (used as the reference of an earn token)
     */
    static ObjectNode reply(JsonNode bot, String text, String payload, String firstName, String userId,
                            int balance, String replyId) {
        String ask = (payload.isEmpty() ? text : payload).toLowerCase(Locale.ROOT);
        String name = bot.path("displayName").asText(bot.path("name").asText());
        ObjectNode m = Backend.object();
        String category = "chat";

        if (has(ask, "image", "photo", "picture")) {
            m.put("text", "Here is a picture of " + name);
            m.put("imageUrl", bot.path("image_url").asText());
        } else if (has(ask, "button")) {
            m.put("text", "Pick one:");
            ArrayNode buttons = m.putArray("buttons");
            button(buttons, "Open website", "web_url", "", encode(bot.path("url").asText()));
            button(buttons, "Say hello", "postback", "HELLO", "");
        } else if (has(ask, "card", "element", "carousel", "news")) {
            ArrayNode elements = m.putArray("elements");
            for (JsonNode item : bot.path("content")) {
                if (elements.size() == 3) {
                    break;
                }
                ObjectNode e = elements.addObject();
                e.put("title", item.path("title").asText());
                e.put("subtitle", item.path("sub_title").asText());
                e.put("imageUrl", item.path("image").asText());
                e.put("actionUrl", item.path("url").asText());
                button(e.putArray("buttons"), "Read", "web_url", "", encode(item.path("url").asText()));
            }
            m.put("text", elements.size() == 0 ? name + " has no cards yet" : "Latest from " + name);
            if (elements.size() == 0) {
                m.remove("elements");
            }
        } else if (has(ask, "quick")) {
            m.put("text", "Choose a topic:");
            ArrayNode replies = m.putArray("quick_replies");
            for (JsonNode keyword : bot.path("keywords")) {
                ObjectNode q = replies.addObject();
                q.put("title", keyword.asText());
                q.put("payload", keyword.asText().toUpperCase(Locale.ROOT));
                q.put("content_type", "text");
                q.put("url", "");
            }
        } else if (has(ask, "option", "choice", "select")) {
            m.put("text", "Select an option:");
            ObjectNode b = button(m.putArray("buttons"), "Options", ask.contains("select") ? "select" : "choice", "", "");
            ArrayNode options = b.putArray("options");
            for (JsonNode keyword : bot.path("keywords")) {
                ObjectNode o = options.addObject();
                o.put("title", keyword.asText());
                o.put("payload", keyword.asText().toUpperCase(Locale.ROOT));
            }
        } else if (has(ask, "earn", "reward", "coin")) {
            // the payload is the reward token the app posts back to coins/reward after the ad
            String jws = Jwts.builder()
                    .setSubject(userId + "_" + AD_REWARD_CREDITS + "_a_" + replyId)
                    .setExpiration(new Date(System.currentTimeMillis() + 24L * 3600 * 1000))
                    .signWith(SignatureAlgorithm.HS512, bot.path("token").asText().getBytes(StandardCharsets.UTF_8))
                    .compact();
            m.put("text", "Watch an ad to earn " + AD_REWARD_CREDITS + " credits");
            button(m.putArray("buttons"), "Watch an ad", "earn", jws, "");
        } else if (has(ask, "buy")) {
            m.put("text", "Buy credits to keep chatting");
            button(m.putArray("buttons"), "Buy credits", "buy", "BUY_CREDITS", "");
        } else if (has(ask, "balance", "credit")) {
            m.put("text", "You have " + balance + " credits");
        } else if (has(ask, "input", "feedback")) {
            m.put("text", "Tell us more");
            button(m.putArray("buttons"), "Write feedback", "input", "FEEDBACK", "");
        } else if (has(ask, "alert", "notification")) {
            category = "notifications";
            m.put("text", "Alert from " + name + ": " + (text.isEmpty() ? payload : text));
        } else if (has(ask, "get_started", "hello", "hi", "start")) {
            m.put("text", "Hi" + (firstName.isEmpty() ? "" : " " + firstName) + "! "
                    + bot.path("description").asText());
        } else {
            m.put("text", "You said: " + (text.isEmpty() ? payload : text));
        }
        m.putObject("data").put("category", category);
        return m;
    }

    /** true when one of the words occurs in the text as a word or word prefix */
    private static boolean has(String text, String... words) {
        for (String word : words) {
            if (text.matches("(?s).*\\b" + word + ".*")) {
                return true;
            }
        }
        return false;
    }

    private static ObjectNode button(ArrayNode buttons, String title, String type, String payload, String url) {
        ObjectNode b = buttons.addObject();
        b.put("title", title);
        b.put("payload", payload);
        b.put("type", type);
        b.put("url", url);
        return b;
    }

    /** web_url button urls are sent URL-encoded (the app decodes them before opening) */
    private static String encode(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
            return url;
        }
    }
}
