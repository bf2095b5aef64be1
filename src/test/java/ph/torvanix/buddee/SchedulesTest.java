/*
 * Tests schedule handling: the schedule list and its add, edit, switch and delete dialogs, the
 * weekly grid with templates and custom blocks, saving to the cloud and over Bluetooth to a
 * simulated Plug, and the hex codec in NewSchedulerUtils. A schedule is stored as two halves, AM
 * and PM, of 48 quarter-hour bytes each, written as 96 hex digits; each byte carries one bit per
 * day on top of the 0x80 base, so schedules are compared as strings built with x(). setUp makes an
 * unsaved plug for customer 7 and makes it the configured model; seed() puts schedules into the
 * cloud for that user and serial, and cloud() reads them back. Screens are opened, then settle()
 * waits for their loading dialogs, and dialogs are reached through the fragment tagged "test".
 */
package ph.torvanix.buddee;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.BitSet;
import java.util.List;

import ph.torvanix.buddee.ble.SmartPlugBleService;
import ph.torvanix.buddee.ble.SmartPlugs;
import ph.torvanix.buddee.model.SmartPlug;
import ph.torvanix.buddee.sched.ListScheduleActivity;
import ph.torvanix.buddee.sched.SchedModel;
import ph.torvanix.buddee.sched.ScheduleActivity;
import ph.torvanix.buddee.testing.BleRig;
import ph.torvanix.buddee.testing.CloudProcess;
import ph.torvanix.buddee.testing.Drive;
import ph.torvanix.buddee.utils.NewSchedulerUtils;
import standin.plug.Plug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Schedules: list, add, edit, switch, delete, weekly grid, save, scheduler on. */
@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {
    /**
     * A half with no day bits set: 48 quarters of 0x80.
     */
    static final String EMPTY = x("80", 48), PIN = "5T8K2Q";
    // Monday 08:00-17:00: AM quarters 32-47 and PM quarters 0-19 carry Monday's bit (0x02).
    static final String MON_AM = x("80", 32) + x("82", 16), MON_PM = x("82", 20) + x("80", 28);

    /**
     * Never stored in Realm; the screens reach it as the configured model and the cloud calls use
     * its serial with user id 7.
     */
    private SmartPlug plug;
    /**
     * Only the Bluetooth save test powers on a Plug; tearDown switches it off.
     */
    private Plug standIn;

    @Before
    public void setUp() throws Exception {
        CloudProcess.ensureStarted();
        DBManager.getInstance().clearRealmDatabase();
        plug = new SmartPlug();
        // Customer 7 is the user id that seed() and cloud() use, so screens and test read the same
        // schedules.
        plug.setCustomerId(7);
        // A new serial per test keeps schedules from earlier tests out of the cloud's answer.
        plug.setDeviceSerial("SCH" + System.nanoTime() % 100000000L);
        plug.setDeviceName("Desk lamp");
        plug.setPin(PIN);
        // Wi-Fi status 1 with no Bluetooth connection sends saves through the cloud only, except
        // in the Bluetooth test.
        plug.setWifiStatus(1);
        plug.setSchedulerState("OFF");
        SmartPlugs.getInstance().configureModel = plug;
    }

    @After
    public void tearDown() throws Exception {
        if (standIn != null) standIn.powerOff();
    }

    @Test
    public void addsTwoSchedulesOneOvernightAndListsThemWithTheirDays() throws Exception {
        ListScheduleActivity list = openList();
        // Monday and Wednesday 8 AM to 5 PM, turned on; then Saturday 10 PM to 2 AM, left off.
        add(list, 8, 0, 0, 5, 0, 1, "yes", R.id.btnM, R.id.btnW);
        add(list, 10, 0, 1, 2, 0, 0, "no", R.id.btnSt);

        assertEquals(2, count(list));
        View first = row(list, 0), second = row(list, 1);
        assertEquals("08:00 AM", text(first, R.id.txtStartTime));
        assertEquals("05:00 PM", text(first, R.id.txtEndTime));
        // A day in the schedule is drawn blue, a day not in it grey.
        assertEquals(Color.parseColor("#27abd1"), ((TextView) first.findViewById(R.id.monday)).getCurrentTextColor());
        assertEquals(Color.parseColor("#7D7D7D"), ((TextView) first.findViewById(R.id.tuesday)).getCurrentTextColor());
        assertTrue(((Switch) first.findViewById(R.id.slc_switch)).isChecked());
        assertEquals("10:00 PM", text(second, R.id.txtStartTime));
        assertEquals("02:00 AM", text(second, R.id.txtEndTime));
        assertEquals(Color.parseColor("#27abd1"), ((TextView) second.findViewById(R.id.saturday)).getCurrentTextColor());
        assertFalse(((Switch) second.findViewById(R.id.slc_switch)).isChecked());
        // Saturday night's part after midnight lands on Sunday morning (0x01).
        JSONObject cloud = cloud();
        // AM quarters 0-7 (midnight to 2:00) carry Sunday; quarters 32-47 (8:00 to noon) carry
        // Monday and Wednesday, whose bits give 0x8A.
        assertEquals(x("81", 8) + x("80", 24) + x("8A", 16), cloud.getString("am_schedule"));
        // PM quarters 0-19 (noon to 5 PM) carry Monday and Wednesday, 20-39 are empty and 40-47
        // (10 PM to midnight) carry Saturday's run.
        assertEquals(x("8A", 20) + x("80", 20) + x("C0", 8), cloud.getString("pm_schedule"));
    }

    @Test
    public void editsAListedSchedule() throws Exception {
        seed("08:00:00", "17:00:00", "MONDAY", "ON", MON_AM, MON_PM);
        ListScheduleActivity list = openList();
        // Clicking a row opens the edit dialog filled from that schedule.
        row(list, 0).performClick();
        View dialog = dialogView(list);
        assertEquals("Edit Schedule", text(dialog, R.id.title));
        assertEquals(8, ((NumberPicker) dialog.findViewById(R.id.start_hour)).getValue());
        ((NumberPicker) dialog.findViewById(R.id.end_hour)).setValue(6);
        dialog.findViewById(R.id.btnSave).performClick();
        answer(list, "Do you want to turn on this schedule?", "yes", "Successfully updated schedule!");

        assertEquals("06:00 PM", text(row(list, 0), R.id.txtEndTime));
        JSONObject cloud = cloud();
        assertEquals("18:00:00", cloud.getJSONArray("schedule").getJSONObject(0).getString("end_time"));
        // Monday now covers PM quarters 0-23, i.e. noon to 6 PM.
        assertEquals(x("82", 24) + x("80", 24), cloud.getString("pm_schedule"));
    }

    @Test
    public void turnsOneOffAndTheSwitchGoesBackWhenTheCloudRefuses() throws Exception {
        seed("08:00:00", "17:00:00", "MONDAY", "ON", MON_AM, MON_PM);
        String gone = seed("20:00:00", "22:00:00", "FRIDAY", "ON", MON_AM, MON_PM);
        ListScheduleActivity list = openList();
        Switch first = (Switch) row(list, 0).findViewById(R.id.slc_switch);
        // Turning the switch off sends the new status to the cloud.
        first.performClick();
        assertTrue(Drive.dialogShows("Successfully Updated Your Schedule!"));
        Drive.press(list.getString(android.R.string.yes));
        assertEquals("OFF", cloud().getJSONArray("schedule").getJSONObject(0).getString("schedule_status"));
        assertFalse(first.isChecked());
        // the row keeps its new status when the list redraws it
        assertFalse(((Switch) row(list, 0).findViewById(R.id.slc_switch)).isChecked());

        // Deleting the second schedule in the cloud behind the app's back makes its switch request
        // fail.
        CloudProcess.post("/delete_scheduler2", new JSONObject().put("user_id", 7).put("serial", plug.getDeviceSerial())
                .put("schedule_id", gone).put("AM", MON_AM).put("PM", MON_PM));
        Switch second = (Switch) row(list, 1).findViewById(R.id.slc_switch);
        second.performClick();
        assertTrue(Drive.dialogShows("Schedule not found"));
        // After the refusal the switch is set back to on.
        assertTrue(second.isChecked());
    }

    @Test
    public void deletesAListedSchedule() throws Exception {
        seed("08:00:00", "17:00:00", "MONDAY", "ON", MON_AM, MON_PM);
        // The second schedule's PM half adds the Friday run in quarters 32-39, 8 to 10 PM.
        seed("20:00:00", "22:00:00", "FRIDAY", "ON", MON_AM, x("82", 20) + x("80", 12) + x("A0", 8) + x("80", 8));
        ListScheduleActivity list = openList();
        row(list, 1).performClick();
        dialogView(list).findViewById(R.id.icnDelete).performClick();
        answer(list, "Do you really want to delete this schedule?", "yes", "Schedule deleted!");

        assertEquals(1, count(list));
        JSONObject cloud = cloud();
        assertEquals(1, cloud.getJSONArray("schedule").length());
        // Deleting Friday's schedule leaves the halves with Monday's run only.
        assertEquals(MON_AM, cloud.getString("am_schedule"));
        assertEquals(MON_PM, cloud.getString("pm_schedule"));
    }

    @Test
    public void theGridDrawsTheBlocksIncludingOnesThatEndAtMidnight() throws Exception {
        seed("08:00:00", "17:00:00", "MONDAY", "ON", MON_AM, MON_PM);
        // A Saturday run from 10 PM to 2 AM: Sunday in AM quarters 0-7 and Saturday in PM quarters
        // 40-47.
        seed("22:00:00", "02:00:00", "SATURDAY", "ON", x("81", 8) + x("80", 24) + x("82", 16), x("82", 20) + x("80", 20) + x("C0", 8));
        ListScheduleActivity list = openList();
        // The grid menu item opens the weekly grid, which loads the same schedules.
        shadowOf(list).clickMenuItem(R.id.grid);
        ScheduleActivity grid = Drive.follow(list, ScheduleActivity.class);
        settle();

        for (int h = 8; h < 17; h++) assertTrue("Monday " + h, filled(grid, h, 1));
        assertFalse(filled(grid, 7, 1));
        assertFalse(filled(grid, 17, 1));
        assertTrue(filled(grid, 22, 6) && filled(grid, 23, 6));
        // The Saturday run that ends at midnight continues into Sunday's first two hours.
        assertTrue(filled(grid, 0, 0) && filled(grid, 1, 0));
        assertFalse(filled(grid, 2, 0));
    }

    @Test
    public void savesTheGridToThePlugOverBluetoothAndTheCloudThenTurnsTheSchedulerOn() throws Exception {
        String mac = "C4:BE:84:77:00:01";
        BleRig.setUp();
        SmartPlugs.getInstance().configureModel = plug;
        // The Plug shares the plug's PIN and serial, so the app accepts it as this plug.
        standIn = new Plug("Buddee SP1 ", mac, PIN, plug.getDeviceSerial()).powerOn();
        plug.setDeviceId(mac);
        plug.setDevice(new BLEDeviceInfo(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), -55));
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), SmartPlugBleService.class)
                .setAction(SmartPlugBleService.ACTION_START_CALLBACK));
        // Waits for the Bluetooth connection before the grid is opened, so the save goes to the
        // Plug.
        assertTrue(BleRig.until(() -> plug.getBtStatus() == 1, 20000));
        seed("08:00:00", "17:00:00", "MONDAY", "ON", MON_AM, MON_PM);

        ScheduleActivity grid = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        // The grid's blocks are loaded from the cloud before it is saved.
        assertTrue(BleRig.until(() -> filled(grid, 8, 1), 10000));
        shadowOf(grid).clickMenuItem(R.id.save);
        assertTrue(BleRig.until(() -> Drive.dialogs().contains("Would you like to turn your schedule on?"), 30000));
        // The bytes the Plug received must equal the halves the cloud stores.
        assertArrayEquals(hex(MON_AM), standIn.scheduleAm);
        assertArrayEquals(hex(MON_PM), standIn.schedulePm);
        assertEquals(MON_AM, cloud().getString("am_schedule"));
        // Answering yes turns the scheduler on, in the Plug and in the cloud.
        Drive.press(grid.getString(android.R.string.yes));

        assertTrue(BleRig.until(() -> Drive.dialogs().contains("Schedule Settings Saved."), 30000));
        assertTrue(BleRig.until(() -> standIn.scheduleToggle == 1, 10000));
        assertEquals("ON", cloud().getString("scheduler_state"));
        assertEquals("ON", plug.getSchedulerState());
    }

    @Test
    public void aNightTemplateOnSaturdayKeepsItsSundayMorning() throws Exception {
        // With no scheduler state the save asks whether to turn the schedule on.
        plug.setSchedulerState(null); // never read: a plug on Wi-Fi only, without a schedule yet
        ScheduleActivity grid = openGrid();
        shadowOf(grid).clickMenuItem(R.id.template);
        tap("Use a template");
        ListView templates = (ListView) dialogView(grid).findViewById(R.id.lvSchedule);
        // The template at position 3 is dropped on Saturday by the day button, then confirmed.
        templates.performItemClick(templates.getAdapter().getView(3, null, templates), 3, 3); // 7:00 PM - 4:00 AM
        dialogView(grid).findViewById(R.id.btnSt).performClick();
        dialogView(grid).findViewById(R.id.btnConfirmSched).performClick();
        assertTrue(filled(grid, 19, 6) && filled(grid, 23, 6) && filled(grid, 3, 0));

        shadowOf(grid).clickMenuItem(R.id.save);
        assertTrue(Drive.dialogShows("Would you like to turn your schedule on?"));
        JSONObject cloud = cloud();
        // Sunday carries the part after midnight, AM quarters 0-15 (midnight to 4:00).
        assertEquals(x("81", 16) + x("80", 32), cloud.getString("am_schedule"));
        // Saturday carries PM quarters 28-47, 7 PM to midnight.
        assertEquals(x("80", 28) + x("C0", 20), cloud.getString("pm_schedule"));
    }

    @Test
    public void aCustomBlockIsEditedAndDeletedFromTheGrid() throws Exception {
        plug.setSchedulerState(null); // never read: a plug on Wi-Fi only, without a schedule yet
        ScheduleActivity grid = openGrid();
        customize(grid, R.id.on_day, 1, R.id.on_hour, 9, R.id.off_day, 1, R.id.off_hour, 11);
        // Two blocks, Monday and Tuesday, each 9 to 11 AM; the end hour is not filled.
        customize(grid, R.id.on_day, 2, R.id.on_hour, 9, R.id.off_day, 2, R.id.off_hour, 11);
        assertTrue(filled(grid, 9, 1) && filled(grid, 10, 1));
        assertFalse(filled(grid, 11, 1));

        cell(grid, 10, 1).performClick();
        View edit = dialogView(grid);
        assertEquals(11, ((NumberPicker) edit.findViewById(R.id.off_hour)).getValue());
        // Moves the Monday block's end to 1 PM, so noon is filled and 1 PM is not.
        pick(edit, R.id.off_hour, 1, R.id.off_ampm, 1); // until 1 PM
        edit.findViewById(R.id.ok).performClick();
        assertTrue(filled(grid, 12, 1));
        assertFalse(filled(grid, 13, 1));

        // the block added after the edited one still opens itself
        cell(grid, 10, 2).performClick();
        dialogView(grid).findViewById(R.id.delete).performClick();
        pause(200);
        // Only the Tuesday block is removed; the edited Monday block stays.
        assertFalse(filled(grid, 10, 2));
        assertTrue(filled(grid, 12, 1));

        cell(grid, 10, 1).performClick();
        dialogView(grid).findViewById(R.id.delete).performClick();
        pause(200);
        for (int h = 9; h <= 12; h++) assertFalse("Monday " + h, filled(grid, h, 1));
        shadowOf(grid).clickMenuItem(R.id.save);
        // Saving the emptied grid shows the saved message directly and stores an empty AM half.
        assertTrue(Drive.dialogShows("Schedule Settings Saved."));
        assertEquals(EMPTY, cloud().getString("am_schedule"));

        // Saturday 10 PM into Sunday 2 AM is the next day too
        customize(grid, R.id.on_day, 6, R.id.on_hour, 10, R.id.on_ampm, 1, R.id.off_day, 0, R.id.off_hour, 2);
        assertTrue(filled(grid, 22, 6) && filled(grid, 1, 0));
    }

    @Test
    public void anEditedBlockIsCheckedAgainstEveryOtherBlock() throws Exception {
        ScheduleActivity grid = openGrid();
        // Monday 9-11 AM, Monday 2-4 PM, then Tuesday 9-10 AM
        customize(grid, R.id.on_day, 1, R.id.on_hour, 9, R.id.off_day, 1, R.id.off_hour, 11);
        customize(grid, R.id.on_day, 1, R.id.on_hour, 2, R.id.on_ampm, 1, R.id.off_day, 1, R.id.off_hour, 4, R.id.off_ampm, 1);
        customize(grid, R.id.on_day, 2, R.id.on_hour, 9, R.id.off_day, 2, R.id.off_hour, 10);
        assertTrue(filled(grid, 14, 1) && filled(grid, 9, 2));

        // stretched into Monday afternoon's block, which is not the last one, the edit is refused
        cell(grid, 10, 1).performClick();
        View edit = dialogView(grid);
        // Moves the morning block's end to 3 PM, into the 2-4 PM block.
        pick(edit, R.id.off_hour, 3, R.id.off_ampm, 1);
        edit.findViewById(R.id.ok).performClick();
        pause(200);
        // The refused edit leaves the grid unchanged, so 1 PM stays empty.
        assertFalse(filled(grid, 13, 1));
    }

    @Test
    public void validationNamesTheMissingDaysTheSameTimesAndAnOverlap() throws Exception {
        seed("08:00:00", "17:00:00", "MONDAY", "ON", MON_AM, MON_PM);
        ListScheduleActivity list = openList();
        shadowOf(list).clickMenuItem(R.id.add);
        View dialog = dialogView(list);
        // Start and end are both 3 PM and no day is chosen yet.
        pick(dialog, R.id.start_hour, 3, R.id.start_meridian, 1, R.id.end_hour, 3, R.id.end_meridian, 1);
        dialog.findViewById(R.id.btnSave).performClick();
        assertTrue(Drive.dialogShows("Please set days for this schedule."));
        Drive.press(list.getString(android.R.string.yes));
        dialog.findViewById(R.id.btnM).performClick();
        dialog.findViewById(R.id.btnSave).performClick();
        assertTrue(Drive.dialogShows("Start and end time cannot be the same."));
        Drive.press(list.getString(android.R.string.yes));
        // End becomes 6 PM, so 3 to 6 PM overlaps Monday's stored 8 AM to 5 PM.
        pick(dialog, R.id.end_hour, 6);
        dialog.findViewById(R.id.btnSave).performClick();
        assertTrue(Drive.dialogShows("You can't have an overlapping schedules..."));
        Drive.press(list.getString(android.R.string.yes));
        // 7 AM to 6 PM holds the stored 8 AM to 5 PM whole
        pick(dialog, R.id.start_hour, 7, R.id.start_meridian, 0);
        dialog.findViewById(R.id.btnSave).performClick();
        assertTrue(Drive.dialogShows("You can't have an overlapping schedules..."));
    }

    @Test
    public void aSameHourBackwardRangeRunsOvernightAsValidationAcceptsIt() throws Exception {
        ListScheduleActivity list = openList();
        // Start minute position 3 and end minute position 1 give 9:45 PM and 9:15 PM; the end
        // before the start makes the run go overnight.
        add(list, 9, 3, 1, 9, 1, 1, "yes", R.id.btnT); // Tuesday 9:45 PM - 9:15 PM
        // Tuesday (0x04) from 21:45 to midnight, Wednesday (0x08) from midnight to 21:15.
        JSONObject cloud = cloud();
        // Wednesday covers the whole AM half, all 48 quarters.
        assertEquals(x("88", 48), cloud.getString("am_schedule"));
        // PM quarters 0-36 (to 9:15 PM) carry Wednesday, 37-38 are empty and 39-47 (from 9:45 PM)
        // carry Tuesday; 37 + 2 + 9 = 48.
        assertEquals(x("88", 37) + x("80", 2) + x("84", 9), cloud.getString("pm_schedule"));
    }

    @Test
    public void halvesDecodeToDayRunsAndARunToTheEndOfTheHalfEndsAtTwelve() {
        NewSchedulerUtils u = NewSchedulerUtils.getInstance();
        String pm = x("8A", 20) + x("80", 20) + x("C0", 8);
        // The second argument 1 selects the PM half; runs are given in hours within that half.
        List<SchedModel> runs = u.convertFromBitArray(BitSet.valueOf(hex(pm)), 1);
        assertEquals(3, runs.size());
        assertEquals("1 0:0-5:0", run(runs.get(0)));
        assertEquals("3 0:0-5:0", run(runs.get(1)));
        // The Saturday run fills the last quarters, so it ends at 12:0 rather than 0:0.
        assertEquals("6 10:0-12:0", run(runs.get(2)));
        // Hex to bytes to BitSet and back gives the same text; only the first 96 digits, one half,
        // are compared.
        assertEquals(pm, u.bitset2Hex(u.fromByteArray(u.decodeHexString(pm)), 0).substring(0, 96));
        try {
            // A text with an odd number of digits cannot form whole bytes and must be refused.
            u.decodeHexString("808");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Invalid hexadecimal String supplied.", e.getMessage());
        }
    }

    // ---- helpers ----

    private ListScheduleActivity openList() throws Exception {
        // The list loads schedules from the cloud in the background, so it is settled before use.
        ListScheduleActivity list = Robolectric.buildActivity(ListScheduleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ListScheduleActivity.class)).setup().get();
        settle();
        return list;
    }

    private ScheduleActivity openGrid() throws Exception {
        ScheduleActivity grid = Robolectric.buildActivity(ScheduleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScheduleActivity.class)).setup().get();
        settle();
        return grid;
    }

    /** Waits until no progress dialog shows (the answers of the loads have come). */
    private static void settle() throws InterruptedException {
        // Makes five checks 40 ms apart, each waiting up to ten seconds for no progress dialog, so
        // a dialog opened just after one check is waited for at the next.
        for (int quiet = 0; quiet < 5; ) {
            assertTrue(Drive.until(() -> {
                for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return false;
                return true;
            }, 10000));
            quiet++;
            Thread.sleep(40);
        }
    }

    /** Adds a schedule through the add dialog (hour picker position 0 shows "12") and answers the "turn on" question. */
    private static void add(ListScheduleActivity list, int sh, int sm, int sa, int eh, int em, int ea, String turnOn, int... days) throws Exception {
        // Opens the add dialog and sets the pickers in pairs of id and value; days are toggled by
        // their buttons.
        shadowOf(list).clickMenuItem(R.id.add);
        View dialog = dialogView(list);
        pick(dialog, R.id.start_hour, sh, R.id.start_minute, sm, R.id.start_meridian, sa, R.id.end_hour, eh, R.id.end_minute, em, R.id.end_meridian, ea);
        for (int d : days) dialog.findViewById(d).performClick();
        dialog.findViewById(R.id.btnSave).performClick();
        // Adding always ends with the "Saving success!" message, whichever answer is given.
        answer(list, "Do you want to turn on this schedule?", turnOn, "Saving success!");
    }

    /**
     * Checks the question, answers it, checks the result message (the failure message lists the
     * open dialogs), closes it and waits for the reload.
     */
    private static void answer(AppCompatActivity a, String question, String button, String done) throws Exception {
        assertTrue(Drive.dialogShows(question));
        Drive.press(button);
        assertTrue(Drive.dialogs(), Drive.dialogShows(done));
        Drive.press(a.getString(android.R.string.yes));
        settle();
    }

    /** Lets the main looper run for a while (fragment transactions, posted redraws). */
    private static void pause(long ms) throws InterruptedException {
        // The condition is never true, so this always waits the full time; the result is ignored.
        Drive.until(() -> false, ms);
    }

    /** Adds a block through the grid's "Customize" dialog. */
    private static void customize(ScheduleActivity grid, int... idValue) throws InterruptedException {
        // The template menu first asks whether to use a template or customize.
        shadowOf(grid).clickMenuItem(R.id.template);
        tap("Customize");
        View custom = dialogView(grid);
        pick(custom, idValue);
        custom.findViewById(R.id.ok).performClick();
    }

    private static void tap(String button) throws InterruptedException {
        assertTrue(Drive.dialogShows(button));
        Drive.press(button);
    }

    private static void pick(View v, int... idValue) {
        // Values come in pairs of picker id and value, so the array must have even length.
        for (int i = 0; i < idValue.length; i += 2) ((NumberPicker) v.findViewById(idValue[i])).setValue(idValue[i + 1]);
    }

    /** The view of the dialog fragment these screens show (tag "test"). */
    private static View dialogView(AppCompatActivity a) throws InterruptedException {
        // The short wait lets the fragment transaction finish before the fragment is looked up.
        pause(100);
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("test")).getView();
    }

    private static int count(ListScheduleActivity list) {
        // The number of schedules the list shows.
        return ((ListView) list.findViewById(R.id.listSchedule)).getAdapter().getCount();
    }

    private static View row(ListScheduleActivity list, int i) {
        ListView lv = (ListView) list.findViewById(R.id.listSchedule);
        // Builds a fresh row view from the adapter rather than reading an attached child.
        return lv.getAdapter().getView(i, null, lv);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The grid cell of the hour (0-23) and day (0 Sunday - 6 Saturday). */
    private static LinearLayout cell(ScheduleActivity grid, int hour, int day) {
        // Table rows are indexed by hour, and the day column is the row's child day + 1, after its
        // first child.
        TableRow row = (TableRow) ((TableLayout) grid.findViewById(R.id.table)).getChildAt(hour);
        return (LinearLayout) ((LinearLayout) row.getChildAt(day + 1)).getChildAt(0);
    }

    /** A cell is scheduled when it is painted whole or shows one of its quarter blocks. */
    private static boolean filled(ScheduleActivity grid, int hour, int day) {
        // A cell may be painted whole or show quarter-hour child blocks; either means the hour is
        // scheduled.
        LinearLayout c = cell(grid, hour, day);
        if (c.getBackground() != null) return true;
        for (int i = 0; i < c.getChildCount(); i++) if (c.getChildAt(i).getVisibility() == View.VISIBLE) return true;
        return false;
    }

    private String seed(String start, String end, String days, String status, String am, String pm) throws Exception {
        // Stores one schedule with both halves in the cloud for user 7 and this plug, and returns
        // the id the cloud gives it.
        return CloudProcess.post("/scheduler2", new JSONObject().put("user_id", 7).put("serial", plug.getDeviceSerial())
                .put("AM", am).put("PM", pm).put("platform", "Android").put("schedule", new JSONObject()
                        .put("start_time", start).put("end_time", end).put("startday", days).put("schedule_status", status)))
                .getString("schedule_id");
    }

    private JSONObject cloud() throws Exception {
        // The cloud's schedules and halves for this plug, the same record the screens load.
        return CloudProcess.get("/get_schedule2?user_id=7&serial=" + plug.getDeviceSerial());
    }

    private static String run(SchedModel m) {
        // Formats a run as day, start hour:minute and end hour:minute, e.g. "6 10:0-12:0".
        return m.getStart_day() + " " + m.getStart_hour() + ":" + m.getStart_minute() + "-" + m.getEnd_hour() + ":" + m.getEnd_minute();
    }

    static String x(String s, int n) {
        // Repeats s n times, e.g. x("80", 3) gives "808080".
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(s);
        return b.toString();
    }

    static byte[] hex(String s) {
        // Decodes with the app's own decoder, so the bytes compared are those the app would send.
        return NewSchedulerUtils.getInstance().decodeHexString(s);
    }
}
