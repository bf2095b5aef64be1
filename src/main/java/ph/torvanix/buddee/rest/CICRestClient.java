/*
 * Wraps a backend HTTP API in static helpers that each send one asynchronous request through a
 * single shared AsyncHttpClient and return at once, with results arriving only in the handler the
 * caller passes in. Read-style helpers put identifiers such as user_id, serial and session into
 * RequestParams and issue a GET whose parameters travel in the query string. Write-style helpers
 * turn a caller-built JSONObject into UTF-8 bytes and POST it as an application/json body. Each
 * URL is BASE_URL plus a fixed endpoint path, except the readings call, which also appends a
 * caller-supplied suffix. Settings changed on the shared client, such as the response timeout,
 * carry over to every later call.
 */
package ph.torvanix.buddee.rest;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * Every member is static, so all callers in the process share one base URL and one HTTP client.
 */
public class CICRestClient {
    /**
     * Read once when the class is initialized: the system property buddee.api replaces the
     * built-in default, and setting it after this class is first used does not change the URLs
     * built here.
     */
    private static final String BASE_URL = System.getProperty("buddee.api", "https://service.plugcloud.example/tio/app");

    /**
     * One client serves every helper, so its connection pool and timeouts are shared. A change
     * made through it, as in SetSched, also affects requests sent later by unrelated methods.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    // Currently a no-op.
    public static void register(JSONObject objToSend) {
    }

    /**
     * The user id goes out as the user_id query parameter, so id 42 gives a GET on BASE_URL +
     * "/usage_summary?user_id=42".
     */
    public static void getUsageSummary(String urserId,  AsyncHttpResponseHandler responseHandler){
        RequestParams params = new RequestParams();
        params.add("user_id", urserId);
        String url = BASE_URL + "/usage_summary";
        client.get(url, params, responseHandler);
    }

    /**
     * Serializes objToSend with toString(), so a null object throws NullPointerException before
     * anything is sent. The getBytes call declares UnsupportedEncodingException, which is why the
     * POST helpers carry that throws clause.
     */
    public static void ChangeUserSettings(Context context, JSONObject objToSend, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        HttpEntity se = new ByteArrayEntity(objToSend.toString().getBytes("UTF-8"));
        Log.d("REST", "REQUEST OBJECT : " + objToSend.toString());
        ((ByteArrayEntity) se).setContentType(new BasicHeader("Content-Type", "application/json"));
        // Logged before the request is queued, so this line says nothing about the server's reply.
        Log.d("REST", "SET MAINTENANCE ALERT OK");
        String url = (BASE_URL + "/profile");
        // The Context passed to post tags the request so that the client's cancelRequests(context,
        // ...) can cancel it. The "application/json" argument sets the request's Content-Type
        // alongside the type already set on the entity.
        client.post(context, url, se, "application/json", responseHandler);
    }

    /**
     * Uses the same JSON POST steps as ChangeUserSettings but targets /set_ssid. Fields in the
     * body are not checked here.
     */
    public static void setSSID(Context context, JSONObject objToSend, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        HttpEntity se = new ByteArrayEntity(objToSend.toString().getBytes("UTF-8"));
        Log.d("REST", "REQUEST OBJECT : " + objToSend.toString());
        ((ByteArrayEntity) se).setContentType(new BasicHeader("Content-Type", "application/json"));
        Log.d("REST", "SET MAINTENANCE ALERT OK");
        String url = BASE_URL + "/set_ssid";
        client.post(context, url, se, "application/json", responseHandler);
    }

    /**
     * Sends user_id and serial as query parameters to /get_ssid, so the lookup is scoped to one
     * device of one user.
     */
    public static void getSSID(String userId, String serial, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        RequestParams params = new RequestParams();
        params.add("user_id", userId);
        params.add("serial", serial);
        String url = BASE_URL + "/get_ssid";
        client.get(url, params, responseHandler);
    }

