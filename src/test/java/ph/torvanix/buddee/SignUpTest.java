/*
 * Drives the app's sign-up and log-in screens under Robolectric against the cloud process on a
 * local port, and checks that each path ends at the dashboard or shows its expected dialog. Every
 * test starts from a cleared Realm database and a set device id. Each new account gets an e-mail
 * address unique to that call, because the cloud may be reused across runs. The helpers chain the
 * screens: landing() walks from the splash to the welcome page, logInOnceVerified() polls the
 * verification screen while moving the main looper's clock on, and assertDashboard() checks the
 * stored customer, the shown name and the session flag.
 */
package ph.torvanix.buddee;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.facebook.FacebookSdk;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import ph.torvanix.buddee.deviceSharing.sendEmailInvite;
import ph.torvanix.buddee.deviceSharing.sendInvite;
import ph.torvanix.buddee.model.Customer;
import ph.torvanix.buddee.screens.EmailRegistration;
import ph.torvanix.buddee.screens.EulaActivity;
import ph.torvanix.buddee.screens.SignUp;
import ph.torvanix.buddee.screens.SplashScreen;
import ph.torvanix.buddee.screens.VerificationActivity;
import ph.torvanix.buddee.screens.WelcomePage;
import ph.torvanix.buddee.testing.CloudProcess;
import ph.torvanix.buddee.testing.Drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ph.torvanix.buddee.testing.Drive.click;
import static ph.torvanix.buddee.testing.Drive.dialogShows;
import static ph.torvanix.buddee.testing.Drive.follow;
import static ph.torvanix.buddee.testing.Drive.open;
import static ph.torvanix.buddee.testing.Drive.start;
import static ph.torvanix.buddee.testing.Drive.press;
import static ph.torvanix.buddee.testing.Drive.type;

