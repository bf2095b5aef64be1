// Stand-in for the plug cloud that the app talks to: its REST API (base path /tio/app) over
// com.sun.net.httpserver and its MQTT broker (moquette). State is in memory; answers are computed
// from the requests and that state. Run: java -cp <test class path> standin.cloud.Cloud [httpPort [mqttPort]]
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Cloud {

    public static final String BASE = "/tio/app";
    /** The app's topic prefixes (its string mqttdevflag picks one). */
    public static final String[] TOPIC_PREFIXES = {"BuddeeApp", "SmartCoolApp"};

    public interface Handler { JSONObject handle(Request r) throws Exception; }

    /** One REST call: JSON body (POST) or query string (GET). */
    public static final class Request {
        public final String method, path;
        public final JSONObject body;
        public final Map<String, String> query;
        public final Map<String, List<String>> headers;

        Request(String method, String path, JSONObject body, Map<String, String> query, Map<String, List<String>> headers) {
            this.method = method; this.path = path; this.body = body; this.query = query; this.headers = headers;
        }

        /** The named value from the body or else the query string, as text; null if absent. */
        public String param(String name) {
            Object v = body.opt(name);
            if (v != null && v != JSONObject.NULL) return v.toString();
            return query.get(name);
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet())
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            return null;
        }
    }

    /** Thrown by a handler to answer with another HTTP status. */
    public static final class HttpError extends Exception {
        public final int status;
        public final JSONObject body;
        public HttpError(int status, JSONObject body) { super(body.toString()); this.status = status; this.body = body; }
    }

    /** Shared in-memory state. Every handler and every later() task runs on the one cloud thread. */
    public static final class State {
        /** user_id -> account record (username, password, email_address, first_name, ..., verified). */
        public final Map<String, JSONObject> users = new LinkedHashMap<>();
        /** session -> user_id */
        public final Map<String, String> sessions = new HashMap<>();
        /** serial -> device record: user_id (owner) and the keys that /get_all_device lists. */
        public final Map<String, JSONObject> devices = new LinkedHashMap<>();
        /** user_id -> serials that others share with that user (filled by the sharing routes). */
        public final Map<String, Set<String>> sharedWith = new HashMap<>();
        /** serial -> Bluetooth address (12 hex digits) that the plug itself reported (/_plug_online). */
        public final Map<String, String> plugMacs = new HashMap<>();
        /** serial -> periods switched on, {start ms, end ms} (end 0 while still on). */
        public final Map<String, List<long[]>> onPeriods = new HashMap<>();
        int nextUserId = 1;

        public JSONObject userByName(String username) {
            for (JSONObject u : users.values())
                if (u.optString("username").equalsIgnoreCase(username)) return u;
            return null;
        }

        /** Milliseconds the plug was switched on within [from, to). */
        public long onMillis(String serial, long from, long to) {
            long sum = 0;
            List<long[]> periods = onPeriods.get(serial);
            if (periods == null) return 0;
            for (long[] p : periods) {
                long end = p[1] == 0 ? System.currentTimeMillis() : p[1];
                long s = Math.max(p[0], from), e = Math.min(end, to);
                if (e > s) sum += e - s;
            }
            return sum;
        }

        public Set<String> sharedWith(String userId) {
            Set<String> s = sharedWith.get(userId);
            if (s == null) sharedWith.put(userId, s = new LinkedHashSet<>());
            return s;
        }
    }

    public final State state = new State();
    public final int httpPort, mqttPort;
    /** Topic filters that MQTT clients subscribed to since the start. */
    public final Set<String> subscribed = ConcurrentHashMap.newKeySet();
    private final Map<String, Handler> routes = new HashMap<>();
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
    private HttpServer http;
    private Server broker;

    public Cloud(int httpPort, int mqttPort) {
        this.httpPort = httpPort;
        this.mqttPort = mqttPort;
    }

    public void get(String path, Handler h) { route("GET " + path, h); }

    public void post(String path, Handler h) { route("POST " + path, h); }

    private void route(String key, Handler h) {
        if (routes.put(key, h) != null) throw new IllegalStateException("Two handlers for " + key);
    }

    /** Runs the task on the cloud thread after the delay (for events that follow a request). */
    public void later(long delayMs, Runnable task) {
        thread.schedule(() -> {
            try { task.run(); } catch (Exception e) { e.printStackTrace(); }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /** Publishes the payload on the topic through the broker (QoS 0). */
    public void publish(String topic, String payload) {
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
                .qos(MqttQoS.AT_MOST_ONCE).payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8)).build(), "cloud");
        System.out.println("MQTT " + topic + " " + payload);
    }

    /** Switches the plug on or off: its power state, its time switched on, and its status event. */
    public void switchPlug(String serial, boolean on) throws JSONException {
        JSONObject d = state.devices.get(serial);
        List<long[]> periods = state.onPeriods.get(serial);
        if (periods == null) state.onPeriods.put(serial, periods = new ArrayList<>());
        long now = System.currentTimeMillis();
        boolean wasOn = !periods.isEmpty() && periods.get(periods.size() - 1)[1] == 0;
        if (on && !wasOn) periods.add(new long[]{now, 0});
        if (!on && wasOn) periods.get(periods.size() - 1)[1] = now;
        d.put("power_state", on ? "ON" : "OFF");
        publishStatus(d);
    }

    /** Publishes the device's status event (wifi_status, power_status). */
    public void publishStatus(JSONObject device) throws JSONException {
        publishEvent(device, json("type", "status", "serial", device.getString("serial"),
                "wifi_status", device.getString("wifi_state"), "power_status", device.getString("power_state")));
    }

    /** Publishes an event of the device on <prefix>/update/<customerId>/event of its owner and of each user it is shared with. */
    public void publishEvent(JSONObject device, JSONObject event) throws JSONException {
        List<String> ids = new ArrayList<>();
        ids.add(device.getString("user_id"));
        for (Map.Entry<String, Set<String>> e : state.sharedWith.entrySet())
            if (e.getValue().contains(device.getString("serial"))) ids.add(e.getKey());
        for (String id : ids)
            for (String prefix : TOPIC_PREFIXES) publish(prefix + "/update/" + id + "/event", event.toString());
    }

    /** Absolute link to a path of this cloud (e.g. the verification link of a "mail"). */
    public String link(String pathAndQuery) {
        return "http://localhost:" + httpPort + BASE + pathAndQuery;
    }

    public void start() throws Exception {
        Properties p = new Properties();
        p.setProperty("host", "0.0.0.0");
        p.setProperty("port", Integer.toString(mqttPort));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("data_path", Files.createTempDirectory("cloud-mqtt").toString());
        broker = new Server();
        broker.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "cloud";
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                subscribed.add(msg.getTopicFilter());
            }

            @Override
            public void onPublish(InterceptPublishMessage msg) {
                System.out.println("MQTT from " + msg.getClientID() + " " + msg.getTopicName() + " " + msg.getPayload().toString(StandardCharsets.UTF_8));
                super.onPublish(msg);
            }

            @Override
            public void onSessionLoopError(Throwable error) {
                error.printStackTrace();
            }
        }));

        CoreRoutes.register(this);
        ScheduleRoutes.register(this);
        SharingRoutes.register(this);
        AccountRoutes.register(this);
        PlugRoutes.register(this);
        get("/_state", r -> new JSONObject().put("users", new JSONObject(state.users))
                .put("devices", new JSONObject(state.devices)).put("sessions", new JSONObject(state.sessions))
                .put("mqtt_subscribed", array(subscribed)));

        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/", this::serve);
        http.setExecutor(thread);
        http.start();
    }

    public void stop() {
        http.stop(0);
        broker.stopServer();
        thread.shutdownNow();
    }

    private void serve(HttpExchange ex) {
        int status = 200;
        JSONObject out;
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(BASE)) path = path.substring(BASE.length());
            Map<String, String> query = new LinkedHashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                query.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
            String text = read(ex.getRequestBody());
            JSONObject body = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
            String method = ex.getRequestMethod().toUpperCase();
            Handler h = routes.get(method + " " + path);
            System.out.println("HTTP " + method + " " + path + (raw == null ? "" : "?" + raw) + (text.isEmpty() ? "" : " " + text.replaceAll("\"(password|old_password|access_token)\":\"[^\"]*\"", "\"$1\":\"****\"")));
            if (h == null) throw new HttpError(404, new JSONObject().put("error", 404).put("message", "No such path: " + path));
            out = h.handle(new Request(method, path, body, query, ex.getRequestHeaders()));
            if (out == null) out = new JSONObject();
        } catch (HttpError e) {
            status = e.status;
            out = e.body;
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = new JSONObject();
            try { out.put("error", 500).put("message", String.valueOf(e)); } catch (JSONException ignored) { }
        }
        try {
            byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A JSON answer with the given key/value pairs. */
    public static JSONObject json(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** The named parameter, or an answer 400 {error, message} if it is missing. */
    public static String need(Request r, String name) throws HttpError, JSONException {
        String v = r.param(name);
        if (v == null || v.isEmpty()) throw new HttpError(400, json("error", 400, "code", "400", "message", "Missing " + name));
        return v;
    }

    public static JSONArray array(Iterable<?> items) {
        JSONArray a = new JSONArray();
        for (Object o : items) a.put(o);
        return a;
    }

    public static void main(String[] args) throws Exception {
        int httpPort = Integer.parseInt(args.length > 0 ? args[0] : env("CLOUD_HTTP_PORT", "18080"));
        int mqttPort = Integer.parseInt(args.length > 1 ? args[1] : env("CLOUD_MQTT_PORT", "18830"));
        Cloud cloud = new Cloud(httpPort, mqttPort);
        cloud.start();
        System.out.println("Cloud ready http=" + httpPort + " (" + cloud.link("") + ") mqtt=" + mqttPort);
    }

    private static String env(String name, String def) {
        String v = System.getenv(name);
        return v == null || v.isEmpty() ? def : v;
    }
}
