// Stand-in for the app's remote bot backend (REST under /v1/, the send URL, a Parse-style
// Conversation query and an MQTT broker), for tests and local runs only. It is not the vendor's
// server: it serves on 127.0.0.1 what the app's own REST calls and config ask for, computed from
// the request and from what it holds (the bots of stubs/backend/bots.json plus what it has
// recorded since it started).
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in backend: one HTTP server (REST, send URL, Parse query, ad init, images) and one embedded
 * MQTT broker, both on 127.0.0.1 with free ports. Start it with {@link #ensureStarted()}.
 */
public final class Backend {

    /** JVM-wide guard (Robolectric may load this class in several class loaders). */
    public static final String PROP_STARTED = "pridatec.backend.http.port";
    public static final String PROP_MQTT_PORT = "pridatec.backend.mqtt.port";
    /** Optional path of the data file; default: stubs/backend/bots.json. */
    public static final String PROP_DATA = "pridatec.backend.data";

    private static Backend instance;

    static final ObjectMapper MAPPER = new ObjectMapper();

    private final int httpPort;
    private final int mqttPort;
    private final BackendState state;
    private HttpServer http;
    private Server broker;
    private ExecutorService executor;

    private Backend(int httpPort, int mqttPort, BackendState state) {
        this.httpPort = httpPort;
        this.mqttPort = mqttPort;
        this.state = state;
    }

    /**
     * Starts the backend once per JVM and sets the app's settings "pridatec.api.base",
     * "pridatec.abstract.base", "pridatec.dns.host" and "pridatec.dns.port". In a class loader
     * other than the one that started it, returns a view of the running backend (same ports; state
     * only over HTTP).
     */
    public static Backend ensureStarted() {
        synchronized (System.getProperties()) {
            if (instance != null) {
                return instance;
            }
            String running = System.getProperty(PROP_STARTED);
            if (running != null) {
                instance = new Backend(Integer.parseInt(running),
                        Integer.parseInt(System.getProperty(PROP_MQTT_PORT)), null);
                return instance;
            }
            try {
                instance = start(loadData());
            } catch (IOException e) {
                throw new IllegalStateException("stand-in backend did not start: " + e.getMessage(), e);
            }
            System.setProperty(PROP_MQTT_PORT, String.valueOf(instance.mqttPort));
            System.setProperty(PROP_STARTED, String.valueOf(instance.httpPort));
            System.setProperty("pridatec.api.base", instance.apiBase());
            System.setProperty("pridatec.abstract.base", "http://127.0.0.1:" + instance.httpPort);
            System.setProperty("pridatec.dns.host", "127.0.0.1");
            System.setProperty("pridatec.dns.port", String.valueOf(instance.httpPort));
            return instance;
        }
    }

    public static void main(String[] args) throws Exception {
        Backend backend = ensureStarted();
        System.out.println("stand-in backend: http " + backend.httpPort + " (" + backend.apiBase()
                + "), mqtt " + backend.mqttPort + " (" + backend.mqttUrl() + ")");
        Thread.currentThread().join();
    }

    private static Backend start(JsonNode data) throws IOException {
        int mqttPort = freePort();
        int wsPort = freePort();
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", String.valueOf(mqttPort));
        props.setProperty("websocket_port", String.valueOf(wsPort));
        props.setProperty("persistence_enabled", "false");
        props.setProperty("allow_anonymous", "true");
        props.setProperty("telemetry_enabled", "false");
        props.setProperty("netty.epoll", "false");
        Server broker = new Server();
        broker.startServer(new MemoryConfig(props));

        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        int httpPort = http.getAddress().getPort();
        // the data file's images are served here (/static/...)
        data = MAPPER.readTree(MAPPER.writeValueAsString(data)
                .replace("http://127.0.0.1/static/", "http://127.0.0.1:" + httpPort + "/static/"));
        BackendState state = new BackendState(data, httpPort, mqttPort, wsPort);
        Backend backend = new Backend(httpPort, mqttPort, state);
        backend.broker = broker;
        backend.http = http;
        state.publisher = backend::publish;
        backend.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-backend-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(backend.executor);
        http.createContext("/", backend::handle);
        byte[] png = Files.readAllBytes(projectFile("stubs/backend/placeholder.png").toPath());
        http.createContext("/static/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        http.start();
        return backend;
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    static JsonNode loadData() throws IOException {
        String path = System.getProperty(PROP_DATA);
        if (path != null) {
            return MAPPER.readTree(new File(path));
        }
        InputStream in = Backend.class.getResourceAsStream("/backend/bots.json");
        if (in != null) {
            try (InputStream stream = in) {
                return MAPPER.readTree(stream);
            }
        }
        return MAPPER.readTree(Files.readAllBytes(projectFile("stubs/backend/bots.json").toPath()));
    }

    private static File projectFile(String name) {
        File file = new File(System.getProperty("user.dir"), name);
        if (!file.isFile()) {
            // running from target/classes: walk up to the project directory
            try {
                File dir = new File(Backend.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                while (dir != null && !new File(dir, name).isFile()) {
                    dir = dir.getParentFile();
                }
                if (dir != null) {
                    file = new File(dir, name);
                }
            } catch (Exception ignored) {
                // keep the user.dir guess
            }
        }
        return file;
    }

    public int httpPort() {
        return httpPort;
    }

    public int mqttPort() {
        return mqttPort;
    }

    /** The app's REST base, e.g. http://127.0.0.1:PORT/v1/ */
    public String apiBase() {
        return "http://127.0.0.1:" + httpPort + "/v1/";
    }

    public String mqttUrl() {
        return "tcp://127.0.0.1:" + mqttPort;
    }

    /**
     * The recorded state (users, conversations, credits, device tokens, logs, send requests) as
     * JSON text, read over HTTP so it works from any class loader.
     */
    public String stateJson() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort
                + "/_backend/state").openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private void publish(String topic, String payload) {
        MqttPublishMessage message = MqttMessageBuilders.publish()
                .topicName(topic)
                .retained(false)
                .qos(MqttQoS.AT_LEAST_ONCE)
                .messageId(1)
                .payload(Unpooled.copiedBuffer(payload.getBytes(StandardCharsets.UTF_8)))
                .build();
        broker.internalPublish(message, "stand-in-backend");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            URI uri = exchange.getRequestURI();
            Request request = new Request(exchange.getRequestMethod(), uri.getRawPath(),
                    queryOf(uri.getRawQuery()), exchange.getRequestHeaders().getFirst("api_token"),
                    exchange.getRequestHeaders().getFirst("X-Parse-Application-Id"),
                    new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            reply = state.route(request);
        } catch (Throwable e) {
            reply = Reply.error(500, "backend error: " + e);
        }
        byte[] body = reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        if (reply.status == 204 || body.length == 0) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.sendResponseHeaders(reply.status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    static Map<String, String> queryOf(String rawQuery) {
        if (rawQuery == null || rawQuery.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(decode(key), decode(value));
        }
        return query;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** One HTTP request as the router sees it. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query;
        final String apiToken;
        final String parseAppId;
        final String body;

        Request(String method, String path, Map<String, String> query, String apiToken,
                String parseAppId, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.apiToken = apiToken;
            this.parseAppId = parseAppId;
            this.body = body;
        }

        String param(String name) {
            return query.get(name);
        }

        int intParam(String name, int fallback) {
            String value = query.get(name);
            if (value == null || value.isEmpty()) {
                return fallback;
            }
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    /** One HTTP answer. */
    static final class Reply {
        final int status;
        final String body;
        final String contentType;

        Reply(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Reply json(int status, Object value) {
            try {
                return new Reply(status, MAPPER.writeValueAsString(value), "application/json; charset=utf-8");
            } catch (IOException e) {
                return error(500, e.getMessage());
            }
        }

        static Reply text(int status, String text) {
            return new Reply(status, text, "text/plain; charset=utf-8");
        }

        static Reply error(int status, String message) {
            ObjectNode node = MAPPER.createObjectNode();
            node.put("message", message);
            return json(status, node);
        }

        static Reply noContent() {
            return new Reply(204, null, "application/json");
        }
    }

    static ArrayNode array() {
        return MAPPER.createArrayNode();
    }

    static ObjectNode object() {
        return MAPPER.createObjectNode();
    }
}
