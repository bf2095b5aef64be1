// Stand-in for the Facebook SDK's FacebookSdk (sign-in, not served): initialisation state, settings,
// and the stand-in Facebook account of the device: the profile that signs in through LoginManager
// and that the "me" GraphRequest answers from. A test may set another profile, or null to make the
// user cancel the login.
package com.facebook;

import android.app.Application;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public final class FacebookSdk {

    private static Context applicationContext;
    private static boolean debugEnabled;
    private static final Set<LoggingBehavior> loggingBehaviors = new HashSet<>();
    private static JSONObject standInUser = defaultUser();

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }

    public static void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        synchronized (loggingBehaviors) {
            loggingBehaviors.add(behavior);
        }
    }

    /** The application; the SDK sets itself up with it when the app starts. */
    public static synchronized Context getApplicationContext() {
        Application app = currentApplication();
        if (app != null) applicationContext = app;
        return applicationContext;
    }

    /** The profile of the Facebook account that signs in; null: the user cancels the login. */
    public static synchronized void setStandInUser(JSONObject profile) {
        standInUser = profile;
    }

    public static synchronized JSONObject getStandInUser() {
        return standInUser;
    }

    private static JSONObject defaultUser() {
        try {
            return new JSONObject()
                    .put("id", "100000000000001")
                    .put("name", "Maria Santos")
                    .put("first_name", "Maria")
                    .put("last_name", "Santos")
                    .put("email", "maria.santos@example.com")
                    .put("gender", "female")
                    .put("birthday", "03/21/1990");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
