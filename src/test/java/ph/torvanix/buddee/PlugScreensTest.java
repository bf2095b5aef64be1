/*
 * Tests a plug's own screens (menu, details, edit, Wi-Fi, debug write, electricity rate, advanced
 * info, delete) against the cloud process and, where Bluetooth is needed, a simulated Plug
 * connected through the app's SmartPlugBleService. setUp gives each test a logged-in account with
 * two plugs stored in the cloud and the Realm database, stores the first plug's PIN, and makes
 * that plug the configured model. Only the tests that call connect() power on the Plug; tearDown
 * powers it off again. Results are read from the screens' views, from dialogs through Drive, from
 * the plug's recorded values and from the cloud's device record through cloud().
 */
package ph.torvanix.buddee;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import ph.torvanix.buddee.ble.Ionics;
import ph.torvanix.buddee.ble.SmartPlugBleService;
import ph.torvanix.buddee.ble.SmartPlugs;
import ph.torvanix.buddee.editplug.EditDeviceDetails;
import ph.torvanix.buddee.editplug.EditLocationActivity;
import ph.torvanix.buddee.editplug.EditWifiActivity;
import ph.torvanix.buddee.editplug.PlugEdit;
import ph.torvanix.buddee.model.SmartPlug;
import ph.torvanix.buddee.screens.AdvanceActivity;
import ph.torvanix.buddee.screens.PlugDetailsActivity;
import ph.torvanix.buddee.screens.PlugMenuActivity;
import ph.torvanix.buddee.testing.BleRig;
import ph.torvanix.buddee.testing.CloudProcess;
import ph.torvanix.buddee.testing.Dashboards;
import ph.torvanix.buddee.testing.Drive;
import standin.plug.Plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A plug's own screens (menu, details, edit, Wi-Fi, CustomElectricity) on the stand-in cloud and plug. */
@RunWith(RobolectricTestRunner.class)
public class PlugScreensTest {
    /**
     * The MAC belongs to the first plug (stored without colons) and is also the deviceId extra
     * that opens its screens; the PIN is stored for it in setUp and given to the Plug in
     * connect().
     */
    static final String PIN = "7Q2Z4K", MAC = "C4:BE:84:65:43:21";
    /**
     * Counter added to the serial so that two setUps in the same nanosecond still get different
     * serials.
     */
    private static int n;

    private final DBManager db = DBManager.getInstance();
    /**
     * Logged-in user made in setUp; its id is used for cloud calls.
     */
    private Dashboards.Account account;
    private String serial;
    /**
     * The Realm record of the first plug; tests change its Bluetooth status and firmware state
     * directly.
     */
    private SmartPlug stored;
    /**
     * Null unless connect() ran, which is why tearDown checks it.
     */
    private Plug plug;

    @Before
    public void setUp() throws Exception {
        CloudProcess.ensureStarted();
        db.clearRealmDatabase();
        BleRig.setUp();
        // Keeps the serial short: e.g. nanoTime 987654321 gives 87654321, with n at 0 the key is
        // "876543210" and the serials are BD876543210A and BD876543210B.
        String k = System.nanoTime() % 100000000L + "" + n++;
        serial = "BD" + k + "A";
        // Two plugs at different locations, so that moving the first to "Office" takes on the
        // second plug's city and deleting it leaves another plug on the dashboard.
        account = Dashboards.loggedIn("Ana", "Cruz",
                Dashboards.plug(serial, MAC.replace(":", ""), "Living Room", "Home", "12 Acacia St", "Quezon City"),
                Dashboards.plug("BD" + k + "B", "0A1B2C3D4E5F", "Server Room", "Office", "8 Ayala Ave", "Makati"));
        // Sets a Wi-Fi name in the cloud that differs from the one the Plug is given, so the
        // details screen can be shown to read the cloud's value.
        CloudProcess.post("/set_ssid", new JSONObject().put("user_id", account.id).put("serial", serial).put("ssid", "OldNet"));
        stored = db.getSmartPlugBySerial(serial);
        // The PIN is stored both on the plug record and by serial; both copies are set so every
        // lookup finds it.
        db.setSmartPlugPin(stored, PIN);
        db.setPlugPIn(serial, PIN);
        // as a tap on the plug's tile leaves it
        SmartPlugs.getInstance().configureModel = stored;
    }

    @After
    public void tearDown() throws Exception {
        // Only a powered-on Plug needs to be switched off; the others never started.
        if (plug != null) plug.powerOff();
    }

