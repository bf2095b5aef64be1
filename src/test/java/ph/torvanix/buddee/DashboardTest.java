/*
 * Robolectric tests that drive the dashboard activity against a cloud process and a Bluetooth rig,
 * then check both what the screen shows and what the cloud stored. Each test starts from an empty
 * Realm database and two fresh plug descriptions made in setUp. It logs an account in through
 * Dashboards, opens the activity with dashboard(), works its views, and polls with until() while
 * idling the main looper, because cloud, MQTT and Bluetooth answers arrive on other threads.
 * tearDown destroys the activity so its receivers cannot react to a later test's broadcasts.
 */
package ph.torvanix.buddee;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import ph.torvanix.buddee.ble.SmartPlugs;
import ph.torvanix.buddee.buynow.BuyNow;
import ph.torvanix.buddee.model.Location;
import ph.torvanix.buddee.model.SmartPlug;
import ph.torvanix.buddee.realtime.RealTimeData;
import ph.torvanix.buddee.graph.DayAxisFormatter;
import ph.torvanix.buddee.screens.About;
import ph.torvanix.buddee.screens.FindUsOnline;
import ph.torvanix.buddee.screens.HelpCenter;
import ph.torvanix.buddee.screens.PlugMenuActivity;
import ph.torvanix.buddee.screens.Settings;
import ph.torvanix.buddee.screens.SignUp;
import ph.torvanix.buddee.screens.SplashScreen;
import ph.torvanix.buddee.screens.WebView;
import ph.torvanix.buddee.setup.PlugPowerState;
import ph.torvanix.buddee.testing.BleRig;
import ph.torvanix.buddee.testing.CloudProcess;
import ph.torvanix.buddee.testing.Dashboards;
import ph.torvanix.buddee.testing.Dashboards.Account;
import ph.torvanix.buddee.testing.Drive;
import ph.torvanix.buddee.testing.ServiceCalls;
import ph.torvanix.buddee.tutorial.AddPlugTutorial;
import ph.torvanix.buddee.tutorial.OnOffTutorial;

import standin.plug.Plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ph.torvanix.buddee.testing.Dashboards.cloudPlug;
import static ph.torvanix.buddee.testing.Dashboards.grid;
import static ph.torvanix.buddee.testing.Dashboards.plug;
import static ph.torvanix.buddee.testing.Dashboards.tile;
import static ph.torvanix.buddee.testing.Drive.dialogShows;
import static ph.torvanix.buddee.testing.Drive.next;
import static ph.torvanix.buddee.testing.Drive.open;
import static ph.torvanix.buddee.testing.Drive.press;
import static ph.torvanix.buddee.testing.Dashboards.until;

