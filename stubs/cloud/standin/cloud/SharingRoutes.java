// Stand-in for the cloud's sharing API: invites, their tokens and the plugs shared with each user.
package standin.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static standin.cloud.Cloud.json;
import static standin.cloud.Cloud.need;

/**
 * Sharing a plug with another user. Each invite is a record {token, parentID (owner), deviceID
 * (serial), childEmail, childID (the invited user's id once accepted), inviteStatus pending /
 * accepted / revoked, state active / inactive (plug or account removed)}. An invite "mails" a link
 * (printed) that opens the app: buddee://invite?token=..., the token that /accept_token takes. An
 * accepted, active invite puts the serial in state.sharedWith(child), which /get_all_device lists
 * as shared_device[] under the location SHARED.
 * The older routes (/set_shared_user ...) answer {error, message}; the newer ones {statusCode, message}.
 */
final class SharingRoutes {

    /** The scheme and host of the invite link (MainActivity's intent filter). */
    static final String LINK = "buddee://invite?token=";

    static void register(final Cloud cloud) {
        final Cloud.State s = cloud.state;
        final List<JSONObject> invites = new ArrayList<>();

        cloud.post("/set_shared_user", r -> {
            JSONObject d = CoreRoutes.owned(s, r);
            JSONObject i = invite(cloud, invites, d, r.param("email_address"), "", 400, "error");
            return json("error", 0, "message", "Invite sent to " + i.getString("childEmail") + ".");
        });

        cloud.post("/resend_invite", r -> {
            JSONObject i = listed(invites, CoreRoutes.owned(s, r), need(r, "email_address"));
            if (!i.getString("inviteStatus").equals("pending"))
                throw new Cloud.HttpError(409, json("error", 2, "message", i.getString("childEmail") + " has already accepted."));
            mail(cloud, s, i);
            return json("error", 0, "message", "Invite sent again to " + i.getString("childEmail") + ".");
        });

        cloud.post("/delete_shared_user", r -> {
            JSONObject i = listed(invites, CoreRoutes.owned(s, r), need(r, "email_address"));
            setStatus(s, i, "revoked");
            return json("error", 0, "message", i.getString("childEmail") + " no longer shares this plug.");
        });

        cloud.get("/get_shared_user", r -> {
            String serial = CoreRoutes.owned(s, r).getString("serial");
            JSONArray users = new JSONArray();
            for (JSONObject i : invites)
                if (i.getString("deviceID").equals(serial) && live(i) && !i.getString("inviteStatus").equals("revoked"))
                    users.put(json("email_address", i.getString("childEmail"),
                            "verification", i.getString("inviteStatus").equals("accepted") ? "VERIFIED" : "PENDING"));
            return json("error", 0, "user", users);
        });

        cloud.post("/send_invite", r -> {
            JSONObject d = s.devices.get(r.param("device_id") == null ? "" : r.param("device_id"));
            if (d == null || !d.getString("user_id").equals(r.param("parent_id")))
                throw new Cloud.HttpError(404, json("statusCode", "404", "message", "No such plug of yours."));
            JSONObject i = invite(cloud, invites, d, r.param("childEmailAdd"), r.param("childName"), 400, "statusCode");
            return json("statusCode", "200", "message", "Invite sent to " + i.getString("childEmail") + ".");
        });

        cloud.post("/check_email", r -> {
            JSONArray pending = new JSONArray();
            for (JSONObject i : invites)
                if (i.getString("childEmail").equalsIgnoreCase(need(r, "email_address")) && live(i) && i.getString("inviteStatus").equals("pending"))
                    pending.put(i.getString("deviceID"));
            return json("statusCode", "200", "message", pending.length() + " pending invites", "data", pending);
        });

        cloud.post("/accept_token", r -> {
            String token = need(r, "token");
            for (JSONObject i : invites) {
                if (!i.getString("token").equals(token)) continue;
                if (!live(i) || i.getString("inviteStatus").equals("revoked") || !s.devices.containsKey(i.getString("deviceID")))
                    throw new Cloud.HttpError(410, json("statusCode", "410", "message", "This invite is no longer valid."));
                JSONObject child = CoreRoutes.byEmail(s, i.getString("childEmail"));
                if (child == null)
                    throw new Cloud.HttpError(404, json("statusCode", "404", "message", "Sign up with " + i.getString("childEmail") + " to accept this invite."));
                i.put("childID", child.getString("user_id"));
                setStatus(s, i, "accepted");
                return json("statusCode", "200", "message", "The plug " + s.devices.get(i.getString("deviceID")).getString("room_name") + " is now shared with you.");
            }
            throw new Cloud.HttpError(404, json("statusCode", "404", "message", "This invite is not valid."));
        });

        cloud.get("/get_shared_devices", r -> {
            String id = need(r, "user_id"), status = need(r, "status");
            JSONArray data = new JSONArray();
            for (JSONObject i : invites)
                if (i.getString("parentID").equals(id) && i.getString("inviteStatus").equals(status) && live(i))
                    data.put(json("deviceID", i.getString("deviceID"), "childEmail", i.getString("childEmail"),
                            "inviteStatus", i.getString("inviteStatus"), "parentID", id, "childID", i.getString("childID")));
            return json("statusCode", "200", "message", data.length() + " shares", "data", data);
        });

        cloud.get("/get_received_devices", r -> {
            String id = need(r, "user_id"), status = need(r, "status"), state = need(r, "state");
            JSONArray data = new JSONArray();
            for (JSONObject i : invites) {
                JSONObject d = s.devices.get(i.getString("deviceID"));
                if (d != null && i.getString("childID").equals(id) && i.getString("inviteStatus").equals(status) && i.getString("state").equals(state))
                    data.put(json("parentID", i.getString("parentID"), "room_name", d.getString("room_name"),
                            "bl_macaddress", d.getString("bl_mac_address"), "deviceID", d.getString("serial"),
                            "wifi_state", d.getString("wifi_state"), "power_state", d.getString("power_state")));
            }
            // 402: nothing is shared with this user (the dashboard then loads its own plugs only).
            return json("statusCode", data.length() == 0 ? "402" : "200", "message", data.length() + " shared devices", "data", data);
        });

        cloud.post("/change_status", r -> {
            String child = need(r, "user_id"), serial = need(r, "device_id"), status = need(r, "status").toLowerCase();
            if (!status.matches("pending|accepted|revoked"))
                throw new Cloud.HttpError(400, json("statusCode", "400", "message", "Unknown status " + status));
            int n = 0;
            for (JSONObject i : invites)
                if (i.getString("childID").equals(child) && i.getString("deviceID").equals(serial) && live(i)
                        && (r.param("parent_id") == null || i.getString("parentID").equals(r.param("parent_id")))) {
                    setStatus(s, i, status);
                    n++;
                }
            if (n == 0) throw new Cloud.HttpError(404, json("statusCode", "404", "message", "No such share."));
            return json("statusCode", "200", "message", "Share " + status + ".");
        });

        cloud.post("/device_cleanse", r -> {
            String parent = need(r, "parent_id"), serial = need(r, "deviceID");
            int n = 0;
            for (JSONObject i : invites)
                if (i.getString("parentID").equals(parent) && i.getString("deviceID").equals(serial) && live(i)) n += end(s, i);
            return json("statusCode", "200", "message", n + " shares ended.");
        });

        cloud.post("/account_cleanse", r -> {
            String id = need(r, "parent_id");
            int n = 0;
            for (JSONObject i : invites)
                if ((i.getString("parentID").equals(id) || i.getString("childID").equals(id)) && live(i)) n += end(s, i);
            return json("statusCode", "200", "message", n + " shares ended.");
        });

        // For tests and the curious: every invite with the link it mailed.
        cloud.get("/_invites", r -> json("invites", new JSONArray(invites.toString())));
    }