    /** The plug stand-in plugged in and connected by the app's Bluetooth service. */
    private void connect() throws Exception {
        // The Plug gets the same MAC, PIN and serial as the stored record, so the app recognises
        // it and the PIN matches.
        plug = new Plug("Buddee SP1", MAC, PIN, serial).wifi("NewNet", "hunter22").powerOn();
        // Attaches the Bluetooth device for this MAC to the stored plug, as a scan result would,
        // with a fixed signal strength.
        stored.setDevice(new BLEDeviceInfo(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC), -55));
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), SmartPlugBleService.class)
                .setAction(SmartPlugBleService.ACTION_START_CALLBACK));
        // Bluetooth status 1 is what the screens check for a connected plug; waiting for it keeps
        // the tests from acting before the connection is up.
        assertTrue(BleRig.until(() -> stored.getBtStatus() == 1, 20000));
    }

    private static <T extends android.app.Activity> T start(Class<T> screen, Intent intent) {
        // Sets the screen's class on the given intent and runs it through create, start and
        // resume.
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static void pick(android.app.Activity a, int spinner, String item) {
        Spinner s = a.findViewById(spinner);
        // Selects the item by its position in the spinner's adapter, so the text must match an
        // entry exactly.
        s.setSelection(((ArrayAdapter<CharSequence>) s.getAdapter()).getPosition(item));
        // Runs the main looper for a short while so the spinner's selection callback is delivered
        // before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private PlugDetailsActivity details() {
        // The details screen finds the plug by its MAC in the "deviceId" extra.
        return start(PlugDetailsActivity.class, new Intent().putExtra("deviceId", MAC));
    }

    @Test
    public void plugMenuFromTheDashboardOpensTheDetailsWithTheCloudsWifi() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the dashboard's loading dialog closes, before its list is ready to tap.
        assertTrue(Drive.until(() -> !main.dialog.isShowing(), 10000));
        // Tapping the tile selects the plug and the menu action then opens the plug menu for it.
        Dashboards.tile((ListView) main.findViewById(R.id.listView), "Living Room").performClick();
        main.menu2.performIdentifierAction(R.id.more_options, 0);
        PlugMenuActivity menu = Drive.follow(main, PlugMenuActivity.class);

        // Without connect() the plug has no Bluetooth connection, so the advanced entry only shows
        // the refusal.
        Drive.click(menu, R.id.menu_advanced);
        assertTrue(Drive.dialogShows("You need to be connected to the plug via Bluetooth to enable this feature."));
        Drive.press("OK");
        Drive.click(menu, R.id.menu_manage);
        PlugDetailsActivity details = Drive.follow(menu, PlugDetailsActivity.class);
        // These values are the appliance and location given to the plug in setUp.
        assertEquals("Split", text(details, R.id.txt_actype));
        assertEquals("Home", text(details, R.id.txt_loc));
        assertEquals("1.0 HP", text(details, R.id.txt_hp));
        // The SSID comes from the cloud in the background, so it is waited for.
        assertTrue(Drive.until(() -> "OldNet".equals(text(details, R.id.txt_ssid)), 10000));
    }

    @Test
    public void editRoomLocationAndApplianceShowsInDetailsAndCloud() throws Exception {
        PlugDetailsActivity before = details();
        Drive.click(before, R.id.ll_edit);
        PlugEdit edit = Drive.follow(before, PlugEdit.class);
        Drive.type(edit, R.id.txt_roomname, "Bedroom");
        pick(edit, R.id.locspinner, "Office");
        // Appliance, type, capacity and brand are picked in this order, each selection being
        // delivered before the next spinner is set.
        pick(edit, R.id.spn_appliance, "Air Conditioner");
        pick(edit, R.id.spn_type, "Window");
        pick(edit, R.id.spn_capacity, "2.0 HP");
        pick(edit, R.id.spn_brand, "Carrier");
        Drive.click(edit, R.id.btnSaveSettings);
        assertTrue(Drive.dialogShows("Saving Success!"));
        // The cloud is updated asynchronously; once the room name has arrived the other fields are
        // read at once.
        assertTrue(Drive.until(() -> "Bedroom".equals(cloud().optString("room_name")), 10000));
        JSONObject d = cloud();
        assertEquals("Office", d.getString("location_name"));
        // The city was not edited; moving to "Office" takes the city of that location, which setUp
        // gave to the second plug.
        assertEquals("Makati", d.getString("city"));
        assertEquals("Window", d.getString("appliance_type"));
        // The capacity is stored in the cloud's "misc" field.
        assertEquals("2.0 HP", d.getString("misc"));
        assertEquals("Carrier", d.getString("appliance_brand"));
        Drive.press("OK");
        assertEquals(MainActivity.class.getName(), Drive.next(edit).getComponent().getClassName());

        // A freshly started details screen must show the saved values, proving they were written
        // to the local database as well.
        PlugDetailsActivity after = details();
        assertEquals("Window", text(after, R.id.txt_actype));
        assertEquals("Office", text(after, R.id.txt_loc));
        assertEquals("2.0 HP", text(after, R.id.txt_hp));
        assertEquals("Bedroom", db.getSmartPlugBySerial(serial).getRoomName());
    }

    @Test
    public void editFromTheLocationStepWritesTheNewWifiToThePlug() throws Exception {
        connect();
        EditLocationActivity where = start(EditLocationActivity.class, new Intent().putExtra("deviceId", MAC));
        // Each row is built by the adapter and its radio button clicked only for the "Office" row.
        ListView list = where.findViewById(R.id.location_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if ("Office".equals(((TextView) row.findViewById(R.id.locationName)).getText().toString())) {
                row.findViewById(R.id.radioselect).performClick();
            }
        }
        Drive.click(where, R.id.btn_next);
        EditDeviceDetails device = Drive.follow(where, EditDeviceDetails.class);
        // The device step starts from the plug's current room name.
        assertEquals("Living Room", text(device, R.id.txt_roomname));
        Drive.type(device, R.id.txt_roomname, "Den");
        Drive.click(device, R.id.btn_save);
        EditWifiActivity wifi = Drive.follow(device, EditWifiActivity.class);
        // Room and location are already in the cloud when the Wi-Fi step opens, so the device step
        // saved them on its own.
        assertEquals("Den", cloud().getString("room_name"));
        assertEquals("Office", cloud().getString("location_name"));
        // the appliance's stored brand, type and capacity were shown and saved as they were
        assertEquals("Kolin Split 1.0 HP", cloud().getString("appliance_brand") + " " + cloud().getString("appliance_type")
                + " " + cloud().getString("misc"));

        Drive.type(wifi, R.id.ssid, "NewNet");
        Drive.type(wifi, R.id.password, "hunter22");
        Drive.click(wifi, R.id.save_restart);
        // Writing Wi-Fi over Bluetooth and restarting takes longer, hence the sixty-second wait.
        assertTrue(BleRig.until(() -> Drive.dialogs().contains("Plug WiFi Configured"), 60000));
        assertEquals("NewNet", plug.ssid);
        assertEquals("hunter22", plug.password);
        assertEquals(2, plug.authType);
        assertEquals("NewNet", cloud().getString("ssid"));
    }

    @Test
    public void hexTypedOnTheBluetoothDebugScreenIsWrittenToThePlug() throws Exception {
        connect();
        Ionics ionics = start(Ionics.class, new Intent());
        ((Spinner) ionics.findViewById(R.id.ble_spinner)).setSelection(SmartPlugs.plugCharacteristics.SHOW_YOURSELF.ordinal());
        // The spinner picks the characteristic by the enum's position; the typed text is the hex
        // form of the app's own encrypted payload for the PIN.
        Drive.type(ionics, R.id.ble_write, SmartPlugs.bytesToHex(SmartPlugs.encryptData(1, 16, PIN)));
        Drive.click(ionics, R.id.write_hex);
        // The Plug records the write, which proves the typed hex reached that characteristic.
        assertTrue(BleRig.until(() -> plug.showYourself == 1, 10000));
    }

    @Test
    public void setAndRestoreTheElectricityRate() throws Exception {
        PlugDetailsActivity details = details();
        Drive.click(details, R.id.ll_elec);
        CustomElectricity rate = Drive.follow(details, CustomElectricity.class);
        // The default rate loads in the background; the rate field starts with the same value.
        assertTrue(Drive.until(() -> "9.74".equals(text(rate, R.id.defRate)), 10000));
        assertEquals("9.74", text(rate, R.id.txtRate));
        Drive.type(rate, R.id.txtRate, "12.50");
        Drive.click(rate, R.id.btnSaveConfig);
        assertTrue(Drive.dialogShows("Custom electricity rate has been saved!"));
        // The cloud stores the rate as the exact typed text.
        assertEquals("12.50", cloud().getString("custom_amount"));
        Drive.press("OK");

        // Confirming the saved dialog returns to the details screen.
        PlugDetailsActivity back = Drive.follow(rate, PlugDetailsActivity.class);
        Drive.click(back, R.id.ll_elec);
        CustomElectricity again = Drive.follow(back, CustomElectricity.class);
        // A reopened screen shows the saved 12.50 rather than the default.
        assertTrue(Drive.until(() -> "12.50".equals(text(again, R.id.txtRate)), 10000));
        Drive.click(again, R.id.btnDefault);
        assertTrue(Drive.dialogShows("default value of 9.74?"));
        Drive.press("Yes");
        // Restoring the default writes 9.74 to the cloud and shows it in the field.
        assertTrue(Drive.until(() -> "9.74".equals(cloud().optString("custom_amount")), 10000));
        assertEquals("9.74", text(again, R.id.txtRate));
    }

    @Test
    public void advancedInfoIsReadFromThePlugOverBluetooth() throws Exception {
        connect();
        PlugMenuActivity menu = start(PlugMenuActivity.class, new Intent().putExtra("deviceId", MAC));
        Drive.click(menu, R.id.menu_advanced);
        AdvanceActivity advanced = Drive.follow(menu, AdvanceActivity.class);
        // The model view's alpha turning 1 is used as the sign that the Bluetooth reads have
        // finished.
        assertTrue(BleRig.until(() -> advanced.findViewById(R.id.model).getAlpha() == 1f, 20000));
        assertEquals(MAC, text(advanced, R.id.plug_id));
        assertEquals("BUDDEE-SP1", text(advanced, R.id.model));
        assertEquals(serial, text(advanced, R.id.serial_num));
        // The firmware versions are the serial prefixed by each chip's letters, as the Plug
        // reports them.
        assertEquals("CC" + serial, text(advanced, R.id.cc32_firmware));
        assertEquals("BT" + serial, text(advanced, R.id.cc25_firmware));
        assertEquals("RF-1.0", text(advanced, R.id.rf_version));
        assertEquals("PB-1.0", text(advanced, R.id.power_version));
        assertTrue(BleRig.until(() -> !text(advanced, R.id.bl_mac).isEmpty() && !text(advanced, R.id.wifi_mac).isEmpty(), 20000));
        // The Wi-Fi MAC read from the Plug is the Bluetooth MAC plus one in its last byte.
        assertEquals("C4BE84654321 C4BE84654322", text(advanced, R.id.bl_mac) + " " + text(advanced, R.id.wifi_mac));
        // The loading dialog must be closed once all values are read.
        assertFalse(Drive.dialogs().contains("Loading details..."));
    }

    @Test
    public void advancedOnOutdatedFirmwareAsksForTheUpdateAndTheCloudStartsIt() throws Exception {
        // Marks the plug as connected without any Plug, so only the firmware check decides what
        // happens.
        stored.setBtStatus(1);
        db.setFirmwareStatus(stored, "OUTDATED");
        PlugMenuActivity menu = start(PlugMenuActivity.class, new Intent().putExtra("deviceId", MAC));
        Drive.click(menu, R.id.menu_advanced);
        assertTrue(Drive.dialogShows("The firmware for this plug must be updated to function properly"));
        Drive.press("OK");
        // Confirming the dialog asks the cloud to start the update, seen as firmware "ONGOING".
        assertTrue(Drive.until(() -> "ONGOING".equals(cloud().optString("firmware")), 3000));

        // a plug whose firmware status was never set is asked to update too
        db.setFirmwareStatus(stored, null);
        Drive.click(menu, R.id.menu_advanced);
        assertTrue(Drive.dialogShows("The firmware for this plug must be updated to function properly"));
    }

    @Test
    public void deletedPlugIsGoneFromTheDashboardAndTheCloud() throws Exception {
        PlugDetailsActivity details = details();
        Drive.click(details, R.id.ll_delete);
        assertTrue(Drive.dialogShows("Are you sure you want to remove this plug?"));
        // Confirming deletes the plug and returns to the dashboard, finishing the details screen.
        Drive.press("YES");
        assertEquals(MainActivity.class.getName(), Drive.next(details).getComponent().getClassName());
        assertTrue(details.isFinishing());
        assertFalse(CloudProcess.state().getJSONObject("devices").has(serial));
        assertNull(db.getSmartPlugBySerial(serial));
        // "Home" had only this plug, so its location record goes with it.
        assertNull(db.getLocation("Home"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Drive.until(() -> !main.dialog.isShowing(), 10000));
        // A new dashboard is built after the delete and must list only the second plug.
        String shown = Dashboards.grid((ListView) main.findViewById(R.id.listView)).toString();
        assertFalse(shown, shown.contains("Living Room"));
        assertTrue(shown, shown.contains("Server Room"));
    }

    @Test
    public void editWithNewWifiWritesItToThePlugAndTheCloud() throws Exception {
        connect();
        PlugEdit edit = start(PlugEdit.class, new Intent().putExtra("deviceId", MAC));
        // Turns on the Wi-Fi section of the edit screen, which is hidden until this switch is
        // clicked.
        Drive.click(edit, R.id.skipWifiSwitch);
        Drive.type(edit, R.id.ssid, "NewNet");
        Drive.type(edit, R.id.password, "hunter22");
        Drive.click(edit, R.id.btnSaveSettings);
        // The saved dialog appears only after the Plug has taken the new Wi-Fi, which can take up
        // to a minute.
        assertTrue(BleRig.until(() -> Drive.dialogs().contains("Saving Success!"), 60000));
        assertEquals("NewNet", plug.ssid);
        assertEquals("hunter22", plug.password);
        assertEquals("NewNet", cloud().getString("ssid"));
    }

    @Test
    public void wifiSaveAfterThePlugLeftBluetoothClosesTheSavingDialog() {
        // Status 1 lets the Wi-Fi section open; status 0 afterwards makes the save find no
        // Bluetooth connection.
        stored.setBtStatus(1);
        PlugEdit edit = start(PlugEdit.class, new Intent().putExtra("deviceId", MAC));
        Drive.click(edit, R.id.skipWifiSwitch);
        stored.setBtStatus(0);
        Drive.type(edit, R.id.ssid, "NewNet");
        Drive.type(edit, R.id.password, "hunter22");
        Drive.click(edit, R.id.btnSaveSettings);
        assertTrue(Drive.dialogs().contains("You need to be connected to the plug via Bluetooth to enable this feature."));
        // The refusal must replace the saving progress, so no "Saving..." dialog stays open.
        assertFalse(Drive.dialogs().contains("Saving..."));
    }

    @Test
    public void backFromEditWithNoLivePlugReturnsToTheEditedPlugsDetails() {
        // With no Bluetooth devices listed there is no live plug to return to.
        SmartPlugs.getInstance().getBleDevices().clear();
        PlugEdit edit = start(PlugEdit.class, new Intent().putExtra("deviceId", MAC));
        edit.onBackPressed();
        // Back leads to the details of the plug being edited, carrying its MAC.
        Intent next = shadowOf(edit).getNextStartedActivity();
        assertEquals(PlugDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MAC, next.getStringExtra("deviceId"));
    }

    @Test
    public void ratesOutsideOneTo999_99AreRefused() throws Exception {
        // Opened without extras, the screen works on the configured model set in setUp.
        CustomElectricity rate = start(CustomElectricity.class, new Intent());
        assertTrue(Drive.until(() -> "9.74".equals(text(rate, R.id.txtRate)), 10000));
        Drive.type(rate, R.id.txtRate, "1000");
        Drive.click(rate, R.id.btnSaveConfig);
        assertTrue(Drive.dialogShows("Highest possible electricity rate is 999.99"));
        Drive.press("Ok");
        Drive.type(rate, R.id.txtRate, "0.99");
        Drive.click(rate, R.id.btnSaveConfig);
        assertTrue(Drive.dialogShows("Lowest possible electricity rate is 1.00"));
        Drive.press("Ok");
        // text that is no number is read as 0
        Drive.type(rate, R.id.txtRate, ".");
        Drive.click(rate, R.id.btnSaveConfig);
        assertTrue(Drive.dialogShows("Lowest possible electricity rate is 1.00"));
        // None of the refused rates reached the cloud; optString gives "" for a missing key.
        assertEquals("", cloud().optString("custom_amount"));
    }

    /**
     * Turns checked exceptions into an unchecked one so callers, including polling lambdas, need
     * no try block.
     */
    private JSONObject cloud() {
        try {
            return Dashboards.cloudPlug(serial);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