    /**
     * Posts to /scheduler2. editListSchedule and deleteListSchedule handle the body the same way
     * and differ only in endpoint, so the caller's JSON carries the schedule data each endpoint
     * acts on.
     */
    public static void setListSchedule(Context context, JSONObject objToSend, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        HttpEntity se = new ByteArrayEntity(objToSend.toString().getBytes("UTF-8"));
        Log.d("REST", "REQUEST OBJECT : " + objToSend.toString());
        ((ByteArrayEntity) se).setContentType(new BasicHeader("Content-Type", "application/json"));
        String end_point = "/scheduler2";
        // Logs the full target URL, which shows the effective BASE_URL after any system-property
        // override.
        Log.d("REST", "SET LIST SCHEDULE " + BASE_URL + end_point);
        client.post(context, BASE_URL + end_point, se, "application/json", responseHandler);
    }
    /**
     * Uses the same log tag and text as setListSchedule, so log entries from the two differ only
     * in the URL printed.
     */
    public static void editListSchedule(Context context, JSONObject objToSend, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        HttpEntity se = new ByteArrayEntity(objToSend.toString().getBytes("UTF-8"));
        Log.d("REST", "REQUEST OBJECT : " + objToSend.toString());
        ((ByteArrayEntity) se).setContentType(new BasicHeader("Content-Type", "application/json"));
        String end_point = "/update_scheduler2";
        Log.d("REST", "SET LIST SCHEDULE " + BASE_URL + end_point);
        client.post(context, BASE_URL + end_point, se, "application/json", responseHandler);
    }
    /**
     * Deletion is sent as a POST with a JSON body, not as an HTTP DELETE, so the body must
     * identify the schedule.
     */
    public static void deleteListSchedule(Context context, JSONObject objToSend, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        HttpEntity se = new ByteArrayEntity(objToSend.toString().getBytes("UTF-8"));
        Log.d("REST", "REQUEST OBJECT : " + objToSend.toString());
        ((ByteArrayEntity) se).setContentType(new BasicHeader("Content-Type", "application/json"));
        String end_point = "/delete_scheduler2";
        Log.d("REST", "SET LIST SCHEDULE " + BASE_URL + end_point);
        client.post(context, BASE_URL + end_point, se, "application/json", responseHandler);
    }

    /**
     * Reads from /get_schedule2. This is separate from getSchedule, which reads /get_schedule.
     */
    public static void getListSchedule(String userId, String serial, AsyncHttpResponseHandler responseHandler){
        RequestParams params = new RequestParams();
        params.add("user_id", userId);
        params.add("serial", serial);
        String url = BASE_URL + "/get_schedule2";
        client.get(url, params, responseHandler);
    }

    /**
     * sendSharePlug, reinviteSharePlug and deleteSharePlug build the body the same way and differ
     * only in endpoint: /set_shared_user, /resend_invite and /delete_shared_user.
     */
    public static void sendSharePlug(Context context, JSONObject objToSend, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        HttpEntity se = new ByteArrayEntity(objToSend.toString().getBytes("UTF-8"));
        Log.d("REST", "REQUEST OBJECT : " + objToSend.toString());
        ((ByteArrayEntity) se).setContentType(new BasicHeader("Content-Type", "application/json"));
        Log.d("REST", "SET MAINTENANCE ALERT OK");
        String url = BASE_URL + "/set_shared_user";
        client.post(context, url, se, "application/json", responseHandler);
    }

    public static void reinviteSharePlug(Context context, JSONObject objToSend, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        HttpEntity se = new ByteArrayEntity(objToSend.toString().getBytes("UTF-8"));
        Log.d("REST", "REQUEST OBJECT : " + objToSend.toString());
        ((ByteArrayEntity) se).setContentType(new BasicHeader("Content-Type", "application/json"));
        Log.d("REST", "SET MAINTENANCE ALERT OK");
        String url = BASE_URL + "/resend_invite";
        client.post(context, url, se, "application/json", responseHandler);
    }

