/*
 * Runs the local cloud server as a child Java process on the test classpath, or reuses a server
 * that already answers its state endpoint, and makes JSON calls to it over HTTP. The process and
 * its log file are kept in static fields, and ensureStarted is synchronized, so callers in one JVM
 * start at most one process. register, verify and state are built on get and post, which share one
 * request routine. The child's output goes to a temporary log file that output() reads back.
 */
package ph.torvanix.buddee.testing;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the stand-in cloud (standin.cloud.Cloud) as its own process once per test JVM, or reuses
 * one already answering on its port, and reads or calls it over HTTP.
 */
public final class CloudProcess {
    /**
     * Both ports are passed to the cloud on its command line; only the HTTP port is used here,
     * through BASE_URL.
     */
    public static final int HTTP_PORT = 18080;
    public static final int MQTT_PORT = 18830;
    public static final String BASE_URL = "http://localhost:" + HTTP_PORT + "/tio/app";

    /**
     * Stays null when a server that was already running is reused, and then nothing is started or
     * logged.
     */
    private static Process process;
    private static File log;

    /** Starts the cloud unless it answers already; returns its base URL. */
    public static synchronized String ensureStarted() throws Exception {
        // A server left answering by an earlier JVM is reused instead of starting a second one on
        // the same ports.
        if (process != null || answers()) return BASE_URL;
        // The Surefire test classpath is used when set, otherwise the JVM's own, so the child can
        // load the cloud's main class.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // The child runs on the same Java installation as the tests.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        log = File.createTempFile("cloud", ".log");
        log.deleteOnExit();
        ProcessBuilder pb = new ProcessBuilder(java, "-cp", classPath, "standin.cloud.Cloud",
                Integer.toString(HTTP_PORT), Integer.toString(MQTT_PORT));
        // Error output is merged into standard output, so the log holds both in order.
        pb.redirectErrorStream(true).redirectOutput(log);
        process = pb.start();
        final Process started = process;
        // The child is destroyed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        // Polls up to 300 times, 100 ms apart, about 30 s plus each probe's timeout, before giving
        // up.
        for (int i = 0; i < 300 && !answers(); i++) {
            // A child that has already exited fails at once, with what it printed.
            if (!process.isAlive()) throw new IllegalStateException("Cloud stopped:\n" + output());
            Thread.sleep(100);
        }
        if (!answers()) throw new IllegalStateException("Cloud does not answer:\n" + output());
        return BASE_URL;
    }

    /** What the cloud process printed so far (its "mails" among it); empty if it was already running. */
    public static String output() throws Exception {
        // Empty when no process was started here, since there is then no log file.
        return log == null ? "" : new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    /** Registers an e-mail account as the sign-up screen does; returns its user_id. */
    public static String register(String email, String password, String firstName, String lastName, boolean verified) throws Exception {
        // The body carries the fields the sign-up screen sends; gender and mobile number are left
        // empty.
        JSONObject body = new JSONObject().put("username", email).put("email_address", email).put("password", password)
                .put("fb_oauth_id", "").put("first_name", firstName).put("last_name", lastName).put("birth_date", "1990-01-01")
                .put("gender", "").put("mobile_number", "").put("platform", "ANDROID");
        // A response without user_id throws a JSONException.
        String userId = post("/register", body).getString("user_id");
        if (verified) verify(email);
        return userId;
    }

    /** Opens the link of the verification mail sent to the e-mail address. */
    public static JSONObject verify(String email) throws Exception {
        // Finds the user by e-mail address, ignoring case, in the state dump, then calls the
        // verify endpoint with that user's token.
        JSONObject users = state().getJSONObject("users");
        for (java.util.Iterator<String> it = users.keys(); it.hasNext(); ) {
            JSONObject u = users.getJSONObject(it.next());
            if (u.getString("email_address").equalsIgnoreCase(email)) return get("/verify?token=" + u.getString("verify_token"));
        }
        throw new IllegalArgumentException("No account for " + email);
    }

    /** The cloud's state: users, sessions, devices. */
    public static JSONObject state() throws Exception {
        return get("/_state");
    }

    public static JSONObject get(String pathAndQuery) throws Exception {
        return call("GET", pathAndQuery, null);
    }

    public static JSONObject post(String path, JSONObject body) throws Exception {
        return call("POST", path, body);
    }

    private static JSONObject call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(2000);
        c.setReadTimeout(10000);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        // For status 400 and above the error body is read instead, so the cloud's error JSON is
        // still returned to the caller.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until read returns -1 at end of stream.
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        in.close();
        return new JSONObject(new String(b.toByteArray(), StandardCharsets.UTF_8));
    }

    /**
     * True only when the state endpoint replies 200 within a 500 ms connect and 2 s read; any
     * exception counts as not answering.
     */
    private static boolean answers() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE_URL + "/_state").openConnection();
            c.setConnectTimeout(500);
            c.setReadTimeout(2000);
            return c.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    private CloudProcess() {
    }
}
