// Stand-in for Firebase Instance ID (not served): the push token is a per-install id, made once and
// kept in the app's SharedPreferences.
package com.google.firebase.iid;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "com.google.firebase.iid";
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** The install's token, or null before the application has started. */
    public synchronized String getToken() {
        Application app = currentApplication();
        if (app == null) return null;
        SharedPreferences prefs = app.getSharedPreferences(PREFS, 0);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }

    // Firebase finds the application by itself at start-up; this asks the framework for it.
    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