    public static void deleteSharePlug(Context context, JSONObject objToSend, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        HttpEntity se = new ByteArrayEntity(objToSend.toString().getBytes("UTF-8"));
        Log.d("REST", "REQUEST OBJECT : " + objToSend.toString());
        ((ByteArrayEntity) se).setContentType(new BasicHeader("Content-Type", "application/json"));
        Log.d("REST", "SET MAINTENANCE ALERT OK");
        String url = BASE_URL + "/delete_shared_user";
        client.post(context, url, se, "application/json", responseHandler);
    }
    /**
     * Besides user_id and serial, also sends the session id as the session query parameter, as
     * GetAllDevice does.
     */
    public static void getSharedEmails(String userId, String serial, String sessionId, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        RequestParams params = new RequestParams();
        params.add("user_id", userId);
        params.add("serial", serial);
        params.add("session", sessionId);
        Log.d("test", "GET PLUG AMOUNT");
        String url = BASE_URL + "/get_shared_user";
        client.get(url, params, responseHandler);
    }

    /**
     * The caller builds params, so the query keys are not fixed here. filter is appended right
     * after "/reading" with no separator: a filter of "/daily" gives BASE_URL + "/reading/daily",
     * and an empty string gives just "/reading". A null filter is joined as the text "null".
     */
    public static void getReadings(RequestParams params, String filter, JsonHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        String url = BASE_URL + "/reading" + filter;
        client.get(url, params, responseHandler);
    }

    /**
     * As in getReadings, the caller owns the parameter set. The JsonHttpResponseHandler parameter
     * type means the reply is handed to callbacks that parse JSON.
     */
    public static void getAmount(RequestParams params, JsonHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        String url = BASE_URL + "/get_amount";
        client.get(url, params, responseHandler);
    }

    /**
     * Targets /scheduler, not the scheduler2 endpoints used by the list-schedule helpers, and logs
     * the whole body under its own tag.
     */
    public static void SetSched(Context context, JSONObject objToSend, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        HttpEntity se = new ByteArrayEntity(objToSend.toString().getBytes("UTF-8"));
        Log.d("SET SCHED API", objToSend.toString());
        ((ByteArrayEntity) se).setContentType(new BasicHeader("Content-Type", "application/json"));
        Log.d("SET SCHED", "OK");
        String url = (BASE_URL + "/scheduler");
        // Sets a 30000 ms response timeout on the shared client before posting. Because the client
        // is static, that timeout stays for every later request from any helper until it is set
        // again.
        client.setResponseTimeout(30000);
        client.post(context, url, se, "application/json", responseHandler);
    }

    /**
     * Queries /verification with only the user id, so verification state is looked up per user,
     * not per device.
     */
    public static void CheckVerification(String userId, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        RequestParams params = new RequestParams();
        params.add("user_id", userId);
        String url = BASE_URL + "/verification";
        client.get(url, params, responseHandler);
    }

    /**
     * Logs the body under the same tag as SetSched. Only the second log tag and the endpoint,
     * /resend_verification, set the two calls apart in logcat.
     */
    public static void resendVerificationEmail(Context context, JSONObject objToSend, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        HttpEntity se = new ByteArrayEntity(objToSend.toString().getBytes("UTF-8"));
        Log.d("SET SCHED API", objToSend.toString());
        ((ByteArrayEntity) se).setContentType(new BasicHeader("Content-Type", "application/json"));
        Log.d("RESEND VERIFICATION", "OK");
        String url = (BASE_URL + "/resend_verification");
        // Leaves the shared client with the same 30000 ms timeout as SetSched, so calling either
        // one changes the timeout for all later requests.
        client.setResponseTimeout(30000);
        client.post(context, url, se, "application/json", responseHandler);
    }