/** The dashboard (MainActivity, PlugsFragment, SummaryFragment) and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class DashboardTest {
    /**
     * Counts setUp runs across the class and is appended to the serial prefix, so two tests get
     * different serials even when the nanoTime remainder repeats.
     */
    private static int n;
    private String[] living, office;
    /**
     * Stays null until dashboard() runs; tearDown reads it to end the activity's lifecycle.
     */
    private ActivityController<MainActivity> dashboard;

    @Before
    public void setUp() throws Exception {
        // The cloud is started before anything that talks to it, and the Realm database is
        // cleared, so plugs and customers left by an earlier test cannot show up.
        CloudProcess.ensureStarted();
        DBManager.getInstance().clearRealmDatabase();
        BleRig.setUp();
        // Example: a nanoTime of 123456789012 leaves 56789012 after the remainder; with n at 0 the
        // key is "567890120", giving serials "BD567890120A" and "BD567890120B".
        String k = Long.toString(System.nanoTime() % 100000000L) + (n++);
        // Index 0 of each array is the serial and index 1 the device id, which later tests read
        // and replace; the rest are room, location name, street and city.
        living = plug("BD" + k + "A", "A1B2C3D4E5F6", "Living Room", "Home", "12 Acacia St", "Quezon City");
        office = plug("BD" + k + "B", "0A1B2C3D4E5F", "Server Room", "Office", "8 Ayala Ave", "Makati");
    }

    @After
    public void tearDown() {
        // closes the dashboard, so its receivers do not answer the next test's broadcasts
        if (dashboard != null) dashboard.pause().stop().destroy();
    }

    /** Opens the dashboard and waits until the cloud's plug list has been applied to it. */
    private MainActivity dashboard() throws Exception {
        dashboard = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = dashboard.get();
        // Waits up to 10 seconds until the loading dialog is gone and no live plug is still marked
        // stale, then runs what the cloud answer posted to the main thread.
        assertTrue(until(() -> !main.dialog.isShowing() && live().stream().noneMatch(p -> p.isStale), 10000));
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The live plugs (SmartPlugs' list). */
    private static List<SmartPlug> live() {
        return SmartPlugs.getInstance().getBleDevices();
    }

    private static ListView list(MainActivity main) {
        return main.findViewById(R.id.listView);
    }

    private static boolean shows(MainActivity main, String section, String tile) {
        // getOrDefault with an empty list makes an absent section count as not showing the tile
        // instead of throwing.
        return grid(list(main)).getOrDefault(section, Collections.<String>emptyList()).contains(tile);
    }

    /** Waits for the list to show exactly these sections ("Header=tile,tile"). */
    private static void assertGrid(MainActivity main, String... sections) throws Exception {
        Map<String, List<String>> expected = new HashMap<>();
        // Example: "Home=Living Room OFF,Kitchen OFF" maps "Home" to ["Living Room OFF", "Kitchen
        // OFF"]; the whole map must match, so an extra section also fails.
        for (String section : sections) expected.put(section.split("=")[0], Arrays.asList(section.split("=")[1].split(",")));
        // The wait's result is ignored on purpose; if it times out, the assertEquals below fails
        // with both maps printed.
        until(() -> expected.equals(new HashMap<>(grid(list(main)))), 5000);
        assertEquals(expected, new HashMap<>(grid(list(main))));
    }

    private static void refresh(MainActivity main) throws Exception {
        // Triggers the toolbar's refresh item directly, then waits up to 10 seconds for its
        // progress dialog to close.
        main.refresh_menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(until(() -> !main.dialog.isShowing(), 10000));
        ShadowLooper.idleMainLooper();
    }

    /** The page the in-app browser loaded. */
    private static String loaded(WebView screen) {
        // The cast names the platform WebView, since the app's own screen class has the same
        // simple name.
        return shadowOf((android.webkit.WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** Long-presses the tile and runs its 8-stage press animation to the end. */
    private static void longPress(MainActivity main, String room) {
        tile(list(main), room).performLongClick();
        // Moves the main looper's clock 1200 ms, which runs every delayed post the animation
        // queued inside that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
    }

    /** Lets the sliding panel finish moving, frame by frame. */
    private static void settle(MainActivity main) {
        // Robolectric draws no frames, so computeScroll is called by hand before each 16 ms step;
        // 60 steps give the panel about 960 ms to finish.
        for (int i = 0; i < 60; i++) {
            main.slideLayout.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void dashboardShowsTheCustomerAndEachPlugUnderItsLocation() throws Exception {
        Dashboards.loggedIn("Lea", "Santos", living, office);
        MainActivity main = dashboard();

        // The name line joins first and last name, and the placeholder holds their two initials.
        assertEquals("Lea Santos", ((TextView) main.findViewById(R.id.userName)).getText().toString());
        assertEquals("LS", ((TextView) main.findViewById(R.id.name_placeholder)).getText().toString());
        assertGrid(main, "Home=Living Room OFF", "Office=Server Room OFF");
    }

    @Test
    public void aPlugAddedElsewhereJoinsItsNewLocationAndStaysThroughRefreshes() throws Exception {
        Account account = Dashboards.loggedIn("Ana", "Cruz", living);
        MainActivity main = dashboard();
        Dashboards.addToCloud(account.id, office);
        // Two refreshes in a row check that the added plug is not dropped or duplicated by a
        // second pass over the same cloud list.
        refresh(main);
        refresh(main);

        assertGrid(main, "Home=Living Room OFF", "Office=Server Room OFF");
        List<String> homes = new ArrayList<>();
        // The location table must hold exactly one "Home" with its original street and city; a
        // second copy would mean the refresh stored the location again.
        for (Location l : DBManager.getInstance().getLocations()) {
            if ("Home".equals(l.getName())) homes.add(l.getStreet() + " / " + l.getCity());
        }
        assertEquals(Collections.singletonList("12 Acacia St / Quezon City"), homes);

        // two more plugs at home: the home section grows a row
        Dashboards.addToCloud(account.id, plug(living[0] + "K", "A1B2C3D4E5F7", "Kitchen", "Home", "12 Acacia St", "Quezon City"));
        Dashboards.addToCloud(account.id, plug(living[0] + "B", "A1B2C3D4E5F8", "Bedroom", "Home", "12 Acacia St", "Quezon City"));
        refresh(main);
        assertGrid(main, "Home=Living Room OFF,Kitchen OFF,Bedroom OFF", "Office=Server Room OFF");

        // the first plug is unlinked elsewhere: it leaves, and the plugs after it are redrawn
        CloudProcess.post("/delete_device", new JSONObject().put("user_id", account.id).put("serial", living[0]));
        refresh(main);
        assertGrid(main, "Home=Kitchen OFF,Bedroom OFF", "Office=Server Room OFF");
    }

    @Test
    public void longPressSwitchesThePlugThroughTheCloudAndTheTileFollows() throws Exception {
        Dashboards.loggedIn("Ben", "Reyes", living, office);
        MainActivity main = dashboard();

        longPress(main, "Living Room");
        assertTrue(until(() -> shows(main, "Home", "Living Room ON"), 10000));
        // The cloud's stored state is read straight from the cloud process, so the tile and the
        // server are checked to agree.
        assertEquals("ON", cloudPlug(living[0]).getString("power_state"));

        // the add-plug screen closes MQTT: no status event comes back, the answer alone redraws the tile
        main.closeMQTT();
        ShadowLooper.idleMainLooper();
        longPress(main, "Living Room");
        assertTrue(until(() -> shows(main, "Home", "Living Room OFF"), 10000));
        assertEquals("OFF", cloudPlug(living[0]).getString("power_state"));
        // The office plug was never pressed, so it must still be OFF in the cloud.
        assertEquals("OFF", cloudPlug(office[0]).getString("power_state"));
    }

    @Test
    public void aPlugOnceReachedOverBluetoothIsSwitchedWithTheAccountsOwnId() throws Exception {
        Account account = Dashboards.loggedIn("Cara", "Diaz", living);
        MainActivity main = dashboard();
        // the plug was connected over Bluetooth once (characteristics known, PIN paired), now it is not
        SmartPlug plug = live().get(0);
        // A TOGGLE_POWER characteristic with zero properties and permissions in charMap, together
        // with a saved PIN, makes the plug look as if it had been reached over Bluetooth before.
        plug.charMap.put(UUID.fromString(SmartPlugs.plugCharacteristics.TOGGLE_POWER.toString()),
                new BluetoothGattCharacteristic(UUID.fromString(
                        SmartPlugs.plugCharacteristics.TOGGLE_POWER.toString()), 0, 0));
        DBManager.getInstance().setSmartPlugPin(plug, "123456");

        longPress(main, "Living Room");
        assertTrue(until(() -> shows(main, "Home", "Living Room ON"), 10000));
        assertEquals("ON", cloudPlug(living[0]).getString("power_state"));
        // The cloud records which user id sent the switch; it must be the logged-in account's id.
        assertEquals(account.id, cloudPlug(living[0]).getString("user_id"));
    }

    @Test
    public void anotherClientsSwitchArrivesOverMqtt() throws Exception {
        Account account = Dashboards.loggedIn("Dan", "Lim", living, office);
        MainActivity main = dashboard();
        // The switch request is built as another client's: it names the office plug and carries
        // empty location fields.
        JSONObject other = new JSONObject().put("user_id", account.id).put("serial", office[0])
                .put("platform", "ANDROID").put("state", "on").put("long", "").put("lat", "");
        // the MQTT subscription opens in the background: switch until the event reaches the tile
        assertTrue(until(() -> {
            try {
                CloudProcess.post("/plug", other);
                // Gives the MQTT event 300 ms of real time, then runs whatever it posted to the
                // main thread before the tile is checked.
                Thread.sleep(300);
                ShadowLooper.idleMainLooper();
                return shows(main, "Office", "Server Room ON");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 15000));
        assertGrid(main, "Home=Living Room OFF", "Office=Server Room ON");

        // a plug's power state read over Bluetooth starts the toggle-sync subscription; a toggle
        // announced there by another client refreshes the whole list from the cloud
        main.sendBroadcast(new Intent("com.tio.ble.ACTION_AVAILABLE").putExtra("device_id", live().get(0).getDeviceId())
                .putExtra("uuid", SmartPlugs.plugCharacteristics.POWER_STATE.toString()));
        // Renaming the room in the cloud makes a full reload visible: only a refresh from the
        // cloud can turn the tile into "Den".
        CloudProcess.post("/update_device", new JSONObject().put("user_id", account.id).put("serial", living[0]).put("room_name", "Den"));
        // A second MQTT client with a unique id and in-memory persistence acts as another phone on
        // the same broker.
        MqttClient phone = new MqttClient("tcp://localhost:" + CloudProcess.MQTT_PORT, "other-phone-" + System.nanoTime(), new MemoryPersistence());
        phone.connect();
        try {
            assertTrue(until(() -> {
                try {
                    // The announcement is published again every 500 ms until the renamed tile
                    // appears, because the subscription may not be open yet on the first tries.
                    phone.publish("BuddeeApp/cortexToggle/" + account.id + "/switch", ("TriggeredBy" + account.id + "0").getBytes(), 0, false);
                    Thread.sleep(500);
                    return shows(main, "Home", "Den OFF");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }, 20000));
            // the refreshes still due from the earlier announcements run now, not in the next test
            Thread.sleep(4500);
            ShadowLooper.idleMainLooper();
            assertTrue(until(ServiceCalls::none, 10000));
            ShadowLooper.idleMainLooper();
        } finally {
            // Disconnects only a client that is still connected, in finally, so a failed wait does
            // not leave it on the broker.
            if (phone.isConnected()) phone.disconnect();
        }
    }

    @Test
    public void anOutdatedPlugAsksForTheUpdateAndTheCloudReportsItDone() throws Exception {
        Dashboards.loggedIn("Kai", "Po", living);
        // The release is posted before the dashboard loads, so the plug is already outdated in the
        // list it first shows.
        CloudProcess.post("/_release_firmware", new JSONObject());
        MainActivity main = dashboard();
        // a Refresh subscribes anew: the earlier MQTT client is closed, so each event arrives once
        refresh(main);
        tile(list(main), "Living Room").performClick();
        settle(main);
        ListView rows = main.findViewById(R.id.plugMenu);
        // Row 0 is "Consumption"; on an outdated plug it brings up the firmware prompt instead of
        // opening the screen.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertTrue(dialogShows("The firmware for this plug must be updated to function properly"));
        press("OK");

        // The tile's status line turns to "UPDATING FIRMWARE" while the update runs.
        assertTrue(until(() -> "UPDATING FIRMWARE".contentEquals(((TextView) tile(list(main), "Living Room").findViewById(R.id.connectionStatus)).getText()), 10000));
        assertTrue(until(() -> Drive.dialogs().contains("Your Smart Plug for Living Room is now updated."), 15000));
        // A condition that is never true just makes until wait the full second, so late updates
        // land before the firmware checks.
        until(() -> false, 1000);
        assertEquals("LATEST", cloudPlug(living[0]).getString("firmware"));
        // Both the cloud record and the live plug list must report the new firmware status.
        assertEquals("LATEST", live().get(0).getFirmwareStatus());
    }

    @Test
    public void tappingAPlugOpensItsPanelAndBackClosesPanelThenDashboard() throws Exception {
        Dashboards.loggedIn("Eva", "Go", living, office);
        MainActivity main = dashboard();

        tile(list(main), "Server Room").performClick();
        settle(main);
        // A tap leaves the panel anchored, not fully expanded.
        assertEquals(SlidingUpPanelLayout.PanelState.ANCHORED, main.slideLayout.getPanelState());
        assertEquals("Server Room", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
        ListView rows = main.findViewById(R.id.plugMenu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) titles.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.title)).getText().toString());
        // Only the first five titles are compared, so rows added after them do not break the test.
        assertEquals(Arrays.asList("Consumption", "Consumption Alert", "Scheduler", "Bluetooth", "Share Device"), titles.subList(0, 5));

        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // next(main) gives the last intent the activity started; the Consumption row opens
        // RealTimeData.
        assertEquals(RealTimeData.class.getName(), next(main).getComponent().getClassName());
        main.menu2.performIdentifierAction(R.id.more_options, 0);
        Intent menu = next(main);
        assertEquals(PlugMenuActivity.class.getName(), menu.getComponent().getClassName());
        // The regex adds a colon after every pair of characters except the last, so "0A1B2C3D4E5F"
        // becomes "0A:1B:2C:3D:4E:5F", the form sent as deviceId.
        assertEquals(office[1].replaceAll("..(?!$)", "$0:"), menu.getStringExtra("deviceId"));

        // The first back press only collapses the panel and leaves the activity running; the
        // second finishes it.
        main.onBackPressed();
        settle(main);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, main.slideLayout.getPanelState());
        assertTrue(!main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aPinTypedForOnePlugIsNotTriedOnTheNextPlugThatConnects() throws Exception {
        // Each Plug has its own address and PIN; the first is powered on at once, the second only
        // later.
        Plug first = new Plug("Buddee SP1 ", "C4:BE:84:00:00:01", "4K7Q2Z", living[0]).powerOn();
        Plug second = new Plug("Buddee SP1 ", "C4:BE:84:00:00:02", "9XW3PL", office[0]);
        boolean secondOn = false;
        try {
            // The device ids are replaced with the Plug addresses without colons, so the account's
            // plugs match the ones that advertise.
            living[1] = "C4BE84000001";
            office[1] = "C4BE84000002";
            Dashboards.loggedIn("Jun", "Ko", living, office);
            // The second plug's PIN is stored both by serial and on its record, so it counts as
            // paired before the dashboard opens.
            DBManager.getInstance().setPlugPIn(second.serial, second.pin);
            DBManager.getInstance().setSmartPlugPin(DBManager.getInstance().getSmartPlugBySerial(second.serial), second.pin);
            MainActivity main = dashboard();
            // pair the first plug from its Bluetooth row with the PIN on its box
            tile(list(main), "Living Room").performClick();
            settle(main);
            ListView rows = main.findViewById(R.id.plugMenu);
            // Row 3 is "Bluetooth"; a long press on it opens the PIN dialog for the plug shown in
            // the panel.
            rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(3, null, rows), 3, 3);
            assertTrue(BleRig.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.pin) != null, 5000));
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.pin)).setText(first.pin);
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
            // Pairing succeeds only once the typed PIN is saved for the first plug's serial; the
            // wait allows up to 60 seconds.
            assertTrue(BleRig.until(() -> first.pin.equals(DBManager.getInstance().getSmartPlugBySerial(first.serial).getPin()), 60000));

            // the second plug (PIN known from before) is plugged in and Bluetooth comes back on:
            // both plugs reconnect, each with its own PIN
            second.powerOn();
            secondOn = true;
            // An adapter STATE_ON broadcast makes the activity treat Bluetooth as just switched on
            // and reconnect the plugs.
            main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            assertTrue(BleRig.until(() -> live().stream().allMatch(p -> p.getBtStatus() == 1), 60000));
            // The result is ignored: this waits up to 3 seconds so that an "Incorrect PIN" dialog
            // has time to appear before it is checked for.
            BleRig.until(() -> Drive.dialogs().contains("Incorrect PIN"), 3000);
            assertTrue(!Drive.dialogs().contains("Incorrect PIN"));
            assertTrue(live().stream().allMatch(p -> p.getBtStatus() == 1));
        } finally {
            // Both plugs are powered off even on failure; secondOn keeps the second from being
            // powered off when it never came on.
            first.powerOff();
            if (secondOn) second.powerOff();
        }
    }

    @Test
    public void drawerEntriesAndSupportOpenTheirScreens() throws Exception {
        Dashboards.loggedIn("Fe", "Uy", living);
        MainActivity main = dashboard();
        ListView drawer = main.findViewById(R.id.navList);
        // The first four drawer rows are clicked in order and each started intent kept, then
        // checked one by one.
        Intent[] opened = new Intent[4];
        for (int i = 0; i < 4; i++) {
            drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, 0);
            opened[i] = next(main);
        }
        assertEquals(WebView.class.getName(), opened[0].getComponent().getClassName());
        WebView portal = open(opened[0]);
        assertEquals(portal.getString(R.string.url_portal), loaded(portal));
        // This entry opens an outside address through the intent's data, not the in-app browser.
        assertEquals(Uri.parse("https://teko.ph/aircon-cleaning-services"), opened[1].getData());
        HelpCenter help = open(opened[2]);
        ListView topics = help.findViewById(R.id.help_list);
        topics.performItemClick(topics.getAdapter().getView(0, null, topics), 0, 0);
        WebView helpPage = open(next(help));
        assertEquals(help.getResources().getStringArray(R.array.help_urls)[0], loaded(helpPage));
        About about = open(opened[3]);
        about.findViewById(R.id.ll_facebook).performClick();
        WebView facebook = open(next(about));
        assertEquals(facebook.getString(R.string.url_facebook), loaded(facebook));
        about.findViewById(R.id.ll_find_us).performClick();
        FindUsOnline findUs = open(next(about));
        findUs.findViewById(R.id.ll_buynow).performClick();
        ShadowLooper.idleMainLooper();
        // Buy Now is added as a fragment under the tag "test" inside the find-us screen.
        assertTrue(findUs.getSupportFragmentManager().findFragmentByTag("test") instanceof BuyNow);

        // The floating button opens the support page, and the profile box opens Settings.
        main.findViewById(R.id.fab).performClick();
        WebView support = open(next(main));
        assertEquals(support.getString(R.string.url_support), loaded(support));
        main.findViewById(R.id.profileBox).performClick();
        assertEquals(Settings.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void signOutConfirmedClearsThePhoneAndOpensSignUp() throws Exception {
        Account account = Dashboards.loggedIn("Gil", "Ong", living);
        MainActivity main = dashboard();
        ListView drawer = main.findViewById(R.id.navList);
        // Drawer row 4 is sign out; it asks for confirmation first.
        drawer.performItemClick(drawer.getAdapter().getView(4, null, drawer), 4, 0);
        assertTrue(dialogShows("Are you sure you want to Sign Out?"));
        press("No");
        // the launcher still opens the dashboard
        SharedPreferences prefs = main.getSharedPreferences("ph.torvanix.buddee.prefs", 0);
        // The default is true, so this passes only if the flag is stored as false.
        assertTrue(!prefs.getBoolean("session:LoggedOut", true));
        drawer.performItemClick(drawer.getAdapter().getView(4, null, drawer), 4, 0);
        assertTrue(dialogShows("Are you sure you want to Sign Out?"));
        // The address is read before confirming, for the plug broadcast sent after sign-out.
        String mac = live().get(0).getDeviceId();
        press("Yes");
        // The default is false here, so this passes only if the flag was stored as true.
        assertTrue(prefs.getBoolean("session:LoggedOut", false));
        // a plug event still on its way finds the session ended
        main.sendBroadcast(new Intent("com.tio.ble.ACTION_AVAILABLE").putExtra("device_id", mac)
                .putExtra("uuid", SmartPlugs.plugCharacteristics.WIFI_SSID.toString()));
        ShadowLooper.idleMainLooper();

        Intent signUp = next(main);
        assertEquals(SignUp.class.getName(), signUp.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(DBManager.getInstance().getCustomer());
        // The account id must be gone from the cloud's session list.
        assertTrue(!CloudProcess.state().getJSONObject("sessions").toString().contains("\"" + account.id + "\""));
    }

    @Test
    public void summaryPageShowsTheAccountsUsage() throws Exception {
        Account account = Dashboards.loggedIn("Hal", "Yu", living);
        // the plug ran 10 hours five days ago
        long day = (System.currentTimeMillis() / 86400000L - 5) * 86400000L;
        CloudProcess.post("/_switched_on", new JSONObject().put("serial", living[0])
                .put("from", Long.toString(day + 3600000L)).put("to", Long.toString(day + 11 * 3600000L)));
        double cost = 0, kwh = 0;
        // The expected totals come from the cloud's own summary, adding each day's cost and kWh.
        JSONArray days = CloudProcess.get("/usage_summary?user_id=" + account.id).getJSONArray("summary");
        for (int i = 0; i < days.length(); i++) {
            cost += days.getJSONObject(i).getDouble("cost");
            kwh += days.getJSONObject(i).getDouble("power_consumption");
        }
        // A cost of at least 1 makes sure the ten hours were counted, so the screen checks compare
        // real numbers.
        assertTrue(cost >= 1);

        MainActivity main = dashboard();
        ViewPager pager = main.findViewById(R.id.container);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Summary", pager.getAdapter().getPageTitle(1).toString());
        pager.setCurrentItem(1);
        Fragment summary = null;
        // Finds the summary page among the activity's fragments; if several match, the last one is
        // kept.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof SummaryFragment) summary = f;
        View page = summary.getView();
        // the total is the sum of the costs shown, centavos kept
        String total = "Php" + String.format("%.2f", cost);
        until(() -> total.equals(((TextView) page.findViewById(R.id.total_spent)).getText().toString()), 10000);
        assertEquals(total, ((TextView) page.findViewById(R.id.total_spent)).getText().toString());
        assertEquals(String.format("%.2f", cost), ((TextView) page.findViewById(R.id.monthly_value)).getText().toString());
        // the day's bar sits under that day's label
        BarChart chart = page.findViewById(R.id.chart1);
        IBarDataSet bars = chart.getData().getDataSetByIndex(0);
        float x = -1;
        // Takes the x of the last bar with a positive value, which should be the day the plug ran.
        for (int i = 0; i < bars.getEntryCount(); i++) if (bars.getEntryForIndex(i).getY() > 0) x = bars.getEntryForIndex(i).getX();
        // The label is built in GMT, the same zone used to compute the day, so the day of month
        // matches.
        Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        gmt.setTimeInMillis(day);
        assertEquals(DayAxisFormatter.determineMonth(gmt.get(Calendar.MONTH)) + " " + gmt.get(Calendar.DAY_OF_MONTH),
                chart.getXAxis().getFormattedLabel(x));
        // in kWh, the total adds up the kWh shown
        ((Spinner) page.findViewById(R.id.data_spinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(String.format("%.2f", kwh) + "kWH", ((TextView) page.findViewById(R.id.total_spent)).getText().toString());

        // back on the plugs page, + still adds a plug
        pager.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        // The add item still starts the plug set-up at PlugPowerState after paging away and back.
        main.refresh_menu.performIdentifierAction(R.id.menu_add, 0);
        assertEquals(PlugPowerState.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void buyNowAndTutorialsShowWhenTriggered() throws Exception {
        // The account starts with no plugs.
        Account account = Dashboards.loggedIn("Ida", "Sy");
        SharedPreferences counter = RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREF_COUNTER, 0);
        // hasRemote is set here and must be cleared by the end, once the on/off tutorial has
        // shown.
        counter.edit().putBoolean("hasRemote", true).commit();
        // the fifth start of the app with no plugs offers Buy Now
        for (int i = 0; i < 5; i++) Drive.start(SplashScreen.class);
        MainActivity main = dashboard();
        assertTrue(until(() -> main.getSupportFragmentManager().findFragmentByTag("test") instanceof BuyNow, 10000));
        assertEquals(0, counter.getInt("appOpenCounter", -1));

        // no plugs: the add-plug tutorial shows, once, until "Got it"
        refresh(main);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.tutorial_container) instanceof AddPlugTutorial);
        // The tutorial is pushed on the back stack as a single entry, and "Got it" pops it and
        // clears its trigger.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        main.findViewById(R.id.tutorial_container).findViewById(R.id.btnGotit).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(!counter.getBoolean("addPlugTutorialTrigger", true));
        refresh(main);
        // With the trigger cleared, a refresh with still no plugs shows no tutorial.
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.tutorial_container));

        // the first plug after set-up: the on/off tutorial shows where its trigger is consumed
        counter.edit().putBoolean("onOffTutorialTrigger", true).commit();
        Dashboards.addToCloud(account.id, living);
        refresh(main);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.tutorial_container) instanceof OnOffTutorial);
        assertTrue(!counter.getBoolean("onOffTutorialTrigger", true));
        main.findViewById(R.id.tutorial_container).findViewById(R.id.btnGotit).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(!counter.getBoolean("hasRemote", true));
    }
}
