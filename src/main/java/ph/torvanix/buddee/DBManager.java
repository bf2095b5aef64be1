/*
 * Keeps the app's local Realm store for smart plugs, their appliances and locations, alert
 * settings, PINs, schedules, the single customer profile, and usage figures at several time
 * scales. Most read methods take a one-permit semaphore around a Realm query and return a managed
 * object or a live RealmResults. Every write runs inside realm.executeTransaction, which commits
 * when the block returns and cancels the write if the block throws. Callers reach all of this
 * through getInstance, so every method shares one Realm instance and one semaphore. Realm ties
 * that instance and the objects it returns to the thread that opened it, so callers have to stay
 * on that thread.
 */
package ph.torvanix.buddee;

import android.util.Log;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ph.torvanix.buddee.model.Appliance;
import ph.torvanix.buddee.model.ConsumptionAlertConfig;
import ph.torvanix.buddee.model.Customer;
import ph.torvanix.buddee.model.DailyPlugUsageData;
import ph.torvanix.buddee.model.DeletedPlug;
import ph.torvanix.buddee.model.DetailedPlugUsageData;
import ph.torvanix.buddee.model.HourlyPlugUsageData;
import ph.torvanix.buddee.model.Location;
import ph.torvanix.buddee.model.MaintenanceAlertConfig;
import ph.torvanix.buddee.model.MonthlyPlugUsageData;
import ph.torvanix.buddee.model.PlugPins;
import ph.torvanix.buddee.model.PlugUsageData;
import ph.torvanix.buddee.model.SharedSmartPlug;
import ph.torvanix.buddee.model.SmartPlug;
import ph.torvanix.buddee.model.WeeklyPlugUsageData;
import ph.torvanix.buddee.model.YearlyPlugUsageData;
import ph.torvanix.buddee.sched.NewSchedModel;
import ph.torvanix.buddee.sched.ScheduleByteArrayModel;

/**
 * Singleton facade over one Realm instance; the constructor is private, so getInstance is the only
 * way in.
 */
public class DBManager {
    /**
     * Created eagerly when the class is first loaded. Realm must already be set up with a default
     * configuration by then, or Realm.getDefaultInstance in the constructor fails.
     */
    private static volatile DBManager dbManagerInstance = new DBManager();
    /**
     * Shared by every query and transaction in this class; objects and RealmResults handed out
     * stay tied to this instance.
     */
    private Realm realm;
    private Lock lock;
    /**
     * One permit, so at most one guarded read runs its query at a time.
     */
    private Semaphore semaphore;

    /**
     * Runs once, during static initialisation, on whichever thread first touches the class; that
     * thread owns the Realm opened here.
     */
    private DBManager() {
        realm = Realm.getDefaultInstance();
        lock = new ReentrantLock();
        semaphore = new Semaphore(1);
    }


    public static DBManager getInstance() {
        return DBManager.dbManagerInstance;
    }

    /**
     * Waits up to 5000 ms for the single permit. It returns false only when the wait is
     * interrupted and true in every other case, including after the second attempt in the timeout
     * branch.
     */
    private boolean getLock() {
        try {
            if (!semaphore.tryAcquire(5000, TimeUnit.MILLISECONDS)) {
                // On timeout, force a release and try once more
                Log.d("TEST", "Lock timed-out this is bad");
                semaphore.release(1);
                semaphore.tryAcquire(5000, TimeUnit.MILLISECONDS);
            }
            return true;
        } catch (InterruptedException e) {
            return false;
        }

    }

    /**
     * Gives back one permit; each guarded read pairs one getLock call with one call here.
     */
    private void releaseLock() {

        semaphore.release(1);
    }