    /**
     * Posts to /schedule_onoff without logging, so its outcome shows only through the handler.
     */
    public static void ToggleSched(Context context, JSONObject objToSend, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        HttpEntity se = new ByteArrayEntity(objToSend.toString().getBytes("UTF-8"));
        ((ByteArrayEntity) se).setContentType(new BasicHeader("Content-Type", "application/json"));
        String url = (BASE_URL + "/schedule_onoff");
        client.post(context, url, se, "application/json", responseHandler);
    }

    /**
     * The settings written to /set_maintenance_alert are read back from /get_maintenance_alert by
     * GetMaintenanceAlertConfig. ConsumptionAlert and GetConsumptionAlertConfig form the same
     * write and read pair.
     */
    public static void MaintenanceAlert(Context context, JSONObject objToSend, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        HttpEntity se = new ByteArrayEntity(objToSend.toString().getBytes("UTF-8"));
        Log.d("REST", "REQUEST OBJECT : " + objToSend.toString());
        ((ByteArrayEntity) se).setContentType(new BasicHeader("Content-Type", "application/json"));
        Log.d("REST", "SET MAINTENANCE ALERT OK");
        String url = BASE_URL + "/set_maintenance_alert";
        client.post(context, url, se, "application/json", responseHandler);
    }

    public static void ConsumptionAlert(Context context, JSONObject objToSend, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        HttpEntity se = new ByteArrayEntity(objToSend.toString().getBytes("UTF-8"));
        Log.d("REST", "REQUEST OBJECT : " + objToSend.toString());
        ((ByteArrayEntity) se).setContentType(new BasicHeader("Content-Type", "application/json"));
        Log.d("REST", "SET CONSUMPTION ALERT OK");
        String url = BASE_URL + "/set_consumption_alert";
        client.post(context, url, se, "application/json", responseHandler);
    }

    /**
     * Posts to /enable_livedata. Any on or off choice lives in the caller's body, since no flag is
     * added here.
     */
    public static void EnableRealtimeData(Context context, JSONObject objToSend, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        HttpEntity se = new ByteArrayEntity(objToSend.toString().getBytes("UTF-8"));
        ((ByteArrayEntity) se).setContentType(new BasicHeader("Content-Type", "application/json"));
        String url = (BASE_URL + "/enable_livedata");
        client.post(context, url, se, "application/json", responseHandler);
    }

    public static void OnOffPlug(Context context, JSONObject objToSend, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        HttpEntity se = new ByteArrayEntity(objToSend.toString().getBytes("UTF-8"));
        ((ByteArrayEntity) se).setContentType(new BasicHeader("Content-Type", "application/json"));
        String url = (BASE_URL + "/plug");
        client.post(context, url, se, "application/json", responseHandler);
    }

    /**
     * Returns as soon as the request is queued. Nothing here waits for or tracks the firmware work
     * beyond the handler's callbacks.
     */
    public static void UpdateFirmware(Context context, JSONObject objToSend, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        HttpEntity se = new ByteArrayEntity(objToSend.toString().getBytes("UTF-8"));
        ((ByteArrayEntity) se).setContentType(new BasicHeader("Content-Type", "application/json"));
        String url = (BASE_URL + "/update_firmware");
        client.post(context, url, se, "application/json", responseHandler);
    }

    /**
     * user_id and serial select the device whose consumption-alert settings are fetched from
     * /get_consumption_alert.
     */
    public static void GetConsumptionAlertConfig(String userId, String serial, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        RequestParams params = new RequestParams();
        params.add("user_id", userId);
        params.add("serial", serial);
        String url = BASE_URL + "/get_consumption_alert";
        client.get(url, params, responseHandler);
    }

    /**
     * Sends user_id and session together to /get_all_device. The device list comes back only
     * through the handler.
     */
    public static void GetAllDevice(String user_id, String session, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        RequestParams params = new RequestParams();
        params.add("user_id", user_id);
        params.add("session", session);
        // Logs a fixed placeholder, so the session value itself is not written to logcat here.
        Log.d("test", "session id : <hidden>");
        String url = BASE_URL + "/get_all_device";
        client.get(url, params, responseHandler);
    }

