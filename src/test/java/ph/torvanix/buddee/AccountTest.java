/*
 * Drives the app's account screens end to end under Robolectric against a local cloud process that
 * CloudProcess starts, whose base address reaches the app through the buddee.api system property.
 * Each test logs in a fresh account with Dashboards, walks the screens with the Drive helpers
 * (click, type, follow, press, until), then checks what the screen shows and what
 * CloudProcess.state() or the local DBManager store holds afterwards. Cloud replies arrive
 * asynchronously, so every wait is a poll through until with a timeout, and a timeout fails the
 * assertion around it.
 */
package ph.torvanix.buddee;

import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.google.firebase.messaging.RemoteMessage;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ph.torvanix.buddee.aftersales.AfterSalesPicker;
import ph.torvanix.buddee.aftersales.ServiceRequest;
import ph.torvanix.buddee.ble.SmartPlugs;
import ph.torvanix.buddee.firmware_update.UpdateList;
import ph.torvanix.buddee.model.DailyPlugUsageData;
import ph.torvanix.buddee.model.SmartPlug;
import ph.torvanix.buddee.realtime.RealTimeData;
import ph.torvanix.buddee.screens.ConsumptionAlert;
import ph.torvanix.buddee.screens.MaintenanceAlert;
import ph.torvanix.buddee.screens.PushCatcherActivity;
import ph.torvanix.buddee.screens.Settings;
import ph.torvanix.buddee.screens.SplashScreen;
import ph.torvanix.buddee.setup.ChangePassword;
import ph.torvanix.buddee.testing.BleRig;
import ph.torvanix.buddee.testing.CloudProcess;
import ph.torvanix.buddee.testing.Dashboards;
import ph.torvanix.buddee.testing.Dashboards.Account;
import ph.torvanix.buddee.testing.Drive;
import ph.torvanix.buddee.testing.ServiceCalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ph.torvanix.buddee.testing.Dashboards.plug;
import static ph.torvanix.buddee.testing.Drive.click;
import static ph.torvanix.buddee.testing.Drive.dialogShows;
import static ph.torvanix.buddee.testing.Drive.follow;
import static ph.torvanix.buddee.testing.Drive.next;
import static ph.torvanix.buddee.testing.Drive.open;
import static ph.torvanix.buddee.testing.Drive.press;
import static ph.torvanix.buddee.testing.Drive.type;
import static ph.torvanix.buddee.testing.Drive.until;