/** Sign-up and log-in, against the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Before
    public void setUp() throws Exception {
        // Starts the cloud only the first time in this JVM (or not at all if one already answers),
        // so later tests return at once.
        CloudProcess.ensureStarted();
        // Realm is reached through the DBManager singleton, so it is cleared here; otherwise a
        // customer stored by an earlier test would still be read back.
        DBManager.getInstance().clearRealmDatabase();
        // a phone has an ANDROID_ID (sent as phone_id); Robolectric's host has none by default
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e11a7c0ffee0001");
    }

    private static String uniqueEmail(String name) {
        return name + System.nanoTime() + "@example.com";
    }

    /**
     * On a cleared database the splash screen goes on to the welcome page, which follow() takes as
     * the screen to return.
     */
    private static Activity landing() throws Exception {
        Activity splash = start(SplashScreen.class);
        return follow(splash, WelcomePage.class);
    }

    /** Lets VerificationActivity's check, repeated every 10 s, find the account verified. */
    private static SignUp logInOnceVerified(Activity verification) throws Exception {
        // Up to five rounds: each waits up to 2 s of real time for the screen to launch something,
        // then moves the app clock on 10 s so the repeated check runs again, about 50 s of app
        // time in all.
        for (int i = 0; i < 5; i++) {
            Intent next = Drive.next(verification, 2000);
            if (next != null) {
                // A verified account must lead to the log-in screen and nowhere else.
                assertEquals(SignUp.class.getName(), next.getComponent().getClassName());
                return open(next);
            }
            // idleFor runs the main-looper tasks that fall due within the next 10 s of app time,
            // which fires the next check without the test sleeping.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        throw new AssertionError("VerificationActivity never went on to log in");
    }

    private static void assertDashboard(Activity from, String name) throws Exception {
        // The dashboard is checked in three places: the customer saved in Realm, the name shown on
        // screen, and the session flag the launcher reads.
        Activity main = follow(from, MainActivity.class);
        Customer customer = DBManager.getInstance().getCustomer();
        assertEquals(name, customer.getName());
        // The shown name is first name and last name joined by a space, as set at registration.
        assertEquals(name, ((TextView) main.findViewById(R.id.userName)).getText().toString());
        // the launcher will reopen the dashboard
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("ph.torvanix.buddee.prefs", 0)
                .getBoolean("session:LoggedOut", true));
    }

    @Test
    public void emailSignUpVerifyAndLogInReachesTheDashboard() throws Exception {
        Activity welcome = landing();
        click(welcome, R.id.btnContinue);
        EmailRegistration form = follow(welcome, EmailRegistration.class);
        String email = uniqueEmail("Ana");
        type(form, R.id.email, email);
        type(form, R.id.password, "Secret123");
        type(form, R.id.confirm, "Secret123");
        type(form, R.id.name, "Ana Maria");
        type(form, R.id.last_name, "Cruz");
        click(form, R.id.btnRegister);
        // With every field valid, Register shows a summary dialog, and confirming it with Yes
        // leads on to the EULA screen.
        assertTrue(dialogShows("Registration Summary"));
        press("Yes");
        EulaActivity eula = follow(form, EulaActivity.class);
        click(eula, R.id.accept);
        VerificationActivity verification = follow(eula, VerificationActivity.class);
        // The account is marked verified only after the verification screen is up, so that screen
        // has to find it through its repeated check.
        CloudProcess.verify(email);
        SignUp verified = logInOnceVerified(verification);

        // On the log-in screen that the verification screen opened, this button completes the
        // log-in.
        click(verified, R.id.btnVerified);
        assertDashboard(verified, "Ana Maria Cruz");
    }

    @Test
    public void unverifiedLogInWaitsForVerificationThenLogsIn() throws Exception {
        String email = uniqueEmail("ben");
        // The account is registered straight on the cloud, unverified, so log-in leads to the
        // verification screen instead of the dashboard.
        CloudProcess.register(email, "Secret123", "Ben", "Reyes", false);
        SignUp login = start(SignUp.class);
        type(login, R.id.username, email);
        type(login, R.id.password, "Secret123");
        click(login, R.id.login);
        // back to the landing page: that screen's checks stop
        VerificationActivity closed = follow(login, VerificationActivity.class);
        click(closed, R.id.btnBack);
        assertEquals(WelcomePage.class.getName(), Drive.next(closed).getComponent().getClassName());
        // A second log-in with the same details opens a new verification screen.
        click(login, R.id.login);
        VerificationActivity verification = follow(login, VerificationActivity.class);
        click(verification, R.id.btnResend);
        // Resend shows a dialog that names the account's address.
        assertTrue(dialogShows("a verification link was sent to " + email));

        CloudProcess.verify(email);
        SignUp verified = logInOnceVerified(verification);
        click(verified, R.id.btnVerified);
        assertDashboard(verified, "Ben Reyes");
        // The first verification screen, left through Back, must launch nothing within 3 s, even
        // though the account is now verified.
        assertNull(Drive.next(closed, 3000));
    }

    @Test
    public void wrongPasswordShowsItsMessage() throws Exception {
        String email = uniqueEmail("carla");
        // The account is verified, so the log-in fails only on the password.
        CloudProcess.register(email, "Secret123", "Carla", "Diaz", true);
        SignUp login = start(SignUp.class);
        type(login, R.id.username, email);
        type(login, R.id.password, "Wrong1234");
        click(login, R.id.login);
        assertTrue(dialogShows("Incorrect username or password. Please try again."));
    }

    @Test
    public void facebookLogInReachesTheDashboard() throws Exception {
        String id = Long.toString(System.nanoTime());
        // The Facebook SDK is given a user with an id unique to this run, and the cloud account is
        // registered with that id as fb_oauth_id and an empty password.
        FacebookSdk.setStandInUser(new JSONObject().put("id", id).put("name", "Leo Garcia").put("email", "leo" + id + "@example.com"));
        CloudProcess.post("/register", new JSONObject().put("username", "leo" + id + "@example.com").put("password", "")
                .put("fb_oauth_id", id).put("first_name", "Leo").put("last_name", "Garcia"));
        SignUp login = start(SignUp.class);
        click(login, R.id.fbLogin);
        // The Facebook button on the log-in screen leads straight to the dashboard, with no screen
        // in between.
        assertDashboard(login, "Leo Garcia");
    }

    @Test
    public void forgotPasswordOpensTheWebPage() throws Exception {
        SignUp login = start(SignUp.class);
        click(login, R.id.forgot_password);
        // The link starts an intent whose data is the password-reset page's address.
        assertEquals("https://www.plugcloud.example/forgot-password", Drive.next(login).getDataString());
    }

    @Test
    public void logInOnALandingPageWithNoLogInBelowOpensLogIn() throws Exception {
        Activity welcome = landing();
        click(welcome, R.id.txtLogin);
        // that log-in screen went on (e.g. to verification), whose Back opens a new landing page
        Robolectric.buildActivity(SignUp.class, Drive.next(welcome)).setup().pause().stop().destroy();
        // A new welcome page is opened after the first one's log-in screen has been destroyed; its
        // log-in link must still open SignUp within 1 s.
        Activity again = start(WelcomePage.class);
        click(again, R.id.txtLogin);
        Intent next = Drive.next(again, 1000);
        // A missing intent is turned into a null class name, so the assertion fails with a message
        // instead of a NullPointerException.
        assertEquals(SignUp.class.getName(), next == null ? null : next.getComponent().getClassName());
    }

    @Test
    public void outdatedAppVersionAsksForTheUpdate() throws Exception {
        // the cloud names 1.0.0 as the latest Android version
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "0.9.0";
        // The version check runs as the log-in screen starts, with no user action.
        start(SignUp.class);
        assertTrue(dialogShows("Your version is outdated. Please update your app"));
    }

    @Test
    public void emptyFieldShowsItsWarning() throws Exception {
        // Only the username is typed, so the password field stays empty.
        SignUp login = start(SignUp.class);
        type(login, R.id.username, "someone@example.com");
        click(login, R.id.login);
        assertTrue(dialogShows("Please enter username and password"));
    }

    @Test
    public void registrationChecksShowTheFirstFailure() throws Exception {
        // Register reports only the first failing check, so each step below fixes the last failure
        // and exposes the next.
        EmailRegistration form = start(EmailRegistration.class);
        type(form, R.id.email, "dan@gmail.com");
        type(form, R.id.name, "Dan");
        type(form, R.id.last_name, "Lim");
        // Password and confirm are still empty here.
        click(form, R.id.btnRegister);
        assertTrue(dialogShows("There are missing required fields"));

        // "secret" has 6 characters, below the minimum of 8.
        type(form, R.id.password, "secret");
        type(form, R.id.confirm, "secret");
        click(form, R.id.btnRegister);
        assertTrue(dialogShows("Password must at least be 8 characters long"));

        type(form, R.id.password, "Secret123");
        type(form, R.id.confirm, "Secret123");
        type(form, R.id.email, "dan@mail.c");
        click(form, R.id.btnRegister);
        assertTrue(dialogShows("Please enter a valid email address."));
        // The error dialog is dismissed before the form is sent again.
        press(form.getString(android.R.string.yes));
        type(form, R.id.email, "dan@me.com");
        click(form, R.id.btnRegister);
        assertTrue(dialogShows("Registration Summary"));
    }

    @Test
    public void eMailPatternsOfSignUpAndInvitesTakeShortAndCapitalisedDomains() {
        // Each address must pass all three screens' checks: a two-letter domain, a capitalised
        // domain, a second-level ".com.ph", a subdomain, and a hyphen with a digit.
        for (String address : new String[]{"ann@aol.com", "ann@me.com", "ann@Example.com", "ann@site.com.ph",
                "ann@mail.example.com", "ann@my-site2.info"}) {
            assertTrue(address, new EmailRegistration().isValidEmail(address) && new sendEmailInvite().isValidEmail(address)
                    && new sendInvite().isValidEmail(address));
        }
        // Each of these is rejected by all three checks: no dot after the @, a one-letter
        // top-level domain, and a space where the @ belongs.
        for (String address : new String[]{"ann@aol", "ann@aol.c", "ann aol.com"}) {
            assertFalse(address, new EmailRegistration().isValidEmail(address) || new sendEmailInvite().isValidEmail(address)
                    || new sendInvite().isValidEmail(address));
        }
    }

    @Test
    public void facebookSignUpReachesTheDashboard() throws Exception {
        String id = Long.toString(System.nanoTime());
        FacebookSdk.setStandInUser(new JSONObject().put("id", id).put("name", "Rosa Mae Lopez")
                .put("email", "rosa" + id + "@example.com"));
        Activity welcome = landing();
        click(welcome, R.id.btnContinueFB);
        EmailRegistration form = follow(welcome, EmailRegistration.class);
        // The name field is filled in from the Facebook name, all but its last word; a three-word
        // name gives the first two words.
        assertEquals("Rosa Mae", ((TextView) form.findViewById(R.id.name)).getText().toString());

        // No e-mail or password is typed, and Register goes straight to the EULA, with no summary
        // dialog.
        click(form, R.id.btnRegister);
        EulaActivity eula = follow(form, EulaActivity.class);
        click(eula, R.id.accept);
        // Accepting the EULA leads to the dashboard with no verification step.
        assertDashboard(eula, "Rosa Mae Lopez");
    }
}
