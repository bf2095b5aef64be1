// Stand-in for the cloud's core API: users, sessions, verification, profiles, version check and devices.
package standin.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import static standin.cloud.Cloud.json;
import static standin.cloud.Cloud.need;

/**
 * Users and sessions, e-mail verification, profiles, the version check and devices (power, Wi-Fi,
 * firmware). Errors carry the keys the app branches on: "error" (0 ok, 6 wrong credentials / not
 * verified / not registered), "code" ("200" ok) and "message".
 */
final class CoreRoutes {

    /** Keys of a device as /get_all_device lists them; /add_device and /update_device set them. */
    static final String[] DEVICE_KEYS = {"model", "bl_mac_address", "room_name", "appliance_name", "appliance_type",
            "misc", "appliance_model", "appliance_brand", "date_of_purchase", "location_name", "street", "province",
            "city", "longitude", "latitude", "ssid"};

    static void register(final Cloud cloud) {
        final Cloud.State s = cloud.state;

        cloud.post("/register", r -> {
            String username = need(r, "username").toLowerCase();
            String email = r.param("email_address") == null ? username : r.param("email_address").toLowerCase();
            String fb = r.param("fb_oauth_id") == null ? "" : r.param("fb_oauth_id");
            if (s.userByName(username) != null || s.userByName(email) != null || (!fb.isEmpty() && byFacebook(s, fb) != null))
                throw new Cloud.HttpError(409, json("error", 1, "message", "This account is already registered."));
            String id = Integer.toString(s.nextUserId++);
            JSONObject u = json("user_id", id, "username", username, "email_address", email,
                    "password", r.param("password") == null ? "" : r.param("password"), "fb_oauth_id", fb,
                    "first_name", opt(r, "first_name"), "last_name", opt(r, "last_name"), "birth_date", opt(r, "birth_date"),
                    "gender", opt(r, "gender"), "mobile_number", opt(r, "mobile_number"),
                    "verified", !fb.isEmpty(), "verify_token", UUID.randomUUID().toString());
            s.users.put(id, u);
            if (!fb.isEmpty()) return json("error", 0, "message", "Registration successful.", "user_id", id, "session", newSession(s, id));
            mail(cloud, u);
            return json("error", 0, "message", "Registration successful. A verification link was sent to " + email + ".",
                    "user_id", id, "session", newSession(s, id));
        });

        cloud.post("/login", r -> {
            String fb = r.param("fb_oauth_id");
            JSONObject u;
            if (fb != null && !fb.isEmpty()) {
                u = byFacebook(s, fb);
                if (u == null) throw new Cloud.HttpError(404, json("error", 6, "message", "This Facebook account is not registered."));
            } else {
                u = s.userByName(need(r, "username"));
                if (u == null) u = byEmail(s, r.param("username"));
                if (u == null || !u.getString("password").equals(r.param("password")))
                    throw new Cloud.HttpError(401, json("error", 6, "message", "Incorrect username or password."));
            }
            String id = u.getString("user_id");
            return json("error", 0, "message", "Logged in.", "user_id", id, "session", newSession(s, id),
                    "jwt_access_token", newSession(s, id));
        });

        cloud.post("/logout", r -> {
            String id = need(r, "user_id");
            s.sessions.values().removeIf(id::equals);
            return json("error", 0, "message", "Logged out.");
        });

        cloud.get("/verification", r -> {
            JSONObject u = user(s, need(r, "user_id"));
            if (!u.getBoolean("verified"))
                throw new Cloud.HttpError(401, json("error", 6, "message", "Please verify your e-mail address " + u.getString("email_address") + "."));
            return json("error", 0, "message", "Verified.");
        });

        cloud.post("/resend_verification", r -> {
            JSONObject u = user(s, need(r, "user_id"));
            if (u.getBoolean("verified")) return json("error", 2, "message", "Your e-mail address is already verified.");
            mail(cloud, u);
            return json("error", 0, "message", "A verification link was sent to " + u.getString("email_address") + ".");
        });

        // The link of the verification "mail": opening it verifies the user.
        cloud.get("/verify", r -> {
            String token = need(r, "token");
            for (JSONObject u : s.users.values()) {
                if (u.getString("verify_token").equals(token)) {
                    u.put("verified", true);
                    return json("error", 0, "message", "Your e-mail address " + u.getString("email_address") + " is verified.");
                }
            }
            throw new Cloud.HttpError(404, json("error", 404, "message", "This link is not valid."));
        });

        cloud.get("/profile", r -> {
            JSONObject u = authorised(s, r);
            if (u == null) return json("code", "401", "message", "Your session has expired. Please log in again.");
            JSONObject p = json("code", "200", "message", "OK");
            for (String k : new String[]{"user_id", "username", "email_address", "first_name", "last_name", "birth_date", "gender", "mobile_number"})
                p.put(k, u.get(k));
            return p;
        });

        cloud.post("/profile", r -> {
            JSONObject u = authorised(s, r);
            if (u == null) return json("code", "401", "message", "Your session has expired. Please log in again.");
            for (String k : new String[]{"first_name", "last_name", "birth_date", "gender", "mobile_number"})
                if (r.param(k) != null) u.put(k, r.param(k));
            if (r.param("fb_oauth_id") != null) u.put("fb_oauth_id", r.param("fb_oauth_id"));
            return json("code", "200", "message", "Your profile is saved.");
        });

        cloud.post("/update_password", r -> {
            JSONObject u = user(s, need(r, "user_id"));
            if (!u.getString("password").equals(r.param("old_password")))
                throw new Cloud.HttpError(401, json("error", 6, "message", "Incorrect password."));
            u.put("password", need(r, "password"));
            return json("error", 0, "message", "Your password has been updated.");
        });

        cloud.post("/delete_profile", r -> {
            String id = user(s, need(r, "user_id")).getString("user_id");
            s.users.remove(id);
            s.sessions.values().removeIf(id::equals);
            s.sharedWith.remove(id);
            for (Iterator<JSONObject> it = s.devices.values().iterator(); it.hasNext(); ) {
                JSONObject d = it.next();
                if (d.getString("user_id").equals(id)) {
                    it.remove();
                    for (Set<String> shared : s.sharedWith.values()) shared.remove(d.getString("serial"));
                }
            }
            return json("error", 0, "message", "Your account is deleted.");
        });

        cloud.get("/app_version", r -> json("android", System.getProperty("cloud.android.version",
                System.getenv().getOrDefault("CLOUD_ANDROID_VERSION", "1.0.0"))));

        cloud.get("/get_all_device", r -> {
            String id = user(s, need(r, "user_id")).getString("user_id");
            JSONArray own = new JSONArray(), shared = new JSONArray();
            for (JSONObject d : s.devices.values()) if (d.getString("user_id").equals(id)) own.put(listed(d));
            for (String serial : s.sharedWith(id)) if (s.devices.containsKey(serial)) shared.put(SharingRoutes.received(s.devices.get(serial)));
            return json("error", 0, "message", own.length() + shared.length() + " devices", "device", own, "shared_device", shared);
        });

        cloud.get("/get_device", r -> json("error", 0, "device", listed(owned(s, r))));

        cloud.post("/add_device", r -> {
            String id = user(s, need(r, "user_id")).getString("user_id");
            String serial = need(r, "serial");
            JSONObject d = s.devices.get(serial);
            if (d != null && !d.getString("user_id").equals(id))
                throw new Cloud.HttpError(409, json("error", 1, "message", "This plug is registered to another account."));
            if (d == null) {
                d = json("serial", serial, "power_state", "OFF", "wifi_state", "ON", "firmware", "LATEST", "ssid", "");
                for (String k : DEVICE_KEYS) d.put(k, "");
                s.devices.put(serial, d);
            }
            d.put("user_id", id);
            update(d, r);
            if (s.plugMacs.containsKey(serial)) d.put("bl_mac_address", s.plugMacs.get(serial));
            return json("error", 0, "message", "Plug added.", "serial", serial, "firmware", d.getString("firmware"));
        });

        // A plug online (joined Wi-Fi) reports its serial and Bluetooth address; the cloud keeps
        // the address on that serial's device record, now or once the plug is added.
        cloud.post("/_plug_online", r -> {
            String serial = need(r, "serial");
            s.plugMacs.put(serial, need(r, "bl_mac_address"));
            if (s.devices.containsKey(serial)) s.devices.get(serial).put("bl_mac_address", s.plugMacs.get(serial));
            return json("error", 0, "message", "Plug online.");
        });

        cloud.post("/update_device", r -> {
            JSONObject d = owned(s, r);
            update(d, r);
            return json("error", 0, "message", "Plug updated.");
        });

        cloud.post("/delete_device", r -> {
            JSONObject d = owned(s, r);
            String serial = d.getString("serial");
            if (d.getString("power_state").equals("ON")) cloud.switchPlug(serial, false);
            s.devices.remove(serial);
            for (Set<String> shared : s.sharedWith.values()) shared.remove(serial);
            return json("error", 0, "message", "Plug removed.");
        });

        cloud.post("/plug", r -> {
            JSONObject d = device(s, need(r, "serial"));
            String id = need(r, "user_id");
            if (!d.getString("user_id").equals(id) && !s.sharedWith(id).contains(d.getString("serial")))
                throw new Cloud.HttpError(403, json("error", 403, "message", "This plug is not yours."));
            String state = need(r, "state").toUpperCase();
            if (!state.equals("ON") && !state.equals("OFF"))
                throw new Cloud.HttpError(400, json("error", 400, "message", "state must be on or off"));
            cloud.switchPlug(d.getString("serial"), state.equals("ON"));
            return json("error", 0, "message", "Plug switched " + state.toLowerCase() + ".", "serial", d.getString("serial"), "state", d.getString("power_state"));
        });

        cloud.post("/set_ssid", r -> {
            JSONObject d = owned(s, r);
            d.put("ssid", need(r, "ssid")).put("wifi_state", "ON");
            cloud.publishStatus(d);
            return json("error", 0, "message", "Wi-Fi saved.");
        });

        cloud.get("/get_ssid", r -> {
            JSONObject d = owned(s, r);
            return json("error", 0, "ssid", d.getString("ssid"), "wifi_state", d.getString("wifi_state"));
        });

        // Firmware: the plug reports ONGOING at once and SUCCESS when the update is through.
        cloud.post("/update_firmware", r -> {
            final JSONObject d = owned(s, r);
            final String serial = d.getString("serial");
            if (d.getString("firmware").equals("ONGOING")) return json("error", 0, "message", "Update under way.", "status", "ONGOING");
            d.put("firmware", "ONGOING");
            cloud.publishEvent(d, json("type", "ota", "serial", serial, "status", "ONGOING"));
            cloud.later(Long.getLong("cloud.ota.millis", 3000), () -> {
                JSONObject now = s.devices.get(serial);
                if (now == null) return;
                try {
                    now.put("firmware", "LATEST");
                    cloud.publishEvent(now, json("type", "ota", "serial", serial, "status", "SUCCESS"));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            return json("error", 0, "message", "Firmware update started.", "status", "ONGOING");
        });

        // A new firmware is out: every plug is OUTDATED until it updates (for trying the update flow).
        cloud.post("/_release_firmware", r -> {
            for (JSONObject d : s.devices.values()) d.put("firmware", "OUTDATED");
            return json("error", 0, "message", s.devices.size() + " plugs outdated");
        });
    }

    private static String opt(Cloud.Request r, String key) {
        return r.param(key) == null ? "" : r.param(key);
    }

    private static String newSession(Cloud.State s, String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        s.sessions.put(token, userId);
        return token;
    }

    /**
     * Unlike the cloud it imitates, which e-mails the verification link, this stub only prints the
     * link to standard output. The /register and /resend_verification replies still tell the app
     * that a link was sent to the address.
     */
    private static void mail(Cloud cloud, JSONObject u) throws Exception {
        System.out.println("MAIL to " + u.getString("email_address") + ": Verify your e-mail address: "
                + cloud.link("/verify?token=" + u.getString("verify_token")));
    }

    static JSONObject byFacebook(Cloud.State s, String fb) {
        for (JSONObject u : s.users.values()) if (u.optString("fb_oauth_id").equals(fb)) return u;
        return null;
    }

    static JSONObject byEmail(Cloud.State s, String email) {
        for (JSONObject u : s.users.values()) if (u.optString("email_address").equalsIgnoreCase(email)) return u;
        return null;
    }

    static JSONObject user(Cloud.State s, String id) throws Exception {
        JSONObject u = s.users.get(id);
        if (u == null) throw new Cloud.HttpError(404, json("error", 404, "code", "404", "message", "No such user."));
        return u;
    }

    static JSONObject device(Cloud.State s, String serial) throws Exception {
        JSONObject d = s.devices.get(serial);
        if (d == null) throw new Cloud.HttpError(404, json("error", 404, "message", "No such plug."));
        return d;
    }

    /** The device named by serial, if user_id owns it. */
    static JSONObject owned(Cloud.State s, Cloud.Request r) throws Exception {
        JSONObject d = device(s, need(r, "serial"));
        if (!d.getString("user_id").equals(need(r, "user_id")))
            throw new Cloud.HttpError(403, json("error", 403, "message", "This plug is not yours."));
        return d;
    }

    /** The user of user_id if the request's access token (if any) belongs to that user; else null. */
    private static JSONObject authorised(Cloud.State s, Cloud.Request r) throws Exception {
        JSONObject u = user(s, need(r, "user_id"));
        String auth = r.header("Authorization");
        if (auth == null) return u;
        String token = auth.replaceFirst("^Bearer ", "");
        return u.getString("user_id").equals(s.sessions.get(token)) ? u : null;
    }

    private static void update(JSONObject d, Cloud.Request r) throws Exception {
        for (String k : DEVICE_KEYS) if (r.param(k) != null) d.put(k, r.param(k));
        if (r.param("device_name") != null) d.put("name", r.param("device_name"));
        if (r.param("name") != null) d.put("name", r.param("name"));
        if (!d.has("name")) d.put("name", "");
    }

    private static JSONObject listed(JSONObject d) throws Exception {
        return new JSONObject(d.toString());
    }
}