/** Profile, password, alerts, consumption, push, after-sales and deactivation. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Static so the count carries over between tests, because JUnit builds a new AccountTest
     * instance for each test; it is appended to every plug serial.
     */
    private static int n;
    /**
     * Plug description from Dashboards.plug; den[0] is the serial that the cloud calls and the
     * local store lookups use throughout.
     */
    private String[] den;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Set before any activity is built, so the app's cloud calls go to the process started
        // here.
        System.setProperty("buddee.api", CloudProcess.ensureStarted());
        // Emptied so a customer, plugs or cached readings from an earlier test cannot show up in
        // this one.
        DBManager.getInstance().clearRealmDatabase();
        BleRig.setUp();
        // Lets getLatestDialog and dialogShows see only the dialogs raised by this test.
        ShadowDialog.reset();
        // The serial is "AC", then the low eight digits of nanoTime, then n. For example, nanoTime
        // ending in 12345678 with n = 3 gives "AC123456783", so no two tests share a cloud device.
        den = plug("AC" + System.nanoTime() % 100000000L + (n++), "B1C2D3E4F5A6", "Den", "Home", "3 Mabini St", "Pasig");
    }

    /**
     * setup() runs create, start and resume. The wait of up to 10 s for the loading dialog to
     * close means later clicks reach a dashboard that has loaded its account.
     */
    private static MainActivity dashboard() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(until(() -> !main.dialog.isShowing(), 10000));
        return main;
    }

    /**
     * The Save button becoming visible is the sign that Settings has loaded the profile. Editing
     * before that point could be overwritten by the load.
     */
    private static Settings settings(MainActivity main) throws Exception {
        click(main, R.id.profileBox);
        Settings settings = follow(main, Settings.class);
        assertTrue(until(() -> settings.findViewById(R.id.save).getVisibility() == View.VISIBLE, 10000));
        return settings;
    }

    /**
     * First entry of the shared live device list; in single-plug tests it is the den plug.
     */
    private SmartPlug thePlug() {
        return SmartPlugs.getInstance().getBleDevices().get(0);
    }

    /** Puts the framework's clock at the real time (a picker's minimum date is set from the real one). */
    private static void realClock() {
        // Called before the date field is tapped, so the picker is built while the framework clock
        // reads real time plus 30 s.
        SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli() + 30000);
    }

    private static void pickDate(Calendar c) {
        // The cast assumes the newest dialog is the date picker opened by the preceding click, and
        // it throws otherwise.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based and updateDate also takes a zero-based month, so the value
        // passes through unchanged.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the positive button posted to the main thread, so the chosen date is
        // in the form before the next step.
        ShadowLooper.idleMainLooper();
    }

    /** The text of the plug panel's row. */
    private static String row(ListView rows, int i) {
        // Builds a fresh row view from the adapter instead of reading a laid-out child, so rows
        // that are scrolled off or not yet drawn can still be read.
        View v = rows.getAdapter().getView(i, null, rows);
        // Gives, for example, "Consumption Alert: ON | WEEKLY | 150 kWh" for the consumption row.
        return ((TextView) v.findViewById(R.id.title)).getText() + ": " + ((TextView) v.findViewById(R.id.subtitle)).getText();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static float[] bars(RealTimeData screen) {
        // Reads the first data set of the bar chart; the caller must first have waited with
        // charted, because getData() is null before the first draw.
        IBarDataSet set = ((BarChart) screen.findViewById(R.id.bar_chart1)).getData().getDataSetByIndex(0);
        float[] y = new float[set.getEntryCount()];
        for (int i = 0; i < y.length; i++) y[i] = set.getEntryForIndex(i).getY();
        return y;
    }

    private static boolean charted(RealTimeData screen, int count) {
        BarChart chart = screen.findViewById(R.id.bar_chart1);
        // True only once data exists and the first set holds exactly count entries. Because the
        // count must match, a daily chart (7) and a monthly chart (6) cannot be mistaken for each
        // other.
        return chart.getData() != null && chart.getData().getDataSetCount() > 0 && chart.getData().getDataSetByIndex(0).getEntryCount() == count;
    }

    @Test
    public void profileIsLoadedEditedAndSaved() throws Exception {
        Account account = Dashboards.loggedIn("Mia", "Reyes");
        Settings settings = settings(dashboard());
        // The first name shown must come from the account the cloud holds, which proves the
        // profile was loaded before any edit.
        assertEquals("Mia", text(settings, R.id.firstname));

        type(settings, R.id.firstname, "Maria");
        type(settings, R.id.mobile_number, "09171234567");
        ((Spinner) settings.findViewById(R.id.spn_gender)).setSelection(0);
        click(settings, R.id.txt_date);
        Calendar birthday = Calendar.getInstance();
        // Month is zero-based here, so MARCH with 5 is stored as "1991-03-05".
        birthday.set(1991, Calendar.MARCH, 5);
        pickDate(birthday);
        click(settings, R.id.save);

        assertTrue(dialogShows("Your user settings are saved."));
        JSONObject user = CloudProcess.state().getJSONObject("users").getJSONObject(account.id);
        // The four cloud fields are joined so that one assertion reports all of them; spinner
        // position 0 is expected to save as "Male".
        assertEquals("Maria 09171234567 1991-03-05 Male", user.getString("first_name") + " " + user.getString("mobile_number")
                + " " + user.getString("birth_date") + " " + user.getString("gender"));
        // The local customer record must also change, not only the cloud one.
        assertEquals("Maria", DBManager.getInstance().getCustomer().getFirstname());
    }

    @Test
    public void passwordChangeRefusesAWrongOldPasswordThenChangesIt() throws Exception {
        Account account = Dashboards.loggedIn("Leo", "Tan");
        Settings settings = settings(dashboard());
        click(settings, R.id.changepass);
        ChangePassword change = follow(settings, ChangePassword.class);

        // All three fields are filled, so only the old password can be wrong; new and confirm
        // match and pass the form's checks.
        type(change, R.id.old_password, "Wrong1234");
        type(change, R.id.new_password, "Newpass123");
        type(change, R.id.confirm_password, "Newpass123");
        click(change, R.id.change_password);
        assertTrue(dialogShows("Incorrect password. Please try again."));
        press("OK");

        // Only the old password is retyped; the new and confirm fields keep their text from the
        // refused attempt.
        type(change, R.id.old_password, "Secret123");
        click(change, R.id.change_password);
        assertTrue(dialogShows("Your password has been updated."));
        press("OK");
        assertTrue(change.isFinishing());
        // Logs in straight against the cloud with the new password, which proves the change
        // reached the server and not just the screen.
        JSONObject login = CloudProcess.post("/login", new JSONObject().put("username", account.email).put("password", "Newpass123"));
        assertEquals(account.id, login.getString("user_id"));
    }

    @Test
    public void alertsSetFromThePlugPanelShowInIt() throws Exception {
        Dashboards.loggedIn("Ana", "Lim", den);
        MainActivity main = dashboard();
        View tile = Dashboards.tile(main.findViewById(R.id.listView), "Den");
        tile.performClick();
        // The plug panel fetches its rows first; clicking before the wait dialog closes could hit
        // rows that are still empty.
        assertTrue(until(() -> !main.plugsFragment.wait.isShowing(), 10000));
        ListView rows = main.findViewById(R.id.plugMenu);

        // Row 1 of the plug menu opens the consumption alert; performItemClick needs a row view,
        // so one is built from the adapter.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 0);
        ConsumptionAlert consumption = follow(main, ConsumptionAlert.class);
        ((Spinner) consumption.findViewById(R.id.spn_interval)).setSelection(1);
        ((Spinner) consumption.findViewById(R.id.spn_unit)).setSelection(1);
        // Spinner position 1 of the interval and the unit lists, together with the value 150,
        // shows up later as "WEEKLY | 150 kWh" in the panel row.
        type(consumption, R.id.txt_value, "150");
        click(consumption, R.id.btn_save);
        assertTrue(dialogShows("Turn On Alert?"));
        press("OK");
        assertTrue(dialogShows("Settings are now saved."));
        press("Ok");
        assertTrue(consumption.isFinishing());

        rows.performItemClick(rows.getAdapter().getView(5, null, rows), 5, 0);
        MaintenanceAlert maintenance = follow(main, MaintenanceAlert.class);
        ((Spinner) maintenance.findViewById(R.id.spn_frequency)).setSelection(1);
        click(maintenance, R.id.btn_save);
        assertTrue(dialogShows("Turn On Alert?"));
        press("OK");
        // Checked while the second dialog is still open: the local maintenance config is already
        // ON before the user dismisses it.
        assertEquals("ON", DBManager.getInstance().getMaintenanceAlertConfig(thePlug().getDeviceId()).first().getStatus());
        assertTrue(dialogShows("Settings are now saved."));
        press("Ok");

        // Tapping the tile again reloads the panel rows, which should now reflect both saved
        // alerts; row 5 is polled because the reload is asynchronous.
        tile.performClick();
        assertTrue(until(() -> row(rows, 5).equals("Maintenance Alert: ON | 6 MONTHS"), 10000));
        assertEquals("Consumption Alert: ON | WEEKLY | 150 kWh", row(rows, 1));
    }

    @Test
    public void dailyAndMonthlyChartsFollowThePlugsTimeOnAndRealTimeValuesArrive() throws Exception {
        Dashboards.loggedIn("Rey", "Uy", den);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Yesterday at 10:00:00.000 local time, the start of the switched-on span.
        long yesterday10 = day.getTimeInMillis();
        // on for 2 hours yesterday: 1.0 HP = 746 W -> 1.492 kWh, at the default 9.74 per kWh -> 14.53
        CloudProcess.post("/_switched_on", new JSONObject().put("serial", den[0]).put("from", yesterday10).put("to", yesterday10 + 7200000));
        // Set before the screen is built because its Intent carries no plug.
        SmartPlugs.getInstance().configureModel = thePlug();
        ActivityController<RealTimeData> controller = Robolectric.buildActivity(RealTimeData.class, new Intent(app, RealTimeData.class)).setup();
        RealTimeData screen = controller.get();

        // the screen asks for the daily readings more than once: wait for every answer, so none lands on a later view
        assertTrue(until(() -> charted(screen, 7) && ServiceCalls.none(), 10000));
        // Of the 7 daily bars, index 5 is yesterday, one before the last bar (today).
        assertEquals(14.53f, bars(screen)[5], 0.01f);
        assertEquals("14.53", text(screen, R.id.previousVal));
        // Moves the same Calendar to yesterday at 00:00, the timestamp that the cached daily rows
        // are dated by. If no row matches, cachedCost stays 0 and the assertion fails.
        day.set(Calendar.HOUR_OF_DAY, 0);
        double cachedCost = 0;
        for (DailyPlugUsageData d : DBManager.getInstance().getDailyPlugUsageData(den[0])) {
            if (d.getDate() == day.getTimeInMillis()) cachedCost = d.getCost();
        }
        assertEquals(14.53, cachedCost, 0.01);

        ((Spinner) screen.findViewById(R.id.period_spinner)).setSelection(4, false);
        // Period position 4 is the monthly view: 6 bars and a description that contains "MONTHLY".
        assertTrue(until(() -> charted(screen, 6) && text(screen, R.id.currentDesc).contains("MONTHLY"), 10000));
        ((android.widget.Switch) screen.findViewById(R.id.slc_switch)).setChecked(true);
        Calendar now = Calendar.getInstance();
        // Yesterday falls in the current month unless today is the 1st. In that case its energy
        // sits in the second-to-last bar, index 4, instead of the last bar, index 5.
        int month = day.get(Calendar.MONTH) == now.get(Calendar.MONTH) ? 5 : 4;
        // With the switch on, the bars are energy instead of cost, so yesterday's month bar must
        // read 2 h × 746 W = 1.492 kWh.
        assertTrue(until(() -> charted(screen, 6) && Math.abs(bars(screen)[month] - 1.492f) < 0.001f, 10000));

        // Turns the plug on in the cloud so that live readings start for it.
        CloudProcess.post("/plug", new JSONObject().put("user_id", thePlug().getCustomerId()).put("serial", den[0]).put("state", "on"));
        ((Spinner) screen.findViewById(R.id.period_spinner)).setSelection(0, false);
        // Period position 0 is the live view; 15 s allows for readings to reach the app.
        assertTrue(until(() -> text(screen, R.id.watts).equals("746.0 Watts"), 15000));
        // 746 W at 9.74 per kWh is 7.266 per hour, shown as 7.27; 746 W / 230 V is 3.243 A.
        assertEquals("PHP 7.27 230.0 Volts 3.243 Ampere", text(screen, R.id.realTimeVal) + " "
                + text(screen, R.id.volt) + " " + text(screen, R.id.amp));
        // Leaves the screen so its live updates stop before the next test.
        screen.onBackPressed();
    }

    @Test
    public void bluetoothRealTimeValuesStillArriveAfterThePauses() throws Exception {
        Dashboards.loggedIn("Ivy", "Co", den);
        SmartPlug plug = thePlug();
        // The PIN is stored before the screen opens, because the broadcast payload is encrypted
        // with it.
        DBManager.getInstance().setSmartPlugPin(plug, "123456");
        SmartPlugs.getInstance().configureModel = plug;
        ActivityController<RealTimeData> controller = Robolectric.buildActivity(RealTimeData.class, new Intent(app, RealTimeData.class)).setup();
        assertTrue(until(() -> charted(controller.get(), 7), 10000));
        // A pause and resume cycle; the reading sent next must still reach the screen afterwards.
        controller.pause().resume();

        // 50 W costs PHP 0.49 an hour at either rate (9.8 default, 9.74 from the cloud)
        app.sendBroadcast(new Intent("com.tio.ble.ACTION_AVAILABLE")
                .putExtra("uuid", SmartPlugs.plugCharacteristics.REALTIME_DATA.toString().toLowerCase())
                .putExtra("data", SmartPlugs.encryptData("{\"P\":50000,\"V\":22000,\"C\":450}", 32, "123456")));
        // Delivers the broadcast to the screen's receiver before the text is read.
        ShadowLooper.idleMainLooper();
        // Raw P 50000 shows as 50.0 W, V 22000 as 220.0 V and C 450 as 0.45 A. Then 50 W × 9.8 /
        // 1000 = 0.49, and with 9.74 it is 0.487, which also rounds to 0.49.
        assertEquals("50.0 Watts 220.0 Volts 0.45 Ampere PHP 0.49", text(controller.get(), R.id.watts) + " "
                + text(controller.get(), R.id.volt) + " " + text(controller.get(), R.id.amp) + " " + text(controller.get(), R.id.realTimeVal));
    }

    @Test
    public void aConsumptionPushOpensTheRealTimeScreenOfItsPlug() throws Exception {
        // Two plugs, so the push must pick its plug by device id instead of whatever the panel
        // last opened.
        Account account = Dashboards.loggedIn("Joy", "Sy", den, plug(den[0] + "K", "B1C2D3E4F5A7", "Kitchen", "Home", "3 Mabini St", "Pasig"));
        // the plug last opened in the panel is another one
        SmartPlugs.getInstance().configureModel = DBManager.getInstance().getSmartPlugBySerial(den[0] + "K");
        // create() only; pushes are fed in by hand through onStartCommand with distinct start ids.
        SCFirebaseMessagingService service = Robolectric.buildService(SCFirebaseMessagingService.class).create().get();
        // two pushes in turn on the host's one worker thread; the second replaces the first's notification
        for (String type : new String[]{"service_request", "consumption"}) {
            service.onStartCommand(new RemoteMessage.Builder("cloud").addData("type", type).addData("customer_id", account.id)
                    .addData("device_id", thePlug().getDeviceId()).setNotification(type, "Den").build().toIntent(), 0, 1);
        }

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, titled "consumption", proves that the service request's
        // notification was replaced and not stacked.
        assertTrue(until(() -> shadowOf(nm).getAllNotifications().size() == 1
                && "consumption".equals(shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE)), 10000));
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("buddee_alerts", notification.getChannelId());
        // Opens the activity the notification's content intent would launch, as a tap on it would.
        PushCatcherActivity catcher = open(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("Consumption Alert Notification", text(catcher, R.id.title));
        click(catcher, R.id.btnContinue);

        RealTimeData screen = follow(catcher, RealTimeData.class);
        // The plug is checked three ways (Intent extra, the screen's plug field and the action bar
        // title), so a screen that fell back to configureModel would fail.
        assertEquals(den[0], screen.getIntent().getStringExtra("PLUG_SERIAL"));
        assertEquals(den[0], ((SmartPlug) ReflectionHelpers.getField(screen, "plug")).getDeviceSerial());
        assertEquals(thePlug().getDeviceName(), screen.getSupportActionBar().getTitle().toString());
        assertTrue(until(() -> charted(screen, 7), 10000));

        // a push that names no customer still opens its plug's screen
        PushCatcherActivity anonymous = open(new Intent(app, PushCatcherActivity.class).putExtra("TYPE", "consumption")
                .putExtra("PLUG_SERIAL", den[0]).putExtra("PLUG_NAME", "Den"));
        click(anonymous, R.id.btnContinue);
        assertEquals(RealTimeData.class.getName(), next(anonymous).getComponent().getClassName());

        // opened from the system tray for a plug not stored on this phone, the push leaves the dashboard alone
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("click_action", "MAIN")
                .putExtra("type", "consumption").putExtra("device_id", "00:11:22:33:44:55").putExtra("customer_id", account.id)).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        // Passes if nothing was started or something other than PushCatcherActivity was started.
        assertTrue(started == null || !PushCatcherActivity.class.getName().equals(started.getComponent().getClassName()));

        // a push with only a data payload is shown under the app's name
        service.onStartCommand(new RemoteMessage.Builder("cloud").addData("type", "firmware_update").addData("customer_id", account.id)
                .addData("device_id", thePlug().getDeviceId()).build().toIntent(), 0, 3);
        // The newest notification is checked; the earlier one is still in the list.
        assertTrue(until(() -> "Buddee".equals(shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE)), 10000));
    }

    @Test
    public void aCleaningRequestShowsItsReferenceNumber() throws Exception {
        Account account = Dashboards.loggedIn("Tess", "Go", den);
        PushCatcherActivity catcher = open(new Intent(app, PushCatcherActivity.class).putExtra("TYPE", "service_request")
                .putExtra("PLUG_SERIAL", den[0]).putExtra("USER_ID", account.id).putExtra("PLUG_NAME", "Den"));
        click(catcher, R.id.btnContinue);
        AfterSalesPicker picker = follow(catcher, AfterSalesPicker.class);
        click(picker, R.id.cleaning);
        click(picker, R.id.next_service);
        ServiceRequest request = follow(picker, ServiceRequest.class);

        // Must come before the date field is tapped; see realClock.
        realClock();
        click(request, R.id.txt_date);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Tomorrow is picked, a date at or after the picker's minimum.
        pickDate(tomorrow);
        ((Spinner) request.findViewById(R.id.service_time)).setSelection(3);
        type(request, R.id.txt_phonenumber, "9171234567");
        click(request, R.id.btn_save);
        assertTrue(dialogShows("Confirm Service Request"));
        press("Proceed");

        assertTrue(until(() -> request.findViewById(R.id.confirm_layout).getVisibility() == View.VISIBLE, 10000));
        // The newest stored request is taken as the one this test just sent.
        JSONArray requests = CloudProcess.get("/_service_requests").getJSONArray("requests");
        JSONObject sent = requests.getJSONObject(requests.length() - 1);
        assertEquals(sent.getString("ref_num"), text(request, R.id.refnumber));
        // "%tF" formats the Calendar as yyyy-MM-dd. Time spinner position 3 is expected to be sent
        // as "Evening (5 - 8)".
        assertEquals("CLEANING Evening (5 - 8) " + String.format("%tF", tomorrow) + " 9171234567", sent.getString("service_type")
                + " " + sent.getString("time") + " " + sent.getString("date") + " " + sent.getString("contact_number"));
        // The confirmation shows the ten typed digits after a "(+63) " prefix.
        assertEquals("(+63) 9171234567", text(request, R.id.confirm_mobilenum));
    }

    @Test
    public void aRefusedServiceRequestKeepsTheForm() throws Exception {
        Account account = Dashboards.loggedIn("Gil", "Ong", den);
        // An unknown serial makes the cloud refuse the request. USER_ID is passed as an int here,
        // whereas the push flow passes it as a String.
        ServiceRequest request = open(new Intent(app, ServiceRequest.class).putExtra("SERVICE_TOGGLE", 2)
                .putExtra("USER_ID", Integer.parseInt(account.id)).putExtra("PLUG_SERIAL", "NOSUCHPLUG"));
        ((Spinner) request.findViewById(R.id.service_time)).setSelection(3);
        type(request, R.id.txt_phonenumber, "9171234567");
        realClock();
        click(request, R.id.txt_date);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(tomorrow);
        click(request, R.id.btn_save);
        press("Proceed");

        // The refusal is reported with the connection message, and the form stays up for another
        // try.
        assertTrue(dialogShows("Check your internet connection"));
        assertEquals(View.GONE, request.findViewById(R.id.confirm_layout).getVisibility());
        assertEquals(View.VISIBLE, request.findViewById(R.id.transact_layout).getVisibility());
    }

    @Test
    public void aFirmwarePushUpdatesTheOutdatedPlugs() throws Exception {
        Dashboards.loggedIn("Ned", "Yu", den);
        // Makes a newer firmware available in the cloud; the local record is then marked OUTDATED
        // so that the update list includes the plug.
        CloudProcess.post("/_release_firmware", new JSONObject());
        DBManager.getInstance().setFirmwareStatus(thePlug(), "OUTDATED");
        // the app went to the background: its dashboard is stopped but keeps its MQTT client
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(until(() -> !first.get().dialog.isShowing(), 10000));
        // Left stopped and not destroyed, so its MQTT client can still receive the update events.
        first.pause().stop();
        PushCatcherActivity catcher = open(new Intent(app, PushCatcherActivity.class).putExtra("TYPE", "firmware_update"));
        click(catcher, R.id.btnContinue);
        UpdateList list = follow(catcher, UpdateList.class);
        // The list's items are plug names.
        assertEquals("Den", ((ListView) list.findViewById(R.id.update_list)).getAdapter().getItem(0));

        click(list, R.id.btn_update);
        // The update starts the dashboard with the plug's serial as the extra "serial".
        Intent dashboard = next(list);
        assertEquals(MainActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals(den[0], dashboard.getStringExtra("serial"));
        // The cloud record moves off OUTDATED as soon as the update is requested, while the local
        // one reads ONGOING.
        assertTrue(!"OUTDATED".equals(Dashboards.cloudPlug(den[0]).getString("firmware")));
        assertEquals("ONGOING", thePlug().getFirmwareStatus());

        // each ota event now arrives twice; the repeated SUCCESS leaves the plug LATEST
        MainActivity main = open(dashboard);
        // Dialogs are polled for the completion message.
        assertTrue(until(() -> Drive.dialogs().contains("Your Smart Plug for Den is now updated."), 15000));
        // A one-second pause that lets the repeated events arrive; its result is ignored.
        until(() -> false, 1000);
        Dashboards.tile(main.findViewById(R.id.listView), "Den").performClick();
        assertTrue(until(() -> !main.plugsFragment.wait.isShowing(), 10000));
        ListView rows = main.findViewById(R.id.plugMenu);
        // Row 0 of the plug menu should open the real-time screen, which proves the plug is usable
        // after the update.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent opened = next(main, 3000);
        // If nothing started within 3 s, the failure message shows the open dialogs instead of a
        // class name.
        assertEquals(RealTimeData.class.getName(), opened == null ? Drive.dialogs() : opened.getComponent().getClassName());
    }

    @Test
    public void deactivationDeletesTheAccountAndStartsOverAtTheSplash() throws Exception {
        Account account = Dashboards.loggedIn("Bea", "Ramos", den);
        // A unique email for the child account that the plug is shared with.
        String kidEmail = "kid" + System.nanoTime() + "@example.com";
        String kid = CloudProcess.register(kidEmail, "Secret123", "Kid", "Ramos", true);
        CloudProcess.post("/send_invite", new JSONObject().put("parent_id", account.id).put("childEmailAdd", kidEmail)
                .put("device_id", den[0]).put("parentName", "Bea").put("childName", "Kid"));
        JSONArray invites = CloudProcess.get("/_invites").getJSONArray("invites");
        // Accepts only this child's invite; invites left by other tests are skipped.
        for (int i = 0; i < invites.length(); i++) {
            if (kidEmail.equals(invites.getJSONObject(i).getString("childEmail")))
                CloudProcess.post("/accept_token", new JSONObject().put("token", invites.getJSONObject(i).getString("token")));
        }
        // Written from the MQTT callback thread and read by the test thread, hence a concurrent
        // list.
        List<String> told = new CopyOnWriteArrayList<>();
        MqttClient kidsPhone = new MqttClient("tcp://localhost:" + CloudProcess.MQTT_PORT, "kid" + System.nanoTime(), new MemoryPersistence());
        kidsPhone.connect();
        // The child's switch topic; deactivation must publish a notice on it that names the
        // parent.
        kidsPhone.subscribe("BuddeeApp/cortexToggle/" + kid + "/switch", (topic, m) -> told.add(new String(m.getPayload())));
        Settings settings = settings(dashboard());
        click(settings, R.id.btn_deactivate);
        assertTrue(dialogShows("Are you sure you want to deactivate your account?"));
        press("OK");

        Intent splash = next(settings);
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        // The splash screen is told that deactivation happened and which account was removed.
        assertEquals("true " + account.id, splash.getStringExtra("signupflag") + " " + splash.getStringExtra("deactivateid"));
        assertTrue(settings.isFinishing());
        // The cloud must drop both the user and the user's plug; the local customer record must be
        // gone too.
        assertTrue(!CloudProcess.state().getJSONObject("users").has(account.id));
        assertTrue(!CloudProcess.state().getJSONObject("devices").has(den[0]));
        assertNull(DBManager.getInstance().getCustomer());
        // Payload "TriggeredBy" plus the parent id, which up to 10 s is allowed for.
        assertTrue(until(() -> told.contains("TriggeredBy" + account.id), 10000));
        // The child has no accepted, active shared device left.
        assertEquals(0, CloudProcess.get("/get_received_devices?user_id=" + kid + "&status=accepted&state=active").getJSONArray("data").length());
        // Closes the extra MQTT connection this test opened.
        kidsPhone.disconnect();
    }
}
