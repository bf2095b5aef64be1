package ph.torvanix.buddee.Services;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sharing plugs with other users on the cloud: invites, the devices a user shares and receives.
 * Callbacks arrive on an OkHttp thread.
 */
public class SharingService {

    public interface OKHttpNetwork {
        void onSuccess(JSONObject response) throws JSONException;

        void onFailure();
    }

    /** Invite an e-mail to a plug: POST /send_invite {parent_id, childEmailAdd, device_id, parentName, childName}. */
    public static void SendInvite(Context context, JSONObject values, OKHttpNetwork callback) {
        post("/send_invite", values, callback);
    }

    /** The invite link's token, sent by the invited user: POST /accept_token {token}. */
    public static void AcceptToken(Context context, JSONObject values, OKHttpNetwork callback) {
        post("/accept_token", values, callback);
    }

    public static void CheckEmail(Context context, JSONObject values, OKHttpNetwork callback) {
        post("/check_email", values, callback);
    }

    /** The shares this user gave, by status: GET /get_shared_devices. */
    public static void GetSharedDevices(Context context, String userId, String status, OKHttpNetwork callback) {
        get("/get_shared_devices", callback, "user_id", userId, "status", status);
    }

    /** The shares this user received, by status and state: GET /get_received_devices. */
    public static void GetReceivedDevices(Context context, String userId, String status, String state, OKHttpNetwork callback) {
        get("/get_received_devices", callback, "user_id", userId, "status", status, "state", state);
    }

    /** POST /change_status {user_id, device_id, status}. */
    public static void ChangeStatus(Context context, JSONObject values, OKHttpNetwork callback) {
        post("/change_status", values, callback);
    }

    /** Drops every share of a removed account: POST /account_cleanse {parent_id}. */
    public static void AccountCleanse(Context context, JSONObject values, OKHttpNetwork callback) {
        post("/account_cleanse", values, callback);
    }

    /** Drops every share of a removed plug: POST /device_cleanse {parent_id, deviceID}. */
    public static void DeviceCleanse(Context context, JSONObject values, OKHttpNetwork callback) {
        post("/device_cleanse", values, callback);
    }

    private static void post(String path, JSONObject body, OKHttpNetwork callback) {
        ServiceClient.send(ServiceClient.post(path, body, null), callback::onSuccess, callback::onFailure);
    }

    private static void get(String path, OKHttpNetwork callback, String... params) {
        ServiceClient.send(ServiceClient.get(path, null, params), callback::onSuccess, callback::onFailure);
    }
}
