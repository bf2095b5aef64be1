/*
 * Robolectric tests drive the plug-sharing screens end to end against a cloud process, with two
 * accounts taking turns on one emulated phone. setUp creates a plug in the cloud and registers a
 * friend, then clears the local store and leaves the owner signed in with the plug, so each test
 * starts as the owner. signIn switches users by wiping the Realm store and BLE list and writing
 * the other account's session into preferences, and dashboard builds MainActivity and waits for
 * its load. Invites, shared devices and power state are checked directly through CloudProcess
 * calls, while UI waits poll with a 10-second limit.
 */
package ph.torvanix.buddee;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ph.torvanix.buddee.ble.SmartPlugs;
import ph.torvanix.buddee.deviceSharing.SharePlug;
import ph.torvanix.buddee.deviceSharing.devicesFromOthers;
import ph.torvanix.buddee.deviceSharing.devicesShared;
import ph.torvanix.buddee.deviceSharing.sendEmailInvite;
import ph.torvanix.buddee.deviceSharing.sendInvite;
import ph.torvanix.buddee.testing.BleRig;
import ph.torvanix.buddee.testing.CloudProcess;
import ph.torvanix.buddee.testing.Dashboards;
import ph.torvanix.buddee.testing.Dashboards.Account;
import ph.torvanix.buddee.testing.Drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ph.torvanix.buddee.testing.Dashboards.cloudPlug;
import static ph.torvanix.buddee.testing.Dashboards.grid;
import static ph.torvanix.buddee.testing.Dashboards.tile;
import static ph.torvanix.buddee.testing.Dashboards.until;
import static ph.torvanix.buddee.testing.Drive.click;
import static ph.torvanix.buddee.testing.Drive.dialogShows;
import static ph.torvanix.buddee.testing.Drive.follow;
import static ph.torvanix.buddee.testing.Drive.press;
import static ph.torvanix.buddee.testing.Drive.type;

