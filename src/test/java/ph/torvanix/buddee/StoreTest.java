/*
 * Exercises DBManager's Realm storage directly, with no screens or cloud: a new customer replacing
 * the old one, plugs linked to their location and appliance, records updated by key, what log-out
 * keeps and what a full clear removes, range queries whose results follow later writes, and
 * schedule overlap lookups. Tests write through DBManager and read back through its getters, and
 * some check that returned objects persist later changes.
 */
package ph.torvanix.buddee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import io.realm.RealmResults;
import ph.torvanix.buddee.model.Location;
import ph.torvanix.buddee.model.PlugUsageData;
import ph.torvanix.buddee.model.SmartPlug;

/** The local store as the app uses it, through DBManager (a fresh app data folder per test). */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * JUnit builds a new test object for each method, so this field is read once per test.
     */
    private final DBManager db = DBManager.getInstance();

    /**
     * Stores a plug owned by user 7 with fixed details; only the serial and the location name
     * vary, and the last three arguments become the location's address.
     */
    private SmartPlug restorePlug(String serial, String location) {
        return db.setNewSmartPlug(7, "BD1", "AA:BB:CC:00:00:01", "Den", serial, "Lamp", 1, 0, "On", "UPDATED",
                "1234", "Fan", "Cooling", "50W", "F1", "Acme", new Date(0), location, "Rizal St", "Laguna", "Calamba");
    }

    @Test
    public void logInStoresTheNewCustomerInPlaceOfTheOld() {
        db.setCustomerDetails("100", "Ana", "Cruz", "1990-01-01", "Female", "0917", "ana@example.com");
        db.setCustomerDetails("200", "Ben", "Reyes", "1991-02-02", "Male", "0918", "ben@example.com");
        // The second call replaces the first customer, so only the newer id is stored and the old
        // one is no longer found.
        assertEquals("200", db.getCustomer().getCustomerId());
        assertEquals("Ben Reyes", db.getCustomer().getName());
        assertNull(db.getCustomer("100"));
    }

    @Test
    public void plugRestoredAtLogInIsStoredWithItsLocationAndAppliance() {
        SmartPlug plug = restorePlug("S1", "Home");
        SmartPlug stored = db.getSmartPlugBySerial("S1");
        assertEquals("Home", stored.getLocation().getName());
        // The address is built as street, city, province and country, e.g. "Rizal St", "Laguna",
        // "Calamba" gives "Rizal St Calamba Laguna Philippines".
        assertEquals("Rizal St Calamba Laguna Philippines", db.getLocation("Home").getAddress());
        assertEquals("Acme", stored.getAppliance().getBrand());
        // The plug was stored with the numeric owner 7 and is found by the string "7".
        assertEquals(1, db.getPlugsByUserId("7").size());
        // The plug handed back is the stored one: later setters persist and it can be deleted.
        db.setWifiStatus(plug, 0);
        // Reading the plug back by device id shows the Wi-Fi status set through the object that
        // was handed back.
        assertEquals(0, db.getSmartPlug(plug.getDeviceId()).getWifiStatus());
        db.deletePlug(plug);
        assertNull(db.getSmartPlugBySerial("S1"));
    }

    @Test
    public void plugMovedToANewLocationLinksTheStoredLocation() {
        SmartPlug plug = restorePlug("S1", "Home");
        Location office = new Location();
        office.setName("Office");
        db.setSmartPlugLocation(plug, office);
        assertEquals("Office", db.getSmartPlugBySerial("S1").getLocation().getName());
        // Looking up the new location by name returns the very Location object passed in.
        assertSame(office, db.getLocation("Office"));
        db.deleteLocation(office);
        // Deleting a location leaves its plug stored, with no location.
        assertNull(db.getSmartPlugBySerial("S1").getLocation());
    }

    @Test
    public void settingsAreUpdatedByPrimaryKey() {
        db.setConsumptionAlertConfig("AA", "DAILY", "ON", "10", "kWh");
        db.setConsumptionAlertConfig("AA", "WEEKLY", "OFF", "20", "Php");
        // Two writes with the same key "AA" leave one config, holding the second call's values.
        assertEquals(1, db.getcAlertConfig("AA").size());
        assertEquals("Php", db.getcAlertConfig("AA").first().getUnit());
        db.setSharedPlug("S1", "100");
        db.setSharedPlug("S1", "200");
        // A shared-plug entry is keyed by serial, so the second user replaces the first.
        assertNull(db.getSharedPlug("S1", "100"));
        assertNotNull(db.getSharedPlug("S1", "200"));
        SmartPlug plug = restorePlug("S1", "Home");
        // An empty device name leaves "Den" in place, while the room name is updated.
        db.updateSmartPlug(plug, "", "Kitchen");
        assertEquals("Kitchen", db.getSmartPlugBySerial("S1").getRoomName());
        assertEquals("Den", db.getSmartPlugBySerial("S1").getDeviceName());
    }

    @Test
    public void aChangedPinReplacesTheOldOne() {
        db.setPlugPIn("S1", "1111");
        // The two setters differ only in letter case; the second write replaces the first pin for
        // the serial.
        db.setPlugPin(null, "S1", "2222");
        assertEquals("2222", db.getPin("S1").getPin());
    }

    @Test
    public void logOutKeepsPinsSchedulesAndUsageSummary() {
        db.setCustomerDetails("100", "Ana", "Cruz", "1990-01-01", "Female", "0917", "ana@example.com");
        restorePlug("S1", "Home");
        db.setPlugPIn("S1", "1111");
        db.setPlugSched("S1", "Den", new byte[]{1}, new byte[]{2});
        db.setPlugUsageData(null, 1000L, 5.0, 1.0);
        db.setDailyPlugUsageData("S1", new Date(1000L), "5", "1");
        // The log-out clear removes the customer, plugs, locations and daily readings, but keeps
        // pins, schedules and the usage summary.
        db.deleteRealmNoPins();
        assertNull(db.getCustomer());
        assertNull(db.getSmartPlugBySerial("S1"));
        assertEquals(0, db.getLocations().size());
        assertEquals(0, db.getDailyPlugUsageData("S1").size());
        assertEquals("1111", db.getPin("S1").getPin());
        assertNotNull(db.getScheduleArray("S1"));
        assertNotNull(db.getPlugUsageData(1000L));
        // A full clear also removes what the log-out clear kept.
        db.clearRealmDatabase();
        assertNull(db.getPin("S1"));
        assertNull(db.getPlugUsageData());
    }

    @Test
    public void usageSummaryIsKeptOnePerDayAndReadInRange() {
        // The query runs before any row exists; the checks below show its results take in later
        // writes.
        RealmResults<PlugUsageData> range = db.getPLugUsageDataByDate(1000L, 4000L);
        for (long t = 1000L; t <= 4000L; t += 1000L) {
            // Four days are written, at 1000 through 4000, each with a cost equal to its time.
            db.setPlugUsageData(db.getPlugUsageData(t), t, (double) t, 1.0);
        }
        // Rewriting the 3000 row with cost 9 updates it, and the result count stays 2.
        db.setPlugUsageData(db.getPlugUsageData(3000L), 3000L, 9.0, 2.0);
        // Bounds excluded, oldest first; the results follow the writes.
        assertEquals(2, range.size());
        // Only 2000 and 3000 lie strictly between the bounds, and 2000 comes first.
        assertEquals(2000.0, range.get(0).getCost(), 0);
        assertEquals(9.0, range.get(1).getCost(), 0);
    }

    @Test
    public void readingsCacheKeepsOneRowPerPlugAndDateNewestFirst() {
        db.setHourlyPlugUsageData("S1", new Date(1000L), "1", "0.5");
        db.setHourlyPlugUsageData("S1", new Date(2000L), "2", "0.5");
        db.setHourlyPlugUsageData("S1", new Date(2000L), "3", "0.7");
        db.setDailyPlugUsageData("S1", new Date(2000L), "4", "0.5");
        db.setDailyPlugUsageData("S1", new Date(2000L), "5", "0.5");
        db.setWeeklyPlugUsageData("S1", new Date(2000L), "4", "0.5", "1");
        db.setWeeklyPlugUsageData("S1", new Date(2000L), "6", "0.5", "1");
        db.setMonthlyPlugUsageData("S1", new Date(2000L), "4", "0.5", "Jan");
        db.setMonthlyPlugUsageData("S1", new Date(2000L), "7", "0.5", "Jan");
        db.setYearlyPlugUsageData("S1", new Date(2000L), "4", "0.5", "2024");
        db.setYearlyPlugUsageData("S1", new Date(2000L), "8", "0.5", "2024");
        // Dates 1000 and 2000 give two hourly rows; the repeated write at 2000 replaced its row
        // instead of adding one.
        assertEquals(2, db.getHourlyPlugUsageData("S1").size());
        // the current hour, day, week, month and year take the newer figures
        assertEquals(3.0, db.getHourlyPlugUsageData("S1").get(0).getCost(), 0);
        assertEquals(0.7, db.getHourlyPlugUsageData("S1").get(0).getPower_consumption(), 0);
        assertEquals(5.0, db.getDailyPlugUsageData("S1").get(0).getCost(), 0);
        assertEquals(1, db.getWeeklyPlugUsageData("S1").size());
        assertEquals(6.0, db.getWeeklyPlugUsageData("S1").get(0).getCost(), 0);
        assertEquals(7.0, db.getMonthlyPlugUsageData("S1").get(0).getCost(), 0);
        assertEquals(8.0, db.getYearlyPlugUsageData("S1").get(0).getCost(), 0);
        // Another serial has no readings.
        assertEquals(0, db.getHourlyPlugUsageData("S2").size());
    }

    @Test
    public void scheduleHalvesReadFromThePlugAreBothCached() {
        // The AM half creates the schedule entry, and the PM call is handed that entry, so both
        // halves end up in one row.
        db.setPlugAMSched(db.getScheduleArray("S1"), "S1", "Den", new byte[]{1, 2});
        db.setPlugPMSched(db.getScheduleArray("S1"), "S1", "Den", new byte[]{3, 4});
        assertArrayEquals(new byte[]{1, 2}, db.getScheduleArray("S1").getAmSched());
        assertArrayEquals(new byte[]{3, 4}, db.getScheduleArray("S1").getPMschedule());
    }

    @Test
    public void listSchedulesFindOverlapsOnTheSamePlugAndDay() {
        // Schedule 1 is on S1, from 08:00 to 10:00 on Monday and Tuesday; schedule 2 is on S2,
        // from 09:00 to 12:00 on Monday.
        db.setNewPlugSched(1, "08:00:00", "10:00:00", "monday,tuesday", "S1", "", "");
        db.setNewPlugSched(2, "09:00:00", "12:00:00", "monday", "S2", "", "");
        // The start time of 09:00 is taken in the same form the model stores.
        long nine = new ph.torvanix.buddee.sched.NewSchedModel(9, "S1", "09:00:00", "09:30:00", "monday", "", "").getStart_time();
        // 09:00 lies within schedule 1 on Monday, and the day name matches despite its capital
        // letter.
        assertEquals(1, db.getScheduleStartOverlaps("S1", nine, "Monday", 5).size());
        // Passing 1, the id of the only overlapping schedule, finds no overlap.
        assertEquals(0, db.getScheduleStartOverlaps("S1", nine, "Monday", 1).size());
        assertEquals(0, db.getScheduleStartOverlaps("S1", nine, "Friday", 5).size());
        // Only S1's schedules are deleted, so S2's Monday schedule still overlaps just after
        // 09:00.
        db.deleteNewPlugSchedules("S1");
        assertEquals(0, db.getScheduleEndOverlaps("S1", nine, "Monday", 5).size());
        assertFalse(db.getScheduleEndOverlaps("S2", nine + 1, "Monday", 5).isEmpty());
    }
}
