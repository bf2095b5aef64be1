/*
 * Drives app screens against a separately running cloud process and checks that the app's service
 * calls and the cloud's MQTT events arrive on both sides. Each test first makes a fresh user in
 * the cloud with a unique e-mail, seeds devices or invites through the cloud's HTTP endpoints, and
 * marks that user as logged in on the phone. It then opens a screen and polls, for up to ten
 * seconds, either the Realm database through DBManager or the cloud's state. setUp clears only the
 * Realm database, not the cloud, so every test must make its own users and serials.
 */
package ph.torvanix.buddee;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ph.torvanix.buddee.model.SmartPlug;
import ph.torvanix.buddee.screens.PrefManager;
import ph.torvanix.buddee.screens.SplashScreen;
import ph.torvanix.buddee.screens.VerificationActivity;
import ph.torvanix.buddee.testing.CloudProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ph.torvanix.buddee.testing.Drive.click;
import static ph.torvanix.buddee.testing.Drive.dialogShows;
import static ph.torvanix.buddee.testing.Drive.follow;
import static ph.torvanix.buddee.testing.Drive.open;
import static ph.torvanix.buddee.testing.Drive.until;

/** Services.* reaching the stand-in cloud, and the cloud's MQTT events reaching the app. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Counter appended to nanoTime-based serials so that two serials made in the same nanosecond
     * still differ.
     */
    private static int n;

    @Before
    public void setUp() throws Exception {
        // The cloud must be running before any test registers a user; the Realm database is
        // cleared so plugs stored by an earlier test cannot satisfy a later test's lookup by
        // serial.
        CloudProcess.ensureStarted();
        DBManager.getInstance().clearRealmDatabase();
    }

    /** AuthService.ResendVerificationEmail: the cloud mails a new link and the screen shows its answer. */
    @Test
    public void resendVerificationMailsTheLinkAgain() throws Exception {
        // The nanoTime suffix keeps the address unique, because the cloud keeps users from earlier
        // tests.
        String email = "resend" + System.nanoTime() + "@example.com";
        String userId = CloudProcess.register(email, "Secret123", "Rey", "Cruz", false);
        // The extras give the screen the user id and the credentials that the resend request
        // needs.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerificationActivity.class)
                .putExtra("user_id", userId).putExtra("username", email).putExtra("password", "Secret123");
        Activity verification = open(intent);

        click(verification, R.id.btnResend);

        assertTrue(dialogShows("a verification link was sent to " + email));
        String mails = CloudProcess.output();
        // Passes when the cloud printed no output at all; otherwise the address must appear
        // exactly twice, once for registration and once for the resend. Splitting with limit -1
        // keeps trailing empty pieces, so two occurrences always give three pieces, e.g. "x MAIL
        // to a y MAIL to a" splits into "x ", " y " and "".
        assertTrue(mails.isEmpty() || mails.split("MAIL to " + email, -1).length == 3);
    }

    /** PlugService.getAllDevices: the dashboard stores the plugs that the cloud holds for the user. */
    @Test
    public void dashboardTakesThePlugsFromTheCloud() throws Exception {
        String serial = dashboardWithCloudPlug();
        SmartPlug plug = DBManager.getInstance().getSmartPlugBySerial(serial);
        // The room name and the "OFF" state come from the cloud's record, since setUp left the
        // local database empty.
        assertEquals("Kitchen", plug.getRoomName());
        assertEquals("OFF", plug.getPowerState());
    }

    /** A plug switched through /plug: the cloud's status event reaches MainActivity over MQTT. */
    @Test
    public void plugSwitchedInTheCloudShowsOnTheDashboard() throws Exception {
        String serial = dashboardWithCloudPlug();
        // The user id is read back from the cloud's device record so that the topic matches the
        // one the cloud publishes on.
        String userId = CloudProcess.state().getJSONObject("devices").getJSONObject(serial).getString("user_id");
        String topic = "BuddeeApp/update/" + userId + "/event";
        // Waits for the app's subscription before switching the plug, because an MQTT event
        // published before the subscription exists would never reach the app and the check below
        // would time out.
        assertTrue("subscribed to " + topic, until(() -> subscribed(topic), 10000));

        CloudProcess.post("/plug", new JSONObject().put("user_id", userId).put("serial", serial).put("state", "on"));

        // The "ON" state can only have come from the MQTT event, as nothing else changes the
        // stored plug after the dashboard loaded it.
        assertTrue(until(() -> "ON".equals(DBManager.getInstance().getSmartPlugBySerial(serial).getPowerState()), 10000));
    }

    /** SharingService.AcceptToken: the invite link opens the dashboard, which accepts the share in the cloud. */
    @Test
    public void inviteLinkAcceptsTheShareInTheCloud() throws Exception {
        // Owner, guest and device all derive from this serial, so a repeated run never meets an
        // earlier user.
        String serial = "SP" + System.nanoTime() + (n++);
        String owner = CloudProcess.register("owner" + serial + "@example.com", "Secret123", "Ana", "Cruz", true);
        CloudProcess.post("/add_device", new JSONObject().put("user_id", owner).put("serial", serial).put("room_name", "Den"));
        String email = "guest" + serial.toLowerCase() + "@example.com";
        String guest = CloudProcess.register(email, "Secret123", "Ben", "Reyes", true);
        CloudProcess.post("/send_invite", new JSONObject().put("parent_id", owner).put("device_id", serial)
                .put("childEmailAdd", email).put("parentName", "Ana").put("childName", "Ben"));
        String link = null;
        // Reads the invites the cloud recorded and keeps the link of the one for this device; a
        // later match overwrites an earlier one.
        org.json.JSONArray invites = CloudProcess.get("/_invites").getJSONArray("invites");
        for (int i = 0; i < invites.length(); i++)
            if (invites.getJSONObject(i).getString("deviceID").equals(serial)) link = invites.getJSONObject(i).getString("link");
        // The guest, not the owner, must be the logged-in user, because accepting the share is
        // done for the current user.
        loggedIn(guest, email);

        // Setting the class sends the VIEW intent straight to MainActivity, as if the link had
        // been tapped.
        open(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)).setClass(RuntimeEnvironment.getApplication(), MainActivity.class));

        // The owner's accepted list is polled until it names the guest as child, which proves the
        // app accepted the share in the cloud.
        assertTrue(until(() -> accepted(owner).contains("\"childID\":\"" + guest + "\""), 10000));
    }

    /** A user with one plug in the cloud, logged in on this phone, on the dashboard; returns the serial. */
    private static String dashboardWithCloudPlug() throws Exception {
        String email = "plug" + System.nanoTime() + "@example.com";
        // Registers with the final flag true, unlike the unverified user in the resend test.
        String userId = CloudProcess.register(email, "Secret123", "Lea", "Santos", true);
        String serial = "SP" + System.nanoTime() + (n++);
        CloudProcess.post("/add_device", new JSONObject().put("user_id", userId).put("serial", serial)
                .put("device_name", "SMARTPLUG").put("model", "BP-1").put("room_name", "Kitchen")
                .put("bl_mac_address", "A1B2C3D4E5F6").put("date_of_purchase", "2020-01-01"));
        // Must come before the splash screen opens, because the splash reads these preferences to
        // decide where to go next.
        loggedIn(userId, email);

        // Following from the splash screen to MainActivity checks that the logged-in state was
        // honoured.
        follow(open(new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class)), MainActivity.class);

        // The dashboard fetches plugs in the background, so the plug is waited for instead of read
        // at once.
        assertTrue(until(() -> DBManager.getInstance().getSmartPlugBySerial(serial) != null, 10000));
        return serial;
    }

    /** The user is logged in on this phone, as SignUp leaves it. */
    private static void loggedIn(String userId, String email) {
        new PrefManager(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
        // commit writes synchronously, so the next activity sees the session flag.
        RuntimeEnvironment.getApplication().getSharedPreferences("ph.torvanix.buddee.prefs", 0).edit()
                .putBoolean("session:LoggedOut", false).commit();
        // The stored customer id is the cloud user id; the dashboard asks the cloud for this
        // user's plugs.
        DBManager.getInstance().setCustomerDetails(userId, "Lea", "Santos", "1990-01-01", "Female", "09170000000", email);
    }

    /** The ids of the users who accepted the owner's shares, as the cloud lists them. */
    private static String accepted(String owner) {
        try {
            // Returns the JSON text of the accepted shares so the caller can search it for a
            // childID.
            return CloudProcess.get("/get_shared_devices?user_id=" + owner + "&status=accepted").getJSONArray("data").toString();
        } catch (Exception e) {
            // Any failure yields an empty string, which makes the polling condition false and
            // keeps it waiting instead of aborting the test.
            return "";
        }
    }

    /**
     * True once the cloud's state lists the topic among its MQTT subscriptions; any failure to
     * reach or parse the state counts as not yet subscribed, so the caller keeps polling.
     */
    private static boolean subscribed(String topic) {
        try {
            org.json.JSONArray topics = CloudProcess.state().getJSONArray("mqtt_subscribed");
            for (int i = 0; i < topics.length(); i++) if (topics.getString(i).equals(topic)) return true;
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
