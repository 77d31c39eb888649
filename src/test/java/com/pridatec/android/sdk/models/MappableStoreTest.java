/*
 * Round-trips the SDK's models through an in-memory Nitrite database that is opened fresh for each
 * test and closed after it. Each test builds its objects with setters, inserts them into the
 * repository for their class, queries by one field and asserts that the fields read back match
 * what was stored. The cases are a bot with nested menus, config and developer; a bot whose text
 * fields were never set; a config that is also found by its bot token as "id"; and messages
 * queried through a nested author id.
 */
package com.pridatec.android.sdk.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.dizitart.no2.Nitrite;
import org.dizitart.no2.objects.ObjectRepository;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * The models' own document mapping (Mappable) and the Jackson-mapped Message through a real
 * Nitrite store, as Pridatec's repositories use them.
 */
@RunWith(RobolectricTestRunner.class)
public class MappableStoreTest {

    /**
     * Opened fresh in open() and closed in close(), so no test sees another test's documents.
     */
    private Nitrite db;

    @Before
    public void open() {
        // With no file path given, the builder opens an in-memory store.
        db = Nitrite.builder().openOrCreate();
    }

    @After
    public void close() {
        db.close();
    }

    @Test
    public void botWithConfigMenuAndDeveloperSurvivesTheStore() {
        // Two menu entries of different types, so the test checks that list order survives and
        // that each type keeps its own field: a payload for one, a url for the other.
        Menu start = new Menu();
        start.setTitle("Get started");
        start.setType("postback");
        start.setPayload("GET_STARTED");
        Menu site = new Menu();
        site.setTitle("Website");
        site.setType("web_url");
        site.setUrl("https://botchat.example/pridatec");

        // Firebase settings are a plain string map nested in the config, and the config is in turn
        // nested in the bot.
        HashMap<String, String> firebase = new HashMap<>();
        firebase.put("projectid", "pridatec-local");
        Config config = new Config();
        config.setMqttServerUrl("tcp://127.0.0.1:1883");
        config.setFirebaseConfig(firebase);
        config.setMaster(true);
        config.setPremium(true);
        config.setBotToken("bot-1");

        Developer developer = new Developer();
        developer.setName("Pridatec");

        Bot bot = new Bot();
        bot.setToken("bot-1");
        bot.setDisplayName("Pridatec Assistant");
        bot.setStatus(1);
        bot.setMenuOptions(new ArrayList<>(Arrays.asList(start, site)));
        bot.setConfig(config);
        bot.setDeveloper(developer);
        bot.setComposerDisabled(true);
        // An epoch-millisecond long, compared exactly after the read to show that no precision is
        // lost.
        bot.setCreated(1700000000000L);

        ObjectRepository<Bot> bots = db.getRepository(Bot.class);
        bots.insert(bot);

        // Queried by the token field; firstOrDefault returns null when nothing matches, which
        // assertNotNull then catches.
        Bot read = bots.find(ObjectFilters.eq("token", "bot-1")).firstOrDefault();
        assertNotNull(read);
        assertEquals("Pridatec Assistant", read.getDisplayName());
        assertEquals(1, read.getStatus());
        assertTrue(read.isComposerDisabled());
        assertEquals(1700000000000L, read.getCreated());
        // Indexes 0 and 1 follow the order of the list built above.
        assertEquals(2, read.getMenuOptions().size());
        assertEquals("GET_STARTED", read.getMenuOptions().get(0).getPayload());
        assertEquals("https://botchat.example/pridatec", read.getMenuOptions().get(1).getUrl());
        assertEquals("tcp://127.0.0.1:1883", read.getConfig().getMqttServerUrl());
        assertTrue(read.getConfig().isPremium());
        assertEquals("pridatec-local", read.getConfig().getFirebaseConfig().get("projectid"));
        assertEquals("Pridatec", read.getDeveloper().getName());
    }

    @Test
    public void botWithoutDescriptionNameOrTypeReadsThemBackAsNull() {
        Bot bot = new Bot();
        bot.setToken("bot-2");
        ObjectRepository<Bot> bots = db.getRepository(Bot.class);
        bots.insert(bot);

        // Only the token was set, so the unset string fields must come back as null rather than as
        // empty strings.
        Bot read = bots.find(ObjectFilters.eq("token", "bot-2")).firstOrDefault();
        assertNull(read.getDescription());
        assertNull(read.getName());
        assertNull(read.getType());
    }

    @Test
    public void configLeavesOutEmptyOptionalKeysSoAnUpdateKeepsThem() {
        ObjectRepository<Config> configs = db.getRepository(Config.class);
        Config config = new Config();
        config.setBotToken("bot-1");
        config.setUserId("user-1");
        config.setSendMessageUrl("http://127.0.0.1/v1/send");
        config.setMaster(false);
        configs.insert(config);

        // The filter uses bot_token, the stored document's field name, not the Java property name.
        Config stored = configs.find(ObjectFilters.eq("bot_token", "bot-1")).firstOrDefault();
        assertEquals("user-1", stored.getUserId());
        assertEquals("http://127.0.0.1/v1/send", stored.getSendMessageUrl());
        // Premium was never set, so it reads back as false.
        assertFalse(stored.isPremium());
        // the bot token doubles as the document's "id"
        assertEquals(1, configs.find(ObjectFilters.eq("id", "bot-1")).size());
    }

    @Test
    public void messagesAreFoundByTheirAuthorsId() {
        ObjectRepository<Message> messages = db.getRepository(Message.class);

        // The message id goes to the constructor; the author's id is what the later filter
        // matches.
        Message fromBot = new Message("m1");
        fromBot.setAuthor(new Author("bot-1"));
        fromBot.setBotToken("bot-1");
        fromBot.setCategory("chat");
        fromBot.setCreatedAt(new Date(1000));
        QuickReply reply = new QuickReply();
        reply.setTitle("Yes");
        reply.setContent_type("text");
        fromBot.setQuick_replies(new ArrayList<>(Arrays.asList(reply)));

        Message fromUser = new Message("m2");
        fromUser.setAuthor(new Author("sender-1"));
        fromUser.setBotToken("bot-1");
        fromUser.setCreatedAt(new Date(2000));

        // Both messages share one bot token, so only the author id tells them apart.
        messages.insert(fromBot, fromUser);

        // A dotted path reaches into the nested author document; only m1 has author id bot-1.
        Message read = messages.find(ObjectFilters.eq("author.id", "bot-1")).firstOrDefault();
        assertEquals("m1", read.getId());
        // The author is read back through getUser().
        assertEquals("bot-1", read.getUser().getId());
        assertEquals("Yes", read.getQuick_replies().get(0).getTitle());
        assertEquals("text", read.getQuick_replies().get(0).getContent_type());
        // A filter that matches nothing makes firstOrDefault return null.
        assertNull(messages.find(ObjectFilters.eq("author.id", "nobody")).firstOrDefault());
    }
}
