/*
 * Runs the Bluetooth plug flows under Robolectric. BleRig sets up the Bluetooth side, a Plug from
 * standin.plug answers as the device, and CloudProcess serves the cloud calls. Each test starts
 * from the account that logIn registers and signs in, may store plugs with savedPlug, opens the
 * dashboard or a set-up screen, then polls with BleRig.until for Plug fields, DBManager records or
 * dialogs. Plug fields such as owner, ssid, power, dateTime, writes and lanIp record what the app
 * wrote to it over Bluetooth. Two tests only check the encryption helpers of SmartPlugs.
 */
package ph.torvanix.buddee;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Date;

import ph.torvanix.buddee.ble.SmartPlugBleService;
import ph.torvanix.buddee.ble.SmartPlugs;
import ph.torvanix.buddee.model.Appliance;
import ph.torvanix.buddee.model.SmartPlug;
import ph.torvanix.buddee.setup.AddLocationActivity;
import ph.torvanix.buddee.setup.ConfigureWifiActivity;
import ph.torvanix.buddee.setup.ConnectPlugActivity;
import ph.torvanix.buddee.screens.SignUp;
import ph.torvanix.buddee.setup.PlugPowerState;
import ph.torvanix.buddee.testing.BleRig;
import ph.torvanix.buddee.testing.CloudProcess;
import ph.torvanix.buddee.testing.Drive;
import standin.plug.Plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Plugs over Bluetooth against the plug stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
    /**
     * The six-character pairing PIN and the plug's Bluetooth address, used both by the Plug and by
     * stored records.
     */
    static final String PIN = "4K7Q2Z", MAC = "C4:BE:84:12:34:56";

    private final DBManager db = DBManager.getInstance();
    /**
     * A new Plug for each test, powered on in setUp and off in tearDown.
     */
    private Plug plug;
    /**
     * Set by logIn; email is typed again by the test that signs out and back in.
     */
    private String userId, email;

    @Before
    public void setUp() throws Exception {
        CloudProcess.ensureStarted();
        db.clearRealmDatabase();
        BleRig.setUp();
        userId = logIn();
        // The advertised name keeps its trailing space, and the set-up flow checks for exactly
        // that text. The serial is "BD" plus eight digits of nanoTime.
        plug = new Plug("Buddee SP1 ", MAC, PIN, "BD" + System.nanoTime() % 100000000L).wifi("HomeNet", "hunter22").powerOn();
    }

    @After
    public void tearDown() {
        // Turns the plug off before the Bluetooth rig is torn down.
        plug.powerOff();
        BleRig.tearDown();
    }

    /** A registered account, logged in as SignUp leaves it: session, token and customer. */
    private String logIn() throws Exception {
        // Unique for each run so that registration never meets an existing account.
        email = "ble" + System.nanoTime() + "@example.com";
        CloudProcess.register(email, "secret1", "Ana", "Cruz", true);
        JSONObject login = CloudProcess.post("/login", new JSONObject().put("username", email).put("password", "secret1"));
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the session is stored before any activity reads it.
        app.getSharedPreferences("session", 0).edit().putString("session_id", login.getString("session")).commit();
        app.getSharedPreferences("ph.torvanix.buddee.prefs", 0).edit().putString("jwt_access_token", login.getString("jwt_access_token")).commit();
        String id = login.getString("user_id");
        // The local customer record, which completes what a real sign-in would store.
        DBManager.getInstance().setCustomerDetails(id, "Ana", "Cruz", "1990-01-01", "Female", "09171234567", email);
        return id;
    }

    /** The plug as registered before (cloud and store), with or without a known PIN. */
    private SmartPlug savedPlug(String mac, String serial, String room, String pin) throws Exception {
        // The cloud stores the address without colons, for example "C4BE84123456".
        CloudProcess.post("/add_device", new JSONObject().put("user_id", userId).put("serial", serial)
                .put("bl_mac_address", mac.replace(":", "")).put("room_name", room).put("device_name", "SMARTPLUG")
                .put("model", "BUDDEE-SP1").put("appliance_name", "Lamp").put("appliance_type", "Lighting").put("misc", "50W")
                .put("appliance_model", "L1").put("appliance_brand", "Acme").put("date_of_purchase", "2024-01-15")
                .put("location_name", "Home").put("street", "Rizal St").put("province", "Laguna").put("city", "Calamba"));
        // The matching local record, with the purchase date at epoch 0 and status "LATEST".
        SmartPlug stored = db.setNewSmartPlug(Integer.parseInt(userId), "BUDDEE-SP1", mac, room, serial, "SMARTPLUG", 1, 0, "Off",
                "LATEST", pin, "Lamp", "Lighting", "50W", "L1", "Acme", new Date(0), "Home", "Rizal St", "Laguna", "Calamba");
        // A null PIN leaves the plug without a PIN record, the state the unpaired-plug cases
        // depend on.
        if (pin != null) db.setPlugPIn(serial, pin);
        return stored;
    }

    /** The dashboard after log-in, which puts the user's stored plugs in the live list. */
    private MainActivity dashboard() {
        // Copies every stored plug into the live list and sets backgroundIdentifier to its
        // address, as after sign-in.
        for (SmartPlug p : db.getPlugsByUserId(userId)) {
            p.backgroundIdentifier = p.getDeviceId();
            SmartPlugs.getInstance().getBleDevices().add(p);
        }
        return Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
    }

    /** The dashboard tile that shows this text, or null. */
    private static View tile(View v, String text) {
        // A match must be a visible TextView with exactly this text; from it the search climbs to
        // the first ancestor tagged R.id.row, which is the tile.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                if (p.getTag(R.id.row) != null) return p;
            }
        }
        // Depth-first in child order; the first match wins.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = tile(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static SmartPlug live(String mac) {
        // The address comparison ignores case; null once the plug has left the live list, which
        // the delete test polls for.
        for (SmartPlug p : SmartPlugs.getInstance().getBleDevices()) if (mac.equalsIgnoreCase(p.getDeviceId())) return p;
        return null;
    }

    /** The next start of that activity. */
    private static Intent started(Activity from, Class<?> expected) throws InterruptedException {
        // A one-slot array lets the lambda hand the matched Intent out.
        final Intent[] next = new Intent[1];
        // Each poll consumes one started Intent, so starts of other activities are dropped until
        // the expected one appears or 30 s pass.
        assertTrue(expected.getSimpleName(), BleRig.until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && expected.getName().equals(next[0].getComponent().getClassName()), 30000));
        return next[0];
    }

    /** Taps the scanned plug in ConnectPlugActivity's list and answers the pairing dialog. */
    private static void pair(ConnectPlugActivity connect, String pin) {
        ListView list = (ListView) connect.findViewById(R.id.plug_list);
        // Always taps the first scanned entry.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Dialog pairing = ShadowDialog.getLatestDialog();
        ((EditText) pairing.findViewById(R.id.pin)).setText(pin);
        pairing.findViewById(R.id.btn_ok).performClick();
    }

    /** Adds the plug by the set-up flow (a wrong PIN first); the dashboard that it then opens. */
    private Intent addByTheSetUpFlow() throws Exception {
        PlugPowerState intro = Robolectric.buildActivity(PlugPowerState.class).setup().get();
        Drive.click(intro, R.id.btnConfirmBlink);
        ConnectPlugActivity connect = Drive.follow(intro, ConnectPlugActivity.class);
        ListView list = (ListView) connect.findViewById(R.id.plug_list);
        // Exactly one plug must be found within 5 s of scanning.
        assertTrue(BleRig.until(() -> list.getAdapter().getCount() == 1, 5000));
        assertEquals("Buddee SP1 ", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.descr)).getText().toString());

        // A wrong PIN first; the flow must report it and let the user try again.
        pair(connect, "000000");
        assertTrue(BleRig.until(() -> Drive.dialogs().contains("Incorrect PIN. Please try again!"), 30000));
        Drive.press("OK");
        pair(connect, PIN);
        AddLocationActivity where = Drive.open(started(connect, AddLocationActivity.class));
        // the PIN tried again opens the next step once
        assertFalse(BleRig.until(() -> shadowOf(connect).getNextStartedActivity() != null, 2000));

        Drive.type(where, R.id.txt_location_name, "Home");
        Drive.type(where, R.id.txt_street, "Rizal St");
        Drive.type(where, R.id.txt_city, "Calamba");
        Drive.type(where, R.id.txt_province, "Laguna");
        Drive.type(where, R.id.txt_roomname, "Living Room");
        Drive.click(where, R.id.btn_next);
        ConfigureWifiActivity wifi = Drive.follow(where, ConfigureWifiActivity.class);
        Drive.type(wifi, R.id.ssid, "HomeNet");
        Drive.type(wifi, R.id.password, "hunter22");
        Drive.click(wifi, R.id.save_restart);
        // Returns the dashboard Intent unopened, so tests can check state before opening it.
        return started(wifi, MainActivity.class);
    }

    @Test
    public void addPlugFromTheIntroToTheDashboard() throws Exception {
        Intent main = addByTheSetUpFlow();

        // The owner is written as the user id left-padded with zeros to 10 digits, for example
        // "4521" becomes "0000004521".
        assertEquals(StringUtils.leftPad(userId, 10, "0"), plug.owner);
        assertEquals("HomeNet", plug.ssid);
        assertEquals(2, plug.authType);
        // A time must have been written to the plug during set-up.
        assertFalse(plug.dateTime.isEmpty());
        SmartPlug stored = db.getSmartPlugBySerial(plug.serial);
        assertEquals(1, stored.getWifiStatus());
        assertEquals(PIN, db.getPin(plug.serial).getPin());
        JSONObject device = CloudProcess.state().getJSONObject("devices").getJSONObject(plug.serial);
        assertEquals(userId, device.getString("user_id"));
        assertEquals("Living Room", device.getString("room_name"));
        assertEquals("HomeNet", device.getString("ssid"));

        Activity dashboard = Drive.open(main);
        assertTrue(BleRig.until(() -> tile(dashboard.getWindow().getDecorView(), "Living Room") != null, 20000));
    }

    @Test
    public void aPlugSetUpHereIsReachedOverBluetoothAfterSigningOutAndInAgain() throws Exception {
        MainActivity dashboard = Drive.open(addByTheSetUpFlow());
        assertTrue(BleRig.until(() -> tile(dashboard.getWindow().getDecorView(), "Living Room") != null, 20000));
        // signed out while the plug is connected: its events find the session ended
        ListView drawer = (ListView) dashboard.findViewById(R.id.navList);
        // Drawer item 4 is the sign-out entry, confirmed with "Yes".
        drawer.performItemClick(drawer.getAdapter().getView(4, null, drawer), 4, 0);
        Drive.press("Yes");
        SignUp login = Drive.open(started(dashboard, SignUp.class));
        // A one-second pause for the plug's events to reach the ended session; the result is
        // ignored.
        BleRig.until(() -> false, 1000);

        // the cloud knows the plug's Bluetooth address from the plug itself
        Drive.type(login, R.id.username, email);
        Drive.type(login, R.id.password, "secret1");
        Drive.click(login, R.id.login);
        MainActivity again = Drive.open(started(login, MainActivity.class));
        // The address restored after sign-in must be the plug's own, formatted with colons.
        assertEquals(MAC, db.getSmartPlugBySerial(plug.serial).getDeviceId());
        assertTrue(BleRig.until(() -> tile(again.getWindow().getDecorView(), "Living Room") != null, 20000));
        tile(again.getWindow().getDecorView(), "Living Room").performClick();
        ListView rows = (ListView) again.findViewById(R.id.plugMenu);
        // its PIN is still on the phone: the Bluetooth row connects at once
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(3, null, rows), 3, 3);
        assertTrue(BleRig.until(() -> live(MAC).getBtStatus() == 1, 60000));
        // The panel covers the tiles, so it is collapsed before the tile is looked up again.
        again.slideLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        assertTrue(BleRig.until(() -> tile(again.getWindow().getDecorView(), "Living Room") != null, 5000));
        tile(again.getWindow().getDecorView(), "Living Room").performClick();
        // Row 3 is rebuilt from the adapter to read its current status.
        assertEquals("CONNECTED", ((TextView) rows.getAdapter().getView(3, null, rows).findViewById(R.id.subtitle)).getText().toString());
        again.slideLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        assertTrue(BleRig.until(() -> tile(again.getWindow().getDecorView(), "Living Room") != null, 5000));
        tile(again.getWindow().getDecorView(), "Living Room").performLongClick();
        // A long press on the tile toggles power; the Plug reports power 1 once switched on.
        assertTrue(BleRig.until(() -> plug.power == 1, 20000));
    }

    @Test
    public void pairAKnownPlugFromItsBluetoothRow() throws Exception {
        // No PIN is stored, so the Bluetooth row must ask for one.
        savedPlug(MAC, plug.serial, "Study", null);
        MainActivity dashboard = dashboard();
        assertTrue(BleRig.until(() -> tile(dashboard.getWindow().getDecorView(), "Study") != null, 20000));
        tile(dashboard.getWindow().getDecorView(), "Study").performClick();
        ListView rows = (ListView) dashboard.findViewById(R.id.plugMenu);
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(3, null, rows), 3, 3);
        assertTrue(BleRig.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.pin) != null, 5000));
        Dialog pairing = ShadowDialog.getLatestDialog();
        ((EditText) pairing.findViewById(R.id.pin)).setText(PIN);
        pairing.findViewById(R.id.btn_ok).performClick();

        // The stored record gains the PIN only after pairing succeeds, which is allowed up to 60
        // s.
        assertTrue(BleRig.until(() -> PIN.equals(db.getSmartPlug(MAC).getPin()), 60000));
        assertEquals(1, live(MAC).getBtStatus());
        assertEquals(PIN, db.getPin(plug.serial).getPin());
    }

    /** The dashboard with the plug's tile tapped, then Bluetooth switched on (M21). */
    private MainActivity bluetoothOnWith(String room) throws Exception {
        MainActivity dashboard = dashboard();
        assertTrue(BleRig.until(() -> tile(dashboard.getWindow().getDecorView(), room) != null, 20000));
        tile(dashboard.getWindow().getDecorView(), room).performClick();
        // Bluetooth is switched on after the tile tap, as a broadcast of the adapter's state
        // change.
        dashboard.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        return dashboard;
    }

    @Test
    public void bluetoothOnReconnectsSavedPlugsAndFlagsThoseWithoutAPin() throws Exception {
        savedPlug(MAC, plug.serial, "Kitchen", PIN);
        // A second stored plug with no PIN and no Plug answering at its address, which triggers
        // the not-paired notice.
        savedPlug("C4:BE:84:00:00:99", "BD-NOPIN", "Garage", null);
        bluetoothOnWith("Kitchen");

        assertTrue(BleRig.until(() -> Drive.dialogs().contains("There are plugs that are not paired yet"), 120000));
        assertEquals(1, live(MAC).getBtStatus());
        // dateTime holds epoch seconds; the written time must be within 120 s of now.
        long written = Long.parseLong(plug.dateTime);
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - written) < 120);
    }

    @Test
    public void longPressOnAConnectedPlugsTileSwitchesThePlugOverBluetooth() throws Exception {
        savedPlug(MAC, plug.serial, "Bedroom", PIN);
        MainActivity dashboard = bluetoothOnWith("Bedroom");
        assertTrue(BleRig.until(() -> live(MAC).getBtStatus() == 1, 60000));
        // The plug starts off, so power 1 later can come only from the long press.
        assertEquals(0, plug.power);
        // the user drags the plug's panel down to see the tiles again
        dashboard.slideLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        assertTrue(BleRig.until(() -> tile(dashboard.getWindow().getDecorView(), "Bedroom") != null, 5000));
        tile(dashboard.getWindow().getDecorView(), "Bedroom").performLongClick();
        assertTrue(BleRig.until(() -> plug.power == 1, 20000));
        assertEquals("On", live(MAC).getPowerState());
    }

    @Test
    public void plugsDeletedOneAfterTheOtherFromTheMenuNeverHoldTheScreen() throws Exception {
        // A second Plug at the garage address, so both stored plugs can connect.
        Plug garage = new Plug("Buddee SP1 ", "C4:BE:84:00:00:99", PIN, "BD" + System.nanoTime() % 100000000L).wifi("HomeNet", "hunter22").powerOn();
        try {
            savedPlug(MAC, plug.serial, "Bedroom", PIN);
            savedPlug(garage.address, garage.serial, "Garage", PIN);
            MainActivity dashboard = bluetoothOnWith("Bedroom");
            assertTrue(BleRig.until(() -> live(MAC) != null && live(MAC).getBtStatus() == 1
                    && live(garage.address) != null && live(garage.address).getBtStatus() == 1, 120000));
            for (String[] room : new String[][]{{"Bedroom", MAC}, {"Garage", garage.address}}) {
                dashboard.slideLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                assertTrue(BleRig.until(() -> tile(dashboard.getWindow().getDecorView(), room[0]) != null, 5000));
                tile(dashboard.getWindow().getDecorView(), room[0]).performClick();
                long tapped = System.currentTimeMillis();
                shadowOf(dashboard).clickMenuItem(R.id.delete);
                // The delete menu action must return within 2 s rather than block while the plug
                // disconnects.
                assertTrue(System.currentTimeMillis() - tapped < 2000);
                // The room name is the assertion message, so a failure shows which plug stayed.
                assertTrue(room[0], BleRig.until(() -> live(room[1]) == null, 30000));
            }
        } finally {
            // Turns the second plug off even when an assertion above fails.
            garage.powerOff();
        }
    }

    @Test
    public void writtenValuesUseTheLayoutThePlugDecodes() {
        // AES/ECB, key "abcdefghij"+PIN: an int little-endian in 16 bytes, text zero-padded.
        assertEquals("8654A33D5A6687DECE348D5C54C43C36", SmartPlugs.bytesToHex(SmartPlugs.encryptData(1, 16, "123456")));
        assertEquals("5B6BED266F4879435BB6B305711AE9B5", SmartPlugs.bytesToHex(SmartPlugs.encryptData("1700000000", 16, "123456")));
        assertEquals("5992A2089374A531C629B9095442F1BF", SmartPlugs.bytesToHex(
                SmartPlugs.encryptData(StringUtils.leftPad("4521", 10, "0"), 16, "123456")));
        // The output length always equals the requested size, here 32 and 64.
        assertEquals(32, SmartPlugs.encryptData("HomeNet", 32, PIN).length);
        assertEquals(64, SmartPlugs.encryptData("hunter22", 64, PIN).length);
    }

    @Test
    public void readsDecodeToIntsAndTrimmedTextAndAFailedIntReadIsMinusOne() {
        // true decodes an int, false decodes text with the padding trimmed.
        assertEquals(5, SmartPlugs.decryptData(SmartPlugs.encryptData(5, 16, PIN), true, PIN));
        assertEquals("192.168.1.7", SmartPlugs.decryptData(SmartPlugs.encryptData("192.168.1.7", 16, PIN), false, PIN));
        // A PIN of the wrong length cannot make a key: an int read must still be an int.
        assertEquals(-1, SmartPlugs.decryptData(SmartPlugs.encryptData(1, 16, PIN), true, "12345"));
        assertEquals("", SmartPlugs.decryptData(SmartPlugs.encryptData("x", 16, PIN), false, "12345"));
    }

    /** A plug paired as ConnectPlugActivity and AddLocationActivity leave it: connected, placed. */
    private SmartPlug pairedAndPlaced() throws Exception {
        // Builds the configured plug by hand with a signal strength of -55, as the pairing screens
        // would leave it.
        SmartPlug model = new SmartPlug();
        model.setDeviceId(MAC);
        model.setDevice(new BLEDeviceInfo(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC), -55));
        model.setDeviceName(plug.name);
        model.setPin(PIN);
        SmartPlugs.getInstance().configureModel = model;
        // Starts the Bluetooth service's connection callback for configureModel; connection is
        // signalled by btStatus 1.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), SmartPlugBleService.class)
                .setAction(SmartPlugBleService.ACTION_START_CALLBACK));
        assertTrue(BleRig.until(() -> model.getBtStatus() == 1, 10000));
        // Location, room and appliance are filled in as AddLocationActivity would fill them.
        db.setNewLocation("Home", "Calamba", "Rizal St", "Laguna", "Rizal St, Calamba, Laguna");
        model.setLocation(db.getLocation("Home"));
        model.setRoomName("Hall");
        Appliance appliance = new Appliance();
        appliance.setApplianceName("Lamp");
        appliance.setApplianceType("Lighting");
        appliance.setBrand("Acme");
        appliance.setMisc("50W");
        appliance.setModel("L1");
        appliance.setPurchaseDate(new Date());
        model.setAppliance(appliance);
        return model;
    }

    /**
     * Enters the Wi-Fi credentials and starts the save-and-restart step.
     */
    private static ConfigureWifiActivity wifiSaved(String password) {
        ConfigureWifiActivity wifi = Robolectric.buildActivity(ConfigureWifiActivity.class).setup().get();
        Drive.type(wifi, R.id.ssid, "HomeNet");
        Drive.type(wifi, R.id.password, password);
        Drive.click(wifi, R.id.save_restart);
        return wifi;
    }

    @Test
    public void aWrongWifiPasswordIsSentFiveTimesThenTheUserIsTold() throws Exception {
        pairedAndPlaced();
        wifiSaved("wrong-password");
        assertTrue(BleRig.until(() -> Drive.dialogs().contains("Cannot Connect to WIFI"), 60000));
        // Exactly five password writes are expected before the user is told.
        assertEquals(5, Collections.frequency(plug.writes, "WIFI_PASSWORD"));
        // The plug reports no LAN address after the failed joins.
        assertEquals("0.0.0.0", plug.lanIp);
    }

    @Test
    public void decliningTheRegisterRetryDropsThePlug() throws Exception {
        SmartPlug model = pairedAndPlaced();
        // Points the app at an address where the cloud does not answer, so registration fails; the
        // real address is restored before the dialog is answered.
        String api = System.getProperty("buddee.api");
        System.setProperty("buddee.api", "http://localhost:9/tio/app");
        try {
            wifiSaved("hunter22");
            assertTrue(BleRig.until(() -> Drive.dialogs().contains("Your plug was not registered, do you want to retry?"), 60000));
        } finally {
            System.setProperty("buddee.api", api);
        }
        // The platform's own "No" label is pressed, matching the dialog's negative button.
        Drive.press(RuntimeEnvironment.getApplication().getString(android.R.string.no));
        // Declining disconnects the plug and removes its local record.
        assertTrue(BleRig.until(() -> model.getBtStatus() == 0, 10000));
        assertNull(db.getSmartPlugBySerial(plug.serial));
    }
}
