package ph.torvanix.buddee.screens;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import ph.torvanix.buddee.DBManager;
import ph.torvanix.buddee.MainActivity;

/**
 * Launcher. Opens the landing page on a first launch or after an account was deactivated
 * (Settings sends signupflag "true" with the deactivated id), the dashboard for a saved customer
 * who has not signed out, and the log-in screen otherwise.
 */
public class SplashScreen extends AppCompatActivity {

    final String PREFS_FILENAME = "ph.torvanix.buddee.prefs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefManager prefManager = new PrefManager(this);
        Intent intent = getIntent();
        // A new start: no SignUp opened by WelcomePage's "Log in" is below any more.
        getSharedPreferences(PREFS_FILENAME, 0).edit().putBoolean("session:fromWelcome", false).apply();
        // Each start of the app is counted: MainActivity offers BuyNow after five with no plugs.
        SharedPreferences counter = getSharedPreferences(MainActivity.PREF_COUNTER, 0);
        counter.edit().putInt("appOpenCounter", counter.getInt("appOpenCounter", 0) + 1).apply();
        Intent next;
        if (prefManager.isFirstTimeLaunch() || "true".equals(intent.getStringExtra("signupflag"))) {
            Log.d("SplashScreen", "landing page, deactivated id: " + intent.getStringExtra("deactivateid"));
            prefManager.setFirstTimeLaunch(false);
            next = new Intent(this, WelcomePage.class);
        } else if (DBManager.getInstance().getCustomer() != null
                && !getSharedPreferences(PREFS_FILENAME, 0).getBoolean("session:LoggedOut", false)) {
            next = new Intent(this, MainActivity.class);
            // push payload (click_action, type, device_id, customer_id) goes on to MainActivity
            if (intent.getExtras() != null) {
                next.putExtras(intent.getExtras());
            }
        } else {
            next = new Intent(this, SignUp.class);
        }
        next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(next);
        finish();
    }
}
