/*
 * Carries the same device fields and accessors as SmartPlug, but as a plain Java object. It does
 * not extend RealmObject, so Realm does not store it, and its @PrimaryKey and @Ignore marks have
 * no storage effect. Field initializers, not a constructor, set the dates, the location, the
 * connection flags and the characteristic map, and setDeviceId mirrors the id into
 * backgroundIdentifier. It has no isShared field.
 */
package ph.torvanix.buddee.model;

import android.bluetooth.BluetoothGattCharacteristic;

import io.realm.RealmList;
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
public class sharedObject {

    /**
     * Nothing here makes this id unique, because the class is not a Realm model. Callers that need
     * uniqueness must check it themselves.
     */
    @PrimaryKey
    private String deviceId;
    private String pin;
    private String deviceName;
    private int customerId;
    private String misc;
    /**
     * Each instance gets its creation time in both dates, in separate Date objects, until a setter
     * replaces them.
     */
    private Date dateAdded = new Date();
    private Date dateUpdated = new Date();
    /**
     * Starts as a new Location so that toString, which reads this field directly, does not fail on
     * a fresh instance.
     */
    private Location location = new Location();
    /**
     * Stays null until setPlugUsageData is called. A RealmList made outside Realm is just an
     * in-memory list.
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
    @Ignore
    public Boolean isConnecting = new Boolean(false);
    @Ignore
    public Boolean isStale = new Boolean(false);
    @Ignore
    private int btStatus;
    @Ignore
    public BLEDeviceInfo device;
    @Ignore
    public Map<UUID, BluetoothGattCharacteristic> charMap = new HashMap<>();
    @Ignore
    private String powerState;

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
        // Builds the same string as SmartPlug.toString, but it reads location directly, so after
        // setLocation(null) it throws. dateUpdated again runs straight into the location name,
        // e.g. "A1:Plug:7:x:<added>:<updated>Home:Main St::Kitchen".
        return deviceId + ":"
                + deviceName + ":"
                + customerId + ":"
                + misc + ":"
                + dateAdded + ":"
                + dateUpdated+location.getName()
                +":"+location.getAddress()+":"+":"+roomName;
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
        // Keeps the public backgroundIdentifier equal to the id at the moment of each call. Later
        // writes to either field are not mirrored.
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
        // address without a check.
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
        // Stores the given list reference as is, so changes the caller makes to that list show
        // through this getter.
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
