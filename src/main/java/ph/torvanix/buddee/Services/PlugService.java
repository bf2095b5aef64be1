/*
 * Sends the plug requests of the cloud: each public method either POSTs the caller's JSON values
 * or GETs with name/value query parameters. It hands the request to ServiceClient.send, which
 * reports back through the caller's OKHttpNetwork on an OkHttp thread, so UI work must be posted
 * to the main thread. No request here carries an Authorization header, because both helpers pass a
 * null token; the user is identified only by fields such as user_id and session.
 */
package ph.torvanix.buddee.Services;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugs on the cloud (Android 6 and later; CICRestClient serves older versions with the same
 * paths and keys). Callbacks arrive on an OkHttp thread.
 */
public class PlugService {

    /**
     * Each service class has its own callback type of the same shape; the helpers below adapt it
     * to ServiceClient's Success and Runnable through method references.
     */
    public interface OKHttpNetwork {
        /**
         * Receives every reply whose body parses as a JSON object, whatever its HTTP status, so
         * implementations must read the server's error fields themselves. A JSONException thrown
         * here is only logged on a 2xx reply, but it leads to onFailure on a non-2xx reply.
         */
        void onSuccess(JSONObject response) throws JSONException;

        /**
         * Called for a network error, a body that is not a JSON object, or a non-2xx reply whose
         * onSuccess threw JSONException.
         */
        void onFailure();
    }

    /**
     * Both values go in the query string; a null userId or session is left out of the query rather
     * than sent empty.
     */
    public static void getAllDevices(Context context, String userId, String session, OKHttpNetwork callback) {
        get("/get_all_device", callback, "user_id", userId, "session", session);
    }

    /**
     * A null values object is sent as an empty JSON object "{}".
     */
    public static void RegisterDevice(Context context, JSONObject values, OKHttpNetwork callback) {
        post("/add_device", values, callback);
    }

    public static void UpdateDevice(Context context, JSONObject values, OKHttpNetwork callback) {
        post("/update_device", values, callback);
    }

    public static void UnlinkDevice(Context context, JSONObject values, OKHttpNetwork callback) {
        post("/delete_device", values, callback);
    }

    /**
     * The on/off state and plug identity come entirely from the caller's values; nothing is added
     * here.
     */
    public static void OnOffPlug(Context context, JSONObject values, OKHttpNetwork callback) {
        post("/plug", values, callback);
    }

    public static void SetSSID(Context context, JSONObject values, OKHttpNetwork callback) {
        post("/set_ssid", values, callback);
    }

    /**
     * GET /get_ssid with user_id and serial as query parameters.
     */
    public static void GetSSID(Context context, String userId, String serial, OKHttpNetwork callback) {
        get("/get_ssid", callback, "user_id", userId, "serial", serial);
    }

    public static void UpdateFirmware(Context context, JSONObject values, OKHttpNetwork callback) {
        post("/update_firmware", values, callback);
    }

    public static void SetSched(Context context, JSONObject values, OKHttpNetwork callback) {
        post("/scheduler", values, callback);
    }

    public static void ToggleSched(Context context, JSONObject values, OKHttpNetwork callback) {
        post("/schedule_onoff", values, callback);
    }

    public static void SetConsumptionAlert(Context context, JSONObject values, OKHttpNetwork callback) {
        post("/set_consumption_alert", values, callback);
    }

    /**
     * GET /get_plug_setting, keyed by user_id and serial like the other per-plug reads.
     */
    public static void GetSettings(Context context, String userId, String serial, OKHttpNetwork callback) {
        get("/get_plug_setting", callback, "user_id", userId, "serial", serial);
    }

    public static void EnableRealtimeData(Context context, JSONObject values, OKHttpNetwork callback) {
        post("/enable_livedata", values, callback);
    }

    /** GET /reading + frequency ("" daily, "2" hourly, "3" weekly, "4" monthly, "5" yearly). */
    public static void GetReadings(Context context, String userId, String serial, String frequency, OKHttpNetwork callback) {
        get("/reading" + frequency, callback, "user_id", userId, "serial", serial);
    }

    /**
     * GET /get_amount with user_id and serial.
     */
    public static void GetAmount(Context context, String userId, String serial, OKHttpNetwork callback) {
        get("/get_amount", callback, "user_id", userId, "serial", serial);
    }

    /**
     * Account-wide read: only user_id is sent, with no serial.
     */
    public static void GetUsageSummary(Context context, String userId, OKHttpNetwork callback) {
        get("/usage_summary", callback, "user_id", userId);
    }

    /** The plug's own electricity rate: GET /get_custom_amount. */
    public static void GetCustomAmount(Context context, String userId, String serial, OKHttpNetwork callback) {
        get("/get_custom_amount", callback, "user_id", userId, "serial", serial);
    }

    /**
     * Write side of GetCustomAmount, sent as a POST body.
     */
    public static void SetCustomAmount(Context context, JSONObject values, OKHttpNetwork callback) {
        post("/set_custom_amount", values, callback);
    }

    /**
     * The token is null, so ServiceClient adds no Authorization header.
     */
    private static void post(String path, JSONObject body, OKHttpNetwork callback) {
        ServiceClient.send(ServiceClient.post(path, body, null), callback::onSuccess, callback::onFailure);
    }

    /**
     * The varargs are read in pairs; a trailing name without a value is skipped, so ("user_id",
     * "7", "serial") sends only user_id=7.
     */
    private static void get(String path, OKHttpNetwork callback, String... params) {
        ServiceClient.send(ServiceClient.get(path, null, params), callback::onSuccess, callback::onFailure);
    }
}
