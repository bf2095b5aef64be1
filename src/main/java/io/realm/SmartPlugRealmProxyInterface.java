/*
 * Declares the realmGet$ and realmSet$ accessors for a SmartPlug record, with one getter and one
 * setter of matching type per field. Fourteen of its 21 fields are Strings. customerId and
 * wifiStatus are ints, dateAdded and dateUpdated are Dates, appliance and location each link one
 * model object, and plugUsageData holds a RealmList of DetailedPlugUsageData.
 */
package io.realm;

import java.util.Date;

import ph.torvanix.buddee.model.Appliance;
import ph.torvanix.buddee.model.DetailedPlugUsageData;
import ph.torvanix.buddee.model.Location;

public interface SmartPlugRealmProxyInterface {
    public String realmGet$deviceSerial();
    /**
     * customerId is an int here, while SharedSmartPlug stores it as a String. CustomElectricity
     * turns it into text with Integer.toString before sending it.
     */
    public int realmGet$customerId();
    public String realmGet$schedulerState();
    public Appliance realmGet$appliance();
    /**
     * plugUsageData is a list relation, so the setter replaces the whole RealmList rather than
     * adding single entries.
     */
    public RealmList<DetailedPlugUsageData> realmGet$plugUsageData();
    public String realmGet$powerBoard();
    public String realmGet$RFboard();
    public String realmGet$deviceModel();
    public String realmGet$CC2541Firmware();
    public String realmGet$CC3200Firmware();
    public String realmGet$firmwareStatus();
    public String realmGet$name();
    public String realmGet$deviceId();
    public Location realmGet$location();
    public Date realmGet$dateAdded();
    public Date realmGet$dateUpdated();
    public int realmGet$wifiStatus();
    public String realmGet$misc();
    public String realmGet$deviceName();
    public String realmGet$roomName();
    public String realmGet$pin();
    public void realmSet$deviceSerial(String value);
    public void realmSet$customerId(int value);
    public void realmSet$schedulerState(String value);
    public void realmSet$appliance(Appliance value);
    public void realmSet$plugUsageData(RealmList<DetailedPlugUsageData> value);
    public void realmSet$powerBoard(String value);
    public void realmSet$RFboard(String value);
    public void realmSet$deviceModel(String value);
    public void realmSet$CC2541Firmware(String value);
    public void realmSet$CC3200Firmware(String value);
    public void realmSet$firmwareStatus(String value);
    public void realmSet$name(String value);
    public void realmSet$deviceId(String value);
    public void realmSet$location(Location value);
    public void realmSet$dateAdded(Date value);
    public void realmSet$dateUpdated(Date value);
    public void realmSet$wifiStatus(int value);
    public void realmSet$misc(String value);
    public void realmSet$deviceName(String value);
    public void realmSet$roomName(String value);
    public void realmSet$pin(String value);
}