    /**
     * Posts to /delete_profile, and the request JSON is logged in full under tag REST first.
     */
    public static void DeactivateAccount(Context context, JSONObject objToSend, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        HttpEntity se = new ByteArrayEntity(objToSend.toString().getBytes("UTF-8"));
        Log.d("REST", "REQUEST OBJECT : " + objToSend.toString());
        ((ByteArrayEntity) se).setContentType(new BasicHeader("Content-Type", "application/json"));
        Log.d("REST", "SET MAINTENANCE ALERT OK");
        String url = BASE_URL + "/delete_profile";
        client.post(context, url, se, "application/json", responseHandler);
    }

    public static void GetMaintenanceAlertConfig(String user_id, String serial, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        RequestParams params = new RequestParams();
        params.add("user_id", user_id);
        params.add("serial", serial);
        String url = BASE_URL + "/get_maintenance_alert";
        client.get(url, params, responseHandler);
    }

    /**
     * Fetches per-plug settings from /get_plug_setting, a different endpoint from GetDevice's
     * /get_device.
     */
    public static void GetSettings(String user_id, String serial, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        RequestParams params = new RequestParams();
        params.add("user_id", user_id);
        params.add("serial", serial);
        String url = BASE_URL + "/get_plug_setting";
        client.get(url, params, responseHandler);
    }

    /**
     * The JSON posted to /update_device pairs with GetDevice, which reads from /get_device.
     */
    public static void UpdateDevice(Context context, JSONObject objToSend, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        HttpEntity se = new ByteArrayEntity(objToSend.toString().getBytes("UTF-8"));
        ((ByteArrayEntity) se).setContentType(new BasicHeader("Content-Type", "application/json"));
        String url = (BASE_URL + "/update_device");
        client.post(context, url, se, "application/json", responseHandler);
    }

    public static void GetDevice(String user_id, String serial, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        RequestParams params = new RequestParams();
        params.add("user_id", user_id);
        params.add("serial", serial);
        String url = BASE_URL + "/get_device";
        client.get(url, params, responseHandler);
    }

    /**
     * RegisterDevice, UnlinkDevice and GetDevice cover adding, removing and reading a device
     * through /add_device, /delete_device and /get_device.
     */
    public static void RegisterDevice(Context context, JSONObject objToSend, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        HttpEntity se = new ByteArrayEntity(objToSend.toString().getBytes("UTF-8"));
        ((ByteArrayEntity) se).setContentType(new BasicHeader("Content-Type", "application/json"));
        String url = (BASE_URL + "/add_device");
        client.post(context, url, se, "application/json", responseHandler);
    }

    /**
     * Issues a GET on /profile with user_id and phone_id. The same path also receives POSTs from
     * ChangeUserSettings and LinkToFb, so the HTTP method and body decide which operation the
     * server runs.
     */
    public static void getUserProfile(String userId, String phoneId, AsyncHttpResponseHandler responseHandler){
        RequestParams params = new RequestParams();
        params.add("user_id", userId);
        params.add("phone_id", phoneId);
        String url = BASE_URL + "/profile";
        client.get(url, params, responseHandler);
    }

    public static void UnlinkDevice(Context context, JSONObject objToSend, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        HttpEntity se = new ByteArrayEntity(objToSend.toString().getBytes("UTF-8"));
        ((ByteArrayEntity) se).setContentType(new BasicHeader("Content-Type", "application/json"));
        String url = (BASE_URL + "/delete_device");
        client.post(context, url, se, "application/json", responseHandler);
    }

    /**
     * Shares the /profile endpoint with ChangeUserSettings. Only the contents of objToSend tell a
     * link request apart from a settings change.
     */
    public static void LinkToFb(Context context, JSONObject objToSend, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        HttpEntity se = new ByteArrayEntity(objToSend.toString().getBytes("UTF-8"));
        ((ByteArrayEntity) se).setContentType(new BasicHeader("Content-Type", "application/json"));
        String url = (BASE_URL + "/profile");
        client.post(context, url, se, "application/json", responseHandler);
    }

