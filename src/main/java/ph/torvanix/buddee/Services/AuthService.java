package ph.torvanix.buddee.Services;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accounts and sessions on the cloud (Android 6 and later; CICRestClient serves older versions
 * with the same paths and keys). Callbacks arrive on an OkHttp thread.
 */
public class AuthService {

    public interface OKHttpNetwork {
        void onSuccess(JSONObject response) throws JSONException;

        void onFailure();
    }

    /** Sign-up: POST /register. */
    public static void Register(Context context, JSONObject values, OKHttpNetwork callback) {
        post("/register", values, null, callback);
    }

    /** Log-in with username (e-mail) and password: POST /login. */
    public static void EmailLogin(Context context, JSONObject values, OKHttpNetwork callback) {
        post("/login", values, null, callback);
    }

    /** Log-in with the Facebook id (fb_oauth_id): POST /login. */
    public static void FbLogin(Context context, JSONObject values, OKHttpNetwork callback) {
        post("/login", values, null, callback);
    }

    public static void LogoutUser(Context context, JSONObject values, OKHttpNetwork callback) {
        post("/logout", values, null, callback);
    }

    /** Whether the user has opened the verification mail: GET /verification. */
    public static void CheckVerification(Context context, String userId, OKHttpNetwork callback) {
        get("/verification", null, callback, "user_id", userId);
    }

    public static void ResendVerificationEmail(Context context, JSONObject values, OKHttpNetwork callback) {
        post("/resend_verification", values, null, callback);
    }

    /** GET /profile, sending the access token given at log-in. */
    public static void GetProfile(Context context, String userId, String phoneId, String jwtAccessToken, OKHttpNetwork callback) {
        get("/profile", jwtAccessToken, callback, "user_id", userId, "phone_id", phoneId);
    }

    /** POST /profile, sending the access token given at log-in. */
    public static void ChangeUserSettings(Context context, JSONObject values, String jwtAccessToken, OKHttpNetwork callback) {
        post("/profile", values, jwtAccessToken, callback);
    }

    public static void ChangePassword(Context context, JSONObject values, OKHttpNetwork callback) {
        post("/update_password", values, null, callback);
    }

    public static void DeactivateAccount(Context context, JSONObject values, OKHttpNetwork callback) {
        post("/delete_profile", values, null, callback);
    }

    /** The latest app version: GET /app_version answers {"android": "x.y.z"}. */
    public static void checkIfLatestVersion(Context context, OKHttpNetwork callback) {
        get("/app_version", null, callback);
    }

    private static void post(String path, JSONObject body, String jwt, OKHttpNetwork callback) {
        ServiceClient.send(ServiceClient.post(path, body, jwt), callback::onSuccess, callback::onFailure);
    }

    private static void get(String path, String jwt, OKHttpNetwork callback, String... params) {
        ServiceClient.send(ServiceClient.get(path, jwt, params), callback::onSuccess, callback::onFailure);
    }
}