    /**
     * Removes every object of every model class in one transaction, PIN rows and schedules
     * included, unlike deleteRealmNoPins.
     */
    public void clearRealmDatabase() {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.deleteAll();
            }
        });
    }

    /**
     * Returns all Location rows, including any whose name is null; getAllLocations leaves those
     * out.
     */
    public RealmResults<Location> getLocations() {
        RealmResults<Location> locations;
        getLock();
        // findAll returns a live RealmResults, so the list keeps reflecting later writes after the
        // semaphore is released.
        locations = realm.where(Location.class).findAll();
        releaseLock();
        return locations;
    }

    /**
     * Matches on the deviceId field. An unknown id yields an empty result, not null.
     */
    public RealmResults<ConsumptionAlertConfig> getcAlertConfig(String deviceid) {
        RealmResults<ConsumptionAlertConfig> calertConfigList;
        getLock();
        calertConfigList = realm.where(ConsumptionAlertConfig.class).equalTo("deviceId", deviceid).findAll();
        releaseLock();
        return calertConfigList;

    }

    /**
     * Runs the same query as getMaintenanceAlertConfig: all maintenance settings whose deviceId
     * equals the argument.
     */
    public RealmResults<MaintenanceAlertConfig> getmAlertConfig(String deviceid) {
        RealmResults<MaintenanceAlertConfig> calertConfigList;
        getLock();
        calertConfigList = realm.where(MaintenanceAlertConfig.class).equalTo("deviceId", deviceid).findAll();
        releaseLock();
        return calertConfigList;

    }

    /**
     * findFirst returns null when no plug has this deviceId. If several match, only the first is
     * returned.
     */
    public SmartPlug getSmartPlug(String device_id) {
        SmartPlug sp;
        getLock();
        sp = realm.where(SmartPlug.class).equalTo("deviceId", device_id).findFirst();
        releaseLock();
        return sp;
    }

    /**
     * Looks the plug up by deviceSerial instead of deviceId; null when no plug has that serial.
     */
    public SmartPlug getSmartPlugBySerial(String serial) {
        SmartPlug sp;
        getLock();
        sp = realm.where(SmartPlug.class).equalTo("deviceSerial", serial).findFirst();
        releaseLock();
        return sp;
    }

    /**
     * Each call stores a new DeletedPlug row with the user id, serial and the two update strings
     * as given. No existing row is looked up first.
     */
    public void addDeletedPlug(String user_id, String serial, String date_updated, String time_updated) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                DeletedPlug dp = new DeletedPlug();
                dp.setUserid(user_id);
                dp.setPlugserial(serial);
                dp.setDate_updated(date_updated);
                dp.setTime_updated(time_updated);
                realm.copyToRealm(dp);

            }
        });
    }

    /**
     * sp must be a managed object from this Realm. After the transaction commits, the object is
     * invalid and any further access to it throws.
     */
    public void deletePlug(SmartPlug sp) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                sp.deleteFromRealm();
            }
        });
    }


    /**
     * loc must be managed. Plugs that linked to it lose the link once the row is deleted.
     */
    public void deleteLocation(Location loc) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                loc.deleteFromRealm();
            }
        });

    }

    /**
     * Realm refuses changes to a managed object outside a write transaction, so even this single
     * setter is wrapped in executeTransaction.
     */
    public void setScheduleState(SmartPlug smartPlug, String schedState) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                smartPlug.setSchedulerState(schedState);
            }
        });
    }

    /**
     * Writes the new status straight onto the managed config row; nothing else on the row changes.
     */
    public void setConfigStatus(ConsumptionAlertConfig configdetails, String configStatus) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                configdetails.setStatus(configStatus);
            }
        });

    }

    /**
     * Overload for maintenance settings; same in-place status write as the consumption version.
     */
    public void setConfigStatus(MaintenanceAlertConfig configdetails, String configStatus) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                configdetails.setStatus(configStatus);
            }
        });
    }

    public void deleteConsumptionAlertConfig(ConsumptionAlertConfig configdetails) {
    }

    public void deleteMaintenanceAlertConfig(MaintenanceAlertConfig configdetails) {
    }

    /**
     * The field queried here is spelled Serial with a capital S, unlike the serial field used by
     * PlugPins and the usage models.
     */
    public ScheduleByteArrayModel getScheduleArray(String serial) {
        ScheduleByteArrayModel sbam;
        getLock();
        sbam = realm.where(ScheduleByteArrayModel.class).equalTo("Serial", serial).findFirst();
        releaseLock();
        return sbam;
    }


    /**
     * Live list of maintenance settings for the device id; empty when none exist.
     */
    public RealmResults<MaintenanceAlertConfig> getMaintenanceAlertConfig(String deviceid) {
        RealmResults<MaintenanceAlertConfig> malertConfigList;
        getLock();
        malertConfigList = realm.where(MaintenanceAlertConfig.class).equalTo("deviceId", deviceid).findAll();
        releaseLock();
        return malertConfigList;
    }

    /**
     * Builds a fresh config from the arguments and saves it with copyToRealmOrUpdate, so a stored
     * row with the same primary key is overwritten rather than duplicated.
     */
    public ConsumptionAlertConfig setConsumptionAlertConfig(final String deviceId, final String interval, final String status, final String value, final String unit) {
        // A one-element array lets the anonymous Transaction hand its object back out, because a
        // local variable captured by an inner class must be effectively final.
        final ConsumptionAlertConfig[] resultConfig = new ConsumptionAlertConfig[1];

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                ConsumptionAlertConfig calertConfig = new ConsumptionAlertConfig();
                calertConfig.setDeviceId(deviceId);
                calertConfig.setFrequency(interval);
                calertConfig.setStatus(status);
                calertConfig.setThreshold(value);
                calertConfig.setUnit(unit);
                // The value kept in resultConfig is the instance built above, not the object that
                // copyToRealmOrUpdate returns.
                realm.copyToRealmOrUpdate(calertConfig);
                resultConfig[0] = calertConfig;
            }
        });

        return resultConfig[0];
    }

    /**
     * Updates frequency, status, threshold and unit on an existing config, keeping its deviceId.
     * copyToRealmOrUpdate then stores the changes whether the passed object is managed or a
     * detached copy.
     */
    public void setConsumptionAlertConfig(final ConsumptionAlertConfig calertConfig, final String interval, final String status, final String value, final String unit) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                calertConfig.setFrequency(interval);
                calertConfig.setStatus(status);
                calertConfig.setThreshold(value);
                calertConfig.setUnit(unit);
                realm.copyToRealmOrUpdate(calertConfig);
            }
        });

    }

    /**
     * Same pattern as the consumption version: a new maintenance config is built, saved by primary
     * key, and handed back through the one-element array.
     */
    public MaintenanceAlertConfig setMaintenanceAlertConfig(final String deviceId, final String status, final String frequency, final Date startingDate) {
        final MaintenanceAlertConfig[] resultConfig = new MaintenanceAlertConfig[1];

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                MaintenanceAlertConfig maintenanceAlertConfig = new MaintenanceAlertConfig();
                maintenanceAlertConfig.setDeviceId(deviceId);
                maintenanceAlertConfig.setStatus(status);
                maintenanceAlertConfig.setFrequency(frequency);
                maintenanceAlertConfig.setStartdate(startingDate);
                realm.copyToRealmOrUpdate(maintenanceAlertConfig);
                resultConfig[0] = maintenanceAlertConfig;
            }
        });
        return resultConfig[0];
    }

    /**
     * Changes status, frequency and start date on the given config and saves it; its deviceId is
     * left unchanged.
     */
    public void setMaintenanceAlertConfig(final MaintenanceAlertConfig malertConfig, final String status, final String frequency, final Date startingDate) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                malertConfig.setStatus(status);
                malertConfig.setFrequency(frequency);
                malertConfig.setStartdate(startingDate);
                realm.copyToRealmOrUpdate(malertConfig);
            }
        });
    }

    /**
     * In-place write of the pin field on the plug row. The separate PlugPins table is not touched;
     * setPlugPIn manages that.
     */
    public void setSmartPlugPin(final SmartPlug smartPlug, final String pin) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                smartPlug.setPin(pin);
            }
        });
    }

    /**
     * Changes firmwareStatus only. getOutdatedPlugs later selects plugs whose value is exactly
     * OUTDATED.
     */
    public void setFirmwareStatus(final SmartPlug plug, final String firmwareStatus) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                plug.setFirmwareStatus(firmwareStatus);
            }
        });
    }

    /**
     * Expects a plug with this serial to be stored already.
     */
    public void setFirmwareStatus(String plugserial, final String firmwareStatus) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Querying inside the transaction gives a managed row, so the setter below writes
                // straight to the database.
                SmartPlug plug = realm.where(SmartPlug.class).equalTo("deviceSerial", plugserial).findFirst();
                plug.setFirmwareStatus(firmwareStatus);
            }
        });
    }

    /**
     * Stores the int wifi status on the managed plug row inside a write transaction.
     */
    public void setWifiStatus(final SmartPlug plug, final int wifistatus) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                plug.setWifiStatus(wifistatus);
            }
        });
    }

    /**
     * Stores the power state text on the managed plug row.
     */
    public void setPowerState(final SmartPlug plug, final String powerState) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                plug.setPowerState(powerState);
            }
        });
    }

    /**
     * Stores the int Bluetooth status on the managed plug row.
     */
    public void setBTStatus(final SmartPlug plug, final int btstatus) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                plug.setBtStatus(btstatus);
            }
        });
    }

    /**
     * Reads from PlugPins by serial. Because the pin setters delete before inserting, at most one
     * row per serial is expected.
     */
    public PlugPins getPin(String serial) {
        PlugPins pin;
        getLock();
        pin = realm.where(PlugPins.class).equalTo("serial", serial).findFirst();
        releaseLock();

        return pin;
    }

    /**
     * Replaces the serial's PlugPins row, so getPin finds the latest pin.
     */
    public void setPlugPIn(final String plugserial, final String pin) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                PlugPins getpin = new PlugPins();
                getpin.setPin(pin);
                getpin.setSerial(plugserial);
                // Old rows for the serial are removed before the new one is copied in. Reversing
                // the two steps would delete the row just added.
                realm.where(PlugPins.class).equalTo("serial", plugserial).findAll().deleteAllFromRealm();
                realm.copyToRealm(getpin);

            }
        });
    }

    /**
     * Writes the same PlugPins row as setPlugPIn. The plug argument is not read, so only
     * plugserial decides which row is replaced.
     */
    public void setPlugPin(final SmartPlug plug, final String plugserial, final String pin) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                PlugPins getpin = new PlugPins();
                getpin.setPin(pin);
                getpin.setSerial(plugserial);
                realm.where(PlugPins.class).equalTo("serial", plugserial).findAll().deleteAllFromRealm();
                realm.copyToRealm(getpin);

            }
        });
    }

    /**
     * Empties 14 model classes in one transaction. PlugPins, PlugUsageData, ScheduleByteArrayModel
     * and NewSchedModel rows are left in place.
     */
    public void deleteRealmNoPins() {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.delete(Appliance.class);
                realm.delete(ConsumptionAlertConfig.class);
                realm.delete(Customer.class);
                realm.delete(DailyPlugUsageData.class);
                realm.delete(DeletedPlug.class);
                realm.delete(DetailedPlugUsageData.class);
                realm.delete(HourlyPlugUsageData.class);
                realm.delete(Location.class);
                realm.delete(MaintenanceAlertConfig.class);
                realm.delete(MonthlyPlugUsageData.class);
                realm.delete(SmartPlug.class);
                realm.delete(WeeklyPlugUsageData.class);
                realm.delete(YearlyPlugUsageData.class);
                realm.delete(SharedSmartPlug.class);
            }
        });
    }

    /**
     * Only non-empty values replace the stored name and room. Passing null or an empty string
     * keeps the current value, so one field can be changed alone.
     */
    public void updateSmartPlug(final SmartPlug sp, final String deviceName, final String roomName) {

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // equalsIgnoreCase against an empty string is true only for an empty string, so
                // this check is an emptiness test.
                if (deviceName != null && !deviceName.equalsIgnoreCase(""))
                    sp.setDeviceName(deviceName);
                if (roomName != null && !roomName.equalsIgnoreCase(""))
                    sp.setRoomName(roomName);
                // insertOrUpdate saves the plug by its primary key, so a detached copy is written
                // back as well.
                realm.insertOrUpdate(sp);
            }
        });


    }

    /**
     * Creates a plug row without a pin, location or appliance. Both device name and room name are
     * set from room_name.
     */
    public SmartPlug setNewSmartPlug(final int customer_id, final String model, final String device_id, final String room_name, final String serial, final String name, final int wifistate, final int btStatus, final String power_state,
                                     final String firmware_status) {
        final SmartPlug[] resultPlug = new SmartPlug[1];
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                SmartPlug smartPlug = new SmartPlug();
                smartPlug.setCustomerId(customer_id);
                smartPlug.setDeviceModel(model);
                smartPlug.setDeviceId(device_id);
                // The name argument goes to setName, and deviceName takes the room name instead.
                smartPlug.setDeviceName(room_name);
                smartPlug.setRoomName(room_name);
                smartPlug.setDeviceSerial(serial);
                smartPlug.setName(name);
                smartPlug.setWifiStatus(wifistate);
                smartPlug.setBtStatus(btStatus);
                smartPlug.setPowerState(power_state);
                smartPlug.setFirmwareStatus(firmware_status);
                // The value kept in resultPlug is the unmanaged instance built here, not the
                // object copyToRealm returns.
                realm.copyToRealm(smartPlug);
                resultPlug[0] = smartPlug;
            }
        });
        return resultPlug[0];

    }

    /**
     * Builds a full plug record in one transaction: it finds or creates the Location by name,
     * always creates a new Appliance, and links both to a new SmartPlug before one copyToRealm
     * stores everything.
     */
    public SmartPlug setNewSmartPlug(final int customer_id, final String model, final String device_id, final String room_name, final String serial, final String name, final int wifistate, final int btStatus, final String power_state,
                                     final String firmware_status, final String pin, final String appliance_name, final String appliance_type, final String appliance_misc, final String appliance_model,
                                     final String appliance_brand, final Date appliance_date, final String location_name, final String location_street, final String location_province, final String location_city) {
        final SmartPlug[] resultPlug = new SmartPlug[1];
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Locations are matched on name alone. An existing row is reused and its other
                // fields are overwritten with the new values.
                Location loc = realm.where(Location.class).equalTo("name", location_name).findFirst();
                if (loc == null) {
                    loc = new Location();
                    loc.setName(location_name);
                    loc.setStreet(location_street);
                    loc.setCity(location_city);
                    loc.setProvince(location_province);
                    // The address is the street, city and province joined by single spaces plus a
                    // fixed country word. For example, street A, city B and province C give "A B C
                    // Philippines".
                    loc.setAddress(location_street + " " + location_city + " " + location_province + " Philippines");

                } else {
                    loc.setName(location_name);
                    loc.setStreet(location_street);
                    loc.setCity(location_city);
                    loc.setProvince(location_province);
                    loc.setAddress(location_street + " " + location_city + " " + location_province + " Philippines");
                }
                // A fresh Appliance is created on every call; no existing appliance is looked up.
                Appliance appliance = new Appliance();
                appliance.setApplianceName(appliance_name);
                appliance.setBrand(appliance_brand);
                appliance.setModel(appliance_model);
                appliance.setMisc(appliance_misc);
                appliance.setApplianceType(appliance_type);
                appliance.setPurchaseDate(appliance_date);
                SmartPlug smartPlug = new SmartPlug();
                smartPlug.setCustomerId(customer_id);
                smartPlug.setDeviceModel(model);
                smartPlug.setDeviceId(device_id);
                smartPlug.setDeviceName(room_name);
                smartPlug.setRoomName(room_name);
                smartPlug.setDeviceSerial(serial);
                smartPlug.setName(name);
                smartPlug.setWifiStatus(wifistate);
                smartPlug.setBtStatus(btStatus);
                smartPlug.setPowerState(power_state);
                smartPlug.setFirmwareStatus(firmware_status);
                smartPlug.setPin(pin);
                // A new loc is still unmanaged here; copyToRealm below copies the linked location
                // and appliance along with the plug.
                smartPlug.setLocation(loc);
                smartPlug.setAppliance(appliance);
                resultPlug[0] = realm.copyToRealm(smartPlug);
            }
        });
        // Returns the managed copy from copyToRealm, so later edits to it are persisted.
        return resultPlug[0];

    }

    /**
     * Edits the plug and its linked appliance in place. The plug must already have an appliance,
     * since every appliance write goes through getAppliance.
     */
    public void setSmartPlugDetails(final SmartPlug smartPlug, final String room_name, final String appliance_model, final String appliance_brand, final String appliance_misc, final String appliance_name, final String appliance_type, final int wifistate,
                                    final String firmware_status, final Date purchasedate) {
        Log.d("dbm-test", "Setting Smartplug Details");
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                smartPlug.setDeviceName(room_name);
                smartPlug.setRoomName(room_name);
                // getAppliance returns the linked managed appliance, so these setters change that
                // row directly inside the transaction.
                smartPlug.getAppliance().setModel(appliance_model);
                smartPlug.getAppliance().setBrand(appliance_brand);
                smartPlug.getAppliance().setMisc(appliance_misc);
                smartPlug.setWifiStatus(wifistate);
                smartPlug.getAppliance().setApplianceType(appliance_type);
                smartPlug.getAppliance().setApplianceName(appliance_name);
                smartPlug.setFirmwareStatus(firmware_status);
                smartPlug.getAppliance().setPurchaseDate(purchasedate);
                // Runs after all edits. The changes were already made on the linked rows inside
                // the transaction.
                realm.copyToRealm(smartPlug);

            }
        });
    }

    /**
     * Same edits as the shorter overload, and it also links the plug to a location found or
     * created by name.
     */
    public void setSmartPlugDetails(final SmartPlug smartPlug, final String room_name, final String appliance_model, final String appliance_brand, final String appliance_misc, final String appliance_name, final String appliance_type, final int wifistate,
                                    final String firmware_status, final Date purchasedate, final String location_name, final String location_street, final String location_province, final String location_city) {
        Log.d("dbm-test", "Setting Smartplug Details");
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Locations are matched by name only. A match keeps its name while its street,
                // city, province and address are replaced.
                Location loc = realm.where(Location.class).equalTo("name", location_name).findFirst();
                if (loc == null) {
                    loc = new Location();
                    loc.setName(location_name);
                    loc.setStreet(location_street);
                    loc.setCity(location_city);
                    loc.setProvince(location_province);
                    loc.setAddress(location_street + " " + location_city + " " + location_province + " Philippines");
                    // The new location is copied in first and the managed copy is kept, so the
                    // plug links to the stored row rather than to a detached object.
                    loc = realm.copyToRealm(loc);
                } else {
                    loc.setStreet(location_street);
                    loc.setCity(location_city);
                    loc.setProvince(location_province);
                    loc.setAddress(location_street + " " + location_city + " " + location_province + " Philippines");
                }

                smartPlug.setDeviceName(room_name);
                smartPlug.setRoomName(room_name);
                smartPlug.getAppliance().setModel(appliance_model);
                smartPlug.getAppliance().setBrand(appliance_brand);
                smartPlug.getAppliance().setMisc(appliance_misc);
                smartPlug.setWifiStatus(wifistate);
                smartPlug.getAppliance().setApplianceType(appliance_type);
                smartPlug.getAppliance().setApplianceName(appliance_name);
                smartPlug.setFirmwareStatus(firmware_status);
                smartPlug.getAppliance().setPurchaseDate(purchasedate);
                smartPlug.setLocation(loc);
                realm.copyToRealm(smartPlug);

            }
        });
    }

    /**
     * Builds a new Appliance from the arguments and links it to the plug. Any appliance the plug
     * linked to before is replaced by the new one.
     */
    public void setNewSmartPlugAppliance(final SmartPlug plug, final String model, final String brand, final String misc, final String type, final String name, final Date purchasedate) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Appliance appliance = new Appliance();
                appliance.setModel(model);
                appliance.setBrand(brand);
                appliance.setMisc(misc);
                appliance.setApplianceType(type);
                appliance.setApplianceName(name);
                appliance.setPurchaseDate(purchasedate);
                plug.setAppliance(appliance);
                realm.copyToRealmOrUpdate(plug);
            }
        });

    }

    /**
     * Links the given appliance and saves the plug by primary key; copyToRealmOrUpdate also stores
     * the appliance if it is not managed yet.
     */
    public void setSmartPlugAppliance(final SmartPlug plug, final Appliance appliance) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                plug.setAppliance(appliance);
                realm.copyToRealmOrUpdate(plug);
            }
        });

    }


    /**
     * Edits a managed appliance in place inside one transaction.
     */
    public void setApplianceValues(final Appliance appliance, final String appliance_name, final String capacity, final String type, final String brand, final String model, final Date purchasedate) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // The capacity argument is kept in the appliance's misc field; the other arguments
                // go to the fields of the same name.
                appliance.setMisc(capacity);
                appliance.setApplianceType(type);
                appliance.setBrand(brand);
                appliance.setModel(model);
                appliance.setPurchaseDate(purchasedate);
                appliance.setApplianceName(appliance_name);
            }
        });
    }


    /**
     * Returns the stored customer; setCustomerDetails keeps only one.
     */
    public Customer getCustomer() {
        Customer c;
        getLock();
        c = realm.where(Customer.class).findFirst();
        releaseLock();
        return c;
    }

    /**
     * Matches customerId as text. Null when no customer has this id.
     */
    public Customer getCustomer(String customerid) {
        Customer c;
        getLock();
        c = realm.where(Customer.class).equalTo("customerId", customerid).findFirst();
        releaseLock();
        return c;

    }

    /**
     * Writes the given text into the customer's password field unchanged.
     */
    public void setPassword(final Customer customer, final String newPassword) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                customer.setPassword(newPassword);
            }
        });
    }


    /**
     * All four fields must match exactly. A location with the same name but another street does
     * not count as a match.
     */
    public Location getLocation(String name, String street, String province, String city) {
        Location l;
        getLock();
        l = realm.where(Location.class).equalTo("name", name).equalTo("street", street).equalTo("province", province).equalTo("city", city).findFirst();
        releaseLock();
        return l;
    }

    /**
     * Name-only lookup, the same match the plug setters use when they reuse a location.
     */
    public Location getLocation(String name) {
        Location l;
        getLock();
        l = realm.where(Location.class).equalTo("name", name).findFirst();
        releaseLock();
        return l;
    }


    /**
     * createObject makes the row managed immediately, so the setters after it write to the
     * database within the same transaction.
     */
    public void setNewLocation(final String name, final String city, final String street, final String province, final String address) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Location l = realm.createObject(Location.class);
                l.setName(name);
                l.setCity(city);
                l.setStreet(street);
                l.setProvince(province);
                l.setAddress(address);
            }
        });
    }

    /**
     * Overwrites all five fields of an existing managed location; the address is taken as given,
     * not built from the parts.
     */
    public void setLocationDetails(final Location loc, final String name, final String city, final String street, final String province, final String address) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                loc.setName(name);
                loc.setCity(city);
                loc.setStreet(street);
                loc.setProvince(province);
                loc.setAddress(address);

            }
        });


    }

    /**
     * Exact, case-sensitive match on the text OUTDATED in firmwareStatus.
     */
    public RealmResults<SmartPlug> getOutdatedPlugs() {
        RealmResults<SmartPlug> results;
        getLock();
        results = realm.where(SmartPlug.class).equalTo("firmwareStatus", "OUTDATED").findAll();
        releaseLock();
        return results;

    }

    /**
     * Skips locations whose name is null; otherwise the same as getLocations.
     */
    public RealmResults<Location> getAllLocations() {
        RealmResults<Location> locations;
        getLock();
        locations = realm.where(Location.class).isNotNull("name").findAll();
        releaseLock();
        return locations;
    }


    /**
     * Deletes every stored Customer before adding the new one, so exactly one profile remains
     * after the commit. The full name is firstname, a space, then lastname; for example Ana and
     * Cruz give "Ana Cruz".
     */
    public Customer setCustomerDetails(final String user_id, final String firstname, final String lastname, final String birthday, final String gender, final String mobile) {
        final Customer[] resultCustomer = new Customer[1];
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Customer customer = new Customer();
                customer.setCustomerId(user_id);
                customer.setFirstname(firstname);
                customer.setLastname(lastname);
                customer.setName(firstname + " " + lastname);
                customer.setBirthday(birthday);
                customer.setGender(gender);
                customer.setMobile_number(mobile);
                // The delete runs before copyToRealm, so the new row is not removed with the old
                // ones.
                realm.delete(Customer.class);
                realm.copyToRealm(customer);
                resultCustomer[0] = customer;
            }
        });
        return resultCustomer[0];
    }


    /**
     * Same single-profile replacement as the overload above, plus the email field.
     */
    public Customer setCustomerDetails(final String user_id, final String firstname, final String lastname, final String birthday, final String gender, final String mobile, final String email) {
        final Customer[] resultCustomer = new Customer[1];
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Customer customer = new Customer();
                customer.setCustomerId(user_id);
                customer.setFirstname(firstname);
                customer.setLastname(lastname);
                customer.setName(firstname + " " + lastname);
                customer.setBirthday(birthday);
                customer.setGender(gender);
                customer.setMobile_number(mobile);
                customer.setEmail(email);
                realm.delete(Customer.class);
                realm.copyToRealm(customer);
                resultCustomer[0] = customer;
            }
        });
        return resultCustomer[0];
    }

    /**
     * Updates an existing customer's fields and rebuilds the full name from the new first and last
     * names. The customer id and email are left unchanged.
     */
    public void setCustomerDetails(final Customer customer, final String firstname, final String lastname, final String birthday, final String gender, final String mobile) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                customer.setFirstname(firstname);
                customer.setLastname(lastname);
                customer.setName(firstname + " " + lastname);
                customer.setBirthday(birthday);
                customer.setGender(gender);
                customer.setMobile_number(mobile);
                realm.copyToRealm(customer);
            }
        });
    }

    /**
     * Links an existing location, sets customer id, scheduler state, serial and wifi status, then
     * saves the plug by primary key.
     */
    public void setSmartPlugDetails(final SmartPlug model, final Location location, final String customerId, final String schedulerToggle, final String serialNumber, final int wifiStatus) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                model.setLocation(location);
                // customerId arrives as text but is stored as an int. Non-numeric text throws
                // NumberFormatException, which cancels the transaction.
                model.setCustomerId(Integer.parseInt(customerId));
                model.setSchedulerState(schedulerToggle);
                model.setDeviceSerial(serialNumber);
                model.setWifiStatus(wifiStatus);
                realm.copyToRealmOrUpdate(model);

            }
        });

    }

    /**
     * loc is stored first (copyToRealm returns an already-stored loc as it is) and the plug is
     * linked to the stored one.
     */
    public void setSmartPlugLocation(final SmartPlug smartPlug, final Location loc) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                smartPlug.setLocation(realm.copyToRealm(loc));
            }
        });


    }

    /**
     * Returns the first PlugUsageData row with no filter or sort, or null when the table is empty.
     */
    public PlugUsageData getPlugUsageData() {
        PlugUsageData pud;
        getLock();
        pud = realm.where(PlugUsageData.class).findFirst();
        releaseLock();
        return pud;
    }

    /**
     * Exact match on the date value in epoch milliseconds.
     */
    public PlugUsageData getPlugUsageData(final long date) {
        PlugUsageData pud;
        getLock();
        pud = realm.where(PlugUsageData.class).equalTo("date", date).findFirst();
        releaseLock();
        return pud;

    }

    /**
     * The id is parsed to an int to match the int customerId field. Non-numeric text throws before
     * any query runs, and the permit is not taken in that case.
     */
    public RealmResults<SmartPlug> getPlugsByUserId(String customerid) {
        RealmResults<SmartPlug> smartPlugs;
        getLock();
        smartPlugs = realm.where(SmartPlug.class).equalTo("customerId", Integer.parseInt(customerid)).findAll();
        releaseLock();
        return smartPlugs;
    }

    /**
     * Both bounds are exclusive. With startDate 100 and endDate 200, rows dated 101 to 199 come
     * back oldest first, and rows dated exactly 100 or 200 do not.
     */
    public RealmResults<PlugUsageData> getPLugUsageDataByDate(long startDate, long endDate) {
        RealmResults<PlugUsageData> plugUsageDatas;
        getLock();
        plugUsageDatas = realm.where(PlugUsageData.class).greaterThan("date", startDate).lessThan("date", endDate).findAllSorted("date", Sort.ASCENDING);
        releaseLock();
        return plugUsageDatas;
    }

    /**
     * Pass null to create a row, or an existing row to update its cost and consumption.
     */
    public void setPlugUsageData(final PlugUsageData pud, final long t, final Double cost, final Double power_consumption) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                if (pud == null) {
                    // createObject with t as the primary key value makes a managed row keyed by
                    // that timestamp.
                    PlugUsageData plugUsageData = realm.createObject(PlugUsageData.class, t);
                    plugUsageData.setCost(cost);
                    plugUsageData.setPower_consumption(power_consumption);
                    realm.insert(plugUsageData);
                } else {
                    pud.setCost(cost);
                    pud.setPower_consumption(power_consumption);
                    realm.insertOrUpdate(pud);
                }
            }
        });

    }

    /**
     * Newest first, because results are sorted by date in descending order.
     */
    public RealmResults<DailyPlugUsageData> getDailyPlugUsageData(String serial) {
        RealmResults<DailyPlugUsageData> data;
        getLock();
        data = realm.where(DailyPlugUsageData.class).equalTo("serial", serial).findAllSorted("date", Sort.DESCENDING);
        releaseLock();
        return data;
    }

    /**
     * Hourly rows for the serial, newest first.
     */
    public RealmResults<HourlyPlugUsageData> getHourlyPlugUsageData(String serial) {
        RealmResults<HourlyPlugUsageData> data;
        getLock();
        data = realm.where(HourlyPlugUsageData.class).equalTo("serial", serial).findAllSorted("date", Sort.DESCENDING);
        releaseLock();
        return data;
    }

    /**
     * Weekly rows for the serial, newest first.
     */
    public RealmResults<WeeklyPlugUsageData> getWeeklyPlugUsageData(String serial) {
        RealmResults<WeeklyPlugUsageData> data;
        getLock();
        data = realm.where(WeeklyPlugUsageData.class).equalTo("serial", serial).findAllSorted("date", Sort.DESCENDING);
        releaseLock();
        return data;
    }

    /**
     * Monthly rows for the serial, newest first.
     */
    public RealmResults<MonthlyPlugUsageData> getMonthlyPlugUsageData(String serial) {
        RealmResults<MonthlyPlugUsageData> data;
        getLock();
        data = realm.where(MonthlyPlugUsageData.class).equalTo("serial", serial).findAllSorted("date", Sort.DESCENDING);
        releaseLock();
        return data;

    }

    /**
     * Yearly rows for the serial, newest first.
     */
    public RealmResults<YearlyPlugUsageData> getYearlyPlugUsageData(String serial) {
        RealmResults<YearlyPlugUsageData> data;
        getLock();
        data = realm.where(YearlyPlugUsageData.class).equalTo("serial", serial).findAllSorted("date", Sort.DESCENDING);
        releaseLock();
        return data;
    }

    /**
     * Upserts one daily figure per serial and timestamp. Cost and consumption arrive as text and
     * are parsed to double, so malformed numbers throw NumberFormatException and the transaction
     * is cancelled.
     */
    public void setDailyPlugUsageData(final String serial, final Date trandate, final String cost, final String consumption) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Daily rows are matched by serial and epoch millis. An existing row takes the
                // newer cost and consumption, so the current day's figures stay up to date.
                DailyPlugUsageData data = realm.where(DailyPlugUsageData.class).equalTo("serial", serial).equalTo("date", trandate.getTime()).findFirst();
                if (data == null) {
                    data = new DailyPlugUsageData();
                    // The key joins the serial, two dashes and the millis formatted as a double.
                    // For example, 1000 ms gives "S1--1000.0", while 1500000000000 ms gives
                    // "S1--1.5E12" because Double.toString switches to exponent form at ten
                    // million and above.
                    data.setKey(serial + "--" + Double.toString(trandate.getTime()));
                    data.setDate(trandate.getTime());
                    data.setCost(Double.parseDouble(cost));
                    data.setPower_consumption(Double.parseDouble(consumption));
                    data.setSerial(serial);
                    realm.copyToRealm(data);
                } else {
                    // The row found by the query is managed, so these setters update it in place
                    // without another copy call.
                    data.setCost(Double.parseDouble(cost));
                    data.setPower_consumption(Double.parseDouble(consumption));
                }
            }
        });

    }

    /**
     * Hourly rows use the same key format and parsing as daily ones, so the same malformed-number
     * and exponent-key cases apply.
     */
    public void setHourlyPlugUsageData(final String serial, final Date trandate, final String cost, final String consumption) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Hourly rows are inserted when no row for the serial and date exists; an
                // existing row takes the newer cost and consumption.
                HourlyPlugUsageData data = realm.where(HourlyPlugUsageData.class).equalTo("serial", serial).equalTo("date", trandate.getTime()).findFirst();
                if (data == null) {
                    data = new HourlyPlugUsageData();
                    data.setKey(serial + "--" + Double.toString(trandate.getTime()));
                    data.setDate(trandate.getTime());
                    data.setCost(Double.parseDouble(cost));
                    data.setPower_consumption(Double.parseDouble(consumption));
                    data.setSerial(serial);
                    realm.copyToRealm(data);
                } else {
                    data.setCost(Double.parseDouble(cost));
                    data.setPower_consumption(Double.parseDouble(consumption));
                }
            }
        });

    }

    /**
     * Like the daily method, but with an extra week label stored on the row.
     */
    public void setWeeklyPlugUsageData(final String serial, final Date trandate, final String cost, final String consumption, final String week) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Weekly rows are inserted when no row for the serial and date exists, else
                // updated; the week label is stored as given.
                WeeklyPlugUsageData data = realm.where(WeeklyPlugUsageData.class).equalTo("serial", serial).equalTo("date", trandate.getTime()).findFirst();
                if (data == null) {
                    data = new WeeklyPlugUsageData();
                    data.setKey(serial + "--" + Double.toString(trandate.getTime()));
                    data.setDate(trandate.getTime());
                    data.setCost(Double.parseDouble(cost));
                    data.setPower_consumption(Double.parseDouble(consumption));
                    data.setWeek(week);
                    data.setSerial(serial);
                    realm.copyToRealm(data);
                } else {
                    // On update only cost and consumption change; the week label set when the row
                    // was created stays.
                    data.setCost(Double.parseDouble(cost));
                    data.setPower_consumption(Double.parseDouble(consumption));
                }
            }
        });

    }

    /**
     * The month label is stored only when the row is first created.
     */
    public void setMonthlyPlugUsageData(final String serial, final Date trandate, final String cost, final String consumption, final String month) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Monthly rows follow the same insert-or-update rule as daily ones, keyed on
                // serial and epoch millis.
                MonthlyPlugUsageData data = realm.where(MonthlyPlugUsageData.class).equalTo("serial", serial).equalTo("date", trandate.getTime()).findFirst();
                if (data == null) {
                    data = new MonthlyPlugUsageData();
                    data.setKey(serial + "--" + Double.toString(trandate.getTime()));
                    data.setDate(trandate.getTime());
                    data.setCost(Double.parseDouble(cost));
                    data.setMonth(month);
                    data.setPower_consumption(Double.parseDouble(consumption));
                    data.setSerial(serial);
                    realm.copyToRealm(data);
                } else {
                    // An existing monthly row keeps its month label; only the two figures are
                    // replaced.
                    data.setCost(Double.parseDouble(cost));
                    data.setPower_consumption(Double.parseDouble(consumption));
                }
            }
        });

    }

    /**
     * The year label is written only on insert; later calls for the same serial and date change
     * only cost and consumption.
     */
    public void setYearlyPlugUsageData(final String serial, final Date trandate, final String cost, final String consumption, final String year) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Yearly rows follow the same insert-or-update rule as daily ones, keyed on serial
                // and epoch millis.
                YearlyPlugUsageData data = realm.where(YearlyPlugUsageData.class).equalTo("serial", serial).equalTo("date", trandate.getTime()).findFirst();
                if (data == null) {
                    data = new YearlyPlugUsageData();
                    data.setKey(serial + "--" + Double.toString(trandate.getTime()));
                    data.setDate(trandate.getTime());
                    data.setCost(Double.parseDouble(cost));
                    data.setYear(year);
                    data.setPower_consumption(Double.parseDouble(consumption));
                    data.setSerial(serial);
                    realm.copyToRealm(data);
                } else {
                    data.setCost(Double.parseDouble(cost));
                    data.setPower_consumption(Double.parseDouble(consumption));
                }
            }
        });

    }


    /**
     * Stores both the AM and PM schedule arrays for a serial in one row, creating that row when
     * none exists.
     */
    public void setPlugSched(final String serial, final String deviceName, final byte[] amsched, final byte[] pmsched) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // The lookup is inside the transaction, so an existing row comes back managed and
                // keeps its original device name.
                ScheduleByteArrayModel scheduleByteArrayModel = realm.where(ScheduleByteArrayModel.class).equalTo("Serial", serial).findFirst();
                if (scheduleByteArrayModel == null) {
                    scheduleByteArrayModel = new ScheduleByteArrayModel();
                    scheduleByteArrayModel.setDeviceName(deviceName);
                    scheduleByteArrayModel.setSerial(serial);
                }
                scheduleByteArrayModel.setPMschedule(pmsched);
                scheduleByteArrayModel.setAMschedule(amsched);
                // Needed for the new-row case. For an existing managed row it saves it again under
                // the same primary key.
                realm.copyToRealmOrUpdate(scheduleByteArrayModel);

            }
        });

    }

    /**
     * With a null model, a new record with serial, device name and amsched is stored.
     */
    public void setPlugAMSched(final ScheduleByteArrayModel schedbytemodel, final String serial, final String deviceName, final byte[] amsched) {
        // The null case writes only the AM array on the new record, so its PM array is not set by
        // this call.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                if (schedbytemodel == null) {
                    ScheduleByteArrayModel schedbytemodel = new ScheduleByteArrayModel();
                    schedbytemodel.setDeviceName(deviceName);
                    schedbytemodel.setSerial(serial);
                    schedbytemodel.setAMschedule(amsched);
                    realm.copyToRealmOrUpdate(schedbytemodel);
                } else {
                    // An existing model keeps its PM array; only the AM bytes are replaced.
                    schedbytemodel.setAMschedule(amsched);
                    realm.copyToRealmOrUpdate(schedbytemodel);
                }
            }
        });

    }

    /**
     * With a null model, a new record with serial, device name and pmsched is stored, matching
     * setPlugAMSched.
     */
    public void setPlugPMSched(final ScheduleByteArrayModel schedbytemodel, final String serial, final String deviceName, final byte[] pmsched) {
        // Same null and non-null split as setPlugAMSched, with the AM and PM roles swapped.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                if (schedbytemodel == null) {
                    ScheduleByteArrayModel schedbytemodel = new ScheduleByteArrayModel();
                    schedbytemodel.setDeviceName(deviceName);
                    schedbytemodel.setSerial(serial);
                    schedbytemodel.setPMschedule(pmsched);
                    realm.copyToRealmOrUpdate(schedbytemodel);
                } else {
                    // Only the PM bytes change on an existing model.
                    schedbytemodel.setPMschedule(pmsched);
                    realm.copyToRealmOrUpdate(schedbytemodel);
                }
            }
        });

    }

    /**
     * Removes every NewSchedModel row for the serial in one transaction; other serials are
     * untouched.
     */
    public void deleteNewPlugSchedules(String serial) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.where(NewSchedModel.class).equalTo("serial", serial).findAll().deleteAllFromRealm();
            }
        });

    }

    /**
     * Saves one schedule by primary key, so calling again with the same schedule_id replaces that
     * entry.
     */
    public void setNewPlugSched(final int schedule_id, final String start_hour, final String end_hour, final String days, final String serial, final String am_binary, final String pm_binary) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // The constructor takes serial right after the id, before the hours, which differs
                // from this method's parameter order.
                realm.copyToRealmOrUpdate(new NewSchedModel(schedule_id, serial, start_hour, end_hour, days, am_binary, pm_binary));
            }
        });

    }

    /**
     * Finds stored schedules on the same plug and day whose span strictly contains timeBegin. For
     * example, an entry from 8 to 10 matches timeBegin 9 but not 8 or 10.
     */
    public RealmResults<NewSchedModel> getScheduleStartOverlaps(String serial, long timeBegin, String selectedDay, int schedId) {
        RealmResults<NewSchedModel> overlap;
        getLock();
        RealmQuery<NewSchedModel> query = realm.where(NewSchedModel.class);
        // Schedules that start before timeBegin and end after it
        query.lessThan("start_time", timeBegin);
        query.greaterThan("end_time", timeBegin);
        // The day text, lowercased, is used as a field name and matched against 1. Monday, for
        // example, queries the field monday.
        query.equalTo(selectedDay.toLowerCase(), 1);
        query.equalTo("serial", serial);
        // Excluding schedId keeps the schedule being checked from matching itself.
        query.notEqualTo("schedid", schedId);
        overlap = query.findAll();
        releaseLock();
        return overlap;
    }

    /**
     * Finds schedules whose span holds endTime, with the end inclusive. An entry from 8 to 10
     * matches endTime 10 and 9 but not 8.
     */
    public RealmResults<NewSchedModel> getScheduleEndOverlaps(String serial, long endTime, String selectedDay, int schedId) {
        RealmResults<NewSchedModel> overlap;
        getLock();
        RealmQuery<NewSchedModel> query = realm.where(NewSchedModel.class);
        query.equalTo(selectedDay.toLowerCase(), 1);
        query.lessThan("start_time", endTime);
        // Greater-or-equal here, unlike the strict check on the start query, so a new block ending
        // exactly where another ends is still reported.
        query.greaterThanOrEqualTo("end_time", endTime);
        query.equalTo("serial", serial);
        query.notEqualTo("schedid", schedId);
        overlap = query.findAll();
        releaseLock();
        return overlap;
    }

    /**
     * Finds schedules that begin or end inside the range from timeBegin to timeEnd. This catches
     * entries the start and end checks miss, such as 9 to 10 inside 8 to 11.
     */
    public RealmResults<NewSchedModel> getScheduleCoverOverlaps(String serial, long timeBegin, long timeEnd, String selectedDay, int schedId) {
        RealmResults<NewSchedModel> overlap;
        getLock();
        RealmQuery<NewSchedModel> query = realm.where(NewSchedModel.class);
        query.equalTo(selectedDay.toLowerCase(), 1);
        query.equalTo("serial", serial);
        query.notEqualTo("schedid", schedId);
        // Realm's between includes both bounds, and the group keeps the or from escaping the
        // serial, day and id filters above.
        query.beginGroup().between("start_time", timeBegin, timeEnd).or().between("end_time", timeBegin, timeEnd).endGroup();
        overlap = query.findAll();
        releaseLock();
        return overlap;
    }


    /**
     * Saves a serial and customer pairing by primary key, so repeating the call with the same key
     * replaces the row instead of adding one.
     */
    public void setSharedPlug(final String serial, final String customer_id) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                SharedSmartPlug ssp = new SharedSmartPlug();
                ssp.setCustomerId(customer_id);
                ssp.setDeviceSerial(serial);
                realm.copyToRealmOrUpdate(ssp);
            }
        });
    }

    /**
     * Needs both the serial and the user id to match; null when the pairing is not stored. This
     * read does not take the semaphore.
     */
    public SharedSmartPlug getSharedPlug(String serial, String userid) {
        return realm.where(SharedSmartPlug.class).equalTo("deviceSerial", serial).equalTo("customerId", userid).findFirst();
    }
}
