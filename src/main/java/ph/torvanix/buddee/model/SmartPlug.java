/*
 * Holds one plug's record for Realm: its id, pairing PIN, owner, location, room, appliance, usage
 * history, scheduler and firmware state, and board and firmware details, all stored because the
 * class extends RealmObject. Fields marked @Ignore carry run-time Bluetooth state that Realm does
 * not store, such as the connecting and stale flags, the BLE device handle and a
 * UUID-to-characteristic map. The constructor fills the dates, the location and the run-time
 * collections, so a new instance can be used without null checks. setDeviceId mirrors the id into
 * backgroundIdentifier.
 */
package ph.torvanix.buddee.model;

import android.bluetooth.BluetoothGattCharacteristic;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import ph.torvanix.buddee.BLEDeviceInfo;

/**
 * Class representing a smart bluetooth device.
 */
public class SmartPlug extends RealmObject {

    /**
     * Realm keys stored plugs by this id, so two stored SmartPlug objects cannot share one value.
     */
    @PrimaryKey
    private String deviceId;
    private String pin;
    private String deviceName;
    private int customerId;
    private String misc;
    private Date dateAdded;
    private Date dateUpdated;
    private Location location;
    /**
     * Stays null on a new instance until setPlugUsageData is called, because the constructor does
     * not create it.
     */
    private RealmList<DetailedPlugUsageData> plugUsageData;
    private String roomName;
    private Appliance appliance;
    private String name;
    private String schedulerState;
    private String firmwareStatus;
    private int wifiStatus;
    private String deviceSerial;
    //hw variables
    private String deviceModel;
    private String CC3200Firmware;
    private String CC2541Firmware;
    private String RFboard;
    private String powerBoard;


    //app variables
    @Ignore
    public String backgroundIdentifier;
    /**
     * Not stored by Realm. It holds the device id only on instances where setDeviceId has run, and
     * since it is public it can also be changed apart from deviceId.
     */
    @Ignore
    public Boolean isConnecting;
    @Ignore
    public Boolean isStale;
    /**
     * A primitive, so it reads false until set, and unlike isConnecting and isStale it needs no
     * setup in the constructor.
     */
    @Ignore
    public boolean isShared;
    /**
     * Reads 0 until setBtStatus is called, and as an ignored field it reflects only what this
     * instance was given at run time.
     */
    @Ignore
    private int btStatus;
    @Ignore
    public BLEDeviceInfo device;
    /**
     * Keyed by characteristic UUID. The constructor gives it an empty HashMap, so callers can put
     * entries without a null check.
     */
    @Ignore
    public Map<UUID, BluetoothGattCharacteristic> charMap;
    /**
     * Not stored, so an instance read back from Realm has a null power state until setPowerState
     * is called.
     */
    @Ignore
    private String powerState;

    /**
     * Each date gets its own Date object holding the creation time until a setter replaces it, and
     * the new Location keeps toString from failing on a fresh plug.
     */
    public SmartPlug() {
        this.dateAdded = new Date();
        this.dateUpdated = new Date();
        this.location = new Location();

        this.charMap = new HashMap<>();
        // The boxed flags start at false rather than null, so unboxing them in a condition does
        // not throw.
        this.isConnecting = new Boolean(false);
        this.isStale = new Boolean(false);

    }

    public void setFirmwareStatus(String firmwareStatus) {
        this.firmwareStatus = firmwareStatus;
    }

    public String getFirmwareStatus() {
        return this.firmwareStatus;
    }

    public String getSchedulerState() {
        return this.schedulerState;
    }

    public void setSchedulerState(String schedulerState) {
        this.schedulerState = schedulerState;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    @Override
    public String toString() {
        // Joins the fields with colons, but dateUpdated runs straight into the location name, and
        // two colons come before roomName, e.g. "A1:Plug:7:x:<added>:<updated>Home:Main
        // St::Kitchen".
        return deviceId + ":"
                + deviceName + ":"
                + customerId + ":"
                + misc + ":"
                + dateAdded + ":"
                + dateUpdated+getLocation().getName()
                +":"+getLocation().getAddress()+":"+":"+roomName;
    }

    public Appliance getAppliance() {
        return appliance;
    }

    public void setAppliance(Appliance appliance) {
        this.appliance = appliance;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        // Keeps backgroundIdentifier equal to deviceId at the moment of each call. Realm does not
        // store the copy.
        this.backgroundIdentifier = deviceId;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public String getMisc() {
        return misc;
    }

    public void setMisc(String misc) {
        this.misc = misc;
    }

    public Date getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(Date dateAdded) {
        this.dateAdded = dateAdded;
    }

    public Date getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(Date dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        // Passing null here makes toString throw, because toString reads the location's name and
        // address without a null check.
        this.location = location;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public RealmList<DetailedPlugUsageData> getPlugUsageData() {
        return plugUsageData;
    }

    public void setPlugUsageData(RealmList<DetailedPlugUsageData> plugUsageData) {
        this.plugUsageData = plugUsageData;
    }

    public int getBtStatus() {
        return btStatus;
    }

    public void setBtStatus(int btStatus) {
        this.btStatus = btStatus;
    }

    public int getWifiStatus() {
        return wifiStatus;
    }

    public void setWifiStatus(int wifiStatus) {
        this.wifiStatus = wifiStatus;
    }

    public BLEDeviceInfo getDevice() {
        return device;
    }

    public void setDevice(BLEDeviceInfo device) {
        this.device = device;
    }

    public String getPowerState() {
        return powerState;
    }

    public void setPowerState(String powerState) {
        this.powerState = powerState;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getCC3200Firmware() {
        return CC3200Firmware;
    }

    public void setCC3200Firmware(String CC3200Firmware) {
        this.CC3200Firmware = CC3200Firmware;
    }

    public String getCC2541Firmware() {
        return CC2541Firmware;
    }

    public void setCC2541Firmware(String CC2541Firmware) {
        this.CC2541Firmware = CC2541Firmware;
    }

    public String getRFboard() {
        return RFboard;
    }

    public void setRFboard(String RFboard) {
        this.RFboard = RFboard;
    }

    public String getPowerBoard() {
        return powerBoard;
    }

    public void setPowerBoard(String powerBoard) {
        this.powerBoard = powerBoard;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