    /** A device as /get_all_device lists it to a user it is shared with: in the location SHARED. */
    static JSONObject received(JSONObject device) throws Exception {
        return new JSONObject(device.toString()).put("location_name", "SHARED").put("street", "Share Device")
                .put("city", "Shared Device").put("province", "Shared Device");
    }

    /** A new invite of the device for the e-mail, mailed; refusals answer status with {key: "status", message}. */
    private static JSONObject invite(Cloud cloud, List<JSONObject> invites, JSONObject d, String email, String childName,
                                     int status, String key) throws Exception {
        String parent = d.getString("user_id");
        email = email == null ? "" : email.trim().toLowerCase();
        String refusal = null;
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) refusal = "Please enter a valid email address.";
        else if (email.equalsIgnoreCase(cloud.state.users.get(parent).getString("email_address"))) refusal = "You cannot share a plug with yourself.";
        else for (JSONObject i : invites)
            if (i.getString("deviceID").equals(d.getString("serial")) && i.getString("childEmail").equals(email) && live(i)
                    && !i.getString("inviteStatus").equals("revoked")) refusal = email + " is already invited.";
        if (refusal != null)
            throw new Cloud.HttpError(status, json(key, key.equals("error") ? (Object) 1 : Integer.toString(status), "message", refusal));
        JSONObject i = json("token", UUID.randomUUID().toString().replace("-", ""), "parentID", parent,
                "deviceID", d.getString("serial"), "childEmail", email, "childName", childName == null ? "" : childName,
                "childID", "", "inviteStatus", "pending", "state", "active");
        i.put("link", LINK + i.getString("token"));
        invites.add(i);
        mail(cloud, cloud.state, i);
        return i;
    }

    private static void mail(Cloud cloud, Cloud.State s, JSONObject i) throws Exception {
        JSONObject parent = s.users.get(i.getString("parentID"));
        System.out.println("MAIL to " + i.getString("childEmail") + ": " + parent.getString("first_name") + " "
                + parent.getString("last_name") + " shares the plug " + s.devices.get(i.getString("deviceID")).getString("room_name")
                + " with you. Open this link on your phone to accept: " + i.getString("link"));
    }

    /** The owner's current (not revoked) invite of the device for the e-mail, or an answer 404. */
    private static JSONObject listed(List<JSONObject> invites, JSONObject d, String email) throws Exception {
        for (JSONObject i : invites)
            if (i.getString("deviceID").equals(d.getString("serial")) && i.getString("childEmail").equalsIgnoreCase(email.trim())
                    && live(i) && !i.getString("inviteStatus").equals("revoked")) return i;
        throw new Cloud.HttpError(404, json("error", 404, "message", email + " is not invited to this plug."));
    }

    private static boolean live(JSONObject i) throws Exception {
        return i.getString("state").equals("active");
    }

    /** Sets the invite's status; the plug is shared with the invited user exactly while accepted. */
    private static void setStatus(Cloud.State s, JSONObject i, String status) throws Exception {
        i.put("inviteStatus", status);
        if (i.getString("childID").isEmpty()) return;
        if (status.equals("accepted")) s.sharedWith(i.getString("childID")).add(i.getString("deviceID"));
        else s.sharedWith(i.getString("childID")).remove(i.getString("deviceID"));
    }

    /** Ends the invite (its plug or account is gone). */
    private static int end(Cloud.State s, JSONObject i) throws Exception {
        i.put("state", "inactive");
        if (!i.getString("childID").isEmpty()) s.sharedWith(i.getString("childID")).remove(i.getString("deviceID"));
        return 1;
    }
}
