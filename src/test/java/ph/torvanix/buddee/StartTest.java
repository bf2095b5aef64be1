/*
 * Checks where SplashScreen sends the app on start, from the state each test seeds: the
 * first-launch and logged-out preferences, a customer saved in Realm, or extras on the launch
 * intent. Each test clears the Realm database and makes sure the cloud is running.
 */
package ph.torvanix.buddee;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ph.torvanix.buddee.screens.PrefManager;
import ph.torvanix.buddee.screens.SignUp;
import ph.torvanix.buddee.screens.SplashScreen;
import ph.torvanix.buddee.screens.WelcomePage;
import ph.torvanix.buddee.testing.CloudProcess;

import static org.junit.Assert.assertEquals;
import static ph.torvanix.buddee.testing.Drive.follow;
import static ph.torvanix.buddee.testing.Drive.next;
import static ph.torvanix.buddee.testing.Drive.open;
import static ph.torvanix.buddee.testing.Drive.start;

/** The launcher's routes (screens map §1.0). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        CloudProcess.ensureStarted();
        DBManager.getInstance().clearRealmDatabase();
    }

    private static Activity splash() throws Exception {
        return start(SplashScreen.class);
    }

    private static void launchedBefore(boolean loggedOut) {
        // Marks first launch as done and writes the logged-out flag to the same preferences file
        // assertDashboard reads. commit() writes synchronously, so the splash screen reads the new
        // value.
        new PrefManager(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
        RuntimeEnvironment.getApplication().getSharedPreferences("ph.torvanix.buddee.prefs", 0).edit()
                .putBoolean("session:LoggedOut", loggedOut).commit();
    }

    @Test
    public void freshInstallOpensTheLandingPage() throws Exception {
        WelcomePage welcome = follow(splash(), WelcomePage.class);
        // A fresh install shows all three entry points: e-mail sign-up, Facebook sign-up and
        // log-in.
        for (int id : new int[] {R.id.btnContinue, R.id.btnContinueFB, R.id.txtLogin}) {
            assertEquals(View.VISIBLE, welcome.findViewById(id).getVisibility());
        }
    }

    @Test
    public void savedLoggedInCustomerOpensTheDashboard() throws Exception {
        launchedBefore(false);
        // A saved customer whose session flag reads "logged in" goes straight to the dashboard.
        DBManager.getInstance().setCustomerDetails("7", "Lea", "Santos", "1990-01-01", "Female", "09170000000", "lea@example.com");
        assertEquals(MainActivity.class.getName(), next(splash()).getComponent().getClassName());
    }

    @Test
    public void signedOutCustomerOpensLogIn() throws Exception {
        launchedBefore(true);
        // The same kind of saved customer, but with the session flag set to logged out, is sent to
        // the log-in screen.
        DBManager.getInstance().setCustomerDetails("8", "Jo", "Tan", "1990-01-01", "Male", "09170000000", "jo@example.com");
        assertEquals(SignUp.class.getName(), next(splash()).getComponent().getClassName());
    }

    @Test
    public void deactivatedAccountStartsOverAtTheLandingPage() throws Exception {
        launchedBefore(false);
        // These extras send the app to the welcome page even though the session flag reads "logged
        // in".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class)
                .putExtra("signupflag", "true").putExtra("deactivateid", "9");
        assertEquals(WelcomePage.class.getName(), next(open(intent)).getComponent().getClassName());
    }
}