    public static void ChangePassword(Context context, JSONObject objToSend, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        HttpEntity se = new ByteArrayEntity(objToSend.toString().getBytes("UTF-8"));
        ((ByteArrayEntity) se).setContentType(new BasicHeader("Content-Type", "application/json"));
        String url = (BASE_URL + "/update_password");
        client.post(context, url, se, "application/json", responseHandler);
    }

    /**
     * Reads from /get_schedule, which is separate from getListSchedule's /get_schedule2.
     */
    public static void getSchedule(String userId, String serial, AsyncHttpResponseHandler responseHandler){
        RequestParams params = new RequestParams();
        params.add("user_id", userId);
        params.add("serial", serial);
        String url = BASE_URL + "/get_schedule";
        client.get(url, params, responseHandler);
    }

    /**
     * Posts to /register. The log call only marks that this helper ran and does not include the
     * body.
     */
    public static void fbSignUp(Context context, JSONObject objToSend, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        HttpEntity se = new ByteArrayEntity(objToSend.toString().getBytes("UTF-8"));
        ((ByteArrayEntity) se).setContentType(new BasicHeader("Content-Type", "application/json"));
        String url = (BASE_URL + "/register");
        Log.d("TRYING TO REGISTER", "FB YES");
        client.post(context, url, se, "application/json", responseHandler);
    }

    /**
     * Posts the caller's JSON to /login. Unlike the helpers that log under tag REST, it does not
     * write the body to logcat.
     */
    public static void fbLogin(Context context, JSONObject objToSend, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        HttpEntity se = new ByteArrayEntity(objToSend.toString().getBytes("UTF-8"));
        ((ByteArrayEntity) se).setContentType(new BasicHeader("Content-Type", "application/json"));
        String url = (BASE_URL + "/login");
        client.post(context, url, se, "application/json", responseHandler);
    }

    /**
     * Posts to /logout. This class keeps no session state, so the body must identify what the
     * server should end.
     */
    public static void logoutUser(Context context, JSONObject objToSend, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        HttpEntity se = new ByteArrayEntity(objToSend.toString().getBytes("UTF-8"));
        ((ByteArrayEntity) se).setContentType(new BasicHeader("Content-Type", "application/json"));
        String url = (BASE_URL + "/logout");
        client.post(context, url, se, "application/json", responseHandler);
    }

    /**
     * Queries /detailedreading with a fixed user_id and serial pair, unlike getReadings, whose
     * parameters and path suffix come from the caller.
     */
    public static void getDetailedReading(String userId, String serial, AsyncHttpResponseHandler responseHandler){
        RequestParams params = new RequestParams();
        params.add("user_id", userId);
        params.add("serial", serial);
        String url = BASE_URL + "/detailedreading";
        client.get(url, params, responseHandler);
    }

    /**
     * Logs the complete URL under tag test before posting to /request_service, which helps confirm
     * the effective base URL.
     */
    public static void ServiceRequest(Context context, JSONObject objToSend, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        HttpEntity se = new ByteArrayEntity(objToSend.toString().getBytes("UTF-8"));
        ((ByteArrayEntity) se).setContentType(new BasicHeader("Content-Type", "application/json"));
        String url = (BASE_URL + "/request_service");
        Log.d("test", "url : " + url);
        client.post(context, url, se, "application/json", responseHandler);
    }

    /**
     * Posts to /resetpassword. As in the other POST helpers, a null objToSend throws before any
     * network work starts.
     */
    public static void ForgotPassword(Context context, JSONObject objToSend, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        HttpEntity se = new ByteArrayEntity(objToSend.toString().getBytes("UTF-8"));
        ((ByteArrayEntity) se).setContentType(new BasicHeader("Content-Type", "application/json"));
        String url = (BASE_URL + "/resetpassword");
        client.post(context, url, se, "application/json", responseHandler);
    }

}