/**
 * Sharing a plug. Two users, each on "their phone": the phone is switched by signing the other
 * account in on a cleared store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class SharingTest {
    /**
     * Static, so it keeps counting across test instances; appended to the serial so two setUps in
     * the same nanosecond window still get distinct plugs.
     */
    private static int n;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Element 0 is the plug serial, used for share intents, cloud lookups and the invite's
     * deviceID.
     */
    private String[] lamp;
    private Account owner, friend;

    @Before
    public void setUp() throws Exception {
        // The cloud must be reachable before the plug and accounts below are created through it.
        CloudProcess.ensureStarted();
        // Drops anything a previous test left in the store.
        DBManager.getInstance().clearRealmDatabase();
        BleRig.setUp();
        // Resets dialog tracking so dialogShows and loading see only this test's dialogs.
        ShadowDialog.reset();
        // String concatenation runs left to right, so the numbers are appended, not added:
        // nanoTime % 100000000 = 12345678 with n = 0 gives "SH123456780".
        lamp = Dashboards.plug("SH" + System.nanoTime() % 100000000L + (n++), "C1D2E3F4A5B6", "Lamp", "Home", "5 Rizal St", "Manila");
        friend = Dashboards.loggedIn("Bea", "Ramos");
        // The friend is registered first, then the store is wiped, so only the owner's state stays
        // on the phone.
        DBManager.getInstance().clearRealmDatabase();
        owner = Dashboards.loggedIn("Ada", "Lopez", lamp);
    }

    @Test
    public void ownerSharesFromThePlugPanelAndTheInvitedUserSwitchesThePlug() throws Exception {
        // The owner invites from the plug panel, then the friend opens the mailed link, accepts it
        // and switches the plug.
        MainActivity main = dashboard();
        SharePlug share = sharePlugFrom(main);
        type(share, R.id.email, friend.email);
        click(share, R.id.share);
        assertTrue(dialogShows("Sucessfully invited " + friend.email));
        press(share.getString(android.R.string.yes));
        // The invitee's row appears only after the share screen reloads its list.
        assertTrue(Drive.until(() -> rows(share.findViewById(R.id.email_list)).size() == 1, 10000));
        View row = row(share.findViewById(R.id.email_list), 0);
        assertEquals(friend.email, ((TextView) row.findViewById(R.id.email_address)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.icn_resend).getVisibility());
        // Stops the owner's MQTT connection before the phone switches user.
        main.closeMQTT();

        // the friend opens the mailed link on their phone: the app opens it and accepts the invite
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(invite(friend.email).getString("link"))).addCategory(Intent.CATEGORY_BROWSABLE);
        // Checks that the mailed link resolves to MainActivity through its intent filter, so the
        // app, not a browser, handles it.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // The friend must be signed in before the activity is built so it starts with the friend's
        // session and accepts the invite as them.
        signIn(friend, "Bea", "Ramos");
        MainActivity theirs = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        // One shared device for the friend in the cloud means the link was accepted.
        assertTrue(Drive.until(() -> sharedWith(friend) == 1, 10000));
        // Reloads the dashboard so the newly shared plug appears under SHARED.
        refresh(theirs);
        assertTrue(until(() -> shows(theirs, "SHARED", "Lamp OFF"), 10000));
        longPress(theirs, "Lamp");
        assertTrue(until(() -> shows(theirs, "SHARED", "Lamp ON"), 10000));
        // The cloud's power state proves the toggle reached the cloud, not only the tile.
        assertEquals("ON", cloudPlug(lamp[0]).getString("power_state"));
        theirs.closeMQTT();

        signIn(owner, "Ada", "Lopez");
        MainActivity mine = dashboard();
        // Back as the owner, the lamp is listed under its own room with the friend's change, and
        // never under SHARED.
        assertEquals(Collections.singletonList("Lamp ON"), grid(list(mine)).get("Home"));
        assertFalse(grid(list(mine)).containsKey("SHARED"));
        SharePlug again = sharePlugFrom(mine);
        assertTrue(Drive.until(() -> rows(again.findViewById(R.id.email_list)).size() == 1, 10000));
        assertEquals(View.INVISIBLE, row(again.findViewById(R.id.email_list), 0).findViewById(R.id.icn_resend).getVisibility());
    }

    @Test
    public void invitesByEmailFromTheMenuThenResendsAndStopsSharing() throws Exception {
        // The controller is kept so the screen can be paused and resumed later to reload its list.
        ActivityController<SharePlug> controller = Robolectric.buildActivity(SharePlug.class, shareIntent(lamp[0])).setup();
        SharePlug share = controller.get();
        shadowOf(share).clickMenuItem(R.id.invite);
        sendEmailInvite invite = follow(share, sendEmailInvite.class);
        // An empty field and then a malformed address are rejected; each dialog is dismissed
        // before the next click.
        click(invite, R.id.btnInvite);
        assertTrue(dialogShows("Please enter email address."));
        press(invite.getString(android.R.string.yes));
        type(invite, R.id.txtEmail, "bea@aol");
        click(invite, R.id.btnInvite);
        assertTrue(dialogShows("Please enter a valid email address."));
        press(invite.getString(android.R.string.yes));
        type(invite, R.id.txtEmail, friend.email);
        click(invite, R.id.btnInvite);
        assertTrue(dialogShows("Invite sent."));
        press(invite.getString(android.R.string.yes));
        assertTrue(invite.isFinishing());
        // The cloud records the new invite as pending.
        assertEquals("pending", invite(friend.email).getString("inviteStatus"));

        // Cycles the share screen so its list picks up the invite sent from the other screen.
        controller.pause().resume();
        ListView emails = share.findViewById(R.id.email_list);
        assertTrue(Drive.until(() -> rows(emails).size() == 1, 10000));
        row(emails, 0).findViewById(R.id.icn_resend).performClick();
        // Confirms the resend prompt, whose button text is lower-case.
        press("yes");
        assertTrue(dialogShows("User invite resent."));
        press(share.getString(android.R.string.yes));
        row(emails, 0).findViewById(R.id.icn_delete).performClick();
        press("yes");
        assertTrue(dialogShows("Shared user deleted"));
        press(share.getString(android.R.string.yes));
        // Waits for both the emptied list and the progress dialog to go away.
        assertTrue(Drive.until(() -> rows(emails).isEmpty() && !loading(), 10000));
        assertEquals("revoked", invite(friend.email).getString("inviteStatus"));
        // the revoked link no longer opens the plug
        assertEquals("410", CloudProcess.post("/accept_token", new JSONObject().put("token", invite(friend.email).getString("token"))).getString("statusCode"));
    }

    @Test
    public void shareScreenShowsTheCloudsRefusalsAndDoesNotHangOnLoading() throws Exception {
        // "NOT" prefixed to the serial gives a plug the cloud does not know; loading must still
        // end and the refusal be shown under a Failure title.
        SharePlug share = Robolectric.buildActivity(SharePlug.class, shareIntent("NOT" + lamp[0])).setup().get();
        assertTrue(Drive.until(() -> !loading(), 10000));
        type(share, R.id.email, friend.email);
        click(share, R.id.share);
        assertTrue(dialogShows("No such plug."));
        assertTrue(Drive.dialogs().contains("Failure"));
    }

    @Test
    public void ownerRevokesInSharedPlugsAndThePlugLeavesTheFriendsDashboard() throws Exception {
        // Sharing is set up through the cloud, so this test starts from an accepted invite.
        acceptedByFriend();
        signIn(friend, "Bea", "Ramos");
        MainActivity theirs = dashboard();
        assertEquals(Collections.singletonList("Lamp OFF"), grid(list(theirs)).get("SHARED"));
        theirs.closeMQTT();

        signIn(owner, "Ada", "Lopez");
        SharePlug share = sharePlugFrom(dashboard());
        shadowOf(share).clickMenuItem(R.id.shared_devices);
        devicesShared shared = follow(share, devicesShared.class);
        ListView list = shared.findViewById(R.id.lvSharedDevices);
        assertTrue(Drive.until(() -> rows(list).size() == 1, 10000));
        assertEquals("Lamp", ((TextView) row(list, 0).findViewById(R.id.txtDeviceName)).getText().toString());
        assertEquals(friend.email, ((TextView) row(list, 0).findViewById(R.id.txtStatus)).getText().toString());
        // Copy-on-write because the MQTT callback adds from the client's thread while the test
        // polls the list.
        List<String> told = new CopyOnWriteArrayList<>();
        // A separate MQTT client plays the friend's phone and listens on the friend's switch topic
        // for the revoke notice.
        MqttClient friendsPhone = new MqttClient("tcp://localhost:" + CloudProcess.MQTT_PORT, "bea" + System.nanoTime(), new MemoryPersistence());
        friendsPhone.connect();
        friendsPhone.subscribe("BuddeeApp/cortexToggle/" + friend.id + "/switch", (topic, m) -> told.add(new String(m.getPayload())));
        // The power button in a shared-device row revokes sharing after confirmation.
        row(list, 0).findViewById(R.id.btnPower).performClick();
        assertTrue(dialogShows("Are you sure you want to revoke all sharing rights for this plug?"));
        press("Yes");
        assertTrue(Drive.until(() -> rows(list).isEmpty(), 10000));
        assertEquals(0, sharedWith(friend));
        // The revoke notice names the owner as its trigger.
        assertTrue(Drive.until(() -> told.contains("TriggeredBy" + owner.id), 10000));
        friendsPhone.disconnect();

        signIn(friend, "Bea", "Ramos");
        MainActivity after = dashboard();
        assertFalse(grid(list(after)).containsKey("SHARED"));
    }

    @Test
    public void sharedPlugsInvitesANamedUserForThePlugWhoseSharingIsOpen() throws Exception {
        SharePlug share = Robolectric.buildActivity(SharePlug.class, shareIntent(lamp[0])).setup().get();
        shadowOf(share).clickMenuItem(R.id.shared_devices);
        devicesShared shared = follow(share, devicesShared.class);
        // Runs queued main-thread work before the toolbar menu is used.
        ShadowLooper.idleMainLooper();
        ((Toolbar) shared.findViewById(R.id.sharingToolbar)).getMenu().performIdentifierAction(R.id.menu_share, 0);
        sendInvite invite = follow(shared, sendInvite.class);
        type(invite, R.id.txtEmail, friend.email);
        type(invite, R.id.txtFname, "Bea");
        click(invite, R.id.btnInvite);
        assertTrue(dialogShows("Invite sent to " + friend.email + "."));
        assertTrue(Drive.dialogs().contains("Success"));
        press(invite.getString(android.R.string.yes));
        // After the success dialog the invite screen returns to the shared-devices list.
        follow(invite, devicesShared.class);
        JSONObject sent = invite(friend.email);
        // The cloud invite carries the plug serial and the first name typed in.
        assertEquals(lamp[0], sent.getString("deviceID"));
        assertEquals("Bea", sent.getString("childName"));
    }

    @Test
    public void theFriendSeesTheReceivedPlugInSharedWithMe() throws Exception {
        acceptedByFriend();
        signIn(friend, "Bea", "Ramos");
        MainActivity theirs = dashboard();
        // Opens the shared-with-me list through the dashboard's sharing menu item.
        theirs.refresh_menu.performIdentifierAction(theirs.sharing.getItemId(), 0);
        devicesFromOthers received = follow(theirs, devicesFromOthers.class);
        ListView list = received.findViewById(R.id.lvDevicesFromOthers);
        assertTrue(Drive.until(() -> rows(list).size() == 1, 10000));
        assertEquals("Lamp", ((TextView) row(list, 0).findViewById(R.id.txtDeviceName)).getText().toString());
        // The status column shows the received plug's power state.
        assertEquals("OFF", ((TextView) row(list, 0).findViewById(R.id.txtStatus)).getText().toString());
    }

    /** The owner invited the friend and the friend opened the link (set up through the cloud). */
    private void acceptedByFriend() throws Exception {
        // The owner's id and session authorize the share; accepting then uses the token of the
        // latest invite for that address.
        CloudProcess.post("/set_shared_user", new JSONObject().put("user_id", owner.id).put("serial", lamp[0])
                .put("session", owner.session).put("email_address", friend.email));
        CloudProcess.post("/accept_token", new JSONObject().put("token", invite(friend.email).getString("token")));
    }

    /** This phone signed in as the account: store cleared, session saved; the dashboard loads its plugs from the cloud. */
    private void signIn(Account a, String first, String last) {
        DBManager.getInstance().clearRealmDatabase();
        // Clears the BLE list too, so the previous user's plugs do not carry over to the next
        // dashboard.
        SmartPlugs.getInstance().getBleDevices().clear();
        // The same session is written under two preference files and keys; commit is synchronous,
        // so the activity built next reads it.
        app.getSharedPreferences("session", 0).edit().putString("session_id", a.session).commit();
        app.getSharedPreferences("ph.torvanix.buddee.prefs", 0).edit().putString("jwt_access_token", a.session).commit();
        DBManager.getInstance().setCustomerDetails(a.id, first, last, "1990-01-01", "Female", "09170000000", a.email);
    }

    private Intent shareIntent(String serial) {
        // Carries the owner's id and the given serial, which may be one the cloud does not know.
        return new Intent(app, SharePlug.class).putExtra("USER_ID", owner.id).putExtra("PLUG_SERIAL", serial);
    }

    /** The dashboard's plug panel, row "Share Device". */
    private static SharePlug sharePlugFrom(MainActivity main) throws Exception {
        tile(list(main), "Lamp").performClick();
        ListView rows = main.findViewById(R.id.plugMenu);
        // Position 4 is the Share Device row; the view is built from the adapter and passed with
        // its position and id, so this depends on the panel's row order.
        rows.performItemClick(rows.getAdapter().getView(4, null, rows), 4, 4);
        return follow(main, SharePlug.class);
    }

    /** The cloud's latest invite for the e-mail, with the link it mailed. */
    private static JSONObject invite(String email) throws Exception {
        JSONArray all = CloudProcess.get("/_invites").getJSONArray("invites");
        // Scans from the end so the latest matching invite wins: with matches at indexes 0 and 2,
        // index 2 is returned; no match fails the test.
        for (int i = all.length() - 1; i >= 0; i--) if (all.getJSONObject(i).getString("childEmail").equals(email)) return all.getJSONObject(i);
        throw new AssertionError("no invite for " + email);
    }

    private static int sharedWith(Account a) {
        try {
            // Checked exceptions are wrapped so this can be called inside the polling lambdas.
            return CloudProcess.get("/get_all_device?user_id=" + a.id + "&session=" + a.session).getJSONArray("shared_device").length();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static MainActivity dashboard() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Ready means the loading dialog is hidden and no BLE device is still flagged stale.
        assertTrue(until(() -> !main.dialog.isShowing() && SmartPlugs.getInstance().getBleDevices().stream().noneMatch(p -> p.isStale), 10000));
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static void refresh(MainActivity main) throws Exception {
        // Triggers the dashboard's refresh menu item and waits until its loading dialog is hidden.
        main.refresh_menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(until(() -> !main.dialog.isShowing(), 10000));
    }

    private static void longPress(MainActivity main, String room) {
        tile(list(main), room).performLongClick();
        // Advances the main looper 1200 ms so delayed work scheduled by the long click runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
    }

    private static ListView list(MainActivity main) {
        return main.findViewById(R.id.listView);
    }

    private static boolean shows(MainActivity main, String section, String tile) {
        // A missing section counts as empty, so absence gives false rather than an error.
        return grid(list(main)).getOrDefault(section, Collections.<String>emptyList()).contains(tile);
    }

    private static List<Object> rows(ListView list) {
        List<Object> rows = new java.util.ArrayList<>();
        // A list with no adapter yields an empty result; items are the adapter's data, not views.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i));
        return rows;
    }

    private static View row(ListView list, int i) {
        // Builds a fresh view for position i from the adapter; clicks on it reach that view's
        // listeners, not the one on screen.
        return list.getAdapter().getView(i, null, list);
    }

    private static boolean loading() {
        // Only the most recent dialog is checked, so an older progress dialog behind it is
        // ignored.
        return ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing();
    }
}
